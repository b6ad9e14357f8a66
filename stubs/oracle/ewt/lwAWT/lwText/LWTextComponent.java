/*
 * Stand-in for oracle.ewt.lwAWT.lwText.LWTextComponent, from a widget library that no registry
 * serves: a small replacement built on java.awt with only what the browser calls.
 */
package oracle.ewt.lwAWT.lwText;

/**
 * The text-editing side shared by LWTextField and LWTextArea.
 */
public interface LWTextComponent {

    String getText();

    void setText(String text);
}
