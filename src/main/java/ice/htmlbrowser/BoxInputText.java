package ice.htmlbrowser;

import java.awt.Dimension;
import java.awt.TextField;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * A one-line text field of a form.
 */
class BoxInputText extends Box implements FormEntry, TextListener
{
protected FormInfo form;
protected TextField textField;
private String name;
private String defaultValue;
private int maxLength;

/**
 * A size below 1 becomes 20 columns; a maximum length below 1 sets no limit.
 */
BoxInputText(DocContainer d, FormInfo f, String n, String v, int size, int maxlen)
{
	super(d);
	form = f;
	name = n;
	maxLength = maxlen;
	if (v == null) v = "";
	if (size < 1) size = 20;
	textField = new TextField(v, size);
	if (maxLength > 0)
	{
		cutToMaxLength();
		textField.addTextListener(this);
	}
	defaultValue = textField.getText();
	doc.setAWTComponent(this, textField);
}

public void textValueChanged(TextEvent e)
{
	cutToMaxLength();
}

private void cutToMaxLength()
{
	String t = textField.getText();
	if (t.length() > maxLength)
	{
		textField.setText(t.substring(0, maxLength));
		textField.setCaretPosition(maxLength);
	}
}

void layout(int avail, boolean incr)
{
	// The space offered is ignored; the field keeps its preferred size.
	Dimension p = textField.getPreferredSize();
	resize(p.width, p.height);
	textField.setSize(p.width, p.height);
}

int getBaseLine()
{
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
	return textField.getText();
}

public void reset()
{
	textField.setText(defaultValue);
}
}
