/*
 * Checks the archive produced by SignTest: it loads the signer's certificate from a .cer file,
 * extracts the document and Base64 signature from the zip, decodes the signature and verifies it
 * against the document with that certificate, printing the outcome.
 */
package net.dorlatec.signature.test;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import net.dorlatec.signature.DigitalSignerHelper;
import net.dorlatec.signature.VerifyingSignatureHelper;
import net.dorlatec.signature.utils.Base64Utils;
import net.dorlatec.signature.utils.FileHandlingUtils;

public class VerifyTest {
	
	public static void main(String[] args) {
		// The expired-certificate handler must precede the GeneralSecurityException one, since
		// CertificateExpiredException is a subtype of it and Java rejects a catch that can never
		// be reached; other security failures and then any other exception follow.
		try {
			String zipfilename = "C:\\AGENCY\\declarations\\declar-cat1-2004-08.zip";
			
			String certfilename = "C:\\certificates\\agency.cer";
			
			// load certificate
			X509Certificate certificate = DigitalSignerHelper.loadX509CertificateFromCERFile(certfilename);
			
			ByteArrayOutputStream doccontent = new ByteArrayOutputStream();
			ByteArrayOutputStream signature  = new ByteArrayOutputStream();
			
			FileInputStream zip = new FileInputStream(zipfilename);
			
			FileHandlingUtils.extractDocAndSignature(doccontent,signature,zip,false);
			
			boolean valid = VerifyingSignatureHelper.verifySignature(certificate,
																	 Base64Utils.base64Decode(signature.toString()),
																	 doccontent.toByteArray());	
			if(valid){
				System.out.println("IT'S OK !!! signature valid.");
			}else{
				System.out.println("AWAKE !!! signature not valid.");	
			}
		}catch(CertificateExpiredException e) {
			System.out.println("AWAKE !!! certificate has EXPIRED.");
			e.printStackTrace();
		}catch(GeneralSecurityException e) {
			System.out.println("ERROR !!! an error occurs when verifying signer certificate." + e.getMessage());
			e.printStackTrace();
		}catch(Exception e) {
			System.out.println("ERROR !!! an error occurs when processing verification. cause error : + " + e.getMessage());
			e.printStackTrace();
		}
	}
}
