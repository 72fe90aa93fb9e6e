/*
 * Lets a view receive its style, display parameters and inline flag, plus a custom-view flag;
 * WebElementView keeps these for its ElementViewBase getters.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.ViewParameters;

public interface WebStyledView
{

    public void initStyledView(Style style, ViewParameters params,
                               boolean isInline);

    public void setCustomView(boolean yesno);
}
