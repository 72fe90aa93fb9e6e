package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Element;

/**
 * Represents an attribute or a content change.
 */
public abstract class Change 
{
    /** Original element. */
    public final Element originalElement;
    
    /** Revised element. */
    public final Element revisedElement;
    
    /**
     * Diff always passes a pair of elements matched by serial number.
     */
    protected Change(Element originalElement, Element revisedElement)
    {
        this.originalElement = originalElement;
        this.revisedElement = revisedElement;
    }
}
