package net.dorlatec.signature.test;

import java.io.FileOutputStream;

import net.dorlatec.signature.ProcessingSignatureHelper;
import net.dorlatec.signature.utils.FileHandlingUtils;

/**
 * Signs one fixed file with a fixed keystore.
 */
public class SignTest {
	
	public static void main(String[] args) {
		try {
			String filename = "C:\\AGENCY\\declarations\\declar-cat1-2004-08.txt";
			
			String filenamesigned = "C:\\AGENCY\\declarations\\declar-cat1-2004-08.zip";
			
			// sign the content of the document
			ProcessingSignatureHelper.signDocumentWithBase64Encode("C:\\keyStore\\SampleKS.pfx",
																				    "<keystore-password>",
																				     FileHandlingUtils.readFileInByteArray(filename));
			// Nothing is written to this stream, so the file is created or truncated to zero
			// bytes.
			FileOutputStream f = new FileOutputStream(filenamesigned);
			f.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

}
