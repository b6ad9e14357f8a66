/*
 * Checks that HTML forms shown in a Browser send their fields to a local test server by GET and by
 * POST, send the clicked point of an image input, restore initial values on reset, and apply the
 * field attributes. Each test serves a page through TestSupport.Server and opens it in a new
 * Browser inside a frame. It then changes AWT widgets on the event thread and presses a button by
 * dispatching an ActionEvent. The result is read once the browser shows the served "Got it" page,
 * from the last request line (and body) the server recorded. Widgets are found by type and
 * position among the DocContainer's children, so every index depends on the order of the fields in
 * the markup.
 */
package ice.htmlbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.List;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Issue #7: forms sent by GET and POST, the image button, reset, and the rules of the fields. */
public class FormTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so each test has its own request and body
     * lists.
     */
    private TestSupport.Server s;
    /**
     * Stays null until open runs, which is why tearDown checks it.
     */
    private Frame f;
    private Browser b;
    /**
     * Container of the shown page; its child components are the form's AWT widgets, set by open
     * once the page has shown.
     */
    private DocContainer dc;

    @Before
    public void setUp() throws Exception {
        s = new TestSupport.Server();
        // /result is the ACTION of every submitting form, and its text "Got it" is what sent()
        // waits for.
        s.page("/result", "<HTML><BODY>Got it</BODY></HTML>");
    }

    @After
    public void tearDown() {
        if (f != null) f.dispose();
        s.stop();
    }

    /** Shows the form page in a Browser; every page ends with the word End. */
    private void open(String html) throws Exception {
        // The trailing " End" follows every field, so page text ending in End means the whole body
        // has been shown.
        s.page("/form.html", "<HTML><BODY>" + html + " End</BODY></HTML>");
        b = new Browser();
        f = TestSupport.frameWith(b);
        b.gotoLocation(s.url("/form.html"));
        TestSupport.waitFor("the form page", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return TestSupport.pageText(b).endsWith("End");
            }
        });
        dc = TestSupport.docContainer(b, b.getCurrentFrame());
    }

    /** The n-th widget of that type on the page. */
    private <T> T w(Class<T> type, int n) {
        // n counts down only on matching components, so w(Checkbox.class, 3) returns the fourth
        // Checkbox, whether it came from a checkbox or a radio input.
        for (Component c : dc.getComponents()) {
            if (type.isInstance(c) && n-- == 0) return type.cast(c);
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + n);
    }

    private static void onEdt(Runnable r) throws Exception {
        // invokeAndWait blocks until r has run on the AWT event thread, and then TestSupport.sync
        // is called before the test goes on.
        EventQueue.invokeAndWait(r);
        TestSupport.sync();
    }

    private void press(final String label) throws Exception {
        for (final Component c : dc.getComponents()) {
            // The label must match exactly; the first Button with it is pressed, on the event
            // thread.
            if (c instanceof Button && ((Button) c).getLabel().equals(label)) {
                onEdt(new Runnable() {
                    public void run() {
                        c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label));
                    }
                });
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** The request the form sent, after the result page is shown. */
    private String sent() throws Exception {
        TestSupport.waitFor("the result page", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return TestSupport.pageText(b).equals("Got it");
            }
        });
        // Once the result page shows, the newest entry in s.requests is taken as the submission.
        return s.requests.get(s.requests.size() - 1);
    }

    @Test(timeout = 30000)
    public void getFormSendsThePairsInTheQuery() throws Exception {
        open("<FORM ACTION=\"/result\"><INPUT NAME=t VALUE=x> <INPUT NAME=e>"
            + "<INPUT TYPE=HIDDEN NAME=h VALUE=\"a b\"><INPUT TYPE=CHECKBOX NAME=c VALUE=yes>"
            + "<INPUT TYPE=CHECKBOX NAME=c2><INPUT TYPE=RADIO NAME=r VALUE=a CHECKED>"
            + "<INPUT TYPE=RADIO NAME=r VALUE=b><SELECT NAME=s><OPTION VALUE=1>One<OPTION>Two</SELECT>"
            + "<TEXTAREA NAME=ta>old</TEXTAREA><INPUT TYPE=SUBMIT NAME=go VALUE=Send>"
            + "<INPUT TYPE=SUBMIT NAME=no VALUE=Other></FORM>");
        // the widgets stand where the layout put their boxes
        for (final Box x : TestSupport.boxes(b, b.getCurrentFrame())) {
            // Waits until each submit button's component stands at the location its layout box was
            // given.
            if (x instanceof BoxInputSubmit) TestSupport.waitFor("the button at its box", new Callable<Boolean>() {
                public Boolean call() {
                    return x.location().equals(((BoxInputSubmit) x).button.getLocation());
                }
            });
        }
        onEdt(new Runnable() {
            public void run() {
                // The space and the ampersand must come out encoded, as + and %26.
                w(TextField.class, 0).setText("hello world&");
                w(Checkbox.class, 0).setState(true);
                // Checkbox 3 is the second radio (after c, c2 and radio a), so this selects r=b;
                // the assertion on Checkbox 2 checks that radio a was switched off.
                w(Checkbox.class, 3).setState(true);
                // Index 1 is the option with no VALUE, so its text "Two" is sent.
                w(Choice.class, 0).select(1);
                w(TextArea.class, 0).setText("new text");
            }
        });
        assertFalse(w(Checkbox.class, 2).getState());
        press("Send");
        // Trace: the empty field is still sent as e=, the unchecked c2 is left out, and only the
        // pressed submit adds its pair (go=Send), not no=Other.
        assertEquals("GET /result?t=hello+world%26&e=&h=a+b&c=yes&r=b&s=Two&ta=new+text&go=Send", sent());
    }

    @Test(timeout = 30000)
    public void postFormSendsThePairsAsTheBody() throws Exception {
        // The submit has no NAME, so the body carries only the text field's pair.
        open("<FORM METHOD=post ACTION=\"/result\"><INPUT NAME=t><INPUT TYPE=SUBMIT VALUE=Go></FORM>");
        onEdt(new Runnable() {
            public void run() {
                w(TextField.class, 0).setText("a=b");
            }
        });
        press("Go");
        assertEquals("POST /result", sent());
        // The = typed into the field is sent as %3D, and the request line carries no query.
        assertEquals("t=a%3Db", s.bodies.get(s.bodies.size() - 1));
    }

    @Test(timeout = 30000)
    public void imageButtonSendsThePointClicked() throws Exception {
        // A 40x30 PNG is served as image/png so that the image box can reach its full width.
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        s.page("/img.png", "image/png", png.toByteArray());
        open("<FORM ACTION=\"/result\"><INPUT TYPE=HIDDEN NAME=h VALUE=1>"
            + "<INPUT TYPE=IMAGE NAME=map SRC=\"/img.png\" WIDTH=40 HEIGHT=30></FORM>");
        BoxInputImage box = null;
        for (Box x : TestSupport.boxes(b, b.getCurrentFrame())) {
            if (x instanceof BoxInputImage) box = (BoxInputImage) x;
        }
        final BoxInputImage ib = box;
        TestSupport.waitFor("the image laid out", new Callable<Boolean>() {
            public Boolean call() {
                // A box whose x is still negative is treated as not yet placed.
                return ib.location().x >= 0 && ib.size().width >= 40;
            }
        });
        Point p = ib.location();
        // Skipping hspace and border puts the click at point (5, 7) of the image itself, which the
        // form sends as map.x and map.y after the hidden pair.
        TestSupport.click(dc, p.x + ib.hspace + ib.border + 5, p.y + ib.vspace + ib.border + 7);
        assertEquals("GET /result?h=1&map.x=5&map.y=7", sent());
    }

    @Test(timeout = 30000)
    public void resetBringsBackTheInitialValues() throws Exception {
        open("<FORM><INPUT NAME=t VALUE=x><INPUT TYPE=CHECKBOX NAME=c CHECKED>"
            + "<INPUT TYPE=RADIO NAME=r VALUE=a><INPUT TYPE=RADIO NAME=r VALUE=b>"
            + "<SELECT NAME=s SIZE=3><OPTION>A<OPTION SELECTED>B<OPTION>C</SELECT>"
            + "<TEXTAREA NAME=ta>old</TEXTAREA><INPUT TYPE=RESET></FORM>");
        // SELECT with SIZE=3 is shown as a List with three rows rather than a Choice.
        assertEquals(3, w(List.class, 0).getRows());
        onEdt(new Runnable() {
            public void run() {
                w(TextField.class, 0).setText("y");
                w(Checkbox.class, 0).setState(false);
                // Checkboxes here are c (0), radio a (1) and radio b (2), so this selects radio b.
                w(Checkbox.class, 2).setState(true);
                w(List.class, 0).select(2);
                w(TextArea.class, 0).setText("new");
            }
        });
        // The RESET input has no VALUE and is shown with the label Reset.
        press("Reset");
        assertEquals("x", w(TextField.class, 0).getText());
        assertTrue(w(Checkbox.class, 0).getState());
        assertFalse(w(Checkbox.class, 1).getState());
        // Neither radio was CHECKED in the markup, so after reset both are off again.
        assertFalse(w(Checkbox.class, 2).getState());
        // Index 1 is option B, the one marked SELECTED.
        assertEquals(1, w(List.class, 0).getSelectedIndex());
        assertEquals("old", w(TextArea.class, 0).getText());
    }

    @Test(timeout = 30000)
    public void fieldRulesAndWhatIsLeftOut() throws Exception {
        // The first form's ACTION carries ?old=1, yet the expected query is only the form's pairs.
        open("<FORM ACTION=\"/result?old=1\"><INPUT NAME=t SIZE=5 MAXLENGTH=4 VALUE=abcdef>"
            + "<INPUT TYPE=PASSWORD NAME=p VALUE=pw><INPUT TYPE=RADIO NAME=r VALUE=1 CHECKED>"
            + "<INPUT VALUE=unnamed><INPUT TYPE=SUBMIT VALUE=S1></FORM>"
            + "<FORM ACTION=\"/result\"><INPUT TYPE=RADIO NAME=r VALUE=2 CHECKED></FORM>");
        final TextField t = w(TextField.class, 0);
        // SIZE sets the columns, and MAXLENGTH=4 cuts the initial VALUE abcdef to abcd.
        assertEquals(5, t.getColumns());
        assertEquals("abcd", t.getText());
        // The PASSWORD input is the second TextField and echoes '*'.
        assertEquals('*', w(TextField.class, 1).getEchoChar());
        // the same NAME in another form is another group
        assertTrue(w(Checkbox.class, 0).getState());
        assertTrue(w(Checkbox.class, 1).getState());
        onEdt(new Runnable() {
            public void run() {
                // Text longer than MAXLENGTH is set on the event thread; the wait below checks it
                // is cut to four characters.
                t.setText("123456");
            }
        });
        TestSupport.waitFor("MAXLENGTH kept", new Callable<Boolean>() {
            public Boolean call() {
                return t.getText().equals("1234");
            }
        });
        press("S1");
        // The unnamed input and the unnamed submit add no pair, the password is sent as typed, and
        // the radio of the second form is not sent.
        assertEquals("GET /result?t=1234&p=pw&r=1", sent());
    }
}
