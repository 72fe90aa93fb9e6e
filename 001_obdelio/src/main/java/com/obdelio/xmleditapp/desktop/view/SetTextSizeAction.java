/*
 * Asks the active XML editor to change its text size by the stored amount; it does nothing, and
 * stays disabled, while no XML editor is active.
 */
package com.obdelio.xmleditapp.desktop.view;

import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.Editor;

/**
 Changes the text size of the active XML editor.
*/
public final class SetTextSizeAction extends AppAction
{
    // From smallest to largest.
    public static final int SMALLER =  -1;
    public static final int NORMAL = 0;
    public static final int LARGER =   1;

    /**
     * Starts at 0 (NORMAL) until setTextSize() is called, and the setter accepts any int.
     */
    private int textSize;

    public SetTextSizeAction()
    {
    	// empty.
    }

    public void setTextSize(int textSize)
    {
        this.textSize = textSize;
    }

    public int getTextSize()
    {
        return textSize;
    }

    public void doIt()
    {
        Editor ed = app.getActiveXMLEditor();
        if (ed == null) {
            return;
        }

        ed.changeTextSize(textSize, 2);
    }

    public void updateEnabled()
    {
        Editor ed = app.getActiveXMLEditor();
        setEnabled(ed != null);
    }
}
