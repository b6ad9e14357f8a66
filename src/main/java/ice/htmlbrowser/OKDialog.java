package ice.htmlbrowser;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import oracle.ewt.lwAWT.LWButton;
import oracle.ewt.lwAWT.LWContainer;

/**
 * A dialog with OK and Cancel buttons along its bottom edge. The subclass adds its own
 * components (North, Center), packs and shows it; pressing a button calls its okSelected() or
 * cancelSelected(). Closing the window counts as Cancel.
 */
abstract class OKDialog extends Dialog implements ActionListener {
    private LWButton ok;
    private LWButton cancel;

    OKDialog(Frame frame, String title, boolean modal) {
	super(frame, title, modal);

	LWContainer buttons = new LWContainer();
	buttons.setLayout(new FlowLayout(FlowLayout.CENTER));
	ok = new LWButton("OK");
	ok.addActionListener(this);
	buttons.add(ok);
	cancel = new LWButton("Cancel");
	cancel.addActionListener(this);
	buttons.add(cancel);
	add("South", buttons);

	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		cancelSelected();
	    }
	});
    }

    public void actionPerformed(ActionEvent e) {
	if (e.getSource() == ok) {
	    okSelected();
	} else if (e.getSource() == cancel) {
	    cancelSelected();
	}
    }

    /**
     * Called when OK is pressed.
     */
    public abstract void okSelected();

    /**
     * Called when Cancel is pressed or the window is closed.
     */
    public abstract void cancelSelected();
}
