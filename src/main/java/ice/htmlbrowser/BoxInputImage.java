package ice.htmlbrowser;

import java.awt.Color;

/**
 * An image that sends its form when clicked, with name.x and name.y of the point clicked in
 * the image.
 */
class BoxInputImage extends BoxImage implements FormEntry
{
protected FormInfo form;
private String name;
// the point clicked in the image
private int clickX, clickY;
// true only while a click on this image sends the form
private boolean pressed = false;

BoxInputImage(DocContainer d, FormInfo f, String n, String v, String src, int w, int h, Color c)
{
	super(d, src, w, h, c);
	form = f;
	name = n;
}

/**
 * Sends the form itself, so no box is handed back to follow as a link.
 */
Box mouseClicked(int x, int y)
{
	clickX = x - hspace - border;
	clickY = y - vspace - border;
	pressed = true;
	form.submit();
	pressed = false;
	return null;
}

public int getNumValues()
{
	return pressed ? 2 : 0;
}

public String getName(int n)
{
	if (name == null) return null;
	return name + (n == 0 ? ".x" : ".y");
}

public String getValue(int n)
{
	return String.valueOf(n == 0 ? clickX : clickY);
}

public void reset()
{
}
}
