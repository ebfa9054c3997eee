package net.dorlatec.signature;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import net.dorlatec.signature.utils.Base64Utils;

/**
 * password-based encryption of short texts, such as the keystore password
 * stored in docsigner-config.properties, keyed by a passphrase
 *
 */
public class Encrypter
{
	private static final String ALGORITHM = "PBEWithMD5AndDES";
	private static final byte[] SALT = { (byte) 0xA9, (byte) 0x9B, (byte) 0xC8, (byte) 0x32,
										 (byte) 0x56, (byte) 0x35, (byte) 0xE3, (byte) 0x03 };
	private static final int ITERATIONS = 19;

	private final SecretKey key;
	private final PBEParameterSpec parameters = new PBEParameterSpec(SALT, ITERATIONS);

	/**
	 * @param passphrase the passphrase the key is derived from
	 */
	public Encrypter(String passphrase) throws GeneralSecurityException
	{
		key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(passphrase.toCharArray()));
	}

	/**
	 * @param text clear text
	 * @return the encrypted text in Base64, fit for a properties value
	 */
	public String encrypt(String text) throws GeneralSecurityException
	{
		return Base64Utils.base64Encode(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @param encrypted text returned by encrypt; surrounding spaces are ignored
	 * @return the clear text
	 */
	public String decrypt(String encrypted) throws GeneralSecurityException
	{
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64Utils.base64Decode(encrypted)), StandardCharsets.UTF_8);
	}

	private Cipher cipher(int mode) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, key, parameters);
		return cipher;
	}
}
