/*
 * Splits a character stream of HTML into tokens one at a time: words, tags and comments, with
 * character entities such as &lt; turned into single characters. A caller hands over a Reader and
 * an optional cache through setReader, then calls getNextToken repeatedly and reads each token
 * through getTokenType and getTokenString until -1 comes back. Each character consumed is first
 * copied into the cache, which is closed at end of input. The preformatted and plain-text flags,
 * set by the caller, change how whitespace, '<' and '&' are treated.
 */
package ice.htmlbrowser;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/*
 *  Lexical scanner for HTML files.
 */

final class Lex {

  //Cache
  private LexCacheCell cache;

  // Reader
  private Reader reader;

  // Current token
  private char[] tokenChars;
  /**
   * tokenChars is reused between tokens and grows in steps of 1024 chars; only the first
   * tokenLength chars form the current token.
   */
  private int tokenLength;
  /**
   * One character of lookahead: the next unconsumed char, or -1 at end of input.
   */
  private int curChar;

  /**
   * Set when whitespace was skipped before the token outside preformatted mode; isTokenBreakable
   * also reports false whenever preformatted mode is on.
   */
  private boolean flagBreakBefore = false;
  /*
   *  A token break may occur before this token.
   */
  boolean isTokenBreakable() {
    return flagBreakBefore && !flagPreformatted;  
  }

  /**
   * Stays -1 until the first token is read and returns to -1 when the reader is killed.
   */
  private int tokenType = -1;
  // Type of token
  static final int TOKEN_WORD = 2;    // Non-white space
  static final int TOKEN_TAG = 3;     // Anything dangling inside <>
  static final int TOKEN_COMMENT = 4; // Anything inside <!-- -->

  // Processing
  private boolean flagPreformatted = false;  // If inside <pre></pre>
  private boolean flagPlainText = false;  // If inside <plaintext></plaintext>
  /**
   * Reaches 3 only when a tag begins with "!--", which is how findTagEnd marks a comment.
   */
  private int commentCount;        // Count how many of <!--

  // Bytes read
  private int readCount;

  Lex () {
    this.tokenChars = new char[1024];
  }


  /**
   * Must be called before getNextToken, which returns -1 while there is no reader. It reads the
   * first lookahead char; readCount starts at zero, so that char is counted only once it is
   * consumed.
   */
  void setReader(Reader r, LexCacheCell cc) throws IOException {
    reader=r;
    cache=cc;
    curChar=reader.read();
    readCount=0;
  }

  void setPreformatted(boolean mode) { flagPreformatted = mode; }

  boolean isPreformatted() { return flagPreformatted; }

  void setPlainText(boolean mode) { flagPlainText = mode; }

  int getReadCount() { return readCount; }

  /**
   * Copies the char being consumed to the cache before advancing, so the cache receives the
   * consumed input in order.
   */
  private void readChar() throws IOException {
    if (cache != null)
    cache.appendChar(curChar);
    curChar=reader.read();
    readCount++;
  }

  /**
   * Grows the buffer by 1024 chars when it is full, so tokens have no fixed length limit.
   */
  private void appendTokenChar(int c) {
    if (tokenLength >= tokenChars.length) {
      char[] a = tokenChars;
      tokenChars = new char[a.length + 1024];
      System.arraycopy(a, 0, tokenChars, 0, a.length);
    }
    tokenChars[tokenLength++] = (char) c;
  }

  /**
   * Returns the new token type, or -1 at end of input, when there is no reader, or after an I/O
   * error, which also closes the reader.
   */
  int getNextToken() {
    if (reader == null)
    return -1;
    if (curChar<0) {
      killReader();
      if (cache != null)
      cache.endCaching();
      return -1;
    }
    try {
      flagBreakBefore = false;
      tokenLength=0;

      // In preformatted mode, leading spaces come back on their own as a word token made of those
      // spaces; elsewhere whitespace is dropped and only marks a possible break.
      if (findFirstNonBlank()>0)
	if (flagPreformatted)
	  return tokenType = TOKEN_WORD;
	else 
	  flagBreakBefore = true;

      if (flagPreformatted)
      {
        // In preformatted mode, handle \n and \t ourselves
        if ((curChar == '\n') || (curChar == '\r')) {
          tokenType = TOKEN_WORD;
	  int prevChar = curChar;
          readChar();
	  // A CR LF or LF CR pair is consumed as one line break, so either line ending yields a single
	  // '\n' token.
	  if ((prevChar == '\n' && curChar == '\r') ||
	      (prevChar == '\r' && curChar == '\n'))
	    readChar();
          // tokenChars always holds at least 1024 chars, so index 0 can be written directly.
          tokenChars[0] = '\n';
          tokenLength = 1;
          return tokenType;
        }
        else if (curChar == '\t') {
          // A tab in preformatted text becomes one space token; it is not expanded to a tab stop.
          tokenType = TOKEN_WORD;
          readChar();
          tokenChars[0] = ' ';
          tokenLength = 1;
          return tokenType;
        }
      }

      // In plain-text mode '<' and '&' are ordinary characters and fall through to findWordEnd.
      if (!flagPlainText && curChar == '<') {
	// A tag or comment

	readChar(); // Skip '<'
	// Reset for each tag. The token holds what follows '<' up to but not including '>', or just
	// "!--" for a comment.
	commentCount = 0;
	findTagEnd();
	if (commentCount == 3)
	  tokenType = TOKEN_COMMENT;
	else
	  tokenType = TOKEN_TAG;
      }
      else if (!flagPlainText && curChar == '&') {
	// A special character
	findSpecialEnd();
	// findSpecialEnd leaves '&' plus the name in the token; makeSpecial replaces them with one
	// character when the name is known.
	makeSpecial();
	tokenType = TOKEN_WORD;
      }
      else {
	// A normal word
	findWordEnd();
	tokenType = TOKEN_WORD;
      }
    }
    catch (IOException e) 
    {
      // An I/O error ends scanning: tokenType becomes -1, and later calls return -1 because the
      // reader is null.
      killReader();
    }
    return tokenType;
  }

  int getTokenType() { return tokenType; }

  String getTokenString() { 
    return new String(tokenChars, 0, tokenLength); 
  }


  /**
   * Close errors are ignored because the reader is discarded either way.
   */
  void killReader() {
    try {
      if (reader != null) reader.close();
    }
    catch (IOException ex) { }
    reader = null;
    tokenType = -1;
  }


  /**
   * Returns how many chars were skipped; in preformatted mode only spaces are skipped, and they
   * are kept in the token.
   */
  private int findFirstNonBlank() throws IOException {
    int amount=0;
    if (flagPreformatted) {
      while ((curChar >=0) && (curChar == ' ') ) {
        if (flagPreformatted)
        appendTokenChar(curChar);
        readChar();
        amount ++;
      }
    }
    else {
      while (curChar >=0 &&
             (curChar == ' ' ||
              curChar == '\n' || curChar == '\r' ||
              curChar =='\t') ) {
        readChar();
        amount ++;
      }
    }
    return amount;
  }

  private int findTagEnd() throws IOException {
    int charCount = 0;

    // Stops at '>' or as soon as "!--" has been seen, since the comment body is scanned separately
    // below.
    while ( (curChar >= 0) && ((commentCount < 3)) ) {
      // While inside the tag, before the comment (if any) ends

      if (curChar == '>') {
        // Any '>' terminates a tag
        readChar();
        break;
      }
      // Each prefix char is checked by position alone, so "!--" must sit at offsets 0, 1 and 2 for
      // commentCount to reach 3; "<!-x" stays a tag.
      if ( (charCount==0 && curChar == '!') ||
           (charCount==1 && curChar == '-') ||
           (charCount==2 && curChar == '-'))   { 
        // Starting a comment
        commentCount++;
      }
      try {
	tokenChars[tokenLength] = (char) curChar;
      } 
      catch(ArrayIndexOutOfBoundsException aioobe) {
	// On overflow the buffer grows by 1024 chars and the char is stored again.
	int l = tokenChars.length;
	char[] a = tokenChars;
	tokenChars = new char[l+1024];
	System.arraycopy(a,0,tokenChars,0,l);
	tokenChars[tokenLength] = (char) curChar;
      }
      tokenLength++;
      readChar();
      charCount ++;
    }
    if (commentCount == 3) {
      // Inside a comment
      int lastChar = 0;
      int lastLastChar = 0;

      while (curChar >= 0) {
        // A comment ends at '>' preceded by "--" or "-!"; the body is skipped and never stored in
        // the token.
        if ( (curChar == '>') && 
	     ((lastChar=='-') || (lastChar=='!')) && 
	     (lastLastChar=='-')  ) {
          readChar();
          break;
        }
        lastLastChar = lastChar;
        lastChar = curChar;
        readChar();
        charCount ++;
      }
    }
    // Carriage returns right after a tag or comment are dropped.
    while ( !(curChar <0) && (curChar == '\r') ) {
      readChar();
    }

    return charCount;
  }

  private int findWordEnd() throws IOException {
    int amount=0;
    // A word ends at '\n', '\r' or '\t', at '<' or '&' unless in plain-text mode, and at a space
    // unless preformatted, so "a b" is one token inside pre.
    while ( !(curChar < 0) &&
	    !((!flagPreformatted && curChar == ' ') || 
	      ((curChar == '<' || curChar=='&') && !flagPlainText)  || 
	      curChar == '\n' || curChar == '\r' || curChar =='\t')) {
      appendTokenChar(curChar);
      readChar();
      amount ++;
    }
    return amount;
  }

  /**
   * Collects '&' and the name after it; ';' is consumed but not stored, while a space, '<', a line
   * break or a tab ends the name and stays as lookahead.
   */
  private int findSpecialEnd() throws IOException {
    int amount=0;
    while (curChar >= 0) {
      if (curChar == ';') {
        readChar();
        break;
      } 
      else if (curChar == ' ' || curChar == '<') break;
      else if (curChar == '\n' || curChar == '\r') break;
      else if (curChar == '\t') break;

      appendTokenChar(curChar);
      readChar();
      amount ++;
    }
    return amount;
  }

  /**
   * The name is everything after the leading '&'. Example: "&lt;" leaves "&lt", s is "lt", and the
   * token becomes "<". The five names below match in any case, the table only in exact case, and
   * "&#" plus digits goes through Tag.decStrToInt. A lone "&", a bare "&#" or an unknown name
   * leaves the token as it is, without any ';'.
   */
  void makeSpecial() {
    if (tokenLength < 2) return;

    String s = new String(tokenChars, 1, tokenLength-1);

    char c=' ';

    Integer num = (Integer) isochars.get(s);

    if (s.equalsIgnoreCase("LT"))
    c = '<';
    else if (s.equalsIgnoreCase("GT"))
    c = '>';
    else if (s.equalsIgnoreCase("AMP"))
    c = '&';
    else if (s.equalsIgnoreCase("QUOT"))
    c = '"';
    else if (s.equalsIgnoreCase("COPY"))
    c = (char)169; // Decimal code for the copyright symbol
    else if (s.equalsIgnoreCase("REG"))
    c = (char)174; // Decimal code for the registered symbol
    else if (s.length()>1 && s.charAt(0) == '#')
    c = (char) Tag.decStrToInt(s.substring(1));
    else if (num != null)
    c = (char) num.intValue();
    else
    return;

    tokenChars[0] = c;
    tokenLength = 1;
  }

  // ISO 8859-1 entity names and their character codes
  static Hashtable isochars = new Hashtable();

  static {
    isochars.put ("nbsp", new Integer (160));
    isochars.put ("iexcl", new Integer (161));
    isochars.put ("cent", new Integer (162));
    isochars.put ("pound", new Integer (163));
    isochars.put ("curren", new Integer (164));
    isochars.put ("yen", new Integer (165));
    isochars.put ("brvbar", new Integer (166));
    isochars.put ("sect", new Integer (167));
    isochars.put ("uml", new Integer (168));
    isochars.put ("copy", new Integer (169));
    isochars.put ("ordf", new Integer (170));
    isochars.put ("laquo", new Integer (171));
    isochars.put ("not", new Integer (172));
    isochars.put ("shy", new Integer (173));
    isochars.put ("reg", new Integer (174));
    isochars.put ("macr", new Integer (175));
    isochars.put ("deg", new Integer (176));
    isochars.put ("plusmn", new Integer (177));
    isochars.put ("sup2", new Integer (178));
    isochars.put ("sup3", new Integer (179));
    isochars.put ("acute", new Integer (180));
    isochars.put ("micro", new Integer (181));
    isochars.put ("para", new Integer (182));
    isochars.put ("middot", new Integer (183));
    isochars.put ("cedil", new Integer (184));
    isochars.put ("sup1", new Integer (185));
    isochars.put ("ordm", new Integer (186));
    isochars.put ("raquo", new Integer (187));
    isochars.put ("frac14", new Integer (188));
    isochars.put ("frac12", new Integer (189));
    isochars.put ("frac34", new Integer (190));
    isochars.put ("iquest", new Integer (191));
    isochars.put ("Agrave", new Integer (192));
    isochars.put ("Aacute", new Integer (193));
    isochars.put ("Acirc", new Integer (194));
    isochars.put ("Atilde", new Integer (195));
    isochars.put ("Auml", new Integer (196));
    isochars.put ("Aring", new Integer (197));
    isochars.put ("AElig", new Integer (198));
    isochars.put ("Ccedil", new Integer (199));
    isochars.put ("Egrave", new Integer (200));
    isochars.put ("Eacute", new Integer (201));
    isochars.put ("Ecirc", new Integer (202));
    isochars.put ("Euml", new Integer (203));
    isochars.put ("Igrave", new Integer (204));
    isochars.put ("Iacute", new Integer (205));
    isochars.put ("Icirc", new Integer (206));
    isochars.put ("Iuml", new Integer (207));
    isochars.put ("ETH", new Integer (208));
    isochars.put ("Ntilde", new Integer (209));
    isochars.put ("Ograve", new Integer (210));
    isochars.put ("Oacute", new Integer (211));
    isochars.put ("Ocirc", new Integer (212));
    isochars.put ("Otilde", new Integer (213));
    isochars.put ("Ouml", new Integer (214));
    isochars.put ("times", new Integer (215));
    isochars.put ("Oslash", new Integer (216));
    isochars.put ("Ugrave", new Integer (217));
    isochars.put ("Uacute", new Integer (218));
    isochars.put ("Ucirc", new Integer (219));
    isochars.put ("Uuml", new Integer (220));
    isochars.put ("Yacute", new Integer (221));
    isochars.put ("THORN", new Integer (222));
    isochars.put ("szlig", new Integer (223));
    isochars.put ("agrave", new Integer (224));
    isochars.put ("aacute", new Integer (225));
    isochars.put ("acirc", new Integer (226));
    isochars.put ("atilde", new Integer (227));
    isochars.put ("auml", new Integer (228));
    isochars.put ("aring", new Integer (229));
    isochars.put ("aelig", new Integer (230));
    isochars.put ("ccedil", new Integer (231));
    isochars.put ("egrave", new Integer (232));
    isochars.put ("eacute", new Integer (233));
    isochars.put ("ecirc", new Integer (234));
    isochars.put ("euml", new Integer (235));
    isochars.put ("igrave", new Integer (236));
    isochars.put ("iacute", new Integer (237));
    isochars.put ("icirc", new Integer (238));
    isochars.put ("iuml", new Integer (239));
    isochars.put ("eth", new Integer (240));
    isochars.put ("ntilde", new Integer (241));
    isochars.put ("ograve", new Integer (242));
    isochars.put ("oacute", new Integer (243));
    isochars.put ("ocirc", new Integer (244));
    isochars.put ("otilde", new Integer (245));
    isochars.put ("ouml", new Integer (246));
    isochars.put ("divide", new Integer (247));
    isochars.put ("oslash", new Integer (248));
    isochars.put ("ugrave", new Integer (249));
    isochars.put ("uacute", new Integer (250));
    isochars.put ("ucirc", new Integer (251));
    isochars.put ("uuml", new Integer (252));
    isochars.put ("yacute", new Integer (253));
    isochars.put ("thorn", new Integer (254));
    isochars.put ("yuml", new Integer (255));
  }

}
