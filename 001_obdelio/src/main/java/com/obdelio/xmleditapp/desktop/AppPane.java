/*
 * Contract for an app part shown as a pane, adding a label, an icon and a help id to the AppPart
 * lifecycle.
 */
package com.obdelio.xmleditapp.desktop;

import javax.swing.Icon;

public interface AppPane extends AppPart
{
    void setLabel(String label);
    String getLabel();

    void setIcon(Icon icon);
    Icon getIcon();

    void setHelpId(String helpId);
    String getHelpId();
}
