/*
 * Tests the signing and verifying helpers end to end with keystores made by TestKeys. They sign
 * raw, Base64 and PKCS#7, reject altered documents and bad certificates, and read the encrypted
 * server password. They also check that signed-document zips split back into their parts. Loading
 * TestKeys first points the JVM trust store at the test CA, which is what getTrustedCertificates
 * and signature verification rely on.
 */
package net.dorlatec.signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import net.dorlatec.signature.exception.KeystoreLoadingException;
import net.dorlatec.signature.utils.Base64Utils;
import net.dorlatec.signature.utils.FileHandlingUtils;
import net.dorlatec.signature.utils.ZipPKCS7SignPackage;
import net.dorlatec.signature.utils.ZipSimpleSignPackage;

import org.junit.Test;

public class SigningTest
{
	private static final byte[] DOC = "declaration 2004-08".getBytes();
	/**
	 * Serial 10, issued by the test CA and valid from one day ago to one day ahead, so it passes
	 * the trust check in every test.
	 */
	private final TestKeys.Signer signer = TestKeys.signer("Signer", 10);

	@Test
	public void signsAndVerifiesRawAndBase64FromBytesAndFile() throws Exception
	{
		ProcessingSignatureHelper.CertificationChainAndSignature raw =
			ProcessingSignatureHelper.signDocument(signer.p12, TestKeys.PASSWORD, DOC);
		// The first certificate of the chain stored in the PKCS#12 file is the signer's own one.
		assertTrue(VerifyingSignatureHelper.verifySignature(raw.mCertificationChain[0], raw.mSignature, DOC));

		File doc = TestKeys.tempFile(".txt");
		Files.write(doc.toPath(), DOC);
		ProcessingSignatureHelper.CertificationChainAndSignatureBase64Encoded encoded =
			ProcessingSignatureHelper.signDocumentWithBase64Encode(signer.p12, TestKeys.PASSWORD, doc.getPath());
		File signatureFile = TestKeys.tempFile(".signature");
		File chainFile = TestKeys.tempFile(".chain");
		ProcessingSignatureHelper.SaveBase64EncodedSignatureIntoFile(encoded.mSignature, signatureFile.getPath());
		ProcessingSignatureHelper.SaveBase64EncodedCertChainIntoFile(encoded.mCertificationChain, chainFile.getPath());

		Certificate certificate = VerifyingSignatureHelper.loadCertPathBase64EncodedFromFile(chainFile.getPath())
														   .getCertificates().get(0);
		byte[] signature = VerifyingSignatureHelper.loadSignatureBase64EncodedFromFile(signatureFile.getPath());
		assertTrue(VerifyingSignatureHelper.verifySignature(certificate, signature, DOC));
		// SHA1withRSA signatures are deterministic for one key and document, so the byte-array and
		// file paths must give identical bytes.
		assertArrayEquals(raw.mSignature, signature);
	}

	@Test
	public void changedDocumentAndUntrustedOrExpiredCertificateFail() throws Exception
	{
		ProcessingSignatureHelper.CertificationChainAndSignature signed =
			ProcessingSignatureHelper.signDocument(signer.p12, TestKeys.PASSWORD, DOC);
		// Only the document changes here; the certificate is the valid, trusted one.
		assertFalse(VerifyingSignatureHelper.verifySignature(signer.cert, signed.mSignature, "changed".getBytes()));

		// A fresh key pair signs this certificate while it names the test CA as issuer. The issuer
		// names match a trusted certificate, but the check of its signature against the CA's
		// public key fails.
		TestKeys.Signer stranger = TestKeys.signer("Stranger", 11, TestKeys.keyPair(), "CN=Test CA", 0);
		byte[] strangerSignature = ProcessingSignatureHelper.signDocument(stranger.p12, TestKeys.PASSWORD, DOC).mSignature;
		// False is expected even though the signature over DOC was made with the stranger's own
		// key, because its certificate does not chain to a trusted one.
		assertFalse(VerifyingSignatureHelper.verifySignature(stranger.cert, strangerSignature, DOC));

		// With daysAgo 5 the certificate is valid from six days ago to four days ago, so
		// checkValidity throws before any issuer is compared.
		X509Certificate expired = TestKeys.signer("Expired", 12, TestKeys.CA_KEYS, "CN=Test CA", 5).cert;
		try
		{
			DigitalSignerHelper.verifyCertificate(expired, DigitalSignerHelper.getTrustedCertificates());
			fail("an expired certificate was accepted");
		}
		catch (CertificateExpiredException expected)
		{
		}
	}

	@Test
	public void signsAndVerifiesPkcs7RawAndBase64() throws Exception
	{
		// With false the PKCS#7 content holds the raw DER bytes; with true it holds the bytes of
		// its Base64 text, which must be decoded before verifying.
		byte[] raw = ProcessingSignatureHelper.signDocument_pkcs7(signer.p12, TestKeys.PASSWORD, DOC, false).pkcs7content;
		assertTrue(VerifyingSignatureHelper.verifySignature_pkcs7(raw, DOC));
		assertFalse(VerifyingSignatureHelper.verifySignature_pkcs7(raw, "changed".getBytes()));

		ProcessingSignatureHelper.PKCS7EnvelopedSignature encoded =
			ProcessingSignatureHelper.signDocument_pkcs7(signer.p12, TestKeys.PASSWORD, DOC, true);
		assertTrue(encoded.base64Encoded);
		assertTrue(VerifyingSignatureHelper.verifySignature_pkcs7(Base64Utils.base64Decode(new String(encoded.pkcs7content)), DOC));
	}

	@Test
	public void wrongKeystorePasswordIsAKeystoreLoadingException() throws Exception
	{
		try
		{
			// Any failure while loading the PKCS#12 file, a wrong password included, comes back
			// wrapped as KeystoreLoadingException.
			ProcessingSignatureHelper.signDocument(signer.p12, "wrong", DOC);
			fail("signed with a wrong password");
		}
		catch (KeystoreLoadingException expected)
		{
		}
		try
		{
			ProcessingSignatureHelper.signDocument_pkcs7(signer.p12, "wrong", DOC, false);
			fail("signed with a wrong password");
		}
		catch (KeystoreLoadingException expected)
		{
		}
	}

	@Test
	public void serverConfigurationDecryptsThePassword() throws Exception
	{
		PKCS12ServerConfiguration configuration = TestKeys.configuration(signer);
		// TestKeys appends a space to the encrypted value; Base64 decoding strips whitespace, so
		// the password still decrypts.
		assertTrue(TestKeys.PASSWORD.equals(configuration.getPassword()));
		assertTrue(signer.p12.equals(configuration.getKeyStoreFile()));

		// the shipped settings: EncryptPassword's encryption of the developer programs' password
		assertEquals("<keystore-password>", new PKCS12ServerConfiguration().getPassword());
	}

	@Test
	public void zipsAndSplitsBothPackageKinds() throws Exception
	{
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipSimpleSignPackage simple = new ZipSimpleSignPackage();
		simple._1outzip = zip;
		simple._2docContent = DOC;
		simple._3signature = "c2lnbmF0dXJl".getBytes();
		simple._4docname = "declar.txt";
		FileHandlingUtils.compactDocAndSignature(simple);
		assertSplitsInto(zip.toByteArray(), false, DOC, simple._3signature);

		zip = new ByteArrayOutputStream();
		ZipPKCS7SignPackage pkcs7 = new ZipPKCS7SignPackage();
		pkcs7._1outzip = zip;
		pkcs7._2docContent = DOC;
		pkcs7._3signature = new byte[] { 48, -126, 1, 0 };
		pkcs7._4docname = "declar.txt";
		FileHandlingUtils.compactDocAndSignature(pkcs7);
		assertSplitsInto(zip.toByteArray(), true, DOC, pkcs7._3signature);
	}

	private static void assertSplitsInto(byte[] zip, boolean pkcs7, byte[] doc, byte[] signature) throws Exception
	{
		// The flag must match the package kind that wrote the zip.
		byte[][] parts = TestKeys.split(zip, pkcs7);
		assertArrayEquals(doc, parts[0]);
		assertArrayEquals(signature, parts[1]);
	}
}
