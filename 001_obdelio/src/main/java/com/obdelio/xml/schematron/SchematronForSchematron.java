package com.obdelio.xml.schematron;

import com.obdelio.xml.rng.validate.RNGSchemaLoader;
import com.obdelio.xml.validate.SubDocumentType;

import java.net.URL;
import java.util.Arrays;

/**
 * The grammar of ISO Schematron schemas (a RELAX NG schema), used to check and edit them.
 */
public final class SchematronForSchematron
{
    private SchematronForSchematron() {}

    private static SubDocumentType grammar;

    /**
     * Returns the grammar shared by all the callers.
     */
    public static synchronized SubDocumentType getGrammar()
    {
        if (grammar == null) {
            grammar = doGetGrammar();
        }
        return grammar;
    }

    /**
     * Loads a new copy of the grammar.
     */
    public static SubDocumentType doGetGrammar()
    {
        URL url = SchematronForSchematron.class.getResource("schematron.rnc");
        RNGSchemaLoader loader = new RNGSchemaLoader();
        SubDocumentType grammar = loader.load(url, true, "UTF-8");
        if (grammar == null) {
            throw new IllegalStateException(Msg.msg("cannotLoadGrammar",
                Arrays.toString(loader.getLoadErrors())));
        }
        return grammar;
    }
}
