package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.load.WXSLoaderImpl;

import java.net.URL;
import java.util.Iterator;

/**
 * The schema for W3C XML Schema documents, compiled from the XMLSchema.xsd resource beside this
 * class.
 */
public final class WXSchemaForWXSchema extends WXSchema {
    private static WXSchemaForWXSchema instance;
    private static boolean loading;

    private WXSchemaForWXSchema()
    {
        super(Namespace.XSD);
    }

    /**
     * The shared instance; null if the schema cannot be loaded, or while it is being loaded.
     */
    public static synchronized WXSchemaForWXSchema getInstance()
    {
        if (instance == null && !loading)
            instance = doGetInstance();
        return instance;
    }

    /**
     * Loads a new instance; null if the schema cannot be loaded.
     */
    public static synchronized WXSchemaForWXSchema doGetInstance()
    {
        URL url = WXSchemaForWXSchema.class.getResource("XMLSchema.xsd");
        if (url == null || loading)
            return null;

        loading = true;
        try {
            WXSLoaderImpl loader = new WXSLoaderImpl();
            Schema loaded = loader.loadSubDocumentType(url);
            if (loaded == null)
                return null;

            WXSchemaForWXSchema schema = new WXSchemaForWXSchema();
            for (Iterator<ElementDeclaration> i = loaded.getElementDeclarations(); i.hasNext();)
                schema.addElementDeclaration(i.next());
            for (Iterator<AttributeDeclaration> i = loaded.getAttributeDeclarations();
                 i.hasNext();)
                schema.addAttributeDeclaration(i.next());
            for (Iterator<Type> i = loaded.getTypes(); i.hasNext();)
                schema.addType(i.next());
            for (Iterator<Notation> i = loaded.getNotations(); i.hasNext();)
                schema.addNotation(i.next());
            schema.setDeclaredPrefixes(loaded.getSchemaDeclaredPrefixes());
            schema.setURLs(new URL[] { url });
            return schema;
        } catch (Exception e) {
            return null;
        } finally {
            loading = false;
        }
    }
}
