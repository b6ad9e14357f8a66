package ice.htmlbrowser;

import java.net.URL;
import java.util.Hashtable;

/**
 * The pages read so far, one LexCacheCell per URL (the #ref part is not part of the key).
 */
class LexCache {
    private Hashtable cells = new Hashtable();

    /**
     * Starts caching a page: the new cell replaces any earlier one for this URL.
     */
    LexCacheCell newCell(URL url, String mimeType) {
	LexCacheCell cell = new LexCacheCell(mimeType);
	cells.put(key(url), cell);
	return cell;
    }

    /**
     * A reader over the cached page at its start, or null when the page was not read to its end.
     */
    LexCacheCell getCachedURL(URL url) {
	LexCacheCell cell = (LexCacheCell) cells.get(key(url));
	if (cell == null) return null;
	return cell.replay();
    }

    void clear() {
	cells.clear();
    }

    private static String key(URL url) {
	String s = url.toString();
	int i = s.indexOf('#');
	return (i < 0) ? s : s.substring(0, i);
    }
}
