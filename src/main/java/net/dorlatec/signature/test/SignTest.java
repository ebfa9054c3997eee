/*
 * Signs a fixed text file with a PKCS12 keystore and writes a zip holding the original bytes and
 * the Base64 signature text under the file's own name. This archive is the one VerifyTest opens
 * and checks.
 */
package net.dorlatec.signature.test;

import java.io.FileOutputStream;

import net.dorlatec.signature.ProcessingSignatureHelper;
import net.dorlatec.signature.utils.FileHandlingUtils;
import net.dorlatec.signature.utils.ZipSimpleSignPackage;

public class SignTest {
	
	public static void main(String[] args) {
		try {
			String filename = "C:\\AGENCY\\declarations\\declar-cat1-2004-08.txt";
			
			String filenamesigned = "C:\\AGENCY\\declarations\\declar-cat1-2004-08.zip";
			
			// sign the content of the document
			byte[] document = FileHandlingUtils.readFileInByteArray(filename);
			ProcessingSignatureHelper.CertificationChainAndSignatureBase64Encoded result =
				ProcessingSignatureHelper.signDocumentWithBase64Encode("C:\\keyStore\\SampleKS.pfx",
																				    "<keystore-password>",
																				     document);
			// Zip the document with its Base64 signature, as VerifyTest reads them
			ZipSimpleSignPackage pack = new ZipSimpleSignPackage();
			pack._1outzip = new FileOutputStream(filenamesigned);
			pack._2docContent = document;
			// The bytes of the Base64 string are stored, so readers must decode the extracted text
			// before verifying.
			pack._3signature = result.mSignature.getBytes();
			pack._4docname = "declar-cat1-2004-08.txt";
			FileHandlingUtils.compactDocAndSignature(pack);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

}
