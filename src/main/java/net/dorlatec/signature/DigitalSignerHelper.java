package net.dorlatec.signature;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.dorlatec.signature.exception.KeystoreLoadingException;
import net.dorlatec.signature.utils.Base64Utils;

import org.bouncycastle.jce.PKCS7SignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.Streams;

/**
 * low level operations of the signature library: keystores, signatures,
 * certificates and certification chains
 *
 */
public class DigitalSignerHelper
{
	/** type of the keystores that hold the signers' private keys */
	public static final String PKCS12_KEYSTORE_TYPE = "PKCS12";

	/** passphrase that install.EncryptPassword must be given to encrypt the keystore password */
	public static final String PASSPHRASE = "DocumentSigner-passphrase";

	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
	private static final String DIGEST_ALGORITHM = "SHA1";
	private static final String CERT_PATH_ENCODING = "PkiPath";

	static
	{
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * private key of a keystore entry with its certification chain
	 */
	public static class PrivateKeyAndCertificationChain
	{
		public PrivateKey mPrivateKey = null;
		public Certificate[] mCertificationChain = null;
	}

	/**
	 * @param encrypted value of PASSWORD_ENCRYPTED in docsigner-config.properties
	 * @return the clear keystore password
	 */
	public static String decrypt(String encrypted)
	{
		try
		{
			return new Encrypter(PASSPHRASE).decrypt(encrypted);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("the keystore password can not be decrypted", e);
		}
	}

	/**
	 * @param PFXfile PKCS#12 container file name
	 * @param password password of the container
	 * @return the loaded keystore
	 * @throws KeystoreLoadingException if the file is missing, not in PKCS#12 format or the password is incorrect
	 */
	public static KeyStore loadKeyStoreFromPFXFile(String PFXfile, String password)
		throws KeystoreLoadingException
	{
		try (InputStream in = new FileInputStream(PFXfile))
		{
			KeyStore keystore = KeyStore.getInstance(PKCS12_KEYSTORE_TYPE);
			keystore.load(in, password.toCharArray());
			return keystore;
		}
		catch (Exception e)
		{
			throw new KeystoreLoadingException(e);
		}
	}

	/**
	 * @param keystore loaded keystore
	 * @param password password of the private key
	 * @return private key and certification chain of the keystore's key entry
	 * @throws GeneralSecurityException if the keystore has no key entry or the password is incorrect
	 */
	public static PrivateKeyAndCertificationChain getPrivateKeyAndCertChain(KeyStore keystore, String password)
		throws GeneralSecurityException
	{
		Enumeration<String> aliases = keystore.aliases();
		while (aliases.hasMoreElements())
		{
			String alias = aliases.nextElement();
			if (keystore.isKeyEntry(alias))
			{
				PrivateKeyAndCertificationChain result = new PrivateKeyAndCertificationChain();
				result.mPrivateKey = (PrivateKey) keystore.getKey(alias, password.toCharArray());
				result.mCertificationChain = keystore.getCertificateChain(alias);
				return result;
			}
		}
		throw new GeneralSecurityException("The keystore holds no private key.");
	}

	/**
	 * @return the SHA1withRSA signature of the document
	 */
	public static byte[] signDocument(byte[] docContent, PrivateKey privateKey)
		throws GeneralSecurityException
	{
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initSign(privateKey);
		signature.update(docContent);
		return signature.sign();
	}

	/**
	 * @return true if the signature was made on the document with the key of the public key
	 */
	public static boolean verifyDocumentSignature(byte[] docContent, PublicKey publicKey, byte[] signature)
		throws GeneralSecurityException
	{
		Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
		verifier.initVerify(publicKey);
		verifier.update(docContent);
		return verifier.verify(signature);
	}

	/**
	 * @return true if the signature was made on the document with the key of the certificate
	 */
	public static boolean verifyDocumentSignature(byte[] docContent, X509Certificate certificate, byte[] signature)
		throws GeneralSecurityException
	{
		return verifyDocumentSignature(docContent, certificate.getPublicKey(), signature);
	}

	/**
	 * @return true if the PKCS#7 signed data is a valid signature of the document
	 */
	public static boolean verifyDocumentSignature_pkcs7(byte[] docContent, byte[] pkcs7)
		throws GeneralSecurityException
	{
		PKCS7SignedData signedData = new PKCS7SignedData(pkcs7);
		signedData.update(docContent, 0, docContent.length);
		return signedData.verify();
	}

	/**
	 * @return the certification chain as a Base64 encoded certification path
	 */
	public static String encodeX509CertChainToBase64(Certificate[] certificationChain)
		throws CertificateException
	{
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		CertPath certPath = factory.generateCertPath(Arrays.asList(certificationChain));
		return Base64Utils.base64Encode(certPath.getEncoded(CERT_PATH_ENCODING));
	}

	/**
	 * @return the certification path encoded by encodeX509CertChainToBase64
	 */
	public static CertPath loadCertPathFromBase64String(String certChainBase64Encoded)
		throws CertificateException
	{
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return factory.generateCertPath(new ByteArrayInputStream(Base64Utils.base64Decode(certChainBase64Encoded)),
										CERT_PATH_ENCODING);
	}

	/**
	 * @return the certificates of the JVM's default trust store
	 *  (the javax.net.ssl.trustStore property can point it at another store)
	 */
	public static X509Certificate[] getTrustedCertificates()
		throws GeneralSecurityException
	{
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		for (TrustManager manager : factory.getTrustManagers())
		{
			if (manager instanceof X509TrustManager)
			{
				return ((X509TrustManager) manager).getAcceptedIssuers();
			}
		}
		return new X509Certificate[0];
	}

	/**
	 * checks that the certificate is valid today and issued by one of the trusted certificates
	 *
	 * @throws java.security.cert.CertificateExpiredException if the certificate has expired
	 * @throws GeneralSecurityException if the certificate is not valid or no trusted certificate issued it
	 */
	public static void verifyCertificate(X509Certificate certificate, X509Certificate[] trustedCertificates)
		throws GeneralSecurityException
	{
		certificate.checkValidity();
		for (X509Certificate trusted : trustedCertificates)
		{
			if (certificate.getIssuerX500Principal().equals(trusted.getSubjectX500Principal()))
			{
				try
				{
					certificate.verify(trusted.getPublicKey());
					return;
				}
				catch (GeneralSecurityException e)
				{
					// another trusted certificate with the same subject may be the issuer
				}
			}
		}
		throw new VerifyingSignatureHelper.SignatureValidationException(
			"The certificate " + certificate.getSubjectX500Principal() + " is not issued by a trusted certificate.");
	}

	/**
	 * reads an X.509 certificate, DER or PEM, the signer's certificate of PKCS#7 signed data,
	 * or the first certificate of another PKCS#7 structure
	 */
	public static X509Certificate loadX509CertificateFromStream(InputStream in)
		throws GeneralSecurityException
	{
		byte[] data;
		try
		{
			data = Streams.readAll(in);
		}
		catch (IOException e)
		{
			throw new CertificateException(e);
		}
		try
		{
			return new PKCS7SignedData(data).getSigningCertificate();
		}
		catch (Exception notSignedData)
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME)
													   .generateCertificate(new ByteArrayInputStream(data));
		}
	}

	/**
	 * reads an X.509 certificate from a .cer (or PKCS#7 .p7b) file
	 */
	public static X509Certificate loadX509CertificateFromCERFile(String fileName)
		throws GeneralSecurityException, IOException
	{
		try (InputStream in = new FileInputStream(fileName))
		{
			return loadX509CertificateFromStream(in);
		}
	}

	/**
	 * @return the Base64 encoded SHA1 digest of the document
	 */
	public static String getDigestBase64Encoded(byte[] docContent)
		throws GeneralSecurityException
	{
		return Base64Utils.base64Encode(MessageDigest.getInstance(DIGEST_ALGORITHM).digest(docContent));
	}
}
