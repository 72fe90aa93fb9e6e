/*
 * Compares two related XML documents, records their differences as attribute and content changes,
 * and prints such changes as text. The public diff validates the pair with canDiff and then walks
 * both trees from the roots. For each matched element pair it compares attributes, flattens the
 * children of both elements into NodeItem lists, runs MyersDiff over them and turns each Delta
 * into a ContentChange. It then recurses into child elements paired by equal serial numbers. The
 * three buffers are shared by every recursion level, while printChanges reads only the Change
 * objects and none of this state.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.SerialNumber;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.PreserveSpaceDefaultValue;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmleditapp.cmd.diff.myers.Delta;
import com.obdelio.xmleditapp.cmd.diff.myers.DeltaList;
import com.obdelio.xmleditapp.cmd.diff.myers.MyersDiff;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Compares two XML documents. If these documents are related (i.e., come
 * from the same source document) the differences are returned as a 
 * List of Change's. 
 *
 */
public final class Diff 
{
    /**
     * Document type of the original document, set by the public diff and used for the xml:space
     * lookup of every element pair, original and revised alike; it may be null.
     */
    private DocumentType origDocType;
    
    /**
     * Item and delta buffers refilled at each recursion level; a level must read them completely
     * in addChanges before recursing into children, because the recursion overwrites them.
     */
    private NodeItemList origList;
    private NodeItemList revList;
    private DeltaList deltaList;
    
    /**
     * Holds no comparison state until diff is called.
     */
    public Diff()
    {
    }
    
    /**
     * Checks whether the given pair of documents can be compared by diff().
     *
     * @return an error message, or null if documents can be compared.
     */
    public static String canDiff(Document origDoc, Document revDoc)
    {
        String error = null;
    
        // Checks run in a fixed order and stop at the first failure: serial numbers in the
        // original, then in the revised document, then a root not coming from an inclusion in
        // each, then matching root names and root serial numbers; the message names the offending
        // document's source.
        boolean has0 = DiffSupport.hasSerialNumbers(origDoc);
        if (!has0) {
            error = Msg.msg("noSerialNumbers",
                            URLUtil.toLabel(origDoc.getSourceURL()));
        } else {
            boolean has1 = DiffSupport.hasSerialNumbers(revDoc);
            if (!has1) {
                error = Msg.msg("noSerialNumbers",
                                URLUtil.toLabel(revDoc.getSourceURL()));
            } else {
                Element origRoot = origDoc.getRootElement();
                Inclusion inclusion0 = origRoot.getInclusion();
                if (inclusion0 != null) {
                    error = Msg.msg("includedRoot",
                                    URLUtil.toLabel(origDoc.getSourceURL()),
                                    inclusion0);
                } else {
                    Element revRoot = revDoc.getRootElement();
                    Inclusion inclusion1 = revRoot.getInclusion();
                    if (inclusion1 != null) {
                        error = Msg.msg("includedRoot",
                                        URLUtil.toLabel(revDoc.getSourceURL()),
                                        inclusion1);
                    } else {
                        boolean related = true;

                        // Root names are compared with !=, that is by object identity rather than
                        // equals.
                        if (origRoot.getName() != revRoot.getName()) {
                            related = false;
                        } else {
                            SerialNumber origSN = 
                                DiffSupport.getSerialNumber(origRoot);
                            SerialNumber revSN = 
                                DiffSupport.getSerialNumber(revRoot);

                            // A root without a serial number makes the pair unrelated even when
                            // the names match.
                            if (origSN == null || revSN == null || 
                                !origSN.equals(revSN)) {
                                related = false;
                            }
                        }

                        if (!related) {
                            error = Msg.msg("unrelatedDocuments",
                                            URLUtil.toLabel(origDoc.getSourceURL()),
                                            URLUtil.toLabel(revDoc.getSourceURL()));
                        }
                    }
                }
            }
        }
        
        return error;
    }

    /**
     * Records in l the changes between origDoc and revDoc.
     * The state of this object is updated but it may be reused to compare
     * some different pair of documents by calling again diff(). 
     */
    public void diff(Document origDoc, Document revDoc, /*OUT*/List<Change> l)
        throws DiffException
    {
        // The check fails before l or the buffers are touched, so after a DiffException l keeps
        // its earlier content.
        String error = canDiff(origDoc, revDoc);
        if (error != null) {
            throw new DiffException(error);
        }
        
        // Only the original's document type is read; when it is null, hasPreserveSpace falls back
        // to reading the element's attribute directly.
        origDocType = DocumentTypeUtil.getDocumentType(origDoc);

        // Fresh buffers per call, so a previous comparison leaves nothing behind in them.
        origList = new NodeItemList();
        revList = new NodeItemList();
        deltaList = new DeltaList();
        
        // Results from an earlier call are discarded here, after validation succeeded.
        l.clear();
        
        // --
        
        Element origRoot = origDoc.getRootElement();
        Element revRoot = revDoc.getRootElement();
        
        diff(origRoot, revRoot, l);
    }
    
    /**
     * It is assumed that orig and rev have the same name and 
     * the same ``serial''.
     */
    private void diff(Element orig, Element rev, /*IN/OUT*/List<Change> l)
        throws DiffException
    {
        // Attribute changes of a pair come before its content changes, and both come before those
        // of any descendant pair, so l follows the matched elements in document pre-order.
        attributeDiff(orig, rev, l);
        
        // The xml:space setting is taken from the original element only and applied to both child
        // lists, so both sides are cut into items by the same rule, which MyersDiff needs to match
        // items.
        boolean preserveSpace = hasPreserveSpace(origDocType, orig);
        
        listNodeItems(orig, origList, preserveSpace);
        listNodeItems(rev, revList, preserveSpace);
        
        int nl0 = origList.size;
        NodeItem[] l0 = origList.list;
        int nl1 = revList.size;
        NodeItem[] l1 = revList.list;

        // deltaList receives the edit script between the two item lists; the offsets in each Delta
        // index into l0 and l1.
        MyersDiff.diff(l0, nl0, l1, nl1, deltaList);
        
        // Must run before the recursion below, which refills origList, revList and deltaList and
        // so replaces the contents of l0, l1 and the deltas.
        addChanges(deltaList.list, deltaList.size, 
                   orig, l0, nl0, rev, l1, nl1, preserveSpace, l);

        // Each original child element with a serial number is paired with the first revised child
        // element carrying an equal serial number. Original elements with no match are not
        // descended into. The nested scan costs one pass over the revised children per original
        // child.
        for (Node o = orig.getFirstChild(); o != null; o = o.getNextSibling()) {
            if (o.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element origElem = (Element) o;
            SerialNumber origSN = DiffSupport.getSerialNumber(origElem);
            // Elements inside an inclusion escape the serial check in listNodeItems, so they can
            // reach here without one; they are skipped.
            if (origSN == null) {
                continue;
            }
            
            for (Node r = rev.getFirstChild(); r != null; r = r.getNextSibling()) {
                if (r.getType() != Node.Type.ELEMENT) {
                    continue;
                }

                Element revElem  = (Element) r;
                SerialNumber revSN = DiffSupport.getSerialNumber(revElem);
                // origSN is non-null here, so a revised element without a serial number simply
                // never matches.
                if (origSN.equals(revSN)) {
                    diff(origElem, revElem, l);
                    break;
                }
            }
        }
    }

    private static void attributeDiff(Element orig, Element rev,
                                      /*IN/OUT*/List<Change> l)
    {
        // Changes are collected in two passes: original attributes whose revised value differs or
        // is missing (changed or deleted), then revised attributes absent from the original
        // (added).
        int n0 = orig.getAttributeCount();
        int n1 = rev.getAttributeCount();
        
        if (n0 == 0 && n1 == 0) {
            return;
        }
        
        // Only the entries appended from start on are sorted; changes already in l from other
        // elements keep their place.
        int start = l.size();

        if (n0 > 0) {
            Iterator<Attribute> i0 = orig.getAttributes();
            while (i0.hasNext()) {
                Attribute a0 = i0.next();
                
                String v1 = rev.getAttribute(a0.name);
                // A null v1 records a deletion, since the AttributeChange then gets a null
                // revisedValue.
                if (v1 == null || !v1.equals(a0.value)) {
                    l.add(new AttributeChange(a0.name, orig, a0.value, rev, v1));
                }
            }
        }
        
        if (n1 > 0) {
            Iterator<Attribute> i1 = rev.getAttributes();
            while (i1.hasNext()) {
                Attribute a1 = i1.next();
                
                if (!orig.hasAttribute(a1.name)) {
                    l.add(new AttributeChange(a1.name, orig, null, rev, a1.value));
                }
            }
        }
        
        int end = l.size();
        int size = end - start;
        // With 3 earlier entries and 2 new ones, start=3 and end=5: indexes 4 then 3 are removed
        // into the array, which is sorted and appended back. A single change needs no sorting.
        if (size > 1) {
            // Sort changes alphabetically by attribute name.
            
            AttributeChange[] array = new AttributeChange[size];
            
            int j = 0;
            // Removing from the end keeps the lower indexes valid while the list shrinks.
            for (int i = end - 1; i >= start; --i) {
                array[j++] = (AttributeChange) l.remove(i);
            }

            Arrays.sort(array, COMPARE_ATTRIBUTE_CHANGES);
            
            for (int i = 0; i < size; ++i) {
                l.add(array[i]);
            }
        }        
    }
    
    private static final class CompareAttributeChanges 
        implements Comparator<AttributeChange>
    {
        /**
         * Orders changes by Name.compareTo, which sets the printed order of a pair's attribute
         * changes.
         */
        public int compare(AttributeChange o0, AttributeChange o1)
        {
            return o0.attributeName.compareTo(o1.attributeName);
        }
    }
    
    private static final CompareAttributeChanges COMPARE_ATTRIBUTE_CHANGES = 
        new CompareAttributeChanges();

    /**
     * Utility function.
     */
    public static boolean hasPreserveSpace(DocumentType docType, Element e)
    {
        String value;
        // Without a document type only the element's attribute is read; otherwise the lookup is
        // given PreserveSpaceDefaultValue.INSTANCE as its default.
        if (docType == null) {
            value = AttributeUtil.getSpaceAttribute(e);
        } else {
            value = docType.lookupElementAttribute(
                        e, Name.XML_SPACE, PreserveSpaceDefaultValue.INSTANCE);
        }

        // A missing value means no preservation.
        if (value == null) {
            return false;
        } else {
            // Surrounding whitespace is ignored, so " preserve " gives true, while any other
            // value, such as "default", gives false.
            return value.trim().equals("preserve");
        }
    }
    
    // NodeItem's from a list of nodes
    // -------------------------------------------------------------------
    
    /**
     * Inclusions (i.e., nodes read from an external file) are considered
     * as indivisible nodes.
     */
    private static void listNodeItems(
        Element orig, NodeItemList l, boolean preserveSpace)
        throws DiffException
    {
        // Each child becomes one or more items: a run of siblings sharing one Inclusion becomes
        // one item, an element one item keyed by its serial number, a text one item per line or
        // word, and a comment or processing instruction one item with a null serial. Child types
        // not handled by the switch add nothing.
        l.clear();
        
        Node o = orig.getFirstChild();
        
        while (o != null) {
            // The next sibling is read before o is consumed, because the inclusion loop may
            // advance it past a whole run.
            Node oNext = o.getNextSibling();
            
            Inclusion inclusion = o.getInclusion();
            if (inclusion != null) {
                // o and all the following nodes having the same 
                // inclusion are treated in a single indivisible manner
                // (a bit like an atomic node).
                
                Node first = o;
                Node last = o;
                // Inclusion objects are compared by identity; the run ends at the first sibling
                // with a different inclusion or none. Elements inside the run are not checked for
                // serial numbers.
                while (oNext != null && oNext.getInclusion() == inclusion) {
                    last = oNext;
                    oNext = oNext.getNextSibling();
                }
                
                l.append(inclusion, first, last);
            } else {
                switch (o.getType()) {
                case ELEMENT:
                    {
                        SerialNumber sn = DiffSupport.getSerialNumber((Element) o);
                        // An element outside any inclusion that has no serial number cannot be
                        // paired, so the whole comparison fails with its XPath and source.
                        if (sn == null) {
                            Element e = (Element) o;
                            throw new DiffException(Msg.msg(
                                "missingSerialNumber", 
                                e.getXPath(), URLUtil.toLabel(e.getSourceURL())));
                        }
                        
                        l.append(o, sn);
                    }
                    break;
                    
                case TEXT:
                    doListNodeItems((Text) o, l, preserveSpace);
                    break;
                    
                case COMMENT:
                case PROCESSING_INSTRUCTION:
                    l.append(o, null);
                    break;
                }
            }
            
            o = oNext;
        }
    }

    private static void doListNodeItems(
        Text t, NodeItemList l, boolean preserveSpace)
    {
        // Items are (offset, length) slices of the text's characters; empty text yields no item at
        // all.
        char[] cc = t.getTextChars();
        int n = cc.length;
        
        // Each item is one line including its newline, and text after the last newline forms a
        // final item: "ab\ncd" gives (0,3) "ab\n" and (3,2) "cd".
        if (preserveSpace) {
            int offset = 0;
            for (int i = 0; i < n; ++i) {
                if (cc[i] == '\n') {
                    l.append(t, offset, (i - offset) + 1);
                    offset = i + 1;
                }
            }
            
            if (offset < n) {
                l.append(t, offset, (n - offset));
            }
        } else {
            // Each item is a word with the whitespace before it, closed at the first space after
            // the word: "a b  c " gives "a", " b", "  c" and a trailing " ". Text made only of
            // whitespace becomes a single item.
            int offset = 0;
            int start = -1;
            int length = -1;

            for (int i = 0; i < n; ++i) {
                char c = cc[i];

                if (XMLText.isXMLSpace(c)) {
                    // length > 0 means a word has been seen since offset, so this space ends the
                    // item; spaces before any word join the next item.
                    if (length > 0) {
                        l.append(t, offset, i - offset);
                        offset = i;
                        start = -1;
                        length = -1;
                    }
                } else {
                    if (start < 0) {
                        start = i;
                        length = 1;
                    } else {
                        ++length;
                    }
                }
            }
            
            // Whatever follows the last closed item, a final word or trailing whitespace, becomes
            // the last item.
            if (offset < n) {
                if (length < 0) {
                    start = offset;
                    length = 0;
                }
                l.append(t, offset, n - offset);
            }
        }
    }
    
    // Changes from Delta's
    // -------------------------------------------------------------------
    
    private static void addChanges(
        Delta[] delta, int n, 
        Element orig, NodeItem[] l0, int nl0, 
        Element rev, NodeItem[] l1, int nl1,
        boolean preserveSpace, /*IN/OUT*/List<Change> l)
    {
        // Each Delta yields one ContentChange, in delta order. Item positions become document
        // positions through toFirst and toLast, so a range can start or end inside a text node.
        for (int i = 0; i < n; ++i) {
            Delta δ = delta[i];

            Object originalFirst = null;
            Object originalLast = null;
            Object insertionBefore = null;
            Object revisedFirst = null;
            Object revisedLast = null;
            Object deletionBefore = null;
            
            switch (δ.type) {
            case INSERT:
                // An insertion past the last original item has no following item, so
                // insertionBefore stays null. Example: INSERT with originalOffset=2,
                // revisedOffset=3, revisedLength=2 takes insertionBefore from l0[2], revisedFirst
                // from l1[3] and revisedLast from l1[4].
                if (δ.originalOffset < nl0) {
                    insertionBefore = toFirst(l0[δ.originalOffset]);
                } else {
                    insertionBefore = null;
                }
                
                revisedFirst = toFirst(l1[δ.revisedOffset]);
                revisedLast = toLast(l1[δ.revisedOffset + δ.revisedLength - 1]);
                break;
                
            case DELETE:
                originalFirst = toFirst(l0[δ.originalOffset]);
                originalLast = toLast(l0[δ.originalOffset + δ.originalLength - 1]);
                
                // Mirrors the insertion case: the revised item where the deleted items would have
                // stood, or null past the end of the revised list.
                if (δ.revisedOffset < nl1) {
                    deletionBefore = toFirst(l1[δ.revisedOffset]);
                } else {
                    deletionBefore = null;
                }
                
                break;
                
            case CHANGE:
                originalFirst = toFirst(l0[δ.originalOffset]);
                originalLast = toLast(l0[δ.originalOffset + δ.originalLength - 1]);
                
                revisedFirst = toFirst(l1[δ.revisedOffset]);
                revisedLast = toLast(l1[δ.revisedOffset + δ.revisedLength - 1]);
                
                break;
            }
            
            ContentChange c = new ContentChange(
                orig, originalFirst, originalLast, insertionBefore, 
                rev, revisedFirst, revisedLast, deletionBefore, preserveSpace);
            
            l.add(c);
        }
    }
    
    private static Object toFirst(NodeItem i)
    {
        // Text items become a TextOffset at the item's first character, inclusion items their
        // first included node, and other items their node.
        if (i.text != null) {
            return new TextOffset(i.text, i.offset);
        } else if (i.node != null) {
            return i.node;
        } else {
            assert (i.inclusion != null);
            return i.firstIncluded;
        }
    }
    
    private static Object toLast(NodeItem i)
    {
        if (i.text != null) {
            // Inclusive offset of the item's last character: offset 3 with length 2 gives 4. A
            // zero-length item at offset 0 would give -1, which is clamped to 0.
            int lastOffset = i.offset + (i.length - 1);
            if (lastOffset < 0) {
                lastOffset = 0;
            }
            return new TextOffset(i.text, lastOffset);
        } else if (i.node != null) {
            return i.node;
        } else {
            assert (i.inclusion != null);
            return i.lastIncluded;
        }
    }
    
    // Printing
    // -------------------------------------------------------------------
    
    /**
     * Prints the given changes. Each change is printed as an operation
     * line (e.g. CONTENT_CHANGED) followed by the original content
     * between "---" lines and the revised content between "+++" lines.
     */
    public static void printChanges(
        PrintStream stream, List<Change> changes, boolean preserveSpace)
    {
        // Any Change that is not an AttributeChange is cast to ContentChange, so another subclass
        // would throw ClassCastException.
        for (Change change: changes) {
            if (change instanceof AttributeChange) {
                printAttributeChange(stream, (AttributeChange) change);
            } else {
                printContentChange(
                    stream, (ContentChange) change, preserveSpace);
            }
        }
    }
    
    private static void printAttributeChange(
        PrintStream stream, AttributeChange change)
    {
        String op;
        
        // The op follows from which values are null: both set means changed, only the original
        // means deleted, only the revised means added.
        if (change.originalValue != null) {
            if (change.revisedValue != null) {
                op = "ATTRIBUTE_CHANGED";
            } else {
                op = "ATTRIBUTE_DELETED";
            }
        } else if (change.revisedValue != null) {
            op = "ATTRIBUTE_ADDED";
        } else {
            op = "ATTRIBUTE_???";
        }
        
        printOp(stream, op, change.originalElement, change.revisedElement);
        
        // Each side sits between two identical header lines, "---" for the original and "+++" for
        // the revised; an absent side prints nothing.
        if (change.originalValue != null) {
            printOriginalHeader(stream);
            // The element itself serves as the NamespaceToPrefixes used to choose the attribute's
            // prefix.
            printAttribute(stream, change.attributeName, change.originalValue, 
                           change.originalElement);
            printOriginalHeader(stream);
        }
        
        if (change.revisedValue != null) {
            printRevisedHeader(stream);
            printAttribute(stream, change.attributeName, change.revisedValue, 
                           change.revisedElement);
            printRevisedHeader(stream);
        }
    }
    
    private static void printAttribute(
        PrintStream t, Name attrName, String attrValue, NamespaceToPrefixes n2p)
    {
        // Prints name="value" on one line, with the value quoted by XMLText.quoteXML.
        t.print(attrName.format(true, n2p));
        t.print('=');
        t.print(XMLText.quoteXML(attrValue));
        t.println();
    }

    private static void printOp(
        PrintStream t, String op, Element orig, Element rev)
    {
        // Output is "<original location> OP <revised location>", for example "p:12:5
        // CONTENT_CHANGED p:14:5".
        printLocation(t, orig);
        t.print(' ');
        t.print(op);
        t.print(' ');
        printLocation(t, rev);
        t.println();
    }

    private static void printLocation(PrintStream t, Element e)
    {
        int line = -1;
        int column = -1;
    
        // The property, when present, holds the line, then the column. Missing or non-positive
        // values leave their field empty, giving for example "p::".
        int[] pos = (int[]) e.getProperty(Constants.LINE_COLUMN_PROPERTY);
        if (pos != null) {
            line = pos[0];
            column = pos[1];
        }

        String eName = e.getName().format(false, e);
        t.print(eName);
        t.print(':');
        if (line > 0) {
            t.print(Integer.toString(line));
        }
        t.print(':');
        if (column > 0) {
            t.print(Integer.toString(column));
        }
    }

    private static void printOriginalHeader(PrintStream t)
    {
        t.println("---");
    }

    private static void printRevisedHeader(PrintStream t)
    {
        t.println("+++");
    }
    
    private static void printContentChange(
        PrintStream stream, ContentChange change, boolean preserveSpace)
    {
        String op;
        
        // As for attributes, the op follows from which side's first position is non-null.
        if (change.originalFirst != null) {
            if (change.revisedFirst != null) {
                op = "CONTENT_CHANGED";
            } else {
                op = "CONTENT_DELETED";
            }
        } else if (change.revisedFirst != null) {
            op = "CONTENT_ADDED";
        } else {
            op = "CONTENT_???";
        }
        
        printOp(stream, op, change.originalElement, change.revisedElement);
        
        if (change.originalFirst != null) {
            printOriginalHeader(stream);
            printContent(stream, change.originalFirst, change.originalLast,
                         preserveSpace);
            printOriginalHeader(stream);
        }
        
        if (change.revisedFirst != null) {
            printRevisedHeader(stream);
            printContent(stream, change.revisedFirst, change.revisedLast,
                         preserveSpace);
            printRevisedHeader(stream);
        }
    }
    
    private static void printContent(PrintStream stream, Object first, Object last, 
                                     boolean preserveSpace)
    {
        // first and last may each be a Node or a TextOffset; both are mapped to nodes to tell a
        // range inside one node from a range spanning siblings.
        Node firstNode = ContentChange.positionToNode(first);
        Node lastNode = ContentChange.positionToNode(last);
        
        if (firstNode == lastNode) {
            // Within one text node the substring runs from f.offset through l.offset inclusive,
            // matching toLast: offsets 3 and 4 print two characters.
            if (first instanceof TextOffset) {
                TextOffset f = (TextOffset) first;
                TextOffset l = (TextOffset) last;
                String text = f.text.getText();
                if (text.length() == 0) {
                    assert (f.offset == 0);
                    assert (l.offset == 0);
                    
                    stream.println();
                } else {
                    printlnText(stream, text.substring(f.offset, l.offset + 1));
                }
            } else {
                printNode(stream, (Node) first, preserveSpace);
            }
        } else {
            if (first instanceof TextOffset) {
                TextOffset f = (TextOffset) first;
                String text = f.text.getText();
                if (text.length() == 0) { // e.g.: <a><![CDATA[]]></a>
                    assert (f.offset == 0);
                    
                    stream.println();
                } else {
                    // A partial first text prints from its offset to the end of the node.
                    printlnText(stream, text.substring(f.offset));
                }
            } else {
                printNode(stream, (Node) first, preserveSpace);
            }
            
            // --
            
            for (Node o = firstNode.getNextSibling(); o != null; o = o.getNextSibling()) {
                // Siblings strictly between the first and last nodes print whole; lastNode must be
                // a later sibling of firstNode, or printing runs on to the last sibling.
                if (o == lastNode) {
                    break; // for
                }
                
                printNode(stream, o, preserveSpace);
            }
            
            // --
            
            if (last instanceof TextOffset) {
                TextOffset l = (TextOffset) last;
                String text = l.text.getText();
                if (text.length() == 0) { // e.g.: <a><![CDATA[]]></a>
                    assert (l.offset == 0);
                    
                    stream.println();
                } else {
                    // A partial last text prints from the node's start through l.offset inclusive.
                    printlnText(stream, text.substring(0, l.offset + 1));
                }
            } else {
                printNode(stream, (Node) last, preserveSpace);
            }
        }
    }
    
    private static void printlnText(PrintStream stream, String text)
    {
        printText(stream, text);
        stream.println();
    }
    
    private static void printText(PrintStream stream, String text)
    {
        // Bars delimit the escaped text so that leading and trailing whitespace stays visible, as
        // in "|  c|".
        stream.print('|');
        stream.print(XMLText.escapeXML(text));
        stream.print('|');
    }
    
    private static void printNode(
        PrintStream stream, Node o, boolean preserveSpace)
    {
        // Each node ends with one newline. Texts, comments and processing instructions print
        // inline, with one space between a processing instruction's target and text.
        switch (o.getType()) {
        case TEXT:
            printText(stream, ((Text) o).getText());
            break;
        case COMMENT:
            stream.print("<!--"); 
            stream.print(((Comment) o).getText()); 
            stream.print("-->"); 
            break;
        case PROCESSING_INSTRUCTION:
            {
                ProcessingInstruction pi = (ProcessingInstruction) o;
                stream.print("<?"); 
                stream.print(pi.getTarget());
                stream.print(' '); 
                stream.print(pi.getText()); 
                stream.print("?>"); 
            }
            break;
        case ELEMENT:
            {
                Element e = (Element) o;
                
                // With preserveSpace the element is serialized whole by SaveDocument; otherwise
                // only a one-line summary is printed.
                if (preserveSpace) {
                    stream.print(SaveDocument.toString(e, 2));
                    break;
                }
                
                // else
                
                stream.print('<');

                String eName = e.getName().format(false, e);
                stream.print(eName);

                // The summary shows the element's text when getText returns one, otherwise its
                // description, if any, between " ... " markers.
                if (e.hasNoContent()) {
                    stream.print("/>");
                } else {
                    stream.print('>');

                    String text = e.getText();
                    if (text != null) {
                        stream.print(XMLText.escapeXML(text));
                    } else {
                        String exc = e.getDescription(20);
                        if (exc != null) {
                            stream.print(" ... ");
                            stream.print(exc);
                        }
                        stream.print(" ... ");
                    }

                    stream.print("</");
                    stream.print(eName);
                    stream.print('>');
                }
            }
            break;
        }
        
        stream.println();
    }
}
