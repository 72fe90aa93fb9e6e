package com.obdelio.guiutil;

import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * A bar holding a row of {@link RibbonFrame}s.
 * <p>Client property <code>"RibbonFrame.maxSmallButtonsPerColumn"</code>, an
 * Integer, may tell how many small buttons the frames added later stack in a
 * column.
 */
public class Ribbon extends JPanel
{
    public Ribbon()
    {
        super(new FlowLayout(FlowLayout.LEADING, AWTUtil.px(2), 
                             AWTUtil.px(2)));
    }
}
