package ice.htmlbrowser;

import java.awt.Point;

/**
 * One frame of a history entry, as FrameInfo.save writes it: a frameset with its grid and the
 * number of entries for its children that follow it, or a frame with its scroll position.
 */
class FrameHistory {
    String loc;
    String name;
    boolean isFrameset;
    int numSubFrames;
    int[] colValues;
    int[] colTypes;
    int[] rowValues;
    int[] rowTypes;
    Point pos;

    FrameHistory(String loc, String name, int[] cV, int[] cT,
		 int[] rV, int[] rT, int numSubFrames) {
	this.loc = loc;
	this.name = name;
	isFrameset = true;
	colValues = cV;
	colTypes = cT;
	rowValues = rV;
	rowTypes = rT;
	this.numSubFrames = numSubFrames;
    }

    FrameHistory(String loc, String name, Point pos) {
	this.loc = loc;
	this.name = name;
	isFrameset = false;
	this.pos = pos;
    }
}
