package net.dorlatec.signature.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers that pack a document and its signature into one zip and read them back, and that
 * load a file, URL or stream into a byte array.
 */
public class FileHandlingUtils{
	
	/**
	 * save zip document which couples a document and its signature.
	 * @param doc
	 * @param signature
	 * @param docname
	 * @param sigext extension appended to docname for the signature entry.
	 * @param out
	 */
	public static void compactDocAndSignature(byte[] doc, byte[] signature, String docname, String sigext,
			OutputStream out) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(out);

		ZipEntry docentry = new ZipEntry(docname);
		zip.putNextEntry(docentry);
		zip.write(doc);
		zip.closeEntry();

		// The signature entry name is the document name plus the extension, so a reader can tell
		// the two entries apart by that suffix.
		ZipEntry sigentry = new ZipEntry(docname+sigext);
		zip.putNextEntry(sigentry);
		zip.write(signature);
		zip.closeEntry();

		// Closing the zip also closes the caller's output stream.
		zip.close();
	}
	
	/**
	 * extract a document and its signature from a zip document inputstream.
	 * @param doc
	 * @param signature
	 * @param in
	 * @param pkcs7 whether the zip document is a PKCS7 package.
	 * @throws IOException
	 */
	public static void extractDocAndSignature(OutputStream doc, OutputStream signature, InputStream in, boolean pkcs7)throws IOException{
		
		ZipInputStream zip = new ZipInputStream(in);
		ZipEntry entry = null;
		
		// The suffixes of compactDocAndSignature, so the zips it writes can be split again.
		String sigext = pkcs7?ZipPKCS7SignPackage.signext:ZipSimpleSignPackage.signext;

		try {
			while ((entry = zip.getNextEntry()) != null) {
				byte[] tmp = null;

				// Any entry whose name contains the suffix anywhere goes to signature, and every other
				// entry goes to doc. Each target stream is closed after its entry, so a zip with two
				// document entries writes to an already closed stream.
				if (entry.getName().indexOf(sigext) != -1) {
					// Reading stops as soon as available() reports zero, not on end of stream.
					while (zip.available() != 0) {
						tmp = new byte[zip.available()];
						int read = zip.read(tmp, 0, tmp.length);
						if (read > 0)
							signature.write(tmp, 0, read);
					}
					signature.close();
				}
				else
				{
					while (zip.available() != 0) {
						tmp = new byte[zip.available()];
						int read = zip.read(tmp, 0, tmp.length);
						if (read > 0)
							doc.write(tmp, 0, read);
					}
					doc.close();
				}

				zip.closeEntry();
			}
		} finally {
			zip.close();
		}
	}
	
	/**
	 * zip a document and its signature.
	 * @param pack : encapsulate four parameters(outputstream, document, signature, document name)
	 * @throws IOException
	 */
	public static void compactDocAndSignature(ZipSignPackage pack)throws IOException{
		
		// A package of any other ZipSignPackage type writes nothing and raises no error.
		if(pack instanceof ZipSimpleSignPackage)
		{
			ZipSimpleSignPackage simple = (ZipSimpleSignPackage)pack;
			compactDocAndSignature(simple._2docContent,simple._3signature,simple._4docname,ZipSimpleSignPackage.signext,simple._1outzip);
		}
		else if(pack instanceof ZipPKCS7SignPackage)
		{
			ZipPKCS7SignPackage pkcs7 = (ZipPKCS7SignPackage)pack;
			compactDocAndSignature(pkcs7._2docContent,pkcs7._3signature,pkcs7._4docname,ZipPKCS7SignPackage.signext,pkcs7._1outzip);
		}
	}
	
	/**
	 * read a file and store it in a bytearray.
	 * @param aFileName:can be the url of this file.
	 * @return byte[] 
	 * @throws IOException
	 */
    public static byte[] readFileInByteArray(String aFileName) throws IOException {
        InputStream fileStream = null;
    	
        if(!isURL(aFileName))
        {
	    	File file = new File(aFileName);
	    	fileStream = new FileInputStream(file);
        }
        else
		{
			URL url = new URL(aFileName);
			fileStream = url.openStream();
		}

		byte[] byteArray = null;

        try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int count = 0;

			// For URLs, each check may wait up to HTTP_URL_DELAY_TIME seconds for data, so a slow
			// or finished stream ends the loop after that time out.
			while ((isURL(aFileName) && (new URLAvailabilityTimer()).available(fileStream)) || (!isURL(aFileName) && (fileStream.available() != 0))){
				count = fileStream.available();
				byteArray = new byte[count];
				int read = fileStream.read(byteArray, 0, count);
				if (read > 0) {
					baos.write(byteArray, 0, read);
				}
			}
	
			byteArray = baos.toByteArray();
        } 
        catch (InterruptedException e){
           // An interrupted wait is rethrown as an unchecked exception.
           throw new RuntimeException(e);
	    }
        finally
        {
			fileStream.close();
		}
        
		return byteArray;
    }
    
	/**
	 * read the inputstream and store it in a bytearray.
	 * @param in
	 * @return byte[] 
	 * @throws IOException
	 */
    public static byte[] readInputStreamInByteArray(InputStream in) throws IOException {
		byte[] byteArray = null;

        try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int count = 0;

			byteArray = new byte[4096];
			while ((count = in.read(byteArray, 0, byteArray.length)) != -1){
				baos.write(byteArray, 0, count);
			}
	
			byteArray = baos.toByteArray();
        }
        finally
        {
			// The caller's stream is always closed here, even when reading fails.
			in.close();
		}
		return byteArray;
    }
    
    private static boolean isURL(String path)
    {
    	return path!=null && (path.trim().startsWith("http://")||path.trim().startsWith("ftp://"));
    }
}
