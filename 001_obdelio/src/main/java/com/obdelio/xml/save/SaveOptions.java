package com.obdelio.xml.save;

import com.obdelio.xml.sxpath.XPath;

/**
 * The options used to save a document. The public fields are read by {@link SaveDocument}.
 */
public final class SaveOptions
{
    /**
     * The default options.
     */
    public static final SaveOptions INSTANCE = new SaveOptions();

    /**
     * Encodes an indent used only for documents having an actual document type: -2 - indent.
     */
    public static int INDENT(int indent)
    {
        return -2 - indent;
    }

    /**
     * Encoding of the saved file. "ORIGINAL_ENCODING" reuses the one the document was loaded with.
     */
    public String encoding = "ORIGINAL_ENCODING";

    /**
     * &gt;= 0: indent always. -1: never indent. Other negative values: indent by (-2 - indent)
     * only documents having an actual document type.
     */
    public int indent = -4;

    /**
     * Maximum line length of the elements containing text mixed with child elements.
     */
    public int maxLineLength = 78;

    /**
     * Add open lines between the child elements of element-only content.
     */
    public boolean addOpenLines = true;

    /**
     * Favor the interoperability with HTML, as the XHTML spec recommends.
     */
    public boolean favorInteroperability = false;

    /**
     * Save the characters not supported by the encoding as entity references, when the document
     * declares one, rather than as numeric references.
     */
    public boolean saveCharsAsEntityRefs = true;

    /**
     * Characters always saved as entity (or numeric) references. May be null.
     */
    public CharRange[] charsSavedAsEntityRefs = null;

    /**
     * Elements whose text is saved as CDATA sections. May be null.
     */
    public XPath[] cdataSectionElements = null;

    /**
     * Reuse the prefixes declared in the original document.
     */
    public boolean useOriginalPrefixes = true;

    /**
     * Reuse the default namespace declared in the original document.
     */
    public boolean useDefaultNamespace = true;

    /**
     * Declare the prefix preferences on the root element. TRUE, FALSE or null for: only when the
     * document has prefix preferences.
     */
    public Boolean predeclarePrefixPreferences = null;

    /**
     * Omit the XML declaration. TRUE, FALSE or null for: only when the loaded document had none.
     */
    public Boolean omitXMLDeclaration = Boolean.FALSE;

    /**
     * "1.0", "1.1" or "ORIGINAL_VERSION".
     */
    public String xmlVersion = "ORIGINAL_VERSION";

    /**
     * "yes", "no", "ORIGINAL_STANDALONE" or null: no standalone pseudo-attribute.
     */
    public String standalone = null;

    /**
     * Save references to entities and XIncludes rather than the included nodes.
     */
    public boolean preserveInclusions = true;

    /**
     * When inclusions are flattened, do not save an ID already saved once.
     */
    public boolean filterDuplicateIDs = false;

    public SaveOptions()
    {
    }
}
