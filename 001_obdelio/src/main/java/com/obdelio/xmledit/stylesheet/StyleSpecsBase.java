package com.obdelio.xmledit.stylesheet;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;

/**
 * Base class for StyleSpecs which only style elements: text, comments and
 * processing instructions are given no properties.
 */
public abstract class StyleSpecsBase implements StyleSpecs
{
    public boolean findStyleSpec(Text text, StyleSpec spec)
    {
        return false;
    }

    public boolean findStyleSpec(Comment comment, StyleSpec spec)
    {
        return false;
    }

    public boolean findStyleSpec(ProcessingInstruction pi, StyleSpec spec)
    {
        return false;
    }
}
