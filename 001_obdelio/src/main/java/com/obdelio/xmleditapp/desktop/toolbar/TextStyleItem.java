/*
 * Holds a text style with the icon, label and tool tip that present it.
 */
package com.obdelio.xmleditapp.desktop.toolbar;

import com.obdelio.xmleditapp.cmd.edit.ToggleTextStyle;

import javax.swing.Icon;

final class TextStyleItem
{
    public ToggleTextStyle.TextStyle textStyle;
    public Icon icon;
    public String label;
    public String toolTip;
}
