package ice.htmlbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.io.*;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** Document and ICEBrowser as beans (issue 11). */
public class BeanTest {
    TestSupport.Server s;
    List<Frame> frames = new ArrayList<Frame>();

    @After
    public void tearDown() {
        for (Frame f : frames) f.dispose();
        if (s != null) s.stop();
    }

    Document shown(Document d) throws Exception {
        frames.add(TestSupport.frameWith(d));
        return d;
    }

    static void waitText(final Document d, final String frame, final String text) throws Exception {
        TestSupport.waitFor(frame + " showing " + text, new Callable<Boolean>() {
            public Boolean call() throws Exception { return TestSupport.pageText(d, frame).equals(text); }
        });
    }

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
        d.htmlClear();
        d.htmlAppend("<P>Piece ");
        d.htmlAppend("by ");
        d.htmlAppend("<I>piece</I>");
        d.htmlWait(true);
        Thread.sleep(2000); System.err.println("TEXT: " + TestSupport.pageText(d));
        waitText(d, "_top", "Piece by piece");
    }

    @Test(timeout = 30000)
    public void sourceFramesAndClearCache() throws Exception {
        s = new TestSupport.Server();
        String fs = "<FRAMESET COLS=\"50%,50%\"><FRAME SRC=a.html NAME=left><FRAME SRC=b.html NAME=right></FRAMESET>";
        s.page("/fs.html", fs);
        s.page("/a.html", "Left");
        s.page("/b.html", "Right");
        s.page("/app.html", "<APPLET CODE=Missing WIDTH=20 HEIGHT=20></APPLET>Applet");
        Document d = shown(new Document());
        d.gotoLocation(s.url("/fs.html"));
        waitText(d, "right", "Right");
        assertEquals(Arrays.asList("_top", "_top#0", "left", "right"), d.getFrameNames());
        BufferedReader r = new BufferedReader(d.getHTMLSource());
        assertEquals(fs, r.readLine());
        r.close();
        assertEquals(2, s.count("/fs.html"));

        Box[] applets = new Box[3];
        for (int i = 0; i < 3; i++) {
            if (i == 2) d.clearCache();
            d.gotoLocation(s.url("/a.html"));
            waitText(d, "_top", "Left");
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
        s = new TestSupport.Server();
        s.page("/f.html", "<P>Plain<PRE>Fixed</PRE><TABLE><TR><TD WIDTH=30>Incomprehensibilities</TD></TR></TABLE>");
        Color green = new Color(20, 200, 40);
        Document.setDefaultBackground(green);
        final Document d = shown(new Document());
        d.gotoLocation(s.url("/f.html"));
        waitText(d, "_top", "Plain Fixed Incomprehensibilities");
        assertEquals(green, TestSupport.docContainer(d, "_top").getBackground());
        BufferedImage img = TestSupport.shot(d);
        assertEquals(green.getRGB(), img.getRGB(img.getWidth() - 20, img.getHeight() - 20));
        System.err.println(TestSupport.boxes(d, "_top"));
        for (Box b : TestSupport.boxes(d, "_top")) System.err.println(b + " " + b.width);

        final Font prop = new Font("SansSerif", Font.PLAIN, 24);
        final Font fix = new Font("Dialog", Font.PLAIN, 20);
        d.setAbsoluteTableWidths(true);
        d.setProportionalFont(prop);
        d.setFixedFont(fix);
        assertEquals(prop, d.getProportionalFont());
        assertEquals(fix, d.getFixedFont());
        final java.awt.Graphics g = img.getGraphics();
        TestSupport.waitFor("the page in the new fonts", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                System.err.println(TestSupport.boxes(d, "_top") + " " + d.getProportionalFont()+ TestSupport.docContainer(d, "_top").getFont(2));
                Box p = word(d, "_top", "Plain"), f = word(d, "_top", "Fixed");
                return p != null && f != null && p.width == g.getFontMetrics(prop).stringWidth("Plain")
                    && f.width == g.getFontMetrics(fix).stringWidth("Fixed")
                    && TestSupport.boxes(d, "_top").get(2).width == 30;
            }
        });
    }
}
