package com.obdelio.xmleditext.docbook;

import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * What promoting and demoting DocBook sections share: which elements are sections and how new
 * sections and paragraphs are made.
 */
final class Promote
{
    private Promote() {}

    private static final String[] SECTION_NAMES = {
        "chapter", "appendix", "section", "sect1", "sect2", "sect3", "sect4", "sect5"
    };

    /**
     * Tells whether element is a chapter, an appendix, a section or a sect1 to sect5.
     */
    public static boolean isSection(Element element)
    {
        return StringList.contains(SECTION_NAMES, element.getLocalName());
    }

    /**
     * Tells whether the sibling nodes first to last may be removed from their parent: the parent
     * is editable and last follows first.
     */
    public static boolean canDeleteRange(Node first, Node last)
    {
        Element parent = first.getParentElement();
        if (parent == null || !parent.isEditable() || last.getParentElement() != parent) {
            return false;
        }

        for (Node node = first; node != null; node = node.getNextSibling()) {
            if (node == last) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new empty para in namespace (the DocBook namespace or none).
     */
    public static Element createPara(Namespace namespace)
    {
        return new Element(Name.get(namespace, "para"));
    }

    /**
     * Returns a new section named name, containing an empty title.
     */
    public static Element createSection(Name name)
    {
        Element section = new Element(name);
        section.appendChild(new Element(Name.get(name.namespace, "title")));
        return section;
    }
}
