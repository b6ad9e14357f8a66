package ice.htmlbrowser;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.List;
import java.util.Vector;

/**
 * A SELECT of a form: a drop-down, or a list SIZE rows high when SIZE is above 1. It sends
 * name=value for each option selected; an option's value is its VALUE, else its text.
 */
class BoxSelect extends Box implements FormEntry
{
protected FormInfo form;
private String name;
private Choice choice;
private List list;
private Component comp;
// per option, in order: VALUE (null when absent), text, SELECTED
private Vector values = new Vector();
private Vector texts = new Vector();
private Vector selected = new Vector();

BoxSelect(DocContainer d, FormInfo f, String n, int size, boolean multiple)
{
	super(d);
	form = f;
	name = n;
	if (size > 1)
	{
		list = new List(size, multiple);
		comp = list;
	}
	else
	{
		choice = new Choice();
		comp = choice;
	}
}

void addOption(String value, boolean sel)
{
	values.addElement(value);
	texts.addElement("");
	selected.addElement(Boolean.valueOf(sel));
}

/**
 * The text belongs to the option added last.
 */
void addOptionText(String text)
{
	texts.setElementAt(text, texts.size() - 1);
}

/**
 * Fills the widget once all options are known and puts it on the page.
 */
void finishSelect()
{
	int size = texts.size();
	for (int i = 0; i < size; i++)
	{
		if (list != null)
			list.add((String)texts.elementAt(i));
		else
			choice.add((String)texts.elementAt(i));
	}
	reset();
	doc.setAWTComponent(this, comp);
}

void layout(int avail, boolean incr)
{
	Dimension p = comp.getPreferredSize();
	resize(p.width, p.height);
	comp.setSize(p.width, p.height);
}

int getBaseLine()
{
	return height - 4;
}

private int[] getSelectedIndexes()
{
	if (list != null)
		return list.getSelectedIndexes();
	if (choice.getItemCount() == 0)
		return new int[0];
	return new int[] { choice.getSelectedIndex() };
}

public int getNumValues()
{
	return getSelectedIndexes().length;
}

public String getName(int n)
{
	return name;
}

public String getValue(int n)
{
	int i = getSelectedIndexes()[n];
	String v = (String)values.elementAt(i);
	if (v == null)
		v = (String)texts.elementAt(i);
	return v;
}

/**
 * Selects the options marked SELECTED; a drop-down without one shows its first option.
 */
public void reset()
{
	int size = selected.size();
	for (int i = 0; i < size; i++)
	{
		boolean sel = ((Boolean)selected.elementAt(i)).booleanValue();
		if (list != null)
		{
			if (sel)
				list.select(i);
			else
				list.deselect(i);
		}
		else if (sel)
		{
			choice.select(i);
		}
	}
	if (choice != null && size > 0 && !selected.contains(Boolean.TRUE))
		choice.select(0);
}
}
