package com.obdelio.xmleditapp.cmd.table;

import java.awt.Color;

/**
 * The formatting properties of table elements (rows, cells) edited by a
 * {@link FormatTableBase} command.
 */
public class TableFormat
{
    /** Background color property, see {@link #propertySet}. */
    public static final int BACKGROUND_COLOR = 0x800;

    /** The properties which are edited: a combination of the above flags. */
    public int propertySet;

    /** Null: no background color. */
    public Color backgroundColor;
}
