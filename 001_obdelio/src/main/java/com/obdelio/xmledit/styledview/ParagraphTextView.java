/*
 * Makes a paragraph text fragment the view of its TextNode itself, so the node needs no separate
 * view object. Its gadgets are the paragraph texts its Paragraph parent holds for the node's text,
 * or just itself when it has no Paragraph parent. Inserted and deleted characters are reported to
 * the parent Paragraph along with this node's text. Only tab and line feed under PRE white space
 * are accepted as control characters.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;

/**
 * ParagraphText which is itself the view of a TextNode.
 *
 * @see com.obdelio.xmledit.styledview.StyledViewFactory
 */
public class ParagraphTextView extends ParagraphTextViewPart 
    implements TextNodeView
{
        public ParagraphTextView(Style style, TextNode text) {
            super(style, text);
        }

        public Node getModel() {
            return (Node) text;
        }

        /**
         * pos is passed on, but getTextGadgets does not use it.
         */
        public void getGadgets(GadgetList gl, int pos) {
            getTextGadgets(gl, pos);
        }

        public void detachingFromModel(Document document, int pos) {
        }

        public TextNode getTextNode() {
            return (TextNode) text;
        }

        public void getTextGadgets(GadgetList gl, int pos) {
            if (parent instanceof Paragraph) {
                ((Paragraph) parent).getParagraphTexts(text, gl);
            } else {
                gl.appendGadget(this);
            }
        }

        public boolean acceptsControlChar(char c) {
            // Example: a tab under PRE returns true and under any other white-space mode false; a
            // carriage return returns false in every mode.
            switch (c) {
            case '\t':
            case '\n':
                return (style.whiteSpace == Style.WhiteSpace.PRE);
            default:
                return false;
            }
        }

        /**
         * The cast requires a Paragraph parent; with any other parent it throws
         * ClassCastException, and with a null parent NullPointerException.
         */
        public void charInserted(char c, int offset) {
            ((Paragraph) parent).charInserted(c, text, offset);
        }

        public void charDeleted(char c, int offset) {
            ((Paragraph) parent).charDeleted(c, text, offset);
        }

        /**
         * This object is both gadget and view, so both accessors return itself.
         */
        public NodeView getView() {
            return this;
        }

        public TextNodeView getTextNodeView() {
            return this;
        }
}
