/*
 * Starts an in-memory LDAP directory for each test on a free loopback port and fills it with four
 * entries that hold a cin value and a DER certificate. Two of those entries share a cin but hold
 * different certificates. The validator reads its settings from the default configuration, with
 * the host and port pointed at this directory, and every test except the wrong-password one must
 * call connect() first. The tests cover binding, signature and PKCS#7 validation against a cin,
 * CRL revocation, single and multiple entry checks, and filter building.
 */
package net.dorlatec.signature.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.util.Date;

import net.dorlatec.signature.ProcessingSignatureHelper;
import net.dorlatec.signature.TestKeys;

import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class LdapTest
{
	private static final byte[] DOC = "prescription".getBytes();
	/** a name longer than the CA's, so that the PKCS#7 certificate set sorts the CA first */
	private static final TestKeys.Signer OWNER = TestKeys.signer("Prescription Owner", 40);
	private static final TestKeys.Signer OTHER = TestKeys.signer("Other", 41);

	private InMemoryDirectoryServer server;
	private CertLDAPconfiguration conf;
	private LDAPcertificateValidator validator;

	@Before
	public void startDirectory() throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// The bind account the validator's default configuration logs in with;
		// connectWithAWrongPasswordFails shows that another password is refused.
		config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", java.net.InetAddress.getLoopbackAddress(), 0, null));
		// A null schema turns off schema checking, so person entries with the cin attribute are
		// accepted.
		config.setSchema(null);
		server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		addPerson("cn=owner", "12345678", OWNER);
		addPerson("cn=other", "87654321", OTHER);
		// Two entries share one cin, one with OWNER's certificate and one with OTHER's, so a
		// search on that cin returns two entries.
		addPerson("cn=twin1", "55555555", OWNER);
		addPerson("cn=twin2", "55555555", OTHER);
		server.startListening();

		conf = new CertLDAPconfiguration();
		conf.loadFromDefaultConf();
		conf.setHostname("localhost");
		conf.setPortname(String.valueOf(server.getListenPort()));
		validator = new DefaultLDAPcertificateValidator(conf);
	}

	@After
	public void stopDirectory()
	{
		server.shutDown(true);
	}

	private void addPerson(String rdn, String cin, TestKeys.Signer person) throws Exception
	{
		com.unboundid.ldap.sdk.Entry entry = new com.unboundid.ldap.sdk.Entry(rdn + ",dc=example,dc=com");
		entry.addAttribute("objectClass", "person");
		entry.addAttribute("cin", cin);
		entry.addAttribute("userCertificate", person.cert.getEncoded());
		server.add(entry);
	}

	@Test
	public void connectWithAWrongPasswordFails()
	{
		// The default certificate attribute matches the one addPerson writes.
		assertEquals("userCertificate", conf.getPersonCertificate());
		conf.setUserpassword("wrong");
		try
		{
			validator.connect();
			fail("connected with a wrong password");
		}
		catch (RuntimeException expected)
		{
			assertTrue(expected.getMessage().contains("Invalid Credentials"));
		}
	}

	@Test
	public void validatesOnlyTheOwnersUniqueEntry() throws Exception
	{
		validator.connect();
		byte[] signature = ProcessingSignatureHelper.signDocument(OWNER.p12, TestKeys.PASSWORD, DOC).mSignature;
		// Only the cin whose single entry holds the signer's certificate validates. 55555555 fails
		// even though one of its two entries holds OWNER's certificate.
		assertTrue(validator.validate(signature, DOC, new String[] { "12345678" }));
		assertFalse(validator.validate(signature, DOC, new String[] { "87654321" }));
		assertFalse(validator.validate(signature, DOC, new String[] { "55555555" }));
	}

	@Test
	public void validatesPkcs7AgainstTheCrl() throws Exception
	{
		validator.connect();
		byte[] pkcs7 = ProcessingSignatureHelper.signDocument_pkcs7(OWNER.p12, TestKeys.PASSWORD, DOC, false).pkcs7content;
		// A CRL with no entries leaves the signature valid, and a CRL listing OWNER's serial makes
		// the same PKCS#7 invalid.
		validator.CRLFilePath = crl().getPath();
		assertTrue(validator.validate_pkcs7(pkcs7, DOC, new String[] { "12345678" }));
		assertFalse(validator.validate_pkcs7(pkcs7, DOC, new String[] { "87654321" }));
		validator.CRLFilePath = crl(OWNER.cert.getSerialNumber()).getPath();
		assertFalse(validator.validate_pkcs7(pkcs7, DOC, new String[] { "12345678" }));
	}

	@Test
	public void checksOneOrAllMatchingEntries() throws Exception
	{
		validator.connect();
		// check tests the signer against the entry the filter matches.
		assertTrue(validator.check(OWNER.cert, "(cin=12345678)"));
		assertFalse(validator.check(OWNER.cert, "(cin=87654321)"));
		// checkAll looks through every matching entry: 55555555 finds twin2 with OTHER's
		// certificate even though twin1 holds OWNER's. A filter that matches no entry gives false.
		assertTrue(validator.checkAll(OTHER.cert, "(cin=55555555)"));
		assertFalse(validator.checkAll(OTHER.cert, "(cin=12345678)"));
		assertFalse(validator.checkAll(OTHER.cert, "(cin=00000000)"));
	}

	@Test
	public void buildsEscapedFiltersFromMatchingArrays()
	{
		// Values are escaped as in LDAP filter syntax: "*" becomes \2a, "(" \28, ")" \29 and "\"
		// \5c. The sn term is nested ahead of the cin term.
		assertEquals("(&(&(sn=a\\2a\\28b\\29\\5c))(cin=1))",
					 validator.buildSearchFilter(new String[] { "cin", "sn" }, new String[] { "1", "a*(b)\\" }));
		try
		{
			// Two attribute names with only one value must be rejected.
			validator.buildSearchFilter(new String[] { "cin", "sn" }, new String[] { "1" });
			fail("arrays of different lengths were accepted");
		}
		catch (RuntimeException expected)
		{
		}
	}

	private static File crl(BigInteger... revoked) throws Exception
	{
		X509V2CRLGenerator generator = new X509V2CRLGenerator();
		generator.setIssuerDN(TestKeys.CA.getSubjectX500Principal());
		generator.setThisUpdate(new Date());
		// The CRL stays current for one hour, 3600000 ms.
		generator.setNextUpdate(new Date(System.currentTimeMillis() + 3600000));
		generator.setSignatureAlgorithm("SHA1withRSA");
		for (BigInteger serial : revoked)
		{
			// Reason code 0, unspecified.
			generator.addCRLEntry(serial, new Date(), 0);
		}
		File file = TestKeys.tempFile(".crl");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// Signed with the CA's private key through the BouncyCastle provider, so it matches
			// the CA that issued the test certificates.
			out.write(generator.generate(TestKeys.CA_KEYS.getPrivate(), "BC").getEncoded());
		}
		return file;
	}
}
