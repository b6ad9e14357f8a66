/*
 * Checks the navigation history of Browser, Document and the ICEBrowser toolbar: Back and Forward
 * with the scroll position and URL field, Back inside a frameset, Reload, the page cache, the
 * dropping of forward entries, and fetching again after an encoding change or an interrupted load.
 * The static helpers waitText, wordAt and clickLink are shared with FrameTest; they poll through
 * TestSupport.waitFor and read the laid-out boxes of a named frame. The server counts requests per
 * path, and those counts tell which visits came from the cache and which went to the network.
 */
package ice.htmlbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** Issue #4: Back/Forward, Reload and the page cache, through Browser and the ICEBrowser buttons. */
public class HistoryTest {
    private TestSupport.Server s;
    private Frame f;

    @Before
    public void setUp() throws Exception {
        // its class initializer takes the AWT lock: before any window shows it cannot deadlock
        Class.forName("java.awt.event.MouseEvent");
        s = new TestSupport.Server();
    }

    @After
    public void tearDown() {
        // f stays null when a test fails before any frame is made.
        if (f != null) f.dispose();
        s.stop();
    }

    private Browser show() throws Exception {
        Browser b = new Browser();
        f = TestSupport.frameWith(b);
        return b;
    }

    /**
     * Passes only when the frame's whole page text equals text exactly; it is polled until it does
     * or the wait gives up.
     */
    static void waitText(final Document d, final String frame, final String text) throws Exception {
        TestSupport.waitFor("'" + text + "' in " + frame, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return TestSupport.pageText(d, frame).equals(text);
            }
        });
    }

    /** The place of a word in the named frame's page, once it is laid out. */
    static Point wordAt(final Document d, final String frame, final String word) throws Exception {
        // A one-element array lets the Callable hand the point out; when several boxes trim to the
        // word, the last one found wins.
        final Point[] p = new Point[1];
        TestSupport.waitFor(word + " laid out", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (Box b : TestSupport.boxes(d, frame)) {
                    if (b instanceof BoxWord && ((BoxWord) b).text.trim().equals(word)) p[0] = b.location();
                }
                // A box with negative x is treated as not yet placed, so polling goes on.
                return p[0] != null && p[0].x >= 0;
            }
        });
        return p[0];
    }

    /** Clicks a link word on the event thread; a click during a new layout of the page misses, so it is repeated. */
    static void clickLink(final Document d, final String frame, final String word) throws Exception {
        // Set only when the document reports a link click, which is how the retry loop knows a
        // click was taken.
        final boolean[] taken = new boolean[1];
        MouseOverLinkListener l = new MouseOverLinkListener() {
            public void mouseOverLinkClicked(MouseOverLinkEvent e) { taken[0] = true; }
            public void mouseOverLinkMoved(MouseOverLinkEvent e) { }
            public void mouseOverLinkEntered(MouseOverLinkEvent e) { }
            public void mouseOverLinkExited(MouseOverLinkEvent e) { }
        };
        d.addMouseOverLinkListener(l);
        TestSupport.waitFor("a click on " + word, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Box places are in document coordinates; subtracting the frame's scroll position
                // gives the point inside the container, 2 pixels into the word.
                Point p = wordAt(d, frame, word);
                Point sp = d.mainFrameInfo.findFrame(frame).getScrollPosition();
                final DocContainer dc = TestSupport.docContainer(d, frame);
                // A MOUSE_RELEASED with BUTTON1 and a click count of 1 is what the document takes
                // as the click on the link.
                final MouseEvent e = new MouseEvent(dc, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
                                                    p.x + 2 - sp.x, p.y + 2 - sp.y, 1, false, MouseEvent.BUTTON1);
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        dc.dispatchEvent(e);
                    }
                });
                return taken[0];
            }
        });
        // The listener lives only for this call, so a later click cannot set this flag.
        d.removeMouseOverLinkListener(l);
    }

    /**
     * Searches depth first through nested containers but not into Document components, so buttons
     * of the shown page are never pressed; the event is dispatched on the calling thread.
     */
    private static void press(Container c, String label) throws Exception {
        for (Component k : c.getComponents()) {
            if (k instanceof Button && label.equals(((Button) k).getLabel())) {
                k.dispatchEvent(new ActionEvent(k, ActionEvent.ACTION_PERFORMED, label));
                TestSupport.sync();
                return;
            }
            if (k instanceof Container && !(k instanceof Document)) press((Container) k, label);
        }
    }

    private static String urlField(ICEBrowser ib) throws Exception {
        // Reads ICEBrowser's private textURL field to see the address it shows.
        return ((java.awt.TextField) TestSupport.field(ib, "textURL")).getText();
    }

    @Test(timeout = 30000)
    public void backAndForwardKeepScrollPositionAndUrlField() throws Exception {
        StringBuilder a = new StringBuilder();
        for (int i = 0; i < 60; i++) a.append("<p>alpha").append(i);
        // Sixty paragraphs before and after the link make a long page with the link in the middle.
        s.page("/a.html", a + "<p><a href=b.html>tob</a>" + a + "<p>end");
        s.page("/b.html", "bravo");
        final ICEBrowser ib = new ICEBrowser(s.url("/a.html"), null);
        f = TestSupport.frameWith(ib);
        final Browser b = ib.getBrowser();
        // scroll the link into view, then follow it
        wordAt(b, "_top", "end");
        // Puts the link 100 pixels below the top of the view.
        int y = wordAt(b, "_top", "tob").y - 100;
        b.setScrollPosition(0, y);
        TestSupport.sync();
        final Point pos = b.getScrollPosition();
        assertEquals(y, pos.y);
        clickLink(b, "_top", "tob");
        waitText(b, "_top", "bravo");
        assertEquals(s.url("/b.html"), urlField(ib));

        press(ib, "Back");
        // Back must restore both the page and the scroll position saved when it was left.
        TestSupport.waitFor("A at its scroll position", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return TestSupport.pageText(b).endsWith("end") && pos.equals(b.getScrollPosition());
            }
        });
        assertEquals(s.url("/a.html"), urlField(ib));

        press(ib, "Forward");
        waitText(b, "_top", "bravo");
        assertEquals(s.url("/b.html"), urlField(ib));
    }

    @Test(timeout = 30000)
    public void backInsideFramesUndoesOnlyThatFrame() throws Exception {
        s.page("/p.html", "plain");
        s.page("/fs.html", "<frameset cols=\"40%,*\"><frame name=left src=l.html><frame name=right src=r1.html></frameset>");
        s.page("/l.html", "<a href=r2.html target=right>next</a>");
        s.page("/r1.html", "one");
        s.page("/r2.html", "two");
        Browser b = show();
        b.gotoLocation(s.url("/p.html"));
        waitText(b, "_top", "plain");
        b.gotoLocation(s.url("/fs.html"));
        waitText(b, "left", "next");
        waitText(b, "right", "one");
        // Kept to check below that Back inside the frameset leaves the left frame's container in
        // place.
        DocContainer left = TestSupport.docContainer(b, "left");

        clickLink(b, "left", "next");
        waitText(b, "right", "two");
        // The first Back undoes only the right frame's link, with the left page untouched.
        b.goBack();
        waitText(b, "right", "one");
        assertSame(left, TestSupport.docContainer(b, "left"));
        assertEquals("next", TestSupport.pageText(b, "left"));
        // the frame the link went to is gone on the page before
        b.goBack();
        // getCurrentLocation already names /p.html before its text has shown.
        assertEquals(s.url("/p.html"), b.getCurrentLocation());
        waitText(b, "_top", "plain");
        b.goForward();
        waitText(b, "left", "next");
        waitText(b, "right", "one");
        b.goForward();
        waitText(b, "right", "two");
        // All four steps after the first load were served without fetching the frameset or left
        // page again.
        assertEquals(1, s.count("/l.html"));
        assertEquals(1, s.count("/fs.html"));
    }

    /** /p.html serves the text in the returned array's one element, as it is at each request. */
    private String[] changingPage() {
        // The array is shared with the handler, so a test changes the next response by setting
        // text[0].
        final String[] text = { "old" };
        s.handle("/p.html", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // text[0] is read at each request, so the body is whatever the test last set.
                TestSupport.send(ex, 200, "text/html", text[0].getBytes("UTF-8"));
            }
        });
        return text;
    }

    @Test(timeout = 30000)
    public void reloadShowsChangedPage() throws Exception {
        String[] text = changingPage();
        ICEBrowser ib = new ICEBrowser(s.url("/p.html"), null);
        f = TestSupport.frameWith(ib);
        Browser b = ib.getBrowser();
        waitText(b, "_top", "old");
        text[0] = "new";
        press(ib, "Reload");
        waitText(b, "_top", "new");
        // Reload must bypass the cache: the page is fetched a second time.
        assertEquals(2, s.count("/p.html"));
    }

    @Test(timeout = 30000)
    public void plainDocumentReloadFetchesAgain() throws Exception {
        String[] text = changingPage();
        // A plain Document, without the Browser around it, must also fetch again on reload.
        Document d = new Document();
        f = TestSupport.frameWith(d);
        d.gotoLocation(s.url("/p.html"));
        waitText(d, "_top", "old");
        text[0] = "new";
        d.reload();
        waitText(d, "_top", "new");
        assertEquals(2, s.count("/p.html"));
    }

    @Test(timeout = 30000)
    public void revisitComesFromTheCache() throws Exception {
        s.page("/a.html", "alpha");
        s.page("/b.html", "bravo");
        Browser b = show();
        b.gotoLocation(s.url("/a.html"));
        waitText(b, "_top", "alpha");
        b.gotoLocation(s.url("/b.html"));
        waitText(b, "_top", "bravo");
        b.goBack();
        waitText(b, "_top", "alpha");
        b.goForward();
        waitText(b, "_top", "bravo");
        // Back and Forward were both served from the cache, so each page was fetched once.
        assertEquals(1, s.count("/a.html"));
        assertEquals(1, s.count("/b.html"));
    }

    @Test(timeout = 30000)
    public void newVisitDropsForwardEntriesAndEndsDoNothing() throws Exception {
        s.page("/a.html", "alpha");
        s.page("/b.html", "bravo");
        s.page("/c.html", "charlie");
        Browser b = show();
        b.gotoLocation(s.url("/a.html"));
        waitText(b, "_top", "alpha");
        // Back with no earlier entry does nothing, and the location stays at a.html.
        b.goBack();
        assertEquals(s.url("/a.html"), b.getCurrentLocation());
        b.gotoLocation(s.url("/b.html"));
        waitText(b, "_top", "bravo");
        b.goBack();
        waitText(b, "_top", "alpha");
        // A new visit after going back drops b.html from the forward entries.
        b.gotoLocation(s.url("/c.html"));
        waitText(b, "_top", "charlie");
        // c.html is now the last entry, so Forward does nothing.
        b.goForward();
        assertEquals(s.url("/c.html"), b.getCurrentLocation());
        b.goBack();
        waitText(b, "_top", "alpha");
        b.goBack();
        assertEquals(s.url("/a.html"), b.getCurrentLocation());
        // Forward from a.html now leads to c.html, not the dropped b.html.
        b.goForward();
        waitText(b, "_top", "charlie");
    }

    @Test(timeout = 30000)
    public void newEncodingAndInterruptedPagesAreFetchedAgain() throws Exception {
        s.page("/e.html", "text/html", "caf\u00e9".getBytes("UTF-8"));
        final CountDownLatch go = new CountDownLatch(1);
        s.handle("/slow.html", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                ex.getResponseHeaders().set("Content-Type", "text/html");
                // A length of 0 tells the HttpServer to send a body of unknown length, so the
                // first part can be flushed before the rest is written.
                ex.sendResponseHeaders(200, 0);
                OutputStream os = ex.getResponseBody();
                os.write("<p>first <p>".getBytes());
                os.flush();
                try {
                    // The rest of the page is held back until the test counts the latch down or
                    // five seconds pass.
                    go.await(5, TimeUnit.SECONDS);
                    os.write("second".getBytes());
                    os.close();
                } catch (Exception e) {
                }
            }
        });
        Browser b = show();
        b.gotoLocation(s.url("/e.html"));
        waitText(b, "_top", "caf\u00e9");
        b.setEncoding("ISO-8859-1");
        waitText(b, "_top", "caf\u00c3\u00a9");
        assertEquals(2, s.count("/e.html"));

        // leaving a page while it loads must not cache the part read so far
        b.gotoLocation(s.url("/slow.html"));
        waitText(b, "_top", "first");
        // The browser leaves slow.html while its response is still open.
        b.gotoLocation(s.url("/e.html"));
        waitText(b, "_top", "caf\u00c3\u00a9");
        go.countDown();
        b.goBack();
        // Back must fetch slow.html again and show the whole text, so the count reaches 2.
        waitText(b, "_top", "first second");
        assertEquals(2, s.count("/slow.html"));
    }
}
