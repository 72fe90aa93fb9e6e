/*
 * A paragraph text fragment belonging to a text node view, built over a TextAccessImpl made from
 * the given string rather than over the node's own text access. Its bidi direction is taken from
 * the node's model the first time it is needed.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.TextAccessImpl;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.view.BidiExtension;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

public class ParagraphTextTVP extends ParagraphText
    implements TextNodeViewPart
{
    private TextNodeView view;

    public ParagraphTextTVP(Style style, String string, TextNodeView view) {
        super(style, new TextAccessImpl(string));
        this.view = view;
    }

    /**
     * Computed from the model at offset 0 and stored in the inherited field; later calls reuse it.
     * If findDirectionality itself returns DIRECTION_UNKNOWN, the lookup is repeated on every
     * call.
     */
    protected int getDirectionality() {
        if (directionality == DIRECTION_UNKNOWN) {
            directionality = BidiExtension.findDirectionality(view.getModel(), 0);
        }

        return directionality;
    }

    // --------------------------------------------------------------------
    // TextNodeViewPart
    // --------------------------------------------------------------------

    public NodeView getView() {
        // Both accessors return the view given to the constructor.
        return view;
    }

    public TextNodeView getTextNodeView() {
        return view;
    }

    // --------------------------------------------------------------------
    // Object
    // --------------------------------------------------------------------

    public String toString() {
        // Identifies the gadget by the text node model, as ParagraphTextTVP_ followed by the
        // node's string form.
        return "ParagraphTextTVP_" + view.getModel();
    }
}
