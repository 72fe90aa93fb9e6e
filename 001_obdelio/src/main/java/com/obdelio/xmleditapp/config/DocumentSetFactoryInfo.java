/*
 * Loads and saves an optional DocumentSetFactory, created from a class child element of
 * documentSetFactory, together with its autoCreate flag. load either clears the factory, sets it
 * from the parsed class, or fails. save writes the element back only when a factory is set.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmleditapp.docset.DocumentSetFactory;

import java.util.List;

/**
 * LoadSave for &lt;configuration:documentSetFactory&gt;.
 */
public final class DocumentSetFactoryInfo extends Info
{
    private DocumentSetFactory documentSetFactory;
    /**
     * Defaults to false when the attribute is absent.
     */
    private boolean autoCreate;

    public DocumentSetFactoryInfo()
    {
        this(null, false);
    }

    public DocumentSetFactoryInfo(
        DocumentSetFactory documentSetFactory, boolean autoCreate)
    {
        this.documentSetFactory = documentSetFactory;
        this.autoCreate = autoCreate;
    }

    @Override
    public DocumentSetFactoryInfo copy()
    {
        return new DocumentSetFactoryInfo(getDocumentSetFactory(), autoCreate);
    }

    public DocumentSetFactory getDocumentSetFactory()
    {
        return documentSetFactory;
    }

    public boolean isAutoCreate()
    {
        return autoCreate;
    }

    @Override
    public boolean load(Element elem, LoadContext context, List<LoadError> errors)
    {
        // Read into a local so the field changes only after the factory has parsed.
        boolean autoCreate = elem.getBooleanAttribute(AUTO_CREATE_ATTRIBUTE, false);

        Element child = elem.getChildElement(0);
        // No child element clears the factory, counts as success, and leaves the autoCreate field
        // at its previous value.
        if (child == null) {
            documentSetFactory = null;
            return true;
        }

        if (child.getName() == CLASS_ELEMENT) {
            // <class>

            documentSetFactory = InfoUtil.parseInstance(child,
                true, false, null, DocumentSetFactory.class, errors);
            // A null from parseInstance fails the load with no further error added here;
            // documentSetFactory is already null at that point.
            if (documentSetFactory == null) {
                // error
                return false;
            }
        } else {
            // error
            LoadError.add(errors, elem, "invalidElement", "documentSetFactory");
            return false;
        }

        this.autoCreate = autoCreate;
        return true;
    }

    @Override
    public boolean save(NamespaceToPrefixes nsToPrefixes, Element parentElem)
    {
        // Nothing is written without a factory, so a cleared factory drops out of saved output
        // along with autoCreate.
        if (documentSetFactory == null) {
            return false;
        }

        Element elem = new Element(
            Name.get(Namespace.CONFIGURATION, "documentSetFactory"));
        parentElem.appendChild(elem);

        // Written only when true, since load treats a missing attribute as false.
        if (autoCreate) {
            elem.putAttribute(AUTO_CREATE_ATTRIBUTE, "true");
        }

        InfoUtil.saveInstance(documentSetFactory, elem);
        return true;
    }

    private static final Name AUTO_CREATE_ATTRIBUTE =
        Name.get(Namespace.NONE, "autoCreate");
}
