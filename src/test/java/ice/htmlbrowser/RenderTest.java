/*
 * Loads HTML pages from a local test server into a bare Browser and checks the resulting layout
 * boxes: their text, font numbers, colours, positions, list markers and sampled pixels. setUp
 * draws a solid 0x00c800 PNG of 40×30 and serves it as /g.png. load replaces /p.html, navigates to
 * it, waits until the page text ends with the given word and parsing is done, then returns the top
 * frame's boxes. Box internals such as font, ascent, underline and number are read by reflection,
 * so these checks depend on those field names.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Issue #3 job 1: a page served from 127.0.0.1 renders through Browser. */
public class RenderTest {
    TestSupport.Server server;
    Browser browser;
    Frame frame;
    byte[] png;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(0x00c800));
        g.fillRect(0, 0, 40, 30);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        png = out.toByteArray();
        // Served without delay. imagesTakeTheirSizeFloatAndFrameLinks also sends the same bytes
        // late through /slow.png.
        server.page("/g.png", "image/png", png);
        browser = new Browser();
        frame = TestSupport.frameWith(browser);
    }

    @After
    public void tearDown() {
        frame.dispose();
        server.stop();
    }

    List<Box> load(String html, final String last) throws Exception {
        server.page("/p.html", html);
        browser.gotoLocation(server.url("/p.html"));
        TestSupport.waitFor("page", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The word passed in is the page's last, so a page still partway through its text
                // does not pass.
                return TestSupport.pageText(browser).endsWith(last)
                    && TestSupport.docContainer(browser, "_top").isParsingDone();
            }
        });
        // A fixed pause after parsing gives layout time to finish. The boxes in the returned list
        // can still change size later, which is why the image checks wait on them.
        Thread.sleep(300);
        return TestSupport.boxes(browser, "_top");
    }

    static BoxWord word(List<Box> boxes, String text) {
        // Returns the first match in box order after trimming, since word text can carry a space.
        for (Box b : boxes)
            if (b instanceof BoxWord && ((BoxWord) b).text.trim().equals(text)) return (BoxWord) b;
        throw new AssertionError("no word " + text);
    }

    static int font(Box b) throws Exception {
        return ((Integer) TestSupport.field(b, "font")).intValue();
    }

    // the baseline a word's text is drawn on
    static int textBase(BoxWord w) throws Exception {
        // Baseline = top of the box + its ascent, so words in different fonts on one line can be
        // compared.
        return w.location().y + ((Integer) TestSupport.field(w, "ascent")).intValue();
    }

    @Test
    public void pageRenders() throws Exception {
        List<Box> boxes = load("<HTML><HEAD><TITLE>Render page</TITLE></HEAD>"
            + "<BODY BGCOLOR=\"#ffffe0\" TEXT=\"#000080\" LINK=red><FONT SIZE=5 COLOR=green>big</FONT>"
            + " <IMG SRC=/g.png> <A HREF=/x.html>link</A>"
            + "<H1>Heading</H1><P>plain <B>bold</B> <I>italic</I> <TT>fixed</TT> <U>under</U> <S>struck</S>"
            + " <BIG>bigger</BIG> <SMALL>smaller</SMALL> <FONT SIZE=\"\">same</FONT> <FONT SIZE=+>size</FONT> x<SUP>up</SUP> y<SUB>down</SUB> caf&eacute; &lt;t&gt;"
            + "<P ALIGN=CENTER>middle<PRE>a   b\n  c</PRE><UL><LI>dot</UL>"
            + "<OL START=3><LI>three<LI>four<LI VALUE=10>ten</OL><OL TYPE=i><LI>r1<LI TYPE=a>r2</OL>"
            + "<BLOCKQUOTE>quoted</BLOCKQUOTE><HR>"
            + "<TABLE BORDER=1><TR><TD>cell1<TD>cell2</TABLE></BODY></HTML>", "cell2");
        Box image = null;
        // Keeps the last BoxImage; the page has only one image.
        for (Box b : boxes) if (b instanceof BoxImage) image = b;
        final Box img = image;
        // The image size arrives after the page text, so its width is 40 only once the PNG is
        // decoded.
        TestSupport.waitFor("image size", new Callable<Boolean>() {
            public Boolean call() { return img.size().width == 40; }
        });
        Thread.sleep(300);
        assertEquals("Render page", browser.getDocumentTitle());
        // The entity becomes its own word box, so the page text shows "caf" and "é" apart, and
        // &lt;t&gt; gives three words.
        assertEquals("big link Heading plain bold italic fixed under struck bigger smaller same size x up y down"
            + " caf \u00e9 < t > middle a   b c dot three four ten r1 r2 quoted cell1 cell2",
            TestSupport.pageText(browser));

        // fonts, numbered (family * 4 + style) * 7 + size: bold style 1, italic 2, fixed family 1
        String fonts = "";
        for (String w : new String[] { "big", "Heading", "bold", "italic", "fixed", "bigger", "smaller", "a   b", "up", "same", "size" })
            fonts += font(word(boxes, w)) + " ";
        // Worked through: italic is (0*4+2)*7+2 = 16, TT is (1*4+0)*7+2 = 30, H1 is bold at size
        // 6, giving (0*4+1)*7+6 = 13. The plain size is 2; FONT SIZE=5 gives 4, BIG gives 3, and
        // SMALL and SUP give 1. An empty SIZE or a bare + leaves the size at 2.
        assertEquals("4 13 9 16 30 3 1 30 1 2 2 ", fonts);
        // colours and decorations
        assertEquals(new Color(0x000080), word(boxes, "plain").color);
        assertEquals(new Color(0x008000), word(boxes, "big").color);
        assertEquals(Color.red, word(boxes, "link").color);
        assertTrue((Boolean) TestSupport.field(word(boxes, "under"), "underline"));
        assertTrue((Boolean) TestSupport.field(word(boxes, "struck"), "strikeout"));
        // SUP is drawn above the line's text, SUB below it
        assertTrue(textBase(word(boxes, "up")) < textBase(word(boxes, "x")));
        assertTrue(textBase(word(boxes, "down")) > textBase(word(boxes, "y")));

        BoxWord plain = word(boxes, "plain"), middle = word(boxes, "middle");
        DocContainer dc = TestSupport.docContainer(browser, "_top");
        int mid = middle.location().x + middle.size().width / 2;
        // The centre of the word "middle" must be within 20 pixels of the container's centre.
        assertTrue("centred " + mid, Math.abs(mid - dc.getWidth() / 2) < 20);
        BoxWord ab = word(boxes, "a   b"), c = word(boxes, "c");
        // PRE keeps "a   b" as one word with its inner spaces. "c" goes to the next line, pushed
        // right by its two leading spaces.
        assertTrue(c.location().y > ab.location().y && c.location().x > ab.location().x);
        // The list item and the block quote are each indented at least 40 pixels past normal text.
        assertTrue(word(boxes, "dot").location().x >= plain.location().x + 40);
        assertTrue(word(boxes, "quoted").location().x >= plain.location().x + 40);
        Box c1 = word(boxes, "cell1"), c2 = word(boxes, "cell2");
        // Table cells in one row sit side by side at the same y.
        assertTrue(c2.location().x > c1.location().x && c2.location().y == c1.location().y);

        // list markers in order, numbers counting from START and VALUE
        String markers = "";
        for (Box b : boxes) {
            if (b instanceof ListInfo.BoxListItem) markers += TestSupport.field(b, "number") + " ";
            if (b instanceof BoxHorRule) assertTrue(b.size().width > 100);
        }
        // The UL item has no number, hence null. START=3 gives 3. and 4.; VALUE=10 jumps to 10.
        // TYPE=i gives i., and TYPE=a on the second item gives b.
        assertEquals("null 3. 4. 10. i. b. ", markers);

        // pixels: background, the image, the red underline of the link
        BufferedImage shot = TestSupport.shot(dc);
        // Sampled near the top right corner, where only the BODY BGCOLOR is expected.
        assertEquals(0xffffe0, shot.getRGB(dc.getWidth() - 30, 3) & 0xffffff);
        assertEquals(0x00c800, shot.getRGB(img.location().x + 20, img.location().y + 15) & 0xffffff);
        BoxWord link = word(boxes, "link");
        // One pixel below the baseline and 3 pixels in from the word's right edge lies the
        // underline, drawn in the LINK colour red.
        assertEquals(0xff0000, shot.getRGB(link.location().x + link.size().width - 3, textBase(link) + 1) & 0xffffff);
    }

    @Test
    public void wordsWrapWithSpacesBetween() throws Exception {
        StringBuilder sb = new StringBuilder("<P>");
        // Sixty words force several wrapped lines.
        for (int i = 0; i < 60; i++) sb.append("word" + i + " ");
        List<Box> boxes = load(sb.append("caf&eacute;s").toString(), "s");
        DocContainer dc = TestSupport.docContainer(browser, "_top");
        // Font number 2 is the plain default size under the numbering above.
        FontMetrics fm = dc.getFontMetrics(2);
        int left = word(boxes, "word0").location().x, lines = 0;
        BoxWord prev = null;
        for (Box b : boxes) {
            if (!(b instanceof BoxWord)) continue;
            BoxWord w = (BoxWord) b;
            assertTrue(w.location().x + w.size().width <= dc.getWidth());
            if (prev != null && w.location().y == prev.location().y) {
                // On one line each word starts exactly where the previous box ends; there is no
                // gap between boxes.
                assertEquals(prev.location().x + prev.size().width, w.location().x);
            } else {
                // a line starts at the margin, without the space before its word
                lines++;
                assertEquals(left, w.location().x);
                assertEquals(fm.stringWidth(w.text), w.size().width);
            }
            prev = w;
        }
        assertTrue(lines > 3);
        // Mid-line, a word box also covers the space before it, so word1 is as wide as "word1"
        // plus one space.
        assertEquals(fm.stringWidth("word1") + fm.charWidth(' '), word(boxes, "word1").size().width);
        // the letters after an entity join its word without a space
        assertEquals(fm.stringWidth("s"), word(boxes, "s").size().width);
    }

    @Test
    public void breaksParagraphsAndPreLeaveTheirLines() throws Exception {
        // Expected: BR advances one line height, P advances two, and the blank line inside PRE
        // adds a fixed-font line.
        List<Box> boxes = load("a<BR>b<P>c<PRE>x\n\ny</PRE>", "y");
        DocContainer dc = TestSupport.docContainer(browser, "_top");
        // 2 is the plain font and 30 the fixed font, per the numbering in pageRenders.
        int lh = dc.getFontMetrics(2).getHeight(), fix = dc.getFontMetrics(30).getHeight();
        assertEquals(lh, textBase(word(boxes, "b")) - textBase(word(boxes, "a")));
        assertEquals(2 * lh, textBase(word(boxes, "c")) - textBase(word(boxes, "b")));
        // a blank line in PRE (its first line starts with a gap in the outer font)
        assertEquals(2 * fix, textBase(word(boxes, "y")) - textBase(word(boxes, "x")), 2);
    }

    @Test
    public void imagesTakeTheirSizeFloatAndFrameLinks() throws Exception {
        // The 700 ms delay means these images' sizes are known only after their tables were first
        // laid out.
        server.handle("/slow.png", new com.sun.net.httpserver.HttpHandler() {
            public void handle(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
                try { Thread.sleep(700); } catch (InterruptedException e) { }
                TestSupport.send(ex, 200, "image/png", png);
            }
        });
        List<Box> boxes = load("<IMG SRC=/g.png>after <IMG SRC=/g.png WIDTH=80 HEIGHT=10 HSPACE=5 VSPACE=2>x"
            + "<BR><IMG SRC=/g.png ALIGN=LEFT>beside<BR CLEAR=ALL><A HREF=/y.html><IMG SRC=/g.png></A>z"
            + "<TABLE><TR><TD><IMG SRC=/slow.png><TD>right</TABLE>"
            + "<TABLE><TR><TD>wider than the image<TR><TD><IMG SRC=/slow.png?2></TABLE>end"
            + "<BR><FONT SIZE=7>Big</FONT><IMG SRC=/g.png ALIGN=TOP><BR>under", "under");
        final List<Box> imgs = new ArrayList<Box>();
        for (Box b : boxes) if (b instanceof BoxImage) imgs.add(b);
        TestSupport.waitFor("image sizes", new Callable<Boolean>() {
            public Boolean call() {
                // Indexes follow page order: 0 plain, 1 sized, 2 ALIGN=LEFT, 3 linked, 4 and 5 the
                // slow table images, 6 ALIGN=TOP. 44 for the linked image is 40 plus a 2-pixel
                // border on each side.
                return imgs.get(0).size().width == 40 && imgs.get(3).size().width == 44 && imgs.get(5).size().width == 40
                    && imgs.get(6).size().width == 40;
            }
        });
        Thread.sleep(300);
        assertEquals(30, imgs.get(0).size().height);
        // the page is laid out again once the size is known
        assertEquals(imgs.get(0).location().x + 40, word(boxes, "after").location().x);
        // 90 = 80 + 2 × HSPACE 5, and 14 = 10 + 2 × VSPACE 2.
        assertEquals(90, imgs.get(1).size().width);
        assertEquals(14, imgs.get(1).size().height);
        Box left = imgs.get(2);
        BoxWord beside = word(boxes, "beside");
        assertEquals(4, left.getAttrib());
        // The text flows to the right of the floated image, starting above the image's bottom.
        assertTrue(beside.location().x >= left.location().x + 40 && beside.location().y < left.location().y + 30);
        // BR CLEAR=ALL moves the following content below the floated image.
        assertTrue(word(boxes, "z").location().y >= left.location().y + 30);
        // a table is laid out again, its columns and its cells, for images whose size came late
        assertTrue(word(boxes, "right").location().x >= imgs.get(4).location().x + 40);
        int y5 = imgs.get(5).location().y;
        assertTrue(y5 > word(boxes, "wider").location().y && word(boxes, "end").location().y >= y5 + 30);
        // an image whose top is level with the text, beside a larger font, is below the line's
        // top: the next line starts under it
        assertTrue(word(boxes, "under").location().y >= imgs.get(6).location().y + 30);
        // a linked image has a border in the link colour
        Box linked = imgs.get(3);
        BufferedImage shot = TestSupport.shot(TestSupport.docContainer(browser, "_top"));
        // The image's left column is the link-colour border, blue with no LINK attribute. Two
        // pixels in, past the border, is the image's own green.
        assertEquals(0x0000ff, shot.getRGB(linked.location().x, linked.location().y + 10) & 0xffffff);
        assertEquals(0x00c800, shot.getRGB(linked.location().x + 2, linked.location().y + 10) & 0xffffff);
    }

}
