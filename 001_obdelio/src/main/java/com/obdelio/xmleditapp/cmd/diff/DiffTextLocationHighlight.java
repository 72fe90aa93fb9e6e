/*
 * Adapts Bookmark to "R" diff marks that sit at a single text location. DiffHighlightFactory
 * builds it with SETTINGS_R, so its color matches the "R" node highlights, and it reports itself
 * as printable.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.Bookmark;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TextLocationHighlight;

import java.awt.Color;

/**
 * A highlight that shows a single text location.
 * It is drawn below the text.
 */
class DiffTextLocationHighlight extends Bookmark implements MarkConstants
{
    /**
     * Only the color is set, so every other setting keeps the values inherited from
     * TextLocationHighlight.Settings.
     */
    public static class Settings extends TextLocationHighlight.Settings
    {
        public Settings(Color color)
        {
            this.color = color;
        }
    }
    
    public static final Settings SETTINGS_R = new Settings(COLOR_R);
    
    public DiffTextLocationHighlight(DocumentView docView, 
        TextLocation mark, Settings settings) 
    {
        super(docView, mark, settings, true);
    }
    
    public boolean isPrintable()
    {
        return true;
    }
    
    public boolean isAboveText() 
    {
	return false;
    }
}
