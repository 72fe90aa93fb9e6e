package com.obdelio.xmledit.styled;

/**
 * Supplies a Style, with vertical margins that can be computed separately.
 */
public interface Styled
{
    public Style getStyle();

    // Overrides the top and bottom margins returned by Style.
    public boolean hasDynamicVerticalMargins();

    public int getMarginTop();
    public int getMarginBottom();
}
