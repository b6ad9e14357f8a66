/*
 * Builds a table as a box. Parser-side calls to addTableRow, addTableCell and addBox fill
 * BoxTableCell objects, which are recorded in cellInfos with their grid position and spans, plus
 * an optional caption cell. finishTable must then size the per-column and per-row arrays before
 * any layout. minMaxLayout derives each column's minimum and maximum width, taking single-column
 * cells first and spanning cells after. layout then chooses column widths from the available
 * width, lays out every cell, derives row heights, and assigns coordinates and vertical offsets.
 * move, paint and the mouse handlers all read those coordinates, so they need a prior layout.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

class BoxTable extends Box implements ActiveBox
{

/**
 * One CellInfo per cell, in the order added; the last element is the current cell, and the cell
 * setters rely on that.
 */
private Vector cellInfos;
/**
 * Caption cell, or null when there is none; it is kept out of cellInfos, so it takes no grid
 * position.
 */
private CellInfo capCellInfo;
/**
 * ALIGN_TOP puts the caption above the grid; any other value puts it below.
 */
private int capVAlign;
/**
 * Vertical offset of the caption inside the table, set by layout.
 */
private int capY;
private int capHeight;
/**
 * Stays -1 until the first row or cell opens, so the first addTableRow lands on row 0.
 */
private int cur_row;
private int cur_col;
/**
 * Grid size, grown by addTableCell and used to size the arrays in finishTable.
 */
private int numRows;
private int numCols;
/**
 * Null between rows; addBox treats null as a request to open an implicit cell.
 */
private BoxTableCell cur_cell;
private int row_align = ATTRIB_ALIGN_LEFT;
private int row_valign = ALIGN_MIDDLE;
private Color row_color;
/**
 * Negative means a percentage of the available width, positive a fixed width, and zero sizes the
 * table from its content.
 */
private int table_width;
private int border_size;
private int cell_spacing = 3;
private int cell_padding = 1;
/**
 * Left and top edges of each column and row, relative to the table.
 */
private int [] colCoord;
private int [] rowCoord;
/**
 * After layout these also include one cell spacing and both paddings.
 */
private int [] colWidth;
private int [] rowHeight;
/**
 * Last result of minMaxLayout: width holds the table's minimum width, height holds its maximum.
 */
private Dimension tableMinMax;
private int [] colMinWidth;
private int [] colMaxWidth;

static final int ALIGN_TOP = 0;
static final int ALIGN_BOTTOM = 1;
static final int ALIGN_MIDDLE = 2;

BoxTable(DocContainer d, int tw, int bs)
{
	super(d);
	table_width = tw;
	border_size = bs;
	cur_row = -1;
	cur_col = 0;
	numCols = 0;
	numRows = 0;
	cur_cell = null;
	cellInfos = new Vector();
	tableMinMax = null;
	capCellInfo = null;
	capY = 0;
	capHeight = 0;
}

void setRowAlign(int a)
{
	row_align = a;
}

int getRowAlign()
{
	return row_align;
}

void setRowVAlign(int a)
{
	row_valign = a;
}

void setRowColor(Color c)
{
	row_color = c;
}

/**
 * Resets the column cursor and the per-row attributes, so a row never inherits another row's
 * alignment or colour.
 */
void addTableRow()
{
	cur_row++;
	cur_col = 0;
	cur_cell = null;
	row_align = ATTRIB_ALIGN_LEFT;
	row_valign = ALIGN_MIDDLE;
	row_color = null;
}

/**
 * Returns null when no cell is open in the current row.
 */
Color getCellColor()
{
	if (cur_cell != null) {
		int cur_cell_info;
		cur_cell_info = cellInfos.size() - 1;
		return ((CellInfo)cellInfos.elementAt(cur_cell_info)).color;
	}
	return null;
}

void setCellVAlign(int a)
{
	if (cur_cell != null) {
		int cur_cell_info;
		cur_cell_info = cellInfos.size() - 1;
		((CellInfo)cellInfos.elementAt(cur_cell_info)).valign = a;
	}
}

void setCellColor(Color c)
{
	if (cur_cell != null) {
		int cur_cell_info;
		cur_cell_info = cellInfos.size() - 1;
		((CellInfo)cellInfos.elementAt(cur_cell_info)).color = c;
	}
}

void setCellSpacing(int cs)
{
	cell_spacing = cs;
}

void setCellPadding(int cp)
{
	cell_padding = cp;
}

/**
 * Places a new cell at the current row and the first free column. Columns still covered by a
 * rowspan from an earlier row are skipped. For example, if row 0 holds a cell at column 0 with
 * rowspan 2, then a cell added in row 1 starting at column 0 moves to column 1.
 */
void addTableCell(int colspan, int rowspan, int set_width, int set_height)
{
	if (cur_row < 0) {
		cur_row = 0;
	}
	int n;
	n = cellInfos.size();
	// Increment cur_col if occupied by a previous cell
	int old_cur_col;
	old_cur_col = -1;
	for (int i = 0; i < n; i++) {
		CellInfo ci;
		ci = (CellInfo)cellInfos.elementAt(i);
		// An earlier cell blocks the position if its rows reach the current row and its column
		// falls inside the new cell's column range; old_cur_col only lets skips move rightwards.
		if (ci.row < cur_row && ci.row + ci.rowspan > cur_row &&
				ci.col >= cur_col && cur_col + colspan > ci.col &&
				old_cur_col < ci.col) {
			cur_col = ci.col + ci.colspan;
			old_cur_col = ci.col;
			i = 0;
		}
	
	}
	cur_cell = new BoxTableCell();
	CellInfo cell_info = new CellInfo(cur_cell,
                                          cur_col, cur_row,
                                          colspan, rowspan,
                                          set_width, set_height);
	cellInfos.addElement(cell_info);
	// Must come after addElement, because the setters act on the last element. The new cell takes
	// the row's vertical alignment and, if one is set, the row colour.
	setCellVAlign(row_valign);
	if (row_color != null) {
		setCellColor(row_color);
	}
	// Only the cell's starting column counts toward numCols, so the extra columns of a span never
	// widen the grid; the layout code clips spans to the grid edge.
	numRows = cur_row + 1;
	if (cur_col + 1 > numCols) {
		numCols = cur_col + 1;
	}
	cur_col += colspan;
}

/**
 * The caption becomes cur_cell, so the addBox calls that follow fill the caption.
 */
void addCaption(int a)
{
	capVAlign = a;
	cur_cell = new BoxTableCell();
	capCellInfo = new CellInfo(cur_cell,
                                               0, 0,
                                               1, 1,
                                               -1, -1);
}

/**
 * Call this after the last cell is added and before minMaxLayout or layout, since the arrays are
 * sized from the final row and column counts.
 */
void finishTable()
{
	colWidth = new int[numCols];
	rowHeight = new int[numRows];
	colCoord = new int[numCols];
	rowCoord = new int[numRows];
	colMinWidth = new int[numCols];
	colMaxWidth = new int[numCols];
}

/**
 * Content arriving before any cell in the row opens an implicit 1x1 cell with no set size.
 */
void addBox(Box b)
{
	if (cur_cell == null) {
		addTableCell(1, 1, 0, 0);
	}
	cur_cell.addBox(b);
}

/**
 * Two passes, so that spanning cells see the column widths already settled by single-column cells.
 */
Dimension minMaxLayout()
{
	int i;
	int j;
	int k;
	int n;
	// Computed afresh each time: an image in a cell may have got its size since the last time.
	for (j = 0; j < numCols; j++) {
		colMinWidth[j] = 0;
		colMaxWidth[j] = 0;
	}
	n = cellInfos.size();
	// Layout single col cells
	for (i = 0; i < n; i++) {
		CellInfo ci;
		ci = (CellInfo)cellInfos.elementAt(i);
		BoxTableCell cell;
		cell = ci.cell;
		int cell_colspan;
		cell_colspan = ci.colspan;
		// Spans that run past the last column are clipped, because numCols counts only starting
		// columns.
		if (ci.col + cell_colspan > numCols) {
			cell_colspan = numCols - ci.col;
		}
		if (cell_colspan <= 1) {
			cell.minMaxLayout();
			int cell_minWidth;
			cell_minWidth = cell.minWidth;
			int cell_maxWidth;
			cell_maxWidth = cell.maxWidth;
			int set_width;
			set_width = ci.set_width;
			// With absolute table widths, a stated width fixes both bounds. Otherwise it only sets
			// the maximum, and never below the content minimum.
			if (set_width > 0) {
				if (doc.getAbsoluteTableWidths()) {
					cell_minWidth = set_width;
					cell_maxWidth = set_width;
				} else if (set_width >= cell_minWidth) {
					cell_maxWidth = set_width;
				} else {
					cell_maxWidth = cell_minWidth;
				}
			}
			// Each column keeps the largest minimum and the largest maximum among its cells.
			if (colMinWidth[ci.col] < cell_minWidth) {
				colMinWidth[ci.col] = cell_minWidth;
			}
			if (colMaxWidth[ci.col] < cell_maxWidth) {
				colMaxWidth[ci.col] = cell_maxWidth;
			}
		}
	}
	// Layout multiple col cells
	for (i = 0; i < n; i++) {
		CellInfo ci;
		ci = (CellInfo)cellInfos.elementAt(i);
		BoxTableCell cell;
		cell = ci.cell;
		int cell_colspan;
		cell_colspan = ci.colspan;
		if (ci.col + cell_colspan > numCols) {
			cell_colspan = numCols - ci.col;
		}
		if (cell_colspan > 1) {
			cell.minMaxLayout();
			int cell_minWidth;
			cell_minWidth = cell.minWidth;
			int cell_maxWidth;
			cell_maxWidth = cell.maxWidth;
			int set_width;
			set_width = ci.set_width;
			// The absolute-width option is not applied to spanning cells; a stated width only
			// raises the maximum.
			if (set_width > 0) {
				if (set_width >= cell_minWidth) {
					cell_maxWidth = set_width;
				} else {
					cell_maxWidth = cell_minWidth;
				}
			}
			int t;
			t = 0;
			for (k = 0; k < cell_colspan; k++) {
				t += colMinWidth[ci.col + k];
			}
			// A shortfall is spread in proportion to the current widths. For example, columns of
			// 20 and 60 (t=80) under a cell needing 120 gain 10 and 30, giving 30 and 90. Integer
			// division can drop a few pixels.
			if (t < cell_minWidth) {
				if (t > 0) {
					for (k = 0; k < cell_colspan; k++) {
						colMinWidth[ci.col + k] +=
                          (cell_minWidth - t) *
                          colMinWidth[ci.col + k] / t;
					}
				} else {
					int z;
					z = cell_minWidth / cell_colspan;
					for (k = 0; k < cell_colspan; k++) {
						colMinWidth[ci.col + k] = z;
					}
				}
			}
			t = 0;
			for (k = 0; k < cell_colspan; k++) {
				t += colMaxWidth[ci.col + k];
			}
			// Same proportional spreading, applied to the maximum widths.
			if (t < cell_maxWidth) {
				if (t > 0) {
					for (k = 0; k < cell_colspan; k++) {
						colMaxWidth[ci.col + k] +=
                          (cell_maxWidth - t) *
                          colMaxWidth[ci.col + k] / t;
					}
				} else {
					int z;
					z = cell_maxWidth / cell_colspan;
					for (k = 0; k < cell_colspan; k++) {
						colMaxWidth[ci.col + k] = z;
					}
				}
			}
		}
	}
	int table_min_width;
	int table_max_width;
	// Fixed overhead: two borders, a spacing on each side of every column, and padding on both
	// sides of each column. With 3 columns, border 1, spacing 3 and padding 1, that is 2+12+6=20.
	table_min_width =
      border_size * 2 + cell_spacing * (numCols + 1) +
      cell_padding * 2 * numCols;
	table_max_width =
      border_size * 2 + cell_spacing * (numCols + 1) +
      cell_padding * 2 * numCols;
	for (j = 0; j < numCols; j++) {
		table_min_width += colMinWidth[j];
		table_max_width += colMaxWidth[j];
	}
	tableMinMax = new Dimension(table_min_width, table_max_width);
	return tableMinMax;

}

void layout(int avail_width, boolean incr)
{
	int i;
	int y;
	int x;
	int j;
	int n;
	// Incremental passes leave the table as it is; a full pass recomputes the min/max widths
	// first.
	if (incr) {
		return;
	}
	minMaxLayout();
	for (j = 0; j < numCols; j++) {
		colWidth[j] = 0;
		colCoord[j] = 0;
	}
	for (j = 0; j < numRows; j++) {
		rowHeight[j] = 0;
		rowCoord[j] = 0;
	}
	// A percentage width of -50 with 600 available gives -(-600*50)/100=300. A fixed width adds
	// spacing and padding on both sides.
	if (table_width < 0) {
		avail_width = -avail_width * table_width / 100;
	} else if (table_width > 0) {
		avail_width = table_width + (cell_spacing + cell_padding) * 2;
	}
	// Three cases: room for every maximum, no room beyond the minimums, or somewhere in between.
	if (avail_width >= tableMinMax.height) {
		if (table_width == 0) {
			for (j = 0; j < numCols; j++) {
				colWidth[j] = colMaxWidth[j];
			}
		} else {
			// The surplus is shared in proportion to the maximum widths. With a total of 200 and a
			// surplus of 100, a column with a maximum of 50 becomes 50+50*100/200=75.
			int surplus;
			surplus = avail_width - tableMinMax.height;
			int max_total;
			max_total = tableMinMax.height;
			// Avoids division by zero.
			if (max_total == 0) {
				surplus = 1;
				max_total = 1;
			}
			for (j = 0; j < numCols; j++) {
				colWidth[j] = colMaxWidth[j] +
								colMaxWidth[j] * surplus / max_total;
			}
		}
	} else if (avail_width <= tableMinMax.width) {
		for (j = 0; j < numCols; j++) {
			colWidth[j] = colMinWidth[j];
		}
	} else {
		// Every column moves from its minimum toward its maximum by the same fraction,
		// extra/range. For a table with min 100, max 300 and 200 available, a column with min 20
		// and max 80 gets 20+60*100/200=50.
		int extra;
		extra = avail_width - tableMinMax.width;
		int range;
		range = tableMinMax.height - tableMinMax.width;
		if (range == 0) {
			extra = 1;
			range = 1;
		}
		for (j = 0; j < numCols; j++) {
			colWidth[j] = colMinWidth[j] +
                (colMaxWidth[j] - colMinWidth[j]) * extra / range;
		}
	}
	n = cellInfos.size();
	// Layout the cells
	for (i = 0; i < n; i++) {
		CellInfo ci;
		ci = (CellInfo)cellInfos.elementAt(i);
		BoxTableCell cell;
		cell = ci.cell;
		int cell_colspan;
		cell_colspan = ci.colspan;
		if (ci.col + cell_colspan > numCols) {
		     cell_colspan = numCols - ci.col;
		}
                   
		// Calculate available width for cell
		int w;
		w = 0;
		for (j = 0; j < cell_colspan; j++) {
			w += colWidth[ci.col + j];
		}
		cell.layout(w, w);
	}
	// Calculate cell heights for single row cells
	for (i = 0; i < n; i++) {
		CellInfo ci;
		ci = (CellInfo)cellInfos.elementAt(i);
		BoxTableCell cell;
		cell = ci.cell;
		int cell_rowspan;
		cell_rowspan = ci.rowspan;
		if (ci.row + cell_rowspan > numRows) {
			cell_rowspan = numRows - ci.row;
		}
		if (cell_rowspan <= 1) {
			int h;
			h = cell.size().height;
			if (ci.set_height > h) {
				h = ci.set_height;
			}
			if (h > rowHeight[ci.row]) {
				rowHeight[ci.row] = h;
			}
		}
	}
	// Calculate cell heights for multiple row cells
	for (i = 0; i < n; i++) {
		CellInfo ci;
		ci = (CellInfo)cellInfos.elementAt(i);
		BoxTableCell cell;
		cell = ci.cell;
		int cell_rowspan;
		cell_rowspan = ci.rowspan;
		if (ci.row + cell_rowspan > numRows) {
			cell_rowspan = numRows - ci.row;
		}
		if (cell_rowspan > 1) {
			int h;
			h = cell.size().height;
			if (ci.set_height > h) {
				h = ci.set_height;
			}
			int spanned;
			spanned = 0;
			for (j = 0; j < cell_rowspan; j++) {
				spanned += rowHeight[ci.row + j];
			}
			// Spread in proportion, as with widths. Rows of 10 and 30 under a cell of 80 gain 10
			// and 30, giving 20 and 60. Rows that are all zero get an equal share instead.
			if (spanned < h) {
				if (spanned > 0) {
					for (j = 0; j < cell_rowspan; j++) {
						rowHeight[ci.row + j] +=
                          (h - spanned) *
                          rowHeight[ci.row + j] / spanned;
					}
				} else {
					int share;
					share = h / cell_rowspan;
					for (j = 0; j < cell_rowspan; j++) {
						rowHeight[ci.row + j] += share;
					}
				}
			}
		}
	}
	// Columns run left to right from inside the border. Each width now grows by one spacing and
	// both paddings, so x advances by the full column pitch.
	x = border_size + cell_spacing;
	// Create the col coordinates
	for (j = 0; j < numCols; j++) {
		colCoord[j] = x;
		colWidth[j] += cell_spacing + cell_padding * 2;
		x += colWidth[j];
	}
	int table_width;
	// This local holds the total pixel width; the field keeps its configured value.
	table_width = x + border_size;

	capHeight = 0;
	// The caption is laid out across the whole table width less padding; its height then gains
	// spacing and padding.
	if (capCellInfo != null) {
		capCellInfo.cell.layout(table_width - cell_padding * 2,
                                        table_width - cell_padding * 2);
		capHeight = capCellInfo.cell.size().height +
				cell_spacing + cell_padding * 2;
	}

	y = border_size + cell_spacing;
	// A top caption pushes the rows down; otherwise the caption goes after the last row, at capY.
	if (capVAlign == ALIGN_TOP) {
		capY = 0;
		y += capHeight;
	}
	// Create the row coordinates
	for (j = 0; j < numRows; j++) {
		rowCoord[j] = y;
		rowHeight[j] += cell_spacing + cell_padding * 2;
		y += rowHeight[j];
	}
	int table_height;
	table_height = y + border_size;
	if (capVAlign != ALIGN_TOP) {
		capY = table_height;
		table_height += capHeight;
	}

	resize(table_width, table_height);
	// Align cells
	for (i = 0; i < n; i++) {
		CellInfo ci;
		ci = (CellInfo)cellInfos.elementAt(i);
		// Calculate the available height for this cell
		int hi;
		hi = -cell_spacing;
		for (j = 0; j < ci.rowspan && ci.row + j < numRows; j++) {
			hi += rowHeight[ci.row + j];
		}
		hi -= cell_padding * 2;
		// Calculate the height of the cell contents
		int ch;
		ch = ci.cell.size().height;
		if (ci.valign == ALIGN_MIDDLE) {
			ci.add_y = (hi - ch) / 2;
		} else if (ci.valign == ALIGN_BOTTOM) {
			ci.add_y = hi - ch;
		} else { // ALIGN_TOP
			ci.add_y = 0;
		}
	}
}

/**
 * Places each cell's boxes at the table origin plus the cell coordinate, the padding and the
 * vertical offset; layout must run first.
 */
void move(int tx, int ty)
{
	super.move(tx, ty);
	int n;
	n = cellInfos.size();
	for (int i = 0; i < n; i++) {
		CellInfo ci;
		ci = (CellInfo)cellInfos.elementAt(i);
		int cx;
		cx = colCoord[ci.col];
		int cy;
		cy = rowCoord[ci.row];
		ci.cell.translate(
                    cx + tx + cell_padding,
                    cy + ty + cell_padding + ci.add_y);
	}
	if (capCellInfo != null) {
		capCellInfo.cell.translate(
                    tx + cell_padding,
                    ty + cell_padding + capY);
	}
}

void paint(Graphics g)
{
	Rectangle clip;
	clip = g.getClipBounds();
	int n;
	n = cellInfos.size();
	g.setColor(color);
	if (capVAlign == ALIGN_TOP) {
		// Draws the border border_size times as nested 3D rectangles around the grid, leaving out
		// the caption area; a top caption shifts the border down by capHeight.
		for (int j = 0; j < border_size; j += 1) {
			g.draw3DRect(
                            j, capHeight + j,
                            width - j * 2 - 1,
                            height - capHeight - j * 2 - 1, true);
		}
	} else {
		for (int j = 0; j < border_size; j += 1) {
			g.draw3DRect(
                            j, j,
                            width - j * 2 - 1,
                            height - capHeight - j * 2 - 1, true);
		}
	}
	for (int i = 0; i < n; i++) {
		CellInfo ci;
		ci = (CellInfo)cellInfos.elementAt(i);
		int cx;
		cx = colCoord[ci.col];
		int cy;
		cy = rowCoord[ci.row];
		int cw;
		// The cell rectangle covers its spanned columns and rows minus one spacing, clipped at the
		// grid edge.
		cw = -cell_spacing;
		int ch;
		ch = -cell_spacing;
		for (int j = 0; j < ci.colspan && ci.col + j < numCols; j++) {
			cw += colWidth[ci.col + j];
		}
		for (int j = 0; j < ci.rowspan && ci.row + j < numRows; j++) {
			ch += rowHeight[ci.row + j];
		}
		// Determine if cell is visible
		if (clip.x <= cx + cw && clip.y <= cy + ch &&
                       cx <= clip.x + clip.width &&
                       cy <= clip.y + clip.height) {
			if (ci.color != null) {
				g.setColor(ci.color);
				g.fillRect(cx, cy, cw, ch);
			}
			g.setColor(color);
			if (border_size > 0) {
				// A sunken frame is drawn around the cell only when the table has a border.
				g.draw3DRect(cx - 1, cy - 1, cw + 1, ch + 1, false);
			}
			cx += cell_padding;
			cy += cell_padding;
			// Switches into the cell's content coordinates and restores them afterwards, so later
			// cells still draw in table coordinates.
			g.translate(cx, cy + ci.add_y);
			ci.cell.paint(g);
			g.translate(- cx, - cy - ci.add_y);
		}
	}
	// The caption is drawn at the left edge with its content size, without background or frame.
	if (capCellInfo != null) {
		CellInfo ci;
		ci = capCellInfo;
		int cx;
		cx = 0;
		int cy;
		cy = capY;
		int cw;
		cw = ci.cell.size().width;
		int ch;
		ch = ci.cell.size().height;
		// Determine if cell is visible
		if (clip.x <= cx + cw && clip.y <= cy + ch &&
                       cx <= clip.x + clip.width &&
                       cy <= clip.y + clip.height) {
			cx += cell_padding;
			cy += cell_padding;
			g.translate(cx, cy + ci.add_y);
			ci.cell.paint(g);
			g.translate(- cx, - cy - ci.add_y);
		}
	}
}

Box mouseClicked(int mx, int my)
{
	int n;
	n = cellInfos.size();
	// The loop runs one step past the cells so that the last step tests the caption. The first
	// cell whose content contains the point gets the click, in cell-relative coordinates.
	for (int i = 0; i <= n; i++) {
		CellInfo ci;
		int cx;
		int cy;
		if (i < n) {
			ci = (CellInfo)cellInfos.elementAt(i);
			cx = colCoord[ci.col] + cell_padding;
			cy = rowCoord[ci.row] + cell_padding + ci.add_y;
		} else if (capCellInfo != null) {
			ci = capCellInfo;
			cx = cell_padding;
			cy = capY + cell_padding;
		} else {
			return null;
		}
		int cw;
		cw = ci.cell.size().width;
		int ch;
		ch = ci.cell.size().height;
		// Determine if cell contains the pixel
		if (mx >= cx && mx < cx + cw &&
                                my >= cy && my < cy + ch) {
			return ci.cell.mouseClicked(mx - cx, my - cy);
		}
	}
	return null;
}

Box mouseMoved(int mx, int my)
{
	int n;
	n = cellInfos.size();
	// Same hit test as mouseClicked, used for pointer movement.
	for (int i = 0; i <= n; i++) {
		CellInfo ci;
		int cx;
		int cy;
		if (i < n) {
			ci = (CellInfo)cellInfos.elementAt(i);
			cx = colCoord[ci.col] + cell_padding;
			cy = rowCoord[ci.row] + cell_padding + ci.add_y;
		} else if (capCellInfo != null) {
			ci = capCellInfo;
			cx = cell_padding;
			cy = capY + cell_padding;
		} else {
			return null;
		}
		int cw;
		cw = ci.cell.size().width;
		int ch;
		ch = ci.cell.size().height;
		// Determine if cell contains the pixel
		if (mx >= cx && mx < cx + cw &&
                                my >= cy && my < cy + ch) {
			return ci.cell.mouseMoved(mx - cx, my - cy);
		}
	}
	return null;
}

/**
 * Forwards the call to every cell and then to the caption.
 */
public void activeShow()
{
	int n;
	n = cellInfos.size();
	for (int i = 0; i < n; i += 1) {
		CellInfo ci;
		ci = (CellInfo)cellInfos.elementAt(i);
		ci.cell.activeShow();
	}
	if (capCellInfo != null) {
		capCellInfo.cell.activeShow();
	}
}

public void activeHide()
{
	int n;
	n = cellInfos.size();
	for (int i = 0; i < n; i += 1) {
		CellInfo ci;
		ci = (CellInfo)cellInfos.elementAt(i);
		ci.cell.activeHide();
	}
	if (capCellInfo != null) {
		capCellInfo.cell.activeHide();
	}
}

public void activeInterrupt()
{
	int n;
	n = cellInfos.size();
	for (int i = 0; i < n; i += 1) {
		CellInfo ci;
		ci = (CellInfo)cellInfos.elementAt(i);
		ci.cell.activeInterrupt();
	}
	if (capCellInfo != null) {
		capCellInfo.cell.activeInterrupt();
	}
}

void setColor(Color c)
{
	/* map white to a dark gray and black to white */
	if (c.equals(Color.white)) {
		c = c.darker().darker();
	}
	if (c.equals(Color.black)) {
		c = Color.white;
	}
	super.setColor(c);
}

/**
 * Searches the table's own anchors, then each cell in order, then the caption; the first match
 * wins.
 */
Box getAnchorBox(String a)
{
	// Search this box
	Box ret_box;
	ret_box = super.getAnchorBox(a);
	if (ret_box != null) {
		return ret_box;
	}
	int n;
	n = cellInfos.size();
	int c;
	c = 0;
	// Search cell
	while (c < n && ret_box == null) {
		CellInfo ci;
		ci = (CellInfo)cellInfos.elementAt(c);
		ret_box = ci.cell.getAnchorBox(a);
		c += 1; // Next cell
	} // until end or found

	// Search cap
	if (ret_box == null && capCellInfo != null) {
		ret_box = capCellInfo.cell.getAnchorBox(a);
	}

	return ret_box;
}
}
