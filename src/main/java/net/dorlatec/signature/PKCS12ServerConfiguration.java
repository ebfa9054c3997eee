package net.dorlatec.signature;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * class to handling PKCS#12 container config file
 *
 */
public class PKCS12ServerConfiguration
{
	private String keystorefile;
	private String password;
	
	private boolean  signInPKCS7 = false;
	
	/**
	 * load config file from default location and get path of keystore file and it's password 
	 */
	public PKCS12ServerConfiguration()
	{
		try
		{
			Properties prop = new Properties();
			try (InputStream in = getClass().getResourceAsStream("/docsigner-config.properties"))
			{
				if (in == null)
					throw new IOException("/docsigner-config.properties not found");
				prop.load(in);
			}
			
			keystorefile = prop.getProperty("KEYSTORE_FILE");
			password = DigitalSignerHelper.decrypt(prop.getProperty("PASSWORD_ENCRYPTED"));
			
			signInPKCS7 = (prop.getProperty("SIGNATURE_IN_PKCS7_FORMAT") != null) && 
						(prop.getProperty("SIGNATURE_IN_PKCS7_FORMAT").equalsIgnoreCase("YES"));
		}
		catch(IOException e)
		{
			System.out.println("fatal error. configuration file not found.");
			throw new RuntimeException(e);
		}
	}
	
	public PKCS12ServerConfiguration(Properties prop)
	{
		keystorefile = prop.getProperty("KEYSTORE_FILE");
		password = DigitalSignerHelper.decrypt(prop.getProperty("PASSWORD_ENCRYPTED"));
		
		signInPKCS7 = (prop.getProperty("SIGNATURE_IN_PKCS7_FORMAT") != null) && 
						(prop.getProperty("SIGNATURE_IN_PKCS7_FORMAT").equalsIgnoreCase("YES"));
	}
	
	/**
	 * 
	 * @return path of the keystore file
	 */
	public String getKeyStoreFile()
	{
		return (keystorefile);
	}
	
	/**
	 * 
	 * @return password for keystore file
	 */
	public String getPassword()
	{
		return (password);
	}
	
	public boolean signInPKCS7()
	{
		return signInPKCS7;
	}
}
