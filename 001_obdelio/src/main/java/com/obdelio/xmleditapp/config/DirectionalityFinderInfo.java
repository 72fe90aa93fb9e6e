/*
 * Reads and writes one configuration entry that names the class of a DirectionalityFinder. load
 * takes the element's first child element, which must be the class element, and builds an instance
 * from it with InfoUtil.parseInstance. save writes a directionalityFinder element under the parent
 * and has InfoUtil.saveInstance fill it in.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmledit.edit.DirectionalityFinder;

import java.util.List;

/**
 * LoadSave for &lt;configuration:directionalityFinder&gt;: a class element, optionally
 * followed by property elements, giving the object which finds the text direction of the
 * nodes of a document.
 */
public final class DirectionalityFinderInfo extends Info
{
    /**
     * Null until a load succeeds or a finder is passed to the constructor; save writes nothing
     * while it is null.
     */
    private DirectionalityFinder directionalityFinder;

    public DirectionalityFinderInfo()
    {
        this(null);
    }

    public DirectionalityFinderInfo(DirectionalityFinder directionalityFinder)
    {
        this.directionalityFinder = directionalityFinder;
    }

    @Override
    public DirectionalityFinderInfo copy()
    {
        // The copy refers to the same finder instance; nothing is duplicated.
        return new DirectionalityFinderInfo(directionalityFinder);
    }

    /**
     * May be null.
     */
    public DirectionalityFinder getDirectionalityFinder()
    {
        return directionalityFinder;
    }

    @Override
    public boolean load(Element element, LoadContext context, List<LoadError> errors)
    {
        // Only child element 0 is checked: if it is missing or has another name, invalidElement is
        // reported and loading stops.
        Element child = element.getChildElement(0);
        if (child == null || child.getName() != CLASS_ELEMENT) {
            LoadError.add(errors, element, "invalidElement", "directionalityFinder");
            return false;
        }

        DirectionalityFinder finder = InfoUtil.parseInstance(child, true, false, null,
                                                             DirectionalityFinder.class, errors);
        // A failed parse returns false and keeps any finder set by an earlier load or by the
        // constructor.
        if (finder == null) {
            return false;
        }

        directionalityFinder = finder;
        return true;
    }

    @Override
    public boolean save(NamespaceToPrefixes n2p, Element parent)
    {
        // False tells the caller that no element was appended.
        if (directionalityFinder == null) {
            return false;
        }

        Element e = new Element(Name.get(Namespace.CONFIGURATION, "directionalityFinder"));
        parent.appendChild(e);
        InfoUtil.saveInstance(directionalityFinder, e);
        return true;
    }
}
