/*
 * Holds one table cell's boxes as a singly linked list and hands measuring, layout, painting and
 * hit testing to its own VisDocument. The cell keeps an origin, and translate moves every box by
 * the change in that origin. Layout therefore runs at origin 0,0, after which the table shifts the
 * boxes into place.
 */
package ice.htmlbrowser;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

class BoxTableCell
{

private Box boxListHead;
private Box boxListTail;
/**
 * Passed to doLayout together with the list head.
 */
private int boxListCount;
private VisDocument vis_doc = new VisDocument();
private int width;
private int height;
/**
 * Content width bounds, set by minMaxLayout.
 */
int minWidth;
int maxWidth;
/**
 * Origin last applied by translate; the box positions include it.
 */
private int cellOriginX;
private int cellOriginY;

void activeShow()
{
	Box p;
	p = boxListHead;
	while (p != null) {
		if (p instanceof ActiveBox) {
			((ActiveBox)p).activeShow();
		}
		p = p.getNext();
	}
}

void activeHide()
{
	Box p;
	p = boxListHead;
	while (p != null) {
		if (p instanceof ActiveBox) {
			((ActiveBox)p).activeHide();
		}
		p = p.getNext();
	}
}

void activeInterrupt()
{
	Box p;
	p = boxListHead;
	while (p != null) {
		if (p instanceof ActiveBox) {
			((ActiveBox)p).activeInterrupt();
		}
		p = p.getNext();
	}
}

void minMaxLayout()
{
	Dimension dim;
	dim = vis_doc.minMaxLayout(boxListHead);
	minWidth = dim.width;
	// The Dimension carries the minimum in width and the maximum in height.
	maxWidth = dim.height;
}

void layout(int width_avail, int start_width)
{
	// Returns the boxes to origin 0,0 so the document lays them out in cell-local coordinates.
	translate(0, 0);
	// Laid out in full even at an unchanged width: an image in the cell may have got its size.
	vis_doc.prepareFullLayout();
	vis_doc.doLayout(
                            boxListHead,
                            boxListCount,
                            width_avail,
                            start_width);
	width = vis_doc.docSize().width;
	height = vis_doc.docSize().height;
}

Dimension size()
{
	return new Dimension(width, height);
}

/**
 * Appends in order, keeping a tail pointer so each append takes constant time.
 */
void addBox(Box b)
{
	if (boxListHead == null) {
		boxListTail = b;
		boxListHead = b;
	} else {
		boxListTail.setNext(b);
		boxListTail = b;
	}
	boxListCount += 1;
}

/**
 * Shifts each box by the difference between the new and old origins. Moving from (5,5) to (20,8)
 * takes a box at (12,7) to (27,10).
 */
void translate(int x, int y)
{
	Box p;
	p = boxListHead;
	while (p != null) {
		Point ploc;
		ploc = p.location();
		p.move(
                            ploc.x - cellOriginX + x,
                            ploc.y - cellOriginY + y);
		p = p.getNext();
	}
	cellOriginX = x;
	cellOriginY = y;
}

void paint(Graphics g)
{
	vis_doc.paint(g, cellOriginX, cellOriginY);
}

Box mouseClicked(int mx, int my)
{
	// Incoming coordinates are relative to the cell; adding the origin matches them to the boxes'
	// absolute positions.
	return vis_doc.mouseClicked(
			mx + cellOriginX,
			my + cellOriginY,
			cellOriginY);
}

Box mouseMoved(int mx, int my)
{
	return vis_doc.mouseMoved(
			mx + cellOriginX,
			my + cellOriginY,
			cellOriginY);
}

/**
 * Returns the first match in list order, or null.
 */
Box getAnchorBox(String a)
{
	Box anchor_box;
	anchor_box = null;
	Box p;
	p = boxListHead;
	while (p != null && anchor_box == null) {
		anchor_box = p.getAnchorBox(a);
		p = p.getNext();
	}
	return anchor_box;
}
}
