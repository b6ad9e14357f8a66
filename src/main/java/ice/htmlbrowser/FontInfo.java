package ice.htmlbrowser;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * The fonts of a document. A font number is (family * 4 + style) * 7 + size: family 0 is the
 * proportional font and 1 the fixed one, style is the java.awt.Font style (1 bold, 2 italic),
 * and size runs from 0 to 6 with 2 the size of the two fonts given.
 */
class FontInfo {

    // point sizes of the seven steps for a base size of 12
    private static final int sizeSteps[] = { 8, 10, 12, 14, 18, 24, 36 };

    // metrics are taken from an image, so no visible component is needed
    private static Graphics metricsGraphics =
	new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();

    private Font propFont;
    private Font fixFont;
    private Font fonts[] = new Font[56];
    private FontMetrics metrics[] = new FontMetrics[56];

    FontInfo() {
	this(new Font("Serif", Font.PLAIN, 14), new Font("Monospaced", Font.PLAIN, 14));
    }

    FontInfo(Font prop, Font fix) {
	propFont = prop;
	fixFont = fix;
    }

    Font getPropFont() {
	return propFont;
    }

    Font getFixFont() {
	return fixFont;
    }

    synchronized Font getFont(int n) {
	if (fonts[n] == null) {
	    int size = n % 7;
	    int style = n / 7 % 4;
	    Font base = (n / 28 % 2 == 0) ? propFont : fixFont;
	    fonts[n] = new Font(base.getName(), style,
				(base.getSize() * sizeSteps[size] + 6) / 12);
	}
	return fonts[n];
    }

    synchronized FontMetrics getFontMetrics(int n) {
	if (metrics[n] == null) {
	    metrics[n] = metricsGraphics.getFontMetrics(getFont(n));
	}
	return metrics[n];
    }
}
