package net.dorlatec.signature.applet;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Modal dialog that asks for the PKCS#12 certificate file (.pfx or .p12) and its password.
 *
 */
public class CertificateFileAndPasswordDialog extends JDialog
{
	private final JTextField mCertFileNameTextField = new JTextField(30);
	private final JPasswordField mPasswordTextField = new JPasswordField(30);
	private boolean mResult = false;

	public CertificateFileAndPasswordDialog()
	{
		setTitle("Select certificate file and password");
		setModal(true);

		JButton browseButton = new JButton("Browse...");
		browseButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JFileChooser chooser = new JFileChooser(mCertFileNameTextField.getText());
				if (chooser.showOpenDialog(CertificateFileAndPasswordDialog.this) == JFileChooser.APPROVE_OPTION)
				{
					mCertFileNameTextField.setText(chooser.getSelectedFile().getAbsolutePath());
				}
			}
		});
		JButton signButton = new JButton("Sign");
		signButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				close(true);
			}
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				close(false);
			}
		});

		JPanel filePanel = new JPanel(new BorderLayout());
		filePanel.add(mCertFileNameTextField, BorderLayout.CENTER);
		filePanel.add(browseButton, BorderLayout.EAST);

		JPanel fields = new JPanel(new GridLayout(4, 1));
		fields.add(new JLabel("Certificate file (PKCS#12 - .pfx or .p12):"));
		fields.add(filePanel);
		fields.add(new JLabel("Password:"));
		fields.add(mPasswordTextField);

		JPanel buttons = new JPanel();
		buttons.add(signButton);
		buttons.add(cancelButton);

		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(signButton);
		pack();
		setLocationRelativeTo(null);
	}

	private void close(boolean confirmed)
	{
		mResult = confirmed;
		setVisible(false);
	}

	/**
	 * shows the dialog until the user confirms or cancels it
	 *
	 * @return true if the user confirmed, false if the dialog was cancelled or closed
	 */
	public boolean run()
	{
		mResult = false;
		setVisible(true);
		dispose();
		return mResult;
	}

	/**
	 * @return the certificate file name that the user entered
	 */
	public String getCertificateFileName()
	{
		return mCertFileNameTextField.getText();
	}

	/**
	 * @return the password that the user entered
	 */
	public String getCertificatePassword()
	{
		return new String(mPasswordTextField.getPassword());
	}
}
