/*
 * Represents one node of a frame tree shown inside a Document: a node is either a frameset that
 * lays out child FrameInfo nodes in a grid, or a leaf that owns one DocumentFrame and loads pages
 * into it. Loads go through htmlAppend, which resolves the URL against baseURL, serves plain GETs
 * from the cache returned by Browser.getLexCache when it has them, and otherwise lets the
 * DocumentFrame fetch. While a page is parsed, the FRAMESET and FRAME tag callbacks build a new
 * subtree on framesetStack, and the outermost closing tag swaps it in as this node's only child.
 * save and restore walk the tree in pre-order to record and rebuild it from history entries, and
 * doLayout splits the parent's area among the children.
 */
package ice.htmlbrowser;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.PrintJob;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

class FrameInfo {
    private String name;
    private Document parent;
    /**
     * True when this node holds child frames in frames; false when it shows doc. The layout,
     * print, size and scroll methods branch on it.
     */
    private boolean isFrameset;
    private boolean absoluteTableWidths = false;

    /**
     * Framesets opened by FRAMESET tags of the page being parsed and not yet closed; the top is
     * where new FRAME and nested FRAMESET nodes are attached.
     */
    private Stack framesetStack = new Stack();

    private URL baseURL;
    /**
     * Base URL held before the last change through setDocumentBaseString or a same-file jump;
     * getReferer returns it.
     */
    private URL prevURL;
    /**
     * Set only while setDocumentBase notifies listeners, so any setDocumentBaseString call they
     * make back is ignored instead of changing the base again.
     */
    private boolean baseChangeFlag = false;

    // for automatic frame naming
    private int frameNameCounter;

    // cached state about parsing
    private String progress = "_self 0 0";

  /* DocumentFrame information */
    private DocumentFrame doc;
    private int marginWidth=10;
    private int marginHeight=10;

  /* FrameSet information */
    /* sizes:
       1) percent
       2) relative (*, i * (*))
       otherwise pixel */

    private int[] colValues={100};
    /**
     * The single 100% column and row make a fresh frameset one cell filling the whole area, the
     * shape parseEndFrameset relies on when it puts the parsed frameset in as the only child.
     */
    private int[] colTypes={1};
    private int[] rowValues={100};
    private int[] rowTypes={1};

  /* will have one FrameInfo per cell describing that cell's
     frame, doc and font info */
    private Vector frames=new Vector();
  /* END FrameSet information */

    FrameInfo(Document p, String n) {
        // Starts as an empty frameset with no children and no doc; used for the root and as a
        // placeholder that restore renames and fills.
        parent=p;
        name = n;
        isFrameset = true;
    }

    private FrameInfo(Document p, String n, int[] cV, int[] cT,
        int[] rV, int[] rT) {
        parent=p;
        name = n;
        colValues=cV;
        colTypes=cT;
        rowValues=rV;
        rowTypes=rT;
        isFrameset = true;
    }

    private FrameInfo(Document p, String urlstr, String n,
        String postData, int mw, int mh, int scrolling) {
        // Leaf for a FRAME tag: its DocumentFrame is added to the parent container and starts
        // loading urlstr at once.
        parent=p;
        name=n;
        isFrameset=false;
        // The margins are read when the frame's first document begins, so they are set before
        // the DocumentFrame is made; negative ones (none given) keep the defaults.
        if(mw>=0) marginWidth=mw;
        if(mh>=0) marginHeight=mh;
        doc=new DocumentFrame(this, scrolling);
        parent.add(doc, "Center");
        htmlAppend(urlstr, postData);
    }

    void addNames(Vector v) {
        // Collects names in pre-order: this node first, then every descendant, framesets included.
        v.addElement(name);
        if(isFrameset) {
            if(frames.size()<1) return;
            for(int i=0; i<frames.size(); i++)
              ((FrameInfo)frames.elementAt(i)).addNames(v);
        }
    }

    void save(Queue q) {
        // Writes this subtree in pre-order: a frameset entry with its base, layout arrays and
        // child count, then each child's entries; a leaf entry holds its location and scroll
        // position. An empty frameset writes nothing.
        if(isFrameset) {
            if(frames.size()<1) return;
            q.push(new FrameHistory(getDocumentBaseString(), name, colValues,
                colTypes, rowValues, rowTypes, frames.size()));
            for(int i=0; i<frames.size(); i++)
              ((FrameInfo)frames.elementAt(i)).save(q);
        }
        else {
            q.push(new FrameHistory(getDocumentBaseString(),
                name, doc.getScrollPosition()));
        }
    }

    void restore(Queue q) {
        if(q.empty()) return;
        FrameHistory frameHistory = (FrameHistory)q.pop();
        q.push(frameHistory);
        name = frameHistory.name;
        if(frameHistory.isFrameset) {
            // When the current subtree already has the same shape and location, the existing
            // children are reused and each restores itself from the following entries.
            if(isFrameset && frameHistory.numSubFrames==frames.size() && 
                frameHistory.loc.equals(getDocumentBaseString())) {
                for(int i=0; i<frames.size(); i++)
                  ((FrameInfo)frames.elementAt(i)).restore(q);
            }
            else {
              // rebuild the frameset from the history entry
                removeFrames();
                isFrameset = true;
                colValues = frameHistory.colValues;
                colTypes = frameHistory.colTypes;
                rowValues = frameHistory.rowValues;
                rowTypes = frameHistory.rowTypes;
                try {
                    setDocumentBaseString(frameHistory.loc);
                } catch (MalformedURLException ex) {}
                for(int i=0; i<frameHistory.numSubFrames; i++) {
                    // Each child starts as an empty frameset named "temp"; its restore call takes
                    // the name from its own entry and, for a leaf entry, setCurrentLocation turns
                    // it into a document frame through htmlAppend.
                    FrameInfo child = new FrameInfo(parent, "temp");
                    frames.addElement(child);
                    child.restore(q);
                }
            }
        }
        else {
            // A leaf entry reloads its location, or only jumps within it when it is the same file,
            // then waits to scroll to the saved position.
            setCurrentLocation(frameHistory.loc, null, frameHistory.pos);
        }
    }

    FrameInfo findFrame(String name) {
        // Depth-first, checking this node before its children; the first match wins and null means
        // no node in the subtree has the name.
        if(name.equals(this.name)) return this;
        FrameInfo found=null;
        if(isFrameset) {
            int size=frames.size();
            for(int i=0; i<size && found==null; i++)
              found=((FrameInfo)frames.elementAt(i)).findFrame(name);
        }
        return found;
    }

    FontInfo getFontInfo() {
        return parent.getFontInfo();
    }

    String getEncoding() {
        return parent.getEncoding();
    }

    String getName() {
        return name;
    }

    void setDocumentTitle(String s) {
        // Only the node named "_top" passes titles on to the parent; titles of inner frames stop
        // here.
        if("_top".equals(name)) parent.setDocumentTitle(s);
    }

    URL getDocumentBase() {
        return baseURL;
    }

    void setDocumentBase(URL url) {
        baseURL=url;
        // Only the "_top" node fires "documentBase", and the flag stays set while its listeners
        // run.
        baseChangeFlag = true;
        if("_top".equals(name)) {
            parent.firePropertyChange("documentBase", null, getDocumentBaseString());
        }
        baseChangeFlag = false;
    }

    String getDocumentBaseString() {
        if(baseURL==null) return "";
        return baseURL.toString();
    }

    void setDocumentBaseString(String base) throws MalformedURLException {
        if(baseChangeFlag) return; // ignore calls made while the base is being changed
        this.prevURL = baseURL;
        if(baseURL==null) baseURL=new URL(base);
        else baseURL=new URL(baseURL, base);
        setDocumentBase(baseURL);
    }

    void restart() {
        // Drops all children or the document and leaves an empty frameset, the same state as a new
        // root.
        removeFrames();
        isFrameset=true;
    }

    private void setCurrentLocation(String str, String postData, Point pos) {
        if(isFrameset) {
            // htmlAppend(str, postData) clears the frameset first, which creates doc. That is why doc
            // is non-null on the next line.
            htmlAppend(str, postData);
            if(pos!=null) doc.setWaitForPos(pos);
        }
        else {
            URL url=null;
            // If the string cannot be resolved, url stays null and goes to BrowserTools.sameFile
            // as it is.
            try { url=new URL(baseURL, str); }
            catch(MalformedURLException e) {}
            // same file: only jump to the reference instead of reloading
            if(postData==null && BrowserTools.sameFile(url, baseURL)) {
                // A GET of the same file keeps the loaded document: the base takes the new URL
                // with its new reference and the frame is handed that URL for its reference
                // instead of reparsing.
                prevURL = baseURL;
                setDocumentBase(url);
                doc.setWaitForRef(baseURL);
                if(pos!=null) doc.setWaitForPos(pos);
                doc.finalDocumentDimension(false);
            }
            else {
                // Otherwise the old document is ended and a fresh one begun before loading.
                htmlClear();
                htmlAppend(str, postData);
                if(pos!=null) doc.setWaitForPos(pos);
            }
        }
    }

    void setCurrentLocation(String str, String postData) {
        setCurrentLocation(str, postData, null);
    }

    void htmlClear() {
        // A frameset turns into a leaf: children are removed, a DocumentFrame with scrolling 0 is
        // added and the container validated. A leaf ends its document and begins a new one in the
        // same DocumentFrame.
        if(isFrameset) {
            removeFrames();
            isFrameset=false;
            doc=new DocumentFrame(this, 0);
            parent.add(doc);
            parent.validate();
        }
        else {
            doc.htmlEndDocument();
            doc.htmlBeginDocument();
        }
        setDocumentTitle("empty");
    }

    void dispose() {
        removeFrames();
    }

    void htmlAppend(String str) {
        if(isFrameset) htmlClear();
        // Appends literal HTML text rather than a URL, with the string length as the content
        // length.
        doc.htmlAppend(new StringReader(str), "text/html", str.length());
    }

    void htmlAppend(Reader reader, String mime) {
        if(isFrameset) htmlClear();
        // Passes -1 where the String overload passes a known length.
        doc.htmlAppend(reader, mime, -1);
    }

    void htmlAppend(String str, String postData) {
        if(isFrameset) htmlClear();
        // On a resolve failure an error message is appended as HTML instead; this works because
        // the frame is already a leaf.
        try { setDocumentBaseString(str); } catch(MalformedURLException e) {
            htmlAppend("Malformed URL :"+str+"<br>cannot load");
            return; }
        setDocumentTitle(getDocumentBaseString());
        LexCache cache=Browser.getLexCache();
        // A POST (with postData) is always sent; only pages fetched without one are cached.
        if(cache!=null && baseURL!=null && postData==null) {
            // A cache hit is fed to the frame with its stored MIME type and length, and the frame
            // is handed the URL for its reference as the same-file path does.
            LexCacheCell cell=cache.getCachedURL(baseURL);
            if(cell!=null) {
                doc.htmlAppend(cell, cell.getMimeType(), cell.getLength());
                doc.setWaitForRef(baseURL);
                return;
            }
        }
        // Otherwise the frame fetches baseURL itself, sending postData when present.
        doc.htmlAppend(baseURL, postData);
    }

    void htmlWait(boolean waitAll) {
        doc.htmlWait(waitAll);
    }

    void htmlInterrupt() {
        doc.htmlInterrupt();
    }

    // just call this successively for all documents to be printed
    void printDoc(PrintJob pj) {
        if(!isFrameset) doc.printDoc(pj);
    }

    void setCursor(Cursor cursor) {
        doc.setCursor(cursor);
    }

    void setAbsoluteTableWidths(boolean flag) {
        absoluteTableWidths = flag;
    }

    boolean getAbsoluteTableWidths() {
        return absoluteTableWidths;
    }

    // DocumentFrame methods

    void setScrollPosition(int x, int y) {
        // Framesets have no scroll state: this setter does nothing for them and the getters below
        // report zero points and sizes.
        if(!isFrameset) doc.setScrollPosition(x, y);
    }

    Point getScrollPosition() {
        if(!isFrameset) return doc.getScrollPosition();
        return new Point(0, 0);
    }

    Dimension getDocumentSize() {
        if(!isFrameset) return doc.getDocumentSize();
        return new Dimension(0, 0);
    }

    Dimension getViewportSize() {
        if(!isFrameset) return doc.getViewportSize();
        return new Dimension(0, 0);
    }

  /* TAG CALLBACKS */

    /* FRAME/FRAMESET tags */

    void parseBeginFrameset(int[] cV, int[] cT, int[] rV, int[] rT) {
        // Nested framesets are named after the frameset they sit in, e.g. inside "_top" the first
        // is "_top#0" and one inside that "_top#0#0". The node is only pushed here; it joins the
        // tree at parseEndFrameset.
        FrameInfo frame=this;
        if(!framesetStack.empty())
          frame=(FrameInfo)framesetStack.peek();
        FrameInfo newframeset=new FrameInfo(parent, makeFrameName(frame), cV, cT, rV, rT);
        framesetStack.push(newframeset);
    }

    void parseEndFrameset() {
        if(!framesetStack.empty()) {
            // Closing an inner frameset attaches it to the enclosing one; addFrame drops it if
            // that grid is full.
            FrameInfo frameset=(FrameInfo)framesetStack.pop();
            if(!framesetStack.empty()) {
                ((FrameInfo)framesetStack.peek()).addFrame(frameset);
            }
            else {
                // Closing the outermost frameset replaces this node's content: old children go,
                // the new frameset becomes the only child of this one-cell frameset, and any
                // document shown here is taken out of the container and ended.
                if(isFrameset) removeFrames();
                isFrameset=true;
                frames.addElement(frameset);
                if(doc!=null) {
                    parent.remove(doc);
                    DocumentFrame temp=doc;
                    doc=null;
                    parent.validate();
                    temp.htmlEndDocument();
                }
            }
        }
    }

    void parseAddFrame(String src, String frameName, int mw, int mh,
        int scrolling) {
        FrameInfo frame=this;
        if(!framesetStack.empty())
          frame=(FrameInfo)framesetStack.peek();
        try {
            // Negative scrolling counts as 0. If either margin is given, a missing one becomes 0,
            // e.g. mw 5 and mh -1 give 5 and 0; if neither is given both stay negative and the
            // frame keeps its 10 by 10 defaults.
            int sc=scrolling;
            if(sc<0) sc=0;
            int margin_width=mw;
            int margin_height=mh;
            if(mw>=0 || mh>=0) {
                margin_width=(margin_width>=0) ? margin_width : 0;
                margin_height=(margin_height>=0) ? margin_height : 0;
            }
            // src is resolved against this node's base, the page holding the FRAME tags; an
            // unresolvable src skips the frame without any message.
            URL url=new URL(getDocumentBase(), src);
            String name=frameName;
            if(name==null) name=makeFrameName(frame);
            FrameInfo newframe=new FrameInfo(parent, url.toString(), name,
                null, margin_width, margin_height, sc);
            frame.addFrame(newframe);
        }
        catch(MalformedURLException ex) {}
    }

    /* END FRAME/FRAMESET tags */

    private void addFrame(FrameInfo newframe) {
        // Children beyond columns times rows are not added, which keeps every child index inside
        // cols and rows during layout. Leaves accept no children.
        if(!isFrameset) return;
        if(frames.size()<colValues.length*rowValues.length)
          frames.addElement(newframe);
    }

    private void removeFrames() {
        // Recursively releases the subtree: each leaf ends its document and takes its
        // DocumentFrame out of the container, and framesets start a new empty list.
        if(isFrameset) {
            int numframes=frames.size();
            for(int i=0; i<numframes; i++)
              ((FrameInfo)frames.elementAt(i)).removeFrames();
            frames=new Vector();
        }
        else {
            if(doc!=null) {
                doc.htmlEndDocument();
                parent.remove(doc);
                doc=null;
            }
        }
        frameNameCounter=0;
    }

    void doLayout(int x, int y, int width, int height) {
        if(isFrameset) doLayoutFrameset(x, y, width, height);
        else if(doc!=null) doLayoutFrame(x, y, width, height);
    }

    private void doLayoutFrame(int x, int y, int width, int height) {
        if(doc!=null) {
            doc.setBounds(x, y, width, height);
        }
    }

    private void doLayoutFrameset(int x, int y, int width, int height) {

        int[] cols=new int[colValues.length];
        int[] rows=new int[rowValues.length];

        // width
        int sum=width;
        int total=0;
        // Type 1 takes a percentage of width, type 2 is a relative weight filled in later, any
        // other type a fixed pixel size; sum ends as the width left over and total as the sum of
        // relative weights.
        for(int i=0; i<colValues.length; i++) {
            if(colTypes[i]==1) {
                int size=(colValues[i]*width)/100;
                sum-=size;
                cols[i]=size;
            }
            else if(colTypes[i]==2) {
                total+=colValues[i];
                cols[i]=0;
            }
            else {
                sum-=colValues[i];
                cols[i]=colValues[i];
            }
        }

        // Leftover width is shared among relative columns by weight: width 400 with 100 px, * and
        // 2* leaves 300 over total 3, giving 100, 100 and 200. Otherwise any remainder, positive
        // or negative, is spread over all columns in proportion to size: width 400 with 50% and
        // 100 px gives 200 and 100 with sum 100, so they grow to 266 and 133, and relative columns
        // stay 0.
        if(sum>0 && total>0) {
            for(int i=0; i<colValues.length; i++) {
                if(colTypes[i]==2) cols[i]=(sum*colValues[i])/total;
            }
        }
        else if(sum!=0) {
            // "normalize" to 100% of available width
            for(int i=0; i<colValues.length; i++)
              cols[i]+=(sum*cols[i])/(width-sum);
        }

        // height
        sum=height;
        total=0;
        // Rows are sized from height in the same two steps as columns.
        for(int i=0; i<rowValues.length; i++) {
            if(rowTypes[i]==1) {
                int size=(rowValues[i]*height)/100;
                sum-=size;
                rows[i]=size;
            }
            else if(rowTypes[i]==2) {
                total+=rowValues[i];
                rows[i]=0;
            }
            else {
                sum-=rowValues[i];
                rows[i]=rowValues[i];
            }
        }

        if(sum>0 && total>0) {
            for(int i=0; i<rowValues.length; i++) {
                if(rowTypes[i]==2) rows[i]=(sum*rowValues[i])/total;
            }
        }
        else if(sum!=0) {
            // "normalize" to 100% of available height
            for(int i=0; i<rowValues.length; i++)
              rows[i]=rows[i]+(sum*rows[i])/(height-sum);
        }

        // place bounds of children
        int numframes=frames.size();
        // Children fill cells row by row, left to right: w is the column, h the row, and xx goes
        // back to x when a row is full, so with two columns the third child starts the second row.
        int w=0;
        int h=0;
        int xx=x;
        int yy=y;
        for(int i=0; i<numframes; i++) {
            ((FrameInfo)frames.elementAt(i)).doLayout(xx, yy, cols[w], rows[h]);
            xx+=cols[w];
            w++;
            if(w>=cols.length) {
                w=0;
                xx=x;
                yy+=rows[h];
                h++;
            }
        }
    }

    String getParsingProgress() {
        return progress;
    }

    void passParsingProgress(int state, int count) {
        // Progress reads as the frame name, state and count joined by spaces, and is also fired as
        // "parsingProgress".
        progress=name+" "+state+" "+count;
        parent.firePropertyChange("parsingProgress", null, progress);
    }

    void passMouseOverLink(int id, String link, String target, String outputString) {
        // "_self" becomes this frame's own name, so listeners get a concrete target.
        if(target.equals("_self")) target=name;
        // A link that cannot be resolved against baseURL is passed on unchanged.
        try { link=new URL(baseURL, link).toString(); } catch(MalformedURLException e) {}
        MouseOverLinkEvent ev=new MouseOverLinkEvent(id, link, target, outputString);
        parent.fireMouseOverLink(ev);
    }

    void passScrollPosition() {
        // Fires only when the parent's current frame equals this name, so scrolling in other
        // frames is not reported.
        if(parent.getCurrentFrame().equals(name))
          parent.firePropertyChange("scrollPosition", null, getScrollPosition());
    }

    void showStatus(String str) {
        parent.setStatusString(str);
        parent.firePropertyChange("statusString", null, str);
    }

    void processEvent(AWTEvent e) {
        parent.redispatchEvent(e);
    }

    URL getReferer() {
        return prevURL;
    }

    int getMarginWidth() {
        return marginWidth;
    }

    int getMarginHeight() {
        return marginHeight;
    }

    private String makeFrameName(FrameInfo frame) {
        // Builds the next name from frame's name and frame's own counter, e.g. "_top#0" and then
        // "_top#1"; the counter belongs to frame, not to this node.
        String ret=new StringBuffer().append(frame.getName()).append("#")
            .append(frame.frameNameCounter).toString();
        frame.frameNameCounter++;
        return ret;
    }
}
