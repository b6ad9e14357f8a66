package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An inline image (IMG). It is drawn at (hspace + border, vspace + border)
 * inside the box, at the WIDTH and HEIGHT given or else at its own size once
 * that is known. Inside a link it has a border in the link colour.
 */
class BoxImage extends Box implements ImageObserver {
    int hspace = 0;
    int vspace = 0;
    int border = 0;

    private Image image;
    private Color cellColor;
    // as given, negative when not given
    private int givenWidth, givenHeight;
    // the size the image is drawn at
    private int imgWidth, imgHeight;
    // 0 bottom, 1 middle, 2 top
    private int valign = 0;
    private String useMap;
    private boolean isMap = false;

    BoxImage(DocContainer doc, String src, int w, int h, Color cellColor) {
	super(doc);
	this.cellColor = cellColor;
	givenWidth = w;
	givenHeight = h;
	try {
	    URL url = new URL(doc.getDocumentBase(), src);
	    image = new BrowserURLLoader(url).getImage();
	    doc.registerImage(image);
	    doc.prepareImage(image, this);
	} catch (MalformedURLException e) {
	    image = null;
	}
    }

    void setUseMap(String map) {
	useMap = map;
    }

    void setIsMap(boolean isMap) {
	this.isMap = isMap;
    }

    void setVAlign(int valign) {
	this.valign = valign;
    }

    void setHSpace(int hspace) {
	this.hspace = hspace;
    }

    void setVSpace(int vspace) {
	this.vspace = vspace;
    }

    void setLink(String link, String targetFrame) {
	super.setLink(link, targetFrame);
	border = 2;
    }

    void layout(int width, boolean firstOnLine) {
	// the image's own size counts as 0 until it is known
	imgWidth = givenWidth;
	if (imgWidth < 0) {
	    imgWidth = (image == null) ? -1 : image.getWidth(this);
	    if (imgWidth < 0)
		imgWidth = 0;
	}
	imgHeight = givenHeight;
	if (imgHeight < 0) {
	    imgHeight = (image == null) ? -1 : image.getHeight(this);
	    if (imgHeight < 0)
		imgHeight = 0;
	}
	resize(imgWidth + (hspace + border) * 2, imgHeight + (vspace + border) * 2);
    }

    int getBaseLine() {
	if (valign == 2) {
	    // top of the image level with the top of the text
	    return Math.min(height, doc.getFontMetrics(2).getAscent() + vspace + border);
	} else if (valign == 1) {
	    return height / 2;
	}
	return height;
    }

    void paint(Graphics g) {
	if (border > 0) {
	    g.setColor(color);
	    for (int i = 0; i < border; i++) {
		g.drawRect(hspace + i, vspace + i,
			   imgWidth + (border - i) * 2 - 1, imgHeight + (border - i) * 2 - 1);
	    }
	}
	if (image != null && imgWidth > 0 && imgHeight > 0) {
	    if (cellColor != null)
		g.drawImage(image, hspace + border, vspace + border, imgWidth, imgHeight,
			    cellColor, this);
	    else
		g.drawImage(image, hspace + border, vspace + border, imgWidth, imgHeight, this);
	}
    }

    /**
     * Over a map the area under the point is the link; a point in no area is
     * none. The map may come later in the page, so it is looked up each time.
     */
    Box mouseMoved(int x, int y) {
	if (useMap != null)
	    return mapArea(x, y);
	return super.mouseMoved(x, y);
    }

    /**
     * A click on an ISMAP image in a link goes to the link with "?x,y" of the
     * point in the image.
     */
    Box mouseClicked(int x, int y) {
	if (useMap != null)
	    return mapArea(x, y);
	if (isMap && link != null) {
	    Box box = new Box(doc) {};
	    box.setLink(link + "?" + (x - hspace - border) + "," + (y - vspace - border),
			linkTargetFrame);
	    return box;
	}
	return super.mouseClicked(x, y);
    }

    private Box mapArea(int x, int y) {
	ImageMap map = doc.getImageMap(useMap);
	if (map == null)
	    return null;
	return map.getArea(x - hspace - border, y - vspace - border, imgWidth, imgHeight);
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
	// the page is laid out again once the image's own size is known
	if ((flags & (WIDTH | HEIGHT)) != 0 && (givenWidth < 0 || givenHeight < 0))
	    doc.doFullLayout();
	if ((flags & (SOMEBITS | FRAMEBITS | ALLBITS)) != 0)
	    doc.repaintBox(this);
	return (flags & (ALLBITS | ERROR | ABORT)) == 0;
    }
}
