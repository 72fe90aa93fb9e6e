/*
 * Converts between DocBook indexterm elements and IndexTerm objects, in both directions.
 * parseIndexTerm reads the class, startref, id and zone attributes and the primary, secondary,
 * tertiary, see and seealso children into the term's fields. A second or later see or seealso
 * value is kept as a string-array property through addProperty. formatIndexTerm rebuilds an
 * element from the same fields, and appendSee writes the first see value followed by that property
 * array. The indexterm name is cached once, from whichever element or document first reaches
 * lookupIndexTerm or listIndexTerms, and both methods then share it.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmleditapp.cmd.edit.EditIndexTermBase;
import com.obdelio.xmleditapp.cmd.edit.IndexTerm;
import com.obdelio.xmleditapp.cmd.edit.IndexTermEditor;

import java.awt.Component;

/**
 * Edits DocBook <code>&lt;indexterm></code> elements.
 *
 * @see EditIndexTermBase
 */
public final class EditIndexTerm
    extends EditIndexTermBase
{
    /**
     * Qualified name of indexterm, built lazily from the namespace of the first element or root
     * seen; later calls reuse it unchanged, even for a document in a different namespace.
     */
    private Name indexTermName;

    /**
     * Constructor.
     */
    public EditIndexTerm()
    {}

    @Override
    protected IndexTermEditor
    createIndexTermEditor(Component parent, int flags)
    {
        IndexTermEditor dialog = new IndexTermEditor(parent, flags);
        dialog.setHelpId("docbook_indexterm_editor");
        return dialog;
    }

    @Override
    protected int getIndexTermEditorFeatures()
    {
        return (0x0001 | 0x0004);
    }

    @Override
    protected Element lookupIndexTerm(Element elem)
    {
        // Taking the namespace from the element lets the same code match indexterm with no
        // namespace as well as in the DocBook namespace.
        if (indexTermName == null) {
            indexTermName = Name.get(elem.getNamespace(), "indexterm");
        }

        return lookupElement(elem, indexTermName);
    }

    @Override
    protected IndexTerm[] listIndexTerms(Document doc)
    {
        if (indexTermName == null) {
            indexTermName = Name.get(doc.getRootElement().getNamespace(),
                                     "indexterm");
        }

        return listIndexTerms(doc, indexTermName);
    }

    @Override
    protected IndexTerm
    parseIndexTerm(Element elem, String[] message)
    {
        IndexTerm it = new IndexTerm();

        // Set it.type and it.rangeName.
        String class_ = elem.getAttribute(Name.CLASS);

        if (class_ != null) {
            class_ = class_.trim();
            if (class_.length() == 0) {
                class_ = null;
            }
        }

        Name name = Name.get("startref");

        // The end-of-range test runs first, so any startref attribute wins over the class; for
        // example class="startofrange" startref="r1" gives END_RANGE with rangeName "r1".
        if (("endofrange".equals(class_)) || elem.hasAttribute(name)) {
            it.type = IndexTerm.Type.END_RANGE;

            // A blank or whitespace-only startref becomes a null rangeName rather than an empty
            // one.
            String value = elem.getAttribute(name);
            if (value != null) {
                value = value.trim();
                if (value.length() == 0) {
                    value = null;
                }
            }

            it.rangeName = value;
        } else if ("startofrange".equals(class_)) {
            it.type = IndexTerm.Type.START_RANGE;

            // No-namespace elements carry the range name in id, and namespaced ones in xml:id;
            // formatIndexTerm writes it back with the same rule.
            name = ((elem.getNamespace() == Namespace.NONE) ? Name.ID : Name.XML_ID);
            String value = elem.getAttribute(name);
            if (value != null) {
                value = value.trim();
                if (value.length() == 0) {
                    value = null;
                }
            }

            it.rangeName = value;
        } else {
            // zone is read only for non-range terms; a present but empty zone still gives type
            // ZONE, with a null zone array.
            name = Name.get("zone");
            String[] zone = elem.getListAttribute(name, null);

            if (zone != null) {
                it.type = IndexTerm.Type.ZONE;
                if (zone.length == 0) {
                    zone = null;
                }
                it.zone = zone;
            }
        }

        // Set it.term1, it.term2, it.term3, it.see1, it.seeAlso1,
        // it.sortAs1, it.sortAs2, it.sortAs3.
        for (Node child = elem.getFirstChild();
             child != null;
             child = child.getNextSibling()) {

            // Text, comments and other non-element children carry no index data.
            if (child.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element child0 = (Element) child;
            String localName = child0.getLocalName();

            // Children are matched by local name only; a repeated primary, secondary or tertiary
            // overwrites the earlier one, so the last wins.
            if ("primary".equals(localName)) {
                it.term1 = parseTerm(child0);
                it.sortAs1 = parseSortAs(child0);

            } else if ("secondary".equals(localName)) {
                it.term2 = parseTerm(child0);
                it.sortAs2 = parseSortAs(child0);

            } else if ("tertiary".equals(localName)) {
                it.term3 = parseTerm(child0);
                it.sortAs3 = parseSortAs(child0);

            } else if ("see".equals(localName)) {
                String see = parseTerm(child0);

                // The first non-empty see switches the type to SEE, replacing any range or zone
                // type set above; later values go into the "see" property.
                if (see != null) {
                    if (it.see1 == null) {
                        it.type = IndexTerm.Type.SEE;
                        it.see1 = see;
                    } else {
                        addProperty(it, "see", see);
                    }
                }

            } else if ("seealso".equals(localName)) {
                String seeAlso = parseTerm(child0);

                if (seeAlso != null) {
                    if (it.seeAlso1 == null) {
                        it.seeAlso1 = seeAlso;
                    } else {
                        addProperty(it, "seealso", seeAlso);
                    }
                }
            }
        }

        // Drop the extra see/seealso properties of an invalid term.
        if (message != null) {
            // Only checked when message is given; a term that fails the check keeps see1 and
            // seeAlso1 but loses the extra see/seealso values.
            if (it.check(true, message) != null) {
                it.removeAllProperties();
            }
        }

        return it;
    }

    /**
     * Collapses whitespace in the element's text, e.g. "  Foo\n  bar " becomes "Foo bar"; text
     * that collapses to nothing yields null.
     */
    private static final String parseTerm(Element elem)
    {
        String term = elem.getText();

        if (term != null) {
            term = XMLText.collapseWhiteSpace(term);

            if (term.length() == 0) {
                term = null;
            }
        }

        return term;
    }

    /**
     * Reads the sortas attribute with the same whitespace collapsing, so a blank sortas counts as
     * absent.
     */
    private static final String parseSortAs(Element elem)
    {
        String sortAs = elem.getAttribute(Name.get("sortas"));

        if (sortAs != null) {
            sortAs = XMLText.collapseWhiteSpace(sortAs);

            if (sortAs.length() == 0) {
                sortAs = null;
            }
        }

        return sortAs;
    }

    /**
     * Appends a value to the string-array property of that name, creating it on first use and
     * skipping duplicates; see values A, B, B give see1 "A" and the property ["B"].
     */
    private static final void addProperty(IndexTerm it, String name,
                                          String property)
    {
        String[] a = (String[]) it.getProperty(name);

        if (a == null) {
            a = new String[] {property};
        } else if (!StringList.contains(a, property)) {
            a = StringList.append(a, property);
        }

        it.putProperty(name, a);
    }

    /**
     * Builds a new element from the term's fields; class is "singular" for every type except the
     * two range types, including ZONE and SEE.
     */
    @Override
    protected Element
    formatIndexTerm(IndexTerm it, Element context)
    {
        // The new element reuses the namespace of the context element (the element that will
        // contain it), so its children match it.
        Namespace namespace = context.getNamespace();

        // <indexterm
        Element elem = new Element(Name.get(namespace, "indexterm"));

        // class="..." startref="..." zone="...".

        String class_ = "singular";

        // Only the range types and ZONE add extra attributes; a null rangeName or zone writes no
        // attribute.
        switch (it.type) {
        case START_RANGE:
            class_ = "startofrange";
            if (it.rangeName != null) {
                elem.putAttribute((namespace == Namespace.NONE) ? Name.ID : Name.XML_ID,
                                  it.rangeName);
            }
            break;
        case END_RANGE:
            class_ = "endofrange";
            if (it.rangeName != null) {
                elem.putAttribute(Name.get("startref"), it.rangeName);
            }
            break;
        case ZONE:
            if (it.zone != null) {
                // The zone list is written space-separated, e.g. ["ch1", "ch2"] becomes zone="ch1
                // ch2".
                elem.putAttribute(Name.get("zone"), StringUtil.join(' ', it.zone));
            }
            break;
        default:
            break;
        }

        elem.putAttribute(Name.CLASS, class_);

        // <primary sortas="...">...</primary>
        if (it.term1 != null) {
            // secondary is nested under the term1 check and tertiary under term2, so a term2
            // without term1 is not written, nor a term3 without term2.
            Element primary = new Element(Name.get(namespace, "primary"));

            if (it.sortAs1 != null) {
                primary.putAttribute(Name.get("sortas"), it.sortAs1);
            }

            primary.appendChild(new Text(it.term1));
            elem.appendChild(primary);

            // <secondary sortas="...">...</secondary>
            if (it.term2 != null) {
                Element secondary = new Element(Name.get(namespace, "secondary"));

                if (it.sortAs2 != null) {
                    secondary.putAttribute(Name.get("sortas"), it.sortAs2);
                }

                secondary.appendChild(new Text(it.term2));
                elem.appendChild(secondary);

                // <tertiary sortas="...">...</tertiary>
                if (it.term3 != null) {
                    Element tertiary = new Element(Name.get(namespace, "tertiary"));

                    if (it.sortAs3 != null) {
                        tertiary.putAttribute(Name.get("sortas"), it.sortAs3);
                    }

                    tertiary.appendChild(new Text(it.term3));
                    elem.appendChild(tertiary);
                }
            }
        }

        // see is written whenever see1 is set, whatever the type, and all see elements come before
        // all seealso elements.
        if (it.see1 != null) {
            appendSee(elem, namespace, "see", it.see1, it);
        }

        if (it.seeAlso1 != null) {
            appendSee(elem, namespace, "seealso", it.seeAlso1, it);
        }

        return elem;
    }

    /**
     * Appends the first value, then each non-null entry of the property array of the same name, as
     * sibling elements of that name.
     */
    private static final void appendSee(Element indexTerm, Namespace namespace,
                                        String name, String see, IndexTerm it)
    {
        Element elem = new Element(Name.get(namespace, name));
        elem.appendChild(new Text(see));

        indexTerm.appendChild(elem);

        String[] a = (String[]) it.getProperty(name);
        if (a != null) {
            int n = a.length;

            for (int i = 0; i < n; ++i) {
                String see0 = a[i];

                if (see0 != null) {
                    elem = new Element(Name.get(namespace, name));
                    elem.appendChild(new Text(see0));

                    indexTerm.appendChild(elem);
                }
            }
        }
    }
}
