package ice.htmlbrowser;

/**
 * What BrowserSecurityManager throws when an applet asks for something it may not do.
 */
class BrowserSecurityException extends SecurityException {

    BrowserSecurityException(String what) {
	super("Applet security: " + what);
    }

    BrowserSecurityException(String what, String detail) {
	super("Applet security: " + what + ": " + detail);
    }
}
