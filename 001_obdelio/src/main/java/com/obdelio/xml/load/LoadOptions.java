package com.obdelio.xml.load;

/**
 * The bits of the options passed to {@link LoadDocument#load} and {@link DocumentLoader#setOptions}.
 */
public interface LoadOptions
{
    /**
     * Comments and processing instructions are not kept.
     */
    int DISCARD_COMMENTS_AND_PIS = 0x1;

    /**
     * Each element keeps its line and column in Constants.LINE_COLUMN_PROPERTY.
     */
    int LINE_COLUMN = 0x2;

    /**
     * References to parsed entities are kept as {@link EntityRef} inclusions and XInclude (and
     * the other schemes of Constants.XINCLUSION_SCHEMES_PROPERTY) is processed.
     */
    int INCLUSIONS = 0x100;

    /**
     * A document which has no schema gets an AutoDocumentType.
     */
    int ADD_AUTO_DOCUMENT_TYPE = 0x200;

    /**
     * White space found in element-only content is removed, even without a schema.
     */
    int GUESS_IGNORABLE_SPACE = 0x800;

    /**
     * The errors and warnings of the load are not reported (e.g. by the listeners of the
     * {@link DocumentCache}).
     */
    int QUIET = 0x1000;
}
