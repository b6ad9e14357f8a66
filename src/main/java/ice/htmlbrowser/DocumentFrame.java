package ice.htmlbrowser;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.ScrollPane;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.Reader;
import java.net.URL;

import oracle.ewt.lwAWT.LWContainer;

/**
 * The component that shows the page of one frame. It holds the frame's DocContainer and scrolls
 * it in the mode that Document.defaultScrollMode had when the frame was made: with scrollbars of
 * its own (SCROLL_DEFAULT), in a ScrollPane (SCROLL_SCROLLPANE), or only through
 * setScrollPosition (SCROLL_CUSTOM_CONTROLS).
 */
class DocumentFrame extends LWContainer implements AdjustmentListener
{
	// thickness of a scrollbar
	private static final int BAR = 16;

	private FrameInfo frame;
	private DocContainer docContainer;
	private int mode;
	// 0 auto, 1 always, 2 never (the SCROLLING attribute of a FRAME)
	private int scrolling;
	private Scrollbar vbar, hbar;
	private boolean vShown, hShown;
	private ScrollPane pane;
	private int paneWidth;
	// The document size as far as it is known. Its height only grows while a layout runs (a
	// scrollbar that comes and goes would start the layout again and again), and is set
	// exactly when the layout is final.
	private Dimension docSize = new Dimension(0, 0);
	private volatile boolean layingOut;
	// What the layout thread's calls lead to, done on the event thread: that thread is ended
	// with Thread.stop, which must not hit it inside AWT. One at a time is posted, as the
	// calls come for each box.
	private boolean followPosted;
	private Runnable follower = new Runnable()
	{
		public void run()
		{
			boolean done;
			synchronized (DocumentFrame.this)
			{
				followPosted = false;
				// A final layout reported while this runs posts a follower of its own: this one
				// scrolls only if the layout was final before it began, and still is.
				done = !layingOut;
			}
			follow();
			// the widgets of the page go where the layout put their boxes
			docContainer.moveComponentBoxes();
			docContainer.repaint();
			if (done && !layingOut && docContainer.isParsingDone())
			{
				scrollToWait();
			}
		}
	};
	// where to scroll once the layout is final
	private Point waitPos;
	private URL waitRef;

	DocumentFrame(FrameInfo frame, int scrolling)
	{
		setLayout(null);
		this.frame = frame;
		this.scrolling = scrolling;
		mode = Document.defaultScrollMode;
		docContainer = new DocContainer(frame, this);
		if (mode == Document.SCROLL_SCROLLPANE)
		{
			int policy = ScrollPane.SCROLLBARS_AS_NEEDED;
			if (scrolling == 1)
			{
				policy = ScrollPane.SCROLLBARS_ALWAYS;
			}
			else if (scrolling == 2)
			{
				policy = ScrollPane.SCROLLBARS_NEVER;
			}
			pane = new ScrollPane(policy);
			// the pane asks its child for a preferred size at once
			docContainer.setPreferredSize(new Dimension(0, 0));
			pane.add(docContainer);
			pane.getHAdjustable().addAdjustmentListener(this);
			pane.getVAdjustable().addAdjustmentListener(this);
			add(pane);
			return;
		}

		add(docContainer);
		if (mode == Document.SCROLL_DEFAULT)
		{
			vbar = new Scrollbar(Scrollbar.VERTICAL);
			hbar = new Scrollbar(Scrollbar.HORIZONTAL);
			vbar.setUnitIncrement(BAR);
			hbar.setUnitIncrement(BAR);
			vbar.setVisible(false);
			hbar.setVisible(false);
			vbar.addAdjustmentListener(this);
			hbar.addAdjustmentListener(this);
			add(vbar);
			add(hbar);
		}
	}

	boolean isScrollPane()
	{
		return mode == Document.SCROLL_SCROLLPANE;
	}

	/**
	 * Places the page and the scrollbars. A scrollbar shows when the document is larger than
	 * the area it is shown in, always with SCROLLING=YES and never with SCROLLING=NO.
	 */
	public void doLayout()
	{
		Dimension size = getSize();
		if (pane != null)
		{
			// The pane's peer goes back to the top when it lays out a child of another
			// width: the position is kept.
			Point p = pane.getScrollPosition();
			pane.setBounds(0, 0, size.width, size.height);
			pane.validate();
			if (!p.equals(pane.getScrollPosition()))
			{
				pane.setScrollPosition(p.x, p.y);
			}
			// The page is laid out at the width of the pane's viewport, which its vertical
			// scrollbar narrows.
			int w = pane.getViewportSize().width;
			if (w != paneWidth)
			{
				paneWidth = w;
				docContainer.doLayout();
			}
			return;
		}

		if (vbar != null)
		{
			vShown = scrolling == 1 || (scrolling == 0 && docSize.height > size.height);
			// While a layout runs the width is the one it started at, not what it will be for
			// the width the page is now shown at: the horizontal bar waits for the final size.
			if (scrolling != 0 || !layingOut)
			{
				hShown = scrolling == 1 ||
					(scrolling == 0 && docSize.width > size.width - (vShown ? BAR : 0));
			}
			// the horizontal bar takes height from the viewport
			if (scrolling == 0 && hShown && docSize.height > size.height - BAR)
			{
				vShown = true;
			}
			Dimension view = getViewportSize();
			vbar.setBounds(view.width, 0, BAR, view.height);
			hbar.setBounds(0, view.height, view.width, BAR);
			vbar.setVisible(vShown);
			hbar.setVisible(hShown);
			setBars();
		}
		Dimension view = getViewportSize();
		if (!view.equals(docContainer.getSize()))
		{
			docContainer.setBounds(0, 0, view.width, view.height);
			// the page is laid out again at the new width
			docContainer.doLayout();
		}
	}

	private void setBars()
	{
		Point p = docContainer.getScrollPosition();
		Dimension view = getViewportSize();
		vbar.setValues(p.y, view.height, 0, docSize.height);
		vbar.setBlockIncrement(Math.max(view.height, 1));
		hbar.setValues(p.x, view.width, 0, docSize.width);
		hbar.setBlockIncrement(Math.max(view.width, 1));
	}

	/**
	 * Brings the scrollbars or the pane in step with docSize. It takes the tree lock, as
	 * validate does.
	 */
	private void follow()
	{
		synchronized (getTreeLock())
		{
			// The pane holds the page in a Panel of its own, which keeps its preferred size
			// until it is invalidated; the pane is invalidated too, as an invalid Panel does
			// not pass it on.
			if (pane != null && !docSize.equals(docContainer.getPreferredSize()))
			{
				docContainer.setPreferredSize(new Dimension(docSize));
				docContainer.invalidate();
				pane.invalidate();
			}
			doLayout();
		}
	}

	// The scrollbars, or those of the pane, were moved.
	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		if (pane != null)
		{
			frame.passScrollPosition();
		}
		else
		{
			docContainer.scrollTo(hbar.getValue(), vbar.getValue());
		}
	}

	// VisDocument calls these three from its layout thread, and from the threads that ask it
	// for a layout.

	void firstDocumentDimension()
	{
		layingOut = true;
	}

	void updateDocumentDimension(int w, int h)
	{
		if (w == docSize.width && h <= docSize.height)
		{
			return;
		}
		docSize = new Dimension(w, Math.max(h, docSize.height));
		postFollow();
	}

	private synchronized void postFollow()
	{
		if (!followPosted)
		{
			followPosted = true;
			EventQueue.invokeLater(follower);
		}
	}

	/**
	 * The layout is final: the scrollbars and the widgets follow, the page is repainted, and
	 * once the page is parsed it scrolls to what setWaitForPos or setWaitForRef asked for.
	 */
	void finalDocumentDimension(boolean changed)
	{
		Dimension d = docContainer.getHTMLDocumentSize();
		// together, so that a final layout always has its follower on the way
		synchronized (this)
		{
			layingOut = false;
			docSize = d;
			postFollow();
		}
	}

	void setWaitForPos(Point pos)
	{
		synchronized (this)
		{
			waitPos = pos;
			waitRef = null;
		}
		// A page that is already laid out is not laid out again.
		if (!layingOut && docContainer.isParsingDone())
		{
			scrollToWait();
		}
	}

	void setWaitForRef(URL url)
	{
		synchronized (this)
		{
			waitRef = url;
			waitPos = null;
		}
		if (!layingOut && docContainer.isParsingDone())
		{
			scrollToWait();
		}
	}

	private synchronized Point takeWait()
	{
		Point p = waitPos;
		if (p == null && waitRef != null)
		{
			// null for another file or a URL without a reference
			p = docContainer.getAnchorPosition(waitRef);
		}
		waitPos = null;
		waitRef = null;
		return p;
	}

	private void scrollToWait()
	{
		Point p = takeWait();
		if (p != null)
		{
			Dimension view = getViewportSize();
			setScrollPosition(Math.max(0, Math.min(p.x, docSize.width - view.width)),
							  Math.max(0, Math.min(p.y, docSize.height - view.height)));
		}
	}

	void setScrollPosition(int x, int y)
	{
		if (pane != null)
		{
			pane.setScrollPosition(x, y);
			return;
		}
		docContainer.scrollJumpTo(x, y);
		if (vbar != null)
		{
			setBars();
		}
	}

	Point getScrollPosition()
	{
		if (pane != null)
		{
			return pane.getScrollPosition();
		}
		return docContainer.getScrollPosition();
	}

	/**
	 * The area the page is shown in, less the scrollbars.
	 */
	Dimension getViewportSize()
	{
		if (pane != null)
		{
			return pane.getViewportSize();
		}
		Dimension d = getSize();
		// a frame that has no size yet has no room for the bars either
		return new Dimension(Math.max(0, d.width - (vShown ? BAR : 0)),
							 Math.max(0, d.height - (hShown ? BAR : 0)));
	}

	Dimension getDocumentSize()
	{
		return docContainer.getHTMLDocumentSize();
	}

	boolean isParsingDone()
	{
		return docContainer.isParsingDone();
	}

	void htmlBeginDocument()
	{
		docContainer.htmlBeginDocument();
		synchronized (this)
		{
			waitPos = null;
			waitRef = null;
		}
		layingOut = false;
		docSize = new Dimension(0, 0);
		follow();
	}

	void htmlEndDocument()
	{
		docContainer.htmlEndDocument();
	}

	void htmlAppend(Reader reader, String mimeType, int length)
	{
		docContainer.htmlAppendReader(reader, mimeType, length);
	}

	/**
	 * Loads the URL; postData is the body of a POST, or null. Once loaded, the page scrolls to the
	 * anchor that the URL's reference names.
	 */
	void htmlAppend(URL url, String postData)
	{
		docContainer.htmlAppendURL(url, postData);
		// only once the load has begun, so that the page before it is not scrolled
		setWaitForRef(url);
	}

	void htmlWait(boolean waitAll)
	{
		docContainer.htmlWait(waitAll);
	}

	void htmlInterrupt()
	{
		docContainer.htmlInterrupt();
	}

	public void setCursor(Cursor cursor)
	{
		super.setCursor(cursor);
		docContainer.setCursor(cursor);
	}

	/**
	 * Prints the whole document, one page of the job's size after another.
	 */
	void printDoc(PrintJob pj)
	{
		Dimension page = pj.getPageDimension();
		Dimension d = docContainer.getHTMLDocumentSize();
		int top = 0;
		do
		{
			Graphics g = pj.getGraphics();
			g.setClip(0, 0, page.width, page.height);
			docContainer.printDoc(g, 0, top);
			g.dispose();
			top += page.height;
		}
		while (top < d.height);
	}
}
