package net.dorlatec.signature.exception;

public class DocumentSignException
    extends Exception
{
    /**
     * Signing failed for the given reason; the cause stays reachable through getCause().
     */
    public DocumentSignException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Wraps the cause so the original exception stays reachable through getCause().
     */
    public DocumentSignException(Exception e)
    {
        super(e);
    }
}
