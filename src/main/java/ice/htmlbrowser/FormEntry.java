package ice.htmlbrowser;

/**
 * One entry of a form: the name=value pairs it sends, and a way back to its initial value.
 */
public interface FormEntry {

    /**
     * How many name=value pairs the entry sends now; 0 sends nothing.
     */
    int getNumValues();

    String getName(int n);

    String getValue(int n);

    /**
     * Put the entry back to the value the page gave it.
     */
    void reset();
}
