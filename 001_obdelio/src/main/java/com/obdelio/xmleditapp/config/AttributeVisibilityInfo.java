/*
 * Holds one configured AttributeVisibility, which the base class's generic load and save read from
 * and write to an attributeVisibility element using the attributes attribute. It also gives each
 * Preferences object its own mutable copy of that visibility, which is then applied to documents.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmledit.cmd.attribute.AttributeVisibility;
import com.obdelio.xmledit.cmd.edit.NamedItemVisibility;

import java.util.List;

/**
 * LoadSave for &lt;configuration:attributeVisibility&gt;.
 */
public final class AttributeVisibilityInfo extends NamedItemVisibilityInfo
{
    public AttributeVisibilityInfo()
    {
        this(null);
    }

    public AttributeVisibilityInfo(AttributeVisibility attributeVisibility)
    {
        super(attributeVisibility);
    }

    @Override
    public AttributeVisibilityInfo copy()
    {
        // The copy shares the same configured AttributeVisibility. Only the per-preferences copies
        // are made fresh, in setAttributeVisibility.
        return new AttributeVisibilityInfo((AttributeVisibility) namedItemVisibility);
    }

    public AttributeVisibility getAttributeVisibility()
    {
        return (AttributeVisibility) namedItemVisibility;
    }

    /**
     * Applies the AttributeVisibility to doc: the mutable copy associated with pref, created,
     * keyed by preferencesKey and loaded from pref the first time. Does nothing if no
     * AttributeVisibility has been configured.
     */
    public void setAttributeVisibility(Document doc, String preferencesKey,
                                       Preferences pref)
    {
        // The lock on mutableCopies covers both the lookup and the insertion, so two threads using
        // the same pref cannot each create a copy.
        synchronized (mutableCopies) {
            if (namedItemVisibility == null) {
                return;
            }

            AttributeVisibility attributeVisibility =
                (AttributeVisibility) mutableCopies.get(pref);
            // preferencesKey is used only when the copy is first made. A later call with the same
            // pref and a different key reuses the first copy unchanged.
            if (attributeVisibility == null) {
                attributeVisibility = (AttributeVisibility) namedItemVisibility.copy();
                mutableCopies.put(pref, attributeVisibility);

                attributeVisibility.setPreferencesKey(preferencesKey);
                attributeVisibility.loadFromPreferences(pref);
            }

            AttributeVisibility.setAttributeVisibility(doc, attributeVisibility);
        }
    }

    @Override
    public boolean load(Element elem, LoadContext context, List<LoadError> errors)
    {
        return load(elem, ATTRIBUTES_ATTRIBUTE, context, errors);
    }

    @Override
    protected NamedItemVisibility createContainer(NamedItemVisibility.Category[] categories)
    {
        return new AttributeVisibility(categories);
    }

    @Override
    public boolean save(NamespaceToPrefixes nsToPrefixes, Element parent)
    {
        return save(Name.get(Namespace.CONFIGURATION, "attributeVisibility"),
                    ATTRIBUTES_ATTRIBUTE, nsToPrefixes, parent);
    }

    public static final Name ATTRIBUTES_ATTRIBUTE =
        Name.get(Namespace.NONE, "attributes");
}
