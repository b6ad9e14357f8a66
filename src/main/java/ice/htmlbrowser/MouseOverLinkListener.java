package ice.htmlbrowser;

import java.util.EventListener;

/**
 * The listener interface for the mouse over a link of a Document: entered, moved, exited and
 * clicked.
 */
public interface MouseOverLinkListener extends EventListener {

    void mouseOverLinkClicked(MouseOverLinkEvent e);

    void mouseOverLinkMoved(MouseOverLinkEvent e);

    void mouseOverLinkEntered(MouseOverLinkEvent e);

    void mouseOverLinkExited(MouseOverLinkEvent e);
}
