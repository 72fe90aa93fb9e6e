package com.obdelio.xmledit.stylesheet;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;

/**
 * A source of style specifications for the nodes of a document: a
 * {@link StyleSheet} or the intrinsic styles of an extension.
 * Each findStyleSpec method puts the properties it specifies for the node
 * into the StyleSpec(s) it is given, on top of those already there.
 */
public interface StyleSpecs
{
    /**
     * specs[0] receives the style of element itself, specs[1] that of its
     * <code>:before</code> pseudo-element and specs[2] that of its
     * <code>:after</code> pseudo-element.
     *
     * @return bit mask: bit 0 (1) set if specs[0] was given properties,
     * bit 1 (2) for specs[1], bit 2 (4) for specs[2]
     */
    int findStyleSpec(Element element, StyleSpec[] specs);

    /**
     * @return true if spec was given properties
     */
    boolean findStyleSpec(Text text, StyleSpec spec);

    boolean findStyleSpec(Comment comment, StyleSpec spec);

    boolean findStyleSpec(ProcessingInstruction pi, StyleSpec spec);
}
