package ice.htmlbrowser;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A reset button: pressing it puts every entry of the form back to its initial value. It sends
 * nothing.
 */
class BoxInputReset extends Box implements FormEntry, ActionListener
{
protected FormInfo form;
protected Button button;

/**
 * Without a VALUE the button reads "Reset".
 */
BoxInputReset(DocContainer d, FormInfo f, String n, String v)
{
	super(d);
	form = f;
	if (v == null) v = "Reset";
	button = new Button(v);
	button.addActionListener(this);
	doc.setAWTComponent(this, button);
}

public void actionPerformed(ActionEvent e)
{
	form.reset();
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
	return 0;
}

public String getName(int n)
{
	return null;
}

public String getValue(int n)
{
	return null;
}

public void reset()
{
}
}
