package com.obdelio.xmledit.styled;

import com.obdelio.xmledit.view.ElementView;

/** A styled {@link com.obdelio.xmledit.view.ElementView}. */
public interface ElementViewBase extends ElementView, Styled, StyledView {
    /**
     * Returns true when this view is a custom view.
     */
    public boolean isCustomView();
}
