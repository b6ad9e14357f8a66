/*
 * Embeds a dynamically loaded applet in a document layout box and acts as both its AppletStub and
 * AppletContext. Boxes are cached by frame name, document base, applet name and index, so a page
 * that is shown again reuses the already loaded applet. Lifecycle requests (load, init, start,
 * stop, destroy, resize, show document) become events in a queue that the handler thread drains.
 * That thread is started by init in the class loader's thread group. Loading runs on a separate
 * loader thread that the handler joins. Class loaders and stream tables are shared by all boxes
 * with the same code base.
 */
package ice.htmlbrowser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

class BoxApplet extends Box implements ActiveBox, AppletStub, AppletContext, Runnable
{
    /**
     * Maps the unseparated concatenation of frame name, document base, applet name and index to a
     * box; removeCachedApplets drops entries by the frame-plus-document-base prefix.
     */
    private static Hashtable appletBoxes = new Hashtable();
    private Thread handlerThread;
    private Thread loaderThread;
    private ThreadGroup appletThreadGroup;
    /**
     * Shared between callers and the handler thread; it is only touched inside the synchronized
     * queueEvent and getNextEvent, which use this object's monitor.
     */
    private Queue  queue=new Queue();
    /**
     * Set by stopLoading when no loader thread is running, so that the next APPLET_LOAD is
     * skipped; run clears it after every handled event.
     */
    private boolean loadAbortRequest = false;
    private AppletStatus status = new AppletStatus();
    private URL    appletCodeBase;
    private Hashtable      paramList = new Hashtable();
    private FrameInfo frame;
    private int h_space;
    private int v_space;
    private int font_idx;
    private Applet applet;
    private String[] archiveList;
    /**
     * Requested size; a negative value is a percentage of the viewport, resolved in doResize.
     */
    private int startWidth = 10, startHeight = 10;

    private String apname;
    private BrowserClassLoader loader;
    private String baseTargetFrame = "_self";

    /**
     * Event ids queued by the methods below and dispatched by the switch in run.
     */
    private static final int APPLET_DISPOSE = 0;
    private static final int APPLET_LOAD = 1;
    private static final int APPLET_INIT = 2;
    private static final int APPLET_START = 3;
    private static final int APPLET_STOP = 4;
    private static final int APPLET_DESTROY = 5;
    private static final int APPLET_QUIT = 6;
    private static final int APPLET_ERROR = 7;
    private static final int APPLET_RESIZE = 8;
    private static final int APPLET_LOADING_COMPLETED = 9;
    private static final int APPLET_SHOW_DOCUMENT = 10;

    /**
     * One class loader per code base URL; a null code base is stored under the key "mailto".
     */
    private static Hashtable classloaders = new Hashtable();

    /**
     * On a cache hit, the stored box is rebound to the new document and frame, and its existing
     * applet is registered with that document again; codeBase, width and height are then ignored.
     */
    static BoxApplet getBoxApplet(DocContainer doc, FrameInfo frame, String name, String codeBase, int width, int height, int index)
    {
	String key = frame.getName() + doc.getDocumentBase().toString() + name + index;
	BoxApplet ba = (BoxApplet) appletBoxes.get(key);
	if (ba != null)
	{
	    ba.doc = doc;
	    ba.frame = frame;
	    doc.setAWTComponent(ba, ba.applet);
	} else
	{
	    ba = new BoxApplet(doc, frame, name, codeBase, width, height);
	    appletBoxes.put(key, ba);
	}
	return ba;
    }

    /**
     * If either argument is null, the whole cache is cleared. Matching keys are collected first,
     * so the table is not changed while its keys are being enumerated.
     */
    static void removeCachedApplets(String frameName, String docbase)
    {
	if (frameName != null && docbase != null)
	{
	    String key = frameName + docbase;
	    Vector keyv = new Vector();
	    for (Enumeration el = appletBoxes.keys() ; el.hasMoreElements() ;)
	    {
		String k = (String) el.nextElement();
		if (k.startsWith(key))
		    keyv.addElement(k);
	    }
	    for (int i = 0; i < keyv.size(); i++)
	    {
		key = (String) keyv.elementAt(i);
		appletBoxes.remove(key);
	    }
	}
	else
	    appletBoxes.clear();
    }

    /**
     * Strips a ".class" or ".CLASS" suffix and resolves the code base. If the fallback URL is
     * malformed, it returns before the size is stored, leaving the 10x10 defaults.
     */
    private BoxApplet(DocContainer doc, FrameInfo frame, String apname, String codeBase, int width, int height)
    {
	super(doc);
	this.frame = frame;
	if (apname.endsWith(".class") || apname.endsWith(".CLASS"))
	    apname = apname.substring(0, apname.lastIndexOf('.'));
	this.apname = apname;

	appletCodeBase = null;
	if (codeBase != null)
	{
	    // Without a trailing slash, URLs resolved against the code base would replace its last
	    // segment instead of going inside it.
	    if (!codeBase.endsWith("/"))
		codeBase += "/";
	    try
	    {
		appletCodeBase = new URL(doc.getDocumentBase(), codeBase);
	    } catch (MalformedURLException ex)
	    {
		appletCodeBase = null;
	    }
	}
	// Fallback is the document's directory: a base ending in "/dir/page.html" is cut to "/dir/".
	if (appletCodeBase == null)
	{
	    String cb = doc.getDocumentBase().toString();
	    if (!cb.endsWith("/"))
		cb = cb.substring(0, cb.lastIndexOf("/") + 1);

	    try
	    {
		appletCodeBase = new URL(cb);
	    } catch (MalformedURLException ex)
	    {
		return;
	    }
	}
	this.startWidth = width;
	this.startHeight = height;
	doResize();
    }

    void setFont(int idx)
    {
	this.font_idx = idx;
    }


    /**
     * Runs only until INIT has been handled. It queues LOAD before INIT, and INIT reports "not
     * loaded" and does nothing if loading has not finished.
     */
    void init()
    {
	if (status.inited)	// Don't allow initialization twice
	    return;


	try
	{
	    loader = getClassLoader(getCodeBase());
	    // Thread.interrupted also clears the flag. An interrupt here cancels the setup: the box is
	    // marked disposed and no handler thread is started.
	    if (Thread.interrupted())
	    {
		status.disposed = true;
		queueEvent(APPLET_LOADING_COMPLETED);
		return;
	    }
	} catch (IOException ex)
	{
	    status.disposed = true;
	    queueEvent(APPLET_LOADING_COMPLETED);
	    return;
	}

	appletThreadGroup = loader.getThreadGroup();
	handlerThread = new Thread(appletThreadGroup, this, apname + "-handler");
	handlerThread.start();

	queueEvent(APPLET_LOAD);
	queueEvent(APPLET_INIT);
    }

    private synchronized void queueEvent(int ev)
    {
	queueEvent(new AppletEvent(ev));
    }

    /**
     * Pairs with the wait in getNextEvent; notify must be called while holding this monitor.
     */
    private synchronized void queueEvent(AppletEvent ev)
    {
	queue.push(ev);
	this.notify();	// wake up the handler thread

    }

    /**
     * Blocks until an event arrives. Once the box is disposed, the event is still removed but null
     * is returned.
     */
    private synchronized AppletEvent getNextEvent() throws InterruptedException
    {
	while (queue.empty())
	{
	    wait();
	}

	AppletEvent ev = (AppletEvent) queue.pop();
	if (status.disposed)
	    return null;

	return ev;
    }


    /**
     * Serves two threads: the loader thread runs runLoader once, and every other thread runs the
     * event loop. The loop ends when an interrupt arrives while waiting, on APPLET_QUIT, or on
     * ThreadDeath.
     */
    public void run()
    {
	if (Thread.currentThread() == loaderThread)
	{
	    runLoader();
	    return;
	}

	AppletEvent ev;
	while (true)
	{
	    try
	    {
		ev = getNextEvent();
	    } catch (InterruptedException ex)
	    {
		return;
	    }
	    try
	    {
		switch (ev.id)
		{
		    // Removal from the document happens only after APPLET_DESTROY has been handled.
		    case APPLET_DISPOSE:
			if (!status.destroyed)
			    showStatus( "Dispose: applet not destroyed.");
			else
			{
			    if (doc != null)
				doc.remove(applet);
			    status.loaded = false;
			    status.running = false;
			    status.disposed = true;
			    showStatus( "Applet disposed.");
			}
			break;

		    case APPLET_LOAD:
			if (loadAbortRequest || status.loaded)
			    break;	// already loaded or aborted

			// The loader is a separate thread joined here, so the handler blocks until loading
			// ends. The thread is published through the synchronized setter so that stopLoading
			// can interrupt it meanwhile.
			if (loaderThread == null) // Don't load twice
			{
			    setLoaderThread(new Thread(this, "applet-loader"));
			    loaderThread.start();
			    loaderThread.join();		// Wait for loader to end.
			    setLoaderThread(null);
			}
			break;

		    case APPLET_INIT:
			if (status.inited)
			    break;

			if (!status.loaded)
			{
			    showStatus("Init: applet not loaded.");
			    break;
			}
			applet.setFont(doc.getFont(font_idx));
			// Zeroing the box size makes doResize see a change and size the applet before
			// applet.init runs.
			height=0;
			width=0;
			doResize();
			applet.init();
			status.inited = true;
			showStatus( "Applet initialized");
			break;

		    case APPLET_START:
			if (!status.inited)
			    showStatus( "Start: applet <" + apname + "> not initialized.");
			else if (!status.running)
			{
			    applet.setVisible(true);
			    doResize();
			    applet.start();
			    applet.validate();
			    status.running = true;
			    showStatus("Applet started.");
			}
			break;

		    case APPLET_STOP:
			stopApplet();
			break;

		    case APPLET_DESTROY:
			// Requires only initialization, so a running applet is hidden and destroyed here
			// directly.
			if (!status.inited)
			    showStatus( "Destroy: applet not stopped.");
			else
			{
			    applet.setVisible(false);
			    applet.destroy();
			    status.running = false;
			    status.destroyed = true;
			    showStatus("Applet destroyed.");
			}
			break;

		    case APPLET_QUIT:
			// Stops the thread group of the loader shared by this code base, which is the group
			// the handler thread was started in.
			loader.getThreadGroup().stop();
			return;

		    case APPLET_RESIZE:
			if (doc != null && applet != null)
			{
			    applet.invalidate();
			    doc.doFullLayout();
			}
			break;
		    case APPLET_LOADING_COMPLETED:
			showStatus("Applet Loading Completed"); 
			break;
		    case APPLET_SHOW_DOCUMENT:
			// The applet is stopped before the frame is asked to follow the URL with the requested
			// target.
			if (status.running)
			    stopApplet();
			frame.passMouseOverLink(1, ev.url.toString(), ev.targetFrame, null);
			break;
		}
	    } catch (Exception ex)
	    {
		showStatus("Applet error: " + ex);
	    } catch (ThreadDeath ex)
	    {
		// Only ThreadDeath ends the handler loop; after another failure, shown in the status line
		// when it is an Exception, the next event is handled.
		break;
	    } catch (Error er)
	    {
	    }
	    // An abort request therefore lasts only until the end of the next handled event.
	    loadAbortRequest = false;
	}
    }

    /**
     * Also sets doc to null. Afterwards getDocumentBase, getApplets and getApplet return null, and
     * DISPOSE skips removal until getBoxApplet rebinds the document.
     */
    private void stopApplet()
    {
	if (!status.running)
	{
	    showStatus( "Stop: applet not running.");
	    return;
	}
	applet.setVisible(false);
	applet.stop();
	status.running = false;
	showStatus("Applet stopped.");
	doc = null;
    }

    /**
     * Resets the disposed and destroyed flags so a box disposed earlier can load again.
     */
    private void runLoader()
    {
	if (status.loaded)
	    return;

	status.disposed = false;
	status.destroyed = false;

	try
	{
	    loader = getClassLoader(getCodeBase());
	    if (Thread.interrupted())
	    {
		status.disposed = true;
		queueEvent(APPLET_LOADING_COMPLETED);
		return;
	    }
	} catch (IOException ex)
	{
	    status.disposed = true;
	    showStatus("Error: IO Error creating ClassLoader");

	    queueEvent(APPLET_LOADING_COMPLETED);
	    return;
	}
	if (archiveList != null)
	    loader.setArchiveList(archiveList);

	if (apname == null)
	    status.disposed = true;
	else
	{
	    // Turns a path into a class name, e.g. "pkg/Demo.class" becomes "pkg.Demo".
	    if (apname.endsWith(".class"))
	    {
		apname = apname.substring(0, apname.length() - 6).replace('/', '.');
	    }
	    else if (apname.endsWith(".java"))
	    {
		apname = apname.substring(0, apname.length() - 5).replace('/', '.');
	    }
	    else
	    {
		apname = apname.substring(0, apname.length()).replace('/', '.');
	    }
	}

	try
	{
	    applet = (Applet) loader.loadClass(apname).newInstance();
	    if (Thread.interrupted())
	    {
		status.disposed = true;
		applet = null;
		showStatus("killed");
		return;
	    }
	} catch (ClassNotFoundException ex)
	{
	    status.disposed = true;
	    showStatus("load: class " + apname + " not found");
	    return;
	} catch (InstantiationException ex)
	{
	    status.disposed = true;
	    showStatus("load: " + apname + " cannot be instantiated");
	    return;
	} catch (IllegalAccessException ex)
	{
	    status.disposed = true;
	    showStatus("load: " + apname + " is not public or has no public constructor.");
	    return;
	} catch (Exception exc)
	{
	    exc.printStackTrace();
	    status.disposed = true;
	    showStatus("load: error loading " + apname);
	    return;
	} catch (ThreadDeath td)
	{
	    status.disposed = true;
	    showStatus("load: killed");
	    return;
	} catch (Error er)
	{
	    status.disposed = true;
	    showStatus("load: error: " + er.getMessage());
	    return;
	} finally
	{
	    // Runs on every exit from the try, whether success, failure or interrupt, so the status
	    // line always gets the completion message.
	    queueEvent(APPLET_LOADING_COMPLETED);                    
	}
	// Reached only after a successful instantiation: the applet gets this box as its stub and
	// stays hidden until APPLET_START.
	applet.setStub(this);
	applet.setVisible(false);
	doc.setAWTComponent(this, applet);
	status.loaded = true;
    }

    /**
     * Static and synchronized, so two boxes with the same code base cannot create separate
     * loaders.
     */
    static synchronized BrowserClassLoader getClassLoader(URL codeBase) throws IOException
    {
	Object  key = null;
	if (codeBase == null)
	    key = new String("mailto");
	else
	    key = codeBase;

	BrowserClassLoader loader = (BrowserClassLoader) classloaders.get(key);
	if (loader == null)
	{
	    loader = new BrowserClassLoader(codeBase);
	    classloaders.put(key, loader);
	}

	return loader;
    }

    /**
     * If loading is under way, the loader thread is interrupted, and runLoader checks for the
     * interrupt after getting the loader and after instantiating the applet. Otherwise the next
     * LOAD is marked to be skipped.
     */
    private synchronized void stopLoading()
    {
	if (loaderThread != null)
	{
	    showStatus("Interrupting applet loader thread: " + loaderThread);
	    loaderThread.interrupt();
	} else
	{
	    loadAbortRequest = true;
	}
    }

    private synchronized void setLoaderThread(Thread thr)
    {
	loaderThread = thr;
    }

    /**
     * Ignored once initialized. Names are upper-cased so getParameter matches them regardless of
     * case.
     */
    void addParam(String par, String val)
    {
	if (status.inited)
	    return;
	val=new String(substituteFields(val, Lex.isochars));
	paramList.put(par.toUpperCase(), val);
    }

    /**
     * The key is everything between an '&' and the next ';'. If fields maps key x to the Integer
     * 65, then "a&x;b" becomes "aAb". Unknown keys stay as "&key;", and an '&' with no later ';'
     * copies the rest unchanged.
     */
    private StringBuffer substituteFields(String val, Hashtable fields)
    {
	StringBuffer sb = new StringBuffer(1200);
	for (int p1=0;p1<val.length();)
	{
	    int p0 = val.indexOf('&', p1);
	    int p2;
	    if (p0 == -1 || (p2 = val.indexOf(';', p0)) == -1)
	    {
		sb.append(val.substring(p1));
		break;
	    }

	    sb.append(val.substring(p1, p0));
	    String key = val.substring(p0 + 1, p2);
	    Object newval = fields.get(key);
	    if (newval == null)
	    {
		sb.append('&');
		sb.append(key);
		sb.append(';');
	    }
	    else
		sb.append((char) ((Integer)newval).intValue());
	    p1 = p2+1;
	}
	return sb;
    }

    public void activeShow()
    {
	queueEvent(APPLET_START);
    }

    public void activeHide()
    {
	// on the handler thread, after the events queued before it, like activeShow's start
	queueEvent(APPLET_STOP);
    }

    public void activeInterrupt()
    {
    }


    /**
     * Both arguments are ignored; the size comes only from startWidth, startHeight and the
     * viewport.
     */
    void layout(int width, boolean compute_width)
    {
	doResize();
    }

    /**
     * Makes the first doResize resize even when the size is unchanged.
     */
    private boolean need_validate = true;
    /**
     * Guards against re-entry, so appletResize calls made during a resize return early.
     */
    private boolean in_resize = false;
    /**
     * Example: an 800x600 viewport with 8-pixel margins gives max 784x584, and a startWidth of -50
     * gives 50 * 784 / 100 = 392. The applet's minimum size raises only the size set on the box
     * and the applet, not new_w or new_h.
     */
    private void doResize()
    {
        if (in_resize)
            return;
        in_resize = true;
        int old_w, old_h;
        old_w = width;
        old_h = height;
        Dimension viewport = frame.getViewportSize();
        int max_w = viewport.width-frame.getMarginWidth()*2;
        int max_h = viewport.height-frame.getMarginHeight()*2;
        if (max_w < 1)
            max_w = 1;
        if (max_h < 1)
            max_h = 1;

        int new_w = startWidth;
        int new_h = startHeight;

        // negative sizes are percentages of the viewport
        if (new_w < 0)
            new_w = -new_w * max_w / 100;

        if (new_h < 0)
            new_h = -new_h * max_h / 100;

        if ((old_w != new_w) || (old_h != new_h) || need_validate)
        {
            need_validate = false;
            int awt_w = new_w;
            int awt_h = new_h;
            if (applet != null)
            {
                Dimension size = applet.getMinimumSize();
                if (awt_w < size.width)
                    awt_w = size.width;
                if (awt_h < size.height)
                    awt_h = size.height;
            }
            resize(awt_w, awt_h);
            if (applet != null)
            {
		applet.setSize(awt_w, awt_h);
		applet.validate();
            }
        }
        in_resize = false;
    }


    void setHSpace(int h_space)
    {
	this.h_space = h_space;
    }

    void setVSpace(int v_space)
    {
	this.v_space = v_space;
    }

    void setArchiveList(String[] al)
    {
	this.archiveList = al;
    }

    void setTargetFrame(String targetFrame)
    {
	this.baseTargetFrame = targetFrame;
    }

    //AppletStub interface======================================================
    public boolean isActive()
    {
	return status.running;
    }

    public URL getDocumentBase()
    {
	if (doc != null)
	    return doc.getDocumentBase();
	return null;
    }

    public URL getCodeBase()
    {
	return appletCodeBase;
    }

    public String getParameter(String name)
    {
	name = name.toUpperCase();
	Object val = paramList.get(name);
	if (val instanceof String)
	    return (String) val;
	else
	    return null;
    }

    /**
     * Both start sizes are overwritten unless both are percentages. The RESIZE event relays the
     * document on the handler thread.
     */
    public void appletResize(int width, int height)
    {
        if (in_resize)
            return;

        if (startWidth >= 0 || startHeight >= 0)
        {
            startWidth = width;
            startHeight = height;
        }
        Dimension size = new Dimension(width, height);
        queueEvent(new AppletEvent(APPLET_RESIZE, size));
    }

    //AppletContext interface===================================================
    public AppletContext getAppletContext()
    {
	return this;
    }



    /**
     * No audio clips are supplied; applets always get null.
     */
    public AudioClip getAudioClip(URL url)
    {
	return null;
    }

    /**
     * Null until a class loader exists. The image is also registered with the current document so
     * it is tracked there.
     */
    public Image getImage(URL url)
    {
	Image im = null;
	if (loader != null)
	{
	    im = loader.getImage(url);
	    if (doc != null)
		doc.registerImage(im);
	}
	return im;
    }

    /**
     * Scans the document's components from last to first and matches by class name, not by any
     * applet parameter.
     */
    public Applet getApplet(String name)
    {
	if (doc == null)
	    return null;
	for (int i = doc.getComponentCount(); i > 0;)
	{
	    Component comp = doc.getComponent(--i);
	    if (comp instanceof Applet && name.equals(comp.getClass().getName()))
		return (Applet) comp;
	}
	return null;
    }


    public Enumeration getApplets()
    {
	if (doc == null)
	    return null;
	Vector applets = new Vector();
	for (int i = doc.getComponentCount(); i > 0;)
	{
	    Component comp = doc.getComponent(--i);
	    if (comp instanceof Applet)
		applets.addElement(comp);
	}
	return applets.elements();
    }

    public void showDocument(URL url)
    {
	showDocument(url, baseTargetFrame);
    }

    /**
     * Queued so that the handler thread stops the applet before the frame navigates.
     */
    public void showDocument(URL url,String target)
    {
	queueEvent(new AppletEvent(APPLET_SHOW_DOCUMENT, url, target));
    }

    public void showStatus (String s)
    {
	if (frame != null)
	    frame.showStatus(s);
    }

    /**
     * Streams an applet keeps for the applets of its code base: one table per code base.
     */
    private static Hashtable streams = new Hashtable();

    /**
     * All applets with the same code base share one table, created on first use under the lock on
     * the shared map.
     */
    private Hashtable getStreams()
    {
	synchronized (streams)
	{
	    Hashtable s = (Hashtable) streams.get(appletCodeBase);
	    if (s == null)
	    {
		s = new Hashtable();
		streams.put(appletCodeBase, s);
	    }
	    return s;
	}
    }

    public void setStream(String key, InputStream stream) throws IOException
    {
	// A null stream drops the key.
	if (stream == null)
	    getStreams().remove(key);
	else
	    getStreams().put(key, stream);
    }

    /**
     * Returns null for an unknown key.
     */
    public InputStream getStream(String key)
    {
	return (InputStream) getStreams().get(key);
    }

    public Iterator getStreamKeys()
    {
	return getStreams().keySet().iterator();
    }

}
