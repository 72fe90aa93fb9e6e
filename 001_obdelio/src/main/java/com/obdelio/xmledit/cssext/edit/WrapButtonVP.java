/*
 * Menu button part for the wrap command. It takes all its behaviour from ConvertButtonVP and only
 * supplies "wrap" as the command name.
 */
package com.obdelio.xmledit.cssext.edit;

import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;

public class WrapButtonVP extends ConvertButtonVP {
    public WrapButtonVP(Style style, StyledElementView view,
                        StyledElementViewPart.Role role) {
        super(style, view, role);
    }

    @Override
    protected String getCommandName() {
        return "wrap";
    }
}
