/*
 * Collects link type objects from configuration:linkType elements and writes them back. Each load
 * call parses the single class child of one element and appends the resulting instance, so
 * repeated elements accumulate in load order. save emits one linkType element per stored instance.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmleditapp.linktype.LinkType;

import java.util.ArrayList;
import java.util.List;

/**
 * LoadSave for &lt;configuration:linkType&gt;&lt;class&gt;...&lt;/class&gt;&lt;/linkType&gt;:
 * the kinds of links found in a document of this type, in load order.
 */
public final class LinkTypeInfo extends Info
{
    /**
     * Duplicates are not filtered; the same class loaded twice gives two entries.
     */
    private final ArrayList<LinkType> linkTypes = new ArrayList<LinkType>();

    @Override
    public LinkTypeInfo copy()
    {
        LinkTypeInfo copy = new LinkTypeInfo();
        // A new list holding the same LinkType instances, so later loads into either object do not
        // affect the other.
        copy.linkTypes.addAll(linkTypes);
        return copy;
    }

    public LinkType[] getLinkTypes()
    {
        // Returns a fresh array, so changing it does not touch the list.
        return linkTypes.toArray(new LinkType[linkTypes.size()]);
    }

    @Override
    public boolean load(Element element, LoadContext context, List<LoadError> errors)
    {
        Element child = element.getChildElement(0);
        if (child == null || child.getName() != CLASS_ELEMENT) {
            LoadError.add(errors, element, "invalidElement", "linkType");
            return false;
        }

        LinkType linkType = InfoUtil.parseInstance(child, true, false, null,
                                                   LinkType.class, errors);
        // On failure nothing is appended, so link types loaded earlier stay.
        if (linkType == null) {
            return false;
        }

        linkTypes.add(linkType);
        return true;
    }

    @Override
    public boolean save(NamespaceToPrefixes n2p, Element parent)
    {
        for (LinkType linkType : linkTypes) {
            Element e = new Element(Name.get(Namespace.CONFIGURATION, "linkType"));
            parent.appendChild(e);
            InfoUtil.saveInstance(linkType, e);
        }
        // False only when the list is empty, meaning no element was appended.
        return !linkTypes.isEmpty();
    }
}
