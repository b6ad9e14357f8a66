/*
 * Stand-in for oracle.ewt.lwAWT.LWLabel, from a widget library that no registry serves:
 * a small replacement built on java.awt with only what the browser calls.
 */
package oracle.ewt.lwAWT;

import java.awt.Label;

/**
 * A one-line text label. The alignment 3 that the browser passes is the leading (left) edge;
 * 0, 1 and 2 are java.awt.Label's left, center and right.
 */
public class LWLabel extends Label {

    public LWLabel(String text, int alignment) {
	super(text, (alignment == 3) ? Label.LEFT : alignment);
    }
}
