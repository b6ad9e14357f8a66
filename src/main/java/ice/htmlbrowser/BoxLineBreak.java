package ice.htmlbrowser;

/**
 * A forced line break: VisDocument starts a new line at it. It has no width.
 */
class BoxLineBreak extends Box {

    BoxLineBreak(DocContainer doc) {
	super(doc);
    }
}
