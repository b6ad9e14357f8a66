/*
 * Shows a Browser, alone or inside an ICEBrowser, on locally served pages and checks the scroll
 * modes: the DocumentFrame's own vbar and hbar, the ScrollPane mode toggled by the Scroll button,
 * the custom-controls mode, and printing through printDoc. show attaches a listener that records
 * each scrollPosition value in events, frames the component and loads /long.html settled, so every
 * test starts on the long page. Screenshots taken at two scroll offsets are compared row by row to
 * show the content shifted. tearDown restores the static Document.defaultScrollMode, which all
 * Document instances share.
 */
package ice.htmlbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Issue #5: the scroll modes, the Scroll button and printing. */
public class ScrollTest {
    private TestSupport.Server s;
    private Frame f;
    private Browser b;
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        s = new TestSupport.Server();
        StringBuilder fill = new StringBuilder();
        // Paragraph 40 of 0..79 holds the "mid" anchor, far enough down to need scrolling.
        for (int i = 0; i < 80; i++) fill.append(i == 40 ? "<p><a name=mid>mid</a>" : "<p>line ").append(i);
        s.page("/long.html", fill.toString());
        s.page("/short.html", "short");
        // The filler has no newlines, so inside PRE it becomes one very long line, wide enough for
        // a horizontal bar.
        s.page("/wide.html", "<pre>" + fill.toString().replace("<p>", "wide") + "</pre>");
    }

    @After
    public void tearDown() {
        Document.defaultScrollMode = Document.SCROLL_DEFAULT;
        if (f != null) f.dispose();
        s.stop();
    }

    private void show(Component c, Browser br) throws Exception {
        b = br;
        // Registered before the first load, so events records every scroll from then on.
        b.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals("scrollPosition")) events.add(e.getNewValue());
        });
        f = TestSupport.frameWith(c);
        go("/long.html");
    }

    private void showBrowser() throws Exception {
        Browser br = new Browser();
        show(br, br);
    }

    private void go(String path) throws Exception {
        b.gotoLocation(s.url(path));
        LoadingTest.settle(b);
    }

    private DocumentFrame frame() throws Exception {
        return (DocumentFrame) TestSupport.field(b.mainFrameInfo, "doc");
    }

    private Scrollbar bar(String name) throws Exception {
        return (Scrollbar) TestSupport.field(frame(), name);
    }

    /** Rows y1.. of a and y2.. of b hold the same pixels. */
    private static void sameRows(BufferedImage a, int y1, BufferedImage b, int y2, int rows, int width) {
        // Stops at the first differing pixel and names it. If rows is zero or negative, nothing is
        // compared.
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < width; x++) {
                assertEquals("pixel " + x + "," + y, a.getRGB(x, y1 + y), b.getRGB(x, y2 + y));
            }
        }
    }

    private BufferedImage shotAt(int y) throws Exception {
        b.setScrollPosition(0, y);
        return TestSupport.shot(TestSupport.docContainer(b, "_top"));
    }

    @Test(timeout = 30000)
    public void scrollbarAndSetScrollPositionMoveThePage() throws Exception {
        showBrowser();
        Scrollbar v = bar("vbar");
        assertTrue(v.isVisible());
        assertFalse(bar("hbar").isVisible());
        // The bar's maximum is the document height, so its values are document pixels.
        assertEquals(b.getDocumentSize().height, v.getMaximum());
        BufferedImage top = shotAt(0);

        // the user drags the bar
        EventQueue.invokeAndWait(() -> {
            // setValue alone fires no AdjustmentEvent in AWT, so the event a drag would send is
            // dispatched by hand.
            v.setValue(300);
            v.dispatchEvent(new AdjustmentEvent(v, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 300));
        });
        TestSupport.waitFor("scrolled by the bar", () -> b.getScrollPosition().equals(new Point(0, 300)) && events.contains(new Point(0, 300)));
        BufferedImage moved = TestSupport.shot(TestSupport.docContainer(b, "_top"));
        // Rows 300 onward of the top shot must equal rows 0 onward after scrolling: the view moved
        // 300 pixels.
        sameRows(top, 300, moved, 0, b.getViewportSize().height - 300, b.getViewportSize().width);

        // A programmatic scroll must also move the bar and fire the property change.
        b.setScrollPosition(0, 700);
        assertEquals(new Point(0, 700), b.getScrollPosition());
        assertEquals(700, v.getValue());
        assertEquals(new Point(0, 700), events.get(events.size() - 1));
    }

    @Test(timeout = 30000)
    public void scrollButtonSwitchesToScrollPaneAndBack() throws Exception {
        ICEBrowser ib = new ICEBrowser();
        show(ib, ib.getBrowser());
        go("/long.html#mid");
        String text = TestSupport.pageText(b);
        LoadingTest.press(ib, "Scroll");
        // The mode changes at once; settle then waits for the page to be laid out again in the
        // pane.
        assertEquals(Document.SCROLL_SCROLLPANE, b.getScrollMode());
        LoadingTest.settle(b);
        assertEquals(text, TestSupport.pageText(b));
        assertTrue(frame().isScrollPane());
        ScrollPane pane = (ScrollPane) frame().getComponent(0);
        DocContainer dc = TestSupport.docContainer(b, "_top");
        assertTrue(pane.isAncestorOf(dc));
        // In ScrollPane mode the container is as tall as the whole document, and the pane does the
        // scrolling.
        assertEquals(b.getDocumentSize().height, dc.getHeight());
        // the page is shown again at #mid
        assertEquals(new Point(0, LoadingTest.at(b, "mid").y), b.getScrollPosition());

        LoadingTest.press(ib, "Scroll");
        assertEquals(Document.SCROLL_DEFAULT, b.getScrollMode());
        LoadingTest.settle(b);
        assertEquals(text, TestSupport.pageText(b));
        assertFalse(frame().getComponent(0) instanceof ScrollPane);
        assertTrue(bar("vbar").isVisible());
    }

    @Test(timeout = 30000)
    public void customControlsShowNoBarButScroll() throws Exception {
        showBrowser();
        b.setScrollMode(Document.SCROLL_CUSTOM_CONTROLS);
        LoadingTest.settle(b);
        // A single child means no scrollbars are added in this mode.
        assertEquals(1, frame().getComponentCount());
        BufferedImage top = shotAt(0);
        BufferedImage moved = shotAt(400);
        assertEquals(new Point(0, 400), b.getScrollPosition());
        assertEquals(new Point(0, 400), events.get(events.size() - 1));
        // Same row shift check as with the bar, at an offset of 400.
        sameRows(top, 400, moved, 0, b.getViewportSize().height - 400, b.getViewportSize().width);
    }

    @Test(timeout = 30000)
    public void printsEveryPageOfTheDocument() throws Exception {
        showBrowser();
        List<BufferedImage> pages = new ArrayList<>();
        // on the event thread, as the Print button does
        EventQueue.invokeAndWait(() -> b.printDoc(new PrintJob() {
            // Each getGraphics call starts a new white 400×300 page and records it, so pages
            // counts the pages printed.
            public Graphics getGraphics() {
                BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
                pages.add(img);
                Graphics g = img.getGraphics();
                g.setColor(Color.white);
                g.fillRect(0, 0, 400, 300);
                return g;
            }
            public Dimension getPageDimension() { return new Dimension(400, 300); }
            public int getPageResolution() { return 72; }
            public boolean lastPageFirst() { return false; }
            public void end() { }
        }));
        int h = b.getDocumentSize().height;
        // One page per 300 pixels, rounded up: a height of 1000 gives (1000 + 299) / 300 = 4
        // pages.
        assertEquals((h + 299) / 300, pages.size());
        for (int i = 0; i < pages.size(); i++) {
            // Page i must match the screen scrolled to i × 300. The last page compares only what
            // is left; at a height of 1000 that is 100 rows.
            sameRows(pages.get(i), 0, shotAt(i * 300), 0, Math.min(300, h - i * 300), 400);
        }
    }

    @Test(timeout = 30000)
    public void barsFollowTheDocument() throws Exception {
        showBrowser();
        assertTrue(bar("vbar").isVisible());
        go("/short.html");
        // The short page fits, so the vertical bar is hidden again.
        assertFalse(bar("vbar").isVisible());
        go("/wide.html");
        assertTrue(bar("hbar").isVisible());
        // The horizontal bar's maximum tracks the document width, just as the vertical bar's
        // tracks its height.
        assertEquals(b.getDocumentSize().width, bar("hbar").getMaximum());
    }
}
