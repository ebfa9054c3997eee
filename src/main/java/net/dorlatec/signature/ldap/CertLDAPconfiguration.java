/*
 * Loads LDAP connection settings and search attribute names from the classpath resource
 * docsigner-config.properties into fields, which callers read back through getters.
 * loadFromDefaultConf must run first; until then every getter returns null. The person identifiers
 * are split on commas into an array whose order sets how search values are matched.
 */
package net.dorlatec.signature.ldap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Query the Configuration file (docsigner-config.properties) and set all fields
 * member that are used simple getters to retrieve values from LDAPconfiguration object.<br>
 *
 */
public class CertLDAPconfiguration
{
    /**
     * A key missing from the file leaves its field null, since Properties.getProperty returns null
     * for absent keys.
     */
    String hostname, portnumber, userDN, userpassword, homeDN, PersonCertificate,
           Ldap_Log_DIRECTORY;
    String[] personIdentifiers;

    /**
     * @return hostname
     */
    public String getHostname()
    {
        return hostname;
    }

    /**
     * @return port of server
     */
    public String getPortnumber()
    {
        return portnumber;
    }

    /**
     * @return UserDN
     */
    public String getUserDN()
    {
        return userDN;
    }

    /**
     * @return userpwd
     */
    public String getUserpwd()
    {
        return userpassword;
    }

    /**
     * @return Directory subtree
     */
    public String getHomeDN()
    {
        return homeDN;
    }

    /**
     * @return userCertificate ldap field
     */
    public String getPersonCertificate()
    {
        return PersonCertificate;
    }

    /**
     * @return Ldap_Log_DIRECTORY
     */
    public String getLdap_Log_DIRECTORY()
    {
        return Ldap_Log_DIRECTORY;
    }

    /**
     * @return the ldap fields mapped as Attributes in searching phase
     */
    public String[] getPersonIdentifiers()
    {
        return personIdentifiers;
    }

    public void setHostname(String value)
    {
        hostname = value;
    }

    /**
     * Sets the value that getPortnumber returns, despite the different name.
     */
    public void setPortname(String value)
    {
        portnumber = value;
    }

    public void setUserDN(String value)
    {
        userDN = value;
    }

    public void setPersonCertificate(String value)
    {
        PersonCertificate = value;
    }

    public void setUserpassword(String value)
    {
        userpassword = value;
    }

    public void setHomeDN(String value)
    {
        homeDN = value;
    }

    public void setLdap_Log_DIRECTORY(String value)
    {
        Ldap_Log_DIRECTORY = value;
    }

    /**
     * StringTokenizer drops empty tokens and keeps surrounding spaces, so "cn, sn,,mail" gives
     * three entries: "cn", " sn" and "mail". A null value throws NullPointerException.
     */
    public void setPersonIdentifiers(String value)
    {
        StringTokenizer st = new StringTokenizer(value, ",");
        int number = st.countTokens();
        personIdentifiers = new String[number];
        int i = 0;
        while (st.hasMoreTokens())
        {
            personIdentifiers[i++] = st.nextToken();
        }
    }

    public void loadFromDefaultConf()
    {
        try
        {
            Properties prop = new Properties();
            // The leading slash makes the lookup absolute from the classpath root.
            // Try-with-resources closes the stream even if load fails.
            try (InputStream in = getClass().getResourceAsStream("/docsigner-config.properties"))
            {
                // A missing resource is turned into an IOException so that it takes the same fatal
                // path as a read error.
                if (in == null)
                    throw new IOException("/docsigner-config.properties not found");
                prop.load(in);
            }
            this.setHostname(prop.getProperty("HOSTNAME"));
            this.setPortname(prop.getProperty("PORT_NUMBER"));
            this.setUserDN(prop.getProperty("USERDN"));
            this.setUserpassword(prop.getProperty("USERPASSWORD"));
            this.setHomeDN(prop.getProperty("HOMEDN"));
            // If this key is absent, the tokenizer throws NullPointerException, which the
            // IOException catch below does not handle.
            this.setPersonIdentifiers(prop.getProperty("PERSON_INDENTIFIERS"));
            this.setPersonCertificate(prop.getProperty("PersonCertificate"));
            this.setLdap_Log_DIRECTORY(prop.getProperty("Ldap_Log_DIRECTORY"));
        }
        catch (IOException e)
        {   
            // Any IOException, including a read failure, is reported as a missing file and
            // rethrown unchecked, without the original cause.
            System.out.println("fatal error . configuration file not found.");
            throw new RuntimeException("fatal error . configuration file not found.");
        }
    }

}
