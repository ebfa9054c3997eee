/*
 * Builds proofs of receipt with a server signer's configuration and the default message, first as
 * text and then as PDF. Each generator writes a zip into memory, and TestKeys.split returns the
 * proof as part 0 and its signature as part 1. The tests check that the proof contains the Base64
 * digest of the received bytes and that the signature verifies over exactly the proof bytes.
 */
package net.dorlatec.signature.proof;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;

import net.dorlatec.signature.DigitalSignerHelper;
import net.dorlatec.signature.PKCS12ServerConfiguration;
import net.dorlatec.signature.TestKeys;
import net.dorlatec.signature.VerifyingSignatureHelper;
import net.dorlatec.signature.utils.Base64Utils;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

public class ProofTest
{
	private static final byte[] RECEIVED = "received declaration".getBytes();
	private final TestKeys.Signer server = TestKeys.signer("Server", 20);

	@Test
	public void textProofsHoldTheDigestAndAVerifyingSignature() throws Exception
	{
		PKCS12ServerConfiguration configuration = TestKeys.configuration(server);
		textProofGenerator generator = new textProofGenerator(configuration, new DefaultProofMessage());
		String digest = DigitalSignerHelper.getDigestBase64Encoded(RECEIVED);

		// the document arriving in two parts, so the stream reports no bytes available between them
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		generator.generateConfirmationFile(new SequenceInputStream(new ByteArrayInputStream("received ".getBytes()),
				new ByteArrayInputStream("declaration".getBytes())), zip);
		byte[][] parts = TestKeys.split(zip.toByteArray(), false);
		assertTrue(new String(parts[0]).contains(digest));
		// The text proof's signature part is Base64 text of a raw signature, verified with the
		// server's certificate.
		assertTrue(VerifyingSignatureHelper.verifySignature(server.cert, Base64Utils.base64Decode(new String(parts[1])), parts[0]));

		zip = new ByteArrayOutputStream();
		generator.generateConfirmationFile_pkcs7(new ByteArrayInputStream(RECEIVED), zip);
		parts = TestKeys.split(zip.toByteArray(), false);
		assertTrue(new String(parts[0]).contains(digest));
		// The PKCS#7 part is verified on its own against the proof, with no certificate passed in.
		assertTrue(VerifyingSignatureHelper.verifySignature_pkcs7(parts[1], parts[0]));
	}

	@Test
	public void pdfProofHoldsTheDigestAndAVerifyingSignature() throws Exception
	{
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		new pdfProofGenerator(TestKeys.configuration(server), new DefaultProofMessage())
			.generateConfirmationFile_pkcs7(new ByteArrayInputStream(RECEIVED), zip);
		byte[][] parts = TestKeys.split(zip.toByteArray(), true);

		// All whitespace is stripped from the extracted page text, so a digest broken across lines
		// or spaces can still be found.
		String text = new PdfTextExtractor(new PdfReader(parts[0])).getTextFromPage(1).replaceAll("\\s", "");
		assertTrue(text.contains(DigitalSignerHelper.getDigestBase64Encoded(RECEIVED)));
		assertTrue(VerifyingSignatureHelper.verifySignature_pkcs7(parts[1], parts[0]));
	}
}
