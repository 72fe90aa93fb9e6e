/*
 * App event of type "drag" whose coordinates can be reset, so DnDSupport reuses one instance per
 * mouse press.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.xmledit.gadget.AppEvent;

public final class DragEvent extends AppEvent 
{
    public DragEvent(Object source, int x, int y)
    {
        super(source, "drag", x, y);
    }

    public void reset(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
