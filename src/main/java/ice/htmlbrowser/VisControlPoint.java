package ice.htmlbrowser;

/**
 * A place in the box list that VisDocument starts from when it paints or hit-tests below some
 * height: the box and its index in the list.
 */
class VisControlPoint {
    private Box box;
    private int index;

    VisControlPoint(Box box, int index) {
	this.box = box;
	this.index = index;
    }

    Box getBox() {
	return box;
    }

    int getBoxIndex() {
	return index;
    }
}
