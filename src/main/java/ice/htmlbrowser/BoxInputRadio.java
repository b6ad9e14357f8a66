package ice.htmlbrowser;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dimension;

/**
 * A radio button of a form: one of the group its NAME makes in the form; sends name=value
 * only while chosen.
 */
class BoxInputRadio extends Box implements FormEntry
{
protected FormInfo form;
protected Checkbox checkbox;
private CheckboxGroup group;
private String name;
private String value;
private boolean defaultState;

/**
 * Without a VALUE a chosen button sends "on".
 */
BoxInputRadio(DocContainer d, FormInfo f, String n, String v, boolean checked)
{
	super(d);
	form = f;
	name = n;
	value = v;
	if (value == null) value = "on";
	defaultState = checked;
	group = form.getRadioGroup(name);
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
	// A chosen button of a group cannot be unset by setState(false); the group lets it go.
	if (defaultState)
	{
		checkbox.setState(true);
	}
	else if (checkbox.getState())
	{
		group.setSelectedCheckbox(null);
	}
}
}
