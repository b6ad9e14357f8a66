package ice.htmlbrowser;

/**
 * A tag name and its code, as Parser fills its lookup table with them.
 */
class StringCode {
    String str;
    Integer code;

    StringCode(String str, int code) {
	this.str = str;
	this.code = new Integer(code);
    }
}
