/*
 * Draws a horizontal rule as a line-break box: its height is the given size, and layout sets its
 * width to a fixed value, to a percentage of the offered width, or, when zero, to the offered
 * width itself.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Graphics;

class BoxHorRule extends BoxLineBreak
{
    private boolean flagNoShade=false;
    private int rule_width;

    BoxHorRule(DocContainer doc, int width, int size, boolean noShade)
    {
	super(doc);
	this.flagNoShade=noShade;
	rule_width = width;

	resize(0, size);
    }

    /**
     * White is darkened twice, and black becomes white.
     */
    void setColor(Color color)
    {
	if (color.equals(Color.white))
	    color=color.darker().darker();
	if (color.equals(Color.black))
	    color=Color.white;
	super.setColor(color);
    }

    void paint(Graphics g)
    {
	g.setColor(color);
	if (flagNoShade)
	{
	    g.fillRect(0,0,width-1,height-1);
	}
	else
	{
	    g.draw3DRect(0,0,width-1,height-1,false);
	}
    }


    /**
     * Example: 600 offered with rule_width -50 gives -600 * -50 / 100 = 300.
     */
    void layout(int new_w, boolean dimension)
    {
	// negative rule width is a percentage of the available width
	if (rule_width < 0)
	    new_w = -new_w * rule_width / 100;
	else if (rule_width > 0)
	    new_w = rule_width;

	resize(new_w, height);
    }

}
