/*
 * Wraps any checked exception as the cause of a keystore loading failure.
 */
package net.dorlatec.signature.exception;

public class KeystoreLoadingException
    extends Exception
{
    public KeystoreLoadingException(Exception e)
    {
        super(e);
    }
}
