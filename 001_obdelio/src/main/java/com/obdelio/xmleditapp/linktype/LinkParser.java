package com.obdelio.xmleditapp.linktype;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;

/**
 * Finds the links and anchors that an element holds.
 */
public interface LinkParser {
    /**
     * Adds to refs a (URL, ref) pair per link of elem, to ids the name of each anchor of elem
     * and to errors a message per invalid value. A null list turns off that kind of result.
     * Returns a combination of {@link Constants#LINK}, {@link Constants#ANCHOR} and
     * {@link Constants#ERROR} telling what was found; 0 if nothing.
     *
     * @param type element type of elem; null unless the link type needs it
     * @param struct structure of elem; null unless the link type needs it
     */
    int parseLink(Element elem, ElementType type, Structure struct,
                  RefList refs, StringList ids, StringList errors);
}
