/*
 * Stand-in for oracle.ewt.lwAWT.BufferedApplet, from a widget library that no registry serves:
 * a small replacement built on java.awt with only what the browser calls.
 */
package oracle.ewt.lwAWT;

import java.applet.Applet;
import java.awt.Graphics;

/**
 * An applet that hosts lightweight components. An update repaints without clearing first, since
 * the lightweight children paint their own background; this keeps the page from flickering.
 */
public class BufferedApplet extends Applet {

    public void update(Graphics g) {
	paint(g);
    }
}
