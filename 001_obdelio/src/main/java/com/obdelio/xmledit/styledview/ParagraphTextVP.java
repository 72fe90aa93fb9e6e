package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.TextAccess;
import com.obdelio.xml.doc.TextAccessImpl;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.view.BidiExtension;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public class ParagraphTextVP extends ParagraphText
    implements StyledElementViewPart
{
    /**
     * Owning view and role, returned unchanged by the StyledElementViewPart accessors.
     */
    private StyledElementView view;
    private Role role;

    public ParagraphTextVP(Style style, String string, 
        StyledElementView view, Role role) 
    {
        // Wraps the string in a TextAccessImpl and delegates to the TextAccess constructor.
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
     * Computed on first use from the owning view's model, starting at offset 0. The value is then
     * cached in directionality until that field is set back to DIRECTION_UNKNOWN.
     */
    protected int getDirectionality() {
        if (directionality == DIRECTION_UNKNOWN) {
            directionality = BidiExtension.findDirectionality(view.getModel(), 0);
        }

        return directionality;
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

    public void detachingViewFromModel(Document document, int hint) {
    }

    // --------------------------------------------------------------------
    // Object
    // --------------------------------------------------------------------

    public String toString() {
        return "ParagraphTextVP_" + view.getElement();
    }
}
