package ice.htmlbrowser;

import java.awt.Color;
import java.util.Hashtable;

/**
 * A tag as the lexer hands it over, without its angle brackets: the name and its attributes.
 * The same parsing serves a content type such as "text/html; charset=ISO-8859-1", whose
 * parameters read like attributes.
 */
class Tag {
    private String value;
    // attribute names upper-case, values as written
    private Hashtable params = new Hashtable();

    Tag(String str) {
	if (str == null) {
	    value = "";
	    return;
	}
	int len = str.length();
	int i = 0;
	int start = i;
	while (i < len && !isSeparator(str.charAt(i))) i++;
	value = str.substring(start, i).toUpperCase();

	while (i < len) {
	    // skip to the next attribute name
	    while (i < len && isSeparator(str.charAt(i))) i++;
	    start = i;
	    while (i < len && !isSeparator(str.charAt(i)) && str.charAt(i) != '=') i++;
	    if (i == start) {
		i++;	// a stray '='
		continue;
	    }
	    String name = str.substring(start, i).toUpperCase();
	    while (i < len && Character.isWhitespace(str.charAt(i))) i++;
	    String val = "";
	    if (i < len && str.charAt(i) == '=') {
		i++;
		while (i < len && Character.isWhitespace(str.charAt(i))) i++;
		if (i < len && (str.charAt(i) == '"' || str.charAt(i) == '\'')) {
		    char quote = str.charAt(i++);
		    start = i;
		    while (i < len && str.charAt(i) != quote) i++;
		    val = str.substring(start, i);
		    i++;
		} else {
		    start = i;
		    while (i < len && !Character.isWhitespace(str.charAt(i))) i++;
		    val = str.substring(start, i);
		}
	    }
	    // the first of repeated attributes counts
	    if (!params.containsKey(name)) {
		params.put(name, val);
	    }
	}
    }

    private static boolean isSeparator(char c) {
	return Character.isWhitespace(c) || c == ';';
    }

    /**
     * The tag name in upper case; an end tag keeps its leading '/'.
     */
    String getValue() {
	return value;
    }

    boolean isParam(String name) {
	return params.containsKey(name.toUpperCase());
    }

    /**
     * The attribute's value as written, or null when the tag has no such attribute.
     */
    String getStringParam(String name) {
	return (String) params.get(name.toUpperCase());
    }

    String getStringParam(String name, boolean upper) {
	String s = getStringParam(name);
	if (s != null && upper) {
	    s = s.toUpperCase();
	}
	return s;
    }

    /**
     * The number the attribute's value starts with ("50%" gives 50), or -1 when the attribute is
     * absent or holds no number.
     */
    int getIntParam(String name) {
	String s = getStringParam(name);
	if (s == null) {
	    return -1;
	}
	s = s.trim();
	int end = 0;
	while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
	if (end == 0) {
	    return -1;
	}
	return decStrToInt(s.substring(0, end));
    }

    /**
     * A colour given as #rrggbb (the '#' may be left out) or by one of the sixteen HTML colour
     * names; null when the attribute is absent or holds neither.
     */
    Color getColorParam(String name) {
	String s = getStringParam(name);
	if (s == null) {
	    return null;
	}
	s = s.trim();
	Color c = (Color) colorNames.get(s.toLowerCase());
	if (c != null) {
	    return c;
	}
	if (s.startsWith("#")) {
	    s = s.substring(1);
	}
	try {
	    return new Color(Integer.parseInt(s, 16) & 0xffffff);
	} catch (NumberFormatException e) {
	    return null;
	}
    }

    /**
     * The value of the decimal digits a string starts with, 0 when it starts with none.
     */
    static int decStrToInt(String s) {
	int n = 0;
	for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)); i++) {
	    n = n * 10 + (s.charAt(i) - '0');
	}
	return n;
    }

    private static Hashtable colorNames = new Hashtable();

    static {
	colorNames.put("black", new Color(0x000000));
	colorNames.put("silver", new Color(0xc0c0c0));
	colorNames.put("gray", new Color(0x808080));
	colorNames.put("white", new Color(0xffffff));
	colorNames.put("maroon", new Color(0x800000));
	colorNames.put("red", new Color(0xff0000));
	colorNames.put("purple", new Color(0x800080));
	colorNames.put("fuchsia", new Color(0xff00ff));
	colorNames.put("green", new Color(0x008000));
	colorNames.put("lime", new Color(0x00ff00));
	colorNames.put("olive", new Color(0x808000));
	colorNames.put("yellow", new Color(0xffff00));
	colorNames.put("navy", new Color(0x000080));
	colorNames.put("blue", new Color(0x0000ff));
	colorNames.put("teal", new Color(0x008080));
	colorNames.put("aqua", new Color(0x00ffff));
    }
}
