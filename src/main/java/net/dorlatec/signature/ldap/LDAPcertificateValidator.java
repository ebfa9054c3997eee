package net.dorlatec.signature.ldap;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import net.dorlatec.signature.DigitalSignerHelper;

/**
 * This class validate signatures (original or PKCS7) about Person certificates stored on an LDAP server.<br>
 * At the first step, the method make test<br>
 * - if the sender of a docm have one and only one certificate on the LDAP server that matches certain
 * criteria (ex: names, first names, ...).<br>
 * - for PKCS7 signatures, if the certificate is revoked in the CRL<br>
 * <br>
 * At the second step, the method verify the integrity of the document via the
 * public key of the certificate (already implemented in DigitalSignerHelper class).<br>
 * The values of PERSON_INDENTIFIERS field of the config file
 * (docsigner-config.properties) are used to build the search filter of the
 * subtree search. The certificate is extracted from a search result by the
 * abstract method getCertificate.
 *
 */
public abstract class LDAPcertificateValidator
{
    /**
     * Connection settings used for the URL, bind credentials and search base.
     */
    CertLDAPconfiguration conf;
    /**
     * Set only by connect(); the search methods need it to be called first.
     */
    DirContext dirctx;
    /**
     * Path of the CRL file used by validate_pkcs7; it must be set before that method is called.
     */
    public String CRLFilePath;

    /**
     * constructor
     *
     * @param config
     *            configuration parameter to access LDAP server like hostname,
     *            port, user, password, root of search
     */
    public LDAPcertificateValidator(CertLDAPconfiguration config)
    {
        conf = config;
    }

    /**
     * Connect and bind with the server identified by the configuration
     * parameter. The connection is based on Sun implementation of JNDI
     * [plugin]/directory.
     *
     * @throws RuntimeException
     *             Invalid credential or public error message
     */
    public void connect()
    {
        // build ldap url
        String ldapurl = "ldap://" + conf.getHostname() + ":" + conf.getPortnumber();
        // define parameters for the context
        Hashtable env = new Hashtable();
        // Uses the JNDI LDAP provider bundled with the JDK.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapurl);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, conf.getUserDN());
        env.put(Context.SECURITY_CREDENTIALS, conf.getUserpwd());

        try
        {
            // Creating the context performs the bind, so bad credentials surface here.
            dirctx = new InitialDirContext(env);
        }
        catch (AuthenticationException e)
        {
        	// Authentication failures are caught before the general NamingException so they get
        	// their own message.
        	System.out.println(e);
            printmsg("\n*********************\n" + e);
            throw new RuntimeException("Error Connecting to the OiD Server <BR> Invalid Credentials");
        }
        catch (NamingException e)
        {
        	printmsg("\n*********************\n" + e);
        	System.out.println(e);
            // The message carries HTML line breaks, so it is meant for display in a page.
            throw new RuntimeException("Error Connecting to the OiD Server <BR>Login not Sucessful <BR> " + e);
        }
    }

    /**
     * build a logical search operation (LDAP AND) basing on two arrays to match,
     * the attribute names and their values in the same order.
     *
     * @param attrs
     *            attributes names
     * @param values
     *            attributes values
     * @return the search string of (filter) to handle that identify only one
     *         certificate on Ldap server
     * @throws RuntimeException
     *             if the passed arrays have not the same length
     */
    public String buildSearchFilter(String[] attrs, String[] values)
    {
        // A null array or a length mismatch is rejected before any filter is built.
        if (attrs == null || values == null || attrs.length != values.length)
        {
            throw new RuntimeException("attribute not matched with values!!\n" +
                                       "please verify the number the order also at config class");
        }

        String[] conditions = new String[attrs.length];
        for (int i = 0; i < attrs.length; i++)
        {
            // Each value is escaped so characters like '*' or '(' match literally instead of
            // changing the filter.
            conditions[i] = "(" + attrs[i] + "=" + escapeFilterValue(values[i]) + ")";
        }

        // Two conditions (a=x),(b=y) give "(&(&(b=y))(a=x))"; no conditions give an empty string.
        return putANDcond(conditions);
    }

    /**
     * escape the characters that have a special meaning in an LDAP search filter value
     *
     * @param value
     *            raw attribute value
     * @return the escaped value, or null if value is null
     */
    private static String escapeFilterValue(String value)
    {
        // Null passes through, and the condition then reads "attr=null".
        if (value == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray())
        {
            switch (c)
            {
                // The backslash is escaped first in the switch, and each character is handled
                // once, so earlier escapes are not escaped again.
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * a possible <a href="http://www.faqs.org/rfcs/rfc1558.html" target="rfc1558">implementation</a>.
     *
     * @param conds
     *            condition elements
     * @return nested AND condition like "(&(&(condition2))(condition1))"
     */
    private String putANDcond(String[] conds)
    {
        // The empty case ends the recursion; it adds "" inside the innermost "(&...)".
        if (conds != null && conds.length != 0)
        {
            String[] conds0 = delFirst(conds);
            return "(&" + putANDcond(conds0) + conds[0] + ")";
        }
        else
        {
            return "";
        }
    }

    /**
     * build an array that return all element except the first
     *
     * @param t
     *            array to truncate
     * @return array of S[1..S.length]
     */
    private String[] delFirst(String[] t)
    {
        if (t.length != 0)
        {
            String[] res = new String[t.length - 1];
            for (int i = 1; i < t.length; i++)
            {
                res[i - 1] = t[i];
            }

            return res;
        }
        else
        {
            return t;
        }
    }

    /*
     * retrieve the certificate entry matching the filter. @param LDAPsearchFilter the search
     * string of (filter) to handle that identify only one certificate on Ldap
     * server <br> @return the only value returned from ldap search; NamingException if
     * none or more than one entry is found.
     */
    public SearchResult getCertificateEntry(String LDAPsearchFilter)
        throws NamingException
    {
        SearchControls searchControls = new SearchControls();
        // Searches the whole subtree under the configured home DN, not only its direct children.
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration results =
            dirctx.search(conf.getHomeDN(), LDAPsearchFilter, searchControls); // search the query

        try
        {
            if (results.hasMore()) // check if the search returned any entry
            {
                SearchResult result = (SearchResult)results.next(); // check if the certificate is unique
                // A second result means the filter is not unique, so no entry is returned.
                if (results.hasMore())
                {
                    throw new NamingException("0-more than one certificate data found with those criteria.");
                }
                else
                {
                    return result;
                }
            }
            else
                throw new NamingException("1-no certificate data found with those criteria.");
        }
        finally
        {
            results.close();
        }
    }

    /**
     * retrieve all certificate entries matching the search filter.
     *                   
     * @param LDAPsearchFilter .
     * @return NamingEnumeration.
     * @throws Exception.
     */
    public NamingEnumeration getCertificateEntries(String LDAPsearchFilter)
        throws Exception
    {
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration results =
            dirctx.search(conf.getHomeDN(), LDAPsearchFilter, searchControls); // search the query

        if (results.hasMore()) // check if the search returned any entry
        {
            // The enumeration is returned with its first element still unread.
            return results;
        }
        else
            throw new NamingException("0-no certificate data found with those criterias.");
    }

    /**
     * validate the signature by building the search filter matching the people certificates attribute key.<P>
     * @param signature original signature.
     * @param docContent  doc signed content.
     * @param IdsValues  the values bounded to the same order of list of people certificate attribute key.
     * @return the result of docotors signature validation.<br> 
     * @throws NamingException
     */
    public boolean validate(byte[] signature, byte[] docContent,
                            String[] IdsValues)
        throws NamingException, GeneralSecurityException
    {
        // Builds the filter from the configured identifier names and the given values, then
        // delegates to the filter-based overload.
        return validate(signature, docContent,
                        buildSearchFilter(conf.getPersonIdentifiers(),
                                          IdsValues));
    }
    
     
    /**
     * validate the pkcs7 extracted certificate by building the search filter 
     * matching the people certificates attribute key.<P>
     * @param pkcs7 .
     * @param docContent  doc signed content.
     * @param IdsValues  the values bounded to the same order of list of people certificate attribute key.
     * @return the result of docotors signature validation.<br> 
     * @throws NamingException
     */
    public boolean validate_pkcs7(byte[] pkcs7, byte[] docContent,
                            String[] IdsValues)
        throws NamingException, GeneralSecurityException
    {
        // Same filter building as validate, then delegates to the filter-based PKCS7 check.
        return validate_pkcs7(pkcs7, docContent,
                        buildSearchFilter(conf.getPersonIdentifiers(),
                                          IdsValues));
    }

     /**
     * validate the signature processing two main step.<br>
     * At the first step the method looks for the one and only certificate on the
     * LDAP server that matches the search filter; a search failure is logged.<br>
     * At the second step, the method verify the integrity of the document via the
     * public key of the certificate (already impemented in DigitalSignerHelper class). <P>
     *
     * @param signature
     *            original signature
     * @param docContent
     *            doc signed content
     * @param LDAPsearchFilter
     *            the search string of (filter) to handle that identify only one
     *            certificate on Ldap server
     * @return the result of docotors signature validation
     * @throws NamingException
     *             naming field not consistent [<a
     *             href="http://java.sun.com/javase/6/docs/api/javax/naming/package-summary.html"
     *             target="sunJNDI">Sun implementation</a>]
     * @throws GeneralSecurityException
     *             wrong certificate
     */
    public boolean validate(byte[] signature, byte[] docContent,
                            String LDAPsearchFilter)
        throws NamingException, GeneralSecurityException
    {
        // Stays null only if the lookup throws, and that path returns before the verification.
        X509Certificate cert = null;

        // retrieve the certificate inside of Ldap Attribute
        try
        {
            SearchResult result = getCertificateEntry(LDAPsearchFilter);
            cert = (X509Certificate)getCertificate(result);
        }
        catch (NamingException ex)
        {
            printmsg("\n " + ex);
            return false;
        }
        // resolve signature

        return DigitalSignerHelper.verifyDocumentSignature(docContent, cert,
                                                           signature);
    }
    
    
       /**
     * validate the signature processing two main step.<br>
     * At the first step the method make test<br>
     * - if the certificate is revoked in the CRL read from CRLFilePath<br>
     * - if the sender of a docm have one and only one certificate on the LDAP server that matches certain
     * criteria, equal to the pkcs7 certificate.<br>
     * At the second step, the method verify the integrity of the document via the
     * pkcs7 data (already impemented in DigitalSignerHelper class). <P>
     * Any failure in these steps is logged and yields false.
     *
     * @param pkcs7 .
     * @param docContent
     *            doc signed content
     * @param LDAPsearchFilter
     *            the search string of (filter) to handle that identify only one
     *            certificate on Ldap server
     * @return the result of docotors signature validation
     * @throws NamingException
     *             naming field not consistent [<a
     *             href="http://java.sun.com/javase/6/docs/api/javax/naming/package-summary.html"
     *             target="sunJNDI">Sun implementation</a>]
     * @throws GeneralSecurityException
     *             wrong certificate
     */
    public boolean validate_pkcs7(byte[] pkcs7, byte[] docContent,
                            String LDAPsearchFilter)
        throws NamingException, GeneralSecurityException
    {
        // Loaded before the CRL check; a parse failure here is thrown to the caller, not turned
        // into false.
        X509Certificate pkcs7cert =
            DigitalSignerHelper.loadX509CertificateFromStream(new ByteArrayInputStream(pkcs7));
        // check crl
        try
        {
            // The CRL is read again from CRLFilePath on every call.
            X509CRL crl;
            try (InputStream inStream = new FileInputStream(this.CRLFilePath))
            {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                crl = (X509CRL)cf.generateCRL(inStream);
            }

            // A revoked signer is rejected before the LDAP lookup.
            if (crl.isRevoked(pkcs7cert))
                return false;
            else
                // look for his certificate on ldap server
                try
                {
                    SearchResult result = getCertificateEntry(LDAPsearchFilter);
                    X509Certificate cert =
                        (X509Certificate)getCertificate(result);
                    // certificate from pkcs7 does not match certificate found on ldap directory server
                    if (!pkcs7cert.equals(cert))
                        return false;
                    else
                        return DigitalSignerHelper.verifyDocumentSignature_pkcs7(docContent,
                                                                             pkcs7);
                }
                catch (GeneralSecurityException ex)
                {
                    printmsg("" + ex);
                    return false;
                }
                catch (NamingException ex)
                {
                    printmsg("" + ex);
                    return false;
                }
        }
        catch (FileNotFoundException ex)
        {
            printmsg("" + ex);
            return false;
        }
        catch (IOException ex)
        {
            printmsg("" + ex);
            return false;
        }
    }

    /**
     * retrieve the existing certificate for the person from Ldap server and
     * compare it with the cert parameter. <strong>ldap search always finds only one matched entry</strong><br>
     * naming exception is not handled locally.<br>
     * The caller is assumed to properly define search filter.
     *
     * @param cert
     *            the certificate to compare
     * @param LDAPsearchFilter
     *            the search string of (filter) to handle that identify only one
     *            certificate on Ldap server
     * @return if the certificate already exists at Ldap servers.
     * @throws NamingException
     *             naming field not consistent
     */
    public boolean check(Certificate cert, String LDAPsearchFilter)
        throws NamingException
    {
        // Throws NamingException unless exactly one entry matches the filter.
        SearchResult res = getCertificateEntry(LDAPsearchFilter);
        Certificate cert0 = getCertificate(res);
        return cert.equals(cert0);
    }

    /**
     * retrieve the existing certificates for the person from Ldap server and
     * compare them with the cert parameter. <strong>ldap search may finds more than one matched entries</strong>.<br>
     * Returns 'true' if any of those certificates match to the 'cert'.  Returns 'false' if none of them match
     * to the 'cert' or if the search fails.<br>
     * This operation is to support the use of LDAP service that stores dupilicated entries.
     *
     * @param cert
     *            the certificate to compare
     * @param LDAPsearchFilter
     *            the search string of (filter) to handle the certificates on Ldap server
     * @return if the certificate already exists at Ldap servers.
     * @throws NamingException
     *             naming field not consistent
     */
    public boolean checkAll(Certificate cert, String LDAPsearchFilter)
        throws NamingException
    {
        // Checks every matching entry and stops at the first match.
        NamingEnumeration res = null;
        Certificate cert0 = null;
        boolean ret = false;
        try
        {
            res = getCertificateEntries(LDAPsearchFilter);
        }
        catch (Exception ex) // NamingException is included
        {
            return false;
        }

        // Errors while iterating the results are not caught here and are thrown to the caller.
        while (res.hasMore())
        {
            SearchResult result = (SearchResult)res.next();
            cert0 = getCertificate(result);
            if (cert.equals(cert0))
            {
                ret = true;
                break;
            }
        }
        res.close();
        return ret;
    }

    /**
     * retrieve Ldap entries of one user
     *
     * @param result
     *            ldap search result of one user only
     * @return the DER-ENCODED certificate.
     */
    protected abstract Certificate getCertificate(SearchResult result);


    /**
     * private logging manager. appends the message to the file
     * [ldap-log-dir]/LdapLog.log. The [ldap-log-dir] value is indicated
     * in the config file.
     *
     * @param msg
     *            the message to log
     */
    private void printmsg(String msg)
    {
        try
        {
            Properties prop = new Properties();
            try (InputStream in = getClass().getResourceAsStream("/docsigner-config.properties"))
            {
                prop.load(in);
            }
            PrintWriter p = new PrintWriter(new FileOutputStream(prop.getProperty("Ldap_Log_DIRECTORY")
                                                                 + "/LdapLog.log", true), true);
            p.print(new Date(System.currentTimeMillis()));
            p.print(msg);
            p.close();
        }
        catch (Exception e)
        {}
    }

    /**
     * private logging manager. appends a detailed exception trace to the
     * [ldap-log-dir]/LdapLogException.log file. The [ldap-log-dir] value is
     * indicated in the config file.<br>
     * [not used in right now]
     *
     * @param e
     *            the exception to log
     */
    private void printmsg(Exception e)
    {
        try
        {
            Properties prop = new Properties();
            try (InputStream in = getClass().getResourceAsStream("/docsigner-config.properties"))
            {
                prop.load(in);
            }
            PrintWriter p = new PrintWriter(new FileOutputStream(prop.getProperty("Ldap_Log_DIRECTORY")
                                                                 + "/LdapLogException.log", true), true);
            p.flush();
            p.print(new Date(System.currentTimeMillis()));
            e.printStackTrace(p);
            p.close();
        }
        catch (Exception e2)
        {}
    }
}
