/*
 * Opens a PKCS12 keystore file, loads it with its password and prints the provider that handled it
 * followed by every alias it holds; the stream is closed by try-with-resources even when loading
 * fails.
 */
package net.dorlatec.signature.test;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Enumeration;

import net.dorlatec.signature.DigitalSignerHelper;

public class getKeyStoreAliases {
	public static void main(String[] args) {
		try (FileInputStream in = new FileInputStream("D:\\user\\DocumentSigner\\ext\\keystores\\GlobalSign-signer@mail.example-no-cert-path-expired.pfx")) {
			KeyStore keystore = KeyStore.getInstance(DigitalSignerHelper.PKCS12_KEYSTORE_TYPE);
			keystore.load(in,"<keystore-password>".toCharArray());
			Enumeration aliases = keystore.aliases();
			
			System.out.println("PROVIDER -->" + keystore.getProvider() );
			
			while(aliases.hasMoreElements()) {
				String name = (String)aliases.nextElement();
				System.out.println("ALIAS -->" + name );
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
