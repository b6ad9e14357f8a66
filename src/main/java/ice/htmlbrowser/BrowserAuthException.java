package ice.htmlbrowser;

import java.io.IOException;

/**
 * A page could not be had because the login was cancelled or refused; the message is an HTML
 * page that says so, shown in place of the page asked for.
 */
class BrowserAuthException extends IOException {

    BrowserAuthException(String page) {
	super(page);
    }
}
