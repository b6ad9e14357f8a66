/*
 * Checks client-side image maps (MAP and AREA with RECT, CIRCLE, POLY, the default shape, and
 * percentage coordinates) and server-side ISMAP images in a Browser. setUp serves a 200x100 PNG
 * and one page using it twice: scaled to 400x200 with USEMAP, and inside a link with ISMAP, with
 * the MAP after both. Tests move or click the pointer over one of the two image boxes and read the
 * browser's status string or the server's request list.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Issue #8: client-side maps (MAP/AREA) and server-side maps (ISMAP). */
public class ImageMapTest {
    TestSupport.Server server;
    Browser browser;
    Frame frame;
    DocContainer dc;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        server.page("/m.png", "image/png", png.toByteArray());
        // Each map target serves a small page, so a followed link has something to load.
        for (String p : new String[] { "/rect.html", "/circle.html", "/poly.html", "/pct.html", "/ismap" })
            server.page(p, "<P>" + p);
        // the map stands after its image; percentages are of the image as shown (400x200)
        server.page("/p.html", "<IMG SRC=/m.png USEMAP=#m WIDTH=400 HEIGHT=200><BR>"
            + "<A HREF=/ismap><IMG SRC=/m.png ISMAP></A> end<MAP NAME=m>"
            + "<AREA SHAPE=RECT COORDS=\"0,0,50,50\" HREF=/rect.html>"
            + "<AREA COORDS=\"40,40,60,60\" HREF=/second.html>"
            + "<AREA SHAPE=CIRCLE COORDS=\"150,50,20\" HREF=/circle.html>"
            + "<AREA SHAPE=POLY COORDS=\"60,100,120,100,90,150\" HREF=/poly.html>"
            + "<AREA SHAPE=RECT COORDS=\"75%,75%,100%,100%\" HREF=/pct.html>"
            + "<AREA SHAPE=POLY COORDS=\"0%,90%,10%,90%,5%,100%\" HREF=/ppoly.html></MAP>");
        browser = new Browser();
        frame = TestSupport.frameWith(browser);
        browser.gotoLocation(server.url("/p.html"));
        TestSupport.waitFor("page with sized images", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                dc = TestSupport.docContainer(browser, "_top");
                // The second image is 200 wide plus a 2-pixel link border on each side, so width
                // 204 means it is laid out.
                return dc != null && dc.isParsingDone() && TestSupport.pageText(browser).equals("end")
                    && image(1).size().width == 204;
            }
        });
        Thread.sleep(300);
    }

    @After
    public void tearDown() {
        frame.dispose();
        server.stop();
    }

    BoxImage image(int n) throws Exception {
        for (Box b : TestSupport.boxes(browser, "_top"))
            if (b instanceof BoxImage && n-- == 0) return (BoxImage) b;
        return null;
    }

    // the link shown when the pointer is at x, y of the map image
    String linkAt(int x, int y) throws Exception {
        // x and y are relative to the first image's box, in pixels of the image as shown; the
        // status string holds the link URL, or is empty outside every area.
        BoxImage img = image(0);
        TestSupport.move(dc, img.location().x + x, img.location().y + y);
        return browser.getStatusString();
    }

    void awaitRequest(final String request) throws Exception {
        TestSupport.waitFor(request, new Callable<Boolean>() {
            // The request line must match one recorded entry exactly.
            public Boolean call() { return server.requests.contains(request); }
        });
    }

    @Test
    public void areasOfAClientSideMapAreLinks() throws Exception {
        assertEquals(server.url("/rect.html"), linkAt(10, 10));
        assertEquals(Cursor.HAND_CURSOR, dc.getCursor().getType());
        // (45, 45) lies in both the first RECT and the second area, and the earlier area is
        // chosen.
        assertEquals("the first area wins", server.url("/rect.html"), linkAt(45, 45));
        assertEquals(server.url("/circle.html"), linkAt(150, 50));
        // (175, 50) is 25 pixels from the circle's centre (150, 50), outside its radius of 20.
        assertEquals("outside every area", "", linkAt(175, 50));
        assertEquals(Cursor.DEFAULT_CURSOR, dc.getCursor().getType());
        // (90, 110) lies inside the triangle (60,100), (120,100), (90,150).
        assertEquals(server.url("/poly.html"), linkAt(90, 110));
        // 75%..100% of 400x200 spans x 300..400 and y 150..200, which contains (350, 175).
        assertEquals(server.url("/pct.html"), linkAt(350, 175));
        // The percentage triangle is (0,180), (40,180), (20,200), which contains (20, 195).
        assertEquals(server.url("/ppoly.html"), linkAt(20, 195));

        BoxImage img = image(0);
        // (150, 55) is 5 pixels from the circle's centre, so the click follows the circle's link.
        TestSupport.click(dc, img.location().x + 150, img.location().y + 55);
        awaitRequest("GET /circle.html");
    }

    @Test
    public void clickOnIsmapImageSendsThePoint() throws Exception {
        BoxImage img = image(1);
        // the image sits inside its 2-pixel link border
        TestSupport.click(dc, img.location().x + 2 + 10, img.location().y + 2 + 20);
        // The clicked point (10, 20) is added to the link's URL as the query "10,20".
        awaitRequest("GET /ismap?10,20");
    }
}
