package ice.htmlbrowser;

/**
 * The block state of the Parser: the open link, word breaks, alignment, indent and the SUP/SUB
 * level of the text.
 */
class BlockControl {
    String link = null;
    String linkTargetFrame = null;
    boolean flagNoWordBreaks = false;
    // alignments are box attributes, Box.ATTRIB_ALIGN_*
    int p_align = Box.ATTRIB_ALIGN_LEFT;
    int div_align = Box.ATTRIB_ALIGN_LEFT;
    int baseIndent = 0;
    int curIndent = 0;
    // above zero raised (SUP), below zero lowered (SUB)
    int textVerticalPosition = 0;
}
