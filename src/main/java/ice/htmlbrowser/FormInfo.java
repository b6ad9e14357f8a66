package ice.htmlbrowser;

import java.awt.CheckboxGroup;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One FORM of a page: its entries in page order, where and how it is sent, and the groups of
 * its radio buttons.
 */
class FormInfo
{
private FrameInfo frame;
private String action;
private String method;
private String target;
private Vector entries = new Vector();
private Hashtable radioGroups = new Hashtable();

FormInfo(FrameInfo f, String a, String m, String t)
{
	frame = f;
	action = a;
	method = m;
	target = t;
}

void addFormEntry(FormEntry e)
{
	entries.addElement(e);
}

/**
 * Radio buttons of one NAME in this form share one group; unnamed ones share another.
 */
CheckboxGroup getRadioGroup(String name)
{
	if (name == null) name = "";
	CheckboxGroup g = (CheckboxGroup)radioGroups.get(name);
	if (g == null)
	{
		g = new CheckboxGroup();
		radioGroups.put(name, g);
	}
	return g;
}

/**
 * Sends name=value of every entry, in page order, to ACTION in the TARGET frame through the
 * document's link path. An entry without a name sends nothing. GET puts the query after a '?'
 * in place of any query ACTION had; POST hands it down as the request body.
 */
void submit()
{
	StringBuffer query = new StringBuffer();
	int size = entries.size();
	for (int i = 0; i < size; i++)
	{
		FormEntry e = (FormEntry)entries.elementAt(i);
		int n = e.getNumValues();
		for (int j = 0; j < n; j++)
		{
			String name = e.getName(j);
			if (name == null) continue;
			if (query.length() > 0) query.append('&');
			query.append(encode(name));
			query.append('=');
			query.append(encode(e.getValue(j)));
		}
	}

	if (method != null && method.equalsIgnoreCase("POST"))
	{
		frame.passMouseOverLink(1, action, target, query.toString());
	}
	else
	{
		String base = action;
		int q = base.indexOf('?');
		if (q >= 0) base = base.substring(0, q);
		frame.passMouseOverLink(1, base + "?" + query, target, null);
	}
}

/**
 * Puts every entry back to the value the page gave it.
 */
void reset()
{
	int size = entries.size();
	for (int i = 0; i < size; i++)
	{
		((FormEntry)entries.elementAt(i)).reset();
	}
}

// Names and values are sent as UTF-8.
private static String encode(String s)
{
	try
	{
		return URLEncoder.encode(s, "UTF-8");
	}
	catch (UnsupportedEncodingException e)
	{
		return s;
	}
}
}
