/*
 * Stand-in for oracle.ewt.lwAWT.LWComponent, from a widget library that no registry serves:
 * a small replacement built on java.awt with only what the browser calls.
 */
package oracle.ewt.lwAWT;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Graphics;

/**
 * A lightweight component: an AWT container without a native peer.
 */
public class LWComponent extends Container {

    /**
     * Hands the event on to this component's own listeners.
     */
    public void redispatchEvent(AWTEvent e) {
	processEvent(e);
    }

    /**
     * Paints the component's own content, then its children on top.
     */
    public void paint(Graphics g) {
	paintInterior(g);
	super.paint(g);
    }

    /**
     * Paints the component's own content; subclasses draw here.
     */
    public void paintInterior(Graphics g) {
    }
}
