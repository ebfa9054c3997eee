/*
 * Holds the values of a Struts upload form: an uploaded file, plus a certification chain and a
 * signature as text. Each value is read and written through a plain getter and setter pair with no
 * checks.
 */
package net.dorlatec.signature.applet.demo;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * Action Form for 'Sign and Upload' Demo
 *
 */
public class SignedFileUploadActionForm    extends ActionForm
{        
    /**
     * Stays null until setUploadFile is called, and the getter returns it exactly as stored.
     */
    private FormFile mUploadFile;        
    private String mCertificationChain;
    private String mSignature;        
    
    public SignedFileUploadActionForm()
    {
    }

    public FormFile getUploadFile()
    {
        return mUploadFile;
    }

    public void setUploadFile(FormFile theFile)
    {
        mUploadFile = theFile;
    }

    public String getCertificationChain()
    {
        return mCertificationChain;
    }

    public void setCertificationChain(String theChain)
    {
        mCertificationChain = theChain;
    }

    public String getSignature()
    {
        return mSignature;
    }

    public void setSignature(String theSignature)
    {
        mSignature = theSignature;
    }
}
