package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

/**
 * Box collects common functions of boxes which are html tag structures.
 */
abstract class Box {

    /**
     * Document container holding this box
     */
    protected DocContainer doc;

    /**
     * hyperlink reference
     */
    protected String link;

    /**
     * link target frame
     */
    protected String linkTargetFrame;

    /**
     * font color
     */
    protected Color color = Color.black;

    /**
     * typographic attributes for box
     */
    protected int attrib = ATTRIB_NONE;

    /**
     * internal anchor reference that may exist on any box
     */
    protected String anchor;

    // position in container, x offset
    protected int ox;
    // position in container, y offset
    protected int oy;
    // dimensions
    protected int width;
    protected int height;

    // if true, then insertion of box before this one
    // forces a line break
    protected boolean breakBefore = true;

    // points to next object on this page
    // in order of placement
    private Box nextBox;

    /**
     * Attribute values are exclusive codes, not bit flags: setAttrib replaces the whole value, so
     * a box carries one alignment, wrap or indent setting at a time.
     */
    static final int ATTRIB_NONE                = 0;
    static final int ATTRIB_ALIGN_LEFT          = 1;
    static final int ATTRIB_ALIGN_CENTER        = 2;
    static final int ATTRIB_ALIGN_RIGHT         = 3;
    static final int ATTRIB_WRAP_LEFT           = 4;
    static final int ATTRIB_WRAP_RIGHT          = 5;
    static final int ATTRIB_WRAP_CLEAR_LEFT     = 6;
    static final int ATTRIB_WRAP_CLEAR_RIGHT    = 7;
    static final int ATTRIB_WRAP_CLEAR_ALL      = 8;
    static final int ATTRIB_INDENT_INC          = 9;
    static final int ATTRIB_INDENT_DEC          = 10;
    static final int ATTRIB_INDENT_PRE          = 11;

    /**
     * Construct an empty, unplaced box for the given document
     */
    Box(DocContainer doc) {
        this.doc = doc;
        // Starts far off at -1000, -1000 with zero size until move and resize place it.
        oy = -1000;
        ox = -1000;
        height = 0;
        width = 0;
        nextBox = null;
    }

    /**
     * points to next placed object
     */
    Box getNext() {
        // Null marks the end of the placement chain.
        return nextBox;
    }

    /**
     * point to next placed object
     */
    void setNext(Box box) {
        nextBox = box;
    }

    /**
     * do painting of component
     */
    void paint(Graphics g) {
    }

    /**
     * do layout of component according to width boundary.
     * if force break is true, then a line break is forced.
     */
    void layout(int width, boolean forceBreak) {
    }

    /**
     * move relative to parent container
     */
    void move(int ox, int oy) {
        this.ox = ox;
        this.oy = oy;
    }

    /**
     * get relative location as a point
     */
    Point location() {
        // Returns a fresh Point each call, so callers may modify it without moving the box.
        return new Point(ox, oy);
    }

    /**
     * get the size
     */
    Dimension size() {
        // A new Dimension each call; changing it does not resize the box.
        return new Dimension(width, height);
    }

    /**
     * resize the box.
     */
    protected void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Ignores x and y; any box with a link reports itself as hit, others return null.
     */
    Box mouseClicked(int x, int y) {
        if (link != null) {
            return this;
        }
        return null;
    }

    Box mouseMoved(int x, int y) {
        if (link != null) {
            return this;
        }
        return null;
    }

    /**
     * get the baseline for box in terms of box height.
     * 0 means baseline on top, height means baseline below box.
     *
     * return box height
     */
    int getBaseLine() {
        // Default baseline equals height, so text sits on the bottom edge; for a 20-pixel-high box
        // the baseline is 20.
        return height;
    }

    /**
     * set the attributes for this box
     */
    void setAttrib(int attrib) {
        this.attrib = attrib;
    }

    /**
     * get the boxes attributes
     */
    int getAttrib() {
        return attrib;
    }

    /**
     * set the hyperlink attribute
     */
    void setLink(String link, String targetFrame) {
        this.link = link;
        this.linkTargetFrame = targetFrame;
    }

    /**
     * get the hypertext link target frame
     */
    String getLinkTargetFrame() {
        return linkTargetFrame;
    }


    /**
     * get the hypertext link
     */
    String getLink() {
        return link;
    }

    /**
     * get text contents for box as a string.
     * null means the box has no text contents.
     */
     String getOutputString() {
        return null;
     }

    /**
     * set an anchor label for this box
     */
    void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    /**
     * getAnchorBox returns this box if given anchor is
     * matching the one set earlier.
     */
    Box getAnchorBox(String anchor) {
        // Calls equals on the argument, so anchor must not be null; a box with no anchor set never
        // matches.
        if (anchor.equals(this.anchor)) {
            return this;
        } else {
            return null;
        }
    }

    /**
     * set font color for this box
     */
    void setColor(Color color) {
        this.color = color;
    }

    /**
     * set breakable flag that controls if a box can be placed just next
     * to previous box or if it insists to start on next line
     */
    void setBreakable(boolean breakable) {
        // Stored as breakBefore, so true means inserting a box before this one forces a line
        // break, despite the setter's name.
        this.breakBefore = breakable;
    }

    /**
     * returns the breakable flag set by setBreakable.
     */
    boolean isBreakable() {
        return breakBefore;
    }

    /**
     * Tell that box is in this place.
     */
    public String toString() {
        return "Box [" + getClass().getName() + "] " + ox + ", " + oy + "; " + width + ", " + height + " link=" + link;
    }
}
