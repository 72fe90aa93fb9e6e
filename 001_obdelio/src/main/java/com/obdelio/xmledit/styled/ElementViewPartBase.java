package com.obdelio.xmledit.styled;

import com.obdelio.xmledit.view.ElementViewPart;

/** A styled {@link com.obdelio.xmledit.view.ElementViewPart}. */
public interface ElementViewPartBase extends ElementViewPart, Styleable {}
