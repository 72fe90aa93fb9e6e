package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmledit.edit.StyleSheetInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * LoadSave for &lt;configuration:css name="Title" location="style.css" alternate="false"/&gt;:
 * the CSS style sheets a document of this type can be viewed with. The style sheet titled "-"
 * stands for no style sheet at all.
 */
public final class CssInfo extends Info
{
    public static final class Entry
    {
        /**
         * The title of the style sheet.
         */
        public final String name;
        public final Location location;
        public final boolean alternate;

        public Entry(String name, Location location, boolean alternate)
        {
            this.name = name;
            this.location = location;
            this.alternate = alternate;
        }
    }

    public static final Entry[] NO_ENTRIES = new Entry[0];

    public static final Name CSS_ELEMENT = Name.get(Namespace.CONFIGURATION, "css");
    public static final Name ALTERNATE_ATTRIBUTE = Name.get(Namespace.NONE, "alternate");

    /**
     * The title of the pseudo style sheet meaning "no style sheet".
     */
    public static final String NO_CSS = "-";

    /**
     * In load order; a later entry replaces an earlier one having the same name.
     */
    private final ArrayList<Entry> entries = new ArrayList<Entry>();

    public CssInfo()
    {
        this(null);
    }

    public CssInfo(Entry[] entries)
    {
        if (entries != null) {
            for (Entry entry : entries) {
                put(entry);
            }
        }
    }

    @Override
    public CssInfo copy()
    {
        return new CssInfo(getEntries());
    }

    public Entry[] getEntries()
    {
        return entries.toArray(NO_ENTRIES);
    }

    private void put(Entry entry)
    {
        for (int i = 0, n = entries.size(); i < n; ++i) {
            if (entries.get(i).name.equals(entry.name)) {
                entries.remove(i);
                break;
            }
        }
        entries.add(entry);
    }

    /**
     * Returns a new StyleSheetInfo for each entry, in load order.
     */
    public StyleSheetInfo[] getStyleSheetInfo()
    {
        StyleSheetInfo[] info = new StyleSheetInfo[entries.size()];

        for (int i = 0; i < info.length; ++i) {
            Entry entry = entries.get(i);
            info[i] = new StyleSheetInfo(entry.location.url, entry.location.systemId,
                                         entry.alternate, entry.name);
        }
        return info;
    }

    /**
     * Returns the first length style sheets of info, the non-alternate ones first, in their
     * order, then the alternate ones. The first of them is the one a document is viewed with
     * by default. The style sheets titled "-" and those whose title was already seen are left
     * out.
     *
     * @param prefersNoCss its first cell is set to true when the default style sheet is "-"
     */
    public static StyleSheetInfo[] sortStyleSheetInfo(StyleSheetInfo[] info, int length,
                                                      boolean[] prefersNoCss)
    {
        ArrayList<StyleSheetInfo> sorted = new ArrayList<StyleSheetInfo>();
        ArrayList<String> titles = new ArrayList<String>();
        StyleSheetInfo first = null;

        for (int pass = 0; pass < 2; ++pass) {
            for (int i = 0; i < length; ++i) {
                StyleSheetInfo si = info[i];
                if (si.alternate != (pass == 1)) {
                    continue;
                }

                if (first == null) {
                    first = si;
                }

                String title = si.getTitle();
                if (!NO_CSS.equals(title) && !titles.contains(title)) {
                    titles.add(title);
                    sorted.add(si);
                }
            }
        }

        prefersNoCss[0] = (first != null && NO_CSS.equals(first.getTitle()));

        return sorted.toArray(StyleSheetInfo.EMPTY_LIST);
    }

    @Override
    public boolean load(Element element, LoadContext context, List<LoadError> errors)
    {
        String name = element.getTokenAttribute(NAME_ATTRIBUTE, null);
        if (name == null || name.length() == 0) {
            LoadError.add(errors, element, "missingOrInvalidAttribute", "name");
            return false;
        }

        Location location = Location.parse(element, errors);
        if (location == null) {
            return false;
        }

        put(new Entry(name, location,
                      element.getBooleanAttribute(ALTERNATE_ATTRIBUTE, false)));
        return true;
    }

    @Override
    public void translate(Map<String, String> translations)
    {
        for (int i = 0, n = entries.size(); i < n; ++i) {
            Entry entry = entries.get(i);
            String name = translations.get(entry.name);
            if (name != null) {
                entries.set(i, new Entry(name, entry.location, entry.alternate));
            }
        }
    }

    @Override
    public boolean save(NamespaceToPrefixes n2p, Element parent)
    {
        if (entries.isEmpty()) {
            return false;
        }

        for (Entry entry : entries) {
            Element e = new Element(CSS_ELEMENT);
            parent.appendChild(e);

            e.putAttribute(NAME_ATTRIBUTE, entry.name);
            e.putAttribute(LOCATION_ATTRIBUTE, entry.location.systemId);
            if (entry.alternate) {
                e.putAttribute(ALTERNATE_ATTRIBUTE, "true");
            }
        }
        return true;
    }
}
