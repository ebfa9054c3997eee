package net.dorlatec.signature.proof;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.dorlatec.signature.DigitalSignerHelper;
import net.dorlatec.signature.PKCS12ServerConfiguration;
import net.dorlatec.signature.ProcessingSignatureHelper;
import net.dorlatec.signature.utils.FileHandlingUtils;
import net.dorlatec.signature.utils.ZipPKCS7SignPackage;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Builds the confirmation of textProofGenerator as a PDF document, signs the PDF as PKCS#7 with
 * the configured keystore and zips the PDF with its signature.
 */
public class pdfProofGenerator {

	/**
	 * Supplies the keystore file and password used for signing.
	 */
	PKCS12ServerConfiguration conf;
	/**
	 * Supplies the title, body, footer and digest label that make up the confirmation.
	 */
	ProofMessage msg;

	public pdfProofGenerator(PKCS12ServerConfiguration configuration,
							 ProofMessage message) {
		this.msg = message;
		this.conf = configuration;
	}

	/**
	 * Reads all of in to compute its digest, then writes the zip of confirmation.pdf and its
	 * PKCS#7 signature to outzipped.
	 */
	public void generateConfirmationFile_pkcs7(InputStream in, OutputStream outzipped) throws Exception {
		String digest = DigitalSignerHelper.getDigestBase64Encoded(FileHandlingUtils.readInputStreamInByteArray(in));

		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, pdf);
		document.open();
		document.add(new Paragraph(msg.getTilte()));
		document.add(new Paragraph("\n\n"));
		document.add(new Paragraph(msg.getBody() + msg.getFooter()));
		document.add(new Paragraph(msg.getDigestPhrase() + digest));
		document.close();
		byte[] confirmation = pdf.toByteArray();

		ProcessingSignatureHelper.PKCS7EnvelopedSignature result =
								ProcessingSignatureHelper.signDocument_pkcs7(
										  this.conf.getKeyStoreFile(),
										  this.conf.getPassword(),
										  confirmation, false);

		ZipPKCS7SignPackage pack = new ZipPKCS7SignPackage();
		pack._1outzip     = outzipped;
		pack._2docContent = confirmation;
		pack._4docname    = "confirmation.pdf";
		pack._3signature  = result.pkcs7content;
		FileHandlingUtils.compactDocAndSignature(pack);
	}
}
