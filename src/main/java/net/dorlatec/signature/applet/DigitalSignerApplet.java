/*
 * Adds one button to a web page that, when clicked, asks for a PKCS#12 file and its password,
 * signs data taken from the page's first form, and writes the results back into that form. Which
 * data is signed depends on which of the file-name and document-content parameters are set: with
 * both, the file content is joined to the field text; with one, only that input is signed. Each
 * input is signed twice, once as a raw signature with its certificate chain and once as Base64
 * PKCS#7 data. Each result goes into the form field named by its own parameter, and an optional
 * JavaScript action runs last.
 */
package net.dorlatec.signature.applet;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JOptionPane;

import net.dorlatec.signature.ProcessingSignatureHelper;
import net.dorlatec.signature.exception.DocumentSignException;
import net.dorlatec.signature.exception.KeystoreLoadingException;
import net.dorlatec.signature.utils.FileHandlingUtils;

import netscape.javascript.JSObject;

/**
 * DigitalSignerApplet can sign given data by PKCS#12 with given name and 
 * password, after signing the data with a private key in a PKCS#12 container file, 
 * 	 saves base 64 encoded signature and certification chain of data  at given locations provided
 *   in HTML components associated to applet
 *
 */
public class DigitalSignerApplet extends Applet
{
	/**
	 * Applet parameter names; each parameter's value is the name of a field in the page's first
	 * form, not the data itself.
	 */
	private static final String FILE_NAME_FIELD_PARAMETER = "fileNameField";
	private static final String DOC_CONTENT_FIELD_PARAMETER = "docContentField";
	private static final String CERT_CHAIN_FIELD_PARAMETER = "certificationChainField";
	private static final String SIGNATURE_FIELD_PARAMETER = "signatureField";
	private static final String PKCS7_OUTPUT_PARAMETER = "pkcs7outputField";
	
	/**
	 * Parameters for the button's label and for a JavaScript statement that runs after the form
	 * fields are filled.
	 */
	private static final String SIGN_BUTTON_CAPTION_PARAMETER = "signButtonCaption";
	private static final String SIGN_ACTION_PARAMETER = "signAction";
	
    private Button  mSignButton;	
    private String filename;
    /**
     * Kept as fields so the keystore error message can show the file chosen in the dialog.
     */
    private String PFXfile;
    private String PFXpassword;
    private String signatureBase64Encoded;
    private String certificateChainBase64Encoded;
    
    public void init()
    {
    	String signButtonCaption = getParameter(SIGN_BUTTON_CAPTION_PARAMETER);
    	
    	mSignButton = new Button(signButtonCaption);

        // Because the layout is null (set below), the button keeps this position and the applet
        // size it had at init time; a later resize does not stretch it.
        mSignButton.setLocation(0, 0);
        Dimension appletSize = getSize();
        mSignButton.setSize(appletSize);
       
        mSignButton.addActionListener(new ActionListener()
        {
        	public void actionPerformed(ActionEvent e)
        	{
        		performDocSignature();
        	}
        });
        setLayout(null);
        add(mSignButton);
    }
    
 
 /*
  *  asks for the certificate file and password, signs the file and/or document content
  *  given by the applet parameters and writes the results back to the page form
  */ 
    private void performDocSignature()
    {
       	CertificateFileAndPasswordDialog certFileAndPasswdDlg = new CertificateFileAndPasswordDialog();
        
        // Signing runs only when the dialog's run method returns true.
        if (certFileAndPasswdDlg.run())
        {
            ProcessingSignatureHelper.CertificationChainAndSignatureBase64Encoded signingresult = null; 
            ProcessingSignatureHelper.PKCS7EnvelopedSignature pkcs7output = null;
            
            try
            {
                PFXfile        		= certFileAndPasswdDlg.getCertificateFileName();
            	PFXpassword    		= certFileAndPasswdDlg.getCertificatePassword();
            	
            	// Both parameters set: the file content, or the sheet text for a .xls name, is
            	// joined to the content field's text with CRLF, and that single text is signed.
            	if(( getParameter(FILE_NAME_FIELD_PARAMETER) != null ) && 
            			!getParameter(FILE_NAME_FIELD_PARAMETER).equals("") &&
						( getParameter(DOC_CONTENT_FIELD_PARAMETER) != null ) && 
            			!getParameter(DOC_CONTENT_FIELD_PARAMETER).equals("") ){
                	
                	  XlsConverter oXlsConverter = new XlsConverter();
      
                	  // Encodes the field text as windows-1256 bytes, then decodes them again with
                	  // the platform default charset.
                	  String ContentString =  	new String(getDocContent().getBytes("windows-1256"));
                	  String ContentFileAndModelContent;
                	  
                	  // An indexOf result greater than zero sends any name with .xls after its
                	  // first character down the spreadsheet path; for example, C:\docs\list.xls
                	  // gives 12. A name that starts with .xls takes the plain-file branch.
                	  if (getFilename().indexOf(".xls") > 0){
                    	  ContentFileAndModelContent = new StringBuffer().
	                      	append(oXlsConverter.parseXls(getFilename())).append("\r\n").
	                      	append(ContentString).
                      	toString();
                	  } else {
                    	  ContentFileAndModelContent = new StringBuffer().
	                      	append(new String(FileHandlingUtils.readFileInByteArray(getFilename()))).append("\r\n").
	                      	append(ContentString).
                      	toString();
                	  }
                      // The combined text is turned into bytes with the default charset and signed
                      // twice; the PKCS#7 call loads the keystore again on its own.
                      signingresult = ProcessingSignatureHelper.signDocumentWithBase64Encode(PFXfile, PFXpassword, ContentFileAndModelContent.getBytes());
                      pkcs7output = ProcessingSignatureHelper.signDocument_pkcs7(PFXfile, PFXpassword, ContentFileAndModelContent.getBytes(), true);
                     }
            	else if(( getParameter(FILE_NAME_FIELD_PARAMETER) != null ) && 
            			!getParameter(FILE_NAME_FIELD_PARAMETER).equals("") ){
                	// Here the String overload reads the file itself, and the PKCS#7 call reads
                	// the same file a second time.
                	signingresult = ProcessingSignatureHelper.signDocumentWithBase64Encode(PFXfile, PFXpassword, getFilename() );
                	pkcs7output = ProcessingSignatureHelper.signDocument_pkcs7(PFXfile, PFXpassword, FileHandlingUtils.readFileInByteArray(getFilename()), true);
            	}
            	else if(( getParameter(DOC_CONTENT_FIELD_PARAMETER) != null ) && 
            			!getParameter(DOC_CONTENT_FIELD_PARAMETER).equals("") ){
                      // Only the content parameter set: the field text is signed as windows-1256
                      // bytes.
                      signingresult = ProcessingSignatureHelper.signDocumentWithBase64Encode(PFXfile, PFXpassword, getDocContent().getBytes("windows-1256"));  
                      pkcs7output = ProcessingSignatureHelper.signDocument_pkcs7(PFXfile, PFXpassword, getDocContent().getBytes("windows-1256"), true);
            	}
            	
                // Both results stay null when neither input parameter is set, so no field is
                // written in that case; the sign action below still runs if it is configured.
                if(signingresult != null){
                	bringResultToContext( signingresult );
                }
                
                if(pkcs7output != null){
                	bringResultToContext(pkcs7output);
                }
                
                // Runs only after the fields are filled, so the script sees the new values.
                if(( getParameter(SIGN_ACTION_PARAMETER) != null ) && 
            			!getParameter(SIGN_ACTION_PARAMETER).equals("") ){
                            	executeSignAction();
                }    
            }
            catch(SecurityException e)
            {
            	e.printStackTrace(System.out);
            	
            	String msg =
            		"Unable to access the local file system.\n" +
            		"This applet should be started with full security permissions.\n" +
            		"Please accept to trust this applet when the Java Plug-In ask you.";
            	
            	JOptionPane.showMessageDialog( this, msg );
            }
            catch(KeystoreLoadingException e)
            {
            	e.printStackTrace(System.out);
            	
            	String msg = "Can not read certificate keystore file (\n" + PFXfile + "\n)." +
            		"The file is either not in PKCS#12 format (.P12 " + "or .PFX) \n" +
            				"or is corrupted or the password you entered is invalid.";
            	JOptionPane.showMessageDialog( this, msg );
            }
            catch(DocumentSignException e)
            {
            	e.printStackTrace(System.out);
            	
            	// The DocumentSignException message is shown to the user exactly as it was built.
            	String msg = e.getMessage();
            	JOptionPane.showMessageDialog( this, msg);
            }
            catch(IOException e)
            {
            	e.printStackTrace(System.out);
            	
            	String msg = e + "input output error occurs . selected files not found or corrupted\n" +
            			"or connection to server failed. ";
            	JOptionPane.showMessageDialog( this, msg);
            }
        }
    }

    
    private String getFilename()
	{			
		// Reads the value of the first form's field named by the fileNameField parameter; that
		// value is used as a local path for file reads.
		JSObject browserWindow = JSObject.getWindow(this);
	    JSObject mainForm = (JSObject)browserWindow.eval("document.forms[0]");
	    	    
	    String fileNameFieldName = getParameter( FILE_NAME_FIELD_PARAMETER );
	    
	    JSObject fileNameField = (JSObject)mainForm.getMember( fileNameFieldName );
	    
	    return (String) fileNameField.getMember("value");	   
	}
    
    private String getDocContent()
	{			
		JSObject browserWindow = JSObject.getWindow(this);
	    JSObject mainForm = (JSObject)browserWindow.eval("document.forms[0]");
	    	    
	    String docContentFieldName = getParameter( DOC_CONTENT_FIELD_PARAMETER );
	    
	    JSObject docContentField = (JSObject)mainForm.getMember( docContentFieldName );
	    
	    return (String) docContentField.getMember("value");   
	}
    
    private String getDocContenttexarea()
	{			
		JSObject browserWindow = JSObject.getWindow(this);
	    JSObject mainForm = (JSObject)browserWindow.eval("document.forms[1]");
	    	    
	    String docContentFieldName = getParameter( DOC_CONTENT_FIELD_PARAMETER );
	    
	    JSObject docContentField = (JSObject)mainForm.getMember( docContentFieldName );
	    
	    return (String) docContentField.getMember("value");   
	}
    
    
    /**
     * Writes the chain and the signature into the first form's fields named by the
     * certificationChainField and signatureField parameters.
     */
    private void bringResultToContext(ProcessingSignatureHelper.CertificationChainAndSignatureBase64Encoded result)
    {			
		JSObject browserWindow = JSObject.getWindow(this);
	    JSObject mainForm = (JSObject)browserWindow.eval("document.forms[0]");
	    	    
	    String certChainFieldName = getParameter( CERT_CHAIN_FIELD_PARAMETER );
	    
	    JSObject certChainField = (JSObject)mainForm.getMember( certChainFieldName );
	    
	    certChainField.setMember("value", result.mCertificationChain );
	    
	    String signatureFieldName = getParameter( SIGNATURE_FIELD_PARAMETER );
	    
	    JSObject signatureField = (JSObject)mainForm.getMember( signatureFieldName );
	    
	    signatureField.setMember("value", result.mSignature );
	    
    }
    
    private void bringResultToContext(ProcessingSignatureHelper.PKCS7EnvelopedSignature result)
    {			
		JSObject browserWindow = JSObject.getWindow(this);
	    JSObject mainForm = (JSObject)browserWindow.eval("document.forms[0]");
	    	    
	    String pkcs7OutputFieldName = getParameter( PKCS7_OUTPUT_PARAMETER );
	    
	    JSObject pkcs7OutputField = (JSObject)mainForm.getMember( pkcs7OutputFieldName );
	    
	    // pkcs7content holds Base64 text bytes because both callers pass resultencoded as true, so
	    // decoding with the default charset gives back the Base64 string.
	    pkcs7OutputField.setMember("value", new String(result.pkcs7content));
	    
    }


	/**
	 * Evaluates the signAction parameter as JavaScript in the page's window.
	 */
	public void executeSignAction() {
		
		JSObject browserWindow = JSObject.getWindow(this);
		
		browserWindow.eval(getParameter( SIGN_ACTION_PARAMETER ));
		
	}
}
