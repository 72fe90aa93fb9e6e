/*
 * App part that carries a help id.
 */
package com.obdelio.xmleditapp.desktop;

public interface AppTool extends AppPart
{
    void setHelpId(String helpId);
    String getHelpId();
}
