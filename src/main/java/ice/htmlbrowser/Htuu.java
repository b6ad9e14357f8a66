package ice.htmlbrowser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The token of HTTP Basic authorization.
 */
class Htuu {

    /**
     * @param s "user:password"
     * @return s in Base64, as the Authorization header "Basic <token>" carries it
     */
    static String encode(String s) {
	return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
