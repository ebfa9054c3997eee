/*
 * Command-line round trip for PKCS7 signatures. With -signer and a document name it signs the file
 * from the working directory, zips document and signature, then reads the zip back and writes the
 * extracted parts to .2.doc and .2.signature files for comparison. With any other first argument
 * it verifies a detached .p7b signature against the document and then writes a PDF confirmation
 * archive to confirmation.zip in the current directory.
 */
package net.dorlatec.signature.test;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import net.dorlatec.signature.DigitalSignerHelper;
import net.dorlatec.signature.PKCS12ServerConfiguration;
import net.dorlatec.signature.ProcessingSignatureHelper;
import net.dorlatec.signature.VerifyingSignatureHelper;
import net.dorlatec.signature.proof.DefaultProofMessage;
import net.dorlatec.signature.proof.pdfProofGenerator;
import net.dorlatec.signature.utils.FileHandlingUtils;
import net.dorlatec.signature.utils.ZipPKCS7SignPackage;

public class SigningTestBean {
	
		public static final String WORKING_PATH = "D:\\user\\DocumentSigner\\bin\\";
	
		public static void TestSignVerify(String[] args) {
			try {
				System.out.println(args.length);
				
				// Any argument count other than two ends in the usage message; the first argument
				// is only compared with -signer, so every other value selects verification.
				if(args.length == 2) {
					if(args[0] != null && args[0].equals("-signer")) {
						String doc = args[1];
						if(doc != null) {
							System.out.println("doc to be signed : " + doc);
							
							// testing signing with pkcs7 format
							
							ProcessingSignatureHelper.PKCS7EnvelopedSignature result = ProcessingSignatureHelper.signDocument_pkcs7(WORKING_PATH+"GlobalSign-signer@mail.example-no-cert-path-expired.pfx",
																											"<keystore-password>",
																											FileHandlingUtils.readFileInByteArray(WORKING_PATH+doc),
																											false); 
							FileOutputStream f = new FileOutputStream(WORKING_PATH+doc+".zip");
							FileOutputStream f1 = new FileOutputStream(WORKING_PATH+doc+".2.doc");
							FileOutputStream f2 = new FileOutputStream(WORKING_PATH+doc+".2.signature");
							
							FileInputStream fin = new FileInputStream(WORKING_PATH+doc+".zip");
							
							ZipPKCS7SignPackage pack = new ZipPKCS7SignPackage();
							pack._1outzip     = f;
							pack._2docContent = FileHandlingUtils.readFileInByteArray(WORKING_PATH+doc);
							pack._3signature = result.pkcs7content;
							pack._4docname    = doc;
							FileHandlingUtils.compactDocAndSignature(pack);
							
							// Closing here flushes the finished archive to disk before it is read
							// back through fin, which was opened on the same path.
							f.close();
							
							ByteArrayOutputStream bf1 = new ByteArrayOutputStream();
							ByteArrayOutputStream bf2 = new ByteArrayOutputStream();
							// Extraction passes the true flag, as for PKCS7 packages, while the
							// Base64 tests pass false.
							FileHandlingUtils.extractDocAndSignature(bf1,bf2,fin,true);
							f1.write(bf1.toByteArray());
							f2.write(bf2.toByteArray());
							f1.close();
							f2.close();
						}
						System.out.println("doc signed successfully ");
					}else {
						String doc = args[1];
						System.out.println("doc to be verified : " + doc);
						
						// load x509 certificate
						DigitalSignerHelper.loadX509CertificateFromCERFile(WORKING_PATH+"sample.doc.p7b");
						
						// testing verify signature pkcs7 format
						if(VerifyingSignatureHelper.verifySignature_pkcs7(FileHandlingUtils.readFileInByteArray(WORKING_PATH+doc+".p7b"),
																		  FileHandlingUtils.readFileInByteArray(WORKING_PATH+doc))) {
								System.out.println("signature verification successfull");		
						}else {
								System.out.println("signature verification failed");		
						}
						
						
						// A fresh default configuration and message are used, so the confirmation
						// is signed with whatever keystore that configuration provides by default.
						pdfProofGenerator gen = new pdfProofGenerator(new PKCS12ServerConfiguration(),
																	  new DefaultProofMessage());
						
						gen.generateConfirmationFile_pkcs7(new FileInputStream(WORKING_PATH+doc),
															new FileOutputStream("confirmation.zip"));
						
					}
				}else {
					System.out.println("parameter missing, enter -signer/-verifier docname");
				}
				
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Reads the saved signature through the helper, prints it as text and writes the same
		 * bytes to a .signature2 file.
		 */
		public static void encodfile() {
			try {
				byte[] b = VerifyingSignatureHelper.loadSignatureBase64EncodedFromFile(WORKING_PATH+"sample.doc.signature");
				System.out.println(new String(b));
				java.io.FileOutputStream f = new FileOutputStream(WORKING_PATH+"sample.doc.signature2");
				f.write(b);
				f.close();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		public static void main(String[] args) {
			try {
				TestSignVerify(args);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
}
