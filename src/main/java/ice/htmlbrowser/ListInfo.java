package ice.htmlbrowser;

import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * The list open at one indent level: its type (0 bullets, 1 numbers, negative
 * when no list is open), the bullet or number style and the next number.
 */
class ListInfo {
    private int type;
    private int subType;
    private int count;

    ListInfo() {
	init();
    }

    void init() {
	type = -1;
	subType = 0;
	count = 1;
    }

    int getType() {
	return type;
    }

    void setType(int type) {
	this.type = type;
    }

    /**
     * bullets: 0 disc, 1 circle, 2 square;
     * numbers: 0 "1", 1 "A", 2 "a", 3 "I", 4 "i"
     */
    void setSubType(int subType) {
	this.subType = subType;
    }

    void setCount(int count) {
	this.count = count;
    }

    /**
     * The marker of the next item, with ATTRIB_INDENT_PRE so that VisDocument puts
     * it in the indent before the item's text. A number counts up.
     */
    Box newBoxListItem(DocContainer doc, int font) {
	Box box;
	if (type == 1) {
	    box = new BoxListItem(doc, font, -1, numberString(count, subType) + ".");
	    count++;
	} else {
	    box = new BoxListItem(doc, font, subType, null);
	}
	box.setAttrib(Box.ATTRIB_INDENT_PRE);
	return box;
    }

    private static String numberString(int n, int style) {
	switch (style) {
	case 1:
	    return letters(n);
	case 2:
	    return letters(n).toLowerCase();
	case 3:
	    return roman(n);
	case 4:
	    return roman(n).toLowerCase();
	default:
	    return Integer.toString(n);
	}
    }

    // 1 A, 26 Z, 27 AA
    private static String letters(int n) {
	String s = "";
	while (n > 0) {
	    n--;
	    s = (char) ('A' + n % 26) + s;
	    n = n / 26;
	}
	return s;
    }

    private static final int romanValues[] = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
    private static final String romanDigits[] = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };

    private static String roman(int n) {
	String s = "";
	for (int i = 0; i < romanValues.length; i++) {
	    while (n >= romanValues[i]) {
		s += romanDigits[i];
		n -= romanValues[i];
	    }
	}
	return s;
    }

    /**
     * The marker of a list item: a number, or a bullet when the text is null.
     * It is a line break, so every item starts a new line.
     */
    static class BoxListItem extends BoxLineBreak {
	private int font;
	private int bullet;
	private String number;

	BoxListItem(DocContainer doc, int font, int bullet, String number) {
	    super(doc);
	    this.font = font;
	    this.bullet = bullet;
	    this.number = number;
	    FontMetrics fm = doc.getFontMetrics(font);
	    // the marker and a space before the text
	    int w = fm.charWidth(' ');
	    if (number != null)
		w += fm.stringWidth(number);
	    else
		w += fm.getAscent() / 2;
	    resize(w, fm.getHeight());
	}

	int getBaseLine() {
	    return doc.getFontMetrics(font).getAscent();
	}

	void paint(Graphics g) {
	    FontMetrics fm = doc.getFontMetrics(font);
	    // The marker goes on the baseline of the item's first box. VisDocument
	    // puts this box at the top of the line, which is higher when the line
	    // begins with a paragraph gap.
	    int y = fm.getAscent();
	    Box next = getNext();
	    if (next != null && next.location().y >= oy)
		y = next.location().y + next.getBaseLine() - oy;

	    g.setColor(color);
	    if (number != null) {
		g.setFont(doc.getFont(font));
		g.drawString(number, 0, y);
		return;
	    }
	    int d = fm.getAscent() / 2;
	    int top = y - fm.getAscent() / 3 - d / 2;
	    switch (bullet) {
	    case 0:
		g.fillOval(0, top, d, d);
		break;
	    case 1:
		g.drawOval(0, top, d - 1, d - 1);
		break;
	    default:
		g.fillRect(0, top, d, d);
		break;
	    }
	}
    }
}
