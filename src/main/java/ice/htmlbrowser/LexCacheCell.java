package ice.htmlbrowser;

import java.io.Reader;

/**
 * The characters of one page as Lex read them, and a Reader that replays them. A cell counts as
 * cached only once endCaching has been called.
 */
class LexCacheCell extends Reader {
    private String mimeType;
    private char[] data;
    private int length;
    private boolean ended;
    // replay position
    private int pos;

    LexCacheCell(String mimeType) {
	this.mimeType = mimeType;
	data = new char[4096];
    }

    /**
     * A reader over the same characters, at their start, or null while caching goes on. Each
     * replay has a position of its own, so two frames can replay the same page at once.
     */
    synchronized LexCacheCell replay() {
	if (!ended) return null;
	LexCacheCell cell = new LexCacheCell(mimeType);
	cell.data = data;
	cell.length = length;
	cell.ended = true;
	return cell;
    }

    synchronized void appendChar(int c) {
	// Lex passes its end-of-input marker too
	if (c < 0) return;
	if (length >= data.length) {
	    char[] a = data;
	    data = new char[a.length * 2];
	    System.arraycopy(a, 0, data, 0, length);
	}
	data[length++] = (char) c;
    }

    synchronized void endCaching() {
	ended = true;
    }

    /**
     * The page is read again (a META charset): what was kept is dropped.
     */
    synchronized void restartCaching() {
	length = 0;
	ended = false;
    }

    String getMimeType() {
	return mimeType;
    }

    synchronized int getLength() {
	return length;
    }

    public synchronized int read() {
	if (pos >= length) return -1;
	return data[pos++];
    }

    public synchronized int read(char[] buf, int off, int len) {
	if (pos >= length) return -1;
	int n = Math.min(len, length - pos);
	System.arraycopy(data, pos, buf, off, n);
	pos += n;
	return n;
    }

    /**
     * Keeps the characters: the cell can be replayed again.
     */
    public void close() {
    }
}
