/*
 * Parses a positional argument list, split by StringUtil.splitArguments, into search criteria
 * (element name, attribute name, attribute op and value, text op and value) and replace actions
 * (new name, attribute replace, attribute edit, text replace), and writes it back in the same
 * form. A bare "-" at any position means "not given" and becomes null or false. A quoted "-" is
 * swapped for a private-use character before splitting so that it can come back as a literal dash.
 * When an op is MATCHES, its value is compiled once into a reusable Matcher.
 */
package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.name.Name;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SearchReplaceInfo {
    // Search
    public NameMatcher searchName;
    public NameMatcher searchAttrName;
    public SearchOp searchAttrOp;
    public String searchAttrValue;
    /**
     * Non-null only when searchAttrOp is MATCHES; it is built over an empty string, so it has to
     * be reset on the value to test before it can match.
     */
    public Matcher searchAttrMatcher;
    /**
     * True when argument 4 was "#text"; false when it was "-" or absent.
     */
    public boolean searchText;
    public SearchOp searchTextOp;
    public String searchTextValue;
    public Matcher searchTextMatcher;

    // Replace
    public Name replaceName;

    public ReplaceOp replaceAttrOp;
    public String replaceAttrValue;

    public Name editAttrName;
    public EditOp editAttrOp;
    public String editAttrValue;

    public ReplaceOp replaceTextOp;
    public String replaceTextValue;

    /**
     * Argument positions: 0 element name, 1 attribute name, 2-3 attribute op and value, 4 "#text",
     * 5-6 text op and value, 7 new name, 8-9 attribute replace op and value, 10-12 edited
     * attribute name, op and value, 13-14 text replace op and value. A group is read only if all
     * its positions exist, e.g. with three arguments the op at index 2 is ignored.
     */
    public static SearchReplaceInfo fromString(String s) throws RuntimeException {
	// Replace ["-"] by a character we don't expect 
	// to see in very real syntaxes.
	if (s.indexOf("\"-\"") >= 0) {
	    s = StringUtil.replaceAll(s, "\"-\"", "\uedcb");
	}
	if (s.indexOf("\'-\'") >= 0) {
	    s = StringUtil.replaceAll(s, "\'-\'", "\uedcb");
	}

	String[] a = StringUtil.splitArguments(s);
	if (a.length == 0) {
	    throw new IllegalArgumentException("empty specification");
	}

	SearchReplaceInfo info = new SearchReplaceInfo();

	info.searchName = parseNameMatcher(a[0]);

	if (a.length > 1) {
	    info.searchAttrName = parseNameMatcher(a[1]);
	}

	// Op and value are taken as a pair, so this needs at least four arguments.
	if (a.length > 3) {
	    info.searchAttrOp = parseSearchOp(a[2]);
	    info.searchAttrValue = parseString(a[3]);
	    info.searchAttrMatcher = toMatcher(info.searchAttrOp,
					       info.searchAttrValue);
	}

	if (a.length > 4) {
	    info.searchText = parseSearchText(a[4]);
	}

	if (a.length > 6) {
	    info.searchTextOp = parseSearchOp(a[5]);
	    info.searchTextValue = parseString(a[6]);
	    info.searchTextMatcher = toMatcher(info.searchTextOp,
					       info.searchTextValue);
	}

	if (a.length > 7) {
	    info.replaceName = parseName(a[7]);
	}

	if (a.length > 9) {
	    info.replaceAttrOp = parseReplaceOp(a[8]);
	    info.replaceAttrValue = parseString(a[9]);
	}

	// The edit group needs all three positions 10 to 12, i.e. at least 13 arguments.
	if (a.length > 12) {
	    info.editAttrName = parseName(a[10]);
	    info.editAttrOp = parseEditOp(a[11]);
	    info.editAttrValue = parseString(a[12]);
	}

	if (a.length > 14) {
	    info.replaceTextOp = parseReplaceOp(a[13]);
	    info.replaceTextValue = parseString(a[14]);
	}

	return info;
    }

    /**
     * "-" means no constraint; any other token NameMatcher.fromString rejects makes the whole
     * parse fail.
     */
    private static NameMatcher parseNameMatcher(String s)
	throws IllegalArgumentException {
	if ("-".equals(s)) {
	    return null;
	} else {
	    NameMatcher matcher = NameMatcher.fromString(s);

	    if (matcher == null) {
		throw new IllegalArgumentException("'" + s +
						   "', not a NameMatcher");
	    } else {
		return matcher;
	    }
	}
    }

    private static SearchOp parseSearchOp(String s)
	throws IllegalArgumentException {
	if ("-".equals(s)) {
	    return null;
	} else {
	    SearchOp op= SearchOp.fromString(s);

	    if (op == null) {
		throw new IllegalArgumentException("'" + s +
						   "', not a SearchOp");
	    } else {
		return op;
	    }
	}
    }

    /**
     * "-" gives null, the swapped-in U+EDCB gives a literal "-", anything else is returned as is.
     */
    private static String parseString(String s)
	throws IllegalArgumentException {
	if ("-".equals(s)) {
	    return null;
	} else if ("\uedcb".equals(s)) {
	    return "-";
	} else {
	    return s;
	}
    }

    /**
     * Returns null for any op other than MATCHES, including a null op. A MATCHES whose value was
     * "-" throws, and a bad regular expression throws PatternSyntaxException from Pattern.compile.
     */
    private static Matcher toMatcher(SearchOp op, String s)
	throws RuntimeException {
	if (op != SearchOp.MATCHES) {
	    return null;
	} else {
	    if (s == null) {
		throw 
		    new IllegalArgumentException("null regular expression pattern");
	    }
		
	    return Pattern.compile(s).matcher("");
	}
    }

    /**
     * Only "-" and "#text" are accepted; any other token is the exception message.
     */
    private static boolean parseSearchText(String s)
	throws IllegalArgumentException {
	if ("-".equals(s)) {
	    return false;
	} else if ("#text".equals(s)) {
	    return true;
	} else {
	    throw new IllegalArgumentException(s);
	}
    }

    private static Name parseName(String s)
	throws IllegalArgumentException {
	if ("-".equals(s)) {
	    return null;
	} else {
	    Name name = Name.fromString(s);

	    if (name == null) {
		throw new IllegalArgumentException("'" + s +
						   "', not a Name");
	    } else {
		return name;
	    }
	}
    } 

    private static ReplaceOp parseReplaceOp(String s)
	throws IllegalArgumentException {
	if ("-".equals(s)) {
	    return null;
	} else {
	    ReplaceOp op = ReplaceOp.fromString(s);

	    if (op == null) {
		throw new IllegalArgumentException("'" + s +
						   "', not a ReplaceOp");
	    } else {
		return op;
	    }
	}
    }

    private static EditOp parseEditOp(String s)
	throws IllegalArgumentException {
	if ("-".equals(s)) {
	    return null;
	} else {
	    EditOp op = EditOp.fromString(s);

	    if (op == null) {
		throw new IllegalArgumentException("'" + s +
						   "', not a EditOp");
	    } else {
		return op;
	    }
	}
    }

    /**
     * Checks only the names, the text flag and the replace ops; search ops and values alone don't
     * make the spec non-empty.
     */
    public boolean isEmpty() {
	return searchName == null && searchAttrName == null && !searchText &&
	    replaceName == null && replaceAttrOp == null && 
	    editAttrName == null && replaceTextOp == null;
    }

    /**
     * editAttrOp or a replace value without its op or name doesn't count.
     */
    public boolean isReplace() {
	return (replaceName != null || replaceAttrOp != null || 
		editAttrName != null || replaceTextOp != null);
    }

    /**
     * The Matchers are not compared because they are derived from the op and value fields.
     */
    public boolean equals(Object obj) {
	if (obj != null && obj instanceof SearchReplaceInfo) {
	    SearchReplaceInfo other = (SearchReplaceInfo) obj;

	    return
		ObjectUtil.equals(searchName, other.searchName) &&
		ObjectUtil.equals(searchAttrName, other.searchAttrName) &&
		searchAttrOp == other.searchAttrOp &&
		ObjectUtil.equals(searchAttrValue, other.searchAttrValue) &&
		searchText == other.searchText &&
		searchTextOp == other.searchTextOp &&
		ObjectUtil.equals(searchTextValue, other.searchTextValue) &&
		replaceName == other.replaceName &&
		
		replaceAttrOp == other.replaceAttrOp &&
		ObjectUtil.equals(replaceAttrValue, other.replaceAttrValue) &&
		
		editAttrName == other.editAttrName &&
		editAttrOp == other.editAttrOp &&
		ObjectUtil.equals(editAttrValue, other.editAttrValue) &&
		replaceTextOp == other.replaceTextOp &&
		ObjectUtil.equals(replaceTextValue, other.replaceTextValue);
	} else {
	    return false;
	}
    }

    /**
     * The seven search fields are always written, so a spec with only an element name yields that
     * name followed by six "-" tokens; the replace line follows only when isReplace is true.
     */
    public String toString() {
	StringBuilder s = new StringBuilder();

	Object[] a = new Object[] {
	    searchName,
	    searchAttrName,
	    searchAttrOp,
	    searchAttrValue,
	    searchText ? "#text" : null,
	    searchTextOp,
	    searchTextValue
	};

	for (int i = 0; i < a.length; ++i) {
	    if (i > 0) {
		s.append(' ');
	    }

	    toString(a[i], s);
	}

	if (isReplace()) {
	    s.append('\n');
	    
	    Object[] b = new Object[] {
		replaceName,
		replaceAttrOp,
		replaceAttrValue,
		
		editAttrName,
		editAttrOp,
		editAttrValue,
		replaceTextOp,
		replaceTextValue
	    };

	    for (int i = 0; i < b.length; ++i) {
		if (i > 0) {
		    s.append(' ');
		}
		toString(b[i], s);
	    }
	}

	return s.toString();
    }

    /**
     * A value whose text is "-" is written quoted, so fromString reads it back as a literal dash
     * instead of "not given".
     */
    private static void toString(Object obj, StringBuilder s) {
	if (obj == null) {
	    s.append('-');
	} else {
	    String ss = obj.toString();

	    if ("-".equals(ss)) {
		s.append("\"-\"");
	    } else {
		s.append(StringUtil.quoteArgument(ss));
	    }
	}
    }

    public static final SearchReplaceInfo EMPTY_LIST[] =
	new SearchReplaceInfo[0];
}
