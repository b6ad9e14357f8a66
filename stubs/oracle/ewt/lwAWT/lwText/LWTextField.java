/*
 * Stand-in for oracle.ewt.lwAWT.lwText.LWTextField, from a widget library that no registry
 * serves: a small replacement built on java.awt with only what the browser calls.
 */
package oracle.ewt.lwAWT.lwText;

import java.awt.TextField;

/**
 * A one-line text field; Enter fires an action event.
 */
public class LWTextField extends TextField implements LWTextComponent {

    public LWTextField(int columns) {
	super(columns);
    }

    public LWTextField(String text, int columns) {
	super(text, columns);
    }
}
