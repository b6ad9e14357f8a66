package ice.htmlbrowser;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * One word of text in one font and colour. A separated word is drawn with a
 * space before it, unless it is the first box on its line.
 */
class BoxWord extends Box {

    /**
     * the word, without the space that may be drawn before it
     */
    String text;

    private int font;
    private boolean separated;
    private boolean spaceBefore;
    private boolean underline = false;
    private boolean strikeout = false;
    // above zero raised (SUP), below zero lowered (SUB)
    private int verticalPosition = 0;
    private int ascent;
    private int baseline;

    BoxWord(DocContainer doc, int font, String text, boolean separated) {
	super(doc);
	this.font = font;
	this.text = text;
	this.separated = separated;
    }

    void setVerticalPosition(int pos) {
	verticalPosition = pos;
    }

    void setUnderline() {
	underline = true;
    }

    void setStrikeout() {
	strikeout = true;
    }

    void layout(int width, boolean firstOnLine) {
	FontMetrics fm = doc.getFontMetrics(font);
	spaceBefore = separated && !firstOnLine;

	int w = fm.stringWidth(text);
	if (spaceBefore)
	    w += fm.charWidth(' ');

	// Each SUP/SUB level moves the text by half its ascent. A raised word
	// grows above its text, a lowered one keeps its height and reports a
	// smaller baseline.
	ascent = fm.getAscent();
	int shift = verticalPosition * ascent / 2;
	int h = fm.getHeight();
	baseline = ascent + shift;
	if (shift > 0)
	    h += shift;

	resize(w, h);
    }

    int getBaseLine() {
	return baseline;
    }

    void paint(Graphics g, VisDocument vd) {
	Font f = doc.getFont(font);
	// The pending string is drawn in the font and colour set now, so it is
	// flushed before either changes.
	if (!f.equals(g.getFont()) || !color.equals(g.getColor())) {
	    vd.flushString(g);
	    g.setFont(f);
	    g.setColor(color);
	}
	// the text sits at its ascent below the top; the baseline reported to
	// VisDocument differs from it by the raise or drop
	vd.drawString(g, spaceBefore ? " " + text : text,
		      ox, oy + ascent, width, underline, strikeout);
    }
}
