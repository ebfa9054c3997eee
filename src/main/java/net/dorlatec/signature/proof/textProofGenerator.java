/*
 * Builds a plain-text confirmation for a submitted document, signs it with the keystore named in
 * the server configuration and zips the text together with its signature. Both public methods
 * assemble the same text in a fixed order: two CRLFs, the title, three CRLFs, the body, the
 * footer, then the digest phrase followed by the Base64 digest of the submitted stream's bytes.
 * They differ only in the signature placed in the archive: the bytes of a Base64 signature string,
 * or raw PKCS7 content. The configuration and message given to the constructor are read again on
 * every call.
 */
package net.dorlatec.signature.proof;

import java.io.InputStream;
import java.io.OutputStream;

import net.dorlatec.signature.DigitalSignerHelper;
import net.dorlatec.signature.PKCS12ServerConfiguration;
import net.dorlatec.signature.ProcessingSignatureHelper;
import net.dorlatec.signature.utils.FileHandlingUtils;
import net.dorlatec.signature.utils.ZipSimpleSignPackage;

public class textProofGenerator {
	
	/**
	 * Supplies the keystore file and password handed to the signing helper.
	 */
	PKCS12ServerConfiguration conf; // configuration
	ProofMessage  msg; // message
	
	public textProofGenerator(PKCS12ServerConfiguration configuration,
							   ProofMessage message) {
		try {
			this.msg = message;
			this.conf = configuration;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: title T, body B, footer F and digest phrase D give CRLF CRLF T CRLF CRLF CRLF B F D
	 * followed by the digest; nothing separates body, footer and phrase, so any spacing must be
	 * inside the message strings.
	 */
	public void generateConfirmationFile(InputStream in, OutputStream outzipped) throws Exception {
		StringBuffer buffer = new StringBuffer();

		this.skipLines(buffer,2);
		this.writeTitle(buffer,msg.getTilte());
		this.skipLines(buffer,3);		
		this.writeMessage(buffer,msg.getBody());
		this.insertFooter(buffer,msg.getFooter());
		this.insertDigest(buffer,in);
		
		// sign content buffer with the configured keystore
		ProcessingSignatureHelper.CertificationChainAndSignatureBase64Encoded result = 
								ProcessingSignatureHelper.signDocumentWithBase64Encode(
										  this.conf.getKeyStoreFile(),
										  this.conf.getPassword(),
										  buffer.toString().getBytes());
		
		// Zip document and its digital signature 
		ZipSimpleSignPackage pack = new ZipSimpleSignPackage();		
		pack._1outzip  = outzipped;
		// Converted with the same default charset as the signed bytes, so the stored text matches
		// what was signed.
		pack._2docContent = buffer.toString().getBytes();
		pack._4docname    = "confirmation.doc";
		// The signature goes into the archive as the bytes of its Base64 text, not as decoded
		// binary.
		pack._3signature  = result.mSignature.getBytes();
		FileHandlingUtils.compactDocAndSignature(pack);		
	}
	
	public void generateConfirmationFile_pkcs7(InputStream in, OutputStream outzipped) throws Exception {
		StringBuffer buffer = new StringBuffer();

		this.skipLines(buffer,2);
		this.writeTitle(buffer,msg.getTilte());
		this.skipLines(buffer,3);		
		this.writeMessage(buffer,msg.getBody());
		this.insertFooter(buffer,msg.getFooter());
		this.insertDigest(buffer,in);
		
		// sign content buffer with the configured keystore
		ProcessingSignatureHelper.PKCS7EnvelopedSignature result = 
								ProcessingSignatureHelper.signDocument_pkcs7(
										  this.conf.getKeyStoreFile(),
										  this.conf.getPassword(),
										  buffer.toString().getBytes(),false);
		
		// Zip document and its digital signature use pkcs7 format  
		ZipSimpleSignPackage pack = new ZipSimpleSignPackage();		
		pack._1outzip  = outzipped;
		pack._2docContent = buffer.toString().getBytes();
		pack._4docname    = "confirmation.doc";
		pack._3signature  = result.pkcs7content;
		FileHandlingUtils.compactDocAndSignature(pack);		
	}
	
	
	private void writeTitle(StringBuffer buffer, String Title) throws Exception {
		buffer.append(Title);
	}
	
	/**
	 * A count of zero or less appends nothing.
	 */
	private void skipLines(StringBuffer buffer, int lines) throws Exception {
		for (int i = 0; i < lines; i++) {
			buffer.append("\r\n");
		}
	}

	private void writeMessage(StringBuffer buffer, String body) throws Exception {
		buffer.append(body);
	}
	
	private void insertFooter(StringBuffer buffer, String footer) throws Exception {
		buffer.append(footer);		
	}
	
	/**
	 * The digest covers the bytes read from the submitted document, not the confirmation text
	 * built so far.
	 */
	private void insertDigest(StringBuffer buffer, InputStream doc) throws Exception {
		// first read input stream
		byte[] content = FileHandlingUtils.readInputStreamInByteArray(doc);
		
		// calculate document digest
		String digest = DigitalSignerHelper.getDigestBase64Encoded(content);
		
		// append digest field to buffer
		buffer.append(this.msg.getDigestPhrase()+digest);
	}
}
