/*
 * Adds to Styled a way to replace the element's Style.
 */
package com.obdelio.xmledit.styled;

public interface Styleable extends Styled
{
    public void setStyle(Style s);
}
