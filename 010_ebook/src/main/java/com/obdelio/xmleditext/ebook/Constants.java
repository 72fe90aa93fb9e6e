/*
 * Holds the qualified names shared by the ebook code. These are the ebook namespace and its
 * element names, the unprefixed attributes pagename and samepage, and the XHTML elements and
 * attributes used in pages. Classes implement the interface to refer to the names unqualified.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * EbookStyleSheetExtension implements this interface, so these constants are visible there without
 * a prefix.
 */
interface Constants
{
    // Set of element and attribute names used in ebook XML format.

    public static final Namespace EBOOK_NS =
        Namespace.get("http://www.obdelio.com/schema/ebook");

	// Names in the ebook namespace.

    public static final Name BOOK_ELEM = Name.get(EBOOK_NS, "book");
    public static final Name PART_ELEM = Name.get(EBOOK_NS, "part");
    public static final Name APPENDICES_ELEM = Name.get(EBOOK_NS, "appendices");
    public static final Name CHAPTER_ELEM = Name.get(EBOOK_NS, "chapter");
    public static final Name APPENDIX_ELEM = Name.get(EBOOK_NS, "appendix");
    public static final Name SECTION_ELEM = Name.get(EBOOK_NS, "section");

    /**
     * Elements for the parts that surround the main body of a book.
     */
    public static final Name FRONTMATTER_ELEM =
        Name.get(EBOOK_NS, "frontmatter");
    public static final Name BACKMATTER_ELEM = Name.get(EBOOK_NS, "backmatter");
    public static final Name TOC_ELEM = Name.get(EBOOK_NS, "toc");

    /**
     * Elements for lists and the index.
     */
    public static final Name LOT_ELEM = Name.get(EBOOK_NS, "lot");
    public static final Name LOF_ELEM = Name.get(EBOOK_NS, "lof");
    public static final Name LOE_ELEM = Name.get(EBOOK_NS, "loe");
    public static final Name LOX_ELEM = Name.get(EBOOK_NS, "lox");
    public static final Name INDEX_ELEM = Name.get(EBOOK_NS, "index");
    /**
     * EBOOK_HEAD_ELEM and EBOOK_TITLE_ELEM are the pair hasTitle looks for as first child
     * elements.
     */
    public static final Name HEADCOMMON_ELEM = Name.get(EBOOK_NS, "headcommon");
    public static final Name EBOOK_HEAD_ELEM = Name.get(EBOOK_NS, "head");
    public static final Name EBOOK_TITLE_ELEM = Name.get(EBOOK_NS, "title");

    /**
     * Attributes in no namespace, read by the page icons in the style sheet extension.
     */
    public static final Name PAGENAME_ATTR = Name.get(Namespace.NONE, "pagename");
    public static final Name SAMEPAGE_ATTR = Name.get(Namespace.NONE, "samepage");

	// XHTML names.

    public static final Name DIV_ELEM = Name.get(Namespace.XHTML, "div");
    public static final Name A_ELEM = Name.get(Namespace.XHTML, "a");
    public static final Name SPAN_ELEM = Name.get(Namespace.XHTML, "span");

    /**
     * Reuses the names predefined by Name rather than creating new ones.
     */
    public static final Name CLASS_ATTR = Name.CLASS;
    public static final Name HREF_ATTR = Name.get(Namespace.NONE, "href");
    public static final Name ID_ATTR = Name.ID;
}
