/*
 * Converts between TEI index elements and the editor's IndexTerm model. lookupIndexTerm finds the
 * outermost index element around a given element, parseIndexTerm reads it and its nested index
 * children into the term1..term3 slots plus the indexName and spanTo properties, and
 * formatIndexTerm builds the matching nested element tree from a term. parseIndex and parseTerm
 * call each other and pass the nesting depth down, so each term lands in the slot for its level.
 * Errors go into the first slot of a caller-supplied message array, and parsing stops at the first
 * one.
 */
package com.obdelio.xmleditext.tei;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xmleditapp.cmd.edit.EditIndexTermBase;
import com.obdelio.xmleditapp.cmd.edit.IndexTerm;

import java.awt.Component;

/**
 * Edits TEI <code>&lt;index&gt;</code> elements:
 * <ul>
 * <li>The index is specified using
 * <code>&lt;index indexName="index-name"&gt;</code>.
 * <li>A range is specified using <code>&lt;index spanTo="#id"&gt;</code>.
 * <li>Supports up to 3 levels of nested index terms.
 * </ul>
 */
public final class EditIndexTerm extends EditIndexTermBase
                                 implements Constants
{
    private static final Name INDEX_ELEM = Name.get(TEI_NS, "index");
    private static final Name TERM_ELEM = Name.get(TEI_NS, "term");
    private static final Name INDEX_NAME_ATTR = Name.get("indexName");
    private static final Name SPAN_TO_ATTR = Name.get("spanTo");
    private static final Name SORT_KEY_ATTR = Name.get("sortKey");

    /**
     * Stands in for the message array when parseIndexTerm is called with null, so the parsers can
     * always write to message[0]. There is one array per instance, and each failed parse
     * overwrites it.
     */
    private String[] scratch = new String[1];

    public EditIndexTerm()
    {
    }

    // Inherited javadoc:
    protected IndexTermEditor
        createIndexTermEditor(Component parentComponent, int flags)
    {
        // The 0x10000 bit is OR-ed in, so it is set whatever flags the caller passes.
        flags |= 0x10000;

        return new IndexTermEditor(parentComponent, flags);
    }

    // Inherited javadoc:
    protected Element lookupIndexTerm(Element elem)
    {
        // Walks from elem up through all its ancestors and keeps the last index element seen, so
        // the result is the outermost one. A click inside a nested second-level index still yields
        // the top-level index, which parseIndexTerm reads at depth 1. Returns null when no index
        // element encloses elem.
        Element match = null;

        for (; elem != null; elem = elem.getParentElement()) {
            if (elem.getName() == INDEX_ELEM) {
                match = elem;
            }
        }

        return match;
    }

    // ---------------------------------------------------------------------
    // Parsing <index>
    // ---------------------------------------------------------------------

    // Inherited javadoc:
    protected IndexTerm parseIndexTerm(Element elem, String[] message)
    {
        IndexTerm term = new IndexTerm();

        if (message == null) {
            message = scratch;
        }

        // Parsing starts at depth 1. A false result from any level discards the partly filled term
        // and returns null, with the reason left in message[0].
        boolean ok = parseIndex(elem, 1, term, message);
        return ok? term : null;
    }

    private boolean parseIndex(Element elem, int depth,
                               IndexTerm term, String[] message)
    {
        // indexName and spanTo belong only on the outermost index. On a nested index (depth 2 or
        // more), either attribute is an error rather than being ignored.
        String value = elem.getAttribute(INDEX_NAME_ATTR);
        if (value != null) {
            if (depth != 1) {
                message[0] = Msg.msg("EIT.attrOnChildElement",
                                     INDEX_NAME_ATTR.localPart,
                                     INDEX_ELEM.localPart);
                return false;
            }

            value = value.trim();
            if (!XMLText.isName(value)) {
                message[0] = Msg.msg("EIT.invalidAttr",
                                     INDEX_NAME_ATTR.localPart, value);
                return false;
            }

            term.putProperty("indexName", value);
        }

        value = elem.getAttribute(SPAN_TO_ATTR);
        if (value != null) {
            if (depth != 1) {
                message[0] = Msg.msg("EIT.attrOnChildElement",
                                     SPAN_TO_ATTR.localPart,
                                     INDEX_ELEM.localPart);
                return false;
            }

            value = value.trim();
            // spanTo must be a fragment reference: "#n12" passes, while "n12" or a lone "#" fails
            // the NCName check on the text after the hash. The stored value keeps the leading hash
            // and is trimmed.
            if (!value.startsWith("#")
                || !XMLText.isNCName(value.substring(1))) {
                message[0] = Msg.msg("EIT.invalidAttr",
                                     SPAN_TO_ATTR.localPart, value);
                return false;
            }

            term.putProperty("spanTo", value);
        }

        // The counters allow at most one term child and one nested index child per level; other
        // element children and non-element nodes are skipped. Children are handled in document
        // order, so a second term fails even after a nested index has already filled deeper slots.
        int nTerm = 0;
        int nIndex = 0;

        for (Node ch = elem.getFirstChild(); ch != null;
             ch = ch.getNextSibling()) {
            if (ch.getType() == Node.Type.ELEMENT) {
                Element ch2 = (Element) ch;
                Name name = ch2.getName();

                if (name == TERM_ELEM) {
                    ++nTerm;
                    if (nTerm > 1) {
                        message[0] = Msg.msg("EIT.multipleChildElements",
                                             TERM_ELEM.localPart);
                        return false;
                    }

                    if (!parseTerm(ch2, depth, term, message)) {
                        return false;
                    }
                } else if (name == INDEX_ELEM) {
                    ++nIndex;
                    if (nIndex > 1) {
                        message[0] = Msg.msg("EIT.multipleChildElements",
                                             INDEX_ELEM.localPart);
                        return false;
                    }

                    // Recursion fills the next slot down in the same term object. The depth limit
                    // is checked only in parseTerm, so a fourth-level index fails there, or with
                    // the missing-term message if it has no term.
                    if (!parseIndex(ch2, depth + 1, term, message)) {
                        return false;
                    }
                }
            }
        }

        // A level without a term child fails even when its nested index parsed successfully.
        if (nTerm == 0) {
            message[0] = Msg.msg("EIT.missingChildElement",
                                 TERM_ELEM.localPart);
            return false;
        }

        return true;
    }

    private boolean parseTerm(Element elem, int depth,
                              IndexTerm term, String[] message)
    {
        // A term with no text content is rejected, and a null result is treated the same way.
        String value = elem.getAllText(true);

        if (value == null || value.length() == 0) {
            message[0] = Msg.msg("EIT.emptyElement", TERM_ELEM.localPart);
            return false;
        }

        // An empty sortKey becomes null so it behaves like an absent attribute, and
        // formatIndexTerm then writes no sortKey for it.
        String sortAs = elem.getTokenAttribute(SORT_KEY_ATTR, null);
        if (sortAs != null && sortAs.length() == 0) {
            sortAs = null;
        }

        switch (depth) {
        case 1:
            term.term1 = value;
            term.sortAs1 = sortAs;
            break;
        case 2:
            term.term2 = value;
            term.sortAs2 = sortAs;
            break;
        case 3:
            term.term3 = value;
            term.sortAs3 = sortAs;
            break;
        default:
            // <index> elements are nested too deeply.
            message[0] = Msg.msg("EIT.elementNestedTooDeeply",
                                 INDEX_ELEM.localPart);
            return false;
        }

        return true;
    }

    // ---------------------------------------------------------------------
    // Formatting <index>
    // ---------------------------------------------------------------------

    // Inherited javadoc:
    protected Element formatIndexTerm(IndexTerm term, Element context)
    {
        // Produces the shape that parseIndex reads. For term1 "A" and term2 "B", the result is
        // index containing term "A" followed by a child index that holds term "B". Each deeper
        // level is emitted only when the level above exists, so a term2 without a term1 is
        // dropped. The indexName and spanTo properties are copied unchanged onto the outer
        // element, with spanTo still carrying its hash.
        Element index = new Element(INDEX_ELEM);

        String value = (String) term.getProperty("indexName");
        if (value != null) {
            index.putAttribute(INDEX_NAME_ATTR, value);
        }

        value = (String) term.getProperty("spanTo");
        if (value != null) {
            index.putAttribute(SPAN_TO_ATTR, value);
        }

        if (term.term1 != null) {
            Element ch = new Element(TERM_ELEM);
            index.appendChild(ch);
            ch.appendChild(new Text(term.term1));

            if (term.sortAs1 != null) {
                ch.putAttribute(SORT_KEY_ATTR, term.sortAs1);
            }

            if (term.term2 != null) {
                Element index2 = new Element(INDEX_ELEM);
                index.appendChild(index2);

                Element term2 = new Element(TERM_ELEM);
                index2.appendChild(term2);
                term2.appendChild(new Text(term.term2));

                if (term.sortAs2 != null) {
                    term2.putAttribute(SORT_KEY_ATTR, term.sortAs2);
                }

                if (term.term3 != null) {
                    Element index3 = new Element(INDEX_ELEM);
                    index2.appendChild(index3);

                    Element term3 = new Element(TERM_ELEM);
                    index3.appendChild(term3);

                    term3.appendChild(new Text(term.term3));

                    if (term.sortAs3 != null) {
                        term3.putAttribute(SORT_KEY_ATTR, term.sortAs3);
                    }
                }
            }
        }

        return index;
    }


    // Inherited javadoc:
    protected int getIndexTermEditorFeatures()
    {
        return 0;
    }

    protected IndexTerm[] listIndexTerms(Document doc)
    {
        // Delegates to the base class and names the element that marks an index term in this
        // vocabulary.
        return listIndexTerms(doc, INDEX_ELEM);
    }
}
