/*
 * Stand-in for the web browser and its Java plug-in that load DigitalSignerApplet, which can't be
 * had here. It does the browser's part and no more: it builds the page the applet talks to through
 * the JSObject stand-in (one form, document.forms[0], whose fields and values come from the
 * arguments), serves the applet's parameters, shows the applet in a window and starts it. When the
 * page is asked to run a script (the sign action), it prints the form's fields as a browser would
 * submit them.
 *
 * Arguments: "-param name=value" for each applet parameter, "name=value" for each form field.
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorlatec.signature.applet.DigitalSignerApplet;
import netscape.javascript.JSObject;

public class AppletBrowserHost implements AppletStub
{
	private final Map<String, String> parameters = new HashMap<String, String>();
	private final List<String> fieldNames = new ArrayList<String>();
	private final JSObject form = new JSObject();

	/** the form as submitted by each script the page ran */
	public final List<String> submissions = new ArrayList<String>();

	public static void main(String[] args)
	{
		final Frame frame = new AppletBrowserHost(args).show(new DigitalSignerApplet());
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});
	}

	/**
	 * builds the page of the arguments and makes it the window that JSObject.getWindow returns
	 */
	public AppletBrowserHost(String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			boolean parameter = args[i].equals("-param") && ++i < args.length;
			String[] pair = args[i].split("=", 2);
			String value = pair.length > 1 ? pair[1] : "";
			if (parameter)
			{
				parameters.put(pair[0], value);
			}
			else
			{
				JSObject field = new JSObject();
				field.setMember("value", value);
				form.setMember(pair[0], field);
				fieldNames.add(pair[0]);
			}
		}
		JSObject forms = new JSObject();
		forms.setMember("0", form);
		JSObject document = new JSObject();
		document.setMember("forms", forms);
		JSObject.window = new JSObject()
		{
			public Object eval(String script)
			{
				Object result = super.eval(script);
				if (result == null)
				{
					submit();
				}
				return result;
			}
		};
		JSObject.window.setMember("document", document);
	}

	/**
	 * shows the applet in a window at a set size, then calls its init() and start()
	 */
	public Frame show(Applet applet)
	{
		Frame frame = new Frame("DocumentSigner");
		applet.setStub(this);
		applet.setPreferredSize(new Dimension(300, 60));
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
		applet.init();
		applet.start();
		return frame;
	}

	private void submit()
	{
		StringBuilder submission = new StringBuilder();
		try
		{
			for (String name : fieldNames)
			{
				String value = (String) ((JSObject) form.getMember(name)).getMember("value");
				submission.append(submission.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8"))
						  .append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
		submissions.add(submission.toString());
		System.out.println(submission);
	}

	public String getParameter(String name)
	{
		return parameters.get(name);
	}

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return null;
	}

	public URL getCodeBase()
	{
		return null;
	}

	public AppletContext getAppletContext()
	{
		return null;
	}

	public void appletResize(int width, int height)
	{
	}
}
