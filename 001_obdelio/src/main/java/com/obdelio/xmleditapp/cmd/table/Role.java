package com.obdelio.xmleditapp.cmd.table;

/**
 * The role of a row (or of a group of rows) in a table.
 */
public enum Role
{
    HEADER,
    BODY,
    FOOTER
}
