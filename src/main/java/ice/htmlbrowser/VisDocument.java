package ice.htmlbrowser;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

class VisDocument implements Runnable {
    private int visWidth, startWidth;

    private Box firstBox;
    private int numBoxes;
    private Vector controlPoints = new Vector();

    private Thread layoutThread;

    private DocumentFrame observer;

    private int marginWidth, marginHeight;
    private Dimension docNormalSize,docMinSize;

    private int str_start_x,str_x,str_y;
    private boolean str_underline=false;
    private boolean str_strikeout=false;
    private String str_buf;

    private static boolean flagFullLayout=true;

    private volatile boolean start_flag = false;
    private volatile boolean stopped = false;
    private volatile boolean running = false;
    private Box firstVisBox;

    VisDocument() {
	observer = null;
	docNormalSize = new Dimension();
	docMinSize=null;
    }

    VisDocument(DocumentFrame obs,int mw,int mh) {
	this();
	marginWidth  = mw;
	marginHeight = mh;
	observer     = obs;

	// Start a thread for parallel layout computation.
	layoutThread = new Thread(this,"visdoc");
	layoutThread.start();
    }


    void stop() {
      if( layoutThread != null ) {
	// The thread is asked to end, not stopped with Thread.stop: that could hit it inside AWT,
	// whose lock (no longer a monitor that a dying thread gives back) would stay taken.
	stopped = true;
	start_flag = true;	// gives up a layout under way
	synchronized (this) { notifyAll(); }
	layoutThread = null;
      }
  }


    void doLayout(Box fbox,int nbox,int w,int sw) {
	if (nbox==0) return;

	// Check if we still have a valid layout.
	if (w == visWidth && nbox == numBoxes && !flagFullLayout) {
	    // A layout running or asked for at this width reports its final size itself (numBoxes
	    // counts the boxes that one has reached so far).
	    if (observer != null && !running && !start_flag)
		observer.finalDocumentDimension(false);
	    return;
	}
	// Reuse the minimum layout computed for width zero.
	if (w==0 && nbox == numBoxes && docMinSize != null && !flagFullLayout) {
	    visWidth = w;
	    docNormalSize = new Dimension(docMinSize);
	    return;
	}

	firstBox = fbox;
	visWidth = w;
	startWidth = sw;

	if (observer != null) {
	    // Wake up thread that computes the layout.
	    // Under the lock that reportFinal takes: a pass ending just now cannot report its final
	    // size after this start.
	    synchronized (this) {
		start_flag = true;
		observer.firstDocumentDimension();
	    }
	    if (layoutThread == null || !layoutThread.isAlive()) {
		layoutThread = new Thread(this);
		layoutThread.start();
	    }
	    synchronized (this) { notify(); }
	} else {
	    layoutBoxes();
	}
    }

    public void run() {
	while (!stopped) {
	    if (start_flag) {
		// The flag is cleared before layout starts, so a request that arrives during layoutBoxes
		// is kept and handled by the next iteration instead of being lost.
		running = true;
		start_flag = false;
		layoutBoxes();
		running = false;
		continue;
	    }

	    synchronized (this) {
		// checked again under the lock: a request made just before is not missed
		if (!start_flag && !stopped)
		    try { wait(); } catch (InterruptedException e) {}
	    }
	}
    }

    // Get the next box from a linked list.  If observer is not null
    // and box is at the end of list, it waits for more boxes
    // unless parsing is done.
    private Box getNextBox(Box box) {
	if (box.getNext() == null) {
	    if (observer == null || observer.isParsingDone())
		return null;
	    else {
		// Wait until a new box is added to list.
		synchronized (this) {
		    // Any notify() on this object ends the wait, including one from doLayout. The next box
		    // may therefore still be null, which ends the layout loop. Checked again under the
		    // lock, so that a box, the end of parsing or a new layout request that came just
		    // before is not missed.
		    if (box.getNext() == null && !observer.isParsingDone() && !start_flag)
			try { wait(); } catch (InterruptedException e) {}
		}
		return box.getNext();
	    }
	} else
	    return box.getNext();
    }

    // Main layout function for boxes.
    // Boxes are collected from one break point to the next,
    // then the horizontal adjustment is performed for the line.
    private void layoutBoxes() {
	controlPoints.removeAllElements();

	int fl_box_width = 0;
	int fl_box_height = 0;
	int fl_box_baseline = 0;
	int fl_align = Box.ATTRIB_ALIGN_LEFT;		// alignment of the current line
	int fl_top = marginHeight;

	int maxWidth = startWidth;
	int maxHeight = marginHeight;
	int indent = 0;		// indent level, 40 pixels each

	int float_left_width = 0;
	int float_right_width = 0;
	int float_left_area_height = 0;
	int float_right_area_height = 0;
	Box box = this.firstBox;
	Box fl_start = box;
	Box breakable_box = null;
	int breakable_box_width = 0;
	Box line_box;
	numBoxes = 0;
	// The loop also ends when start_flag is set again, so a newer doLayout request abandons this
	// pass partway and run() starts a fresh one.
	while (box != null && !start_flag) {
	    // This records the latest point where the line may wrap, together with the line width
	    // before it. A box that follows a line break at the start of the line counts as such a
	    // point when no other has been recorded.
	    if (fl_start != box &&
		(box.isBreakable()
		 || (breakable_box==null && fl_start instanceof BoxLineBreak))) {
		breakable_box = box;
		breakable_box_width = fl_box_width;
	    }
	    // Advance floating area
	    if (fl_top >= float_left_area_height)
		float_left_width = 0;
	    if (fl_top >= float_right_area_height)
		float_right_width = 0;

	    // For example, with visWidth 600, a 100-pixel left float, indent 2 and marginWidth 10,
	    // this gives 600-100-80-20 = 400.
	    int avail_w = visWidth - float_left_width - float_right_width
		- indent * 40 - marginWidth*2;

	    // When the floats leave no room, layout moves below them and uses the full width.
	    if (avail_w <= 0
		&& (float_left_area_height > fl_top
		    || float_right_area_height > fl_top)) {
		// Advance fl_top below floating areas if necessary.
		if (float_left_area_height > fl_top)
		    fl_top = float_left_area_height;
		if (float_right_area_height > fl_top)
		    fl_top = float_right_area_height;
		avail_w = visWidth - indent * 40 - marginWidth*2;
		float_left_width = float_right_width = 0;
	    }
	    box.layout(avail_w, (fl_start==box));
	    Dimension d = box.size();
	    int b_attrib = box.getAttrib();


	    // Do linefeed if breaking is allowed for the box.
	    if (fl_box_width > 0 &&
		breakable_box != null &&
		(box instanceof BoxLineBreak ||
		 (fl_box_width + d.width) > avail_w)) {

		int startX = float_left_width + indent * 40 + marginWidth;
		// Slack is only distributed when the content is narrower than the line. Centering adds half
		// the slack and right alignment all of it; with avail_w 400 and width 300, centering shifts
		// by 50.
		if (breakable_box_width < avail_w) {
		    if (fl_align == Box.ATTRIB_ALIGN_CENTER)
			startX += (avail_w - breakable_box_width) / 2;
		    else if (fl_align == Box.ATTRIB_ALIGN_RIGHT)
			startX += avail_w - breakable_box_width;
		}

		// Do horizontal adjustment for the line.
		line_box = fl_start;
		while (line_box != breakable_box && line_box != null) {
		    // Boxes share one baseline, so each top is the line top plus the line baseline minus
		    // the box's own baseline.
		    line_box.move(startX, fl_top + fl_box_baseline - line_box.getBaseLine());
		    startX += line_box.size().width;
		    line_box = line_box.getNext();
		}

		// Next line
		fl_top  += fl_box_height;

		if (fl_top > maxHeight) maxHeight = fl_top;
		// Boxes from breakable_box up to the current box carry their width over into the new line.
		fl_box_width -= breakable_box_width;
		fl_box_baseline = fl_box_height = 0;

		fl_start = breakable_box;
		// The break box is laid out again as the first box of the new line, which can change its
		// size.
		breakable_box.layout(avail_w, true);
		breakable_box = null;
		if (fl_top >= float_left_area_height)
		    float_left_width = 0;
		if (fl_top >= float_right_area_height)
		    float_right_width = 0;
		avail_w = visWidth - float_left_width - float_right_width
		    - indent * 40 - marginWidth*2;
		if (avail_w <= 0
		    && (float_left_area_height > fl_top
			|| float_right_area_height > fl_top)) {
		    // Advance fl_top below floating areas if necessary.
		    if (float_left_area_height > fl_top)
			fl_top = float_left_area_height;
		    if (float_right_area_height > fl_top)
			fl_top = float_right_area_height;
		    avail_w = visWidth - indent * 40 - marginWidth*2;
		    float_left_width = float_right_width = 0;
		}

		// The size is fetched again because the layout call above may have resized this same box.
		d = box.size();
	    }

	    int baseline_add, height_add;
	    // Floating and moved boxes are placed directly and skip the line bookkeeping.
	    place: {
	    switch (b_attrib) {

		// line alignment
	    case Box.ATTRIB_ALIGN_LEFT:
	    case Box.ATTRIB_ALIGN_CENTER:
	    case Box.ATTRIB_ALIGN_RIGHT:
		fl_align = b_attrib;
		break;

		// float alignment of image
	    case Box.ATTRIB_WRAP_LEFT:
		box.move(float_left_width + marginWidth, fl_top);
		// A left float is only kept beside the text if it fits next to existing floats. Otherwise
		// it becomes a block and pushes fl_top down.
		if (d.width < visWidth - marginWidth*2 - float_left_width) {
		    float_left_width += d.width;
		    float_left_area_height = fl_top + d.height;
		    if (maxHeight < float_left_area_height)
			maxHeight = float_left_area_height;
		} else {
		    maxWidth = Math.max(maxWidth, d.width);
		    fl_top += d.height;
		    maxHeight = Math.max(maxHeight, fl_top);
		}
		breakable_box = null;
		fl_start = getNextBox(box);
		makeControlPoint(box,numBoxes,fl_top+d.height);
		break place;

	    case Box.ATTRIB_WRAP_RIGHT:
		// Display at the right edge if the image fits.
		if (d.width < visWidth - marginWidth * 2) {
		    box.move(visWidth - d.width - marginWidth, fl_top);
		    float_right_width = d.width;
		    float_right_area_height = fl_top + d.height;
		    if (maxHeight < float_right_area_height)
			maxHeight = float_right_area_height;
		} else {
		    box.move(marginWidth, fl_top);
		    maxWidth = Math.max(maxWidth, d.width);
		    fl_top += d.height;
		    maxHeight = Math.max(maxHeight, fl_top);
		}
		breakable_box = null;
		fl_start = getNextBox(box);
		makeControlPoint(box,numBoxes,fl_top+d.height);
		break place;

	    case Box.ATTRIB_WRAP_CLEAR_LEFT:
		if (float_left_area_height > fl_top)
		    fl_top = float_left_area_height;
		breakable_box = null;
		fl_start = getNextBox(box);
		break;

	    case Box.ATTRIB_WRAP_CLEAR_RIGHT:
		if (float_right_area_height > fl_top)
		    fl_top = float_right_area_height;
		breakable_box = null;
		fl_start = getNextBox(box);
		break;

	    case Box.ATTRIB_WRAP_CLEAR_ALL:
		// move fl_top below floating range
		fl_top = Math.max(fl_top,
				 Math.max(float_left_area_height,
					  float_right_area_height));
		breakable_box = null;
		fl_start = getNextBox(box);
		break;

	    case Box.ATTRIB_INDENT_INC:
		// Each indent level is 40 pixels, and the box is laid out again at the narrower width.
		indent += 1;
		box.layout(visWidth - float_left_width
				- float_right_width - marginWidth*2
				- indent * 40, fl_start==box);
		d = box.size();
		break;

	    case Box.ATTRIB_INDENT_DEC:
		indent -= 1;
		box.layout(visWidth - float_left_width
				- float_right_width - marginWidth*2
				- indent * 40, fl_start == box);
		d = box.size();
		break;

	    case Box.ATTRIB_INDENT_PRE:
		// With no indent this falls through to default and the box is handled like ordinary line
		// content.
		if (indent>0) {
		    int x = marginWidth + float_left_width
			+ indent * 40 - d.width;
		    if (x<marginWidth) x = marginWidth;
		    box.move(x, fl_top);
		    breakable_box = null;
		    fl_start = getNextBox(box);
		    makeControlPoint(box,numBoxes,fl_top+d.height);
		    break place;
		}
	    default:
		break;

	    }

	    baseline_add = box.getBaseLine() - fl_box_baseline;
	    // A taller baseline grows the line height by the same amount. For example, line baseline
	    // 10 and height 14 with a box of baseline 15 and height 20 gives baseline 15 and height
	    // 20.
	    if (baseline_add > 0) {
		fl_box_baseline += baseline_add;
		fl_box_height += baseline_add;

		baseline_add = 0;
	    }

	    // baseline_add is zero or negative here: a box whose baseline is above the line's starts
	    // that far below the line's top.
	    height_add = d.height - baseline_add;
	    if (height_add > fl_box_height)
		fl_box_height = height_add;

	    fl_box_width += d.width;

	    // Line breaks do not contribute to the document width.
	    if (!(box instanceof BoxLineBreak)) {
		int w = fl_box_width + float_left_width
		    + indent * 40 + marginWidth*2;
		if (maxWidth < w)
		    maxWidth = w;
	    }

	    if( observer!=null ){
		observer.updateDocumentDimension(maxWidth, fl_top);
		// Yielding gives the display a chance to act on the interim size.
		Thread.yield();
	    }

	    makeControlPoint(box,numBoxes,fl_top+d.height);
	    }

	    box = getNextBox(box);
	    numBoxes++;
	}				// end of while(box!=null)

	// Last line
	if (fl_box_width>0) {
	    int avail_w = visWidth - float_left_width
		- float_right_width - indent * 40 - marginWidth*2;
	    int startX = float_left_width + indent * 40 + marginWidth;

	    if (fl_box_width < avail_w) {
		if (fl_align == Box.ATTRIB_ALIGN_CENTER)
		    startX += (avail_w - fl_box_width) / 2;
		else if (fl_align == Box.ATTRIB_ALIGN_RIGHT)
		    startX += avail_w - fl_box_width;
	    }
	    // Do horizontal adjustment again
	    line_box = fl_start;
	    // After a complete pass box is null, so this walks to the end of the list.
	    while (line_box != box) {
		line_box.move(startX, fl_top + fl_box_baseline - line_box.getBaseLine());
		startX += line_box.size().width;
		line_box = line_box.getNext();
	    }

	    // Next line
	    fl_top += fl_box_height;
	    if (fl_top > maxHeight) maxHeight = fl_top;
	}

	// An abandoned pass returns here without publishing sizes or clearing flagFullLayout, so the
	// restarted pass recomputes everything.
	if (start_flag) return;
	maxHeight += marginHeight;
	docNormalSize = new Dimension(maxWidth,maxHeight);
	// A width-0 layout is cached as the minimum size, which doLayout then reuses.
	if (visWidth==0)  docMinSize = new Dimension(docNormalSize);
	if (observer != null)
	    reportFinal();
	// From now on doLayout may skip work when width and box count are unchanged.
	flagFullLayout=false;

    }

    // The final size is reported only if no new layout was asked for meanwhile.
    private synchronized void reportFinal() {
	if (!start_flag)
	    observer.finalDocumentDimension(true);
    }

    // Forces a full layout on the next call of doLayout.
    void prepareFullLayout() {
	flagFullLayout = true;
    }

    // Returns the widest unbreakable run as width and the widest
    // unbroken line as height.
    Dimension minMaxLayout( Box box ){
      int min_width=0;
      int max_width=0;
      int run_width=0;
      int line_width=0;
      int indent=0;

      while( box != null ){
	if ( box.getAttrib()==Box.ATTRIB_INDENT_INC )
	  indent += 1;
	else if ( box.getAttrib()==Box.ATTRIB_INDENT_DEC)
	  indent -= 1;

	if( box instanceof BoxLineBreak ){
	  if( max_width < line_width + indent * 40 )
	    max_width = line_width + indent * 40;
	  line_width = 0;
	  if( min_width < run_width + indent * 40 )
	    min_width = run_width + indent * 40;

	  run_width = 0;
	  } else {
	  int w,h;
	  if( box instanceof BoxTable ){
	    Dimension d = ((BoxTable)box).minMaxLayout();
	    h = d.height;
	    w = d.width;
	    line_width += h;
	  } else {
	    box.layout(0,line_width==0);
	    Dimension d = box.size();
	    w = d.width;
	    line_width += w;
	  }

	  if( box.isBreakable() ){
	    if( min_width < run_width + indent * 40 )
	      min_width = run_width + indent * 40;
	    run_width = w;
	  } else {
	    run_width += w;
	  }
	}
	box = box.getNext();
      }

      if( run_width + indent * 40 > min_width )
	min_width = run_width + indent * 40;
      if( line_width + indent * 40 > max_width )
	max_width = line_width + indent * 40;

      return new Dimension( min_width, max_width );
    }
    // For scrollbar.
    synchronized Dimension docSize() {
	// A copy is returned so callers cannot change the stored size.
	return new Dimension(docNormalSize);
    }

    // Control points are used for fast display.
    private void makeControlPoint(Box box,int boxnum,int height) {
	// Make control point every 100 pixels
	int threshold = controlPoints.size() * 100;
	// Entry k is the first box whose bottom passes k*100. For example, with 2 entries and height
	// 350, entries 2 and 3 are added for this box.
	while (height > threshold) {
	    controlPoints.addElement(new VisControlPoint(box,boxnum));
	    threshold += 100;
	}
    }


    // Set firstVisBox and return corresponding index in firstBox list.
    private int findFirstVisBox(int y) {
	int ctrl_pt_idx = y / 100;
	Box vbox  = firstBox;
	int vboxnum = 0;
	// An index outside the list falls back to scanning from the first box.
	if (ctrl_pt_idx >= 0 && ctrl_pt_idx < controlPoints.size()) {
	    VisControlPoint p = (VisControlPoint)
		controlPoints.elementAt(ctrl_pt_idx);
	    vbox  = p.getBox();
	    vboxnum = p.getBoxIndex();
	}

	while (vbox != null
	       && vbox.location().y + vbox.size().height <= ctrl_pt_idx) {
	    vbox = vbox.getNext();
	    vboxnum++;
	}
	firstVisBox = vbox;

	return vboxnum;
    }

    // Transfer mouse click to appropriate box.
    Box mouseClicked( int x, int y ){
	return mouseClicked( x, y, 0 );
    }

    Box mouseClicked( int mouseX, int mouseY, int panelOriginY ){
    Box vbox = findBoxAt( mouseX, mouseY, panelOriginY );
    if(vbox!=null) {
	Point p = vbox.location();
	return vbox.mouseClicked(mouseX - p.x, mouseY - p.y);
    } else
	return null;
}

    Box mouseMoved(int x,int y) {
	return mouseMoved( x, y, 0 );
    }

    Box mouseMoved(int mouseX,int mouseY,int panelOriginY) {
	Box vbox = findBoxAt( mouseX, mouseY, panelOriginY );
	if (vbox!=null) {
	    Point p = vbox.location();
	    return vbox.mouseMoved(mouseX - p.x, mouseY - p.y);
	} else
	    return null;
    }

    private Box findBoxAt( int mouseX, int mouseY, int panelOriginY ){
	int boxnum = findFirstVisBox( mouseY - panelOriginY );
	Box vbox = firstVisBox;
	boolean newline=false;
	Box target=null;
	while ( vbox != null && boxnum < numBoxes && target==null ){
	    Point p = vbox.location();
	    Dimension d = vbox.size();

	    if( p.x < 0 ){
		if( newline ) return target;
		newline=true;
	    }
	    if ( mouseY >= p.y ){
		newline=false;
		if ( mouseX >= p.x && mouseX < p.x + d.width
		    && mouseY < p.y + d.height)
		    target = vbox;
	    }

	    vbox = vbox.getNext();
	    boxnum++;
	}
	return target;
    }

    void paint(Graphics g,int ox,int oy) {
	Rectangle clipBounds=g.getClipBounds();
	int clip_r = clipBounds.x+ox+clipBounds.width;
	int clip_b = clipBounds.y+oy+clipBounds.height;

	int boxnum;
	if (observer==null)
	    boxnum = findFirstVisBox(clipBounds.y);
	else
	    boxnum = findFirstVisBox(clipBounds.y+oy);

	Box vbox = firstVisBox;
	boolean newline=false;
	int pos_x=0;
	g.translate(-ox,-oy);

	while( vbox != null && boxnum < numBoxes ){
	    Point p = vbox.location();
	    Dimension d = vbox.size();

	    // An x smaller than the previous one means a new line. Painting stops once a whole line
	    // has started at or below the clip bottom.
	    if( pos_x>p.x ) {
		if( newline ) break;
		newline=true;
	    }
	    pos_x = p.x;

	    if ( p.y < clip_b ){
		newline=false;
		if ( p.x < clip_r && p.x + vbox.size().width > clipBounds.x+ox) {

		    if (vbox instanceof BoxWord)
			((BoxWord)vbox).paint(g,this);
		    else {
			// Pending text is drawn first, so it stays under any non-word box painted after it.
			flushString(g);
			Graphics gr = g.create();
			gr.translate(p.x,p.y);
			vbox.paint(gr);
			gr.dispose();
		    }

		}
	    }
	    vbox = vbox.getNext();
	    boxnum++;
	}

	flushString(g);

	g.translate(ox,oy);
    }

    // When a new continuous string is given, the previous string is sent
    // to graphics.  This is to avoid too many breaks of string drawing.
    void drawString(Graphics g,String str,
		    int x,int y,int w,boolean underline,boolean strikeout ) {
	// Text is merged only when it continues exactly at the pending end, on the same baseline, with
	// the same decorations.
	if (str_x==x && str_y==y && str_buf!=null
	    && str_underline==underline && str_strikeout==strikeout) {
	    str_buf = str_buf + str;
	    str_x += w;
	}
	else {
	    flushString(g);
	    str_start_x = x;   str_x = x+w;
	    str_y = y;  str_buf = str;
	    str_underline=underline;
	    str_strikeout=strikeout;
	}
    }

    // Paint the string already given to drawString().
    void flushString(Graphics g) {
	if (str_buf!=null) {
	    g.drawString(str_buf,str_start_x,str_y);
	    if (str_underline) {
		// The underline runs 1 pixel below the baseline and the strikeout 4 pixels above it,
		// across the merged width.
		g.drawLine(str_start_x,str_y+1,str_x,str_y+1);
		str_underline=false;
	    }
	    if (str_strikeout) {
		g.drawLine(str_start_x,str_y-4,str_x,str_y-4);
		str_strikeout=false;
	    }
	    str_buf = null;
	}
    }

}
