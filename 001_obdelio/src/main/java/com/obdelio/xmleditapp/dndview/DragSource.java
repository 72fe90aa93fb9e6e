/*
 * CommandButton whose button view part is a DragSourceVP built from the same style, element view
 * and role instead of the default.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.xmledit.cssext.edit.ButtonBaseVP;
import com.obdelio.xmledit.cssext.edit.CommandButton;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;

public class DragSource extends CommandButton
{
    protected ButtonBaseVP createButton(Style style, StyledElementView view,
        StyledElementViewPart.Role role)
    {
        return new DragSourceVP(style, view, role);
    }
}
