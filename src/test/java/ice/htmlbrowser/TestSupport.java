/*
 * Helpers for the browser tests: an embedded HTTP server whose handlers log each request line and
 * body before replying, polling and event-queue syncing, reflective field access, and readers that
 * walk a page's boxes into words. Server.handle wraps every registered handler so that count can
 * later tally requests by path, and page builds on it to serve fixed responses. boxes and pageText
 * reach non-public fields by name through field, so they depend on those exact field names. Mouse
 * events and painting run on the event thread through invokeAndWait, so callers block until they
 * finish.
 */
package ice.htmlbrowser;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Shared test helpers: a page server on 127.0.0.1, waiting, and reading what a page shows. */
class TestSupport {

    static {
        // MouseEvent's class initializer takes the AWT lock: run it before any window exists,
        // not while the toolkit thread holds that lock making a MouseEvent of its own.
        new MouseEvent(new java.awt.Button(), MouseEvent.MOUSE_MOVED, 0, 0, 0, 0, 0, false);
    }

    /** An HTTP server on 127.0.0.1 that records the requests it receives. */
    static class Server {
        final HttpServer http;
        /**
         * Each entry is the method, a space, the raw path and any "?query", for example "GET
         * /start.html?a=1". The list is synchronized because handlers add to it on the server's
         * thread while tests read it.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());

        Server() throws Exception {
            // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 asks
            // for the system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        /**
         * The request is logged before h runs, so count sees it even if h then fails. The body is
         * read to its end here, so h finds the request body stream already used up.
         */
        void handle(String path, final HttpHandler h) {
            http.createContext(path, new HttpHandler() {
                public void handle(HttpExchange ex) throws java.io.IOException {
                    String q = ex.getRequestURI().getRawQuery();
                    requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (q == null ? "" : "?" + q));
                    // Decoded as ISO-8859-1 so that each byte becomes exactly one char.
                    bodies.add(new String(readAll(ex.getRequestBody()), "ISO-8859-1"));
                    h.handle(ex);
                }
            });
        }

        void page(String path, final String contentType, final byte[] body) {
            handle(path, new HttpHandler() {
                public void handle(HttpExchange ex) throws java.io.IOException {
                    send(ex, 200, contentType, body);
                }
            });
        }

        void page(String path, String html) throws Exception {
            page(path, "text/html", html.getBytes("UTF-8"));
        }

        /** How many requests asked for this path. */
        int count(String path) {
            // Keeps only the path part of each entry: "GET /a.html?x=1" splits to "/a.html". A
            // query never stops a match, and the whole path must be equal. Iterating a
            // synchronized list needs its lock held by hand.
            int n = 0;
            synchronized (requests) {
                for (String r : requests) {
                    if (r.split(" ")[1].split("\\?")[0].equals(path)) n++;
                }
            }
            return n;
        }

        void stop() {
            http.stop(0);
        }
    }

    static void send(HttpExchange ex, int code, String contentType, byte[] body) throws java.io.IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        // A length of -1 tells HttpServer that no body follows, while 0 would mean a chunked body
        // of unknown length. An empty body is therefore sent as -1.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Shows c in a visible 600x500 frame. */
    static Frame frameWith(final Component c) throws Exception {
        // The one-element array lets the Runnable hand the frame out, since the frame is built and
        // shown on the event thread.
        final Frame[] f = new Frame[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                f[0] = new Frame("test");
                f[0].add(c);
                f[0].setSize(600, 500);
                f[0].setVisible(true);
            }
        });
        return f[0];
    }

    static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        // Polls every 50 ms for up to 10 seconds. A null from cond counts as false, and an
        // exception from cond ends the wait at once instead of being retried.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(cond.call())) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the events posted so far have been dispatched. */
    static void sync() throws Exception {
        // The queue runs tasks in order, so this empty task runs only after everything queued
        // before it.
        EventQueue.invokeAndWait(new Runnable() { public void run() { } });
    }

    static Object field(Object o, String name) throws Exception {
        Class c = o.getClass();
        // Walks from the runtime class up through its superclasses, so fields declared in
        // superclasses are found too. The first declaring class wins, so a subclass field hides a
        // superclass field of the same name.
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    static DocContainer docContainer(Document d, String frameName) throws Exception {
        // Returns null when the frame name is unknown or the frame has no doc, and boxes then
        // returns an empty list.
        FrameInfo fi = d.mainFrameInfo.findFrame(frameName);
        if (fi == null) return null;
        Object df = field(fi, "doc");
        return df == null ? null : (DocContainer) field(df, "docContainer");
    }

    /** The boxes of a frame's page in order, table cells flattened. */
    static List<Box> boxes(Document d, String frameName) throws Exception {
        List<Box> out = new ArrayList<Box>();
        DocContainer dc = docContainer(d, frameName);
        if (dc != null) addBoxes((Box) field(dc, "boxListHead"), out);
        return out;
    }

    private static void addBoxes(Box b, List<Box> out) throws Exception {
        // Depth first: a table box comes before its cells' boxes, the cells follow in cellInfos
        // order, and the caption's boxes come last.
        for (; b != null; b = b.getNext()) {
            out.add(b);
            if (b instanceof BoxTable) {
                for (Object ci : (java.util.Vector) field(b, "cellInfos")) {
                    addBoxes((Box) field(field(ci, "cell"), "boxListHead"), out);
                }
                Object cap = field(b, "capCellInfo");
                if (cap != null) addBoxes((Box) field(field(cap, "cell"), "boxListHead"), out);
            }
        }
    }

    static String pageText(Document d, String frameName) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Box b : boxes(d, frameName)) {
            if (b instanceof BoxWord) {
                // Words are trimmed and blank ones dropped, then joined by single spaces; the
                // start page's heading gives "Hello there".
                String t = ((BoxWord) b).text.trim();
                if (t.length() == 0) continue;
                if (sb.length() > 0) sb.append(' ');
                sb.append(t);
            }
        }
        return sb.toString();
    }

    static String pageText(Document d) throws Exception {
        return pageText(d, d.getCurrentFrame());
    }

    static void click(Component c, int x, int y) throws Exception {
        // A click is a single MOUSE_RELEASED with button 1 and a click count of 1; no press and no
        // MOUSE_CLICKED event are sent.
        mouse(c, MouseEvent.MOUSE_RELEASED, x, y);
    }

    static void move(Component c, int x, int y) throws Exception {
        mouse(c, MouseEvent.MOUSE_MOVED, x, y);
    }

    /** Dispatched on the event thread, as the toolkit does, so that it does not meet a paint. */
    private static void mouse(final Component c, final int id, final int x, final int y) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // The event goes straight to c and is never posted to the queue, so it is handled
                // before invokeAndWait returns.
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    /** Paints c (and its lightweight children) into an image. */
    static BufferedImage shot(final Component c) throws Exception {
        // BufferedImage rejects a zero width or height, which a component has before it is laid
        // out, so each side is at least 1.
        final BufferedImage img = new BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()), BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                Graphics g = img.getGraphics();
                // The clip covers the whole image, so all of the component is painted.
                g.setClip(0, 0, img.getWidth(), img.getHeight());
                c.paint(g);
                g.dispose();
            }
        });
        return img;
    }
}
