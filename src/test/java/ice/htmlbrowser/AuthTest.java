/*
 * Runs a browser against a test server whose one handler plays a Basic-auth site: a request
 * carrying the good token gets "Secret NAME", others get a 401 or 407 challenge, and each
 * request's first path segment and Authorization header are logged in auths. Tests drive the login
 * dialog through loginDialog, which polls for a showing "Login Required" dialog, and answer, which
 * types user u and a password and posts an ActionEvent. They check the remembered token per server
 * and realm, cancelling, a rejected password, challenges without a realm, and a loader with no
 * component.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;

import com.sun.net.httpserver.*;

import org.junit.*;

/**
 * Logging in with HTTP Basic authentication (issue 10). Pages /REALM/NAME need u:pw in REALM;
 * /proxy/NAME asks as a proxy does, /bare401/NAME and /bare407/NAME ask without a realm.
 */
public class AuthTest {
    static final String GOOD = "Basic dTpwdw==", BAD = "Basic dTpiYWQ=";   // u:pw, u:bad
    TestSupport.Server server;
    /**
     * A Vector, because the server's threads append while the tests read it.
     */
    final List<String> auths = new Vector<String>();
    Browser browser;
    Frame frame;

    final HttpHandler pages = new HttpHandler() {
        public void handle(HttpExchange ex) throws java.io.IOException {
            // "/one/a" splits to "", "one", "a", so p[1] is the realm or mode and p[2] the page
            // name.
            String[] p = ex.getRequestURI().getPath().split("/");
            String au = ex.getRequestHeaders().getFirst("Authorization");
            auths.add(p[1] + " " + au);
            if (GOOD.equals(au)) {
                TestSupport.send(ex, 200, "text/html", ("<TITLE>in</TITLE>Secret " + p[2]).getBytes());
            } else if (p[1].startsWith("bare")) {
                // "bare401" gives substring "401" and that status, with no authenticate header at
                // all.
                TestSupport.send(ex, Integer.parseInt(p[1].substring(4)), "text/html", "<H1>Go away</H1>".getBytes());
            } else {
                boolean proxy = p[1].equals("proxy");
                ex.getResponseHeaders().set(proxy ? "Proxy-Authenticate" : "WWW-Authenticate", "Basic realm=\"" + p[1] + "\"");
                TestSupport.send(ex, proxy ? 407 : 401, "text/html", "<H1>Go away</H1>".getBytes());
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        server.handle("/", pages);
        browser = new Browser();
        frame = TestSupport.frameWith(browser);
    }

    @After
    public void tearDown() {
        frame.dispose();
        server.stop();
    }

    @Test(timeout = 30000)
    public void logIn() throws Exception {
        browser.gotoLocation(server.url("/one/a"));
        Dialog d = loginDialog();
        assertNotNull(find(d, "Logon to one"));
        answer(d, "pw", "OK");
        waitForText("Secret a");
        // The last request carried the good token.
        assertEquals("one " + GOOD, auths.get(auths.size() - 1));
        // same realm: no dialog (it would hold the page back), the remembered token is sent
        browser.gotoLocation(server.url("/one/b"));
        waitForText("Secret b");
        assertEquals("one " + GOOD, auths.get(auths.size() - 1));
        // a realm of the same name on another server asks again: the token stays with its server
        TestSupport.Server other = new TestSupport.Server();
        other.handle("/", pages);
        try {
            browser.gotoLocation(other.url("/one/c"));
            answer(loginDialog(), "pw", "OK");
            waitForText("Secret c");
            // The other server first gets no header, then the good token from the new dialog, so a
            // token is never sent to a server it wasn't given for.
            assertEquals(Arrays.asList("one null", "one " + GOOD), auths.subList(auths.size() - 2, auths.size()));
        } finally {
            other.stop();
        }
    }

    /** A login asked for without a realm, as by a server or a proxy, or a proxy login cancelled. */
    @Test(timeout = 30000)
    public void noRealmAndProxyCancelShowTheLoginPages() throws Exception {
        browser.gotoLocation(server.url("/bare401/a"));
        // A 401 without a realm shows the browser's own page containing this text instead of a
        // dialog.
        waitForText("doesn't understand");
        browser.gotoLocation(server.url("/proxy/a"));
        Dialog d = loginDialog();
        assertNotNull(find(d, "Logon to proxy"));
        answer(d, "pw", "Cancel");
        waitForText("You cancelled");
        browser.gotoLocation(server.url("/bare407/a"));
        waitForText("doesn't understand");
    }

    @Test(timeout = 30000)
    public void cancel() throws Exception {
        browser.gotoLocation(server.url("/two/a"));
        answer(loginDialog(), "pw", "Cancel");
        waitForText("Authorization Required");
        // After Cancel, only the first unauthenticated request was made; the cancelled answer was
        // never sent.
        assertEquals(Arrays.asList("two null"), auths);
        browser.gotoLocation(server.url("/two/b"));
        answer(loginDialog(), "pw", "OK");
        waitForText("Secret b");
    }

    @Test(timeout = 30000)
    public void wrongPassword() throws Exception {
        // Answered once with Enter: after the unauthenticated try, six requests carry the rejected
        // token before the failure page shows, and the next page asks again.
        browser.gotoLocation(server.url("/three/a"));
        answer(loginDialog(), "bad", null);
        waitForText("Authorization Required");
        assertEquals(Arrays.asList("three null", "three " + BAD, "three " + BAD, "three " + BAD,
                                   "three " + BAD, "three " + BAD, "three " + BAD), auths);
        browser.gotoLocation(server.url("/three/b"));
        answer(loginDialog(), "pw", "OK");
        waitForText("Secret b");
    }

    /** A loader made without a component (as for images and applet classes) asks too. */
    @Test(timeout = 30000)
    public void loaderWithoutFrame() throws Exception {
        // A loader built from the URL alone; it is read on another thread so the test thread stays
        // free to answer the dialog that blocks it.
        final BrowserURLLoader loader = new BrowserURLLoader(new URL(server.url("/four/a")));
        FutureTask<String> got = new FutureTask<String>(new Callable<String>() {
            public String call() throws Exception { return new String(TestSupport.readAll(loader.getInputStream())); }
        });
        new Thread(got).start();
        answer(loginDialog(), "pw", "OK");
        assertEquals("<TITLE>in</TITLE>Secret a", got.get(10, TimeUnit.SECONDS));
    }

    Dialog loginDialog() throws Exception {
        // A one element array so the anonymous Callable can hand back the dialog.
        final Dialog[] found = new Dialog[1];
        TestSupport.waitFor("the login dialog", new Callable<Boolean>() {
            public Boolean call() {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w instanceof Dialog && "Login Required".equals(((Dialog) w).getTitle()))
                        found[0] = (Dialog) w;
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Types u and the password, then presses the button, or Enter in the password field (null). */
    void answer(final Dialog d, String password, String button) throws Exception {
        // Fields in component order: the first is the user name, the second the password, which
        // must echo '*'.
        List<Component> fields = all(d, TextField.class);
        assertEquals(2, fields.size());
        TextField pw = (TextField) fields.get(1);
        assertEquals('*', pw.getEchoChar());
        ((TextField) fields.get(0)).setText("u");
        pw.setText(password);
        Component source = button == null ? pw : find(d, button);
        // Posted to the system event queue so the action is handled on the event thread; with
        // button null the source is the password field and the command is null.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
            new ActionEvent(source, ActionEvent.ACTION_PERFORMED, button));
        TestSupport.waitFor("the dialog to close", new Callable<Boolean>() {
            public Boolean call() { return !d.isShowing(); }
        });
    }

    void waitForText(final String text) throws Exception {
        TestSupport.waitFor("page text " + text, new Callable<Boolean>() {
            public Boolean call() throws Exception { return TestSupport.pageText(browser).contains(text); }
        });
    }

    /**
     * Depth first over nested containers, so fields inside panels are found; any component that is
     * an instance of type is kept.
     */
    static List<Component> all(Container c, Class type) {
        List<Component> out = new ArrayList<Component>();
        for (Component x : c.getComponents()) {
            if (type.isInstance(x)) out.add(x);
            if (x instanceof Container) out.addAll(all((Container) x, type));
        }
        return out;
    }

    /** The button or label showing s. */
    static Component find(Container c, String s) {
        for (Component x : all(c, Component.class))
            if (s.equals(x instanceof Button ? ((Button) x).getLabel() : x instanceof Label ? ((Label) x).getText() : null)) return x;
        return null;
    }
}
