package net.dorlatec.signature;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import net.dorlatec.signature.exception.DocumentSignException;
import net.dorlatec.signature.exception.KeystoreLoadingException;
import net.dorlatec.signature.utils.Base64Utils;
import net.dorlatec.signature.utils.FileHandlingUtils;

import org.bouncycastle.jce.PKCS7SignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * to handling digital signature operation on document which data are sent
 * from byte array
 *
 */
public class ProcessingSignatureHelper
{
	/**
	 * the result of signing a document 
	 */
	public static class CertificationChainAndSignature
	{
		public Certificate[] mCertificationChain = null;
		public byte[] mSignature = null;
	}
	
	/**
	 * the result of signing a document with base 64 encode
	 *
	 */
	public static class CertificationChainAndSignatureBase64Encoded
	{
		public String mCertificationChain = null;
		public String mSignature = null;
	}
	
	public static class PKCS7EnvelopedSignature
	{
		public byte[] pkcs7content;
		public boolean base64Encoded = false;
	}
	
	/**
	 * sign the given data with private key and return the signature
	 * together with the certification chain of the signer
	 * 
	 * @param PFXfile file name which contains private key and it's 
	 * 			certification chain - PKCS#12 container file name
	 * @param password password to decode private key from container file
	 * @param docContent source data which must be signed.
	 * @return signature of the <b>docContent</b> data and certification chain of the signer
	 * @throws KeystoreLoadingException  occurs if Can not load specified PFX file. 
	 * or that the file is not in PKCS#12 format or the password is incorrect
	 * @throws DocumentSignException  error occurs if can not sign the
	 *  document--can not load private key for given password
	 */
	public static CertificationChainAndSignature signDocument( String PFXfile,
																String password,
																byte[] docContent )
		throws DocumentSignException, KeystoreLoadingException, IOException
	{
		
		byte[] digitalSignature = null;
		CertificationChainAndSignature signingResult = new CertificationChainAndSignature();
		
		DigitalSignerHelper.PrivateKeyAndCertificationChain privateKeyAndCertificationChain = getPrivateKeyAndCertChain(PFXfile, password);
		
		PrivateKey privateKey = privateKeyAndCertificationChain.mPrivateKey;
			
		try
		{
			digitalSignature = DigitalSignerHelper.signDocument( docContent, privateKey );
			
			signingResult.mSignature = digitalSignature;
			signingResult.mCertificationChain = privateKeyAndCertificationChain.mCertificationChain;
			
			return signingResult;
		}
		catch ( GeneralSecurityException gsex )
		{
			String errorMessage = "Error when signing file with according private key";
			throw new DocumentSignException(errorMessage, gsex);
		}
    }
	/**
	 * sign the content of the given file with private key and return the signature
	 * together with the certification chain of the signer
	 * 
	 * @param PFXfile file name which contains private key and it's 
	 * 			certification chain - PKCS#12 container file name
	 * @param password password to decode private key from container file
	 * @param docfile file which content must be signed.
	 * @return signature of the file content and certification chain of the signer
	 * @throws KeystoreLoadingException  occurs if Can not load specified PFX file. 
	 * or that the file is not in PKCS#12 format or the password is incorrect
	 * @throws DocumentSignException  error occurs if can not sign the
	 *  document--can not load private key for given password
	 */
	
	
		public static CertificationChainAndSignature signDocument( String PFXfile,
				String password,
				String docfile )
			throws DocumentSignException, KeystoreLoadingException, IOException
		{
			
			byte[] documentToSign = null;
			
			documentToSign = FileHandlingUtils.readFileInByteArray(docfile);	
			
			return signDocument( PFXfile, password, documentToSign);	
	    }
	/**
	 * sign the given data with private key,
	 * and encode signature and certification chain into strings (with base64 encode)
	 * 
	 * @param PFXfile file name which contains private key and it's 
	 * 			certification chain - PKCS#12 container file name
	 * @param password password to decode private key from container file 
	 * @param docContent data which must be signed.
	 * @return <b>CertificationChainAndSignatureBase64Encoded</b> contains encoded 
	 * 		string of:<br><b>mSignature</b> -- Digital Signature of the <b>docContent</b> data
	 * 			<br><b>mCertificationChain</b> -- Certification Chain of the certificate of 
	 * 			the signer of the container file
	 * @throws KeystoreLoadingException  occurs if Can not load specified PFX file. 
	 * or that the file is not in PKCS#12 format or the password is incorrect
	 * @throws DocumentSignException  error occurs if can not sign the
	 *  document--can not load private key for given password<br>
	 *  or error occurs when encoding the certification chain
	 */
	public static CertificationChainAndSignatureBase64Encoded signDocumentWithBase64Encode( 
			String PFXfile,
			String password,
			byte[] docContent )
	throws DocumentSignException, KeystoreLoadingException, IOException
	{
		try
		{
			CertificationChainAndSignature signingResult = null;
			CertificationChainAndSignatureBase64Encoded signingResultBase64Encoded = new CertificationChainAndSignatureBase64Encoded();
			
			signingResult = signDocument( PFXfile, password, docContent);
			
			signingResultBase64Encoded.mSignature = Base64Utils.base64Encode(signingResult.mSignature);
			
			signingResultBase64Encoded.mCertificationChain = 
				DigitalSignerHelper.encodeX509CertChainToBase64( signingResult.mCertificationChain );
			
			return signingResultBase64Encoded;
		}
		catch( CertificateException e)
		{
			throw new DocumentSignException("Error When Encoding Cretification Chain cause" +
					" error : ", e);
		}
	}
	/**
	 * sign the content of the given file with private key,
	 * and encode signature and certification chain into strings (with base64 encode)
	 * 
	 * @param PFXfile file name which contains private key and it's 
	 * 			certification chain - PKCS#12 container file name
	 * @param password password to decode private key from container file 
	 * @param docContent file which content must be signed.
	 * @return <b>CertificationChainAndSignatureBase64Encoded</b> contains encoded 
	 * 		string of:<br><b>mSignature</b> -- Digital Signature of the file content
	 * 			<br><b>mCertificationChain</b> -- Certification Chain of the certificate of 
	 * 			the signer of the container file
	 * @throws KeystoreLoadingException  occurs if Can not load specified PFX file. 
	 * or that the file is not in PKCS#12 format or the password is incorrect
	 * @throws DocumentSignException  error occurs if can not sign the
	 *  document--can not load private key for given password<br>
	 *  or error occurs when encoding the certification chain
	 */
	public static CertificationChainAndSignatureBase64Encoded signDocumentWithBase64Encode( 
			String PFXfile,
			String password,
			String docContent )
	throws DocumentSignException, KeystoreLoadingException, IOException
	{
		try
		{
			CertificationChainAndSignature signingResult = null;
			CertificationChainAndSignatureBase64Encoded signingResultBase64Encoded = new CertificationChainAndSignatureBase64Encoded();
			
			signingResult = signDocument( PFXfile, password, docContent);
			
			signingResultBase64Encoded.mSignature = Base64Utils.base64Encode(signingResult.mSignature);
			
			signingResultBase64Encoded.mCertificationChain = 
				DigitalSignerHelper.encodeX509CertChainToBase64( signingResult.mCertificationChain );
			
			return signingResultBase64Encoded;
		}
		catch( CertificateException e)
		{
			throw new DocumentSignException("Error When Encoding Cretification Chain cause" +
					" error : ", e);
		}
	}
	/**
	 * sign the given data with private key into a PKCS#7 signed data structure
	 * 
	 * @param PFXfile file name which contains private key and it's 
	 * 			certification chain - PKCS#12 container file name
	 * @param password password to decode private key from container file 
	 * @param docContent data which must be signed.
	 * @param resultencoded if set to true, the result will be base64 encoded.
	 * @return <b>PKCS7EnvelopedSignature</b> contains the encoded PKCS#7 signed data
	 * @throws KeystoreLoadingException  occurs if Can not load specified PFX file. 
	 * or that the file is not in PKCS#12 format or the password is incorrect
	 * @throws DocumentSignException  error occurs if can not sign the document
	 */
	
	
	public static PKCS7EnvelopedSignature signDocument_pkcs7( 
			String PFXfile,
			String password,
			byte[] docContent,
			boolean resultencoded)
	throws DocumentSignException, KeystoreLoadingException, IOException
	{
		PKCS7EnvelopedSignature signingResult = new PKCS7EnvelopedSignature();
		
		KeyStore keystore = DigitalSignerHelper.loadKeyStoreFromPFXFile(PFXfile, password);
		
		try
		{
			Security.addProvider(new BouncyCastleProvider());
			DigitalSignerHelper.PrivateKeyAndCertificationChain privateKeyAndCertificationChain = DigitalSignerHelper.getPrivateKeyAndCertChain(keystore, password);
			PKCS7SignedData signedData = new PKCS7SignedData(privateKeyAndCertificationChain.mPrivateKey, privateKeyAndCertificationChain.mCertificationChain, "SHA1");
			signedData.update(docContent, 0, docContent.length);
			byte[] signeddata = signedData.getEncoded();
			
			if (resultencoded)
			{
				signingResult.pkcs7content = Base64Utils.base64Encode(signeddata).getBytes();
				signingResult.base64Encoded = true;
			}
			else
			{
				signingResult.pkcs7content = signeddata;
				signingResult.base64Encoded = false;
			}
			
			return signingResult;
		} 
		catch (Exception e) 
		{
			throw new DocumentSignException(e);
		}		
	}

	
	/* private method to handle repeated step to get private key and its certification chain 
	 * 	from given keystore file */	
	private static DigitalSignerHelper.PrivateKeyAndCertificationChain
		getPrivateKeyAndCertChain(String PFXfile,  String password)
		throws KeystoreLoadingException, DocumentSignException, IOException
	{
		KeyStore userKeyStore = null;
			
		userKeyStore = DigitalSignerHelper.loadKeyStoreFromPFXFile( PFXfile, password );
		
		DigitalSignerHelper.PrivateKeyAndCertificationChain privateKeyAndCertificationChain = null;
		
		try
		{
			privateKeyAndCertificationChain = 
				DigitalSignerHelper.getPrivateKeyAndCertChain( userKeyStore, password );
		}
		catch ( GeneralSecurityException gsex )
		{
			String errorMessage = "Can not extract private key and certification chain" +
					" from specified file with given password. Probably incorrect password.";
			throw new DocumentSignException(errorMessage, gsex);
		}
		return privateKeyAndCertificationChain;
	}
	
	/**
	 * saves signature which is convered to base64 string into file 
	 *
	 * @param signature signature which is converted to base64 string by
	 * 			<code>signDocumentWithBase64Encode</code><br>
	 * 			methods in ProcessingSignatureHelper class 
	 * @param fileURI file which signature should write to
	 */
	public static void SaveBase64EncodedSignatureIntoFile(
			String signature, String fileURI) throws IOException
	{
		FileOutputStream file = new FileOutputStream( fileURI );
		file.write( signature.getBytes() );
		file.flush();
		file.close();
	}
	/**
	 * saves Certification Chain which is convered to base64 string into file 
	 *
	 * @param certChain certification chain which is converted to base64 string by
	 * 			<code>signDocumentWithBase64Encode</code><br>
	 * 			methods in ProcessingSignatureHelper class 
	 * @param fileURI file which Certification Chain should write to
	 */
	public static void SaveBase64EncodedCertChainIntoFile(
			String certChain, String fileURI) throws IOException
	{
		FileOutputStream file = new FileOutputStream( fileURI );
		file.write( certChain.getBytes() );
		file.flush();
		file.close();
	}
}
