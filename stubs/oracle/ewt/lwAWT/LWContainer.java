/*
 * Stand-in for oracle.ewt.lwAWT.LWContainer, from a widget library that no registry serves:
 * a small replacement built on java.awt with only what the browser calls.
 */
package oracle.ewt.lwAWT;

/**
 * A lightweight container; everything it offers is inherited from java.awt.Container.
 */
public class LWContainer extends LWComponent {
}
