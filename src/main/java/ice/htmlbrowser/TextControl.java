package ice.htmlbrowser;

import java.awt.Color;

/**
 * The text state of the Parser: font number, colour, underline and strikeout.
 */
class TextControl {
    private int font;
    private Color color;
    private boolean underline;
    private boolean strikeout;

    TextControl(int font, Color color, boolean underline, boolean strikeout) {
	this.font = font;
	this.color = color;
	this.underline = underline;
	this.strikeout = strikeout;
    }

    // the same text state with another font
    TextControl(TextControl tc, int font) {
	this(font, tc.color, tc.underline, tc.strikeout);
    }

    int getFont() {
	return font;
    }

    Color getColor() {
	return color;
    }

    boolean getUnderline() {
	return underline;
    }

    boolean getStrikeout() {
	return strikeout;
    }
}
