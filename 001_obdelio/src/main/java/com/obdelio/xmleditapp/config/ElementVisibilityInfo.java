package com.obdelio.xmleditapp.config;

import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmledit.cmd.edit.ElementVisibility;
import com.obdelio.xmledit.cmd.edit.NamedItemVisibility;

import java.util.List;

/**
 * LoadSave for &lt;configuration:elementVisibility&gt;.
 */
public final class ElementVisibilityInfo extends NamedItemVisibilityInfo
{
    public ElementVisibilityInfo()
    {
        this(null);
    }

    public ElementVisibilityInfo(ElementVisibility elementVisibility)
    {
        super(elementVisibility);
    }

    @Override
    public ElementVisibilityInfo copy()
    {
        // Passes the current ElementVisibility itself, not a copy of it.
        return new ElementVisibilityInfo((ElementVisibility)namedItemVisibility);
    }

    public ElementVisibility getElementVisibility()
    {
        return (ElementVisibility)namedItemVisibility;
    }

    /**
     * Apply current ElementVisibility to specified Document as follows: Search
     * the mutable copy associated with pref. If not found, create a fresh
     * copy, associate it with pref and load it from pref.
     * Does nothing if no ElementVisibility has been configured.
     *
     * @param doc            Document to which the ElementVisibility is
     *                       applied.
     * @param preferencesKey Preferences key used by a freshly created copy.
     * @param pref           Preferences from which a freshly created copy
     *                       is loaded.
     */
    public void setElementVisibility(Document doc, String preferencesKey, 
        Preferences pref)
    {
        // Lookup and creation happen under one lock. Each Preferences therefore gets exactly one
        // mutable copy, created and loaded once even with concurrent callers.
        synchronized (mutableCopies) {
            if (namedItemVisibility == null) {
                return;
            }
            
            ElementVisibility elementVisibility = 
                (ElementVisibility)mutableCopies.get(pref);
            if (elementVisibility == null) {
                // The configured ElementVisibility is never mutated; preference changes go into
                // this copy.
                elementVisibility = (ElementVisibility)namedItemVisibility.copy();
                mutableCopies.put(pref, elementVisibility);

                // preferencesKey affects only a new copy. A copy already mapped to pref keeps the
                // key it was created with.
                elementVisibility.setPreferencesKey(preferencesKey);
                elementVisibility.loadFromPreferences(pref);
            }

            ElementVisibility.setElementVisibility(doc, elementVisibility);
        }
    }

    @Override
    public boolean load(Element elem, LoadContext context, List<LoadError> errors)
    {
        // Shares its load and save logic with the superclass, passing the elements attribute.
        return load(elem, ELEMENTS_ATTRIBUTE, context, errors);
    }

    @Override
    protected NamedItemVisibility createContainer(NamedItemVisibility.Category[] categories)
    {
        return new ElementVisibility(categories);
    }

    @Override
    public boolean save(NamespaceToPrefixes nsToPrefixes, Element parent)
    {
        return save(Name.get(Namespace.CONFIGURATION, "elementVisibility"),
                    ELEMENTS_ATTRIBUTE,
                    nsToPrefixes, parent);
    }

    public static final Name ELEMENTS_ATTRIBUTE =
        Name.get(Namespace.NONE, "elements");
}
