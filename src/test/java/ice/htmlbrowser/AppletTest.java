/*
 * Compiles small applet sources into a temp folder at class setup, serves that folder under /cb/
 * from a test HTTP server, and installs BrowserSecurityManager for every test in the class. Each
 * test opens a page with open(), which registers a listener that records each statusString change;
 * the applets report their life-cycle steps through showStatus, so waitStatus polls that record.
 * applet() finds a showing applet among the components of the current frame's DocContainer. The
 * tests cover loading from a code base and an archive, layout sizes, stopping on leaving a page,
 * showDocument targets, the sandbox, a missing class and network limits.
 */
package ice.htmlbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;
import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Applets (#9), all under BrowserSecurityManager as main installs it. The applet classes are
 * compiled into a temp folder that only the test server (and, for the file: case, a file: code
 * base) knows, so they never come from the class path.
 */
public class AppletTest {
    /**
     * Holds the sources, compiled classes, applets.jar, dot.gif and secret.txt; the /cb/ handler
     * serves files straight from here.
     */
    static File dir;
    /**
     * Its path is passed to SandboxApplet as the file parameter; only the applet loaded from the
     * file: code base is expected to read it.
     */
    static File secret;
    static TestSupport.Server server;

    static final String[] SOURCES = {
        "RunApplet", "public class RunApplet extends java.applet.Applet {\n"
        + " public java.awt.Image img;\n"
        + " public void init() { img = getImage(getCodeBase(), \"dot.gif\");\n"
        + "  showStatus(\"init \" + getParameter(\"greeting\") + \" \" + Helper.name()); }\n"
        + " public void start() { showStatus(\"start\"); }\n"
        + " public void stop() { showStatus(\"stop\"); } }\n"
        + "class Helper { static String name() { return \"helper\"; } }\n",
        "SlowApplet", "public class SlowApplet extends java.applet.Applet {\n"
        + " public void init() { showStatus(\"slow init\"); try { Thread.sleep(1000); } catch (InterruptedException e) { } }\n"
        + " public void start() { showStatus(\"slow start\"); }\n"
        + " public void stop() { showStatus(\"slow stop\"); } }\n",
        "JarApplet", "public class JarApplet extends java.applet.Applet {\n"
        + " public void init() { showStatus(\"jar init\"); } }\n",
        "DocApplet", "public class DocApplet extends java.applet.Applet {\n"
        + " public void start() { try { getAppletContext().showDocument(\n"
        + "  new java.net.URL(getDocumentBase(), \"target.html\"), \"right\"); } catch (Exception e) { } } }\n",
        "SandboxApplet", "import java.io.*;\n"
        + "public class SandboxApplet extends java.applet.Applet {\n"
        + " String loader(boolean named) { try { if (named) new ClassLoader(\"x\", null) { }; else new ClassLoader() { };\n"
        + "  return \"ok\"; } catch (SecurityException e) { return \"refused\"; } }\n"
        + " public void init() {\n"
        + "  if (getParameter(\"exit\") != null)\n"
        + "   try { System.exit(3); } catch (SecurityException e) { showStatus(\"exit refused\"); }\n"
        + "  showStatus(\"loaders \" + loader(false) + \" \" + loader(true));\n"
        + "  try { BufferedReader in = new BufferedReader(new FileReader(getParameter(\"file\")));\n"
        + "   showStatus(\"read \" + in.readLine()); in.close();\n"
        + "  } catch (SecurityException e) { showStatus(\"read refused\"); } catch (IOException e) { showStatus(\"read failed\"); } } }\n",
        "NetApplet", "import java.net.*;\n"
        + "public class NetApplet extends java.applet.Applet implements Runnable {\n"
        + " public void run() { try { Thread.sleep(20000); } catch (InterruptedException e) { } }\n"
        + " String connect(String host) { try { new Socket(host, getCodeBase().getPort()).close(); return \"ok\"; }\n"
        + "  catch (SecurityException e) { return \"refused\"; } catch (Exception e) { return e.toString(); } }\n"
        + " public void init() { String sm;\n"
        + "  try { System.setSecurityManager(null); sm = \"ok\"; } catch (SecurityException e) { sm = \"refused\"; }\n"
        + "  Thread t = new Thread(this); t.start(); String group = t.getThreadGroup().getName(); t.stop();\n"
        + "  showStatus(\"localhost \" + connect(\"localhost\") + \", 127.0.0.2 \" + connect(\"127.0.0.2\")\n"
        + "   + \", setSecurityManager \" + sm + \", \" + group); } }\n",
    };

    @BeforeClass
    public static void setUp() throws Exception {
        dir = Files.createTempDirectory("applets").toFile();
        List<String> args = new ArrayList<String>();
        args.add("-d");
        args.add(dir.getPath());
        // Writes each source as NAME.java and adds it to one javac call; i steps by 2 because name
        // and text alternate.
        for (int i = 0; i < SOURCES.length; i += 2) {
            File src = new File(dir, SOURCES[i] + ".java");
            Files.write(src.toPath(), SOURCES[i + 1].getBytes("UTF-8"));
            args.add(src.getPath());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The compiler's output is the assertion message, so a failed compile shows the javac
        // errors instead of only a nonzero result.
        assertEquals(out.toString(), 0, ToolProvider.getSystemJavaCompiler().run(null, out, out, args.toArray(new String[0])));
        // JarApplet only in the ARCHIVE jar
        File jarApplet = new File(dir, "JarApplet.class");
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "applets.jar")));
        jar.putNextEntry(new JarEntry("JarApplet.class"));
        jar.write(Files.readAllBytes(jarApplet.toPath()));
        jar.close();
        // With the loose class file deleted, JarApplet can only come from applets.jar, which the
        // first test checks by request counts.
        jarApplet.delete();
        // A 2x3 image; the first test waits for a height of 3 to prove that getImage loaded it
        // through the code base.
        ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "gif", new File(dir, "dot.gif"));
        secret = new File(dir, "secret.txt");
        Files.write(secret.toPath(), "the secret".getBytes("UTF-8"));

        server = new TestSupport.Server();
        server.handle("/cb/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // substring(4) strips "/cb/", so /cb/applets.jar maps to dir/applets.jar; a name
                // that isn't a file here, such as Nope.class, gets a 404 with an empty body.
                File f = new File(dir, ex.getRequestURI().getPath().substring(4));
                if (f.isFile()) TestSupport.send(ex, 200, null, Files.readAllBytes(f.toPath()));
                else TestSupport.send(ex, 404, null, new byte[0]);
            }
        });
        server.page("/plain.html", "<HTML><BODY>Plain page</BODY></HTML>");
        // Installed last, so the file writes, the compile and the server start above run before
        // its checks apply.
        System.setSecurityManager(new BrowserSecurityManager());
    }

    @AfterClass
    public static void tearDown() {
        // Removes the manager so it doesn't outlive this class.
        System.setSecurityManager(null);
        server.stop();
    }

    Browser browser;
    Frame frame;
    /**
     * Synchronized because the listener appends to it while waitStatus polls it.
     */
    final List<String> status = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Registers the page and the listener before gotoLocation, so no status from the first load is
     * missed.
     */
    void open(String path, String html) throws Exception {
        server.page(path, html);
        browser = new Browser();
        browser.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("statusString")) status.add((String) e.getNewValue());
            }
        });
        frame = TestSupport.frameWith(browser);
        browser.gotoLocation(server.url(path));
    }

    void waitStatus(final String s) throws Exception {
        try {
            TestSupport.waitFor("status " + s, new Callable<Boolean>() {
                public Boolean call() { return status.contains(s); }
            });
        } catch (AssertionError e) {
            // Rethrows with every status heard so far, which shows what the applet did say.
            throw new AssertionError("no status \"" + s + "\" in " + status);
        }
    }

    List<Applet> applets() throws Exception {
        List<Applet> l = new ArrayList<Applet>();
        // Only direct children of the current frame's DocContainer are checked.
        for (Component c : TestSupport.docContainer(browser, browser.getCurrentFrame()).getComponents()) {
            if (c instanceof Applet) l.add((Applet) c);
        }
        return l;
    }

    /**
     * Waits until an applet of that class is showing, then returns the first of that class, or
     * null if none is left by then.
     */
    Applet applet(final String name) throws Exception {
        TestSupport.waitFor("applet " + name, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (Applet a : applets()) if (a.getClass().getName().equals(name) && a.isShowing()) return true;
                return false;
            }
        });
        for (Applet a : applets()) if (a.getClass().getName().equals(name)) return a;
        return null;
    }

    @Test(timeout = 30000)
    public void appletRunsFromCodeBaseAndArchive() throws Exception {
        // CODE is given with and without ".class" and CODEBASE with and without a trailing slash,
        // yet both must resolve to the same code base and so share one loader.
        open("/run.html", "<HTML><BODY>Two applets"
             + "<APPLET CODE=\"RunApplet.class\" CODEBASE=\"cb\" WIDTH=120 HEIGHT=40><PARAM NAME=greeting VALUE=\"hello\"></APPLET>"
             + "<APPLET CODE=JarApplet CODEBASE=cb/ ARCHIVE=\"applets.jar\" WIDTH=\"50%\" HEIGHT=30></APPLET></BODY></HTML>");
        waitStatus("init hello helper");
        waitStatus("start");
        waitStatus("jar init");
        final Applet run = applet("RunApplet");
        final Applet jar = applet("JarApplet");
        assertTrue(run.getClass().getClassLoader() instanceof BrowserClassLoader);
        assertSame("one loader per code base", run.getClass().getClassLoader(), jar.getClass().getClassLoader());
        // No request for the loose class and exactly one for the jar shows the archive was fetched
        // once and used.
        assertEquals(0, server.count("/cb/JarApplet.class"));
        assertEquals(1, server.count("/cb/applets.jar"));

        FrameInfo fi = browser.mainFrameInfo.findFrame(browser.getCurrentFrame());
        // WIDTH=50% resolves against the viewport less both margins, e.g. a 400 pixel viewport
        // with 8 pixel margins gives (400 - 16) / 2 = 192.
        final int half = (fi.getViewportSize().width - 2 * fi.getMarginWidth()) / 2;
        TestSupport.waitFor("applet sizes", new Callable<Boolean>() {
            public Boolean call() {
                return run.getWidth() == 120 && run.getHeight() == 40 && jar.getWidth() == half && jar.getHeight() == 30;
            }
        });
        // shown where the layout put its box
        for (final Box x : TestSupport.boxes(browser, browser.getCurrentFrame())) {
            // The box's applet field is read reflectively to find RunApplet's box; its location
            // must become the component's, and y is above 0 because the text "Two applets" comes
            // first.
            if (x instanceof BoxApplet && TestSupport.field(x, "applet") == run) {
                TestSupport.waitFor("the applet at its box", new Callable<Boolean>() {
                    public Boolean call() { return x.location().equals(run.getLocation()) && x.location().y > 0; }
                });
            }
        }
        TestSupport.waitFor("the image", new Callable<Boolean>() {
            public Boolean call() throws Exception { return ((Image) TestSupport.field(run, "img")).getHeight(null) == 3; }
        });

        // Leaving the page must call stop on the running applet.
        browser.gotoLocation(server.url("/plain.html"));
        waitStatus("stop");
        frame.dispose();
    }

    /** A page left while its applet is still being initialised: the applet is stopped once started. */
    @Test(timeout = 30000)
    public void appletLeftDuringInitIsStopped() throws Exception {
        open("/slow.html", "<HTML><BODY>Slow <APPLET CODE=SlowApplet CODEBASE=cb WIDTH=20 HEIGHT=20></APPLET></BODY></HTML>");
        // Waiting for "slow init" puts the navigation inside the one second sleep of init, so
        // start and then stop must still follow.
        waitStatus("slow init");
        browser.gotoLocation(server.url("/plain.html"));
        waitStatus("slow start");
        waitStatus("slow stop");
        frame.dispose();
    }

    @Test(timeout = 30000)
    public void showDocumentLoadsTheTargetFrame() throws Exception {
        // DocApplet's start resolves target.html against left.html's document base and asks for
        // the frame named right.
        server.page("/left.html", "<HTML><BODY>Left <APPLET CODE=DocApplet CODEBASE=cb WIDTH=20 HEIGHT=20></APPLET></BODY></HTML>");
        server.page("/target.html", "<HTML><BODY>Target page</BODY></HTML>");
        open("/frames.html", "<HTML><FRAMESET COLS=\"50%,50%\"><FRAME NAME=left SRC=\"left.html\">"
             + "<FRAME NAME=right SRC=\"plain.html\"></FRAMESET></HTML>");
        TestSupport.waitFor("the target page in the right frame", new Callable<Boolean>() {
            public Boolean call() throws Exception { return TestSupport.pageText(browser, "right").equals("Target page"); }
        });
        assertEquals("Left", TestSupport.pageText(browser, "left"));
        frame.dispose();
    }

    @Test(timeout = 30000)
    public void sandboxRefusesHttpAppletsButNotFileApplets() throws Exception {
        // Closes the APPLET tag and the page, so both sandbox pages share the same file parameter
        // and trailing text.
        String params = "<PARAM NAME=file VALUE=\"" + secret.getPath() + "\"></APPLET> page</BODY></HTML>";
        // An HTTP code base with the exit parameter: exiting, making either loader, and reading
        // the file are all refused, and the page text still shows.
        open("/sandbox.html", "<HTML><BODY>Sandbox <APPLET CODE=SandboxApplet CODEBASE=cb WIDTH=20 HEIGHT=20>"
             + "<PARAM NAME=exit VALUE=1>" + params);
        waitStatus("exit refused");
        waitStatus("loaders refused refused");
        waitStatus("read refused");
        assertEquals("Sandbox page", TestSupport.pageText(browser));

        // The code base is the folder's file: URI and there is no exit parameter, so both loaders
        // and the read are expected to succeed.
        server.page("/local.html", "<HTML><BODY>Local <APPLET CODE=SandboxApplet CODEBASE=\""
                    + dir.toURI() + "\" WIDTH=20 HEIGHT=20>" + params);
        browser.gotoLocation(server.url("/local.html"));
        waitStatus("loaders ok ok");
        waitStatus("read the secret");
        assertEquals("Local page", TestSupport.pageText(browser));
        frame.dispose();
    }

    @Test(timeout = 30000)
    public void missingClassIsReportedAndThePageShows() throws Exception {
        open("/missing.html", "<HTML><BODY><APPLET CODE=\"Nope.class\" CODEBASE=cb WIDTH=20 HEIGHT=20></APPLET>Still shown</BODY></HTML>");
        // The reported class name drops the ".class" given in CODE, and the page after the applet
        // is still laid out.
        waitStatus("load: class Nope not found");
        assertEquals("Still shown", TestSupport.pageText(browser));
        frame.dispose();
    }

    @Test(timeout = 30000)
    public void httpAppletMayReachOnlyItsOwnHostAndKeepsItsThreads() throws Exception {
        open("/net.html", "<HTML><BODY><APPLET CODE=NetApplet CODEBASE=cb WIDTH=20 HEIGHT=20></APPLET></BODY></HTML>");
        // Only the code base's own host is reachable, clearing the security manager is refused,
        // and the thread group is named "applets " plus the code base URL.
        waitStatus("localhost ok, 127.0.0.2 refused, setSecurityManager refused, applets " + server.url("/cb/"));
        frame.dispose();
    }
}
