package ice.htmlbrowser;

import java.awt.Color;

//
// Class to store information about the cell like positions, etc.
//
class CellInfo {
    //
    // Cell's row / column position taking into account row/col spans.
    //
    int col, row;
    //
    // Cell's row and column span.
    //
    int colspan, rowspan;

    //
    // The suggested / set height and width of this cell;
    //
    int set_width, set_height;

    //
    // The alignment of the cell contents inside the object.
    //
    int valign = BoxTable.ALIGN_MIDDLE;
    Color color;

    //
    // Used in determing position of data.
    //
    BoxTableCell cell;
    
    //
    // Extra vertical offset.
    //
    int add_y;

    CellInfo(BoxTableCell cell, int col, int row, 
	     int colspan, int rowspan, int set_width, int set_height) {
	this.col = col;
	this.row = row;
	this.rowspan = rowspan;
	this.colspan = colspan;
	this.cell = cell;
	this.set_width = set_width;
	this.set_height = set_height;
    }
}
