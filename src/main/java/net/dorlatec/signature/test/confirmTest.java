/*
 * Signs a sample document with a PKCS12 file and prints the certificate chain returned with the
 * signature: first the whole first certificate, then the subject name of each certificate in
 * order.
 */
package net.dorlatec.signature.test;

import java.security.cert.X509Certificate;
import java.util.Iterator;

import net.dorlatec.signature.DigitalSignerHelper;
import net.dorlatec.signature.ProcessingSignatureHelper;

public class confirmTest {
	public static final String pfx = "D:\\user\\DocumentSigner\\Sample-certificates\\VeriSign-Star-Sample-with-cert-path.p12";
	public static final String doc = "D:\\user\\DocumentSigner\\bin\\sample.doc";
	
	public static void main(String[] args) {
		try {
			ProcessingSignatureHelper.CertificationChainAndSignatureBase64Encoded result = ProcessingSignatureHelper.signDocumentWithBase64Encode(pfx,"<keystore-password>",doc);
			// The chain comes back as Base64 text and is decoded into a CertPath again for each
			// use.
			Iterator it = DigitalSignerHelper.loadCertPathFromBase64String(result.mCertificationChain).getCertificates().iterator();
			System.out.println(DigitalSignerHelper.loadCertPathFromBase64String(result.mCertificationChain).getCertificates().get(0));
			while(it.hasNext()) {
				System.out.println(((X509Certificate)it.next()).getSubjectDN());
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

}
