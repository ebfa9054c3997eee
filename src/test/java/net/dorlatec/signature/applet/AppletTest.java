/*
 * Runs DigitalSignerApplet inside AppletBrowserHost, which builds a one-form page reachable
 * through JSObject.window, and answers its dialogs from the test thread. Each test builds the page
 * with page(), presses the applet's button and fills in the certificate dialog with
 * clickSignAndAnswer, then reads the results back out of the form fields with field(). The
 * button's action runs on the event thread and blocks in modal dialogs, so the test waits for each
 * dialog by title. Before checking the form, the test posts an empty task to the event queue and
 * waits for it, so the applet has finished its work first. The last test calls XlsConverter
 * directly, with no applet involved.
 */
package net.dorlatec.signature.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.Certificate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import net.dorlatec.signature.DigitalSignerHelper;
import net.dorlatec.signature.TestKeys;
import net.dorlatec.signature.VerifyingSignatureHelper;
import net.dorlatec.signature.utils.Base64Utils;
import netscape.javascript.JSObject;

import org.junit.After;
import org.junit.Test;

import stubs.AppletBrowserHost;

/**
 * The applet on the stand-in browser page, the test answering its dialogs as the user would.
 */
public class AppletTest
{
	/**
	 * One signer shared by every test; its p12 file is the keystore typed into the certificate
	 * dialog.
	 */
	private static final TestKeys.Signer SIGNER = TestKeys.signer("Applet user", 50);
	private AppletBrowserHost host;
	private Frame frame;

	/**
	 * Disposes the applet's window so that a later test's waitForDialog does not find a window
	 * left over from this one.
	 */
	@After
	public void closeWindow()
	{
		if (frame != null)
		{
			frame.dispose();
		}
	}

	@Test
	public void signsAFileIntoTheFormAndRunsTheSignAction() throws Exception
	{
		File doc = TestKeys.tempFile(".txt");
		Files.write(doc.toPath(), "file to upload".getBytes());
		// The file path goes into the uploadFile form field, which the fileNameField parameter
		// names as the file to sign.
		clickSignAndAnswer(page("uploadFile=" + doc.getPath()), SIGNER.p12, TestKeys.PASSWORD);

		byte[] content = Files.readAllBytes(doc.toPath());
		assertSigned(content);
		// The PKCS#7 output is checked against the same file bytes as the raw signature.
		assertTrue(VerifyingSignatureHelper.verifySignature_pkcs7(Base64Utils.base64Decode(field("pkcs7output")), content));
		// The sign action script is not a path the page can resolve, so running it records exactly
		// one submission.
		assertEquals(1, host.submissions.size());
		// The submission URL-encodes each value, so the Base64 signature is encoded the same way
		// before it is looked for.
		assertTrue(host.submissions.get(0).contains("signature=" + java.net.URLEncoder.encode(field("signature"), "UTF-8")));
	}

	@Test
	public void signsAnXlsFileWithThePageContent() throws Exception
	{
		File xls = xls(new Label(0, 0, "a1"), new Label(1, 0, "b1"));
		// docContentField names the content field, so its text is signed together with the
		// converted sheet.
		clickSignAndAnswer(page("uploadFile=" + xls.getPath(), "content=page text", "-param", "docContentField=content"),
						   SIGNER.p12, TestKeys.PASSWORD);

		// The signed bytes are the converter's text of the sheet, then CRLF, then the page text.
		assertSigned((new XlsConverter().parseXls(xls.getPath()) + "\r\npage text").getBytes());
	}

	@Test
	public void wrongPasswordShowsTheKeystoreMessageAndFillsNothing() throws Exception
	{
		File doc = TestKeys.tempFile(".txt");
		Files.write(doc.toPath(), "file to upload".getBytes());
		clickSignAndAnswer(page("uploadFile=" + doc.getPath()), SIGNER.p12, "wrong");
		assertMessageAndNothingFilled("Can not read certificate keystore file");
	}

	@Test
	public void unreadableXlsShowsTheFileMessageAndSignsNothing() throws Exception
	{
		// A file with an .xls name but plain-text bytes, so the workbook cannot be read.
		File xls = TestKeys.tempFile(".xls");
		Files.write(xls.toPath(), "not a workbook".getBytes());
		clickSignAndAnswer(page("uploadFile=" + xls.getPath(), "content=page text", "-param", "docContentField=content"),
						   SIGNER.p12, TestKeys.PASSWORD);
		assertMessageAndNothingFilled("selected files not found or corrupted");
	}

	private void assertMessageAndNothingFilled(String expected) throws Exception
	{
		JDialog message = waitForDialog("Message");
		// The dialog's first child is the JOptionPane, and its message holds the error text.
		String text = ((JOptionPane) message.getContentPane().getComponent(0)).getMessage().toString();
		EventQueue.invokeAndWait(message::dispose);
		assertTrue(text, text.contains(expected));
		// Waits for events already queued, so the applet's action has ended before the fields are
		// read.
		EventQueue.invokeAndWait(() -> { });
		// Joining the three fields checks in one assertion that each of them is still empty.
		assertEquals("", field("signature") + field("certificationChain") + field("pkcs7output"));
		assertTrue(host.submissions.isEmpty());
	}

	@Test
	public void xlsConverterTakesOneSheetWithItsSeparators() throws Exception
	{
		File xls = xls(new Label(0, 0, "a1"), new Label(1, 1, "b2"));
		XlsConverter converter = new XlsConverter();
		// The default separator follows every cell, and each row ends with "$$" and CRLF: with a1
		// at (0,0) and b2 at (1,1), row 0 gives "a1" "|" "" "|" "$$" and row 1 gives "" "|" "b2"
		// "|" "$$".
		assertEquals("a1||$$\r\n|b2|$$\r\n", converter.parseXls(xls.getPath()));
		converter.setFieldSeparator(";");
		converter.setEndLine("#");
		// With ";" and "#" set, the same cells give "a1;;#\r\n;b2;#\r\n".
		assertEquals("a1;;#\r\n;b2;#\r\n", converter.parseXls(xls.getPath()));

		WritableWorkbook workbook = Workbook.createWorkbook(xls);
		workbook.createSheet("one", 0).addCell(new Label(0, 0, "a1"));
		workbook.createSheet("two", 1);
		workbook.write();
		workbook.close();
		// A workbook with two sheets gives an empty string, even though its first sheet holds a
		// cell.
		assertEquals("", converter.parseXls(xls.getPath()));
	}

	/** a one-sheet .xls file written by jxl */
	private static File xls(Label... cells) throws Exception
	{
		File xls = TestKeys.tempFile(".xls");
		WritableWorkbook workbook = Workbook.createWorkbook(xls);
		WritableSheet sheet = workbook.createSheet("one", 0);
		for (Label cell : cells)
		{
			sheet.addCell(cell);
		}
		workbook.write();
		workbook.close();
		return xls;
	}

	private DigitalSignerApplet page(String... fieldsAndParameters) throws Exception
	{
		String[] page = { "certificationChain=", "signature=", "pkcs7output=",
						  "-param", "signButtonCaption=Sign", "-param", "fileNameField=uploadFile",
						  "-param", "certificationChainField=certificationChain", "-param", "signatureField=signature",
						  "-param", "pkcs7outputField=pkcs7output", "-param", "signAction=document.forms[0].submit()" };
		// The caller's fields and parameters come first, followed by the three empty result fields
		// and the parameters that name every field and the sign action.
		String[] args = java.util.Arrays.copyOf(fieldsAndParameters, fieldsAndParameters.length + page.length);
		System.arraycopy(page, 0, args, fieldsAndParameters.length, page.length);
		host = new AppletBrowserHost(args);
		DigitalSignerApplet applet = new DigitalSignerApplet();
		// The frame is kept so that closeWindow can dispose it.
		EventQueue.invokeAndWait(() -> frame = host.show(applet));
		return applet;
	}

	private static void clickSignAndAnswer(DigitalSignerApplet applet, String p12, String password) throws Exception
	{
		Button button = (Button) applet.getComponent(0);
		// invokeLater rather than invokeAndWait, because the action opens a modal dialog and the
		// test thread must stay free to answer it.
		EventQueue.invokeLater(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel())));
		JDialog dialog = waitForDialog("Select certificate file and password");
		EventQueue.invokeAndWait(() -> {
			// The dialog's first panel holds the fields: its child 1 wraps the keystore path text
			// field and its child 3 is the password field. The second panel's first button is the
			// one clicked.
			Container fields = (Container) dialog.getContentPane().getComponent(0);
			((JTextField) ((Container) fields.getComponent(1)).getComponent(0)).setText(p12);
			((JTextField) fields.getComponent(3)).setText(password);
			((JButton) ((Container) dialog.getContentPane().getComponent(1)).getComponent(0)).doClick();
		});
	}

	private static JDialog waitForDialog(String title) throws Exception
	{
		// Polls up to 300 times at 100 ms intervals, about 30 seconds, before failing.
		for (int i = 0; i < 300; i++)
		{
			for (Window window : Window.getWindows())
			{
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle()))
				{
					return (JDialog) window;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	private void assertSigned(byte[] content) throws Exception
	{
		EventQueue.invokeAndWait(() -> { });
		// The first certificate of the chain taken from the form is the one the signature is
		// verified with.
		Certificate certificate = DigitalSignerHelper.loadCertPathFromBase64String(field("certificationChain"))
													 .getCertificates().get(0);
		assertTrue(VerifyingSignatureHelper.verifySignature(certificate, Base64Utils.base64Decode(field("signature")), content));
	}

	private static String field(String name)
	{
		// Resolves the document.forms[0] path through the window's members.
		JSObject form = (JSObject) JSObject.window.eval("document.forms[0]");
		return (String) ((JSObject) form.getMember(name)).getMember("value");
	}
}
