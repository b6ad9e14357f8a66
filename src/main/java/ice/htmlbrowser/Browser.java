package ice.htmlbrowser;

import java.util.Vector;

/**
 * A Document with history: each location visited through gotoLocation is an entry that Back and
 * Forward bring back, every frame with its page and scroll position. Pages read so far are kept
 * in the program's one LexCache, from which a revisit is replayed.
 */
public class Browser extends Document {

    private static LexCache lexCache = new LexCache();

    /**
     * One Queue of FrameHistory entries per location, oldest first, as FrameInfo.save wrote it.
     */
    private Vector history = new Vector();
    /**
     * The index of the entry shown; -1 before the first visit.
     */
    private int current = -1;

    public Browser() {
	super();
    }

    /**
     * The page cache shared by every Document.
     */
    static LexCache getLexCache() {
	return lexCache;
    }

    /**
     * Go to a new URL in the given target frame; the location becomes a new history entry and
     * the entries after the current one are dropped.
     */
    public void gotoLocation(String url, String frame, String outputFile) {
	saveEntry();
	history.setSize(current + 1);
	super.gotoLocation(url, frame, outputFile);
	history.addElement(save());
	current++;
    }

    /**
     * Go back to the previous entry; nothing happens at the first.
     */
    public void goBack() {
	if (current < 1) return;
	saveEntry();
	current--;
	restore();
    }

    /**
     * Go forward to the next entry; nothing happens at the last.
     */
    public void goForward() {
	if (current >= history.size() - 1) return;
	saveEntry();
	current++;
	restore();
    }

    private Queue save() {
	Queue q = new Queue();
	mainFrameInfo.save(q);
	return q;
    }

    /**
     * The entry being left is written again, so that it keeps the scroll positions as they are now.
     */
    private void saveEntry() {
	if (current >= 0) history.setElementAt(save(), current);
    }

    private void restore() {
	// the current frame may not exist in the restored tree
	setCurrentFrame("_top");
	mainFrameInfo.restore((Queue) history.elementAt(current));
	firePropertyChange("currentLocation", null, getCurrentLocation());
    }
}
