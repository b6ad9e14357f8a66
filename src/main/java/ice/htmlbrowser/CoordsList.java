package ice.htmlbrowser;

import java.util.StringTokenizer;

/**
 * A list of sizes or coordinates as FRAMESET ROWS/COLS and AREA COORDS give them: "30%,*,2*,100".
 * Each item has a value and a type: 1 percent, 2 relative ("*" is 1*), 0 pixels.
 */
class CoordsList {
    private int[] values;
    private int[] types;

    CoordsList(String str) {
	StringTokenizer st = new StringTokenizer(str, ", \t\r\n");
	int n = st.countTokens();
	values = new int[n];
	types = new int[n];
	for (int i = 0; i < n; i++) {
	    String item = st.nextToken();
	    if (item.endsWith("%")) {
		types[i] = 1;
		values[i] = Tag.decStrToInt(item);
	    } else if (item.endsWith("*")) {
		types[i] = 2;
		values[i] = (item.length() > 1) ? Tag.decStrToInt(item) : 1;
	    } else {
		types[i] = 0;
		values[i] = Tag.decStrToInt(item);
	    }
	}
    }

    int size() {
	return values.length;
    }

    int getItemValue(int i) {
	return values[i];
    }

    int getItemType(int i) {
	return types[i];
    }

    int[] getListOfValues() {
	return values;
    }

    int[] getListOfTypes() {
	return types;
    }
}
