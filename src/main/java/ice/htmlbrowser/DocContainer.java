/*
 * Displays an HTML document as a lightweight container: text comes from a reader or from a URL
 * loaded on a background thread, a parser turns it into boxes, and the boxes are laid out and
 * painted through a visual document with a scroll offset. Each document runs from
 * htmlBeginDocument to htmlEndDocument, and appends are only meaningful in between. The
 * parsingDone flag, with parse_lock and the vis_doc monitor, lets callers block in htmlWait until
 * parsing finishes. Mouse events are mapped into document coordinates to report link enter, move,
 * leave and click to the frame.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

import oracle.ewt.lwAWT.LWContainer;

class DocContainer extends LWContainer implements
	MouseListener, MouseMotionListener
{
	/**
	 * The pair lets htmlBeginDocument run only after an end and htmlEndDocument only after a
	 * begin, so neither runs twice in a row.
	 */
	private boolean started = false, ended = true;
	/**
	 * Set while this class changes the cursor itself, so the setCursor override can tell its own
	 * changes from a caller's.
	 */
	private boolean _internalCursor = false;
	private Thread procThread;
	private ProcessURL processor;
	private Parser	parser;
	private FontInfo fi;
	private Image backImage;
	private boolean backImageDone = false;
	/**
	 * Top-level boxes form a singly linked list through setNext/getNext, and the head and count
	 * are handed to layout.
	 */
	private Box boxListHead, boxListTail;
	private int boxListCount, boxValidCount;
	private Vector imageMaps;
	private MediaTracker tracker;
	/**
	 * Parallel vectors: the box at index i owns the AWT component at the same index, and
	 * moveComponentBoxes relies on that pairing.
	 */
	private Vector compBoxes, compComponents;
	private Box sel_box;
	private VisDocument vis_doc;
	private DocumentFrame docFrame;
	private FrameInfo frame;
	/**
	 * The requested scroll position. scrollX/scrollY hold the one actually painted, and
	 * paintInterior copies the request across.
	 */
	private int newScrollX, newScrollY;
	private int scrollX, scrollY;
	/**
	 * Holds the outer redirect targets while nested tables are open, and null stands for the
	 * top-level list.
	 */
	private Stack tables;
	private BoxTable box_table;
	private Box last_box;
	private Cursor cursorLink, cursorNormal, cursorWait, cursorDefault;
	/**
	 * htmlWait reads this outside parse_lock in its loop, so it is volatile to keep that read
	 * current.
	 */
	private	volatile boolean	parsingDone = false;
	private	Object		parse_lock = new Object();
	private Dimension   _prefSize;

	DocContainer(FrameInfo frame, DocumentFrame docFrame)
	{
		setLayout(null);
		this.frame = frame;
		this.docFrame = docFrame;
		fi = frame.getFontInfo();
		cursorLink = new Cursor(Cursor.HAND_CURSOR);
		cursorNormal = new Cursor(Cursor.DEFAULT_CURSOR);
		cursorWait = new Cursor(Cursor.WAIT_CURSOR);
		cursorDefault = cursorNormal;
		addMouseListener(this);
		addMouseMotionListener(this);
		// The container starts out with a document already begun, so the first append needs no
		// separate begin call.
		htmlBeginDocument();
	}

	void htmlBeginDocument()
	{
		if (started || !ended)
		{
			return;
		}

		started = true;
		ended = false;
		boxListHead = boxListTail = null;
		boxListCount = boxValidCount = 0;
		last_box = sel_box = null;
		backImage = null;
		imageMaps = new Vector();
		tables = new Stack();
		box_table = null;
		compBoxes = new Vector();
		compComponents = new Vector();
		tracker = new MediaTracker(this);
		newScrollX = newScrollY = scrollX = scrollY = 0;
		parser = new Parser(frame, this);
		vis_doc = new VisDocument(docFrame,
						  frame.getMarginWidth(),
						  frame.getMarginHeight());
		// Marks the new document as idle, so htmlWait returns at once until something is appended.
		setParsingDone(true, false);
	}

	void htmlEndDocument()
	{
		if (!started || ended)
		{
			return;
		}
		started = false;
		ended = true;
		if (procThread != null)
		{
			if (procThread.isAlive())
			{
				procThread.stop();
			}
			procThread = null;
		}
		// parsingDone is set before the parser is stopped, so threads blocked in htmlWait or on
		// vis_doc wake up instead of waiting on a dead document.
		vis_doc.stop();
		setParsingDone(true, false);
		if (processor != null)
		{
			// a parser waiting for the transfer's data would keep parser.stop() waiting too
			processor.interrupt();
			processor = null;
		}
		parser.stop();
		for (Box b = boxListHead; b != null; b = b.getNext())
		{
			if (b instanceof ActiveBox)
			{
				((ActiveBox)b).activeHide();
			}
		}
		// Drops the AWT components that setAWTComponent added for the ended document.
		removeAll();
	}

	void htmlWait(boolean waitAll)
	{
		// An interrupt is swallowed and the loop simply checks the flag again.
		while (!isParsingDone())
		{
			synchronized (parse_lock)
			{
				try
				{
					// checked again under the lock, so that an end of parsing just before is not missed
					if (!isParsingDone())
					{
						parse_lock.wait();
					}
				}
				catch(InterruptedException e){}
			}
		}

		// With waitAll, it also blocks until every image registered with the tracker under id 0
		// has finished loading.
		if (waitAll)
		{
			try
			{
				tracker.waitForAll();
			}
			catch (InterruptedException e){}
		}
	}

	void htmlAppendReader(Reader reader, String mimeType, int length)
	{
		// The lexer reads one reader at a time: what was handed over before is parsed first, so
		// that fragments appended one after another all show.
		htmlWait(false);
		try
		{
			// Parsing is marked busy before the reader is handed over, and an IOException marks it
			// done again so later htmlWait calls do not block forever.
			setParsingDone(false, false);
			parser.setLexReader(reader, mimeType, null, length);
		}
		catch (IOException e)
		{
			setParsingDone(true, false);
		}

		vis_doc.prepareFullLayout();
		doLayout();
	}

	void htmlAppendURL(URL url, String postData)
	{
		setParsingDone(false, false);
		// The wait cursor stays until setParsingDone(true, ...) restores cursorNormal.
		cursorDefault = cursorWait;
		setDefaultCursor();
		processor = new ProcessURL(frame, this, parser, url, postData);
		procThread = new Thread(processor, "process_url");
		// While not displayable, the thread is created but not started; addNotify starts it.
		if (isDisplayable())
		{
			procThread.start();
			vis_doc.prepareFullLayout();
			doLayout();
		}
	}

	/**
	 * Stops loading, parsing and active boxes but keeps the document's boxes, unlike
	 * htmlEndDocument.
	 */
	void htmlInterrupt()
	{
		if (procThread != null)
		{
			if (procThread.isAlive())
			{
				procThread.stop();
			}
			procThread = null;
		}
		parser.stopParsing();
		if (processor != null)
		{
			// ends what the parser reads of the transfer, and waits until it has left it
			processor.interrupt();
			processor = null;
		}
		setParsingDone(true, false);

		for (Box b = boxListHead; b != null; b = b.getNext())
		{
			if (b instanceof ActiveBox)
			{
				((ActiveBox)b).activeInterrupt();
			}
		}
	}

	boolean isParsingDone()
	{
		return parsingDone;
	}

	/**
	 * Setting false only changes the flag. Setting true also restores the normal cursor and wakes
	 * waiters on both monitors. activeFlag additionally shows every top-level ActiveBox.
	 */
	void setParsingDone(boolean pd, boolean activeFlag)
	{
		parsingDone = pd;
	
		if (parsingDone)
		{
			cursorDefault = cursorNormal;
			setDefaultCursor();
			synchronized (vis_doc)
			{
				vis_doc.notifyAll();
			}

			synchronized (parse_lock)
			{
				parse_lock.notifyAll();
			}

			if (activeFlag)
			{
				for (Box b = boxListHead; b != null; b = b.getNext())
				{
					if (b instanceof ActiveBox)
					{
						((ActiveBox)b).activeShow();
					}
				}
			}
		}
	}

	public void addNotify()
	{
		super.addNotify();
		// Starts the thread htmlAppendURL created but held back because the container was not
		// displayable yet (one that ran already cannot be started again).
		if (procThread != null && procThread.getState() == Thread.State.NEW)
		{
			procThread.start();
		}
	}

	private void setLinkCursor()
	{
		if (getCursor() != cursorLink)
		{
			_internalCursor = true;
			setCursor(cursorLink);
			_internalCursor = false;
		}
	}

	private void setDefaultCursor()
	{
		if (getCursor() != cursorDefault)
		{
			_internalCursor = true;
			setCursor(cursorDefault);
			_internalCursor = false;
		}
	}

	/**
	 * A cursor set from outside becomes both the normal and the default cursor, so it survives
	 * link hovers and the end of loading.
	 */
	public void setCursor(Cursor cursor)
	{
		if (!_internalCursor)
		{
			cursorNormal = cursor;
			cursorDefault = cursor;
		}
		super.setCursor(cursor);
	}

	/**
	 * Example: boxes go to the top level, then redirectTo(A) pushes null, redirectTo(B) pushes A,
	 * and redirectTo(null) twice returns to A and then to the top level. An extra null call on an
	 * empty stack leaves the target at the top level.
	 */
	void redirectTo(BoxTable new_table)
	{
		if (new_table == null)
		{
			if (!tables.empty())
			{
				box_table = (BoxTable)tables.pop();
			}
			else
			{
				box_table = null;
			}
		}
		else
		{
			tables.push(box_table);
			box_table = new_table;
		}
	}

	BoxTable getRedirect()
	{
		return box_table;
	}

	/**
	 * Boxes go to the open table if there is one, otherwise onto the top-level list.
	 */
	void addBox(Box box)
	{
		if (box_table != null)
		{
			box_table.addBox(box);
		}
		else
		{
			if (boxListHead == null)
			{
				boxListHead = boxListTail = box;
				boxListCount = 1;
				// Only the first top-level box triggers a full layout. Later boxes just wake a
				// layout that may be waiting on vis_doc for more.
				if (isVisible())
				{
					vis_doc.prepareFullLayout();
					doLayout();
				}
			}
			else
			{
				boxListTail.setNext(box);
				boxListTail = box;
				boxListCount++;
				synchronized (vis_doc)
				{
					vis_doc.notify();
				}
			}
		}
		// Updated for table-bound boxes too, so lastBox reports the most recent box wherever it
		// went.
		last_box = box;
	}

	Box lastBox()
	{
		return last_box;
	}

	void setAWTComponent(Box box, Component comp)
	{
		if (comp != null)
		{
			add(comp);
			compBoxes.addElement(box);
			compComponents.addElement(comp);
			Point p = box.location();
			// Placed at the box's document position minus the scroll: a box at (100,400) with
			// scroll (0,300) puts the component at (100,100).
			comp.setLocation(p.x - scrollX, p.y - scrollY);
		}
	}

	ImageMap newImageMap(String mapName)
	{
		URL url;
		ImageMap map;
		try
		{
			// The map is keyed by the document URL with "#name" as reference, and getImageMap
			// resolves its argument against the same base. So a name written as "#nav" finds the
			// map created for "nav".
			url = new URL(getDocumentBase(), '#' + mapName);
			map = new ImageMap(url);
			imageMaps.addElement(map);
		}
		catch (MalformedURLException e)
		{
			return null;
		}
		return map;
	}

	ImageMap getImageMap(String mapName)
	{
		URL url;
		try
		{
			url = new URL(getDocumentBase(), mapName);
		}
		catch (MalformedURLException e)
		{
			return null;
		}

		int size = imageMaps.size();
		// The first map with an equal URL wins, and an unknown name gives null.
		for (int i = 0; i < size; i++)
		{
			ImageMap map = (ImageMap)imageMaps.elementAt(i);
			if (url.equals(map.getURL()))
			{
				return map;
			}
		}
		return null;
	}

	/**
	 * Any failure leaves no background image. Otherwise the image is tracked for htmlWait(true),
	 * and loading starts with this container as observer so imageUpdate learns when it is
	 * complete.
	 */
	void setBackgroundImage(String backSource)
	{
		try
		{
			URL url = new URL(getDocumentBase(), backSource);
			backImage = new BrowserURLLoader(url).getImage();
			registerImage(backImage);
			prepareImage(backImage, this);
		}
		catch (Exception e)
		{
			backImage = null;
		}
	}

	Image getBackgroundImage()
	{
		return backImage;
	}

	void registerImage(Image image)
	{
		tracker.addImage(image, 0 /* id */);
	}

	void repaintBox(Box box)
	{
		try
		{
			// getGraphics returns null when the component is not displayable, and the catch below
			// absorbs the resulting NullPointerException.
			if (!isVisible())
			{
				return;
			}
			Point p = box.location();
			Dimension d = box.size();
			int x = p.x - scrollX;
			int y = p.y - scrollY;
			// Boxes wholly outside the viewport are skipped: with a 400-pixel-wide viewport and no
			// scroll, a box at x=500 is not painted.
			if (x >= docFrame.getViewportSize().width ||
				y >= docFrame.getViewportSize().height ||
				x+d.width <= 0 ||
				y+d.height <= 0)
			{
				return;
			}
			Graphics g = getGraphics();
			g.setClip(x, y, d.width, d.height);
			// Without a background image, the box paints over whatever pixels are already there.
			if (backImage != null)
			{
				clearBackground(g);
			}
			g.translate(x, y);
			box.paint(g);
			g.dispose();
		}
		catch (NullPointerException e)
		{
		}
	}

	void doFullLayout()
	{
		vis_doc.prepareFullLayout();
		doLayout();
	}

	public void doLayout()
	{
		super.doLayout();
		// The viewport width is passed for both width arguments of the layout.
		int size = docFrame.getViewportSize().width;
		vis_doc.doLayout(boxListHead, boxListCount, size, size);
	}

	private Dimension visSize()
	{
		return docFrame.getViewportSize();
	}

	Dimension getHTMLDocumentSize()
	{
		return new Dimension(vis_doc.docSize());
	}

	URL getDocumentBase()
	{
		return frame.getDocumentBase();
	}

	Font getFont(int style)
	{
		return fi.getFont(style);
	}

	FontMetrics getFontMetrics(int style)
	{
		return fi.getFontMetrics(style);
	}

	/**
	 * Returns null for another document or a URL without a reference. It returns the first anchor
	 * box found in list order, or the origin when the reference matches none.
	 */
	Point getAnchorPosition(URL url)
	{
		if (!url.sameFile(getDocumentBase()))
		{
			return null;
		}

		String ref = url.getRef();
		if (ref == null)
		{
			return null;
		}

		Box anchor = null;
		for (Box b = boxListHead; b != null && anchor == null; b = b.getNext())
		{
			anchor = b.getAnchorBox(ref);
		}

		if (anchor != null)
		{
			return anchor.location();
		}

		return new Point(0, 0);
	}

	void moveComponentBoxes()
	{
		int size = compBoxes.size();
		for (int i = 0; i < size; i++)
		{
			Box b = (Box) compBoxes.elementAt(i);
			Component comp = (Component) compComponents.elementAt(i);
			Point p = b.location();
			comp.setLocation(p.x - scrollX, p.y - scrollY);
		}
	}

	Point getScrollPosition()
	{
		return new Point(scrollX, scrollY);
	}

	/**
	 * When the frame is a scroll pane, scrolling is left to the pane. Otherwise only the request
	 * is stored, and the next paint applies it.
	 */
	void scrollTo(int x, int y)
	{
		if (docFrame.isScrollPane())
		{
			return;
		}

		if (scrollX != x || scrollY != y)
		{
			newScrollX = x;
			newScrollY = y;
			repaint();
		}
	}

	/**
	 * Applies the position at once, moving components and reporting the scroll without waiting for
	 * a paint.
	 */
	void scrollJumpTo(int x, int y)
	{
		if (docFrame.isScrollPane())
		{
			return;
		}

		newScrollX = scrollX = x;
		newScrollY = scrollY = y;
		repaint();
		moveComponentBoxes();
		frame.passScrollPosition();
	}

	public void update(Graphics g)
	{
		super.update(g);
		paintInterior(g);
	}

	private void clearBackground(Graphics g)
	{
		Rectangle clip = g.getClipBounds();
		if (backImage != null)
		{
			// The width and height are only used once the image reports ALLBITS, and until then
			// the clip is filled with the background colour.
			int width = backImage.getWidth(this);
			int height = backImage.getHeight(this);
			if (backImageDone)
			{
				// Tiles stay aligned to the document origin: with width 50, scrollX 120 and clip.x
				// 10, (-130 % 50) + 10 = -20, which is document x 100, a multiple of 50.
				int xStart = (-scrollX - clip.x) % width + clip.x;
				int yStart = (-scrollY - clip.y) % height + clip.y;
				for (int y = yStart; y < clip.y+clip.height; y += height)
				{
					for (int x = xStart; x < clip.x+clip.width; x += width)
					{
						g.drawImage(backImage, x, y, getBackground(), this);
					}
				}
			}
			else
			{
				Color oldColor = g.getColor();
				g.setColor(getBackground());
				g.fillRect(clip.x, clip.y, clip.width, clip.height);
				g.setColor(oldColor);
			}
		}
		else
		{
			if (clip != null)
			{
				Color oldColor = g.getColor();
				g.setColor(getBackground());
				g.fillRect(clip.x, clip.y, clip.width, clip.height);
				g.setColor(oldColor);
			}
		}
	}

	public boolean imageUpdate(Image image, int flags,
						   int x, int y, int width, int height)
	{
		if (image == backImage && (flags & ImageObserver.ALLBITS) != 0)
		{
			backImageDone = true;
			repaint();
		}

		// Returning false once the image is complete, failed or aborted stops further update
		// calls.
		if ((flags & (ImageObserver.ERROR |
					  ImageObserver.ALLBITS |
					  ImageObserver.ABORT)) != 0)
		{
			return false;
		}

		return true;
	}

	public void paintInterior(Graphics g)
	{
		boolean scrolled = false;

		if (!docFrame.isScrollPane())
		{
			// Painting is clipped to the viewport, since the container may be larger than what is
			// shown.
			g.setClip(0,0,docFrame.getViewportSize().width,
						  docFrame.getViewportSize().height);
			// Both axes are taken on the one paint that a scroll asks for.
			if (newScrollY != scrollY)
			{
				scrollY = newScrollY;
				scrolled = true;
			}
			if (newScrollX != scrollX)
			{
				scrollX = newScrollX;
				scrolled = true;
			}
		}

	    clearBackground(g);
		vis_doc.paint(g, scrollX, scrollY);
		// Components and the frame's scroll report only follow when this paint changed the scroll
		// position.
		if (scrolled)
		{
			moveComponentBoxes();
			frame.passScrollPosition();
		}
	}

	void printDoc(Graphics g, int offsetX, int offsetY)
	{
		vis_doc.paint(g, offsetX, offsetY);
	}

	boolean getAbsoluteTableWidths()
	{
		return frame.getAbsoluteTableWidths();
	}

	public void processMouseEvent(MouseEvent evt)
	{
		super.processMouseEvent(evt);
		frame.processEvent(evt);
	}

	public void processMouseMotionEvent(MouseEvent evt)
	{
		super.processMouseMotionEvent(evt);
		frame.processEvent(evt);
	}

	public void mouseClicked(MouseEvent evt)
	{
	}

	public void mouseEntered(MouseEvent evt)
	{
	}

	public void mouseExited(MouseEvent evt)
	{
	}

	public void mousePressed(MouseEvent evt)
	{
	}

	public void mouseReleased(MouseEvent evt)
	{
		// Event coordinates are shifted by the scroll so vis_doc hit-tests in document
		// coordinates. A release over a link reports code 1.
		int x = evt.getX() + scrollX;
		int y = evt.getY() + scrollY;
		Box box = vis_doc.mouseClicked(x, y);
		if (box != null && box.getLink() != null)
		{
			frame.passMouseOverLink(1,
									box.getLink(),
									box.getLinkTargetFrame(),
									box.getOutputString());
		}
	}

	public void mouseMoved(MouseEvent evt)
	{
		int x = evt.getX() + scrollX;
		int y = evt.getY() + scrollY;
		Box box = vis_doc.mouseMoved(x, y);
		if (box != null && box.getLink() != null)
		{
			// Entering a different link box reports entered; moving on within the same box reports
			// moved.
			if (box != sel_box)
			{
				sel_box = box;
				setLinkCursor();
				frame.passMouseOverLink(3,
										box.getLink(),
										box.getLinkTargetFrame(),
										box.getOutputString());
			}
			else
			{
				frame.passMouseOverLink(2,
										box.getLink(),
										box.getLinkTargetFrame(),
										box.getOutputString());
			}
		}
		else if (sel_box != null)
		{
			Box old_sel = sel_box;
			setDefaultCursor();
			frame.passMouseOverLink(4,
									old_sel.getLink(),
									old_sel.getLinkTargetFrame(),
									old_sel.getOutputString());
			sel_box = null;
		}
	}

	public void mouseDragged(MouseEvent evt) {}

   	public void setPreferredSize(Dimension s)
   	{
    	_prefSize = s;
   	}

	/**
	 * Both the preferred and the minimum size are null until setPreferredSize has been called.
	 */
	public Dimension getPreferredSize()
	{
	    return _prefSize;
	}

	public Dimension getMinimumSize()
	{
	    return _prefSize;
	}

}
