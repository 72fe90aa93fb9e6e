/*
 * Loads, merges, translates and saves a configuration section made of category elements, each
 * naming a set of items in an attribute whose name the subclass passes in. load parses the
 * categories and combines them with those already held according to each one's merge attribute. It
 * then drops empty ones, sorts the rest and has the subclass's createContainer wrap them.
 * translate sets display labels by category name, and save writes the current categories back with
 * their items sorted. During load, a category's label temporarily holds its merge mode.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmledit.cmd.edit.NamedItemVisibility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @exclude
 */
public abstract
class NamedItemVisibilityInfo extends Info
{
    /**
     * Current categories; null when no section was loaded or every category ended up empty. load
     * replaces it only when it succeeds.
     */
    protected NamedItemVisibility namedItemVisibility;

    // Preferences -> mutable copy of namedItemVisibility.
    protected final IdentityHashMap<Preferences, NamedItemVisibility> mutableCopies;

    public static final Name CATEGORY_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "category");

    public static final Name VISIBLE_ATTRIBUTE =
        Name.get(Namespace.NONE, "visible");

    /**
     * Takes add, remove or replace; read by parseCategory and never written by save, so a saved
     * section reloads with replace.
     */
    public static final Name MERGE_ATTRIBUTE =
        Name.get(Namespace.NONE, "merge");

    protected
    NamedItemVisibilityInfo(NamedItemVisibility namedItemVisibility)
    {
        this.namedItemVisibility = namedItemVisibility;
        // Keyed by reference identity, so distinct Preferences objects that are equal still get
        // separate copies.
        mutableCopies = new IdentityHashMap<Preferences, NamedItemVisibility>();
    }

    // ---
    // For use by subclasses.
    // ---

    protected
    boolean load(Element e, Name itemName, LoadContext ctx, List<LoadError> out)
    {
        // NamedItemVisibility.Category.name, NamedItemVisibility.Category.
        // To handle <category merge="add"  name="Two"  objects="..."/>.
        HashMap<String, NamedItemVisibility.Category> categories = new HashMap<String, NamedItemVisibility.Category>();

        // Only element children count, and other nodes between them are skipped; any element other
        // than category aborts the load.
        for (Node child = e.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element child2 = (Element) child;
                Name name = child2.getName();

                if (name == CATEGORY_ELEMENT) {
                    NamedItemVisibility.Category category = parseCategory(child2, itemName, out);

                    if (category != null) {
                        // A later category with the same name overwrites an earlier one in this
                        // section.
                        categories.put(category.name, category);
                    } else {
                        return false;
                    }
                } else {
                    LoadError.add(out, e, "unknownElement", name.localPart);
                    return false;
                }
            }
        }

        // A section with no category elements clears everything, including categories from an
        // earlier load.
        if (categories.size() == 0) {
            namedItemVisibility = null;
        } else {
            // Merge.
            if (namedItemVisibility != null) {
                // Previous categories not named in this section are carried over unchanged. E.g. a
                // previous One{a,b} and a new One merge=add {c} give One{a,b,c}; with merge=remove
                // {a} they give One{b}.
                for (NamedItemVisibility.Category category : namedItemVisibility.categories) {
                    NamedItemVisibility.Category category2 = categories.get(category.name);

                    if (category2 == null) {
                        categories.put(category.name, category);
                    } else {
                        String label = category2.getLabel();

                        if ("(add)".equals(label)) {
                            // Add objects of "category2" to those of "category".
                            category2 = mergeAdd(category, category2);
                        } else if ("(remove)".equals(label)) {
                            // Remove objects of "category2" from those of
                            // "category".
                            category2 = mergeRemove(category, category2);
                        }

                        // "category2" unchanged if label was "(replace)"
                        // or null.
                        categories.put(category2.name, category2);
                    }
                }
            }

            // Here, a category whose set of "namedItems" is empty is
            // removed. A category still labelled "(remove)" had nothing
            // to remove from and is reported as an error.
            for (Iterator<NamedItemVisibility.Category> i = categories.values().iterator();
                 i.hasNext(); ) {
                NamedItemVisibility.Category category = i.next();

                // A removal that empties a category drops it, so merge=remove listing all of its
                // items deletes the category.
                if (category.namedItems.length == 0) {
                    i.remove();
                } else if ("(remove)".equals(category.getLabel())) {
                    LoadError.add(out, e, "unknownCategory", category.name);
                    return false;
                } else {
                    // Clears the merge-mode marker that parseCategory left on categories still
                    // carrying it.
                    category.setLabel(null);
                }
            }

            if (categories.size() == 0) {
                namedItemVisibility = null;
            } else {
                NamedItemVisibility.Category[] categories2 =
                    categories.values().toArray(NamedItemVisibility.NO_CATEGORIES);

                // Sorting uses Category's natural order, so the result doesn't depend on HashMap
                // iteration order.
                if (categories2.length > 1) {
                    Arrays.sort(categories2);
                }

                namedItemVisibility = createContainer(categories2);
            }
        }

        return true;
    }

    /**
     * Subclasses wrap the sorted, non-empty category array in their own NamedItemVisibility type.
     */
    protected abstract NamedItemVisibility createContainer(NamedItemVisibility.Category[] array);

    /**
     * Returns null after adding a LoadError when the name is missing or empty, when merge is not
     * add, remove or replace, or when an item token can't be parsed. A missing item attribute
     * gives a category with no items. The merge mode is stored as a parenthesized label, e.g.
     * (add), for load to act on.
     */
    protected
    NamedItemVisibility.Category parseCategory(Element e, Name itemName,
                                               List<LoadError> out)
    {
        String name = e.getTokenAttribute(NAME_ATTRIBUTE, null);

        if (name == null || name.length() == 0) {
            LoadError.add(out, e, "missingAttribute", "name");
            return null;
        }

        boolean visible = e.getBooleanAttribute(VISIBLE_ATTRIBUTE, true);
        String label = null;
        String merge = e.getNmtokenAttribute(MERGE_ATTRIBUTE, "replace");

        if ("add".equals(merge) ||
            "remove".equals(merge) ||
            "replace".equals(merge)) {
            label = "(" + merge + ")";
        } else {
            LoadError.add(out, e, "invalidAttribute", "merge");
            return null;
        }

        // Names are interned and compare by identity, so two items having the same name
        // collapse; the later item is kept.
        IdentityHashMap<Name, NamedItemVisibility.NamedItem> namedItemSet;
        namedItemSet = new IdentityHashMap<Name, NamedItemVisibility.NamedItem>();

        String[] tokens = e.getListAttribute(itemName, null);

        if (tokens != null) {
            for (String token : tokens) {
                NamedItemVisibility.NamedItem item = NamedItemVisibility.NamedItem.parse(token, e);

                if (item == null) {
                    LoadError.add(out, e, "invalidAttribute2", itemName.localPart,
                                  Msg.msg("notANamedItem", token));
                    return null;
                }

                namedItemSet.put(item.name, item);
            }
        }

        // Item order follows the IdentityHashMap and is unspecified; save sorts before writing.
        NamedItemVisibility.NamedItem[] namedItems =
            namedItemSet.values().toArray(NamedItemVisibility.NO_NAMED_ITEM);

        NamedItemVisibility.Category category;
        category = new NamedItemVisibility.Category(name, null,
                                                    namedItems, visible);
        category.setLabel(label);

        return category;
    }

    /**
     * Union by item name; when both categories hold the same name, the item from category2 wins.
     * Name and visibility come from category2.
     */
    private static final
    NamedItemVisibility.Category mergeAdd(NamedItemVisibility.Category category,
                                          NamedItemVisibility.Category category2)
    {
        IdentityHashMap<Name, NamedItemVisibility.NamedItem> namedItemSet;
        namedItemSet = new IdentityHashMap<Name, NamedItemVisibility.NamedItem>();

        for (NamedItemVisibility.NamedItem namedItem : category.namedItems) {
            namedItemSet.put(namedItem.name, namedItem);
        }

        for (NamedItemVisibility.NamedItem namedItem : category2.namedItems) {
            namedItemSet.put(namedItem.name, namedItem);
        }

        NamedItemVisibility.NamedItem[] namedItems =
            namedItemSet.values().toArray(NamedItemVisibility.NO_NAMED_ITEM);

        return new NamedItemVisibility.Category(category2.name, null,
                                                namedItems, category2.isVisible());
    }

    /**
     * Difference by item name only; items of category2 that are absent from category are ignored.
     * Name and visibility come from category2.
     */
    private static final
    NamedItemVisibility.Category mergeRemove(NamedItemVisibility.Category category,
                                             NamedItemVisibility.Category category2)
    {
        IdentityHashMap<Name, NamedItemVisibility.NamedItem> namedItemSet;
        namedItemSet = new IdentityHashMap<Name, NamedItemVisibility.NamedItem>();

        for (NamedItemVisibility.NamedItem namedItem : category.namedItems) {
            namedItemSet.put(namedItem.name, namedItem);
        }

        for (NamedItemVisibility.NamedItem namedItem : category2.namedItems) {
            namedItemSet.remove(namedItem.name);
        }

        NamedItemVisibility.NamedItem[] namedItems =
            namedItemSet.values().toArray(NamedItemVisibility.NO_NAMED_ITEM);

        return new NamedItemVisibility.Category(category2.name, null,
                                                namedItems, category2.isVisible());
    }

    /**
     * map goes from category name to display label, and categories missing from it keep their
     * label. The Category objects are changed in place.
     */
    @Override
    public void translate(Map<String, String> map)
    {
        // !Side effect -> namedItemVisibility.categories.

        if (namedItemVisibility == null) {
            return;
        }

        for (NamedItemVisibility.Category category : namedItemVisibility.categories) {
            String label = map.get(category.name);

            if (label != null) {
                category.setLabel(label);
            }
        }
    }

    /**
     * Returns false and adds nothing when there are no categories. Otherwise it appends one
     * sectionName element with a category child per category, in stored order.
     */
    protected
    boolean save(Name sectionName, Name itemName, NamespaceToPrefixes prefixes,
                 Element e)
    {
        if (namedItemVisibility == null) {
            return false;
        }

        Element section = new Element(sectionName);
        e.appendChild(section);

        // ---
        // Categories.
        // ---

        for (NamedItemVisibility.Category category : namedItemVisibility.categories) {
            Element e2 = new Element(CATEGORY_ELEMENT);
            section.appendChild(e2);

            e2.putAttribute(NAME_ATTRIBUTE, category.name);

            // visible is written only when false, matching load's default of true.
            if (!category.isVisible()) {
                e2.putAttribute(VISIBLE_ATTRIBUTE, "false");
            }

            StringBuilder buf = new StringBuilder();
            NamedItemVisibility.NamedItem[] namedItems = category.namedItems;

            if (namedItems.length > 1) {
                // Sorting a clone leaves the stored item array untouched.
                namedItems = namedItems.clone();
                Arrays.sort(namedItems);
            }

            // Items are joined by single spaces, each formatted with the given prefixes.
            for (int i = 0; i < namedItems.length; ++i) {
                if (i > 0) {
                    buf.append(' ');
                }

                buf.append(namedItems[i].format(prefixes));
            }

            e2.putAttribute(itemName, buf.toString());
        }

        return true;
    }
}
