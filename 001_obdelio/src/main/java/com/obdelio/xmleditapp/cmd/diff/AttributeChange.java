package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

/**
 * Represents an added, a deleted or a modified attribute.
 */
public final class AttributeChange extends Change
{
    public final Name attributeName;
    
    /** Null if the attribute was added. */
    public final String originalValue;
    
    /** Null if the attribute was deleted. */
    public final String revisedValue;
    
    /**
     * Diff.attributeDiff builds these with at least one value set, and with differing values when
     * both are set.
     */
    public AttributeChange(Name attributeName, 
                           Element originalElement, String originalValue,
                           Element revisedElement, String revisedValue)
    {
        super(originalElement, revisedElement);
        
        this.attributeName = attributeName;
        this.originalValue = originalValue;
        this.revisedValue = revisedValue;
    }
}
