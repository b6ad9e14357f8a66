package ice.htmlbrowser;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A submit button: pressing it sends the form, with its own name and value.
 */
class BoxInputSubmit extends Box implements FormEntry, ActionListener
{
protected FormInfo form;
protected Button button;
private String name;
private String value;
// true only while this button's press sends the form
private boolean pressed = false;

BoxInputSubmit(DocContainer d, FormInfo f, String n, String v)
{
	super(d);
	form = f;
	name = n;
	value = v;
	button = new Button(value);
	button.addActionListener(this);
	doc.setAWTComponent(this, button);
}

public void actionPerformed(ActionEvent e)
{
	pressed = true;
	form.submit();
	pressed = false;
}

void layout(int avail, boolean incr)
{
	Dimension p = button.getPreferredSize();
	resize(p.width, p.height);
	button.setSize(p.width, p.height);
}

int getBaseLine()
{
	return height - 4;
}

public int getNumValues()
{
	return pressed ? 1 : 0;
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
}
}
