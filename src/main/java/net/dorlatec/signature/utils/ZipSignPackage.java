/*
 * A marker with no members; compactDocAndSignature zips the simple and PKCS7 packages and does
 * nothing for any other type.
 */
package net.dorlatec.signature.utils;

public interface ZipSignPackage {
}
