package com.obdelio.xmledit.cmd.search;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xmledit.edit.TextOffset;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * A CharSequence implementation encapsulating a range of XML element content.
 * <p>
 * Only the characters of <code>Text</code>, 
 * <code>ProcessingInstruction</code> and <code>Comment</code> nodes
 * are exposed by <code>ElementCharSequence</code> i.e. markup is ignored.
 * <p>
 * An empty text node is represented by a predefined 
 * <code>String</code> consisting of a single space by default.
 * <p>
 * Optionally, a paragraph mark <code>String</code> is inserted after
 * the text nodes, either after all of them or only after those ending
 * a paragraph.
 *
 * <p>
 * The constructors iterate over text and text-like nodes contained by
 * the range once and precompute everything i.e. the length of the result.
 */
public class ElementCharSequence implements CharSequence {
    /** 
     * Default text content for empty text nodes. 
     */ 
    public static final String DEFAULT_EMPTY_TEXT_CONTENT = " ";

    /** 
     * Default paragraph mark. 
     */ 
    public static final String DEFAULT_PARAGRAPH_MARK = "\n\n";

    /** 
     * Paragraph marking modes: no marking, mark after every node,
     * mark only at the end of paragraphs. 
     */ 
    public enum Mark {
        NONE, ALL, LAST
    }

    private String emptyTextContent;
    private int emptyTextContentLength;

    private Mark markParagraphs;
    private String paragraphMark;

    // Each Entry corresponds to a region of a Text, ProcessingInstruction
    // or Comment node of the range. Entries are sorted by increasing index 
    // value.
    private static final class Entry {
        // Index in this ElementCharSequence of the character at 'offset'
        // in 'text'.
        public int index; 

        // The region of the text node. A count of 0 means an empty text node.
        public TextNode text; 
        public int offset; 
        public int count;

        public Entry() 
        {}

        public Entry(int index, TextNode text, int offset, int count) {
            this.index = index;
            this.text = text;
            this.offset = offset;
            this.count = count;
        }
    }

    /**
     * Paragraph marks are not stored. A mark after an entry shows only as a gap between where its
     * characters end and the index of the next entry, or the total length for the last entry. For
     * example, with mark "\n\n", an entry "ab" at index 0 followed by a mark puts the next entry
     * at index 4.
     */
    private Entry[] selection;
    private static final Entry[] NO_SELECTION = new Entry[0];

    // Precomputed total length.
    private int length;

    // Cached Entry used by findEntry. Consecutive calls to charAt() or
    // subSequence() usually involve a range of consecutive indexes.
    private Entry cachedEntry;
    /**
     * Half-open span of cachedEntry, with its trailing paragraph mark included.
     */
    private int cachedEntryFirst, cachedEntryEnd;

    // -----------------------------------------------------------------

    /**
     * Creates an ElementCharSequence for the content of e.
     *
     * @param e element whose text content is exposed.
     */
    public ElementCharSequence(Element e) {
        this(e, null, null, DEFAULT_EMPTY_TEXT_CONTENT, 
             Mark.LAST, DEFAULT_PARAGRAPH_MARK);
    }

    /**
     * Creates an ElementCharSequence for the content of e.
     *
     * @param e element whose text content is exposed.
     * @param emptyTextContent Text value of an empty text node; 
     *          if <code>null</code> or <code>""</code>, a space is used.
     * @param markParagraphs paragraph marking mode.
     * @param paragraphMark String inserted to describe visual separations
     *          between paragraphs; 
     *          if <code>null</code> or <code>""</code>, 
     *          {@link #DEFAULT_PARAGRAPH_MARK} is used.
     */
    public ElementCharSequence(Element e, 
                               String emptyTextContent,
                               Mark markParagraphs, String paragraphMark) {
        this(e, null, null, emptyTextContent, markParagraphs, paragraphMark);
    }

    /**
     * Creates an ElementCharSequence for a range of XML content.
     *
     * @param beginOffset TextOffset for first text location of interest; 
     *         if <code>null</code>, the first text or text-like node
     *         of the root element of the document.
     * @param endOffset TextOffset for last text location of interest;
     *         if <code>null</code>, the end of the last text or text-like 
     *         node of the root element of the document.
     */
    public ElementCharSequence(TextOffset beginOffset, TextOffset endOffset) {
        this(null, beginOffset, endOffset, 
             DEFAULT_EMPTY_TEXT_CONTENT, 
             Mark.LAST, DEFAULT_PARAGRAPH_MARK);
    }

    /**
     * Creates an ElementCharSequence for a range of XML content.
     *
     * @param beginOffset TextOffset for first text location of interest; 
     *         if <code>null</code>, the first text or text-like node
     *         of the root element of the document.
     * @param endOffset TextOffset for last text location of interest;
     *         if <code>null</code>, the end of the last text or text-like 
     *         node of the root element of the document.
     * @param emptyTextContent Text value of an empty text node; 
     *          if <code>null</code> or <code>""</code>, a space is used.
     * @param markParagraphs paragraph marking mode.
     * @param paragraphMark String inserted to describe visual separations
     *          between paragraphs; 
     *          if <code>null</code> or <code>""</code>, 
     *          {@link #DEFAULT_PARAGRAPH_MARK} is used.
     */
    public ElementCharSequence(TextOffset beginOffset, TextOffset endOffset,
                               String emptyTextContent,
                               Mark markParagraphs, String paragraphMark) {
        this(null, beginOffset, endOffset, 
             emptyTextContent, markParagraphs, paragraphMark);
    }

    /**
     * Creates an ElementCharSequence for a range of XML content.
     *
     * @param e element containing the range; 
     *         if <code>null</code>, the root element of the document
     *         containing <code>beginOffset</code> or <code>endOffset</code>.
     * @param beginOffset TextOffset for first text location of interest; 
     *         if <code>null</code>, the first text or text-like node
     *         of <code>e</code>.
     * @param endOffset TextOffset for last text location of interest;
     *         if <code>null</code>, the end of the last text or text-like 
     *         node of <code>e</code>.
     * @param emptyTextContent Text value of an empty text node; 
     *          if <code>null</code> or <code>""</code>, a space is used.
     * @param markParagraphs paragraph marking mode.
     * @param paragraphMark String inserted to describe visual separations
     *          between paragraphs; 
     *          if <code>null</code> or <code>""</code>, 
     *          {@link #DEFAULT_PARAGRAPH_MARK} is used.
     */
    public ElementCharSequence(Element e, 
                               TextOffset beginOffset, TextOffset endOffset,
                               String emptyTextContent,
                               Mark markParagraphs, String paragraphMark) {
        if (emptyTextContent == null || emptyTextContent.length() == 0) {
            emptyTextContent = DEFAULT_EMPTY_TEXT_CONTENT;
        }
        this.emptyTextContent = emptyTextContent;
        this.emptyTextContentLength = emptyTextContent.length();
        
        this.markParagraphs = markParagraphs;

        if (paragraphMark == null || paragraphMark.length() == 0) {
            paragraphMark = DEFAULT_PARAGRAPH_MARK;
        }
        this.paragraphMark = paragraphMark;
        int paragraphMarkLength = paragraphMark.length();

        // Without an element, the document root is taken from beginOffset first, and otherwise
        // from endOffset.
        if (e == null) {
            if (beginOffset == null) {
                if (endOffset != null) {
                    e = endOffset.text.getDocument().getRootElement();
                }
            } else {
                e = beginOffset.text.getDocument().getRootElement();
            }
        }
        if (e == null) {
            throw new IllegalArgumentException("unspecified text range");
        }

        // -----------------------------------------------------------
        // Caches whether elements have a mixed content.
        final IdentityHashMap<Element,Boolean> mixElements = 
            new IdentityHashMap<Element,Boolean>();

        // An AnyDocumentType is handled like having no schema, so isMix then answers false for
        // every element.
        DocumentType dtd = (DocumentType) 
            e.getDocument().getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
        if (dtd != null && dtd instanceof AnyDocumentType) {
            dtd = null;
        }
        final DocumentType docType = dtd;

        // -----------------------------------------------------------
        if (beginOffset == null) {
            // With no begin offset, start at offset 0 of the first text-like node of e.
            TextNode text = (TextNode) 
                Traversal.traverse(e, Traversal.textNodeFinder);

            if (text != null) {
                beginOffset = new TextOffset(text, 0);
            }
        }

        if (beginOffset == null) {
            // No text content at all...
            this.selection = new Entry[0];
            this.length = 0;
            return;
        }

        // With no end offset, end just after the last character of the last text-like node of e.
        if (endOffset == null) {
            endOffset = new TextOffset();
            endOffset.text = (TextNode) 
                Traversal.traverseBackwards(e, Traversal.textNodeFinder);
            endOffset.offset = endOffset.text.getTextLength();
        }

        // -----------------------------------------------------------
        if (beginOffset.text == endOffset.text) {
            // Single node: take only the characters between the two offsets, with neither
            // empty-text content nor a paragraph mark. For example, offsets 2 and 5 give 3
            // characters; an end at or before the begin gives an empty sequence.
            length = endOffset.offset - beginOffset.offset;

            if (length > 0) {
                Entry entry = new Entry(0, beginOffset.text, 
                                        beginOffset.offset, length);
                selection = new Entry[1];
                selection[0] = entry;
            } else {
                selection = new Entry[0];
                length = 0;
            }

            return;
        }

        // -----------------------------------------------------------
        final ArrayList<Entry> selectionList = new ArrayList<Entry>();
        // Begin node: an empty node still contributes emptyTextContent. A non-empty node
        // contributes from beginOffset to its end, and gets no mark when that span is empty.
        int beginTextLength = beginOffset.text.getTextLength();

        if (beginTextLength == 0) {
            selectionList.add(new Entry(0, beginOffset.text, 0, 0));
            length = emptyTextContentLength;
            markAsParagraph(beginOffset.text, mixElements, docType,
                            paragraphMarkLength);
        } else {
            int count = beginTextLength - beginOffset.offset;

            if (count > 0) {
                selectionList.add(new Entry(0, beginOffset.text, 
                                            beginOffset.offset, count));
                length = count;
                markAsParagraph(beginOffset.text, mixElements, docType,
                                paragraphMarkLength);
            } else {
                // beginOffset is after its TextNode's last character.
                length = 0;
            }
        }

        // -----------------------------------------------------------
        final TextNode stop = endOffset.text;

        // Nodes strictly between the begin and end nodes are taken whole. Returning stop ends the
        // traversal and makes result non-null.
        Object result = 
            Traversal.traverseAfter(beginOffset.text, 
                                    new Traversal.HandlerBase() {
                public Object processText(Text node) {
                    return processTextNode(node);
                }

                public Object processPI(ProcessingInstruction node) {
                    return processTextNode(node);
                }

                public Object processComment(Comment node) {
                    return processTextNode(node);
                }

                private Object processTextNode(TextNode node) {
                    if (node == stop) {
                        return stop;
                    }

                    int count = node.getTextLength();

                    // The index is the running length, which already includes the marks of earlier
                    // nodes.
                    selectionList.add(new Entry(length, node, 0, count));

                    if (count == 0) {
                        length += emptyTextContentLength;                        
                    } else {
                        length += count;
                    }

                    markAsParagraph(node, mixElements, docType,
                                    paragraphMarkLength);
                    return null;
                }
            });

        // A null result means the end node was never met after the begin node, so the range is
        // empty.
        if (result == null) {
            this.selection = new Entry[0];
            this.length = 0;
            return;
        }

        // -----------------------------------------------------------
        int stopLength = endOffset.text.getTextLength();

        if (stopLength == 0) {
            selectionList.add(new Entry(length, endOffset.text, 0, 0));
            length += emptyTextContentLength;
        } else {
            int count = Math.min(endOffset.offset, stopLength);

            if (count > 0) {
                selectionList.add(new Entry(length, endOffset.text, 0, count));
                length += count;
            } else {
                // endOffset is before its TextNode's first character.
            }
        }

        // -----------------------------------------------------------
        this.selection = selectionList.toArray(NO_SELECTION);
    }

    /**
     * This only adds to length; the position of the mark is recovered later from the gap before
     * the next entry. It must therefore run after the characters of the node are counted and
     * before the next Entry is created. The end node of a multi-node range is never marked.
     */
    private void markAsParagraph(TextNode text, 
                                 IdentityHashMap<Element,Boolean> mixElements,
                                 DocumentType docType,
                                 int paragraphMarkLength) {
        switch (markParagraphs) {
        case NONE: 
            break;
        case ALL: 
            length += paragraphMarkLength;
            break;
        case LAST: 
            // LAST rule: a text node gets a mark unless its text runs on into following text of
            // the same paragraph. For example, in <p>Hello <b>world</b> again</p> with p and b
            // mixed, "Hello " and "world" get no mark, and " again" gets one unless text follows p
            // inside a mixed parent.
            boolean addMark = false;

            if (text.getType() != Node.Type.TEXT) {
                // Comments and processing instructions always get a mark.
                addMark = true; 
            } else {
                Element parent = text.getParentElement();
                if (!isMix(parent, mixElements, docType)) {
                    // Text of an element not having a mixed content 
                    // always gets a mark.
                    addMark = true; 
                } else {
                    if (text == parent.getLastChild()) {
                        // Check sibling of 'parent'.
                        Element next = parent;
                        // For a last child, climb while the ancestor is mixed and examine the
                        // first following sibling found at any level. Reaching a non-mixed
                        // ancestor or the root keeps the mark.
                        Element ancestor = parent.getParentElement();
                            
                        addMark = true;
                        while (ancestor != null && isMix(ancestor, mixElements, docType)) {
                            if (next != ancestor.getLastChild()) {
                                Node node = next.getNextSibling();
                                // A comment or processing instruction found here leaves addMark
                                // true.
                                switch (node.getType()) {
                                case COMMENT: 
                                case PROCESSING_INSTRUCTION: 
                                    // Markers, not text.
                                    break;
                                case ELEMENT: 
                                    addMark = !isMix((Element) node, mixElements, docType);
                                    break;
                                default:
                                    // Text.
                                    addMark = false;
                                    break;
                                }
                                // Only the first following sibling found decides; the climb stops
                                // here.
                                break;
                            }

                            next = ancestor;
                            ancestor = next.getParentElement();
                        }
                    } else {
                        // The node is not the last child, so a next sibling exists.
                        Node node = text.getNextSibling();
                        switch (node.getType()) {
                        case COMMENT: 
                        case PROCESSING_INSTRUCTION: 
                            // Markers, not text.
                            addMark = true;
                            break;
                        case ELEMENT: 
                            addMark = !isMix((Element) node, mixElements, docType);
                            break;
                        default:
                            // Definitely text.
                            addMark = false;
                            break;
                        }
                    }
                }
            }

            if (addMark) {
                length += paragraphMarkLength;
            }
            break;
        }
    }
    
    /**
     * Without a schema nothing is mixed, so LAST marks every node. Element types reported as
     * MIXED1, MIXED2 or OTHER count as mixed, and an element with no type does not. Results are
     * cached by element identity for one construction only.
     */
    private static final boolean isMix(Element e, 
                                       IdentityHashMap<Element,Boolean> mixElements,
                                       DocumentType docType) {
        if (docType == null) {
            // By default, an element is not Mix.
            return false;
        }

        Boolean mix = mixElements.get(e);
        if (mix == null) {
            mix = Boolean.FALSE;

            ElementType type = docType.getElementType(e);
            if (type != null) {
                switch (type.getElementContentType()) {
                case MIXED1: 
                case MIXED2:
                case OTHER:
                    mix = Boolean.TRUE;
                    break;                    
                }
            }

            mixElements.put(e, mix);
        }

        return mix;
    }

    //---------------------------------------------------------------
    // CharSequence implementation.

    /**
     * Returns the length of this character sequence.
     */
    public int length() {
        return length;
    }

    /**
     * Returns the char value at the specified index. 
     *
     * @param index the index of the char value to be returned.
     */
    public char charAt(int index) {
        Entry entry = findEntry(index);

        // findEntry returns null for negative indexes and for indexes at or beyond length.
        if (entry == null) {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }

        int offset = entry.offset;
        int count = entry.count;
        int entryEnd = offset + count;

        // An i past entryEnd falls inside the trailing paragraph mark. For example, for entry "ab"
        // at index 0 with mark "\n\n", index 3 gives i = 3 and entryEnd = 2, hence
        // paragraphMark.charAt(1).
        int i = offset + (index - entry.index);

        if (i < entryEnd) {
            return entry.text.getTextChar(i);
        } else if (count == 0) {
            // An empty text node is represented by emptyTextContent,
            // possibly followed by the paragraph mark.
            i -= offset;
            if (i < emptyTextContentLength) {
                return emptyTextContent.charAt(i);
            } else {
                return paragraphMark.charAt(i-emptyTextContentLength);
            }
        } else {
            return paragraphMark.charAt(i - entryEnd);
        }
    }

    /**
     * Returns a new ElementCharSequence that is the subsequence from
     * beginIndex to endIndex-1.
     * 
     * @param beginIndex  the begin index, inclusive.
     * @param endIndex  the end index, exclusive.
     */
    public CharSequence subSequence(int beginIndex, int endIndex) {
        // Indexes are mapped back to document offsets and the sequence is rebuilt with the same
        // settings. An index inside a paragraph mark maps to the end of the text of that node, so
        // the result can be shorter than endIndex - beginIndex.
        if (length == 0 && beginIndex == 0 && endIndex == 0) {
            return this;
        }
        TextOffset beginOffset = getTextOffset(beginIndex);
        TextOffset endOffset = getTextOffset(endIndex);

        return new ElementCharSequence(beginOffset, endOffset, 
                                       emptyTextContent, 
                                       markParagraphs, paragraphMark);
    }

    /**
     * Returns this sequence as a <code>String</code>.
     */
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        int last = selection.length - 1;
        for (int i = 0; i <= last; ++i) {
            Entry entry = selection[i];

            int entryEnd;

            // An empty node is written as emptyTextContent, matching the length counted at
            // construction.
            if (entry.count == 0) {
                buffer.append(emptyTextContent);
                entryEnd = entry.index + emptyTextContentLength;
            } else {
                buffer.append(entry.text.getTextChars(), 
                              entry.offset, entry.count);
                entryEnd = entry.index + entry.count;
            }

            int nextIndex;
            if (i < last) {
                nextIndex = selection[i+1].index;
            } else {
                nextIndex = length;
            }

            // A gap before the next entry, or before the total length for the last entry, is
            // exactly one paragraph mark.
            if (entryEnd < nextIndex) {
                buffer.append(paragraphMark);
            }
        }

        return buffer.toString();
    }

    //---------------------------------------------------------------
    
    /**
     * Returns the text location of a character of this sequence.
     * 
     * @param index char index in this ElementCharSequence.
     */
    public TextOffset getTextOffset(int index) {
        TextOffset textOffset = new TextOffset();
        getTextOffset(index, textOffset);
        return textOffset;
    }

    /**
     * Returns the text location of a character of this sequence.
     * 
     * @param index char index in this ElementCharSequence.
     * @param textOffset place where the text location of the character is saved.
     */
    public void getTextOffset(int index, TextOffset textOffset) {
        // An index equal to length maps to the end of the last entry.
        
        Entry entry;
        // length itself is accepted as the exclusive end of the last entry.
        if (index == length) {
            if (selection.length > 0) {
                entry = selection[selection.length-1];
            } else {
                entry = null;
            }
        } else {
            entry = findEntry(index);
        }

        if (entry == null) {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }

        int offset = entry.offset;
        int count = entry.count;
        int i = offset + (index - entry.index);
        int entryEnd = offset + count;

        // Indexes inside a paragraph mark or inside emptyTextContent clamp to the end of the
        // region of the node.
        if (i > entryEnd) {
            i = entryEnd;
        }

        textOffset.text = entry.text;
        textOffset.offset = i;
    }

    //---------------------------------------------------------------

    // Return null if there is no Entry spanning index.
    private Entry findEntry(int index) {
        // The cached span includes the trailing paragraph mark of the entry, so sequential charAt
        // calls through a mark stay on the cache.
        if (cachedEntry != null) {
            if (index >= cachedEntryFirst && index < cachedEntryEnd) {
                return cachedEntry;
            } 

            cachedEntry = null;
            cachedEntryEnd = -1;
            cachedEntryFirst = -1;
        }

        int min = 0;
        int max = selection.length - 1;

        // Binary search on the sorted entry indexes. An entry spans up to the index of the next
        // entry, or up to length for the last one.
        while (true) {
            if (min > max) {
                return null;
            }

            int i = min + (max - min)/2;

            Entry entry = selection[i];
            int entryFirst = entry.index;
            int entryEnd;
            if (i < selection.length - 1) {
                entryEnd = selection[i+1].index;
            } else {
                entryEnd = length; 
            }

            if (index >= entryFirst && index < entryEnd) {
                cachedEntry = entry;
                cachedEntryFirst = entryFirst;
                cachedEntryEnd = entryEnd;
                return entry;
            } else if (index < entryFirst) {
                max = i - 1;
            } else /* if (index >= entryEnd) */ {
                min = i + 1;
            }
        }
    }
}
