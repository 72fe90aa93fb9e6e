package com.obdelio.xml.rng.validate;

import java.net.URL;

/**
 * The grammar of RELAX NG schemas in XML syntax, used to check and edit them.
 */
public final class RNGSchemaForRNGSchema
{
    private RNGSchemaForRNGSchema() {}

    private static RNGSchema instance;

    /**
     * Returns the grammar shared by all the callers.
     */
    public static synchronized RNGSchema getInstance()
    {
        if (instance == null) {
            instance = doGetInstance();
        }
        return instance;
    }

    /**
     * Loads a new copy of the grammar.
     */
    public static RNGSchema doGetInstance()
    {
        URL url = RNGSchemaForRNGSchema.class.getResource("relaxng.rnc");
        RNGSchemaLoader loader = new RNGSchemaLoader();
        RNGSchema schema = loader.load(url, true, "UTF-8");
        if (schema == null) {
            throw new IllegalStateException(Msg.msg("cannotLoadSchema",
                                                    java.util.Arrays.toString(loader.getLoadErrors())));
        }
        return schema;
    }
}
