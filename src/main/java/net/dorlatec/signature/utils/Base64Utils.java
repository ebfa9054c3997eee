package net.dorlatec.signature.utils;

import java.util.Base64;

/**
 * Base64 conversions for signatures, certification chains and digests.
 */
public class Base64Utils
{
	/**
	 * @param data bytes to encode
	 * @return the Base64 text of the data, on one line
	 */
	public static String base64Encode(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * @param data Base64 text; the line breaks and spaces that files and form fields carry are skipped
	 * @return the decoded bytes
	 */
	public static byte[] base64Decode(String data)
	{
		return Base64.getDecoder().decode(data.replaceAll("\\s", ""));
	}
}
