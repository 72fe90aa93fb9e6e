/*
 * A paragraph text fragment for generated content of a StyledElementView, such as label text,
 * tagged with its view and role. Its text comes either from a string wrapped in a TextAccessImpl
 * or from a supplied TextAccess. Bidi direction is found lazily from the view's model. Drawing
 * drops a trailing line feed when white space is PRE.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.TextAccess;
import com.obdelio.xml.doc.TextAccessImpl;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.view.BidiExtension;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.FontMetrics;
import java.awt.Graphics;

public class ParagraphTextVP extends ParagraphText
    implements StyledElementViewPart
{
    private StyledElementView view;
    private Role role;

    public ParagraphTextVP(Style style, String string, 
        StyledElementView view, Role role) 
    {
        // Wraps the string, then runs the TextAccess constructor, so both constructors set view
        // and role the same way.
        this(style, new TextAccessImpl(string), view, role);
    }

    public ParagraphTextVP(Style style, TextAccess text, 
        StyledElementView view, Role role) 
    {
        super(style, text);
        this.view = view;
        this.role = role;
    }

    /**
     * Computed once from the view's model at offset 0 and kept in the inherited field while it
     * differs from DIRECTION_UNKNOWN.
     */
    protected int getDirectionality() {
        if (directionality == DIRECTION_UNKNOWN) {
            directionality = BidiExtension.findDirectionality(view.getModel(), 0);
        }

        return directionality;
    }

    /**
     * Generated text has no caret: a line feed which ends it in pre white
     * space is a line break, drawn with no mark.
     */
    protected void drawChars(Graphics g, FontMetrics fm, char[] textChars,
                             int offs, int len, int x, int y) {
        // Example: with PRE and the characters a, b, line feed, len 3 becomes 2 and only a and b
        // are drawn; a lone line feed becomes 0. In any other white-space mode all len characters
        // are passed on.
        if (style.whiteSpace == Style.WhiteSpace.PRE && len > 0 &&
            textChars[offs + len - 1] == '\n') {
            --len;
        }
        // A run reduced to zero length is not passed to the superclass at all.
        if (len > 0) {
            super.drawChars(g, fm, textChars, offs, len, x, y);
        }
    }

    // --------------------------------------------------------------------
    // StyledElementViewPart
    // --------------------------------------------------------------------

    public NodeView getView() {
        return view;
    }

    public ElementView getElementView() {
        return view;
    }

    public StyledElementView getStyledElementView() {
        return view;
    }

    public Role getRole() {
        return role;
    }

    /**
     * Detaching does no work for this gadget.
     */
    public void detachingViewFromModel(Document document, int id) {
    }

    // --------------------------------------------------------------------
    // Object
    // --------------------------------------------------------------------

    public String toString() {
        // Identifies the gadget by the view's element, as ParagraphTextVP_ followed by the
        // element's string form.
        return "ParagraphTextVP_" + view.getElement();
    }
}
