/*
 * Turns a character stream of HTML, or of plain text, into layout boxes for a DocContainer,
 * working on a thread of its own that the constructor starts. setLexURLLoader or setLexReader
 * picks an encoding, gives a Reader to the Lex tokenizer, sets input_flag and wakes that thread.
 * The thread then pulls tokens one at a time: tags go through a name-to-code table into
 * processTag, and words go into addWord. Inline style is a TextControl saved on tcStack, and
 * alignment, indent, links and word-break rules are a BlockControl saved on bcStack around tables.
 * A META content-type may reopen the input under a new encoding mid-parse.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Its run method, on the thread the constructor starts, is what calls parseNextToken, and from
 * there processTag and addWord. setLexReader and setEncoding hand that thread its input.
 */
final class Parser implements Runnable {

    /**
     * Tag codes, each a distinct int from 1000 up. _S marks an opening tag, _E its closing tag,
     * and tags with no closing form have no suffix. processTag compares against them and uses them
     * as switch labels, so a new code needs both an entry in hashConfig and a branch there.
     */
    private static final int IB_AREA          = 1000;
    private static final int IB_BASE          = 1001;
    private static final int IB_BR            = 1002;
    private static final int IB_DD            = 1003;
    private static final int IB_DT            = 1004;
    private static final int IB_FRAME         = 1005;
    private static final int IB_HR            = 1006;
    private static final int IB_INPUT         = 1007;
    private static final int IB_IMG           = 1008;
    private static final int IB_PARAM         = 1009;
    private static final int IB_A_S           = 1010;
    private static final int IB_A_E           = 1011;
    private static final int IB_ADDRESS_S     = 1012;
    private static final int IB_ADDRESS_E     = 1013;
    private static final int IB_APPLET_S      = 1014;
    private static final int IB_APPLET_E      = 1015;
    private static final int IB_AREA_S        = 1016;
    private static final int IB_AREA_E        = 1017;
    private static final int IB_B_S           = 1018;
    private static final int IB_B_E           = 1019;
    private static final int IB_BIG_S         = 1020;
    private static final int IB_BIG_E         = 1021;
    private static final int IB_BLOCKQUOTE_S  = 1022;
    private static final int IB_BLOCKQUOTE_E  = 1023;
    private static final int IB_BODY_S        = 1024;
    private static final int IB_BODY_E        = 1025;
    private static final int IB_CENTER_S      = 1026;
    private static final int IB_CENTER_E      = 1027;
    private static final int IB_CITE_S        = 1028;
    private static final int IB_CITE_E        = 1029;
    private static final int IB_CODE_S        = 1030;
    private static final int IB_CODE_E        = 1031;
    private static final int IB_DIR_S         = 1032;
    private static final int IB_DIR_E         = 1033;
    private static final int IB_DIV_S         = 1034;
    private static final int IB_DIV_E         = 1035;
    private static final int IB_DL_S          = 1036;
    private static final int IB_DL_E          = 1037;
    private static final int IB_EM_S          = 1038;
    private static final int IB_EM_E          = 1039;
    private static final int IB_FONT_S        = 1040;
    private static final int IB_FONT_E        = 1041;
    private static final int IB_FORM_S        = 1042;
    private static final int IB_FORM_E        = 1043;
    private static final int IB_FRAMESET_S    = 1044;
    private static final int IB_FRAMESET_E    = 1045;
    private static final int IB_H1_S          = 1046;
    private static final int IB_H1_E          = 1047;
    private static final int IB_H2_S          = 1048;
    private static final int IB_H2_E          = 1049;
    private static final int IB_H3_S          = 1050;
    private static final int IB_H3_E          = 1051;
    private static final int IB_H4_S          = 1052;
    private static final int IB_H4_E          = 1053;
    private static final int IB_H5_S          = 1054;
    private static final int IB_H5_E          = 1055;
    private static final int IB_H6_S          = 1056;
    private static final int IB_H6_E          = 1057;
    private static final int IB_I_S           = 1058;
    private static final int IB_I_E           = 1059;
    private static final int IB_KBD_S         = 1060;
    private static final int IB_KBD_E         = 1061;
    private static final int IB_LI_S          = 1062;
    private static final int IB_LI_E          = 1063;
    private static final int IB_MAP_S         = 1064;
    private static final int IB_MAP_E         = 1065;
    private static final int IB_MENU_S        = 1066;
    private static final int IB_MENU_E        = 1067;
    private static final int IB_OPTION_S      = 1068;
    private static final int IB_OPTION_E      = 1069;
    private static final int IB_OL_S          = 1070;
    private static final int IB_OL_E          = 1071;
    private static final int IB_P_S           = 1072;
    private static final int IB_P_E           = 1073;
    private static final int IB_PRE_S         = 1074;
    private static final int IB_PRE_E         = 1075;
    private static final int IB_S_S           = 1076;
    private static final int IB_S_E           = 1077;
    private static final int IB_SAMP_S        = 1078;
    private static final int IB_SAMP_E        = 1079;
    private static final int IB_SCRIPT_S      = 1080;
    private static final int IB_SCRIPT_E      = 1081;
    private static final int IB_SELECT_S      = 1082;
    private static final int IB_SELECT_E      = 1083;
    private static final int IB_SMALL_S       = 1084;
    private static final int IB_SMALL_E       = 1085;
    private static final int IB_STRIKE_S      = 1086;
    private static final int IB_STRIKE_E      = 1087;
    private static final int IB_STRONG_S      = 1088;
    private static final int IB_STRONG_E      = 1089;
    private static final int IB_STYLE_S       = 1090;
    private static final int IB_STYLE_E       = 1091;
    private static final int IB_SUB_S         = 1092;
    private static final int IB_SUB_E         = 1093;
    private static final int IB_SUP_S         = 1094;
    private static final int IB_SUP_E         = 1095;
    private static final int IB_TABLE_S       = 1096;
    private static final int IB_TABLE_E       = 1097;
    private static final int IB_TEXTAREA_S    = 1098;
    private static final int IB_TEXTAREA_E    = 1099;
    private static final int IB_TD_S          = 1100;
    private static final int IB_TD_E          = 1101;
    private static final int IB_TITLE_S       = 1102;
    private static final int IB_TITLE_E       = 1103;
    private static final int IB_TR_S          = 1104;
    private static final int IB_TR_E          = 1105;
    private static final int IB_TH_S          = 1106;
    private static final int IB_TH_E          = 1107;
    private static final int IB_TT_S          = 1108;
    private static final int IB_TT_E          = 1109;
    private static final int IB_U_S           = 1110;
    private static final int IB_U_E           = 1111;
    private static final int IB_UL_S          = 1112;
    private static final int IB_UL_E          = 1113;
    private static final int IB_VAR_S         = 1114;
    private static final int IB_VAR_E         = 1115;
    private static final int IB_META          = 1116;
    private static final int IB_NOBR_S        = 1117;
    private static final int IB_NOBR_E        = 1118;
    private static final int IB_CAPTION_S     = 1119;
    private static final int IB_CAPTION_E     = 1120;

    /**
     * Pairs each tag name with its code, spelled upper case and with a leading slash for closing
     * tags. Lookup in tagCodes is an exact string match, so a name reaches processTag's branches
     * only in the spelling used here. The last entry maps NULLTAG to 0, which no branch handles.
     */
    private static StringCode[] hashConfig = {
        new StringCode("AREA"    ,    IB_AREA),
        new StringCode("BASE"    ,    IB_BASE), 
        new StringCode("BR"      ,      IB_BR), 
        new StringCode("DD"      ,      IB_DD), 
        new StringCode("DT"      ,      IB_DT), 
        new StringCode("FRAME"   ,   IB_FRAME),
        new StringCode("HR"      ,      IB_HR), 
        new StringCode("INPUT"   ,   IB_INPUT),
        new StringCode("IMG"     ,     IB_IMG), 
        new StringCode("PARAM"   ,   IB_PARAM),
        new StringCode("A"       ,       IB_A_S), 
        new StringCode("/A"      ,       IB_A_E), 
        new StringCode("ADDRESS",    IB_ADDRESS_S), 
        new StringCode("/ADDRESS",   IB_ADDRESS_E), 
        new StringCode("APPLET"  ,     IB_APPLET_S), 
        new StringCode("/APPLET" ,     IB_APPLET_E), 
        new StringCode("AREA"    ,       IB_AREA_S), 
        new StringCode("/AREA"   ,       IB_AREA_E), 
        new StringCode("B"       ,       IB_B_S), 
        new StringCode("/B"      ,       IB_B_E), 
        new StringCode("BIG"     ,      IB_BIG_S), 
        new StringCode("/BIG"    ,      IB_BIG_E), 
        new StringCode("BLOCKQUOTE",      IB_BLOCKQUOTE_S), 
        new StringCode("/BLOCKQUOTE",     IB_BLOCKQUOTE_E), 
        new StringCode("BODY"    ,     IB_BODY_S), 
        new StringCode("/BODY"   ,     IB_BODY_E), 
        new StringCode("CAPTION" ,     IB_CAPTION_S),
        new StringCode("/CAPTION" ,    IB_CAPTION_E),
        new StringCode("CENTER"  ,     IB_CENTER_S), 
        new StringCode("/CENTER" ,     IB_CENTER_E), 
        new StringCode("CITE"    ,       IB_CITE_S), 
        new StringCode("/CITE"   ,       IB_CITE_E), 
        new StringCode("CODE"    ,       IB_CODE_S), 
        new StringCode("/CODE"   ,       IB_CODE_E), 
        new StringCode("DIR"     ,       IB_DIR_S), 
        new StringCode("/DIR"    ,       IB_DIR_E), 
        new StringCode("DIV"     ,       IB_DIV_S), 
        new StringCode("/DIV"    ,       IB_DIV_E), 
        new StringCode("DL"      ,         IB_DL_S), 
        new StringCode("/DL"     ,         IB_DL_E), 
        new StringCode("EM"      ,        IB_EM_S), 
        new StringCode("/EM"     ,        IB_EM_E), 
        new StringCode("FONT"    ,       IB_FONT_S), 
        new StringCode("/FONT"   ,       IB_FONT_E), 
        new StringCode("FORM"    ,       IB_FORM_S), 
        new StringCode("/FORM"   ,       IB_FORM_E), 
        new StringCode("FRAMESET",    IB_FRAMESET_S), 
        new StringCode("/FRAMESET",   IB_FRAMESET_E), 
        new StringCode("H1"      ,         IB_H1_S), 
        new StringCode("/H1"     ,         IB_H1_E), 
        new StringCode("H2"      ,         IB_H2_S), 
        new StringCode("/H2"     ,         IB_H2_E), 
        new StringCode("H3"      ,         IB_H3_S), 
        new StringCode("/H3"     ,         IB_H3_E), 
        new StringCode("H4"      ,         IB_H4_S), 
        new StringCode("/H4"     ,         IB_H4_E), 
        new StringCode("H5"      ,         IB_H5_S), 
        new StringCode("/H5"     ,         IB_H5_E), 
        new StringCode("H6"      ,         IB_H6_S), 
        new StringCode("/H6"     ,         IB_H6_E), 
        new StringCode("I"       ,         IB_I_S), 
        new StringCode("/I"      ,         IB_I_E), 
        new StringCode("KBD"     ,       IB_KBD_S), 
        new StringCode("/KBD"    ,       IB_KBD_E), 
        new StringCode("LI"      ,        IB_LI_S), 
        new StringCode("/LI"     ,        IB_LI_E), 
        new StringCode("MAP"     ,       IB_MAP_S), 
        new StringCode("/MAP"    ,       IB_MAP_E), 
        new StringCode("MENU"    ,      IB_MENU_S), 
        new StringCode("/MENU"   ,      IB_MENU_E), 
        new StringCode("META"    ,      IB_META), 
        new StringCode("NOBR"    ,      IB_NOBR_S), 
        new StringCode("/NOBR"   ,      IB_NOBR_E), 
        new StringCode("OPTION"  ,    IB_OPTION_S), 
        new StringCode("/OPTION" ,    IB_OPTION_E), 
        new StringCode("OL"      ,        IB_OL_S), 
        new StringCode("/OL"     ,        IB_OL_E), 
        new StringCode("P"       ,       IB_P_S), 
        new StringCode("/P"      ,       IB_P_E), 
        new StringCode("PRE"     ,     IB_PRE_S), 
        new StringCode("/PRE"    ,     IB_PRE_E), 
        new StringCode("S"       ,       IB_S_S), 
        new StringCode("/S"      ,       IB_S_E), 
        new StringCode("SAMP"    ,      IB_SAMP_S), 
        new StringCode("/SAMP"   ,      IB_SAMP_E), 
        new StringCode("SCRIPT"  ,    IB_SCRIPT_S), 
        new StringCode("/SCRIPT" ,    IB_SCRIPT_E), 
        new StringCode("SELECT"  ,    IB_SELECT_S), 
        new StringCode("/SELECT" ,    IB_SELECT_E), 
        new StringCode("SMALL"   ,     IB_SMALL_S), 
        new StringCode("/SMALL"  ,     IB_SMALL_E), 
        new StringCode("STRIKE"  ,    IB_STRIKE_S), 
        new StringCode("/STRIKE" ,    IB_STRIKE_E), 
        new StringCode("STRONG"  ,    IB_STRONG_S), 
        new StringCode("/STRONG" ,    IB_STRONG_E), 
        new StringCode("STYLE"   ,     IB_STYLE_S), 
        new StringCode("/STYLE"  ,     IB_STYLE_E), 
        new StringCode("SUB"     ,       IB_SUB_S), 
        new StringCode("/SUB"    ,       IB_SUB_E), 
        new StringCode("SUP"     ,       IB_SUP_S), 
        new StringCode("/SUP"    ,       IB_SUP_E), 
        new StringCode("TABLE"   ,      IB_TABLE_S), 
        new StringCode("/TABLE"  ,      IB_TABLE_E), 
        new StringCode("TEXTAREA",   IB_TEXTAREA_S), 
        new StringCode("/TEXTAREA",  IB_TEXTAREA_E), 
        new StringCode("TD"      ,        IB_TD_S), 
        new StringCode("/TD"     ,        IB_TD_E), 
        new StringCode("TITLE"   ,      IB_TITLE_S), 
        new StringCode("/TITLE"  ,      IB_TITLE_E), 
        new StringCode("TR"      ,        IB_TR_S), 
        new StringCode("/TR"     ,        IB_TR_E), 
        new StringCode("TH"      ,        IB_TH_S), 
        new StringCode("/TH"     ,        IB_TH_E), 
        new StringCode("TT"      ,        IB_TT_S), 
        new StringCode("/TT"     ,        IB_TT_E), 
        new StringCode("U"       ,        IB_U_S), 
        new StringCode("/U"      ,        IB_U_E), 
        new StringCode("UL"      ,       IB_UL_S), 
        new StringCode("/UL"     ,       IB_UL_E), 
        new StringCode("VAR"     ,      IB_VAR_S), 
        new StringCode("/VAR"    ,      IB_VAR_E), 
        new StringCode("NULLTAG",         0) 
    }; 
    /**
     * Shared by every Parser: a Hashtable from tag name to Integer code. The static block fills it
     * before any instance exists, and after that processTag only reads it.
     */
    private static Hashtable tagCodes = new Hashtable(); 
    static { 
      // A repeated key keeps the later code, so "AREA" looks up as IB_AREA_S and IB_AREA never
      // comes out of tagCodes.
      for (int i = 0; i < hashConfig.length; i++) { 
          tagCodes.put(hashConfig[i].str, hashConfig[i].code); 
      } 
    } 

    /**
     * Tokens parsed since the last progress report. run resets it to 0 once it passes 200, so a
     * report goes out every 201 tokens.
     */
    private int counter;
    /**
     * True when some tag since the last word was breakable in the lexer's sense. parseNextToken
     * ORs each tag's flag in and clears it after any word. addWord treats it like a breakable
     * token, so the break reported on a tag still separates the word that follows.
     */
    private boolean prevTagBreakable = false;

    /**
     * Monitor for the hand-off between input setup and the parser thread. run waits on it while
     * input_flag is false, and setLexReader calls notifyAll on it after each attempt to set a
     * reader, whether or not the attempt succeeds.
     */
    private Object input_lock = new Object();
    /**
     * True while there is input to parse. setLexReader sets it, and stopParsing or end of input
     * clears it. Either one makes parseNextToken return false and sends run back to waiting.
     */
    private boolean input_flag = false;
    private DocContainer doc;
    private FrameInfo frame;
    private BrowserURLLoader bl;
    /**
     * Name of the charset the current reader decodes with. It is cleared when the reader falls
     * back to the platform default. On a META restart it is the fallback candidate after the META
     * charset.
     */
    private String localEncoding = "";
    private LexCacheCell cacheCell;
    /**
     * Expected input length, passed as the total in progress reports. It stays -1 if setLexReader
     * fails before the reader is in place.
     */
    private int readerLength = -1;
    private Lex lex;

    private Thread parserThread;

    /**
     * Default target for links, image-map areas, forms and applets that name none. It starts as
     * _self, and BASE TARGET replaces it for the rest of the document.
     */
    private String baseTargetFrame;

    /**
     * Name from the last A NAME tag, waiting to be attached. The next word box or image takes it
     * and clears it.
     */
    private String anchor;

    /**
     * When not null, addWord appends text here instead of making boxes. TITLE, OPTION and TEXTAREA
     * start the collection. /TITLE, /SELECT, /TEXTAREA and /FORM hand the text on or drop it, and
     * set the buffer back to null.
     */
    private String wordBuffer;

    /**
     * The applet opened by an APPLET tag with a CODE attribute. While it is set, PARAM tags add to
     * it, and every other tag except /APPLET is dropped.
     */
    private BoxApplet appletBox;
    private BoxSelect selectBox;
    private BoxTextArea textAreaBox;
    private BoxWord lastWordBox;

    /**
     * Running count of applets made. Each new BoxApplet receives the current value, and the count
     * is incremented after it.
     */
    private int appletCounter;

    // different types of control

    private boolean flagUnderlineLinks;

    /**
     * Block-level settings for the text being laid out: link and target, paragraph and division
     * alignment, indent levels, the no-break flag and the sub/superscript offset. TABLE saves it
     * on bcStack and /TABLE restores it. Cells, rows and captions replace it with a fresh one.
     */
    private BlockControl bc;
    private Stack bcStack;

    /**
     * Current inline style: font number, color, underline and strikeout. Each style tag pushes the
     * old one on tcStack before replacing it. The closing tag pops whatever was pushed last,
     * without checking which tag pushed it.
     */
    private TextControl tc;
    private Stack tcStack;

    /**
     * One ListInfo per indent level, indexed by bc.curIndent, holding that level's list type,
     * numbering style and count. changeIndent keeps curIndent within 0 to 99, which keeps these
     * indexes in range, and it calls init on each level it leaves.
     */
    private ListInfo list_info[];
    private ImageMap imageMap;
    private FormInfo formInfo;

    /**
     * Font number for the starting TextControl and for text inside tables. By the formula in
     * processTag, 2 means family 0, plain style, size 2.
     */
    private int fontBase;
    private Color colorBackground;
    private Color colorText;
    private Color colorLink;

    /**
     * Set by the first FRAMESET on an empty document. From then on processTag handles only frame
     * tags, and words are dropped.
     */
    private boolean flagFrames;
    private boolean flagStyle;
    private boolean flagScript;

    private boolean flagTitle;

    /**
     * Whether parseNextToken passes words on to addWord. SCRIPT, STYLE, FRAMESET, an APPLET with
     * CODE, and a SELECT before its first OPTION all turn it off.
     */
    private boolean flagWord;

    /**
     * Set once the encoding is settled, either because the content-type charset worked or because
     * a META restart happened. While it is true, setEncoding returns at once.
     */
    private boolean flagEncoding;

    /** Builds the parser */
    Parser(FrameInfo frame, DocContainer doc) {
        this.frame = frame;
        this.doc = doc;

        lex = new Lex();

        fontBase = 2;

        // 100 levels. changeIndent clamps to list_info.length - 1, so this size sets the deepest
        // indent.
        list_info = new ListInfo[100];
        for (int i = 0; i < 100; i++) {
            list_info[i] = new ListInfo();
        }

        colorBackground = Document.getDefaultBackground();
        // The document starts on the default background until BODY BGCOLOR replaces it.
        doc.setBackground(colorBackground);
        colorText = Color.black;
        colorLink = Color.blue;

        flagUnderlineLinks = true;

        baseTargetFrame = "_self";
        anchor = null;
        appletCounter = 0;
        appletBox = null;
        selectBox = null;
        textAreaBox = null;
        formInfo = null;

        flagFrames = false;
        flagStyle = false;
        flagScript = false;

        flagTitle = false;
        flagWord = true;

        flagEncoding = false;

        bc = new BlockControl();
        bcStack = new Stack();
        // The first inline state is the base font, black, with no underline or strikeout. tcStack
        // starts empty, so stray close tags pop nothing.
        tc = new TextControl(fontBase, colorText, false, false);
        tcStack = new Stack();

        // The thread starts at once and blocks in run until setLexReader supplies input. Priority
        // 4 is one below Thread.NORM_PRIORITY.
        parserThread = new Thread(this, "parser");
        parserThread.setPriority(4);
        parserThread.start();
    }

    // plain text and pre use the same stack, which can get
    // into trouble when both modes are in effect
    private synchronized void setPlainText(boolean b) {
        if (b) {
            lex.setPreformatted(true);
            lex.setPlainText(true);
            pushTC();
            // Keeps style and size but moves to family 1, the fixed font. From font 9 (bold, size
            // 2) it gives 9 % 7 + (4 + 1) * 7 = 37, which is family 1, style 1, size 2. The false
            // branch pops the state pushed here.
            tc = new TextControl(tc, tc.getFont() % 7 + (4 + (tc.getFont() / 7) % 4) * 7);
        } else {
            lex.setPreformatted(false);
            lex.setPlainText(false);
            popTC();
        }
    }

    /**
     * Installs a reader on the lexer and starts parsing it. A content type that does not start
     * with text/html, such as text/plain, puts the lexer in plain-text mode. A null type, or
     * text/html followed by parameters, counts as HTML. The notify in the finally block wakes the
     * parser thread even after a failure; if input_flag is still false, the thread just waits
     * again.
     */
    synchronized void setLexReader(Reader r, String contenttype, LexCacheCell cell, int length) 
                throws IOException {
        cacheCell = cell;
        // Reset first, so progress shows no total until the new reader is in place.
        readerLength = -1;
        try {
            lex.setReader(r, cacheCell);
            input_flag = true;
            if (contenttype != null && !contenttype.startsWith("text/html")) {
                setPlainText(true);
            } else {
                setPlainText(false);
            }
            readerLength = length;
        } catch (IOException iox) {
            // The caller gets a new IOException that carries only the lexer exception's message,
            // with its stack trace filled in here.
            iox = new IOException(iox.getMessage());
            iox.fillInStackTrace();
            throw iox;
        } finally {
            synchronized (input_lock) {
                input_lock.notifyAll();
            }
        }
    }

    /**
     * Keeps the loader and cache cell, then opens the stream through setEncoding, which ends in
     * setLexReader. bl must be set before that call, because setEncoding returns at once when bl
     * is null.
     */
    void setLexURLLoader(BrowserURLLoader bl, String contenttype, LexCacheCell cell) 
                throws IOException {
        this.bl        =  bl;
        this.cacheCell = cell;
        setEncoding(contenttype, false);
    }

    /**
     * Wraps the loader's stream in a reader for the first charset that decodes, then passes it to
     * setLexReader. It tries the charset parameter of contenttype first, then a fallback. With
     * restartConnection it first resets the cache and the connection, which is how a META charset
     * takes effect after parsing has begun.
     */
    private void setEncoding(String contenttype, boolean restartConnection) throws IOException {
          if (flagEncoding || bl == null) return; // already been here ...

          if (restartConnection) {
              if (cacheCell != null) cacheCell.restartCaching();
              bl.disconnect();
          }

        // The charset attribute is read by parsing contenttype as if it were a tag's attribute
        // list.
        String tag_encoding = new Tag(contenttype).getStringParam("charset");
        String frame_encoding;

        // On a first open the fallback is the frame's encoding. On a restart it is the encoding
        // now in use.
        if (!restartConnection)    frame_encoding  =  frame.getEncoding();
        else {
            // connection is restarted on a META charset change
            flagEncoding    =  true;
            frame_encoding  =  localEncoding;
        }
        String [] encoding = { tag_encoding, frame_encoding };

        InputStream istream = bl.getInputStream();
        Reader      istream_reader = null;

        // Candidates are tried in order, and the loop stops at the first reader built. Names that
        // are null or only one character long are skipped.
        for (int i = 0; i < encoding.length && istream_reader == null; i++) {
            if (encoding[i] != null && encoding[i].length() > 1) {
                try {
                    istream_reader = new BufferedReader(new InputStreamReader(istream, encoding[i]));

                    // read one character to check the encoding works on this stream
                    if (istream_reader.markSupported()) {
                        istream_reader.mark(1);
                        istream_reader.read();
                        istream_reader.reset();
                    }

                    // Reached only if the probe threw nothing. A charset taken from contenttype
                    // settles the encoding for good. The fallback candidate leaves a later META
                    // free to restart the input.
                    localEncoding = encoding[i];
                    if (i == 0) flagEncoding = true;

                } catch (Exception ie) {
                    // An unknown charset or a failed probe lands here. The connection is dropped
                    // and reopened, so the next candidate starts on a fresh stream rather than one
                    // that has already been read from.
                    istream_reader = null;
                    bl.disconnect();
                    istream  =  bl.getInputStream();
                }
            }
        }

        // No candidate was usable, so the reader decodes with the platform's default charset.
        if (istream_reader == null) {
            istream_reader  =  new BufferedReader(new InputStreamReader(istream));
            localEncoding   =  "";
        }

        // The loader's content length becomes the progress total.
        setLexReader(istream_reader, contenttype, cacheCell, bl.getContentLength());
    }

    /**
     * Only clears the flag. parseNextToken checks it before each token, so the current token
     * finishes, and then the thread marks the document done and waits.
     */
    void stopParsing() {
            input_flag = false;
    }

    /**
     * Ends parsing: it reports -1 progress, kills the lexer's reader, then stops the parser thread
     * with Thread.stop if it is still alive. parserThread is then null, so a second call only
     * repeats the first two steps.
     */
    void stop() {
        frame.passParsingProgress(-1, -1);

        lex.killReader();

        if (parserThread != null) {
            if (parserThread.isAlive()) {
                parserThread.stop();
            }
            parserThread = null;
        }
    }

    /**
     * Loops forever: it waits under input_lock until input_flag is set, then parses tokens until
     * parseNextToken returns false. Then it marks the document done and reports the read count as
     * both done and total. Wake-ups that find the flag still false go straight back into the wait.
     */
    public void run() {
        while (true) {
            synchronized (input_lock) {
                while (!input_flag) {
                    try {
                            input_lock.wait();
                    } catch (InterruptedException irx) {
                    }
                } 
             }
            // Each token is followed by Thread.yield, which gives other threads a chance to run.
            while (parseNextToken()) {
                counter++;
                if (counter > 200) {
                    counter = 0;
                    frame.passParsingProgress(lex.getReadCount(), readerLength);
                }
                Thread.yield();
             }
             doc.setParsingDone(true, true);
             frame.passParsingProgress(lex.getReadCount(), lex.getReadCount());
          }
    }


    /**
     * Reads the next token and processes
     * it appropriately.
     */
    private boolean parseNextToken() {
        // Returns false once input is stopped or ends, which closes run's inner loop. Any other
        // token, including one of an unhandled type, returns true.
        if (!input_flag)
            return false;    

        int type = lex.getNextToken();

        if (type < 0) { // EOF
            input_flag = false;
            return false;
        }

        String token = lex.getTokenString();

        if (type == Lex.TOKEN_TAG) { // tag
            // A tag only ORs its breakability in. The flag is cleared after the next word, so
            // breaks on several tags in a row add up.
            prevTagBreakable |= lex.isTokenBreakable();
            processTag(new Tag(token));
        } else if (type == Lex.TOKEN_WORD) { // text
            // Text dropped while flagWord is false still clears prevTagBreakable. Token types
            // other than words and tags are skipped, and parsing goes on.
            if (flagWord)
                addWord(token);
            prevTagBreakable = false;
        }
        return true;
    }


    /**
     * Dispatches one tag by its code, and the order of the checks sets priority. META and TITLE
     * always act. Once a FRAMESET is seen, every later tag except the frame tags stops before the
     * layout code. Inside SCRIPT, STYLE, an APPLET, a SELECT or a TEXTAREA, only the tags that end
     * or feed that element get through. Names not in tagCodes are ignored.
     */
    protected void processTag(Tag tag) {
        String value = tag.getValue();

        // A name absent from tagCodes gives null, fails the instanceof test, and the tag is
        // ignored.
        Object object_code = tagCodes.get(value);

        if (object_code instanceof Integer) {
            int code = ((Integer) object_code).intValue();

            // META is handled whatever else is open and never reaches the layout code. Only an
            // HTTP-EQUIV of content-type, in any case, restarts the input with the charset from
            // CONTENT. An IOException is printed, and parsing goes on with the current reader.
            if (code == IB_META) { // META charset=xxx
            String attr  =  tag.getStringParam("HTTP-EQUIV");
            String val   =  tag.getStringParam("CONTENT");

               if (attr != null && val != null) {
                    if (attr.equalsIgnoreCase("content-type")) {
                       try {
                            setEncoding(val, true);
                       } catch (IOException iox) {
                              iox.printStackTrace();
                       }
                    }
               }
               return;
            }
            else if (code == IB_TITLE_S) {
                // TITLE starts collecting text in wordBuffer, and /TITLE passes it to the frame.
                // Both still fall through to the checks below.
                flagTitle = true;
                wordBuffer = "";
            } else if (code == IB_TITLE_E) {
                if (flagTitle) {
                    if (wordBuffer != null) {
                        frame.setDocumentTitle(wordBuffer);
                        wordBuffer = null;
                    }
                }
                flagTitle = false;
            }
            else if (code == IB_FRAMESET_S && doc.lastBox() == null) {
                flagFrames = true;
                flagWord = false;
                String colstr = tag.getStringParam("COLS");
                String rowstr  = tag.getStringParam("ROWS");
                if (colstr != null || rowstr != null) {
                    int[] c_values;
                    int[] c_types; 
                    if (colstr != null) {
                        CoordsList cl = new CoordsList(colstr);
                        c_values = cl.getListOfValues();
                        c_types = cl.getListOfTypes();
                    } else {
                        // A missing COLS or ROWS becomes a single entry of value 100 and type 1,
                        // the type the AREA code passes as a percentage. With neither attribute,
                        // no frameset is started.
                        c_values = new int[1];
                        c_types = new int[1];
                        c_values[0] = 100;
                        c_types[0] = 1;
                    }

                    int[] r_values;
                    int[] r_types;
                    if (rowstr != null) {
                        CoordsList rl = new CoordsList(rowstr);
                        r_values = rl.getListOfValues();
                        r_types = rl.getListOfTypes();
                    } else {
                        r_values = new int[1];
                        r_types = new int[1];
                        r_values[0] = 100;
                        r_types[0] = 1;
                    }

                    frame.parseBeginFrameset(c_values, c_types, r_values, r_types);
                }
            } else if (code == IB_FRAMESET_E && flagFrames) {
                frame.parseEndFrameset();
            } else if (code == IB_FRAME && flagFrames) {
                // <FRAME>
                String src = tag.getStringParam("SRC");
                String name = tag.getStringParam("NAME");
                int margin_width = tag.getIntParam("MARGINWIDTH");
                int margin_height = tag.getIntParam("MARGINHEIGHT");
                // Scrolling is 0 when SCROLLING is missing or has another value, 1 for YES and 2
                // for NO. A FRAME without SRC adds nothing.
                int scrolling = 0;
                String scroll_str = tag.getStringParam("SCROLLING", true);
                if (scroll_str != null) {
                    if (scroll_str.equals("YES")) {
                        scrolling = 1;
                    } else if (scroll_str.equals("NO")) {
                        scrolling = 2;
                    }
                }

                if (src != null) {
                    frame.parseAddFrame(src, name, margin_width,
                        margin_height, scrolling);
                }
            }

            if (flagFrames)
                return;

            // SCRIPT and STYLE turn words off and swallow every tag until their own closing tag.
            // Scripts are checked first, so a STYLE tag inside a script changes nothing.
            if (code == IB_SCRIPT_S) {
                flagScript = true;
                flagWord = false;
            } else if (code == IB_SCRIPT_E) {
                flagScript = false;
                flagWord = true;
            }

            if (flagScript)
                return;

            if (code == IB_STYLE_S) {
                flagStyle = true;
                flagWord = false;
            } else if (code == IB_STYLE_E) {
                flagStyle = false;
                flagWord = true;
            }

            if (flagStyle)
                return;

            if (code == IB_APPLET_S) {
                String codebase = tag.getStringParam("CODEBASE");
                String appletClass = tag.getStringParam("CODE");
                String widthStr = tag.getStringParam("WIDTH");
                // A positive value with a percent sign becomes negative, so WIDTH=50% gives -50. A
                // plain positive value stays, and anything else gives 0. The same values are
                // passed to the applet as its WIDTH and HEIGHT params.
                int width = tag.getIntParam("WIDTH");
                if (width > 0 && widthStr != null) {
                    if (widthStr.indexOf("%") != -1) {
                        width =  -width;
                    }
                } else
                    width = 0;
                String heightStr = tag.getStringParam("HEIGHT");
                int height = tag.getIntParam("HEIGHT");
                if (height > 0 && heightStr != null) {
                    if (heightStr.indexOf("%") != -1) {
                        height =  -height;
                    }
                } else
                    height = 0;

                // Without CODE no box is made and appletBox stays null, so the PARAM and /APPLET
                // tags that follow are ignored.
                if (appletClass != null) {
                    // The box goes into the document now, before its PARAM tags arrive. init runs
                    // only at /APPLET.
                    appletBox = BoxApplet.getBoxApplet(doc, frame, 
                                    appletClass, codebase, width, height, appletCounter);
                    appletCounter++;
                    appletBox.setBreakable(!bc.flagNoWordBreaks);
                    doc.addBox(appletBox);
                    appletBox.addParam("WIDTH", Integer.toString(width));
                    appletBox.addParam("HEIGHT", Integer.toString(height));
                    appletBox.setTargetFrame(baseTargetFrame);

                    int hspace = tag.getIntParam("HSPACE");
                    if (hspace > 0) {
                        appletBox.setHSpace(hspace);
                    }
                    int vspace = tag.getIntParam("VSPACE");
                    if (vspace > 0) {
                        appletBox.setVSpace(vspace);
                    }
                    String alignStr = tag.getStringParam("ALIGN", true);
                    if (alignStr != null) {
                        if (alignStr.equals("LEFT")) {
                            appletBox.setAttrib(Box.ATTRIB_ALIGN_LEFT);
                        } else if (alignStr.equals("CENTER")) {
                            appletBox.setAttrib(Box.ATTRIB_ALIGN_CENTER);
                        } else if (alignStr.equals("RIGHT")) {
                            appletBox.setAttrib(Box.ATTRIB_ALIGN_RIGHT);
                        }
                    }
                    String archiveStr = tag.getStringParam("ARCHIVE");
                    if (archiveStr != null) {
                        appletBox.setArchiveList(makeListArray(archiveStr));
                    }
                    flagWord = false;
                }
            } else if (code == IB_PARAM && appletBox != null) {
                String name = tag.getStringParam("NAME");
                String val = tag.getStringParam("VALUE");
                if (name != null && val != null) {
                    appletBox.addParam(name, val);
                }
            } else if (code == IB_APPLET_E && appletBox != null) {
                // The applet takes the font in effect at its closing tag, then it is initialised
                // and released, and words come back on.
                appletBox.setFont(tc.getFont());
                appletBox.init();
                appletBox = null;
                flagWord = true;
            }

            // While an applet is open, no tag other than PARAM and /APPLET gets past here.
            if (appletBox != null)
                return;

            if (code == IB_FORM_S) {
                String action = tag.getStringParam("ACTION");
                String method = tag.getStringParam("METHOD");
                String target = tag.getStringParam("TARGET");
                if (target == null)
                    target = baseTargetFrame;
                // A form with no ACTION submits to the document's base URL, and one with no TARGET
                // goes to the base target frame.
                if (action == null)
                    action = doc.getDocumentBase().toString();

                formInfo = new FormInfo(frame, action, method, target);
            } else if (code == IB_INPUT && formInfo != null) {
                // INPUT outside a form is ignored. TYPE defaults to TEXT, and any type not named
                // below also makes a text field.
                String type = tag.getStringParam("TYPE", true);
                if (type == null) type = "TEXT";

                String name = tag.getStringParam("NAME");
                String val  = tag.getStringParam("VALUE");
                int size    = tag.getIntParam("SIZE");
                int maxlen  = tag.getIntParam("MAXLENGTH");
                boolean checked = tag.isParam("CHECKED");

                Box inputBox = null;
                if (type.equals("PASSWORD")) {
                    inputBox = new BoxInputPassword(doc, formInfo, name, val, 
                            size, maxlen);
                } else if (type.equals("SUBMIT")) {
                    // A submit button without VALUE is labelled Submit Query.
                    if (val == null) {
                        val = "Submit Query";
                    }
                    inputBox = new BoxInputSubmit(doc, formInfo, name, val);
                } else if (type.equals("IMAGE")) {
                    String src = tag.getStringParam("SRC");
                    if (src != null) {
                        int width = tag.getIntParam("WIDTH");
                        int height = tag.getIntParam("HEIGHT");

                        Color c = null;
                        // Inside a table, an image input takes the current cell color; outside a
                        // table, c stays null. Without SRC no box is made.
                        if (doc.getRedirect() != null) {
                            BoxTable table = doc.getRedirect();
                            c = table.getCellColor();
                        }
                        inputBox = new BoxInputImage(doc, formInfo, name, val, src, width, height, c);
                    }
                } else if (type.equals("RESET")) {
                    inputBox = new BoxInputReset(doc, formInfo, name, val);
                } else if (type.equals("CHECKBOX")) {
                    inputBox = new BoxInputCheckbox(doc, formInfo, name, val, checked);
                } else if (type.equals("RADIO")) {
                    inputBox = new BoxInputRadio(doc, formInfo, name, val, checked);
                } else if (type.equals("HIDDEN")) {
                    // HIDDEN values join the form but put nothing on the page, so inputBox stays
                    // null.
                    formInfo.addFormEntry(new FormInputHidden(formInfo, name, val));
                } else {
                    inputBox = new BoxInputText(doc, formInfo, name, val, size, maxlen);
                }

                if (inputBox != null) {
                    inputBox.setBreakable(!bc.flagNoWordBreaks);
                    doc.addBox(inputBox);
                    // Each box built above is also added as a form entry. The cast relies on each
                    // of those classes implementing FormEntry.
                    formInfo.addFormEntry((FormEntry) inputBox);
                }
            } else if (code == IB_SELECT_S && formInfo != null) {
                String name = tag.getStringParam("NAME");
                int size = tag.getIntParam("SIZE");

                // the select box becomes the current box to add options to
                selectBox = new BoxSelect(doc, formInfo, name, size, false);
                selectBox.setBreakable(!bc.flagNoWordBreaks);

                formInfo.addFormEntry(selectBox);

                // Text before the first OPTION is dropped. The select box is added to the document
                // only at /SELECT, so it appears where the list closes.
                flagWord = false;
            } else if (code == IB_OPTION_S && selectBox != null) {
                // The first OPTION turns words on and starts an empty buffer. Each later OPTION
                // first passes the text collected since the previous option to the box, then adds
                // the new option. For <OPTION>Red<OPTION>Blue, Red goes to the first option when
                // the second one starts, and Blue goes in at /SELECT.
                if (!flagWord) {
                    flagWord = true;
                    wordBuffer = "";
                }
                if (wordBuffer.length() > 0) {
                    selectBox.addOptionText(wordBuffer);
                }
                String val  = tag.getStringParam("VALUE");

                selectBox.addOption(val, tag.isParam("SELECTED"));

                wordBuffer = "";
            } else if (code == IB_SELECT_E && selectBox != null) {
                if (wordBuffer != null && wordBuffer.length() > 0) { // finish off the 'select' option text
                    selectBox.addOptionText(wordBuffer);
                }

                // finishSelect runs before the box is added to the document.
                selectBox.finishSelect();
                doc.addBox(selectBox);

                selectBox = null;
                wordBuffer = null;
                flagWord = true;
            } else if (code == IB_TEXTAREA_S && formInfo != null) {
                String name = tag.getStringParam("NAME");
                int cols = tag.getIntParam("COLS");
                int rows = tag.getIntParam("ROWS");

                // Unlike a select box, the text area goes into the document at once. Its words
                // collect in wordBuffer and become its text at /TEXTAREA.
                textAreaBox = new BoxTextArea(doc, formInfo, name, rows, cols);

                textAreaBox.setBreakable(!bc.flagNoWordBreaks);
                doc.addBox(textAreaBox);
                formInfo.addFormEntry(textAreaBox);
                wordBuffer = "";
                flagWord = true;
            } else if (code == IB_TEXTAREA_E && formInfo != null) {
                if ((textAreaBox != null) && (wordBuffer != null)) 
                      textAreaBox.setText(wordBuffer);

                textAreaBox = null;
                wordBuffer = null;
            } else if (code == IB_FORM_E) {
                // Closing a form releases any open select box or text area along with their
                // collected text.
                formInfo = null;
                selectBox = null;
                textAreaBox = null;
                wordBuffer = null;
                flagWord = true;
            }

            // While a select box or text area is open, none of the layout code below runs, so
            // other tags inside option text or a text area have no effect.
            if (selectBox != null || textAreaBox != null)
                return;

            // a font number is (family * 4 + style) * 7 + size
            switch (code) {
                // MAP with a NAME starts a new map for AREA tags. A MAP without a name leaves any
                // earlier map current until /MAP.
                case IB_MAP_S:
                    String mapName = tag.getStringParam("NAME");
                    if (mapName != null) {
                        imageMap = doc.newImageMap(mapName);
                    }
                    break;

                case IB_MAP_E:
                    imageMap = null;
                    break;

                // An AREA counts only inside a named MAP and only with COORDS. SHAPE defaults to
                // RECT and TARGET to the base target. A shape other than RECT, DEFAULT, CIRCLE or
                // POLY adds nothing.
                case IB_AREA_S:
                    if (imageMap != null) {
                        String shape = tag.getStringParam("SHAPE");
                        if (shape == null)
                            shape = "RECT";
                        String areaURL = tag.getStringParam("HREF");
                        String areaTarget = tag.getStringParam("TARGET");
                        if (areaTarget == null)
                            areaTarget = baseTargetFrame;
                        String coordsStr = tag.getStringParam("COORDS");
                        if (coordsStr != null) {
                            if (shape.equalsIgnoreCase("RECT") || 
                                shape.equalsIgnoreCase("DEFAULT")) {
                                CoordsList coordsList = new CoordsList(coordsStr);
                                // A rectangle with fewer than four values is skipped, and a circle
                                // needs three.
                                if (coordsList.size() >= 4) {
                                    int x1 = coordsList.getItemValue(0);
                                    // Each coordinate of type 1 is passed negated, so
                                    // COORDS="0,0,50%,20" gives x2 = -50.
                                    if (coordsList.getItemType(0) == 1) {
                                        x1 =  -x1;
                                    }
                                    int y1 = coordsList.getItemValue(1);
                                    if (coordsList.getItemType(1) == 1) {
                                        y1 =  -y1;
                                    }
                                    int x2 = coordsList.getItemValue(2);
                                    if (coordsList.getItemType(2) == 1) {
                                        x2 =  -x2;
                                    }
                                    int y2 = coordsList.getItemValue(3);
                                    if (coordsList.getItemType(3) == 1) {
                                        y2 =  -y2;
                                    }
                                    imageMap.addAreaRect(x1, y1, x2, y2, areaURL, 
                                        areaTarget);
                                }
                            } else if (shape.equalsIgnoreCase("CIRCLE")) {
                                CoordsList coordsList = new CoordsList(coordsStr);
                                if (coordsList.size() >= 3) {
                                    int xc = coordsList.getItemValue(0);
                                    if (coordsList.getItemType(0) == 1) {
                                        xc =  -xc;
                                    }
                                    int yc = coordsList.getItemValue(1);
                                    if (coordsList.getItemType(1) == 1) {
                                        yc =  -yc;
                                    }
                                    int r = coordsList.getItemValue(2);
                                    if (coordsList.getItemType(2) == 1) {
                                        r =  -r;
                                    }
                                    imageMap.addAreaCircle(xc, yc, r, areaURL, 
                                        areaTarget);
                                }
                            } else if (shape.equalsIgnoreCase("POLY")) {
                                CoordsList coordsList = new CoordsList(coordsStr);
                                imageMap.startAreaPoly(areaURL, areaTarget);
                                // Values are taken in pairs, and an unpaired last value is
                                // dropped. A percentage is passed as its negative here too.
                                for (int i = 0; i < coordsList.size() - 1; i += 2) {
                                    int x1 = coordsList.getItemValue(i);
                                    if (coordsList.getItemType(i) == 1) {
                                        x1 =  -x1;
                                    }
                                    int y1 = coordsList.getItemValue(i + 1);
                                    if (coordsList.getItemType(i + 1) == 1) {
                                        y1 =  -y1;
                                    }
                                    imageMap.addAreaPolyVertex(x1, y1);
                                }
                                imageMap.finishAreaPoly();
                            }
                        }
                    }
                    break;

                // An A while a link is still open pops that link's style first, so an unclosed
                // link does not stack. Every A pushes a state, even one without HREF, and /A pops
                // it.
                case IB_A_S:
                    if (bc.link != null && !tcStack.empty())
                        popTC();
                    pushTC();
                    if (tag.isParam("HREF")) {
                        bc.link = tag.getStringParam("HREF");
                        bc.linkTargetFrame = tag.getStringParam("TARGET");
                        if (bc.linkTargetFrame == null)
                            bc.linkTargetFrame = baseTargetFrame;
                        // Link text keeps its font and strikeout but takes the link color, and
                        // flagUnderlineLinks decides the underline.
                        tc = new TextControl(tc.getFont(), colorLink, 
                                flagUnderlineLinks, tc.getStrikeout());
                    }

                    // NAME and HREF can be on the same tag. The name waits in anchor for the next
                    // word or image.
                    if (tag.isParam("NAME")) {
                        anchor = tag.getStringParam("NAME");
                    }
                    break;

                // The break comes first through newBoxParagraph, so a P right after a break adds
                // only a line break. Alignment starts as the DIV alignment and ALIGN overrides it;
                // any value other than CENTER or RIGHT means LEFT.
                case IB_P_S:
                    Box newbox = newBoxParagraph();
                    bc.p_align = bc.div_align;
                    String alignStr = tag.getStringParam("ALIGN", true);
                    if (alignStr != null) {
                        if (alignStr.equals("CENTER")) {
                            bc.p_align = Box.ATTRIB_ALIGN_CENTER;
                        } else if (alignStr.equals("RIGHT")) {
                            bc.p_align = Box.ATTRIB_ALIGN_RIGHT;
                        } else {
                            bc.p_align = Box.ATTRIB_ALIGN_LEFT;
                        }
                    }
                    newbox.setAttrib(bc.p_align);
                    doc.addBox(newbox);
                    break;

                // /P resets paragraph alignment to left, but the break itself takes the DIV
                // alignment.
                case IB_P_E:
                    newbox = newBoxParagraph();
                    bc.p_align = Box.ATTRIB_ALIGN_LEFT;
                    newbox.setAttrib(bc.div_align);
                    doc.addBox(newbox);
                    break;

                case IB_BR:
                    Box new_line_box = new BoxLineBreak(doc);
                    String clr  = tag.getStringParam("CLEAR", true);

                    // CLEAR ALL or BOTH clears both sides, LEFT the left and RIGHT the right. Any
                    // other value gives a plain break.
                    if (clr != null) {
                        if (clr.equals("ALL") || clr.equals("BOTH")) {
                            new_line_box.setAttrib(Box.ATTRIB_WRAP_CLEAR_ALL);
                        } else if (clr.equals("LEFT")) {
                            new_line_box.setAttrib(Box.ATTRIB_WRAP_CLEAR_LEFT);
                        } else if (clr.equals("RIGHT")) {
                            new_line_box.setAttrib(Box.ATTRIB_WRAP_CLEAR_RIGHT);
                        }
                    }

                    doc.addBox(new_line_box);
                    break;

                // BLOCKQUOTE raises the base indent one level, and changeIndent emits the matching
                // indent break. /BLOCKQUOTE lowers it, but never below 0.
                case IB_BLOCKQUOTE_S:
                    newbox = newBoxParagraph();
                    doc.addBox(newbox);
                    bc.baseIndent++;
                    changeIndent(bc.baseIndent);
                    break;

                case IB_BLOCKQUOTE_E:
                    newbox = newBoxParagraph();
                    doc.addBox(newbox);
                    bc.baseIndent--;
                    if (bc.baseIndent < 0) {
                        bc.baseIndent = 0;
                    }
                    changeIndent(bc.baseIndent);
                    break;

                case IB_B_S:
                case IB_STRONG_S:
                    pushTC();

                    // add the bold style bit
                    int font_type = tc.getFont();
                    // Sets the bold bit and keeps family and size. From font 2 (family 0, plain,
                    // size 2) it gives (0 + (1 | 0)) * 7 + 2 = 9. Because it uses OR, a nested B
                    // leaves the font as it is, but it still pushes a state for its close tag.
                    font_type = (font_type / 28 % 2 * 4 + (Font.BOLD | font_type / 7 % 4)) * 7 + font_type % 7;

                    tc = new TextControl(tc, font_type);
                    break;

                case IB_ADDRESS_S:
                case IB_I_S:
                case IB_CITE_S:
                case IB_EM_S:
                case IB_VAR_S:
                    pushTC();

                    // add the italic style bit
                    font_type = tc.getFont();
                    // The same formula with the italic bit. On font 9 (bold, size 2) it gives (0 +
                    // (2 | 1)) * 7 + 2 = 23, bold italic at size 2.
                    font_type = (font_type / 28 % 2 * 4 + (Font.ITALIC | font_type / 7 % 4)) * 7 + font_type % 7;

                    tc = new TextControl(tc, font_type);
                    break;

                case IB_TD_S:
                case IB_TH_S:
                    // Cell tags act only inside a table, while the document redirects boxes into a
                    // BoxTable. Each cell starts from a fresh BlockControl, so settings made in
                    // the previous cell do not carry in.
                    if (doc.getRedirect() != null) {
                        BoxTable table = doc.getRedirect();
                        bc = new BlockControl();
                        String widthStr = tag.getStringParam("WIDTH");
                        int width = tag.getIntParam("WIDTH");
                        // Only a positive pixel size is passed on. WIDTH=120 stays 120, while 40%
                        // or a missing value becomes 0, unlike TABLE and APPLET, where a
                        // percentage is kept as a negative number.
                        if (width > 0 && widthStr != null) {
                            if (widthStr.indexOf("%") != -1)
                                    width = 0;
                        } else
                            width = 0;
                        String heightStr = tag.getStringParam("HEIGHT");
                        int height = tag.getIntParam("HEIGHT");
                        if (height > 0 && heightStr != null) {
                            if (heightStr.indexOf("%") != -1)
                                    height = 0;
                        } else
                            height = 0;

                        int col_span = tag.getIntParam("COLSPAN");
                        int row_span = tag.getIntParam("ROWSPAN");
                        // Spans below 1 are counted as 1.
                        if (col_span < 1) col_span = 1;
                        if (row_span < 1) row_span = 1;

                        table.addTableCell(col_span, row_span, width, 
                                              height);
                        if (tag.isParam("NOWRAP")) {
                            bc.flagNoWordBreaks = true;
                        }
                        // The cell color is stored on the table, where images and image inputs in
                        // the cell read it back through getCellColor.
                        Color bg = tag.getColorParam("BGCOLOR");
                        if (bg != null) {
                            table.setCellColor(bg);
                        }

                        int align_attrib;
                        // TH defaults to centred content and TD to the row's alignment. The cell's
                        // own ALIGN wins, and other values keep the default.
                        if (value.equals("TH")) {
                            align_attrib = Box.ATTRIB_ALIGN_CENTER;
                        } else {
                            align_attrib = table.getRowAlign();
                        }
                        alignStr = tag.getStringParam("ALIGN", true);
                        if (alignStr != null) {
                            if (alignStr.equals("CENTER")) {
                                align_attrib = Box.ATTRIB_ALIGN_CENTER;
                            } else if (alignStr.equals("RIGHT")) {
                                align_attrib = Box.ATTRIB_ALIGN_RIGHT;
                            } else if (alignStr.equals("LEFT")) {
                                align_attrib = Box.ATTRIB_ALIGN_LEFT;
                            }
                        }
                        String valignStr = tag.getStringParam("VALIGN", true);
                        if (valignStr != null) {
                            // The same mapping as VALIGN on TR.
                            if (valignStr.equals("TOP")) {
                                table.setCellVAlign(BoxTable.ALIGN_TOP);
                            } else if (valignStr.equals("MIDDLE")) {
                                table.setCellVAlign(BoxTable.ALIGN_MIDDLE);
                            } else if (valignStr.equals("BOTTOM")) {
                                table.setCellVAlign(BoxTable.ALIGN_BOTTOM);
                            }
                        }
                        // The alignment goes into the fresh BlockControl for later paragraphs, and
                        // onto a line break that opens the cell's content.
                        bc.div_align = align_attrib;
                        bc.p_align = bc.div_align;
                        Box line_box = new BoxLineBreak(doc);
                        line_box.setAttrib(align_attrib);
                        doc.addBox(line_box);
                    }
                    break;

                case IB_TT_S:
                case IB_CODE_S:
                case IB_KBD_S:
                case IB_SAMP_S:
                    pushTC();

                    // switch to the fixed font family
                    font_type = tc.getFont();
                    // Moves to family 1, the fixed font, and keeps style and size: font 9 becomes
                    // (4 + 1) * 7 + 2 = 37.
                    font_type = (4 + font_type / 7 % 4) * 7 + font_type % 7;

                    tc = new TextControl(tc, font_type);
                    break;

                case IB_A_E:
                    // /A clears the link whether or not an A opened one, then pops the state that
                    // A pushed.
                    bc.link = null;
                    bc.linkTargetFrame = null;
                    if (!tcStack.empty())
                        popTC();
                    break;

                case IB_B_E:
                case IB_STRONG_E:

                case IB_ADDRESS_E:
                case IB_I_E:
                case IB_CITE_E:
                case IB_EM_E:
                case IB_VAR_E:

                case IB_TT_E:
                case IB_CODE_E:
                case IB_KBD_E:
                case IB_SAMP_E:           
                    // Each of these close tags pops the newest state, whichever tag pushed it. On
                    // an empty stack they do nothing.
                    if (!tcStack.empty())
                        popTC();
                    break;

                // With ALIGN, CENTER and RIGHT are taken and any other value means LEFT. Without
                // ALIGN the current DIV alignment stays. The break box carries the alignment onto
                // the lines that follow.
                case IB_DIV_S:
                    newbox = new BoxLineBreak(doc);
                    alignStr = tag.getStringParam("ALIGN", true);
                    if (alignStr != null) {
                        if (alignStr.equals("CENTER")) {
                               bc.div_align = Box.ATTRIB_ALIGN_CENTER;
                        } else if (alignStr.equals("RIGHT")) {
                               bc.div_align = Box.ATTRIB_ALIGN_RIGHT;
                        } else {
                               bc.div_align = Box.ATTRIB_ALIGN_LEFT;
                        }
                    }
                    newbox.setAttrib(bc.div_align);
                    doc.addBox(newbox);
                    break;

                // Closing DIV or CENTER always sets the division alignment to left. The break
                // takes the paragraph alignment.
                case IB_CENTER_E:
                case IB_DIV_E:
                    newbox = new BoxLineBreak(doc);
                    bc.div_align = Box.ATTRIB_ALIGN_LEFT;
                    newbox.setAttrib(bc.p_align);
                    doc.addBox(newbox);
                    break;

                case IB_CENTER_S:
                    newbox = new BoxLineBreak(doc);
                    bc.div_align = Box.ATTRIB_ALIGN_CENTER;
                    newbox.setAttrib(bc.div_align);
                    doc.addBox(newbox);
                    break;

                // BODY colors apply from here on. BGCOLOR goes to the document and to later rules,
                // tables and images. LINK goes to later links. TEXT goes to the current style,
                // keeping font and decorations, and to later tables.
                case IB_BODY_S:
                    Color bg = tag.getColorParam("BGCOLOR");
                    if (bg != null) {
                        doc.setBackground(bg);
                        colorBackground = bg;
                    }
                    Color link = tag.getColorParam("LINK");
                    if (link != null) {
                        colorLink = link;
                    }
                    Color text = tag.getColorParam("TEXT");
                    if (text != null) {
                        colorText = text;
                        tc = new TextControl(tc.getFont(), colorText, tc
                            .getUnderline(), tc
                            .getStrikeout());
                    }
                    String background = tag.getStringParam("BACKGROUND");
                    if (background != null) {
                        doc.setBackgroundImage(background);
                    }
                    break;

                case IB_BIG_S:
                case IB_SMALL_S:
                    // The new size is worked out before the push: one step smaller or bigger, held
                    // within 0 to 6. At either end the size stays, but a state is still pushed for
                    // the close tag. For font 9, BIG gives (0 + 1) * 7 + 3 = 10.
                    int font_size = tc.getFont() % 7;

                    if (value.equals("SMALL") && font_size > 0) {
                       font_size--;
                    } else if (value.equals("BIG") && font_size < 6) {
                       font_size++;
                    }

                    pushTC();

                    font_type = tc.getFont();
                    if (font_size >= 0 && font_size < 7) {
                        font_type = (font_type / 28 % 2 * 4 + font_type / 7 % 4) * 7 + font_size;
                    }

                    tc = new TextControl(tc, font_type);
                    break;

                case IB_BIG_E:
                case IB_SMALL_E:
                    if (!tcStack.empty())
                        popTC();
                    break;

                case IB_U_S:
                    pushTC();
                    tc = new TextControl(tc.getFont(), tc.getColor(), true, tc.getStrikeout());
                    break;

                case IB_U_E:
                    if (!tcStack.empty())
                        popTC();
                    break;

                case IB_S_S:
                case IB_STRIKE_S:
                    pushTC();
                    tc = new TextControl(tc.getFont(), tc.getColor(),
                            tc.getUnderline(), true);
                        // strikeout!
                        break;

                case IB_S_E:
                case IB_STRIKE_E:
                    if (!tcStack.empty())
                        popTC();
                    break;

                case IB_SUB_S:
                case IB_SUP_S:
                    // SUB and SUP shrink the text one size, but not below 0. SUP moves the
                    // vertical offset up and SUB moves it down.
                    int smaller_size =  tc.getFont() % 7;
                    if (smaller_size > 0)  smaller_size--;

                    pushTC();

                    font_type = tc.getFont();
                    if (smaller_size >= 0 && smaller_size < 7) {
                        font_type = (font_type / 28 % 2 * 4 + font_type / 7 % 4) * 7 + smaller_size;
                    }

                    tc = new TextControl(tc, font_type);

                    if (value.equals("SUP")) {
                        bc.textVerticalPosition++;
                    } else {
                        bc.textVerticalPosition--;
                    }
                    break;

                case IB_SUB_E:
                case IB_SUP_E:
                    if (!tcStack.empty())
                        popTC();
                    // The tag name picks the direction: /SUP lowers the offset and /SUB raises it,
                    // undoing what the opening tags did.
                    if (value.equals("/SUP")) {
                        bc.textVerticalPosition--;
                    } else {
                        bc.textVerticalPosition++;
                    }
                    break;

                case IB_BASE:
                    // A malformed HREF is ignored and the base stays as it was. TARGET becomes the
                    // default target for everything after it.
                    String hrefStr = tag.getStringParam("HREF");
                    if (hrefStr != null) {
                        try {
                            frame.setDocumentBaseString(hrefStr);
                        } catch (MalformedURLException e) {
                        }
                    }
                    String targetStr = tag.getStringParam("TARGET");
                    if (targetStr != null) {
                        baseTargetFrame = targetStr;
                    }
                    break;

                // Lists

                case IB_DD:
                    // DD indents one level past the base level, and DT returns to it. Neither
                    // changes baseIndent.
                    changeIndent(bc.baseIndent + 1);
                    break;
                case IB_DT:
                    changeIndent(bc.baseIndent);
                    break;

                // DL and /DL only add a paragraph break. /DL also returns the indent to the base
                // level.
                case IB_DL_S:
                    newbox = newBoxParagraph();
                    doc.addBox(newbox);
                    break;

                case IB_DL_E:
                    newbox = newBoxParagraph();
                    doc.addBox(newbox);
                    changeIndent(bc.baseIndent);
                    break;

                case IB_OL_S:
                case IB_UL_S:
                case IB_DIR_S:
                case IB_MENU_S:
                    // This checks the level before it is raised. When its type is negative, which
                    // OL and UL never set, a paragraph break opens the list; otherwise only a line
                    // break is added.
                    if (list_info[bc.curIndent].getType() < 0) {
                        newbox = newBoxParagraph();
                        doc.addBox(newbox);
                    } else {
                        new_line_box = new BoxLineBreak(doc);
                        doc.addBox(new_line_box);
                    }

                    // baseIndent rises and changeIndent moves curIndent to it, clamped at 99, so
                    // the type and style below go to the new level.
                    bc.baseIndent++;
                    changeIndent(bc.baseIndent);

                    int style_type;
                    String list_type;
                    if (code == IB_OL_S) {
                        list_info[bc.curIndent].setType(1);
                        list_type = tag.getStringParam("TYPE");
                        style_type = 0;
                        if (list_type != null) {
                            if (list_type.equals("A")) {
                                style_type = 1;
                            } else if (list_type.equals("a")) {
                                style_type = 2;
                            } else if (list_type.equals("I")) {
                                style_type = 3;
                            } else if (list_type.equals("i")) {
                                style_type = 4;
                            }
                        }

                        // set the beginning number
                        int start = tag.getIntParam("START");
                        if (start > 0) {
                            list_info[bc.curIndent].setCount(start);
                        }

                    } else { // UL_S, DIR_S, MENU_S:
                        list_info[bc.curIndent].setType(0);
                        list_type = tag.getStringParam("TYPE", true);
                        // The bullet style defaults by depth: at curIndent 1 it is 0, the DISC
                        // value, and at 2 it is 1, the CIRCLE value. A TYPE of DISC, CIRCLE or
                        // SQUARE overrides it.
                        style_type = bc.curIndent - 1;
                        if (list_type != null) {
                            if (list_type.equals("DISC")) {
                                style_type = 0;
                            } else if (list_type.equals("CIRCLE")) {
                                style_type = 1;
                            } else if (list_type.equals("SQUARE")) {
                                style_type = 2;
                            }
                        }
                    }
                    list_info[bc.curIndent].setSubType(style_type);
                    break;

                case IB_OL_E:
                case IB_UL_E:
                case IB_DIR_E:
                case IB_MENU_E:
                    // baseIndent goes down, but not below 0. The level being returned to then
                    // picks a paragraph or a line break; its index is capped at 99 because
                    // baseIndent itself is not capped. changeIndent then resets the levels left
                    // behind.
                    bc.baseIndent--;
                    if (bc.baseIndent < 0) {
                        bc.baseIndent = 0;
                    }
                    if (list_info[Math.min(bc.baseIndent, list_info.length - 1)].getType() < 0) {
                        newbox = new BoxParagraph(doc, tc.getFont());
                        doc.addBox(newbox);
                    } else {
                        new_line_box = new BoxLineBreak(doc);
                        doc.addBox(new_line_box);
                    }
                    changeIndent(bc.baseIndent);
                    break;

                case IB_LI_S:
                    // The item follows the current level's type. On a bulleted level (0), TYPE
                    // names a bullet. On a numbered level (1), TYPE names a numbering style and
                    // VALUE > 0 resets the count. Unrecognised TYPE values keep the level's style.
                    int type = list_info[bc.curIndent].getType();
                    if (type == 0) {
                        String li_type = tag.getStringParam("TYPE", true);
                        if (li_type != null) {
                            int subType =  -1;
                            if (li_type.equals("DISC")) {
                                subType = 0;
                            } else if (li_type.equals("CIRCLE")) {
                                subType = 1;
                            } else if (li_type.equals("SQUARE")) {
                                subType = 2;
                            }
                            if (subType >= 0) {
                                list_info[bc.curIndent].setSubType(subType);
                            }
                        }
                    } else if (type == 1) {
                        // case matters here: "a" and "i" differ from "A" and "I"
                        String li_type = tag.getStringParam("TYPE");
                        if (li_type != null) {
                            int subType =  -1;
                            if (li_type.equals("A")) {
                                subType = 1;
                            } else if (li_type.equals("a")) {
                                subType = 2;
                            } else if (li_type.equals("I")) {
                                subType = 3;
                            } else if (li_type.equals("i")) {
                                subType = 4;
                            } else if (li_type.equals("1")) {
                                subType = 0;
                            }
                            if (subType >= 0) {
                                list_info[bc.curIndent].setSubType(subType);
                            }
                        }
                        int item_value = tag.getIntParam("VALUE");
                        if (item_value > 0) {
                            list_info[bc.curIndent].setCount(item_value);
                        }
                    }
                    newbox = list_info[bc.curIndent].newBoxListItem(doc, 
                                      tc.getFont());
                    // An LI outside any list gets ATTRIB_NONE.
                    if (bc.curIndent <= 0) {
                        newbox.setAttrib(Box.ATTRIB_NONE);
                    }
                    // Bullets and numbers take the current text color.
                    newbox.setColor(tc.getColor());
                    doc.addBox(newbox);
                    break;

                case IB_PRE_S:
                    newbox = newBoxParagraph();
                    doc.addBox(newbox);
                    // PRE turns off word breaks, puts the lexer in preformatted mode, where
                    // addWord turns each newline word into a break, and switches to the fixed
                    // font. /PRE undoes all three.
                    bc.flagNoWordBreaks = true;
                    lex.setPreformatted(true);
                    pushTC();

                    // switch to the fixed font family
                    font_type = tc.getFont();
                    font_type = (4 + font_type / 7 % 4) * 7 + font_type % 7;

                    tc = new TextControl(tc, font_type);
                    break;

                case IB_PRE_E:
                    lex.setPreformatted(false);
                    if (!tcStack.empty()) {
                        popTC();
                    }
                    bc.flagNoWordBreaks = false;
                    // Built directly instead of through newBoxParagraph, so it is added even right
                    // after another break.
                    doc.addBox(new BoxParagraph(doc, tc.getFont()));
                    break;

                case IB_FONT_S:
                    Color font_color  = tag.getColorParam("COLOR");
                    // The size is worked from the current font, and the new font keeps family and
                    // style. COLOR replaces the color but keeps underline and strikeout; without
                    // COLOR the current color stays.
                    int font = tc.getFont();

                    String size = tag.getStringParam("SIZE", true);
                    if (size != null && size.length() > 0) {
                        int size_type = font % 7;
                        // "+n" and "-n" are taken relative to the current size, using only the
                        // digit after the sign. "1" to "7" map to sizes 0 to 6, and any other
                        // first character, or a sign alone, keeps the size.
                        switch (size.charAt(0)) {
                            case '+':
                                if (size.length() > 1)
                                    size_type += size.charAt(1) - '0';
                                break;
                            case '-':
                                if (size.length() > 1)
                                    size_type -= size.charAt(1) - '0';
                                break;
                            case '1':
                                size_type = 0;
                                break;
                            case '2':
                                size_type = 1;
                                break;
                            case '3':
                                size_type = 2;
                                break;
                            case '4':
                                size_type = 3;
                                break;
                            case '5':
                                size_type = 4;
                                break;
                            case '6':
                                size_type = 5;
                                break;
                            case '7':
                                size_type = 6;
                                break;
                        }

                        // Relative sizes are clamped. At size 2, "+2" gives 4, and "-5" gives -3,
                        // which is then raised to 0.
                        if (size_type > 6) {
                            size_type = 6;
                        }
                        if (size_type < 0) {
                            size_type = 0;
                        }
                        // For font 9 and SIZE=5 this gives (0 + 1) * 7 + 4 = 11.
                        font = (font / 28 % 2 * 4 + font / 7 % 4) * 7 + size_type;
                    }

                    pushTC();
                    if (font_color != null) {
                        tc = new TextControl(font, font_color, tc.getUnderline(),
                                tc.getStrikeout());
                    } else {
                        tc = new TextControl(tc, font);
                    }

                    break;

                case IB_FONT_E:
                    if (!tcStack.empty())
                        popTC();
                    break;

                case IB_H1_S:
                case IB_H2_S:
                case IB_H3_S:
                case IB_H4_S:
                case IB_H5_S:
                case IB_H6_S:
                    // H1 gets the largest size, then the bold style bit is added
                    int heading_size = 6 - (value.charAt(1) - '1');
                    font_type = tc.getFont();
                    // For H2 on font 2 the size is 6 - 1 = 5, giving font 5, and the bold step
                    // then gives (0 + 1) * 7 + 5 = 12.
                    if (heading_size >= 0 && heading_size < 7) {
                        font_type = (font_type / 28 % 2 * 4 + font_type / 7 % 4) * 7 + heading_size;
                    }
                    font_type = (font_type / 28 % 2 * 4 + (Font.BOLD | font_type / 7 % 4)) * 7 + font_type % 7;

                    pushTC();
                    tc = new TextControl(tc, font_type);
                    newbox = newBoxParagraph();
                    // Without ALIGN the heading's break gets no alignment and paragraph alignment
                    // stays as it was. With ALIGN, any value other than CENTER or RIGHT means
                    // LEFT.
                    alignStr = tag.getStringParam("ALIGN", true);
                    if (alignStr != null) {
                        if (alignStr.equals("CENTER")) {
                            bc.p_align = Box.ATTRIB_ALIGN_CENTER;
                        } else if (alignStr.equals("RIGHT")) {
                            bc.p_align = Box.ATTRIB_ALIGN_RIGHT;
                        } else {
                            bc.p_align = Box.ATTRIB_ALIGN_LEFT;
                        }
                        newbox.setAttrib(bc.p_align);
                    }
                    doc.addBox(newbox);
                    break;

                case IB_H1_E:
                case IB_H2_E:
                case IB_H3_E:
                case IB_H4_E:
                case IB_H5_E:
                case IB_H6_E:
                    if (!tcStack.empty())
                        popTC();
                    // After a heading, paragraph alignment falls back to the DIV alignment, and
                    // the break takes it.
                    newbox = newBoxParagraph();
                    bc.p_align = bc.div_align;
                    newbox.setAttrib(bc.p_align);
                    doc.addBox(newbox);
                    break;

                case IB_HR:
                    // A rule sits between breaks: one from newBoxParagraph before it, and after it
                    // a plain paragraph aligned to the DIV.
                    doc.addBox(newBoxParagraph());

                    int rule_width = 0;
                    boolean no_shade = false;
                    int new_attrib = Box.ATTRIB_ALIGN_LEFT;

                    String hr_align = tag.getStringParam("ALIGN", true);
                    if (hr_align != null) {
                        if (hr_align.equals("CENTER")) {
                            new_attrib = Box.ATTRIB_ALIGN_CENTER;
                        } else if (hr_align.equals("RIGHT")) {
                            new_attrib = Box.ATTRIB_ALIGN_RIGHT;
                        }
                    } else {
                        // CENTER and RIGHT are taken, any other ALIGN value gives LEFT, and no
                        // ALIGN follows the DIV alignment.
                        new_attrib = bc.div_align;
                    }

                    String width_str = tag.getStringParam("WIDTH");
                    if (width_str != null) {
                        rule_width = tag.getIntParam("WIDTH");
                        // "50%" gives width -50, and no WIDTH gives 0.
                        if (width_str.indexOf("%") != -1)
                                rule_width =  -rule_width;
                    }

                    // A SIZE that is not positive becomes a thickness of 3.
                    int rule_size = tag.getIntParam("SIZE");
                    if (rule_size <= 0) {
                        rule_size = 3;
                    }

                    if (tag.isParam("NOSHADE"))
                        no_shade = true;

                    Box hr_box = new BoxHorRule(doc, rule_width, 
                                rule_size, no_shade);
                    // The rule is given the page background color, which BODY BGCOLOR may have
                    // set.
                    hr_box.setColor(colorBackground);
                    hr_box.setAttrib(new_attrib);
                    doc.addBox(hr_box);

                    Box par_box = new BoxParagraph(doc, tc.getFont());
                    par_box.setAttrib(bc.div_align);
                    doc.addBox(par_box);
                    break;

                case IB_IMG:
                    String srcStr = tag.getStringParam("SRC");
                    if (srcStr != null) {
                        int width = tag.getIntParam("WIDTH");
                        int height = tag.getIntParam("HEIGHT");

                            // WIDTH and HEIGHT go to the image as read, and inside a table the
                            // cell color goes with them.
                            Color c = null;
                            if (doc.getRedirect() != null) {
                                BoxTable table = doc.getRedirect();
                                c = table.getCellColor();
                            }

                        BoxImage box = new BoxImage(doc, srcStr, width, height, c);
                        box.setBreakable(!bc.flagNoWordBreaks);
                        box.setColor(colorBackground);
                        String map = tag.getStringParam("USEMAP");
                        // An image with USEMAP uses the named map and gets no link, even inside an
                        // A. Otherwise it takes the open link and the link color, and ISMAP is
                        // passed on.
                        if (map != null) {
                            box.setUseMap(map);
                        } else {
                            if (bc.link != null) {
                                box.setLink(bc.link, bc.linkTargetFrame);
                                box.setColor(colorLink);
                            }
                            box.setIsMap(tag.isParam("ISMAP"));
                        }
                        if (anchor != null) {
                            box.setAnchor(anchor);
                            anchor = null;
                        }

                        // LEFT and RIGHT float the image. TOP or TEXTTOP sets vertical
                        // alignment 2, MIDDLE or ABSMIDDLE sets 1, and other values set nothing.
                        alignStr = tag.getStringParam("ALIGN", true);
                        if (alignStr != null) {
                            if (alignStr.equals("LEFT")) {
                                box.setAttrib(Box.ATTRIB_WRAP_LEFT);
                            } else if (alignStr.equals("RIGHT")) {
                                box.setAttrib(Box.ATTRIB_WRAP_RIGHT);
                            } else if (alignStr.equals("TOP") || alignStr.equals("TEXTTOP")) {
                                box.setVAlign(2);
                            } else if (alignStr.equals("MIDDLE") || alignStr.equals("ABSMIDDLE")) {
                                    box.setVAlign(1);
                            }
                        }
                        int hspace = tag.getIntParam("HSPACE");
                        if (hspace > 0) {
                            box.setHSpace(hspace);
                        }
                        int vspace = tag.getIntParam("VSPACE");
                        if (vspace > 0) {
                            box.setVSpace(vspace);
                        }
                        doc.addBox(box);
                    }
                    break;

                case IB_NOBR_S:
                    bc.flagNoWordBreaks = true;
                    break;
                case IB_NOBR_E:
                    bc.flagNoWordBreaks = false;
                    break;

                case IB_TABLE_S:
                    // TABLE saves the block state on bcStack and the text state on tcStack, then
                    // starts both afresh. Text in the table therefore uses the base font and the
                    // BODY text color, whatever style surrounds the table.
                    doc.addBox(new BoxLineBreak(doc));
                    bcStack.push(bc);
                    bc = new BlockControl();
                    pushTC();
                    tc = new TextControl(fontBase, colorText, false, false);
                    int table_border = tag.getIntParam("BORDER");
                    // A negative BORDER result becomes 1 when the attribute is present and 0 when
                    // it is not.
                    if (table_border < 0) {
                        if (tag.isParam("BORDER")) {
                            table_border = 1; // no value but border present
                        } else {
                            table_border = 0;
                        }
                    }
                    // A positive percentage is stored as a negative number (50% gives -50), a
                    // positive pixel value is kept as it is, and anything else gives 0.
                    int width = 0;
                    String widthStr = tag.getStringParam("WIDTH");
                    if (widthStr != null) {
                        width = tag.getIntParam("WIDTH");
                        if (width > 0) {
                            if (widthStr.indexOf("%") != -1) {
                                width =  -width;
                            }
                        } else {
                            width = 0;
                        }
                    }

                    BoxTable box = new BoxTable(doc, width, table_border);
                    box.setColor(colorBackground);

                    int cellSpacing = tag.getIntParam("CELLSPACING");
                    // Spacing and padding are set only when 0 or more; otherwise the table is left
                    // as constructed.
                    if (cellSpacing >= 0) {
                        box.setCellSpacing(cellSpacing);
                    }
                    int cellPadding = tag.getIntParam("CELLPADDING");
                    if (cellPadding >= 0) {
                        box.setCellPadding(cellPadding);
                    }
                    alignStr = tag.getStringParam("ALIGN", true);
                    if (alignStr != null) {
                        if (alignStr.equals("LEFT")) {
                            box.setAttrib(Box.ATTRIB_WRAP_LEFT);
                        } else if (alignStr.equals("RIGHT")) {
                            box.setAttrib(Box.ATTRIB_WRAP_RIGHT);
                        } 
                        // "CENTER" ... ignored
                    }

                    // From here on, doc.addBox goes into the table, and doc.getRedirect returns
                    // it, which is how TR, TD, TH and CAPTION find the table.
                    doc.redirectTo(box);

                    break;

                case IB_TABLE_E:
                    // /TABLE restores the states saved at TABLE, finishes the table and ends the
                    // redirect. Only after that are the table box and a break added, so they go
                    // into the document's main flow.
                    if (!bcStack.empty()) {
                        bc = (BlockControl) bcStack.pop();
                    }
                    if (!tcStack.empty()) {
                        popTC();
                    }

                    box = doc.getRedirect();
                    if (box != null) {
                        box.finishTable();
                    }

                    doc.redirectTo(null);

                    if (box != null) {
                        doc.addBox(box);
                        doc.addBox(new BoxLineBreak(doc));
                    }
                    break;

                case IB_CAPTION_S:
                    if (doc.getRedirect() != null) {
                        box = doc.getRedirect();

                        // A caption starts a fresh block state with centred alignment, and
                        // /CAPTION discards it.
                        bc = new BlockControl();

                        int align = BoxTable.ALIGN_TOP;
                        String alignVal = tag.getStringParam("ALIGN", true);
                        // BOTTOM puts the caption below, else above. The caption text is centered.
                        if (alignVal != null && alignVal.equals("BOTTOM"))
                            align = BoxTable.ALIGN_BOTTOM;

                        box.addCaption(align);

                        bc.div_align = bc.p_align = Box.ATTRIB_ALIGN_CENTER;
                        Box lbox = new BoxLineBreak(doc);
                        lbox.setAttrib(bc.p_align);
                        doc.addBox(lbox);
                    }
                    break;

                case IB_CAPTION_E:
                    // Ending a caption, cell or row starts a fresh BlockControl rather than
                    // restoring a saved one.
                    bc = new BlockControl();
                    break;

                case IB_TD_E:
                case IB_TH_E:
                    bc = new BlockControl();
                    break;
                case IB_TR_S:
                    // TR acts only inside a table. It starts a row, sets the row color and its
                    // default ALIGN and VALIGN, and gives a fresh block state.
                    if (doc.getRedirect() != null) {
                        box = doc.getRedirect();
                        box.addTableRow();

                        Color rowColor = tag.getColorParam("BGCOLOR");
                        if (rowColor != null) {
                            box.setRowColor(rowColor);
                        }

                        alignStr = tag.getStringParam("ALIGN", true);
                        if (alignStr != null) {
                            // LEFT, CENTER and RIGHT set the row's alignment, which TD uses as its
                            // default. Other values set nothing.
                            if (alignStr.equals("LEFT")) {
                                box.setRowAlign(Box.ATTRIB_ALIGN_LEFT);
                            }
                            if (alignStr.equals("CENTER")) {
                                box.setRowAlign(Box.ATTRIB_ALIGN_CENTER);
                            } else if (alignStr.equals("RIGHT")) {
                                box.setRowAlign(Box.ATTRIB_ALIGN_RIGHT);
                            }
                        }
                        // ignore "CHAR" attribute
                        alignStr = tag.getStringParam("VALIGN", true);
                        if (alignStr != null) {
                            if (alignStr.equals("TOP")) {
                                box.setRowVAlign(BoxTable.ALIGN_TOP);
                            } else if (alignStr.equals("MIDDLE")) {
                                box.setRowVAlign(BoxTable.ALIGN_MIDDLE);
                            } else if (alignStr.equals("BOTTOM")) {
                                box.setRowVAlign(BoxTable.ALIGN_BOTTOM);
                            }
                        }
                        bc = new BlockControl();
                    }
                    break;
                case IB_TR_E:
                    bc = new BlockControl();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns, without adding it, the break to place before a block. When the last box is already
     * a paragraph or a line break, only a line break is made, so <P><P> gives one paragraph break
     * and then a line break. Otherwise, including on an empty document, it makes a BoxParagraph in
     * the current font.
     */
    private Box newBoxParagraph() {
        Box last = doc.lastBox();
        Box line_box;
        if (last != null && (last instanceof BoxParagraph || last instanceof BoxLineBreak)) {
            line_box = new BoxLineBreak(doc);
        } else {
            line_box = new BoxParagraph(doc, tc.getFont());
        }
        return line_box;
    }

    /**
     * Moves bc.curIndent to val, clamped to 0..99. It adds one break box with ATTRIB_INDENT_INC per
     * level gained, or one with ATTRIB_INDENT_DEC per level lost, and a plain break when the level is
     * unchanged.
     */
    private void changeIndent(int val) {
        if (val >= list_info.length) {
            val = list_info.length - 1;
        }
        if (val < 0) {
            val = 0;
        }
        int change_amount = val - bc.curIndent;
        Box newbox;

        if (change_amount > 0) {
            while (change_amount > 0) {
                change_amount--;
                newbox = new BoxLineBreak(doc);
                newbox.setAttrib(Box.ATTRIB_INDENT_INC);
                doc.addBox(newbox);
            }
        } else if (change_amount < 0) {
            while (change_amount < 0) {
                change_amount++;
                // Levels being left are reset on the way down. From curIndent 3 to val 1,
                // change_amount goes to -1 and resets level 2, then goes to 0 and resets level 3,
                // with one decrease break each.
                list_info[bc.curIndent + change_amount].init();
                newbox = new BoxLineBreak(doc);
                newbox.setAttrib(Box.ATTRIB_INDENT_DEC);
                doc.addBox(newbox);
            }
        } else {
            newbox = new BoxLineBreak(doc);
            doc.addBox(newbox);
        }

        bc.curIndent = val;
    }

     /**
      * Turns one word into a box, or into collected text for a title, option or text area.
      */
     private void addWord(String str) {
        if (str == null) return;

        if (wordBuffer != null) { // text collected for title, select or textarea
            // When collecting, a space goes in only before words the lexer marked breakable, and
            // never before the first word. So Hello followed by a breakable World gives "Hello
            // World".
            if ((wordBuffer.length() >= 1) && (lex.isTokenBreakable())) {
                wordBuffer += " " + str;
            }
            else {
                wordBuffer += str;
            }
            return;
        }

        Box line_box;

        // In preformatted text a newline word becomes a line break. When a line break is already
        // the last box, it becomes a paragraph break, so a blank line shows as extra space.
        if (lex.isPreformatted() && str.equals("\n")) {
            if (!(doc.lastBox() instanceof BoxLineBreak)) {
                line_box = new BoxLineBreak(doc);
                lastWordBox = null;        
            } else {
                line_box = new BoxParagraph(doc, tc.getFont());
            }
        } else {
            // A word is marked separated when its token is breakable, when it follows a break, or
            // when a breakable tag came before it. It may break before itself only while word
            // breaks are allowed. Right after a break it starts its line, so no space is drawn
            // before it.
            boolean sep = lex.isTokenBreakable() || doc.lastBox() instanceof BoxLineBreak || (prevTagBreakable);
            BoxWord box = new BoxWord(doc, tc.getFont(), str, sep && !(doc.lastBox() instanceof BoxLineBreak));
            box.breakBefore = sep && !bc.flagNoWordBreaks;
            line_box = box;

            // The sub/superscript offset comes from the block state, and underline and strikeout
            // come from the inline state.
            box.setVerticalPosition(bc.textVerticalPosition);
            if (tc.getUnderline()) {
                box.setUnderline();
            }
            if (tc.getStrikeout()) {
                box.setStrikeout();
            }

            // The word takes the open link and its target, the current color, and any pending
            // anchor, which is then cleared.
            if (bc.link != null) {
                box.link = bc.link;
                box.linkTargetFrame = bc.linkTargetFrame;
            }
            box.color = tc.getColor();
            if (anchor != null) {
                box.anchor = anchor;
                anchor = null;
            }

            lastWordBox = box;
        }

        doc.addBox(line_box);
    }

    /**
     * Splits an ARCHIVE list on spaces, tabs, newlines, carriage returns and commas, so "a.jar,
     * b.jar" gives two names. A list of only separators gives an empty array.
     */
    private String[] makeListArray(String list) {
        StringTokenizer st = new StringTokenizer(list, " \t\n\r,");
        int size = st.countTokens();
        String[] words = new String[size];
        try {
            int i = 0;
            while (st.hasMoreElements()) {
                words[i] = st.nextToken();
                i++;
            }
        } catch (NoSuchElementException nsee) {
        }
        return words;
    }

    // ------------------
    // stack operations
    //------------------

    private void pushTC() {
        // The object itself is pushed. processTag then assigns a new TextControl to tc instead of
        // altering the saved one.
        tcStack.push(tc);
    }

    private void popTC() {
        // Does nothing on an empty stack, so a close tag without its opener leaves the style as it
        // is.
        if (!tcStack.empty()) {
            tc = (TextControl) tcStack.pop();
        }
    }

    /**
     * Block-state counterparts of pushTC and popTC. TABLE and /TABLE work on bcStack directly.
     */
    private void pushBC() {
        bcStack.push(bc);
    }

    private void popBC() {
        if (!bcStack.empty()) {
            bc = (BlockControl) bcStack.pop();
        }
    }

}
