/*
 * Insert button part whose only change is the insert parameter after, which InsertButtonVP passes
 * when listing items for the insert command.
 */
package com.obdelio.xmledit.cssext.edit;

import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;

/**
 * An InsertAfterButton view part.
 *
 * 
 */
public class InsertAfterButtonVP extends InsertButtonVP
{
    public InsertAfterButtonVP(Style style, StyledElementView view, 
                               StyledElementViewPart.Role role)
    {
        super(style, view, role);
    }
    
    protected String getInsertParameter()
    {
        return "after";
    }
}
