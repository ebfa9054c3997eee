/*
 * Command-line check of a signed archive against an LDAP directory: it extracts the document and
 * its Base64 signature from the zip named by the first argument, loads the default LDAP settings,
 * connects, and asks the validator whether the decoded signature matches the document for the
 * given person identifier. The result is printed; any failure, including a missing argument, lands
 * in the single catch and is printed with its stack trace.
 */
package net.dorlatec.signature.test;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import net.dorlatec.signature.ldap.CertLDAPconfiguration;
import net.dorlatec.signature.ldap.DefaultLDAPcertificateValidator;
import net.dorlatec.signature.ldap.LDAPcertificateValidator;
import net.dorlatec.signature.utils.Base64Utils;
import net.dorlatec.signature.utils.FileHandlingUtils;

public class LDAPtest {

	public static void main(String[] args) {
		try {
			String zipfilename = args[0];
			
			ByteArrayOutputStream doccontent = new ByteArrayOutputStream();
			ByteArrayOutputStream signature  = new ByteArrayOutputStream();
			
			FileInputStream zip = new FileInputStream(zipfilename);
			
			FileHandlingUtils.extractDocAndSignature(doccontent,signature,zip,false);
			
			// load server certLDAPconfiguration
			CertLDAPconfiguration conf = new CertLDAPconfiguration();
			conf.loadFromDefaultConf();
			
			// setting personIdentifiers ( cin or id)
			conf.setPersonIdentifiers("cin");
			
			// create certificate Verifier
			LDAPcertificateValidator validator = new DefaultLDAPcertificateValidator(conf);
			
			// connect to LDAP server
			validator.connect();
			
			
			// declare an array of personAttributes
			String[] idvalues = new String[1];
			
			// set the cin
			idvalues[0] = "12345678";
			
			// start check authenticity of certificate
			boolean valid = validator.validate(
										Base64Utils.base64Decode(signature.toString()),
										doccontent.toByteArray(),
										idvalues);	
			
			if(valid){
				System.out.println("IT'S OK !!! signature valid.");
			}else{
				System.out.println("AWAKE !!! signature not valid.");	
			}
			
			
		}catch(Exception e) {
			System.out.println("ERROR !!! an error occurs when processing verification. cause error : + " + e.getMessage());
			e.printStackTrace();
		}

	}

}
