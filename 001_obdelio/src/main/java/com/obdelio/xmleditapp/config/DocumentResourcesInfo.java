/*
 * Reads and writes the list of resource selectors held under a documentResources configuration
 * element. load walks the element's children in order. It turns each resource child into a
 * ResourceXPath built from its path and optional kind attributes, and each selector child into an
 * instance parsed from its first class child via getSelector. The list replaces the stored array
 * only when every child parses and at least one selector was found. save writes the array back in
 * the same order, using the resource form for ResourceXPath entries and the selector form for any
 * other ResourceSelector.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.save.ResourceSelector;
import com.obdelio.xml.save.ResourceXPath;
import com.obdelio.xml.sxpath.XPath;

import java.util.ArrayList;
import java.util.List;

/**
 * LoadSave for &lt;configuration:documentResources&gt;.
 */
public final class DocumentResourcesInfo extends Info
{
    /**
     * The no-argument constructor starts with an empty array, and load assigns a new non-empty
     * array only when it succeeds.
     */
    private ResourceSelector[] resourceSelectors;

    public DocumentResourcesInfo()
    {
        this(new ResourceSelector[0]);
    }

    public DocumentResourcesInfo(ResourceSelector[] resourceSelectors)
    {
        this.resourceSelectors = resourceSelectors;
    }

    @Override
    public DocumentResourcesInfo copy()
    {
        // The copy references the same selector array rather than a duplicate of it.
        return new DocumentResourcesInfo(getResourceSelectors());
    }

    public ResourceSelector[] getResourceSelectors()
    {
        return resourceSelectors;
    }

    @Override
    public boolean load(Element elem, LoadContext context, List<LoadError> errors)
    {
        ArrayList<ResourceSelector> xpaths = new ArrayList<ResourceSelector>();

        Node child = elem.getFirstChild();
        // Text, comments and other non-element children are skipped; any child element that is
        // neither resource nor selector fails the whole load.
        while(child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element e = (Element) child;
                Name name = e.getName();

                // Names are compared with ==, so this branch matches only when the element's Name
                // is the same instance as the constant.
                if (name == RESOURCE_ELEMENT) {
                    XPath xpath = null;
                    String str;

                    str = e.getAttribute(PATH_ATTRIBUTE);
                    // The path is trimmed first, so a blank path counts as missing; a null from
                    // XPath.fromString is reported the same way.
                    if (str != null && (str=str.trim()).length() > 0) {
                        xpath = XPath.fromString(str, e);
                    }

                    if (xpath == null) {
                        // error
                        LoadError.add(errors, e, "missingOrInvalidAttribute", PATH_ATTRIBUTE.localPart);
                        // Returning early leaves resourceSelectors unchanged, so a failed load
                        // keeps the previous list.
                        return false;
                    }

                    String kind = null;
                    // kind is optional; when absent the ResourceXPath gets a null kind, and when
                    // present a null from getNmtokenAttribute fails the load.
                    if (e.hasAttribute(KIND_ATTRIBUTE)) {
                        kind = e.getNmtokenAttribute(KIND_ATTRIBUTE, null);
                        if (kind == null) {
                            // error
                            LoadError.add(errors, e, "invalidAttribute", KIND_ATTRIBUTE.localPart);
                            return false;
                        }
                    }

                    xpaths.add(new ResourceXPath(kind, xpath));
                } else if (name == SELECTOR_ELEMENT) {
                    ResourceSelector selector = getSelector(e, errors);
                    // No error is added here, because getSelector either added one itself or got
                    // null from parseInstance.
                    if (selector == null) {
                        // error
                        return false;
                    }

                    xpaths.add(selector);
                } else {
                    // error
                    LoadError.add(errors, e, "unknownElement", name.localPart);
                    return false;
                }
            }

            child = child.getNextSibling();
        }

        int n = xpaths.size();
        // An element with no resource or selector children, e.g. an empty documentResources, is
        // rejected.
        if (n == 0) {
            // error
            LoadError.add(errors, elem, "invalidElement", "documentResources");
            return false;
        }

        resourceSelectors = new ResourceSelector[n];
        xpaths.toArray(resourceSelectors);
        return true;
    }

    private static final ResourceSelector getSelector(
        Element elem, List<LoadError> errors)
    {
        ResourceSelector selector = null;

        // Only the first child element is examined; later child elements are ignored.
        Element child = elem.getChildElement(0);
        if (child != null && child.getName() == CLASS_ELEMENT) {
            selector = InfoUtil.parseInstance(child, false, false, null,
                ResourceSelector.class, errors);
            // A null from parseInstance returns without adding a further error.
            if (selector == null) {
                // error
                return null;
            }
        }

        // Reached with null when there is no child element or the first one is not a class
        // element.
        if (selector == null) {
            // error
            LoadError.add(errors, elem, "invalidElement", "selector");
            return null;
        }

        return selector;
    }

    @Override
    public boolean save(NamespaceToPrefixes nsToPrefixes, Element elem)
    {
        // With an empty array nothing is appended and false is returned.
        if (resourceSelectors.length == 0) {
            return false;
        }

        Element fromElem = new Element
            (Name.get(Namespace.CONFIGURATION, "documentResources"));
        elem.appendChild(fromElem);

        for (int i=0; i < resourceSelectors.length; ++i) {
            ResourceSelector selector = resourceSelectors[i];
            Element e;

            if (selector instanceof ResourceXPath) {
                ResourceXPath xs = (ResourceXPath) selector;
                e = new Element(RESOURCE_ELEMENT);
                // kind is written only when non-null, matching load, which leaves it null when the
                // attribute is absent.
                if (xs.kind != null) {
                    e.putAttribute(KIND_ATTRIBUTE, xs.kind);
                }
                e.putAttribute(PATH_ATTRIBUTE, xs.xpath.toString(nsToPrefixes));
            } else {
                e = new Element(SELECTOR_ELEMENT);
                // A selector that is not a ResourceXPath is saved through InfoUtil.saveInstance
                // inside a selector element, the form getSelector reads back.
                InfoUtil.saveInstance(selector, e);
            }

            fromElem.appendChild(e);
        }

        return true;
    }

    public static final Name RESOURCE_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "resource");

    public static final Name SELECTOR_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "selector");

    public static final Name PATH_ATTRIBUTE =
        Name.get(Namespace.NONE, "path");

    public static final Name KIND_ATTRIBUTE =
        Name.get(Namespace.NONE, "kind");
}
