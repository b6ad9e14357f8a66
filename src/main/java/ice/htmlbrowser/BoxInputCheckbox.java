package ice.htmlbrowser;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dimension;

/**
 * A checkbox of a form: sends name=value only while ticked.
 */
class BoxInputCheckbox extends Box implements FormEntry
{
protected FormInfo form;
protected Checkbox checkbox;
private String name;
private String value;
protected boolean defaultState;

/**
 * Without a VALUE a ticked box sends "on".
 */
BoxInputCheckbox(DocContainer d, FormInfo f, String n, String v, boolean checked)
{
	this(d, f, n, v, checked, null);
}

/**
 * A box in a group (a radio button) when group is not null.
 */
BoxInputCheckbox(DocContainer d, FormInfo f, String n, String v, boolean checked, CheckboxGroup group)
{
	super(d);
	form = f;
	name = n;
	value = v;
	if (value == null) value = "on";
	defaultState = checked;
	checkbox = new Checkbox("", group, checked);
	doc.setAWTComponent(this, checkbox);
}

void layout(int avail, boolean incr)
{
	Dimension p = checkbox.getPreferredSize();
	resize(p.width, p.height);
	checkbox.setSize(p.width, p.height);
}

int getBaseLine()
{
	return height - 4;
}

public int getNumValues()
{
	return checkbox.getState() ? 1 : 0;
}

public String getName(int n)
{
	return name;
}

public String getValue(int n)
{
	return value;
}

public void reset()
{
	checkbox.setState(defaultState);
}
}
