package ice.htmlbrowser;

/**
 * The mouse over a link: ids 1 clicked, 2 moved, 3 entered, 4 exited. The link is absolute; the
 * output string, when not null, is the data a form sends with a POST.
 */
public class MouseOverLinkEvent {
    private int id;
    private String link;
    private String target;
    private String outputString;

    public MouseOverLinkEvent(int id, String link, String target, String outputString) {
	this.id = id;
	this.link = link;
	this.target = target;
	this.outputString = outputString;
    }

    public int getID() {
	return id;
    }

    public String getLink() {
	return link;
    }

    public String getTargetFrame() {
	return target;
    }

    public String getOutputString() {
	return outputString;
    }
}
