/*
 * Insert button part whose only change is the insert parameter before, which InsertButtonVP passes
 * when listing items for the insert command.
 */
package com.obdelio.xmledit.cssext.edit;

import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;

/**
 * An InsertBeforeButton view part.
 *
 * 
 */
public class InsertBeforeButtonVP extends InsertButtonVP
{
    public InsertBeforeButtonVP(Style style, StyledElementView view, 
                                StyledElementViewPart.Role role)
    {
        super(style, view, role);
    }
    
    protected String getInsertParameter()
    {
        return "before";
    }
}
