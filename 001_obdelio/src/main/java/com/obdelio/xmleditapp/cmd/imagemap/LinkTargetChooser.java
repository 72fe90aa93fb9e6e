package com.obdelio.xmleditapp.cmd.imagemap;

import java.awt.Component;

/**
 * Lets the user choose the target of the link of an image map area.
 */
public interface LinkTargetChooser
{
    /**
     * Returns the chosen link target; null if the user canceled.
     *
     * @param linkValue the current link target; may be null
     */
    String chooseLinkTarget(Component parent, String linkValue);
}
