/*
 * Stand-in for oracle.ewt.lwAWT.LWButton, from a widget library that no registry serves:
 * a small replacement built on java.awt with only what the browser calls.
 */
package oracle.ewt.lwAWT;

import java.awt.Button;

/**
 * A push button; its label is the action command it fires.
 */
public class LWButton extends Button {

    public LWButton(String label) {
	super(label);
    }
}
