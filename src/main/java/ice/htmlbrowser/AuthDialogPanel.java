package ice.htmlbrowser;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import oracle.ewt.lwAWT.LWContainer;
import oracle.ewt.lwAWT.LWLabel;
import oracle.ewt.lwAWT.lwText.LWTextField;

/**
 * The fields of the login dialog: a user name and a password that shows as '*'.
 * Enter in the password field is the same as OK.
 */
class AuthDialogPanel extends LWContainer implements ActionListener {
    private AuthDialog dialog;
    private LWTextField nameField;
    private LWTextField passwdField;

    AuthDialogPanel(AuthDialog dialog) {
	this.dialog = dialog;
	setLayout(new GridLayout(2, 2, 5, 5));

	add(new LWLabel("User name:", 3));
	nameField = new LWTextField(20);
	add(nameField);

	add(new LWLabel("Password:", 3));
	passwdField = new LWTextField(20);
	passwdField.setEchoChar('*');
	passwdField.addActionListener(this);
	add(passwdField);

	// typing starts in the user name, not on the dialog's buttons
	dialog.addWindowListener(new WindowAdapter() {
	    public void windowOpened(WindowEvent e) {
		nameField.requestFocus();
	    }
	});
    }

    /**
     * Overrides Component.getName: the user name typed.
     */
    public String getName() {
	return nameField.getText();
    }

    String getPasswd() {
	return passwdField.getText();
    }

    public void actionPerformed(ActionEvent e) {
	dialog.okSelected();
    }
}
