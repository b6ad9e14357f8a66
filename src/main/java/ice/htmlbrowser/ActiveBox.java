package ice.htmlbrowser;

/**
 * A box that runs something of its own (a table of such boxes, an applet): it is told when the
 * page is shown, hidden or interrupted.
 */
public interface ActiveBox {

    void activeShow();

    void activeHide();

    void activeInterrupt();
}
