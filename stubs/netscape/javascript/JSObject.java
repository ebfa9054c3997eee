/*
 * Stand-in for netscape.javascript.JSObject, the LiveConnect class of a browser's Java plug-in,
 * which can't be had here. It models a page as nested objects: the window, its document,
 * document.forms[n] and each form's named fields with their value. It keeps what is set,
 * returns what the page holds, and records each other script it is asked to run.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSObject
{
	/** the page's window, handed to every applet by getWindow */
	public static JSObject window = new JSObject();

	/** the scripts this object was asked to run, in order */
	public final List<String> scripts = new ArrayList<String>();

	private final Map<String, Object> members = new HashMap<String, Object>();

	/**
	 * @return the window of the page that holds the applet
	 */
	public static JSObject getWindow(Applet applet)
	{
		return window;
	}

	/**
	 * @return the named member (an array's elements are named by their index), or null
	 */
	public Object getMember(String name)
	{
		return members.get(name);
	}

	/**
	 * sets the named member
	 */
	public void setMember(String name, Object value)
	{
		members.put(name, value);
	}

	/**
	 * a path such as document.forms[0] returns the object it names; any other script is
	 * recorded as run and returns null
	 */
	public Object eval(String script)
	{
		Object current = this;
		for (String name : script.trim().split("\\.|\\[|\\]\\.?"))
		{
			current = current instanceof JSObject ? ((JSObject) current).getMember(name) : null;
		}
		if (current == null)
		{
			scripts.add(script);
		}
		return current;
	}
}
