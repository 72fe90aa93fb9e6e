package com.obdelio.xmleditapp.dndview;

import com.obdelio.xmledit.cssext.edit.ButtonBaseVP;
import com.obdelio.xmledit.cssext.edit.CommandButton;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;

/**
 * Command button accepting a drop.
 * When something is dropped on it, the associated command is executed.
 *
 * @see DropEvent
 */
public class DropSite extends CommandButton 
{
    /**
     * Factory hook so this button is a DropSiteVP, which handles DropEvent by running the
     * associated command.
     */
    protected ButtonBaseVP createButton(Style style, StyledElementView elementView,
        StyledElementViewPart.Role role)
    {
        return new DropSiteVP(style, elementView, role);
    }
}
