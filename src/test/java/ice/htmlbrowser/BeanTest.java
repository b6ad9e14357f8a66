/*
 * Uses Document and ICEBrowser directly as beans, each put in its own frame by shown() and
 * disposed by tearDown. setUp serves a two frame frameset, its pages, a link target, a page whose
 * applet class is missing, and a page mixing plain, fixed and table text. Helpers read the
 * laid-out boxes: waitText polls a frame's page text, word finds a BoxWord by text, column reads
 * the table's first column width reflectively. Tests cover HTML fed by a caller, moving the
 * component, page source, frame names and the cache, fonts and background, link events,
 * externalizing and introspection.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.beans.*;
import java.io.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.*;

/** Document and ICEBrowser as beans (issue 11). */
public class BeanTest {
    /**
     * A frameset whose frames are named left and right; its exact text is compared with
     * getHTMLSource.
     */
    static final String FS = "<TITLE>Two</TITLE><FRAMESET COLS=\"50%,50%\"><FRAME SRC=l.html NAME=left><FRAME SRC=r.html NAME=right></FRAMESET>";
    TestSupport.Server s;
    List<Frame> frames = new ArrayList<Frame>();

    @Before
    public void setUp() throws Exception {
        s = new TestSupport.Server();
        s.page("/fs.html", FS);
        s.page("/l.html", "<A HREF=next.html>Go</A>");
        s.page("/r.html", "Right");
        s.page("/next.html", "Next");
        s.page("/app.html", "<APPLET CODE=Missing WIDTH=20 HEIGHT=20></APPLET>Applet");
        // The long word in a 30 pixel cell: with relative widths the column grows past 100, with
        // absolute widths it stays 30.
        s.page("/f.html", "<P>Plain<PRE>Fixed</PRE><TABLE CELLSPACING=0 CELLPADDING=0><TR><TD WIDTH=30>Incomprehensibilities</TABLE>");
    }

    @After
    public void tearDown() {
        for (Frame f : frames) f.dispose();
        s.stop();
    }

    <T extends Component> T shown(T c) throws Exception {
        // Returns its argument, so a component can be made, shown and used in one expression.
        frames.add(TestSupport.frameWith(c));
        return c;
    }

    static void waitText(final Document d, final String frame, final String text) throws Exception {
        TestSupport.waitFor(frame + " showing " + text, new Callable<Boolean>() {
            public Boolean call() throws Exception { return TestSupport.pageText(d, frame).equals(text); }
        });
    }

    /**
     * The first word box with exactly this text, or null while the frame isn't laid out.
     */
    static Box word(Document d, String frame, String text) throws Exception {
        for (Box b : TestSupport.boxes(d, frame))
            if (b instanceof BoxWord && ((BoxWord) b).text.equals(text)) return b;
        return null;
    }

    @Test(timeout = 30000)
    public void contentFromACaller() throws Exception {
        Document d = shown(new Document());
        d.parseHTMLString("<P>From a <B>string</B>");
        waitText(d, "_top", "From a string");
        d.parseHTMLStream(new ByteArrayInputStream("<P>From a stream".getBytes()));
        waitText(d, "_top", "From a stream");
        // Clears the page, then the three appends build one page whose words join as "Piece by
        // piece" once htmlWait is called.
        d.htmlClear();
        d.htmlAppend("<P>Piece ");
        d.htmlAppend("by ");
        d.htmlAppend("<I>piece</I>");
        d.htmlWait(true);
        waitText(d, "_top", "Piece by piece");
    }

    /** A Document with its page loaded may be moved to another container. */
    @Test(timeout = 30000)
    public void movedToAnotherContainer() throws Exception {
        final Document d = shown(new Document());
        d.gotoLocation(s.url("/r.html"));
        waitText(d, "_top", "Right");
        EventQueue.invokeAndWait(new Runnable() {
            public void run() { d.getParent().remove(d); }
        });
        shown(d);
        assertEquals("Right", TestSupport.pageText(d, "_top"));
    }

    @Test(timeout = 30000)
    public void sourceFramesAndClearCache() throws Exception {
        Document d = shown(new Document());
        d.gotoLocation(s.url("/fs.html"));
        waitText(d, "right", "Right");
        // The names come in this order: the top frame, a further top entry, then both named
        // frames.
        assertEquals(Arrays.asList("_top", "_top#0", "left", "right"), d.getFrameNames());
        BufferedReader r = new BufferedReader(d.getHTMLSource());
        assertEquals(FS, r.readLine());
        r.close();
        assertEquals(2, s.count("/fs.html"));

        Box[] applets = new Box[3];
        // r.html and app.html alternate; the first two visits give the very same BoxApplet object,
        // and after clearCache the third visit builds a new one.
        for (int i = 0; i < 3; i++) {
            if (i == 2) d.clearCache();
            d.gotoLocation(s.url("/r.html"));
            waitText(d, "_top", "Right");
            d.gotoLocation(s.url("/app.html"));
            waitText(d, "_top", "Applet");
            applets[i] = TestSupport.boxes(d, "_top").get(0);
        }
        assertTrue(applets[0] instanceof BoxApplet);
        assertSame(applets[0], applets[1]);
        assertNotSame(applets[1], applets[2]);
    }

    @Test(timeout = 30000)
    public void fontsBackgroundAndTableWidths() throws Exception {
        Color green = new Color(20, 200, 40);
        // Set before the Document is made; the pixel 20 from the bottom right corner lies in empty
        // page space and must be this green.
        Document.setDefaultBackground(green);
        final Document d = shown(new Document());
        d.gotoLocation(s.url("/f.html"));
        waitText(d, "_top", "Plain Fixed Incomprehensibilities");
        BufferedImage img = TestSupport.shot(d);
        assertEquals(green.getRGB(), img.getRGB(img.getWidth() - 20, img.getHeight() - 20));
        // Without absolute widths the long word makes the column wider than 100.
        TestSupport.waitFor("the table laid out", new Callable<Boolean>() {
            public Boolean call() throws Exception { return column(d) > 100; }
        });

        final Font prop = new Font("SansSerif", Font.PLAIN, 24);
        final Font fix = new Font("Dialog", Font.PLAIN, 20);
        d.setAbsoluteTableWidths(true);
        d.setProportionalFont(prop);
        d.setFixedFont(fix);
        assertEquals(prop, d.getProportionalFont());
        assertEquals(fix, d.getFixedFont());
        final Graphics g = img.getGraphics();
        // After the changes each word's box is as wide as its text in the new font, e.g. "Plain"
        // in 24 point SansSerif, and the column is exactly 30.
        TestSupport.waitFor("the page in the new fonts", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Box p = word(d, "_top", "Plain"), f = word(d, "_top", "Fixed");
                return p != null && f != null && p.width == g.getFontMetrics(prop).stringWidth("Plain")
                    && f.width == g.getFontMetrics(fix).stringWidth("Fixed") && column(d) == 30;
            }
        });
    }

    /** The width of the first column of the page's table, 0 before it is laid out. */
    static int column(Document d) throws Exception {
        for (Box b : TestSupport.boxes(d, "_top"))
            if (b instanceof BoxTable) return ((int[]) TestSupport.field(b, "colWidth"))[0];
        return 0;
    }

    /** Records property changes by name, and link events. */
    static class Heard extends Vector<String> implements PropertyChangeListener, MouseOverLinkListener {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        public void propertyChange(PropertyChangeEvent e) { props.put(e.getPropertyName(), e.getNewValue()); }
        public void mouseOverLinkClicked(MouseOverLinkEvent e) { add("clicked " + e.getLink()); }
        public void mouseOverLinkMoved(MouseOverLinkEvent e) { add("moved " + e.getLink()); }
        public void mouseOverLinkEntered(MouseOverLinkEvent e) { add("entered " + e.getLink()); }
        public void mouseOverLinkExited(MouseOverLinkEvent e) { add("exited " + e.getLink()); }
    }

    @Test(timeout = 30000)
    public void eventsAndListeners() throws Exception {
        final Document d = shown(new Document());
        Heard heard = new Heard();
        d.addPropertyChangeListener(heard);
        d.addMouseOverLinkListener(heard);
        d.gotoLocation(s.url("/fs.html"));
        TestSupport.waitFor("the link laid out", new Callable<Boolean>() {
            public Boolean call() throws Exception { Box b = word(d, "left", "Go"); return b != null && b.ox >= 0; }
        });
        Box go = word(d, "left", "Go");
        // Two pixels inside the link word's box so the mouse is on the link.
        int x = go.ox + 2, y = go.oy + 2;
        DocContainer dc = TestSupport.docContainer(d, "left");
        String link = s.url("/next.html");
        TestSupport.move(dc, x, y);
        assertEquals(link, d.getStatusString());
        // One more move inside gives "moved", moving far off gives "exited", and the status is
        // cleared.
        TestSupport.move(dc, x + 1, y);
        TestSupport.move(dc, 250, 400);
        assertEquals("", d.getStatusString());
        assertEquals(Arrays.asList("entered " + link, "moved " + link, "exited " + link), heard);

        // without the Document itself: no status, no navigation
        d.removeMouseOverLinkListener(heard);
        // The Document is a listener of its own links, so removing it takes away the status text
        // and the navigation on click; heard, also removed, stays at three events.
        d.removeMouseOverLinkListener(d);
        TestSupport.move(dc, x, y);
        TestSupport.click(dc, x, y);
        assertEquals("", d.getStatusString());
        assertEquals("_top", d.getCurrentFrame());
        assertEquals(3, heard.size());

        d.addMouseOverLinkListener(d);
        d.addMouseOverLinkListener(heard);
        // Clicking now navigates the left frame, heard gets "clicked" as its fourth entry, and the
        // property events name left as current frame and next.html as its location.
        TestSupport.click(dc, x, y);
        waitText(d, "left", "Next");
        assertEquals("clicked " + link, heard.get(3));
        assertEquals("left", heard.props.get("currentFrame"));
        assertEquals(link, heard.props.get("currentLocation"));
        assertTrue(heard.props.keySet().containsAll(Arrays.asList("documentTitle", "documentBase", "statusString", "parsingProgress")));
    }

    /** Writes o with writeExternal and reads it back into a new object with readExternal. */
    static Object copy(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test(timeout = 30000)
    public void savingAndRestoring() throws Exception {
        String url = s.url("/r.html");
        // Its size, name, hidden controls and location must all survive copy, and the copy loads
        // the page once shown.
        ICEBrowser a = new ICEBrowser(url, null);
        a.setSize(333, 444);
        a.setName("saved");
        a.setVisibleControl(false);
        ICEBrowser b = (ICEBrowser) copy(a);
        assertEquals(new Dimension(333, 444), b.getSize());
        assertEquals("saved", b.getName());
        assertFalse(b.isVisibleControl());
        assertEquals(url, b.getCurrentLocation());
        waitText(shown(b).getBrowser(), "_top", "Right");

        // The controls and status panels are read reflectively to check that the visibility
        // setters show and hide them.
        Component controls = (Component) TestSupport.field(b, "controls");
        Component status = (Component) TestSupport.field(b, "status");
        assertFalse(controls.isShowing());
        b.setVisibleControl(true);
        assertTrue(controls.isShowing());
        b.setVisibleStatus(false);
        assertFalse(status.isShowing());
        b.setVisibleStatus(true);
        assertTrue(status.isShowing());

        // Never shown before copying; the copy keeps the location and loads it when shown.
        Document d = new Document();
        d.gotoLocation(url);
        d.setSize(222, 111);
        d.setName("doc");
        Document d2 = (Document) copy(d);
        assertEquals(new Dimension(222, 111), d2.getSize());
        assertEquals("doc", d2.getName());
        assertEquals(url, d2.getCurrentLocation());
        waitText(shown(d2), "_top", "Right");
    }

    @Test(timeout = 30000)
    public void introspection() throws Exception {
        BeanInfo bi = Introspector.getBeanInfo(Document.class);
        Set<String> names = new HashSet<String>();
        for (PropertyDescriptor p : bi.getPropertyDescriptors()) names.add(p.getName());
        assertTrue(names.containsAll(Arrays.asList("currentFrame", "currentLocation", "documentBase", "encoding",
            "documentTitle", "statusString", "parsingProgress", "proportionalFont", "fixedFont", "scrollMode", "version", "name")));
        // currentFrame must be the default property.
        assertEquals("currentFrame", bi.getPropertyDescriptors()[bi.getDefaultPropertyIndex()].getName());
        Set<String> methods = new HashSet<String>();
        for (MethodDescriptor m : bi.getMethodDescriptors()) methods.add(m.getMethod().toString());
        // Methods are matched by Method.toString, so the exact public signature on Document is
        // checked.
        for (String m : new String[] { "htmlClear()", "htmlInterrupt()", "htmlAppend(java.lang.String,java.lang.String)", "gotoLocation(java.lang.String)" })
            assertTrue(m, methods.contains("public void ice.htmlbrowser.Document." + m));
        // Both bean infos must give an icon for each of the four kinds, ICON_COLOR_16x16 to
        // ICON_MONO_32x32.
        for (BeanInfo info : new BeanInfo[] { bi, Introspector.getBeanInfo(ICEBrowser.class) })
            for (int t = BeanInfo.ICON_COLOR_16x16; t <= BeanInfo.ICON_MONO_32x32; t++)
                assertNotNull(info.getIcon(t));
    }
}
