package com.obdelio.xmleditapp.linktype;

/**
 * A kind of links and of the anchors they point to (ID/IDREF, href, keyref, ...). A
 * configuration lists the link types of its documents.
 */
public interface LinkType {
    /**
     * Returns the name of this type; {@link Constants#DEFAULT_LINK_TYPE_NAME} for the default
     * one.
     */
    String getName();

    /**
     * Returns true if a link having no URL may point to an anchor anywhere in its document.
     */
    boolean hasGlobalRefs();

    /**
     * Returns true if the parser of this type needs the element type and the structure of the
     * elements it parses.
     */
    boolean needsElementType();

    LinkParser getLinkParser();
}
