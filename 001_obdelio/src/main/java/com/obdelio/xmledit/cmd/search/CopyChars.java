/*
 * Copies the selection as plain characters rather than markup: each of the three copy methods
 * turns its element, node range or text range into an ElementCharSequence and returns that
 * sequence's string. The begin and end TextOffset fields are reused for every copy. prepare clears
 * them, and doExecute resolves the paragraph mark before the inherited execution runs. A trailing
 * flag in the command parameter chooses how paragraph marks are inserted.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.edit.Copy;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.view.DocumentView;

/**
 * This class extends {@link Copy} so as to copy only the characters
 * of the selection, as computed by an {@link ElementCharSequence}.
 */
public final class CopyChars extends Copy {
    /** 
     * Line separator obtained from the command environment.
     * Lazily initialized. 
     */ 
    private String paragraphMark;

    /**
     * Created once and passed to EditUtil.checkRange on every text-range copy, instead of
     * allocating one per call.
     */
    private Traversal.TextNodeMatcher textNodeMatcher;
     
    /**
     * Reused end points handed to each new ElementCharSequence; its constructor copies their node
     * and offset values into its entries, so changing them for the next copy does not alter an
     * earlier result.
     */
    private TextOffset begin;
    private TextOffset end;
    
    /**
     * Text content of elements having no text nodes.
     */
    private static final String EMPTY_TEXT_CONTENT = 
        ElementCharSequence.DEFAULT_EMPTY_TEXT_CONTENT;

    public CopyChars() {
        textNodeMatcher = new Traversal.TextNodeMatcher();        
        begin = new TextOffset();
        end = new TextOffset();
    }

    @Override
    public boolean prepare(DocumentView docView, 
                           String parameter, int x, int y) {
        // Drops node references left from the previous copy before the inherited preparation runs.
        begin.text = null;
        end.text = null;
        return super.prepare(docView, parameter, x, y);
    }

    @Override
    public CommandResult doExecute(DocumentView docView, 
                                   String parameter, int x, int y) {
        // Resolved only on the first execution and then kept. If the environment has no
        // line.separator property, a single newline is used, so ElementCharSequence never falls
        // back to its two-newline default here.
        if (paragraphMark == null) {
            paragraphMark = 
                docView.getCommandEnv().getSystemProperty("line.separator");
            if (paragraphMark == null) {
                paragraphMark = "\n";
            }
        }

        return super.doExecute(docView, parameter, x, y);
    }

    protected String copyElement(Element element, 
                                 DocumentView docView, String parameter) {
        // Covers the whole content of the element, with empty text nodes rendered as a single
        // space.
        return new ElementCharSequence(element, 
                                       EMPTY_TEXT_CONTENT, 
                                       markParagraphs(parameter), 
                                       paragraphMark).toString();
    }
    
    /**
     * Maps the parameter suffix to a marking mode: a parameter ending in "[separateParagraphs]"
     * gives LAST, one ending in "[separateNodes]" gives ALL, and null or any other ending gives
     * NONE. Only the end of the string is checked, so a flag placed elsewhere is ignored.
     */
    private static final ElementCharSequence.Mark markParagraphs(
            String parameter) {
        ElementCharSequence.Mark mark = ElementCharSequence.Mark.NONE;
        
        if (parameter != null) {
            if (parameter.endsWith("[separateParagraphs]")) {
                mark = ElementCharSequence.Mark.LAST;
            } else if (parameter.endsWith("[separateNodes]")) {
                mark = ElementCharSequence.Mark.ALL;
            }
        }
        
        return mark;
    }

    protected String copyNodeRange(
            Element parentElement, Node beginNode, Node endNode,
            DocumentView docView, String parameter) {
        // An invalid range copies nothing. A reversed range is swapped so beginNode precedes
        // endNode, and any other outcome is used as given.
        switch (EditUtil.checkRange(parentElement, beginNode, endNode)) {
        case INVALID:
            return "";
        case REVERSED:
            {
                Node node = beginNode;
                beginNode = endNode;
                endNode = node;
            }
            break;
        default:
            break;
        }

        // The range is widened to whole text nodes: the first text node found forward from
        // beginNode starts at offset 0, and the last one found backward from endNode ends at its
        // full length. If either search finds nothing, the copy is empty.
        TextNode beginTextNode = 
            (TextNode) Traversal.traverseFrom(beginNode, 
                                              Traversal.textNodeFinder);
        if (beginTextNode == null) {
            return "";
        } else {
            begin.text = beginTextNode;
            begin.offset = 0;
            
            end.text = 
                (TextNode) Traversal
                    .traverseBackwardsFrom(endNode, 
                                           Traversal.textNodeFinder);
            if (end.text == null) {
                return "";
            }
            end.offset = end.text.getTextLength();
            
            return new ElementCharSequence(begin, end, EMPTY_TEXT_CONTENT,
                                           markParagraphs(parameter), 
                                           paragraphMark).toString();
        }
    }

    protected String copyTextRange(
            TextNode beginTextNode, int beginOffset, 
            TextNode endTextNode, int endOffset,
            DocumentView docView, String parameter) {
        // Unlike node ranges, the offsets are kept here. A reversed range swaps nodes and offsets
        // together, so begin (B,3) and end (A,1) become begin (A,1) and end (B,3).
        switch (EditUtil.
                checkRange(beginTextNode, beginOffset, 
                           endTextNode, endOffset, 
                           textNodeMatcher)) {
        case INVALID:
            return "";
        case REVERSED:
            {
                TextNode node = beginTextNode;
                beginTextNode = endTextNode;
                endTextNode = node;
                int offset = beginOffset;
                beginOffset = endOffset;
                endOffset = offset;
            }
            break;
        default:
            break;
        }
        
        // When both ends are in the same node, ElementCharSequence copies endOffset minus
        // beginOffset characters, and a zero or negative difference yields an empty string.
        begin.text = beginTextNode;
        begin.offset = beginOffset;
        end.text = endTextNode;
        end.offset = endOffset;

        return new ElementCharSequence(begin, end, EMPTY_TEXT_CONTENT,
                                       markParagraphs(parameter), 
                                       paragraphMark).toString();
    }
}
