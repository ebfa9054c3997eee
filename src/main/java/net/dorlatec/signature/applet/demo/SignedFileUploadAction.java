package net.dorlatec.signature.applet.demo;

import java.io.PrintWriter;
import java.security.cert.Certificate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dorlatec.signature.DigitalSignerHelper;
import net.dorlatec.signature.VerifyingSignatureHelper;
import net.dorlatec.signature.utils.Base64Utils;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action of the 'Sign and Upload' Demo: verifies the uploaded file against the signature and
 * certification chain that the signing applet posted with it, and answers with the result.
 */
public class SignedFileUploadAction extends Action
{
    /**
     * Answers whether the signature is valid, or an error when the file, the signature or the
     * certification chain is missing or cannot be read.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        SignedFileUploadActionForm upload = (SignedFileUploadActionForm) form;
        String answer;
        try
        {
            Certificate certificate = DigitalSignerHelper.loadCertPathFromBase64String(upload.getCertificationChain())
                                                         .getCertificates().get(0);
            boolean valid = VerifyingSignatureHelper.verifySignature(certificate,
                                                                     Base64Utils.base64Decode(upload.getSignature()),
                                                                     upload.getUploadFile().getFileData());
            answer = "The signature of " + upload.getUploadFile().getFileName() + " is " +
                     (valid ? "valid." : "NOT valid.");
        }
        catch (Exception e)
        {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            answer = "Error: the signed file, its signature and its certification chain are needed (" + e + ").";
        }
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println(answer);
        out.flush();
        return null;
    }
}
