/*
 * Carries the four inputs that compactDocAndSignature zips for a non-PKCS7 signature.
 */
package net.dorlatec.signature.utils;

import java.io.OutputStream;

public class ZipSimpleSignPackage implements ZipSignPackage{
	public OutputStream _1outzip;
	public byte[] _2docContent;
	public byte[] _3signature;
	public String _4docname;
	/**
	 * The signature entry is named docname plus this suffix, and it is matched on extraction when
	 * pkcs7 is false.
	 */
	public final static String signext = ".signature";
}
