/*
 * Provides a form field shown as a lightweight multi-line text area. It reports a single
 * name/value pair and goes back to its initial text on reset.
 */
package ice.htmlbrowser;

import java.awt.Component;
import java.awt.Dimension;

import oracle.ewt.lwAWT.lwText.LWTextArea;
import oracle.ewt.lwAWT.lwText.LWTextComponent;

class BoxTextArea extends Box implements FormEntry
{
protected FormInfo form;
protected LWTextArea textArea;
private String name;
private String defaultValue = "";

BoxTextArea(DocContainer d, FormInfo f, String n, int r, int c)
{
	super(d);
	form = f;
	name = n;
	// Rows below 1 become 1; columns below 1 default to 20.
	if (r < 1) r = 1;
	if (c < 1) c = 20;
	textArea = new LWTextArea("", r, c);
	doc.setAWTComponent(this, textArea);
}

void setText(String t)
{
	// The trimmed text is also kept as the value that reset restores.
	defaultValue = t.trim();
	((LWTextComponent)textArea).setText(defaultValue);
}

void layout(int avail, boolean incr)
{
	// The box takes the component's preferred size and ignores the available width.
	Dimension p = textArea.getPreferredSize();
	resize(p.width, p.height);
	((Component)textArea).setSize(p.width, p.height);
}

int getBaseLine()
{
	// The baseline sits 4 pixels above the bottom edge.
	return height - 4;
}

public int getNumValues()
{
	return 1;
}

public String getName(int n)
{
	return name;
}

public String getValue(int n)
{
	return textArea.getText();
}

public void reset()
{
	((LWTextComponent)textArea).setText(defaultValue);
}
}
