package ice.htmlbrowser;

import java.awt.Polygon;
import java.net.URL;
import java.util.Vector;

/**
 * A client-side image map: the areas of one MAP in page order. A coordinate
 * below zero is a percentage of the image's width (x) or height (y); a
 * circle's radius is one of the smaller of the two.
 */
class ImageMap {
    private URL url;
    private Vector areas = new Vector();
    private Area poly;

    /**
     * url is the page's URL with "#name" of the map
     */
    ImageMap(URL url) {
	this.url = url;
    }

    URL getURL() {
	return url;
    }

    void addAreaRect(int x1, int y1, int x2, int y2, String link, String target) {
	Area a = new Area(Area.RECT, link, target);
	a.coords = new int[] { x1, y1, x2, y2 };
	areas.addElement(a);
    }

    void addAreaCircle(int x, int y, int r, String link, String target) {
	Area a = new Area(Area.CIRCLE, link, target);
	a.coords = new int[] { x, y, r };
	areas.addElement(a);
    }

    void startAreaPoly(String link, String target) {
	poly = new Area(Area.POLY, link, target);
	poly.polygon = new Polygon();
    }

    void addAreaPolyVertex(int x, int y) {
	poly.polygon.addPoint(x, y);
    }

    void finishAreaPoly() {
	areas.addElement(poly);
	poly = null;
    }

    /**
     * The first area that holds the point x, y of an image of size w, h, or
     * null. The area is a Box that carries its link and target.
     */
    Box getArea(int x, int y, int w, int h) {
	int n = areas.size();
	for (int i = 0; i < n; i++) {
	    Area a = (Area) areas.elementAt(i);
	    if (a.contains(x, y, w, h))
		return a;
	}
	return null;
    }

    // a negative value is a percentage of size
    private static int scale(int v, int size) {
	if (v < 0)
	    return -v * size / 100;
	return v;
    }

    /**
     * One area of a map. It is a Box only to carry the link to DocContainer,
     * and each area is its own Box, so moving from one to another is seen.
     */
    static class Area extends Box {
	static final int RECT   = 0;
	static final int CIRCLE = 1;
	static final int POLY   = 2;

	int shape;
	int coords[];
	Polygon polygon;

	Area(int shape, String link, String target) {
	    super(null);
	    this.shape = shape;
	    setLink(link, target);
	}

	boolean contains(int x, int y, int w, int h) {
	    switch (shape) {
	    case RECT:
		return x >= scale(coords[0], w) && x <= scale(coords[2], w)
		    && y >= scale(coords[1], h) && y <= scale(coords[3], h);
	    case CIRCLE:
		int dx = x - scale(coords[0], w);
		int dy = y - scale(coords[1], h);
		int r = scale(coords[2], Math.min(w, h));
		return dx * dx + dy * dy <= r * r;
	    default:
		Polygon p = new Polygon();
		for (int i = 0; i < polygon.npoints; i++)
		    p.addPoint(scale(polygon.xpoints[i], w), scale(polygon.ypoints[i], h));
		return p.contains(x, y);
	    }
	}
    }
}
