package net.dorlatec.signature.ldap;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Properties;

import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import net.dorlatec.signature.DigitalSignerHelper;

/**
 * original implementation of LDAPcertificateValidator class. To override abstract
 * getCertificate() method.<br>
 * The Ldap Field holding the DER-ENCODED certificate is read from the
 * PersonCertificate entry of the config file.
 *
 *
 */
public class DefaultLDAPcertificateValidator
    extends LDAPcertificateValidator
{
    public DefaultLDAPcertificateValidator(CertLDAPconfiguration config)
    {
        super(config);
    }

    /**
     * retrieve Ldap entries of one user
     *
     * @param result
     *            Ldap search result of one user
     * @return the DER-ENCODED certificate.
     * @see net.dorlatec.signature.ldap.LDAPcertificateValidator#getCertificate(javax.naming.directory.SearchResult)
     */
    protected Certificate getCertificate(SearchResult result)
    {
        try
        {
            Attributes attrs = result.getAttributes();
            Properties prop = new Properties();
            // The config file is reread on every call, so changes to the attribute name take
            // effect without a restart.
            try (InputStream in = getClass().getResourceAsStream("/docsigner-config.properties"))
            {
                prop.load(in);
            }

            // retrieve the DER-ENCODED
            byte[] bytes = (byte[])attrs.get(prop.getProperty("PersonCertificate")).get();
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);

            // building the x509 certificate
            return DigitalSignerHelper.loadX509CertificateFromStream(stream);
        }
        catch (Exception e)
        {
            // The full trace goes to the exception log, then a RuntimeException without the cause
            // is thrown.
            printmsg(e);
            throw new RuntimeException("naming error when getting userCertificate field");
        }
    }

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
            // Any failure here, including an unreadable config or a missing directory, is
            // swallowed so logging never disturbs the caller.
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
     * indicated in the config file.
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
