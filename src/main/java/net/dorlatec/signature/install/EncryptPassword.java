package net.dorlatec.signature.install;

import java.io.FileOutputStream;

import net.dorlatec.signature.Encrypter;
import net.dorlatec.signature.utils.FileHandlingUtils;

public class EncryptPassword
{
    /**
     * Expects three arguments in order: properties file path, passphrase for the Encrypter, and
     * the clear password to encrypt.
     */
    public static void main(String[] args)
    {
        try
        {
            // With fewer than three arguments the program exits with status -1 before touching any
            // file.
            if (args.length < 3)
            {
                System.out.print("missing arguments!");
                System.exit(-1);
            }

            String propfile = args[0];
            String passphrase = args[1];
            String password = args[2];

            Encrypter encrypter = new Encrypter(passphrase);

            String properties = new String(FileHandlingUtils.readFileInByteArray(propfile));
            int start = properties.indexOf("PASSWORD_ENCRYPTED");
            // The end is the first newline after the key, or the end of the text when the key is on
            // the last line, so only that one line is rewritten.
            int end = properties.indexOf("\n", start);
            if (end == -1)
                end = properties.length() - 1;

            // The slice includes the trailing newline, if any; if the key is absent, start is -1 and
            // substring throws, which the catch below prints.
            String tohandle = properties.substring(start, end + 1);
            int separator = tohandle.indexOf("=");
            // Keeps everything up to and including '=' and writes the encrypted value after it,
            // ending with CRLF.
            String replace = tohandle.substring(0, separator + 1) + " " +
                             encrypter.encrypt(password) + " \r\n";
           
            // Splices the new line in place of the old one, leaving the text before and after
            // unchanged.
            properties = properties.substring(0, start) + replace +
                         properties.substring(start + tohandle.length(), properties.length());
            
            properties = properties.replaceAll("\"" + tohandle + "\"", replace);
            
            // Opening the stream truncates the file, so the whole updated text is written back.
            FileOutputStream file = new FileOutputStream(propfile);
            file.write(properties.getBytes());
            file.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
