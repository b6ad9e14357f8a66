package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.PrintJob;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import oracle.ewt.lwAWT.LWContainer;

/**
 * A container object for the HTML document browser.
 *
 * <p>** = property (bounds).<p>
 *
 * <ul>
 * <li>**currentFrame - the frame currently receiving any updates.
 * <li>**currentLocation - the URL of the document currently being shown.
 * <li>**documentBase - the URL of the current document, stripped of anchors or parameter data.
 * <li>**documentTitle - the title of the document currently being shown.
 * <li>**statusString - the status string of the document currently being shown.
 * <li>**parsingProgress - the parsing progress string of the document currently being shown.
 * <li>**proportionalFont - the font to be used for proportional text.
 * <li>**fixedFont - the font to be used for fixed-pitch text.
 * <li>**scrollMode - the preferred scroll mode for large documents.
 * <li>version - the current version of the Document Browser.
 * </ul>
 */
public class Document extends LWContainer implements Externalizable, MouseOverLinkListener {

    /**
     * The version number of the control.
     */
    public static final String theVersion = "4.03";

    public static final int SCROLL_DEFAULT = 0;
    public static final int SCROLL_SCROLLPANE = 1;
    public static final int SCROLL_CUSTOM_CONTROLS = 4;

    /**
     * A single static shared by every Document; changing it through one instance restarts only
     * that instance.
     */
    static int defaultScrollMode = SCROLL_DEFAULT;

    private static Color defaultBackgroundColor = Color.white;
    static boolean firstTime = true;

    private PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private Vector mouseOverLinkListeners = new Vector();

    private FontInfo fontInfo; // font info shared by all FrameInfos
    private String documentTitle = "empty";
    private String statusString = "";
    private String encoding = "";
    protected boolean locChangeFlag = false;

    static {
		// The verbose property is read only when a security manager is installed; without one,
		// verbose stays false and the banner is not printed.
		SecurityManager sm = System.getSecurityManager();
		boolean verbose = false;
		Properties props = null;
		String clsName = new String("ice.htmlbrowser.Document");

		try {
		    if (sm != null) {
				sm.checkPropertyAccess("ice.htmlbrowser.verbose");
				String str = System.getProperty("ice.htmlbrowser.verbose");
				if (str != null && str.equalsIgnoreCase("true")) {
				    verbose = true;
				} else {
				    verbose = false;
				}
		    }
		} catch (SecurityException e) {
		    System.err.println(clsName + ": cannot read ice.htmlbrowser.verbose property");
		}
		if (verbose) {
		    System.out.println("ICE Browser version " + theVersion);
		    System.out.println("(c) ICEsoft");
		}
		try {
		    if (sm != null) {
				sm.checkPropertiesAccess();
		    }
		    // The copy takes the system properties as defaults, so getProperty below sees every
		    // existing value while put only adds to the copy.
		    props = new Properties(System.getProperties());
		    // An http.agent that is already set is kept; only when it is absent is one built, e.g.
		    // "ICE Browser/4.03 (Java <java.version>; <os.name> <os.version> <os.arch>)".
		    props.put("http.agent",
			      props.getProperty("http.agent",
			       "ICE Browser/" + theVersion +
			       " (Java " + props.getProperty("java.version")
			       + "; " + props.getProperty("os.name")
			       + " " + props.getProperty("os.version")
			       + " " + props.getProperty("os.arch") + ")"));
		    System.setProperties(props);
		} catch (SecurityException e) {
		    System.err.println(clsName + ": cannot set http.agent property");
		}

		try {
		    // props stays null when checkPropertiesAccess refused access, so this step is skipped
		    // in that case.
		    if (props != null) {
			// Packages are searched in list order, so putting ice.protocols first lets its
			// handlers take precedence over those already listed.
			props.put("java.protocol.handler.pkgs",
				  "ice.protocols|" + props.getProperty("java.protocol.handler.pkgs"));
			System.setProperties(props);
		    }
		} catch (SecurityException e) {
		    System.err.println(clsName + ": cannot set java.protocol.handler.pkgs property");
		    System.err.println("This means you cannot use any ICE protocols");
		}
    }

    /**
     * Constructor.
     */
    public Document() {
		// No layout manager; doLayout gives the whole area to the main frame.
		setLayout(null);
		// The Document hears its own link events, so hovering updates statusString and clicking
		// navigates.
		addMouseOverLinkListener(this);
		fontInfo = new FontInfo();
		// The main frame is named "_top"; setCurrentFrame falls back to it when a name is not
		// found.
		mainFrameInfo = new FrameInfo(this, "_top");
		curFrameInfo = mainFrameInfo;
		setSize(300, 300);
    }

    /**
     * Clear the document, then begin loading and formatting the current URL
     */
    private void restart() {
		// Transfers stop before anything is reset.
		dispose();
		setCurrentFrame("_top");
		// The top frame's URL is read before the frame is reset and cleared, so the reload uses
		// the location that was showing.
		String s = getDocumentBaseString();
		curFrameInfo.restart();
		htmlClear();
		htmlAppend(s, null);
    }

    /**
     * Clean up the document: stop transfers, release memory for images.
     */
    public void dispose() {
		mainFrameInfo.dispose();
    }

    /**
     * Finalizer: dispose() when object is disposed.
     */
    public void finalize() {
		// Can run on the finalizer thread rather than the event thread.
		dispose();
    }

    /**
     * Gets a Reader for the document data.
     *
     * @return the Reader, if there is any document, otherwise null.
     */
    public Reader getHTMLSource() {
	// Reopens the URL and re-reads it; this is not the parsed buffer. Any failure returns null,
	// and the caller must close the Reader.
	URL url = getDocumentBase();
	if (url != null) {
	    try {
		// Decodes with the platform default charset, not the encoding property.
		return new InputStreamReader(url.openStream());
	    } catch (Exception _e) { // ignore
	    }
	}
	return null;
    }

    /**
     * List frame ids and names.
     *
     * @return a Vector filled in by the main frame.
     */
    public Vector getFrameNames() {
	Vector v = new Vector();
	mainFrameInfo.addNames(v);
	return v;
    }
    
    /**
     * Get the version of the Document Browser.
     *
     * @return a version number
     */
    public String getVersion() {
		return theVersion;
    }
    
    /**
     * Does nothing; the version cannot be changed.
     */
    public void setVersion(String theVersion) {};

    // Properties that are only needed internally

    protected FrameInfo curFrameInfo;

    protected FrameInfo mainFrameInfo;

    /**
     * Set the default background color.
     *
     * @param color  the color to set the default background color to.
     */
    public static void setDefaultBackground(Color color) {
		defaultBackgroundColor = color;
    }

    /**
     * Get the default background color.
     *
     * @return the default background color.
     */
    public static Color getDefaultBackground() {
		return defaultBackgroundColor;
    }

    // Properties of this Container

    /**
     * Change the scrollbar mode.
     *
     * @param scrollMode whether long documents should be put into a ScrollPane (true) or scrolled (false).
     */
    public void setScrollPaneMode(boolean scrollMode) {
		// false maps to SCROLL_DEFAULT, so a SCROLL_CUSTOM_CONTROLS mode is replaced when false is
		// passed.
		setScrollMode(scrollMode ? SCROLL_SCROLLPANE : SCROLL_DEFAULT);
    }
    
    /**
     * Find out the scrollbar mode.
     *
     * @return whether long documents are put into a ScrollPane (true) or scrolled (false).
     */
    public boolean isScrollPaneMode() {
	// true only for SCROLL_SCROLLPANE; SCROLL_CUSTOM_CONTROLS reports false.
	return defaultScrollMode == SCROLL_SCROLLPANE;
    }
    
    /**
     * Change the scrolling mode. Restarts this Document if the mode changes.
     *
     * @param scrollMode one of SCROLL_DEFAULT, SCROLL_SCROLLPANE or SCROLL_CUSTOM_CONTROLS.
     */
    public void setScrollMode(int scrollMode) {
	// Restarts only on a real change, so setting the same mode again costs nothing.
	if (defaultScrollMode != scrollMode) {
	    defaultScrollMode = scrollMode;
	    restart();
	}
    }
    
    /**
     * Find out the scrolling mode.
     *
     * @return the current scrolling mode.
     */
    public int getScrollMode() {
	return defaultScrollMode;
    }
    
    /**
     * Scroll to the position.
     *
     * @param x  the x coordinate (from the left edge of the document) to scroll to
     * @param y  the y coordinate (from the top edge of the document) to scroll to
     */
    public void setScrollPosition(int x, int y) {
	curFrameInfo.setScrollPosition(x, y);
    }
    
    /**
     * Get the position of the viewport's upper left corner, in document coordinates.
     *
     * @return the x coordinate (from the left edge of the document) and the y coordinate (from the top edge of the document) of the upper left corner of
     * the current viewport.
     */
    public Point getScrollPosition() {
	return curFrameInfo.getScrollPosition();
    }

    /**
     * Get the size of the entire document.
     *
     * @return the size of the entire document.
     */
    public Dimension getDocumentSize() {
	return curFrameInfo.getDocumentSize();
    }

    /**
     * Get the size of the current viewport.
     *
     * @return the size of the current viewport.
     */
    public Dimension getViewportSize() {
	return curFrameInfo.getViewportSize();
    }

    /**
     * Set the proportional font.
     *
     * @param f the font to change to.
     */
    public void setProportionalFont(Font f) {
		// FontInfo is replaced rather than changed, keeping the other font; the restart happens
		// even when the font is unchanged.
		fontInfo = new FontInfo(f, fontInfo.getFixFont());
		restart();
    }
    
    /**
     * Find out the current proportional font.
     *
     * @return the current proportional font.
     */
    public Font getProportionalFont() {
		return fontInfo.getPropFont();
    }
    
    /**
     * Set the fixed-pitch font.
     *
     * @param f the font to change to.
     */
    public void setFixedFont(Font f) {
		fontInfo = new FontInfo(fontInfo.getPropFont(), f);
		restart();
    }
    
    /**
     * Find out the current fixed-pitch font.
     *
     * @return the current fixed-pitch font.
     */
    public Font getFixedFont() {
		return fontInfo.getFixFont();
    }
    
    /**
     * Get the parsing progress of the current frame.
     *
     * @see #getStatusString()
     */
    public String getParsingProgress() {
		return curFrameInfo.getParsingProgress();
    }

    /**
     * Does nothing; the parsing progress is read-only.
     *
     * @param parsingProgress ignored.
     * @see #getParsingProgress
     */
    public void setParsingProgress(String parsingProgress) {
    }
    
    /**
     * Get the title of the document currently being shown.
     *
     * @return the title of the document currently being shown.
     */
    public String getDocumentTitle() {
		return documentTitle;
    }

    /**
     * Set the title of the document currently being shown.
     *
     * @param title the title of the document currently being shown.
     */
    public void setDocumentTitle(String title) {
	// The old value is passed as null, so PropertyChangeSupport cannot drop repeats; this check is
	// what keeps an unchanged title from firing.
	if (documentTitle.equals(title)) {
	    return;
	}
	documentTitle = title;
	firePropertyChange("documentTitle", null, documentTitle);
    }
    
    /**
     * Get the text of the link the mouse currently points to.
     *
     * @return the text of the link the mouse currently points to
     */
    public String getStatusString() {
		return statusString;
    }
    
    /**
     * Set the text of the link the mouse currently points to.
     *
     * @param linkText the text of the link the mouse currently points to
     */
    public void setStatusString(String linkText) {
	// Same duplicate suppression as setDocumentTitle, so an exit followed by another exit fires
	// once.
	if (statusString.equals(linkText)) {
	    return;
	}
	statusString = linkText;
	firePropertyChange("statusString", null, statusString);
    }

    /**
     * Set the encoding. Restarts this Document.
     *
     * @param enc the encoding
     */
    public void setEncoding(String enc) {
		// The cache is emptied, so the new encoding is applied to fresh bytes.
		Browser.getLexCache().clear();
		// Restarts on every call, even with an unchanged encoding.
		encoding = enc;
		restart();
    }
    
    /**
     * Get the encoding.
     *
     * @return the encoding
     */
    public String getEncoding() {
		return encoding;
    }
    
    /**
     * Change frame.
     * Triggers a propertyChange if the current frame is changed.
     *
     * @param frame the new frame
     */
    public void setCurrentFrame(String frame) {
		// Same name means no change and no event.
		if (getCurrentFrame().equals(frame))
		    return;
		// An unknown name selects the main frame, and the event then reports that frame's name,
		// not the one requested.
		curFrameInfo = mainFrameInfo.findFrame(frame);
		if (curFrameInfo == null) {
		    curFrameInfo = mainFrameInfo;
		}
		firePropertyChange("currentFrame", null, getCurrentFrame());
    }
    
    /**
     * Find out the current frame.
     *
     * @return the current frame
     */
    public String getCurrentFrame() {
		return curFrameInfo.getName();
    }
    
    /**
     * Set the URL of the current frame.
     *
     * @param url  the URL of the current frame.
     */
    public void setDocumentBaseString(String url)
		throws MalformedURLException {
	curFrameInfo.setDocumentBaseString(url);
    }
    
    /**
     * Get the URL of only the current frame.
     *
     * @return    the URL of the current frame
     * @see #getCurrentLocation
     */
    public String getDocumentBaseString() {
		return curFrameInfo.getDocumentBaseString();
    }
    
    /**
     * Get the URL of only the current frame.
     *
     * @return    the URL of the current frame
     * @see #getCurrentLocation
     */
    public URL getDocumentBase() {
		return curFrameInfo.getDocumentBase();
    }

    /**
     * Set the URL of the current frame.
     * Ignored while a location change is already in progress.
     * Fires a currentLocation property change.
     *
     * @param url  the URL (anchor included) of the current frame.
     */
    public void setCurrentLocation(String url) {
	// Re-entry guard: a listener that reacts to the currentLocation event by calling this again is
	// ignored.
	if (locChangeFlag) {
	    return;
	}
	locChangeFlag = true;
	curFrameInfo.setCurrentLocation(url, null);
	firePropertyChange("currentLocation", null, getCurrentLocation());
	locChangeFlag = false;
    }
    
    /**
     * Get the current URL of the current frame.
     *
     * @return the current URL of the current frame
     * @see #setCurrentLocation
     */
    public String getCurrentLocation() {
	// Identical to the document base string of the current frame.
	return getDocumentBaseString();
    }
    
    /**
     * Go to a new URL in the top frame.
     *
     * @param url  the URL to go to.
     */
    public void gotoLocation(String url) {
		gotoLocation(url, "_top", null);
    }
    
    /**
     * Go to a new URL in the top frame.
     *
     * @param url  the <code>URL</code> to go to
     */
    public void gotoLocation(URL url) {
		gotoLocation(url.toString(), "_top", null);
    }
    
    /**
     * Go to a new URL in the given target frame.
     * Fires a currentLocation property change.
     *
     * @param url  the URL to go to.
     * @param frame the targetframe name
     * @param outputFile a filename to which to save the contents of this page.
     */
    public void gotoLocation(String url, String frame, String outputFile) {
	// The frame switch persists, so later htmlAppend and similar calls act on this frame.
	setCurrentFrame(frame);
	// Unlike setCurrentLocation, no check of the flag here: link navigation always proceeds, and a
	// nested setCurrentLocation during the event is ignored.
	locChangeFlag = true;
	curFrameInfo.setCurrentLocation(url, outputFile);
	firePropertyChange("currentLocation", null, getCurrentLocation());
	locChangeFlag = false;
    }
    
    /**
     * Reload this URL and refresh the display.
     * Does nothing if there is no current location.
     */
    public void reload() {
		// The cache is emptied, so the page is fetched again.
		Browser.getLexCache().clear();
		// Reload always targets the top frame, whatever frame was current.
		setCurrentFrame("_top");
		String currentLoc = getCurrentLocation();
		// An empty location means nothing has been loaded, so there is nothing to reload.
		if (currentLoc.length() < 1) return;
		// Cached applets for this page are dropped first so the reload recreates them.
		BoxApplet.removeCachedApplets(getCurrentFrame(),
				  currentLoc);
		htmlClear();
		htmlAppend(currentLoc, null);
    }
    
    /**
     * Clear all cached applets.
     */
    public void clearCache() {
		BoxApplet.removeCachedApplets(null, null);
    }

    /**
    * Prepare for more data.
    * Use with htmlAppend() to send new material to the formatter.
    */
    public void htmlClear() {
	curFrameInfo.htmlClear();
    }

    /**
    * Input new stuff.
    * Use this method to send more material to the current frame's formatter.
    * You may call this method as many times as you want.
    *
	* @param frag a string of html to be added to this document
    */
    public void htmlAppend(String frag) {
	curFrameInfo.htmlAppend(frag);
    }

    /**
    * Prepare to accept input and send it to the current frame's formatter.
    *
	* @param reader the reader to be used to get at the html to be added
	* @param contentType the content type to be used
    */
	public void htmlAppend(Reader reader, String contentType) {
		curFrameInfo.htmlAppend(reader, contentType);
	}

    /**
    * Prepare to accept input and send it to the current frame's formatter.
	*
	* @param source the location of the input
	* @param contentType the content type to be used
    */
    public void htmlAppend(String source, String contentType) {
		curFrameInfo.htmlAppend(source, contentType);
    }
    
    /**
    * Complete the display of the current frame.
	*
     * @param waitAll also wait until the page's images are loaded
    */
    public void htmlWait(boolean waitAll) {
	curFrameInfo.htmlWait(waitAll);
    }

    /**
     * Stop the document loading in progress immediately.
     */
    public void htmlInterrupt() {
	// Order: stop the transfer, finish the display without a prompt, then append the notice after
	// whatever had arrived.
	curFrameInfo.htmlInterrupt();
	htmlWait(false);
	htmlAppend("<HR><H3>Transfer interrupted!</H3>");
    }

    /**
     * Replace any prior contents with the specified HTML string
     *
     * @param htmlString the html to be parsed
     */
    public void parseHTMLString(String htmlString) {    
		htmlClear();
		htmlAppend(htmlString);
		htmlWait(true);
    }
    
    /**
     * Replace any prior contents with the input stream remaining
     *
     * @param htmlStream an input stream to be parsed
     */
    public void parseHTMLStream(InputStream htmlStream) {    
		htmlClear();
		// Decoded with the platform default charset; the content type is fixed to text/html.
		htmlAppend(new InputStreamReader(htmlStream), "text/html");
		htmlWait(true);
    }

    /**
     * Print the document.
     *
     * @param pjob the current print job
     */
    public void printDoc(PrintJob pjob) {
        curFrameInfo.printDoc(pjob);
    }
    
    /**
     * Switch to absolute widths for tables.
     *
     * @param flag do we want absolute rather than relative widths?
     */
    public void setAbsoluteTableWidths(boolean flag) {
        curFrameInfo.setAbsoluteTableWidths(flag);
    }
    
    // LWContainer methods

    /**
     * Prepare the display of this container.
     */
    public void doLayout() {
	// The main frame gets the full container area, starting at the origin.
	mainFrameInfo.doLayout(0, 0, getSize().width, getSize().height);
    }

    //------------------------
    // Internal methods
    //------------------------

    /**
     * Get the font info from this Document.
     */
    FontInfo getFontInfo() {
	return fontInfo;
    }

    /**
     * Set the cursor.
     *
     * @param cursor the cursor
     */
    public void setCursor(Cursor cursor) {
	super.setCursor(cursor);
	// Only the current frame gets the cursor; other frames keep theirs.
	curFrameInfo.setCursor(cursor);
    }

    //------------------------
    // Event handling
    //------------------------

    /**
     * Add a PropertyChangeListener.
     */
    public void addPropertyChangeListener(PropertyChangeListener changeListener) {
	changes.addPropertyChangeListener(changeListener);
    }
 
    /**
     * Remove a PropertyChangeListener.
     */
    public void removePropertyChangeListener(PropertyChangeListener changeListener) {
	changes.removePropertyChangeListener(changeListener);
    }

    /**
     * Fire a PropertyChangeEvent.
     */
    public void firePropertyChange(String propertyName,
                                   Object oldVal, Object newVal) {
	// Callers pass null as the old value, so every call reaches the listeners.
	changes.firePropertyChange(propertyName, oldVal, newVal);
    }

	public void mouseOverLinkEntered( MouseOverLinkEvent e ) {
		setStatusString(e.getLink());
	}
	
	public void mouseOverLinkExited( MouseOverLinkEvent e ) {
		setStatusString("");
	}

	public void mouseOverLinkMoved( MouseOverLinkEvent e ) {
	}
		
	public void mouseOverLinkClicked( MouseOverLinkEvent e ) {
		// A click navigates in the link's target frame and passes the output string as the save
		// file.
		gotoLocation(e.getLink(), e.getTargetFrame(), e.getOutputString());
	}
		
	/** 
	 * Adds the specified listener to receive mouseover link events
	 * from this Document, unless it is already registered.
	 * @param    l        the mouseover link listener.
	 * @see      MouseOverLinkListener
	 */
	public void addMouseOverLinkListener( MouseOverLinkListener l ) {
		// Duplicates are ignored. Removing the Document itself turns off its own status updates
		// and click navigation.
		if (!mouseOverLinkListeners.contains(l)) {
		    mouseOverLinkListeners.addElement( l );
		}
	}
    
	/**
	 * Removes the specified listener so that it no longer 
	 * receives mouseover link events from this Document.
	 * @param    l        the mouseover link listener.
	 * @see      MouseOverLinkListener
	 */
	public void removeMouseOverLinkListener( MouseOverLinkListener l ) {
		if (mouseOverLinkListeners.contains(l))
		    mouseOverLinkListeners.removeElement( l );
	}
	
	/**
	 * Listeners are called in registration order, the Document itself first. Ids other than 1 to 4
	 * notify no one.
	 */
	void fireMouseOverLink( MouseOverLinkEvent e ) {
		int id = e.getID();
		int n = mouseOverLinkListeners.size();
		for (int i = 0; i < n; i++) {
			MouseOverLinkListener l = (MouseOverLinkListener)mouseOverLinkListeners.elementAt(i);
			// event ids: 1 clicked, 2 moved, 3 entered, 4 exited
			switch(id) {
			case 1:	l.mouseOverLinkClicked( e ); break;
			case 2:	l.mouseOverLinkMoved( e ); break;
			case 3:	l.mouseOverLinkEntered( e ); break;
			case 4:	l.mouseOverLinkExited( e ); break;
			}
		}
	}
		
	/**
	 * Save a browser state into an ObjectOutput.
	 *
	 */		
    public void writeExternal(ObjectOutput out) throws IOException {
	// Field order is base URL string, size, name; readExternal must read them in this same order.
	// An error is logged and passed on to the caller.
	try {
	    out.writeObject(getDocumentBaseString());
	    out.writeObject(getSize());
	    out.writeObject(this.getName());
	} catch (IOException e) {
	    System.err.println("Document: cannot serialize");
	    throw e;
	}
    }

	/**
	 * Restore a browser state from an ObjectInput.
	 *
	 */		
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	String curURL = null;

	try {
	    if (curURL == null) {
		curURL = (String) in.readObject();
	    }
	    // A failure part way, passed on to the caller, leaves the earlier fields applied; for
	    // example, the size may be set while the name is not.
	    setSize((Dimension) in.readObject());
	    setName((String)in.readObject());
	    
	    // Appends to the current frame without htmlClear, so any content already there is kept.
	    htmlAppend(curURL, null);
	} catch (Exception ex) {
	    System.err.println("Document: cannot deserialize");
	    throw ex;
	}
    }

}
