/*
 * Reads and writes template elements, each becoming an Entry with a name, a location, an optional
 * category path and an order. load checks the name, location and category, then passes the Entry
 * to put, which removes any equal entry (same name and category) before appending it. The list
 * therefore stays in load order, and a redefinition moves to the end. translate swaps each entry
 * for a new one with translated name and category segments. save writes one template element per
 * entry under the parent and returns false when there is nothing to write.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * LoadSave for &lt;configuration:template name="Blank" location="blank.xml" category="A/B"
 * order="10"/&gt;: the documents from which a new document of this type can be created.
 */
public final class TemplateInfo extends Info
{
    /**
     * Entries having the same name and category are equal. Entries are sorted by category, then
     * order, then name.
     */
    public static final class Entry implements Comparable<Entry>
    {
        public final String name;
        public final Location location;
        /**
         * The segments of the category, e.g. {"A", "B"} for "A/B". May be null.
         */
        public final String[] category;
        /**
         * Defaults to 0 when loaded, and save leaves the order attribute out when the value is 0.
         */
        public final int order;
        /**
         * Free for the user interface (e.g. to mark entries of alternate configurations).
         */
        public Boolean detail;

        /**
         * The category array is stored as given, so a caller that later changes it changes this
         * entry.
         */
        public Entry(String name, Location location, String[] category, int order)
        {
            this.name = name;
            this.location = location;
            this.category = category;
            this.order = order;
        }

        @Override
        public boolean equals(Object other)
        {
            if (!(other instanceof Entry)) {
                return false;
            }
            Entry o = (Entry) other;
            // Location and order are ignored, so two entries that differ only in those are equal
            // and put lets the later one replace the earlier. Arrays.equals treats two null
            // categories as equal.
            return name.equals(o.name) && Arrays.equals(category, o.category);
        }

        @Override
        public int hashCode()
        {
            // Matches equals: Arrays.hashCode gives 0 for a null category, so an uncategorized
            // entry hashes to its name's hash.
            return name.hashCode() ^ Arrays.hashCode(category);
        }

        @Override
        public int compareTo(Entry other)
        {
            // Compares the joined category text. A null category becomes "" and sorts first, and
            // "A" sorts before "A/B" because it is a prefix.
            int result = categoryString().compareTo(other.categoryString());
            if (result == 0) {
                result = Integer.compare(order, other.order);
            }
            if (result == 0) {
                result = name.compareTo(other.name);
            }
            return result;
        }

        private String categoryString()
        {
            return (category == null) ? "" : StringUtil.join('/', category);
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * Passed to toArray as the type hint; toArray then allocates a correctly sized array.
     */
    public static final Entry[] NO_ENTRIES = new Entry[0];

    public static final Name TEMPLATE_ELEMENT = Name.get(Namespace.CONFIGURATION, "template");
    public static final Name CATEGORY_ATTRIBUTE = Name.get(Namespace.NONE, "category");
    public static final Name ORDER_ATTRIBUTE = Name.get(Namespace.NONE, "order");

    /**
     * In load order; a later entry replaces an earlier one having the same name and category.
     */
    private final ArrayList<Entry> entries = new ArrayList<Entry>();

    public TemplateInfo()
    {
        this(null);
    }

    /**
     * Entries go through put, so equal entries in the array collapse into the last one.
     */
    public TemplateInfo(Entry[] entries)
    {
        if (entries != null) {
            for (Entry entry : entries) {
                put(entry);
            }
        }
    }

    @Override
    public TemplateInfo copy()
    {
        // The copy has its own list but holds the same Entry objects, so a detail set through one
        // instance is visible through the other.
        return new TemplateInfo(getEntries());
    }

    public Entry[] getEntries()
    {
        return entries.toArray(NO_ENTRIES);
    }

    private void put(Entry entry)
    {
        // remove finds the entry by equals. put keeps at most one equal entry, so at most one is
        // removed, and add then places the new entry last.
        entries.remove(entry);
        entries.add(entry);
    }

    @Override
    public boolean load(Element element, LoadContext context, List<LoadError> errors)
    {
        String name = element.getTokenAttribute(NAME_ATTRIBUTE, null);
        // A missing or empty name is reported and the element is rejected without changing the
        // list.
        if (name == null || name.length() == 0) {
            LoadError.add(errors, element, "missingOrInvalidAttribute", "name");
            return false;
        }

        Location location = Location.parse(element, errors);
        // A null location ends loading without adding an error here.
        if (location == null) {
            return false;
        }

        String[] category = null;
        String str = element.getTokenAttribute(CATEGORY_ATTRIBUTE, null);
        if (str != null) {
            // A category such as "A//B" or "A/" gives null and is reported as invalid.
            category = splitCategory(str);
            if (category == null) {
                LoadError.add(errors, element, "invalidAttribute", "category");
                return false;
            }
        }

        // Any int is accepted as the order, with 0 as the fallback.
        int order = element.getIntAttribute(ORDER_ATTRIBUTE, Integer.MIN_VALUE,
                                            Integer.MAX_VALUE, 0);

        put(new Entry(name, location, category, order));
        return true;
    }

    /**
     * Returns null if a segment is empty.
     */
    private static String[] splitCategory(String category)
    {
        // The limit of -1 keeps trailing empty strings, so "A/" yields {"A", ""} and is rejected
        // instead of quietly becoming {"A"}.
        String[] segments = category.split("/", -1);

        for (int i = 0; i < segments.length; ++i) {
            // Segments are trimmed, so " A / B " gives {"A", "B"}, while a segment of only spaces
            // becomes empty and fails.
            segments[i] = segments[i].trim();
            if (segments[i].length() == 0) {
                return null;
            }
        }
        return segments;
    }

    @Override
    public void translate(Map<String, String> translations)
    {
        // Replaces entries by index, which keeps the list order. The name and each category
        // segment are looked up separately, and a missing translation keeps the original text.
        for (int i = 0, n = entries.size(); i < n; ++i) {
            Entry entry = entries.get(i);
            String name = translations.get(entry.name);
            String[] category = entry.category;

            if (category != null) {
                // The clone keeps the old entry's array, possibly shared with a copy, from being
                // changed. For example, {"A", "B"} with A→X gives a new array {"X", "B"}.
                category = category.clone();
                for (int j = 0; j < category.length; ++j) {
                    String segment = translations.get(category[j]);
                    if (segment != null) {
                        category[j] = segment;
                    }
                }
            }

            // The replacement Entry starts with a null detail.
            entries.set(i, new Entry((name == null) ? entry.name : name,
                                     entry.location, category, entry.order));
        }
    }

    @Override
    public boolean save(NamespaceToPrefixes n2p, Element parent)
    {
        // Returns false and appends nothing when there are no entries; otherwise it returns true
        // after writing them all.
        if (entries.isEmpty()) {
            return false;
        }

        for (Entry entry : entries) {
            Element e = new Element(TEMPLATE_ELEMENT);
            parent.appendChild(e);

            e.putAttribute(NAME_ATTRIBUTE, entry.name);
            e.putAttribute(LOCATION_ATTRIBUTE, entry.location.systemId);
            if (entry.category != null) {
                // Joins with '/' again, which reverses splitCategory for trimmed segments.
                e.putAttribute(CATEGORY_ATTRIBUTE, StringUtil.join('/', entry.category));
            }
            // Omitting 0 matches the default that load applies.
            if (entry.order != 0) {
                e.putAttribute(ORDER_ATTRIBUTE, Integer.toString(entry.order));
            }
        }
        return true;
    }
}
