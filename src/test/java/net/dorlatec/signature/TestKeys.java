package net.dorlatec.signature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import net.dorlatec.signature.utils.FileHandlingUtils;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Makes the keys, certificates and keystores of the tests: a test CA that the JVM's trust store
 * (javax.net.ssl.trustStore) trusts, and signers in PKCS#12 files; and splits the zips of signed documents.
 */
public final class TestKeys
{
	public static final String PASSWORD = "secret";
	private static final long DAY = 24L * 3600 * 1000;

	public static final KeyPair CA_KEYS = keyPair();
	public static final X509Certificate CA = certificate("CN=Test CA", CA_KEYS, CA_KEYS, "CN=Test CA", 1, 0);

	static
	{
		try
		{
			KeyStore trustStore = KeyStore.getInstance("PKCS12");
			trustStore.load(null, null);
			trustStore.setCertificateEntry("ca", CA);
			File file = tempFile(".p12");
			try (OutputStream out = new FileOutputStream(file))
			{
				trustStore.store(out, PASSWORD.toCharArray());
			}
			System.setProperty("javax.net.ssl.trustStore", file.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** a signer's key, certificate and PKCS#12 file */
	public static final class Signer
	{
		public PrivateKey key;
		public X509Certificate cert;
		public String p12;
	}

	/** a signer whose certificate the test CA issued */
	public static Signer signer(String name, long serial)
	{
		return signer(name, serial, CA_KEYS, "CN=Test CA", 0);
	}

	/** a signer with a certificate signed by issuerKeys and valid from the given days ago for two days */
	public static Signer signer(String name, long serial, KeyPair issuerKeys, String issuer, int daysAgo)
	{
		try
		{
			Signer signer = new Signer();
			KeyPair keys = keyPair();
			signer.key = keys.getPrivate();
			signer.cert = certificate("CN=" + name, keys, issuerKeys, issuer, serial, daysAgo);
			signer.p12 = tempFile(".p12").getPath();
			store(signer, PASSWORD, signer.p12);
			return signer;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** writes the signer's key and chain (with the test CA) to a PKCS#12 file */
	public static void store(Signer signer, String password, String file) throws Exception
	{
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		keystore.load(null, null);
		keystore.setKeyEntry("signer", signer.key, password.toCharArray(), new Certificate[] { signer.cert, CA });
		try (OutputStream out = new FileOutputStream(file))
		{
			keystore.store(out, password.toCharArray());
		}
	}

	/** server settings for the signer's keystore, with the password encrypted as EncryptPassword writes it */
	public static PKCS12ServerConfiguration configuration(Signer signer) throws Exception
	{
		Properties properties = new Properties();
		properties.setProperty("KEYSTORE_FILE", signer.p12);
		properties.setProperty("PASSWORD_ENCRYPTED", new Encrypter(DigitalSignerHelper.PASSPHRASE).encrypt(PASSWORD) + " ");
		return new PKCS12ServerConfiguration(properties);
	}

	public static KeyPair keyPair()
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static X509Certificate certificate(String subject, KeyPair keys, KeyPair issuerKeys, String issuer,
											   long serial, int daysAgo)
	{
		try
		{
			Security.addProvider(new BouncyCastleProvider());
			X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
			generator.setSerialNumber(BigInteger.valueOf(serial));
			generator.setIssuerDN(new X500Principal(issuer));
			generator.setSubjectDN(new X500Principal(subject));
			generator.setNotBefore(new Date(System.currentTimeMillis() - (daysAgo + 1) * DAY));
			generator.setNotAfter(new Date(System.currentTimeMillis() - (daysAgo - 1) * DAY));
			generator.setPublicKey(keys.getPublic());
			generator.setSignatureAlgorithm("SHA1withRSA");
			return generator.generate(issuerKeys.getPrivate(), "BC");
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** the document and the signature of a zip that FileHandlingUtils.compactDocAndSignature wrote */
	public static byte[][] split(byte[] zip, boolean pkcs7) throws Exception
	{
		ByteArrayOutputStream doc = new ByteArrayOutputStream();
		ByteArrayOutputStream signature = new ByteArrayOutputStream();
		FileHandlingUtils.extractDocAndSignature(doc, signature, new ByteArrayInputStream(zip), pkcs7);
		return new byte[][] { doc.toByteArray(), signature.toByteArray() };
	}

	public static File tempFile(String suffix) throws Exception
	{
		File file = File.createTempFile("docsigner", suffix);
		file.deleteOnExit();
		return file;
	}
}
