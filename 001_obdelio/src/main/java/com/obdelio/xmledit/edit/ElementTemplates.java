package com.obdelio.xmledit.edit;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Collection of templates for a document.
 * <p>
 * You can call all methods, from any thread, at any moment.
 */
public final class ElementTemplates
{
    /**
     * Constructor.
     */
    public ElementTemplates()
    {
        templates = new HashMap<ElementTemplateKey, ElementTemplate>();
        // One probe key is reused for every lookup, so get and remove allocate nothing. This works
        // only because every method that touches probe is synchronized, and probe itself is never
        // stored in the map.
        probe = new ElementTemplateKey(null, null);
    }

    /**
     * Returns a copy of this ElementTemplates.
     * 
     * @return a copy of this ElementTemplates.
     */
    public synchronized ElementTemplates copy()
    {
        ElementTemplates copy = new ElementTemplates();

        // Both collections share the same ElementTemplate objects. The copy's cached arrays start
        // null, so it builds its own on first access.
        copy.templates.putAll(this.templates);

        return copy;
    }

    /**
     * Puts an ElementTemplate.
     * 
     * @param template the ElementTemplate to put.
     *            It should stay valid and unchanged as long as it remains in
     *            this ElementTemplates.
     */
    public synchronized void put(ElementTemplate template)
    {
        // The key is the element Name (compared by identity) plus the exact title. A template with
        // the same name and title replaces the earlier one.
        templates.put(new ElementTemplateKey(template.template.getName(),
            template.title), template);

        // Every change to the map drops all cached arrays. compile rebuilds them on the next
        // getAll, getAllSelectable or getOverride.
        uncompile();
    }

    /**
     * Removes an ElementTemplate.
     * 
     * @param name name of the element for which the ElementTemplate is
     *            defined.
     * @param title title of the ElementTemplate.
     * @return the removed ElementTemplate or null.
     */
    public synchronized ElementTemplate remove(Name name, String title)
    {
        probe.name = name;
        probe.title = title;

        ElementTemplate template = templates.remove(probe);
        if (template != null) {
            uncompile();
        }

        return template;
    }

    /**
     * Removes all ElementTemplates that have a given title.
     * 
     * @param title title of the ElementTemplates to remove.
     * @return whether any ElementTemplate was removed.
     */
    public synchronized boolean removeAll(String title)
    {
        boolean removedAny = false;

        Iterator<ElementTemplate> i = templates.values().iterator();
        while (i.hasNext()) {
            ElementTemplate template = i.next();

            // Titles are compared exactly, without collapsing whitespace. A null argument matches
            // nothing, but a template with a null title would throw here.
            if (template.title.equals(title)) {
                removedAny = true;
                i.remove();
            }
        }

        if (removedAny) {
            uncompile();
        }

        return removedAny;
    }

    /**
     * Removes all ElementTemplates.
     */
    public synchronized void removeAll()
    {
        templates.clear();
        uncompile();
    }

    /**
     * All three caches are always reset together, and compile always sets all three. So checking
     * any one of them for null is enough.
     */
    private void uncompile()
    {
        templateList = null;
        selectableList = null;
        override = null;
    }

    /**
     * Returns the ElementTemplate of an element.
     * 
     * @param name name of the element for which the ElementTemplate is
     *            defined.
     * @param title title of the ElementTemplate.
     * @return the ElementTemplate of an element.
     */
    public synchronized ElementTemplate get(Name name, String title)
    {
        probe.name = name;
        probe.title = title;

        return templates.get(probe);
    }

    /**
     * Returns the number of ElementTemplates.
     * 
     * @return the number of ElementTemplates.
     */
    public synchronized int size()
    {
        return templates.size();
    }

    /**
     * Returns all ElementTemplates.
     * 
     * @return all ElementTemplates.
     */
    public synchronized ElementTemplate[] getAll()
    {
        if (templateList == null) {
            compile();
        }

        // The cached array itself is returned and shared by every caller until the next change.
        // Callers must not modify it.
        return templateList;
    }

    /**
     * Returns all selectable ElementTemplates.
     * 
     * @return all selectable ElementTemplates.
     */
    public synchronized ElementTemplate[] getAllSelectable()
    {
        if (selectableList == null) {
            compile();
        }

        return selectableList;
    }

    /**
     * Returns the overriding ElementTemplates defined for an element.
     * 
     * @return the overriding ElementTemplates defined for the element having
     *         the specified name or null if there are none.
     */
    public synchronized ElementTemplate[] getOverride(Name elementName)
    {
        if (override == null) {
            compile();
        }

        // Returns null when no OVERRIDE template exists for this name. Lookup matches only the
        // identical Name instance, just as ElementTemplateKey.equals does.
        return override.get(elementName);
    }

    /**
     * A single pass over the map, so array order follows HashMap iteration order. For example,
     * three OVERRIDE templates for one name produce arrays of length 1, then 2, then 3, and only
     * the last is kept.
     */
    private void compile()
    {
        templateList = new ElementTemplate[templates.size()];
        int count = 0;

        ArrayList<ElementTemplate> selectables = new ArrayList<ElementTemplate>();
        override = new IdentityHashMap<Name, ElementTemplate[]>();

        for (ElementTemplate template : templates.values()) {
            templateList[count++] = template;

            // Templates whose selectable value is neither TRUE nor OVERRIDE appear only in
            // templateList.
            switch (template.selectable) {
            case TRUE:
                selectables.add(template);
                break;

            case OVERRIDE:
                Name templateName = template.template.getName();
                ElementTemplate[] templates2;

                ElementTemplate[] templates1 = override.get(templateName);
                if (templates1 == null) {
                    templates2 = new ElementTemplate[1];
                    templates2[0] = template;
                } else {
                    templates2 = new ElementTemplate[templates1.length + 1];

                    System.arraycopy(templates1, 0, templates2, 0,
                        templates1.length);

                    templates2[templates1.length] = template;
                }

                override.put(templateName, templates2);
                break;

            default:
                break;
            }
        }

        selectableList = new ElementTemplate[selectables.size()];
        selectables.toArray(selectableList);
    }

    /**
     * Returns a copy of <code>element</code> in which each descendant element
     * referring to an ElementTemplate through its <code>template</code>
     * attribute is replaced by a copy of this ElementTemplate. A
     * <code>template</code> attribute referring to no ElementTemplate is
     * removed.
     * 
     * @param element node to expand.
     * @return an expanded copy of <code>element</code>.
     */
    Element expandElement(Element element)
    {
        // Works on a copy, so the argument is never modified. Only descendants are examined; the
        // root's own template attribute is left as is.
        Element el = (Element)element.copy();

        for (Node child = el.getFirstChild(); child != null;) {
            // The next sibling is read before expanding, because doExpandElement may replace child
            // in the tree.
            Node next = child.getNextSibling();
            if (child instanceof Element) {
                doExpandElement((Element)child);
            }

            child = next;
        }

        return el;
    }

    private final void doExpandElement(Element el)
    {
        String templateName = el.getAttribute(TEMPLATE_ATTRIBUTE);
        if (templateName != null) {
            // Whitespace is collapsed, so a template attribute of "  My   title " looks up the
            // title "My title".
            ElementTemplate template = get(el.getName(),
                XMLText.collapseWhiteSpace(templateName));

            if (template == null) {
                // An unknown template name only loses the attribute. The element stays, and its
                // children are still expanded below.
                el.removeAttribute(TEMPLATE_ATTRIBUTE);

            } else {
                Element templateElement = template.copyElement();
                // el is a descendant of the copied root, so it always has a parent here.
                el.getParent().replaceChild(el, templateElement);

                // From here on the loop walks the inserted template copy, so template references
                // inside a template are expanded as well.
                el = templateElement;
            }
        }

        for (Node child = el.getFirstChild(); child != null;) {
            Node next = child.getNextSibling();
            if (child instanceof Element) {
                doExpandElement((Element)child);
            }

            child = next;
        }
    }

    /**
     * Clears "expanded templates" held by ElementTemplates.
     */
    public synchronized void clearExpandedTemplates()
    {
        // The lock guards only the iteration over the map, not other users of each template.
        for (ElementTemplate template : templates.values()) {
            template.expandedTemplate = null;
        }
    }

    private static final Name TEMPLATE_ATTRIBUTE = Name.get(Namespace.CONFIGURATION,
        "template");

    private HashMap<ElementTemplateKey, ElementTemplate> templates;
    private ElementTemplates.ElementTemplateKey probe;

    private ElementTemplate[] templateList;
    private ElementTemplate[] selectableList;
    private IdentityHashMap<Name, ElementTemplate[]> override;

    // ElementTemplateKey ---------------------------------------------------

    private static final class ElementTemplateKey
    {
        public ElementTemplateKey(Name name, String title)
        {
            this.name = name;
            this.title = title;
        }

        @Override
        public int hashCode()
        {
            // Identity hash of name matches the == test in equals. A null name hashes to 0; title
            // must not be null.
            return (System.identityHashCode(name) ^ title.hashCode());
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == null || !(obj instanceof ElementTemplateKey)) {
                return false;
            }

            ElementTemplateKey k = (ElementTemplateKey)obj;
            return ((name == k.name) && title.equals(k.title));
        }

        public Name name;
        public String title;
    }
}
