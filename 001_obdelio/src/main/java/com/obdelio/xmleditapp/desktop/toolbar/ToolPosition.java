/*
 * Four positions a toolbar tool can be given when initTool() is called.
 */
package com.obdelio.xmleditapp.desktop.toolbar;

public enum ToolPosition
{
    START, MIDDLE, END, OTHER
}
