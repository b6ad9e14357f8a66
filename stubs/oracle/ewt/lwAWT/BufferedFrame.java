/*
 * Stand-in for oracle.ewt.lwAWT.BufferedFrame, from a widget library that no registry serves:
 * a small replacement built on java.awt with only what the browser calls.
 */
package oracle.ewt.lwAWT;

import java.awt.Frame;
import java.awt.Graphics;

/**
 * A top-level frame that hosts lightweight components; like BufferedApplet, it repaints without
 * clearing first.
 */
public class BufferedFrame extends Frame {

    public void update(Graphics g) {
	paint(g);
    }
}
