/*
 * Stand-in for oracle.ewt.lwAWT.lwText.LWTextArea, from a widget library that no registry
 * serves: a small replacement built on java.awt with only what the browser calls.
 */
package oracle.ewt.lwAWT.lwText;

import java.awt.TextArea;

/**
 * A multi-line text area.
 */
public class LWTextArea extends TextArea implements LWTextComponent {

    public LWTextArea(String text, int rows, int columns) {
	super(text, rows, columns);
    }
}
