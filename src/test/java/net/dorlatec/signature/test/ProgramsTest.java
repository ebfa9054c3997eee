/*
 * Runs the command-line programs and checks what they leave behind. EncryptPassword rewrites a
 * copy of the shipped properties file, and the test decrypts the result through
 * PKCS12ServerConfiguration. The SignTest and VerifyTest test writes a keystore, certificate and
 * declaration at the paths those programs use, runs both, and captures what VerifyTest prints. The
 * last test serves random bytes from the JDK's HttpServer and reads them back through
 * FileHandlingUtils.readFileInByteArray.
 */
package net.dorlatec.signature.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import net.dorlatec.signature.DigitalSignerHelper;
import net.dorlatec.signature.PKCS12ServerConfiguration;
import net.dorlatec.signature.TestKeys;
import net.dorlatec.signature.install.EncryptPassword;
import net.dorlatec.signature.utils.FileHandlingUtils;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The command-line programs, run in the tests' working folder (target/), where their fixed
 * Windows paths are plain file names.
 */
public class ProgramsTest
{
	@Test
	public void encryptPasswordRewritesOnlyThePasswordLine() throws Exception
	{
		File file = TestKeys.tempFile(".properties");
		Files.copy(Paths.get(System.getProperty("basedir"), "src/main/resources/docsigner-config.properties"),
				   file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		List<String> before = Files.readAllLines(file.toPath());

		// Arguments are the file, the passphrase and the new plain password.
		EncryptPassword.main(new String[] { file.getPath(), DigitalSignerHelper.PASSPHRASE, "new password" });

		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file))
		{
			properties.load(in);
		}
		assertEquals("new password", new PKCS12ServerConfiguration(properties).getPassword());
		List<String> after = Files.readAllLines(file.toPath());
		assertEquals(before.size(), after.size());
		// Only a line starting with PASSWORD_ENCRYPTED may change; every other line, and the line
		// count, must stay the same.
		for (int i = 0; i < before.size(); i++)
		{
			if (!before.get(i).startsWith("PASSWORD_ENCRYPTED"))
			{
				assertEquals(before.get(i), after.get(i));
			}
		}

		// the password line last, with no newline after it
		Files.write(file.toPath(), "KEYSTORE_FILE=server.p12\nPASSWORD_ENCRYPTED = old".getBytes());
		// The key here has spaces around "=", and the KEYSTORE_FILE line before it must survive
		// unchanged.
		EncryptPassword.main(new String[] { file.getPath(), DigitalSignerHelper.PASSPHRASE, "last password" });
		properties = new Properties();
		try (FileInputStream in = new FileInputStream(file))
		{
			properties.load(in);
		}
		assertEquals("last password", new PKCS12ServerConfiguration(properties).getPassword());
		assertEquals("server.p12", new PKCS12ServerConfiguration(properties).getKeyStoreFile());
	}

	@Test
	public void signTestZipsWhatVerifyTestVerifies() throws Exception
	{
		TestKeys.Signer signer = TestKeys.signer("Agency", 30);
		// Written under the keystore path SignTest reads, which in the working folder is a plain
		// file name.
		TestKeys.store(signer, "<keystore-password>", "C:\\keyStore\\SampleKS.pfx");
		Files.write(Paths.get("C:\\certificates\\agency.cer"), signer.cert.getEncoded());
		Files.write(Paths.get("C:\\AGENCY\\declarations\\declar-cat1-2004-08.txt"), "declaration".getBytes());

		// SignTest writes its output at its own fixed paths, which VerifyTest then reads.
		SignTest.main(new String[0]);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// VerifyTest reports its result only on standard output, so it is captured.
		System.setOut(new PrintStream(printed));
		try
		{
			VerifyTest.main(new String[0]);
		}
		finally
		{
			// Restored in finally so that later tests print to the real console even if VerifyTest
			// throws.
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("IT'S OK !!! signature valid."));
	}

	@Test
	public void readsAnHttpUrlWhole() throws Exception
	{
		// 200000 bytes from a seeded generator; the array comparison fails unless every byte is
		// read back, in order.
		final byte[] content = new byte[200000];
		new java.util.Random(1).nextBytes(content);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/doc", exchange -> {
			// The exact length is declared, so the response is not sent chunked.
			exchange.sendResponseHeaders(200, content.length);
			try (OutputStream body = exchange.getResponseBody())
			{
				body.write(content);
			}
		});
		server.start();
		try
		{
			assertArrayEquals(content, FileHandlingUtils.readFileInByteArray(
				"http://localhost:" + server.getAddress().getPort() + "/doc"));
		}
		finally
		{
			// Stops with no delay, whether or not the assertion passed.
			server.stop(0);
		}
	}
}
