package ice.htmlbrowser;

import java.awt.Dimension;
import java.net.URL;

/**
 * What BoxApplet queues for its handler thread: the event id, and for a resize the size asked
 * for, for showDocument the page and the frame to show it in.
 */
class AppletEvent {
    int id;
    Dimension size;
    URL url;
    String targetFrame;

    AppletEvent(int id) {
	this.id = id;
    }

    AppletEvent(int id, Dimension size) {
	this.id = id;
	this.size = size;
    }

    AppletEvent(int id, URL url, String targetFrame) {
	this.id = id;
	this.url = url;
	this.targetFrame = targetFrame;
    }
}
