package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.styled.ElementViewPartBase;

/**
 * @xmleditapi
 */
public interface StyledElementViewPart extends ElementViewPartBase
{
    /**
     * The role of a part of a view of a StyledView (or subclass).
     *
     * @xmleditapi
     */
    public enum Role
    {
        STANDARD_VIEW,
        START_LABEL,
        CUSTOM_VIEW,
        END_LABEL,
        OTHER_LABEL
    }

    public StyledElementView getStyledElementView();
    /**
     * Which part of an element's view this is. A view that is the whole standard view reports
     * STANDARD_VIEW.
     */
    public Role getRole();
    /**
     * Called with the document and listener id when this part is being detached from its model.
     */
    public void detachingViewFromModel(Document doc, int id);
}
