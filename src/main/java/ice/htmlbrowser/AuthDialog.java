package ice.htmlbrowser;

import java.awt.Frame;
import java.awt.Point;

import oracle.ewt.lwAWT.LWLabel;

/**
 * Modal dialog asking for a user name and password for a realm.
 */
class AuthDialog extends OKDialog {
    private String realm;
    private AuthDialogPanel adp;
    private transient String name;
    private transient String passwd;

    private Frame frameHandle;

    public AuthDialog(Frame frame, String realm) {
        // Packed before show so the panel has its size; a modal show() returns only after OK or
        // cancel disposes the dialog.
        super(frame, "Login Required", true);
        frameHandle = frame;
        this.realm = realm;

        add("North", new LWLabel("Logon to " + realm, 3));
        add("Center", adp = new AuthDialogPanel(this));
        pack();

        // Without a frame (a loader made with no component) the dialog keeps its own place.
        if (frame != null) {
            Point p = frame.getLocation();
            setLocation(p.x + 10, p.y + 45);
        }
        show();
    }

    /**
     * Overrides Component.getName; null unless OK was chosen.
     */
    public String getName() {
        return name;
    }

    public String getPassword() {
        return passwd;
    }

    public void okSelected() {
        name = adp.getName();
        passwd = adp.getPasswd();
        dispose();
    }

    public void applySelected() {
    }

    public void cancelSelected() {
        name = null;
        passwd = null;
        dispose();
    }
}
