/*
 * Reads and writes attributeEditor configuration elements, each naming an attribute, an optional
 * XPath that limits which elements it applies to, and a class whose instance is the editing
 * extension. load appends one Entry per element to this Info's list, and save writes the entries
 * back in the same order. registerExtensions copies the list into a static map keyed by
 * configuration name, and getExtensions reads that map under the same lock.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.sxpath.XPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * LoadSave for &lt;configuration:attributeEditor attribute="QName" element="XPath"&gt;
 * &lt;class&gt;...&lt;/class&gt;&lt;/attributeEditor&gt;: the extensions which help edit the
 * value of an attribute (of the elements matching the optional XPath) in the documents of a
 * configuration. {@link #registerExtensions} makes them available through
 * {@link #getExtensions}.
 */
public final class AttributeEditorInfo extends Info
{
    /**
     * Immutable once built. Copies of an Info share the same Entry objects.
     */
    public static final class Entry
    {
        public final Name attributeName;
        /**
         * May be null: any element.
         */
        public final XPath elementXPath;
        public final Object extension;

        public Entry(Name attributeName, XPath elementXPath, Object extension)
        {
            this.attributeName = attributeName;
            this.elementXPath = elementXPath;
            this.extension = extension;
        }
    }

    public static final Name ATTRIBUTE_EDITOR_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "attributeEditor");
    public static final Name ATTRIBUTE_ATTRIBUTE = Name.get(Namespace.NONE, "attribute");
    public static final Name ELEMENT_ATTRIBUTE = Name.get(Namespace.NONE, "element");

    /**
     * Shared by every instance. Each configuration name maps to the array from its latest
     * registerExtensions call, and all access synchronizes on the map itself.
     */
    private static final HashMap<String, Entry[]> registry = new HashMap<String, Entry[]>();

    private final ArrayList<Entry> entries = new ArrayList<Entry>();

    @Override
    public AttributeEditorInfo copy()
    {
        AttributeEditorInfo copy = new AttributeEditorInfo();
        // Only the list is new. The Entry objects, and the extension instances they hold, are
        // shared with this Info.
        copy.entries.addAll(entries);
        return copy;
    }

    /**
     * Registers the extensions of this Info for the configuration named configName.
     */
    public void registerExtensions(String configName)
    {
        synchronized (registry) {
            // The array is a snapshot, so entries loaded into this Info later reach the registry
            // only when it is registered again. A second call for the same name replaces the
            // earlier array.
            registry.put(configName, entries.toArray(new Entry[entries.size()]));
        }
    }

    /**
     * Returns the extensions registered for the configuration named configName, or null.
     */
    public static Entry[] getExtensions(String configName)
    {
        synchronized (registry) {
            return registry.get(configName);
        }
    }

    @Override
    public boolean load(Element element, LoadContext context, List<LoadError> errors)
    {
        Name attributeName =
            InfoUtil.getNameAttribute(element, ATTRIBUTE_ATTRIBUTE, element);
        if (attributeName == null) {
            LoadError.add(errors, element, "missingOrInvalidAttribute", "attribute");
            return false;
        }

        XPath elementXPath = null;
        String str = element.getAttribute(ELEMENT_ATTRIBUTE);
        if (str != null) {
            // A present but unparsable value rejects the whole entry rather than falling back to
            // any element.
            elementXPath = XPath.fromString(str, element);
            if (elementXPath == null) {
                LoadError.add(errors, element, "invalidAttribute", "element");
                return false;
            }
        }

        // Only the first child element is looked at, and it must be the class element. Names are
        // compared by reference here, as elsewhere in this code.
        Element child = element.getChildElement(0);
        if (child == null || child.getName() != CLASS_ELEMENT) {
            LoadError.add(errors, element, "invalidElement", "attributeEditor");
            return false;
        }

        Object extension = InfoUtil.parseInstance(child, true, false, null, null, errors);
        // No error is added here, because parseInstance was given errors itself.
        if (extension == null) {
            return false;
        }

        entries.add(new Entry(attributeName, elementXPath, extension));
        return true;
    }

    @Override
    public boolean save(NamespaceToPrefixes n2p, Element parent)
    {
        for (Entry entry : entries) {
            Element e = new Element(ATTRIBUTE_EDITOR_ELEMENT);
            parent.appendChild(e);

            e.putAttribute(ATTRIBUTE_ATTRIBUTE, entry.attributeName.format(true, n2p));
            if (entry.elementXPath != null) {
                e.putAttribute(ELEMENT_ATTRIBUTE, entry.elementXPath.toString(n2p));
            }
            InfoUtil.saveInstance(entry.extension, e);
        }
        // True only if at least one element was written, so an Info with no entries reports
        // nothing saved.
        return !entries.isEmpty();
    }
}
