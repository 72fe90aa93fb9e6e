package com.obdelio.xmledit.view;

import java.awt.Color;

/**
	Settings of a highlight.
*/
public abstract class HighlightSettings
{
    /**
     * Public and mutable; null until assigned.
     */
    public Color color;
}
