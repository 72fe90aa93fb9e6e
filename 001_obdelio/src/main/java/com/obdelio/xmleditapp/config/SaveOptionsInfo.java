/*
 * Holds optional settings for saving XML documents. Each setting has a bit in options that records
 * whether it was explicitly given. Setters store the value and set its bit, but for encoding, max
 * line length, CDATA section elements and chars saved as entity refs, a null, empty or
 * non-positive value clears the bit instead. load reads attributes of a configuration element and
 * calls a setter only for attributes that are present and parse, so absent attributes leave their
 * bits as they were. save writes only the flagged settings onto a new saveOptions child. copy
 * duplicates the fields one by one.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.save.CharRange;
import com.obdelio.xml.sxpath.XPath;

import java.util.List;

public final class SaveOptionsInfo extends Info {
    /**
     * Each option is a distinct power of two, so several can be OR'ed into options and tested
     * separately; for example ENCODING_OPTION | INDENT_OPTION is 3.
     */
    public static final int ENCODING_OPTION = 0x00000001;
    public static final int INDENT_OPTION = 0x00000002;
    public static final int MAX_LINE_LENGTH_OPTION = 0x00000004;
    public static final int ADD_OPEN_LINES_OPTION = 0x00000008;
    public static final int CDATA_SECTION_ELEMENTS_OPTION = 0x00000010;
    public static final int SAVE_CHARS_AS_ENTITY_REFS_OPTION = 0x00000020;
    public static final int CHARS_SAVED_AS_ENTITY_REFS_OPTION = 0x00000040;
    public static final int FAVOR_INTEROPERABILITY_OPTION = 0x00000080;
    public static final int PREDECLARE_PREFIX_PREFERENCES_OPTION = 0x00000100;
    public static final int OMIT_XML_DECLARATION_OPTION = 0x00000200;


    /**
     * Bit set of the settings that were explicitly given. A field's value only counts, and is only
     * saved, when its bit is set; zero means save writes nothing.
     */
    private int options = 0;
    private String encoding;
    /**
     * A value of -1 stands for "none", which load reads and save writes as that keyword instead of
     * a number.
     */
    private int indent;
    private int maxLineLength;
    private boolean addOpenLines;
    /**
     * Null whenever CDATA_SECTION_ELEMENTS_OPTION is clear, because the setter turns an empty
     * array into null.
     */
    private XPath[] cdataSectionElements;
    private boolean saveCharsAsEntityRefs;
    private CharRange[] charsSavedAsEntityRefs;
    private boolean favorInteroperability;
    /**
     * Boolean rather than boolean so that null can mean "auto"; the same applies to
     * omitXMLDeclaration.
     */
    private Boolean predeclarePrefixPreferences;
    private Boolean omitXMLDeclaration;

    /**
     * The two arrays, cdataSectionElements and charsSavedAsEntityRefs, are assigned by reference,
     * so the copy and the original share them and a change to an element of one array shows in
     * both.
     */
    @Override
    public SaveOptionsInfo copy() {
        SaveOptionsInfo copy = new SaveOptionsInfo();

        copy.options = options;
        copy.encoding = encoding;
        copy.indent = indent;
        copy.maxLineLength = maxLineLength;
        copy.addOpenLines = addOpenLines;
        copy.cdataSectionElements = cdataSectionElements;
        copy.saveCharsAsEntityRefs = saveCharsAsEntityRefs;
        copy.charsSavedAsEntityRefs = charsSavedAsEntityRefs;
        copy.favorInteroperability = favorInteroperability;
        copy.predeclarePrefixPreferences = predeclarePrefixPreferences;
        copy.omitXMLDeclaration = omitXMLDeclaration;

        return copy;
    }

    public int getOptions() {
        return options;
    }

    /**
     * Returns true if any bit of the mask is set, so a mask that combines several options is true
     * when at least one of them is set.
     */
    public boolean hasOption(int option) {
        return ((options & option) != 0);
    }

    /**
     * Clears only the flag bits and leaves the stored value. For example, after
     * unsetOption(INDENT_OPTION), getIndent still returns the old indent, but save no longer
     * writes it.
     */
    public void unsetOption(int option) {
        options = options & ~option;
    }

    /**
     * Sets the encoding. If <code>jcharset</code> is <code>null</code>,
     * {@link #ENCODING_OPTION ENCODING_OPTION} is automatically
     * {@link #unsetOption unset}.
     */
    public void setEncoding(String jcharset) {
        if (jcharset == null) {
            encoding = null;
            options = options & ~ENCODING_OPTION;
        } else {
            encoding = jcharset;
            options |= ENCODING_OPTION;
        }
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * Valid values for <code>indent</code> are: -1 (no indentation, saved
     * as "none") and any value &gt;= 0 (regular indentation).
     */
    public void setIndent(int indent) {
        // No range check: any int is stored and the flag is set. save writes every negative value
        // as "none".
        this.indent = indent;
        options |= INDENT_OPTION;
    }

    public int getIndent() {
        return indent;
    }

    /**
     * Set the maximum line length. If <code>maxLineLength</code> &lt;= 0,
     * {@link #MAX_LINE_LENGTH_OPTION MAX_LINE_LENGTH_OPTION} is
     * {@link #unsetOption unset}.
     */
    public void setMaxLineLength(int maxLineLength) {
        if (maxLineLength <= 0) {
            // Normalized to 0 so the getter never returns a negative length once the option is
            // off.
            this.maxLineLength = 0;
            options = options & ~MAX_LINE_LENGTH_OPTION;
        } else {
            this.maxLineLength = maxLineLength;
            options |= MAX_LINE_LENGTH_OPTION;
        }
    }

    public int getMaxLineLength() {
        return maxLineLength;
    }

    public void setAddingOpenLines(boolean addOpenLines) {
        this.addOpenLines = addOpenLines;
        options |= ADD_OPEN_LINES_OPTION;
    }

    public boolean isAddingOpenLines() {
        return addOpenLines;
    }

    /**
     * If <code>cdataSectionElements</code> is <code>null</code> or
     * empty, {@link #CDATA_SECTION_ELEMENTS_OPTION CDATA_SECTION_ELEMENTS_OPTION}
     * is automatically {@link #unsetOption unset}.
     */
    public void setCdataSectionElements(XPath[] cdataSectionElements) {
        if (cdataSectionElements == null || cdataSectionElements.length == 0) {
            // An empty array is stored as null, so whenever the flag is set the array has at least
            // one element, and the loop in save never runs on an empty or null array.
            this.cdataSectionElements = null;
            options = options & ~CDATA_SECTION_ELEMENTS_OPTION;
        } else {
            this.cdataSectionElements = cdataSectionElements;
            options |= CDATA_SECTION_ELEMENTS_OPTION;
        }
    }

    public XPath[] getCdataSectionElements() {
        return cdataSectionElements;
    }

    public void setSaveCharsAsEntityRefs(boolean saveCharsAsEntityRefs) {
        this.saveCharsAsEntityRefs = saveCharsAsEntityRefs;
        options |= SAVE_CHARS_AS_ENTITY_REFS_OPTION;
    }

    public boolean getSaveCharsAsEntityRefs() {
        return saveCharsAsEntityRefs;
    }

    /**
     * If <code>charsSavedAsEntityRefs</code> is <code>null</code> or
     * empty, {@link #CHARS_SAVED_AS_ENTITY_REFS_OPTION CHARS_SAVED_AS_ENTITY_REFS_OPTION}
     * is automatically {@link #unsetOption unset}.
     */
    public void setCharsSavedAsEntityRefs(CharRange[] charsSavedAsEntityRefs) {
        if (charsSavedAsEntityRefs == null || charsSavedAsEntityRefs.length == 0) {
            // Same normalization as for the CDATA elements: the flag is set only for a non-empty
            // array.
            this.charsSavedAsEntityRefs = null;
            options = options & ~CHARS_SAVED_AS_ENTITY_REFS_OPTION;
        } else {
            this.charsSavedAsEntityRefs = charsSavedAsEntityRefs;
            options |= CHARS_SAVED_AS_ENTITY_REFS_OPTION;
        }
    }

    public CharRange[] getCharsSavedAsEntityRefs() {
        return charsSavedAsEntityRefs;
    }

    public void setFavorInteroperability(boolean favorInteroperability) {
        this.favorInteroperability = favorInteroperability;
        options |= FAVOR_INTEROPERABILITY_OPTION;
    }

    public boolean getFavorInteroperability() {
        return favorInteroperability;
    }

    /**
     * A <code>null</code> <code>predeclarePrefixPreferences</code>
     * means "auto".
     */
    public void setPredeclarePrefixPreferences(Boolean predeclarePrefixPreferences) {
        this.predeclarePrefixPreferences = predeclarePrefixPreferences;
        options |= PREDECLARE_PREFIX_PREFERENCES_OPTION;
    }

    public Boolean getPredeclarePrefixPreferences() {
        return predeclarePrefixPreferences;
    }

    /**
     * A <code>null</code> <code>omitXMLDeclaration</code> means "auto".
     */
    public void setOmitXMLDeclaration(Boolean omitXMLDeclaration) {
        this.omitXMLDeclaration = omitXMLDeclaration;
        options |= OMIT_XML_DECLARATION_OPTION;
    }

    public Boolean getOmitXMLDeclaration() {
        return omitXMLDeclaration;
    }

    @Override
    public boolean load(Element elem, LoadContext context, List<LoadError> errors) {
        // setEncoding runs only when the attribute yields a non-null token, so a missing encoding
        // leaves ENCODING_OPTION as it was before load.
        String encoding = elem.getTokenAttribute(ENCODING_ATTRIBUTE, null);
        if (encoding != null) {
            setEncoding(encoding);
        }

        // Accepts integers from 0 up and falls back to -1. A negative result means the attribute
        // is missing or not such an integer, so the raw token is read again and only the keyword
        // "none" maps to indent -1. Any other text is ignored. The local encoding variable is
        // reused for this token; the stored encoding was already set above, so it is not affected.
        int indent = elem.getIntAttribute(INDENT_ATTRIBUTE, 0, Integer.MAX_VALUE, -1);
        if (indent < 0) {
            encoding = elem.getTokenAttribute(INDENT_ATTRIBUTE, null);
            if ("none".equals(encoding)) {
                setIndent(-1);
            }
        } else {
            setIndent(indent);
        }

        // The minimum is 1, so "0" falls back to -1 and, not being "unbounded", is ignored.
        // "unbounded" maps to Integer.MAX_VALUE, which save turns back into "unbounded". For
        // example, "80" gives 80.
        int maxLineLength = elem.getIntAttribute(MAX_LINE_LENGTH_ATTRIBUTE,
                1, Integer.MAX_VALUE, -1);
        if (maxLineLength < 0) {
            encoding = elem.getTokenAttribute(MAX_LINE_LENGTH_ATTRIBUTE, null);
            if ("unbounded".equals(encoding)) {
                setMaxLineLength(Integer.MAX_VALUE);
            }
        } else {
            setMaxLineLength(maxLineLength);
        }

        // The hasAttribute check keeps a missing attribute from setting the flag with the default
        // value false. The same pattern is used for the other boolean attributes below.
        if (elem.hasAttribute(ADD_OPEN_LINES_ATTRIBUTE)) {
            setAddingOpenLines(elem.getBooleanAttribute(ADD_OPEN_LINES_ATTRIBUTE, false));
        }

        // Each list item becomes an XPath resolved with elem as its context. The first item that
        // fails to parse records invalidAttribute and ends load with false. Settings already
        // applied earlier in this call stay applied.
        String[] names = elem.getListAttribute(CDATA_SECTION_ELEMENTS_ATTRIBUTE, null);
        if (names != null) {
            int n = names.length;

            XPath[] paths = new XPath[n];

            for (int i = 0; i < n; ++i) {
                paths[i] = XPath.fromString(names[i], elem);
                if (paths[i] == null) {
                    LoadError.add(errors, elem, "invalidAttribute",
                            CDATA_SECTION_ELEMENTS_ATTRIBUTE.localPart);

                    return false;
                }
            }

            setCdataSectionElements(paths);
        }

        if (elem.hasAttribute(SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE)) {
            setSaveCharsAsEntityRefs(elem.getBooleanAttribute(SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE, false));
        }

        // A null result from parseRanges is treated as a syntax error and aborts load the same way
        // as a bad CDATA path.
        String entityRefs = elem.getAttribute(CHARS_SAVED_AS_ENTITY_REFS_ATTRIBUTE);
        if (entityRefs != null) {
            CharRange[] ranges = CharRange.parseRanges(entityRefs);
            if (ranges == null) {
                LoadError.add(errors, elem, "invalidAttribute",
                           CHARS_SAVED_AS_ENTITY_REFS_ATTRIBUTE.localPart);

                return false;
            }

            setCharsSavedAsEntityRefs(ranges);
        }

        if (elem.hasAttribute(FAVOR_INTEROPERABILITY_ATTRIBUTE)) {
            setFavorInteroperability(elem.getBooleanAttribute(FAVOR_INTEROPERABILITY_ATTRIBUTE, false));
        }

        if (elem.hasAttribute(PREDECLARE_PREFIX_PREFERENCES_ATTRIBUTE)) {
            // The token defaults to "auto", and an unrecognized token maps to null, so anything
            // other than "true" or "false" means auto.
            String value = elem.getNmtokenAttribute(PREDECLARE_PREFIX_PREFERENCES_ATTRIBUTE, "auto");
            setPredeclarePrefixPreferences(parseBooleanOrAuto(value, null));
        }

        if (elem.hasAttribute(OMIT_XML_DECLARATION_ATTRIBUTE)) {
            // Unlike the attribute above, the default here is FALSE, so an unrecognized token
            // gives false rather than auto; "auto" itself still gives null.
            String value = elem.getNmtokenAttribute(OMIT_XML_DECLARATION_ATTRIBUTE, "false");
            setOmitXMLDeclaration(parseBooleanOrAuto(value, Boolean.FALSE));
        }

        return true;
    }

    /**
     * Matches "auto", "true" and "false" exactly and case-sensitively: "auto" gives null, the
     * other two give the Boolean constants, and anything else, including "True" or null, gives
     * defaultValue.
     */
    public static final Boolean parseBooleanOrAuto(String value, Boolean defaultValue) {
        Boolean result = defaultValue;

        if ("auto".equals(value)) {
            result = null;
        } else if ("true".equals(value)) {
            result = Boolean.TRUE;
        } else if ("false".equals(value)) {
            result = Boolean.FALSE;
        }

        return result;
    }

    @Override
    public boolean save(NamespaceToPrefixes n2p, Element parentElem) {
        // When no option was explicitly set, no saveOptions element is appended and the method
        // reports false.
        if (options == 0) {
            return false;
        }

        Element child = new Element(Name.get(Namespace.CONFIGURATION,
                                            "saveOptions"));
        parentElem.appendChild(child);

        if ((options & ENCODING_OPTION) != 0) {
            child.putAttribute(ENCODING_ATTRIBUTE, encoding);
        }
        if ((options & INDENT_OPTION) != 0) {
            // The reverse of the mapping in load: a negative indent becomes "none", and any other
            // value is written as a decimal number.
            String value = (indent < 0 ? "none" : Integer.toString(indent));
            child.putAttribute(INDENT_ATTRIBUTE, value);
        }
        if ((options & MAX_LINE_LENGTH_OPTION) != 0) {
            String value = (maxLineLength == Integer.MAX_VALUE ? "unbounded" :
                                Integer.toString(maxLineLength));
            child.putAttribute(MAX_LINE_LENGTH_ATTRIBUTE, value);
        }
        if ((options & ADD_OPEN_LINES_OPTION) != 0) {
            child.putAttribute(ADD_OPEN_LINES_ATTRIBUTE, Boolean.toString(addOpenLines));
        }
        if ((options & CDATA_SECTION_ELEMENTS_OPTION) != 0) {
            StringBuilder buf = new StringBuilder();
            // Items are joined by single spaces, and each path is written with the prefixes from
            // n2p; this is the list form that load reads back through getListAttribute.
            for (int i = 0; i < cdataSectionElements.length; ++i) {
                if (i > 0) {
                    buf.append(' ');
                }
                buf.append(cdataSectionElements[i].toString(n2p));
            }
            child.putAttribute(CDATA_SECTION_ELEMENTS_ATTRIBUTE, buf.toString());
        }
        if ((options & SAVE_CHARS_AS_ENTITY_REFS_OPTION) != 0) {
            child.putAttribute(SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE, Boolean.toString(saveCharsAsEntityRefs));
        }
        if ((options & CHARS_SAVED_AS_ENTITY_REFS_OPTION) != 0) {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < charsSavedAsEntityRefs.length; ++i) {
                CharRange range = charsSavedAsEntityRefs[i];

                if (i > 0) {
                    buf.append(' ');
                }

                // Each range is written as decimal code points: a single character as "N" and a
                // span as "first:last". For example, the ranges 38..38 and 160..255 give "38
                // 160:255".
                if (range.first == range.last) {
                    buf.append((int) range.first);
                } else {
                    buf.append((int) range.first);
                    buf.append(':');
                    buf.append((int) range.last);
                }
            }

            child.putAttribute(CHARS_SAVED_AS_ENTITY_REFS_ATTRIBUTE,
                               buf.toString());
        }
        if ((options & FAVOR_INTEROPERABILITY_OPTION) != 0) {
            child.putAttribute(FAVOR_INTEROPERABILITY_ATTRIBUTE, Boolean.toString(favorInteroperability));
        }
        if ((options & PREDECLARE_PREFIX_PREFERENCES_OPTION) != 0) {
            child.putAttribute(PREDECLARE_PREFIX_PREFERENCES_ATTRIBUTE,
                           formatBooleanOrAuto(predeclarePrefixPreferences));
        }
        if ((options & OMIT_XML_DECLARATION_OPTION) != 0) {
            child.putAttribute(OMIT_XML_DECLARATION_ATTRIBUTE,
                           formatBooleanOrAuto(omitXMLDeclaration));
        }

        return true;
    }

    /**
     * Null gives "auto". A value identical to Boolean.TRUE gives "true", and anything else gives
     * "false".
     */
    public static final String formatBooleanOrAuto(Boolean value) {
        String result;

        if (value == null) {
            result = "auto";
        } else if (value == Boolean.TRUE) {
            result = "true";
        } else {
            result = "false";
        }

        return result;
    }

    /**
     * The attribute names are in no namespace, while the saveOptions element itself is in the
     * configuration namespace.
     */
    public static final Name ADD_OPEN_LINES_ATTRIBUTE =
        Name.get(Namespace.NONE, "addOpenLines");
    public static final Name CDATA_SECTION_ELEMENTS_ATTRIBUTE =
        Name.get(Namespace.NONE, "cdataSectionElements");
    public static final Name CHARS_SAVED_AS_ENTITY_REFS_ATTRIBUTE =
        Name.get(Namespace.NONE, "charsSavedAsEntityRefs");
    public static final Name ENCODING_ATTRIBUTE =
        Name.get(Namespace.NONE, "encoding");
    public static final Name FAVOR_INTEROPERABILITY_ATTRIBUTE =
        Name.get(Namespace.NONE, "favorInteroperability");
    public static final Name PREDECLARE_PREFIX_PREFERENCES_ATTRIBUTE =
        Name.get(Namespace.NONE, "predeclarePrefixPreferences");
    public static final Name INDENT_ATTRIBUTE =
        Name.get(Namespace.NONE, "indent");
    public static final Name MAX_LINE_LENGTH_ATTRIBUTE =
        Name.get(Namespace.NONE, "maxLineLength");
    public static final Name SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE =
        Name.get(Namespace.NONE, "saveCharsAsEntityRefs");
    public static final Name OMIT_XML_DECLARATION_ATTRIBUTE =
        Name.get(Namespace.NONE, "omitXMLDeclaration");
}
