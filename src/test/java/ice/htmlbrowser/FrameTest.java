/*
 * Checks how a Browser shows FRAMESET pages: nested column and row sizes, frame names given or
 * generated, links aimed at named frames or _top, and the MARGINWIDTH, MARGINHEIGHT and SCROLLING
 * attributes. Each test serves the pages from a TestSupport.Server into a Browser already in a
 * frame, waits for the text of each frame with HistoryTest.waitText, and then inspects the frame
 * components through mainFrameInfo.findFrame and their private fields. Frames without a NAME are
 * addressed by generated names made of _top and child indexes joined by '#'.
 */
package ice.htmlbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Issue #6: FRAMESET pages, links into named frames, frame names, margins and SCROLLING. */
public class FrameTest {
    private TestSupport.Server s;
    private Frame f;
    private Browser b;

    @Before
    public void setUp() throws Exception {
        // its class initializer takes the AWT lock: before any window shows it cannot deadlock
        Class.forName("java.awt.event.MouseEvent");
        s = new TestSupport.Server();
        b = new Browser();
        f = TestSupport.frameWith(b);
    }

    @After
    public void tearDown() {
        f.dispose();
        s.stop();
    }

    private Component frameComponent(String name) throws Exception {
        // Reads the private field "doc" of the frame info found under this name: the component
        // that shows that frame.
        return (Component) TestSupport.field(b.mainFrameInfo.findFrame(name), "doc");
    }

    private Point firstWord(String frame) throws Exception {
        // Returns the place of the first word box in the frame's layout, or null if it has none.
        for (Box x : TestSupport.boxes(b, frame)) {
            if (x instanceof BoxWord) return x.location();
        }
        return null;
    }

    @Test(timeout = 30000)
    public void framesetShowsFramesSideBySideAtTheirSizes() throws Exception {
        // Outer columns split 30% and the rest; the inner rows are 100 pixels and the rest; the
        // third frame has no NAME.
        s.page("/fs.html", "<frameset cols=\"30%,*\"><frame name=left src=l.html>"
               + "<frameset rows=\"100,*\"><frame name=up src=u.html><frame src=d.html></frameset></frameset>");
        s.page("/l.html", "left page");
        s.page("/u.html", "upper page");
        s.page("/d.html", "lower page");
        b.gotoLocation(s.url("/fs.html"));
        HistoryTest.waitText(b, "left", "left page");
        HistoryTest.waitText(b, "up", "upper page");
        HistoryTest.waitText(b, "_top#0#0#0", "lower page");
        // The expected order interleaves framesets and frames: _top, its frameset _top#0, left,
        // the nested frameset _top#0#0, up, then the unnamed frame _top#0#0#0.
        assertEquals(Arrays.asList("_top", "_top#0", "left", "_top#0#0", "up", "_top#0#0#0"), b.getFrameNames());

        // l is the 30% column, for example 800 * 30 / 100 = 240 pixels on an 800-wide browser.
        int w = b.getWidth(), h = b.getHeight(), l = w * 30 / 100;
        assertEquals(new Rectangle(0, 0, l, h), frameComponent("left").getBounds());
        assertEquals(new Rectangle(l, 0, w - l, 100), frameComponent("up").getBounds());
        // The lower frame gets whatever height is left below the 100-pixel row.
        assertEquals(new Rectangle(l, 100, w - l, h - 100), frameComponent("_top#0#0#0").getBounds());
    }

    @Test(timeout = 30000)
    public void linksGoIntoTheirTargetFrames() throws Exception {
        s.page("/fs.html", "<frameset cols=\"50%,*\"><frame name=left src=l.html><frame name=right src=r1.html></frameset>");
        // The BASE target sends the first link into the right frame, while the second names _top.
        s.page("/l.html", "<base target=right><a href=r2.html>two</a><p><a href=x.html target=_top>whole</a>");
        s.page("/r1.html", "first");
        s.page("/r2.html", "second");
        s.page("/x.html", "top page");
        b.gotoLocation(s.url("/fs.html"));
        HistoryTest.waitText(b, "left", "two whole");
        HistoryTest.waitText(b, "right", "first");
        DocContainer left = TestSupport.docContainer(b, "left");

        // no TARGET: the BASE target
        HistoryTest.clickLink(b, "left", "two");
        HistoryTest.waitText(b, "right", "second");
        // The same container still holds the left frame, and l.html was fetched only once, so the
        // left page was not loaded again.
        assertSame(left, TestSupport.docContainer(b, "left"));
        assertEquals("two whole", TestSupport.pageText(b, "left"));
        assertEquals(1, s.count("/l.html"));

        HistoryTest.clickLink(b, "left", "whole");
        HistoryTest.waitText(b, "_top", "top page");
        // Going to _top removes the frameset, leaving one frame name and one child component.
        assertEquals(Arrays.asList("_top"), b.getFrameNames());
        assertEquals(1, b.getComponentCount());
    }

    @Test(timeout = 30000)
    public void frameMarginsAndScrolling() throws Exception {
        StringBuilder page = new StringBuilder("word");
        // Eighty-one lines make the page taller than 500 pixels, so both frames need vertical
        // scrolling.
        for (int i = 0; i < 80; i++) page.append("<br>line");
        s.page("/long.html", page.toString());
        s.page("/fs.html", "<frameset cols=\"50%,*\"><frame name=m src=long.html marginwidth=40 marginheight=30 scrolling=no>"
               + "<frame name=n src=long.html></frameset>");
        b.gotoLocation(s.url("/fs.html"));
        TestSupport.waitFor("both frames laid out", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Four names means _top, the frameset _top#0, m and n.
                return b.getFrameNames().size() == 4
                    && b.mainFrameInfo.findFrame("m").getDocumentSize().height > 500
                    && b.mainFrameInfo.findFrame("n").getDocumentSize().height > 500;
            }
        });
        TestSupport.sync();
        Point m = firstWord("m"), n = firstWord("n");
        assertEquals(40, m.x);
        // m's first word sits 20 pixels lower than n's: its MARGINHEIGHT of 30 against the default
        // of 10.
        assertEquals(30 - 10, m.y - n.y);
        // a frame without margins keeps the default ones
        assertEquals(10, n.x);

        // SCROLLING=no hides the vertical bar even though the page is long; frame n shows it.
        assertFalse(((Component) TestSupport.field(frameComponent("m"), "vbar")).isVisible());
        assertTrue(((Component) TestSupport.field(frameComponent("n"), "vbar")).isVisible());
    }
}
