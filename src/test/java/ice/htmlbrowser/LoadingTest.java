/*
 * Drives an ICEBrowser against a local HTTP test server and checks link hover and following,
 * anchor scrolling, the progress text in the status label, Stop, the typed encoding, plain text,
 * image and saved content, error pages, redirects and POST. Each test calls open, then waits on
 * the page text and on settle before it acts. settle decides that a page is finished by reading,
 * through reflection, the parser thread and the DocumentFrame's layingOut and followPosted flags.
 * The shared release latch holds back the second half of every slowPage response until a test
 * counts it down, and tearDown counts it down as well so that no handler stays parked.
 */
package ice.htmlbrowser;

import static org.junit.Assert.assertEquals;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Issue #3, jobs 2-7: links, progress, Stop, encoding, other content and errors. */
public class LoadingTest {
    private TestSupport.Server s;
    private Frame f;
    private ICEBrowser ib;
    private Browser b;
    /**
     * Has a count of one, so a single countDown frees every slowPage handler that is waiting, and
     * any later await returns at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        s = new TestSupport.Server();
    }

    @After
    public void tearDown() {
        // Released first so that a slowPage handler still parked resumes now instead of holding
        // its exchange until the 20-second timeout.
        release.countDown();
        // f stays null when open was never reached, as in a test that fails before it.
        if (f != null) f.dispose();
        s.stop();
    }

    private void open(String url) throws Exception {
        // Every test must call this before it uses b or ib; the frame stored here is the one
        // tearDown disposes.
        ib = new ICEBrowser(url, null);
        b = ib.getBrowser();
        f = TestSupport.frameWith(ib);
    }

    /** Serves head, then the rest once released; Content-Length covers both. */
    private void slowPage(String path, String head, String rest) {
        s.handle(path, ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/html");
            // The declared length covers both parts, so the client keeps reading past the first
            // part. These are String lengths, which match the byte counts only because the pages
            // here are ASCII.
            ex.sendResponseHeaders(200, head.length() + rest.length());
            OutputStream os = ex.getResponseBody();
            os.write(head.getBytes());
            // The flush pushes the head to the browser while the rest is held back, so the page
            // can render and report progress partway through.
            os.flush();
            try {
                // Waits at most 20 seconds. If the latch is never released or the wait is
                // interrupted, the rest is still written afterwards.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) { }
            os.write(rest.getBytes());
            os.close();
        });
    }

    private void waitText(String text) throws Exception {
        // The text must match exactly, so any extra or missing word keeps the wait going until the
        // test's timeout.
        TestSupport.waitFor(text, () -> TestSupport.pageText(b).equals(text));
    }

    /** Text shown and the page done (leaving a page at work stops its threads). */
    private void loaded(String text) throws Exception {
        waitText(text);
        settle(b);
    }

    /** Page parsed (parser idle), laid out and followed, before and after a sync. */
    static void settle(Document d) throws Exception {
        // quiet is checked on both sides of TestSupport.sync so that work queued from the first
        // quiet state, such as a relayout or a posted follow, is noticed. Only two quiet readings
        // in a row count as settled.
        TestSupport.waitFor("final layout", () -> {
            if (!quiet(d)) return false;
            TestSupport.sync();
            return quiet(d);
        });
    }

    private static boolean quiet(Document d) throws Exception {
        // The DocumentFrame and the parser thread are reached by field names through reflection,
        // so renaming any of those fields breaks this helper and every test that settles.
        DocumentFrame df = (DocumentFrame) TestSupport.field(d.curFrameInfo, "doc");
        Thread parser = (Thread) TestSupport.field(TestSupport.field(TestSupport.field(df, "docContainer"), "parser"), "parserThread");
        // A height of zero means nothing has been laid out yet. Parsing must also be done and the
        // parser parked waiting for input.
        if (df.getDocumentSize().height == 0 || !df.isParsingDone() || !waitsForInput(parser)) return false;
        synchronized (df) {
            return !(Boolean) TestSupport.field(df, "layingOut") && !(Boolean) TestSupport.field(df, "followPosted");
        }
    }

    /** Parked in Parser.run (not on AWT's lock in its last steps). */
    private static boolean waitsForInput(Thread parser) {
        // getStackTrace lists the newest frame first, so the loop skips JDK frames such as
        // Object.wait and decides on the innermost ice. frame. That frame must be run, and the
        // thread must be WAITING, not BLOCKED.
        for (StackTraceElement e : parser.getStackTrace()) {
            if (e.getClassName().startsWith("ice.")) return e.getMethodName().equals("run") && parser.getState() == Thread.State.WAITING;
        }
        // A thread with no ice. frame, such as one that has ended and has an empty trace, counts
        // as not waiting.
        return false;
    }

    static Point at(Document d, String word) throws Exception {
        // The first word box in box order whose trimmed text matches is taken. Callers add 2
        // pixels to its location so the point lands inside the word.
        for (Box x : TestSupport.boxes(d, d.getCurrentFrame())) {
            if (x instanceof BoxWord && ((BoxWord) x).text.trim().equals(word)) return x.location();
        }
        throw new AssertionError("no word " + word);
    }

    /** An action on the event thread, as the user's: the page paints there. */
    static void act(Component k, String command) throws Exception {
        // invokeAndWait returns only after the event has been dispatched, so whatever the action
        // does synchronously is visible to the next assertion.
        EventQueue.invokeAndWait(() -> k.dispatchEvent(new ActionEvent(k, ActionEvent.ACTION_PERFORMED, command)));
    }

    private String status() throws Exception {
        return ((Label) TestSupport.field(ib, "status")).getText();
    }

    static void press(Container c, String label) throws Exception {
        // Searches the whole component tree depth first and presses every button with that label,
        // not just the first. An AWT Button is not a Container, so it is never descended into.
        for (Component k : c.getComponents()) {
            if (k instanceof Button && label.equals(((Button) k).getLabel())) {
                act(k, label);
            } else if (k instanceof Container) {
                press((Container) k, label);
            }
        }
    }

    @Test(timeout = 30000)
    public void linksShowHandAndUrlFollowAndScrollToAnchors() throws Exception {
        StringBuilder fill = new StringBuilder();
        // Eighty filler paragraphs push the anchors far enough down that scrolling to them changes
        // the position.
        for (int i = 0; i < 80; i++) fill.append("<p>line").append(i);
        s.page("/a.html", "<a href=b.html>tob</a> <a href=#end>toend</a>" + fill + "<p><a name=end>theend</a>" + fill);
        s.page("/c.html", fill + "<p><a name=here>here</a>" + fill);
        s.page("/b.html", "bravo");
        open(s.url("/a.html"));
        settle(b);
        DocContainer dc = TestSupport.docContainer(b, "_top");
        Point p = at(b, "tob");
        TestSupport.move(dc, p.x + 2, p.y + 2);
        assertEquals(Cursor.HAND_CURSOR, dc.getCursor().getType());
        assertEquals(s.url("/b.html"), status());
        // x = 500 is taken to be past every link on that line. Leaving the link resets the cursor
        // and empties the status label.
        TestSupport.move(dc, 500, p.y + 2);
        assertEquals(Cursor.DEFAULT_CURSOR, dc.getCursor().getType());
        assertEquals("", status());

        // #end on the same page scrolls there without fetching the page again
        p = at(b, "toend");
        TestSupport.click(dc, p.x + 2, p.y + 2);
        // The scroll y equals the anchor word's y, so the anchor lands at the top of the view.
        assertEquals(at(b, "theend").y, b.getScrollPosition().y);
        assertEquals(1, s.count("/a.html"));

        // Back to the top, so that the document coordinates returned by at match the point clicked
        // on the container.
        b.setScrollPosition(0, 0);
        p = at(b, "tob");
        TestSupport.click(dc, p.x + 2, p.y + 2);
        loaded("bravo");

        // a URL with a reference scrolls there once loaded
        b.gotoLocation(s.url("/c.html#here"));
        // y > 0 rules out the unscrolled start of a fresh page, so the wait ends only after the
        // scroll to the reference.
        TestSupport.waitFor("scrolled to here", () -> TestSupport.pageText(b).contains("here")
            && b.getScrollPosition().y > 0 && b.getScrollPosition().y == at(b, "here").y);
    }

    @Test(timeout = 30000)
    public void progressShowsPercentThenParsingDone() throws Exception {
        // Each half is 400 × "w " = 800 bytes, so once the head arrives 50% of the 1600 bytes are
        // read. The pattern accepts 1% to 99% with leading spaces, so 0% and 100% do not match.
        String half = "w ".repeat(400);
        slowPage("/p.html", half, half);
        open(s.url("/p.html"));
        TestSupport.waitFor("N% read", () -> status().matches(" *[1-9][0-9]?% read"));
        release.countDown();
        TestSupport.waitFor("Parsing done", () -> status().equals("Parsing done"));
    }

    @Test(timeout = 30000)
    public void stopInterruptsSlowTransferAndThePartIsNotCached() throws Exception {
        slowPage("/slow.html", "<p>first part\n", "second part");
        s.page("/b.html", "bravo");
        open(s.url("/slow.html"));
        waitText("first part");
        // Pressed while the server still holds back the second part.
        press(ib, "Stop");
        loaded("first part Transfer interrupted!");
        // the page cut short is fetched again, not replayed from the cache
        release.countDown();
        b.gotoLocation(s.url("/b.html"));
        loaded("bravo");
        b.gotoLocation(s.url("/slow.html"));
        waitText("first part second part");
        // Two requests means the cut-short page was fetched again; one would mean the cache
        // replayed it.
        assertEquals(2, s.count("/slow.html"));
    }

    @Test(timeout = 30000)
    public void typedEncodingAppliesOnlyWithoutCharset() throws Exception {
        // In ISO-8859-1, é is the single byte 0xE9, which is not valid UTF-8 on its own. The same
        // bytes are served with no charset, with a header charset and with a meta charset.
        byte[] cafe = "caf\u00e9".getBytes("ISO-8859-1");
        s.page("/e.html", "text/html", cafe);
        s.page("/h.html", "text/html; charset=ISO-8859-1", cafe);
        s.page("/m.html", "text/html", "<meta http-equiv=Content-Type content=\"text/html; charset=ISO-8859-1\">caf\u00e9".getBytes("ISO-8859-1"));
        open(s.url("/e.html"));
        settle(b);
        TextField enc = (TextField) TestSupport.field(ib, "enc");
        enc.setText("ISO-8859-1");
        // An empty action command on the field applies the typed encoding, and the page is shown
        // again in it.
        act(enc, "");
        loaded("caf\u00e9");
        enc.setText("UTF-8");
        act(enc, "");
        // Read as UTF-8, the lone 0xE9 byte becomes the replacement character U+FFFD.
        loaded("caf\ufffd");
        b.gotoLocation(s.url("/h.html"));
        // UTF-8 is still typed in the field, yet the header's charset decides, so é is back.
        loaded("caf\u00e9");
        b.gotoLocation(s.url("/m.html"));
        waitText("caf\u00e9");
    }

    @Test(timeout = 30000)
    public void plainTextImageAndSavedContent() throws Exception {
        // Served as text/plain, the markup is shown literally rather than parsed.
        s.page("/t.txt", "text/plain", "a <b> c".getBytes());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image is all black; only its 40×30 size is checked.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        s.page("/i.png", "image/png", png.toByteArray());
        s.page("/d.bin", "application/octet-stream", "saved bytes".getBytes());
        open(s.url("/t.txt"));
        loaded("a <b> c");

        b.gotoLocation(s.url("/i.png"));
        TestSupport.waitFor("the image", () -> TestSupport.boxes(b, "_top").stream()
            .anyMatch(x -> x instanceof BoxImage && x.size().equals(new Dimension(40, 30))));
        settle(b);

        // the test picks the file as a user would
        File dir = Files.createTempDirectory("save").toFile();
        b.gotoLocation(s.url("/d.bin"));
        TestSupport.waitFor("the save dialog", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof FileDialog && w.isVisible()) {
                    Thread.sleep(300);
                    ((FileDialog) w).setDirectory(dir.getPath());
                    ((FileDialog) w).setFile("d.bin");
                    // Hiding the modal dialog ends it as a user's confirmation would, with the
                    // directory and file set just above.
                    w.setVisible(false);
                    return true;
                }
            }
            return false;
        });
        File out = new File(dir, "d.bin");
        // Checking the content as well as existence means a partly written file keeps the wait
        // going.
        TestSupport.waitFor("the saved file", () -> out.exists() && new String(Files.readAllBytes(out.toPath())).equals("saved bytes"));
    }

    @Test(timeout = 30000)
    public void refusedConnectionAndErrorStatusesShowErrorPages() throws Exception {
        ServerSocket ss = new ServerSocket(0);
        String refused = "http://127.0.0.1:" + ss.getLocalPort() + "/x.html";
        // Port 0 yields a free port. Closing the socket leaves nothing listening, so connecting
        // there is refused.
        ss.close();
        open(refused);
        TestSupport.waitFor("refused page", () -> TestSupport.pageText(b).contains(refused + " Connection refused"));
        settle(b);
        b.gotoLocation(s.url("/missing.html"));
        TestSupport.waitFor("404 page", () -> TestSupport.pageText(b).contains(s.url("/missing.html") + " URL Not Found"));
        // The 500 reply has an HTML body, but the page is expected to show the response code.
        s.handle("/broken.html", ex -> TestSupport.send(ex, 500, "text/html", "<H1>Oops</H1>".getBytes()));
        b.gotoLocation(s.url("/broken.html"));
        TestSupport.waitFor("500 page", () -> TestSupport.pageText(b).contains("response code: 500"));
    }

    @Test(timeout = 30000)
    public void redirectMovesTheBaseAndPostSendsTheBody() throws Exception {
        s.handle("/old/r.html", ex -> {
            ex.getResponseHeaders().set("Location", s.url("/new/r.html"));
            // A 302 with a Location header and an empty body.
            TestSupport.send(ex, 302, "text/html", new byte[0]);
        });
        s.page("/new/r.html", "<a href=x.html>rel</a>");
        s.handle("/form", ex -> TestSupport.send(ex, 200, "text/html",
            ("posted " + ex.getRequestHeaders().getFirst("Content-Type")).getBytes()));
        open(s.url("/old/r.html"));
        settle(b);
        // The base becomes the redirect target, so the relative x.html resolves under /new/.
        assertEquals(s.url("/new/r.html"), b.getDocumentBaseString());
        Point p = at(b, "rel");
        TestSupport.move(TestSupport.docContainer(b, "_top"), p.x + 2, p.y + 2);
        assertEquals(s.url("/new/x.html"), status());

        b.gotoLocation(s.url("/form")); // cached, and still posted
        // A plain GET carries no Content-Type, so the handler echoes null.
        loaded("posted null");
        // The third argument is sent as a urlencoded POST body; the last recorded request and body
        // prove it.
        b.gotoLocation(s.url("/form"), "_top", "a=1&b=x+y");
        waitText("posted application/x-www-form-urlencoded");
        assertEquals("POST /form", s.requests.get(s.requests.size() - 1));
        assertEquals("a=1&b=x+y", s.bodies.get(s.bodies.size() - 1));
    }
}
