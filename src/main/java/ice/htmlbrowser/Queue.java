package ice.htmlbrowser;

import java.util.Vector;

/**
 * A first-in first-out queue: pop returns the oldest object pushed.
 */
class Queue {
    private Vector items = new Vector();

    void push(Object o) {
	items.addElement(o);
    }

    Object pop() {
	Object o = items.elementAt(0);
	items.removeElementAt(0);
	return o;
    }

    boolean empty() {
	return items.isEmpty();
    }
}
