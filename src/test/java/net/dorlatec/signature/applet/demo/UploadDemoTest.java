/*
 * Signs a fixed file once with a new signer's key, starts the demo webapp from src/main/webapp on
 * an embedded Jetty at a free port, and posts to /upload.do the multipart form the sign page would
 * send. post() writes the parts by hand, then returns the status code and the trimmed body as one
 * string. That lets each test compare the server's answer in a single assertion. The server and
 * the signature are shared by every test in the class.
 */
package net.dorlatec.signature.applet.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import net.dorlatec.signature.ProcessingSignatureHelper;
import net.dorlatec.signature.TestKeys;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The demo webapp on an embedded Jetty, posted to as the sign page posts.
 */
public class UploadDemoTest
{
	private static final byte[] FILE = "file to upload".getBytes();
	private static Server server;
	private static ProcessingSignatureHelper.CertificationChainAndSignatureBase64Encoded signed;

	@BeforeClass
	public static void startDemo() throws Exception
	{
		// The certificate chain from this signing goes into every post, and only the signature
		// part varies.
		signed = ProcessingSignatureHelper.signDocumentWithBase64Encode(TestKeys.signer("Uploader", 60).p12, TestKeys.PASSWORD, FILE);
		// Port 0 lets the system pick a free port, which post() reads back from the connector.
		server = new Server(new InetSocketAddress("localhost", 0));
		WebAppContext webapp = new WebAppContext(System.getProperty("basedir") + "/src/main/webapp", "/");
		// Parent-first loading lets the webapp use the classes on the test classpath.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
	}

	@AfterClass
	public static void stopDemo() throws Exception
	{
		server.stop();
	}

	@Test
	public void reportsASignedFileValidAndAChangedOneNot() throws Exception
	{
		assertEquals("200 The signature of doc.txt is valid.", post(FILE, signed.mSignature));
		// The same signature sent with different file bytes must be reported as not valid.
		assertEquals("200 The signature of doc.txt is NOT valid.", post("changed".getBytes(), signed.mSignature));
	}

	@Test
	public void answersAnErrorWithoutASignature() throws Exception
	{
		// Passing null leaves out the signature part altogether.
		String answer = post(FILE, null);
		assertTrue(answer, answer.startsWith("400 Error: the signed file, its signature and its certification chain are needed"));
	}

	private static String post(byte[] file, String signature) throws Exception
	{
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/upload.do").openConnection();
		connection.setDoOutput(true);
		// The boundary XyZ separates the parts: each part opens with "--XyZ", and "--XyZ--" closes
		// the body.
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"uploadFile\"; filename=\"doc.txt\"\r\n"
					   + "Content-Type: text/plain\r\n\r\n").getBytes());
			out.write(file);
			// The file part's closing CRLF, then the certificate chain part, then the boundary
			// that opens the next part.
			out.write(("\r\n--XyZ\r\nContent-Disposition: form-data; name=\"certificationChain\"\r\n\r\n"
					   + signed.mCertificationChain + "\r\n--XyZ\r\n").getBytes());
			if (signature != null)
			{
				out.write(("Content-Disposition: form-data; name=\"signature\"\r\n\r\n" + signature + "\r\n--XyZ\r\n").getBytes());
			}
			out.write("Content-Disposition: form-data; name=\"pkcs7output\"\r\n\r\n\r\n--XyZ--\r\n".getBytes());
		}
		int status = connection.getResponseCode();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// For status 400 and above, HttpURLConnection's getInputStream throws, so the body is read
		// from the error stream.
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream())
		{
			int b;
			while ((b = in.read()) != -1)
			{
				answer.write(b);
			}
		}
		return status + " " + answer.toString().trim();
	}
}
