package ice.htmlbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Logging in with HTTP Basic authentication (issue 10). */
public class AuthTest {
    static final String GOOD = "Basic dTpwdw==";   // u:pw
    static final String BAD = "Basic dTpiYWQ=";    // u:bad

    TestSupport.Server server;
    final List<String> auths = Collections.synchronizedList(new ArrayList<String>());
    Browser browser;
    Frame frame;

    /** Pages /REALM/NAME need u:pw in realm REALM. */
    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        server.handle("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String[] p = ex.getRequestURI().getPath().split("/");
                String au = ex.getRequestHeaders().getFirst("Authorization");
                auths.add(p[1] + " " + au);
                if (GOOD.equals(au)) {
                    TestSupport.send(ex, 200, "text/html", ("<TITLE>in</TITLE>Secret " + p[2]).getBytes());
                } else {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + p[1] + "\"");
                    TestSupport.send(ex, 401, "text/html", "<H1>Go away</H1>".getBytes());
                }
            }
        });
        browser = new Browser();
        frame = TestSupport.frameWith(browser);
    }

    @After
    public void tearDown() {
        frame.dispose();
        server.stop();
    }

    @Test(timeout = 30000)
    public void logInShowsThePageAndTheRealmIsRemembered() throws Exception {
        browser.gotoLocation(server.url("/one/a"));
        Dialog d = loginDialog();
        assertNotNull(find(d, Label.class, "Logon to one"));
        answer(d, "pw", "OK");
        waitForText("Secret a");
        assertEquals("one " + GOOD, auths.get(auths.size() - 1));

        // same realm: no dialog (it would block the page), the cached token is sent
        browser.gotoLocation(server.url("/one/b"));
        waitForText("Secret b");
        assertEquals("one " + GOOD, auths.get(auths.size() - 1));
    }

    @Test(timeout = 30000)
    public void cancelShowsAuthorizationRequiredAndAsksAgainNextTime() throws Exception {
        browser.gotoLocation(server.url("/two/a"));
        answer(loginDialog(), "pw", "Cancel");
        waitForText("Authorization Required");
        assertEquals(Collections.singletonList("two null"), auths);

        browser.gotoLocation(server.url("/two/b"));
        answer(loginDialog(), "pw", "OK");
        waitForText("Secret b");
    }

    @Test(timeout = 30000)
    public void wrongPasswordIsRetriedThenRefusedAndForgotten() throws Exception {
        browser.gotoLocation(server.url("/three/a"));
        answer(loginDialog(), "bad", null);   // Enter in the password field
        waitForText("Authorization Required");
        List<String> expected = new ArrayList<String>();
        expected.add("three null");
        for (int i = 0; i < 6; i++) expected.add("three " + BAD);
        assertEquals(expected, auths);

        browser.gotoLocation(server.url("/three/b"));
        answer(loginDialog(), "pw", "OK");
        waitForText("Secret b");
    }

    /** A loader made without a component still asks, in a dialog of its own. */
    @Test(timeout = 30000)
    public void loaderWithoutFrameStillAsks() throws Exception {
        final BrowserURLLoader loader = new BrowserURLLoader(new URL(server.url("/four/a")));
        final Object[] got = new Object[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    InputStream in = loader.getInputStream();
                    got[0] = new String(TestSupport.readAll(in));
                } catch (Throwable e) {
                    got[0] = e;
                }
            }
        };
        t.start();
        Dialog d = loginDialog();
        answer(d, "pw", "OK");
        t.join(10000);
        assertEquals("<TITLE>in</TITLE>Secret a", got[0]);
    }

    Dialog loginDialog() throws Exception {
        final Dialog[] found = new Dialog[1];
        TestSupport.waitFor("the login dialog", new Callable<Boolean>() {
            public Boolean call() {
                for (Window w : Window.getWindows()) {
                    if (w instanceof Dialog && w.isShowing() && "Login Required".equals(((Dialog) w).getTitle())) {
                        found[0] = (Dialog) w;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Types u and the password, then presses the button (null: Enter in the password field). */
    void answer(final Dialog d, String password, String button) throws Exception {
        List<TextField> fields = new ArrayList<TextField>();
        collect(d, fields);
        assertEquals(2, fields.size());
        assertEquals('*', fields.get(1).getEchoChar());
        fields.get(0).setText("u");
        fields.get(1).setText(password);
        Component source = button == null ? fields.get(1) : find(d, Button.class, button);
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
            new ActionEvent(source, ActionEvent.ACTION_PERFORMED, button == null ? password : button));
        TestSupport.waitFor("the dialog to close", new Callable<Boolean>() {
            public Boolean call() { return !d.isShowing(); }
        });
    }

    void waitForText(final String text) throws Exception {
        TestSupport.waitFor("page text " + text, new Callable<Boolean>() {
            public Boolean call() throws Exception { return TestSupport.pageText(browser).contains(text); }
        });
    }

    static void collect(Container c, List<TextField> out) {
        for (Component x : c.getComponents()) {
            if (x instanceof TextField) out.add((TextField) x);
            if (x instanceof Container) collect((Container) x, out);
        }
    }

    static Component find(Container c, Class type, String text) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x)) {
                String t = x instanceof Button ? ((Button) x).getLabel() : ((Label) x).getText();
                if (text.equals(t)) return x;
            }
            if (x instanceof Container) {
                Component y = find((Container) x, type, text);
                if (y != null) return y;
            }
        }
        return null;
    }
}
