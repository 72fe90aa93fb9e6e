/*
 * Sets up CycleTabAction by passing true to its constructor.
 */
package com.obdelio.xmleditapp.desktop.file;

public class PrecedingTabAction extends CycleTabAction
{
    public PrecedingTabAction()
    {
        super(true);
    }
}
