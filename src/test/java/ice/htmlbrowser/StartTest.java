/*
 * Builds the browser inside a BufferedFrame as the program's startup does, serving the start page
 * from a local server. The test checks that the page is requested only after the frame is shown,
 * then that the frame title, the page's words, the URL field and the current location all show the
 * start page. Each wait polls for up to ten seconds, inside the test's overall 30-second timeout.
 */
package ice.htmlbrowser;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import oracle.ewt.lwAWT.BufferedFrame;
import oracle.ewt.lwAWT.lwText.LWTextField;

import org.junit.Test;

/** Starting the program: an ICEBrowser in a BufferedFrame, as main joins them. */
public class StartTest {

    @Test(timeout = 30000)
    public void opensTheStartPageWithItsTitleAndLocation() throws Exception {
        TestSupport.Server server = new TestSupport.Server();
        server.page("/start.html", "<HTML><HEAD><TITLE>Start page</TITLE></HEAD><BODY><H1>Hello there</H1></BODY></HTML>");
        final String url = server.url("/start.html");

        final BufferedFrame f = new BufferedFrame();
        final ICEBrowser applet = new ICEBrowser(url, f);
        f.add(applet);
        // the page is held back until the window is made, so its title reaches the window
        Thread.sleep(500);
        // After half a second with no window, zero requests for the page shows that the fetch
        // waits for the window to be shown.
        assertEquals(0, server.count("/start.html"));
        f.setSize(400, 600);
        f.setVisible(true);

        TestSupport.waitFor("the frame title", new Callable<Boolean>() {
            public Boolean call() { return f.getTitle().equals("ICE Browser - [Start page]"); }
        });
        TestSupport.waitFor("the page text", new Callable<Boolean>() {
            public Boolean call() throws Exception { return TestSupport.pageText(applet.getBrowser()).equals("Hello there"); }
        });
        assertEquals(url, ((LWTextField) TestSupport.field(applet, "textURL")).getText());
        assertEquals(url, applet.getCurrentLocation());
        f.dispose();
        server.stop();
    }
}
