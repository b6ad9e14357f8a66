package ice.htmlbrowser;

import java.awt.FontMetrics;

/**
 * A line break that leaves a blank line of its font before the next line.
 * It begins the new line, so its baseline, one line below its top, is where
 * the words that follow it on that line sit.
 */
class BoxParagraph extends BoxLineBreak {
    private int baseline;

    BoxParagraph(DocContainer doc, int font) {
	super(doc);
	FontMetrics fm = doc.getFontMetrics(font);
	resize(0, fm.getHeight() * 2);
	baseline = fm.getHeight() + fm.getAscent();
    }

    int getBaseLine() {
	return baseline;
    }
}
