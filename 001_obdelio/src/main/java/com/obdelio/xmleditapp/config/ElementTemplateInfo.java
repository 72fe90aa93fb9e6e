/*
 * Loads and saves named element templates. Each template is a copied element plus an optional
 * parent XPath, a selectable setting and, for dynamic templates, the namespace prefixes captured
 * where it was declared. Each elementTemplate element passed to load adds a template to the
 * ElementTemplates collection, or removes templates of that name when it has no child element, so
 * repeated loads accumulate. translate can replace template titles from a translation map. save
 * writes every template as its own elementTemplate element, sorted by element name and then title.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplate.Selectable;
import com.obdelio.xmledit.edit.ElementTemplates;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * LoadSave for &lt;configuration:elementTemplate&gt;.
 */
public final class ElementTemplateInfo extends Info
{
    private ElementTemplates elementTemplates;

    public ElementTemplateInfo()
    {
        this(new ElementTemplates());
    }

    public ElementTemplateInfo(ElementTemplates elementTemplates)
    {
        this.elementTemplates = elementTemplates;
    }

    @Override
    public ElementTemplateInfo copy()
    {
        // The collection is copied with ElementTemplates.copy, since load changes it in place
        // through put and removeAll.
        return new ElementTemplateInfo(getElementTemplates().copy());
    }

    public ElementTemplates getElementTemplates()
    {
        return elementTemplates;
    }

    @Override
    public boolean load(Element elem, LoadContext context, List<LoadError> errors)
    {
        // The name becomes the template's title and must be a non-empty NMTOKEN.
        String name = elem.getNmtokenAttribute(NAME_ATTRIBUTE, null);
        if (name == null || name.length() == 0) {
            // error
            LoadError.add(errors, elem, "missingOrInvalidAttribute", NAME_ATTRIBUTE.localPart);
            return false;
        }

        XPath parentXPath = null;

        String str = elem.getAttribute(PARENT_ATTRIBUTE);
        // parent is optional; when present it is passed to XPath.fromString untrimmed, and a null
        // result fails the load.
        if (str != null) {
            parentXPath = XPath.fromString(str, elem);
            if (parentXPath == null) {
                // error
                LoadError.add(errors, elem, "invalidAttribute", PARENT_ATTRIBUTE.localPart);
                return false;
            }
        }

        Selectable selectable;

        // A missing attribute defaults to true; only the exact strings override, false and true
        // are accepted.
        str = elem.getTokenAttribute(SELECTABLE_ATTRIBUTE, "true");
        if ("override".equals(str)) {
            selectable = Selectable.OVERRIDE;
        } else if ("false".equals(str)) {
            selectable = Selectable.FALSE;
        } else if ("true".equals(str)) {
            selectable = Selectable.TRUE;
        } else {
            // error
            LoadError.add(errors, elem, "invalidAttribute", SELECTABLE_ATTRIBUTE.localPart);
            return false;
        }

        CapturedPrefixes prefixToNamespace = null;

        // Prefix mappings are captured only for dynamic templates; otherwise prefixToNamespace
        // stays null, which save checks when deciding whether to write dynamic.
        boolean isDynamic = elem.getBooleanAttribute(DYNAMIC_ATTRIBUTE, false);
        if (isDynamic) {
            prefixToNamespace = CapturedPrefixes.capture(elem);
        }

        Element copy;

        Element child = elem.getChildElement(0);            
        // An elementTemplate without a child element adds nothing and removes any templates
        // already loaded under this name.
        if (child == null) {
            elementTemplates.removeAll(name);
        } else {            
            // Only the first child element is used as the template body.
            copy = InfoUtil.copyTemplateElement(child);

            ElementTemplate elementTemplate = new ElementTemplate(name, copy,
                parentXPath, selectable, prefixToNamespace);
            elementTemplates.put(elementTemplate);
        }

        return true;
    }
    
    @Override
    public void translate(Map<String, String> translations)
    {
        // With no templates there is nothing to rename.
        if (elementTemplates.size() == 0) {
            return;
        }

        ElementTemplates translated = new ElementTemplates();

        for (ElementTemplate template : elementTemplates.getAll()) {
            String translation = translations.get(template.getTitle());
            // Translations are looked up by title and used only if they are valid NMTOKENs, the
            // same rule load applies to names; e.g. a translation containing a space leaves the
            // template under its old title.
            if (translation != null && XMLText.isNmtoken(translation)) {
                translated.put(new ElementTemplate(translation, 
                  template.getElement(), template.getParentXPath(), 
                  template.getSelectable(), template.getPrefixToNamespace()));
            } else {
                translated.put(template);
            }
        }
        
        // The rebuilt collection replaces the old one rather than modifying it.
        elementTemplates = translated;
    }

    /**
     * Orders templates by element name, then by title when both share the same Name instance.
     */
    public static final class CompareTemplateByNameAndTitle implements
        Comparator<ElementTemplate> 
    {
        @Override
        public int compare(ElementTemplate n1, ElementTemplate n2) 
        {
            Name e1 = n1.getElementName();
            Name e2 = n2.getElementName();

            // Titles are compared only when the element names are identical by ==; otherwise
            // Name.compareTo decides.
            if (e1 == e2) {
                String s1 = n1.getTitle();
                String s2 = n2.getTitle();
                return s1.compareTo(s2);
            }
                
            return e1.compareTo(e2);
        }
    } 
    
    public static final CompareTemplateByNameAndTitle compareTemplateByNameAndTitle =
        new CompareTemplateByNameAndTitle();  
    
    @Override
    public boolean save(NamespaceToPrefixes nsToPrefixes, Element parent)
    {
        if (elementTemplates.size() == 0) {
            return false;
        }
        
        ElementTemplate[] all = elementTemplates.getAll();
        // Sorting makes the saved order depend on element name and title rather than on the order
        // getAll returns.
        if (all.length > 1) {
            Arrays.sort(all, compareTemplateByNameAndTitle);
        }

        for (ElementTemplate elementTemplate : all) {
            Element elem = new Element(
                Name.get(Namespace.CONFIGURATION, "elementTemplate"));
            parent.appendChild(elem);

            Element copy = elementTemplate.copyElement();
            elem.appendChild(copy);
            // The name attribute carries the title, which load reads back as the template name.
            elem.putAttribute(NAME_ATTRIBUTE, elementTemplate.getTitle());

            Selectable selectable = elementTemplate.getSelectable();
            // TRUE is omitted because load uses it as the default; other values are written with
            // toString, which must yield override or false for load to read them back.
            if (selectable != Selectable.TRUE) {
                elem.putAttribute(SELECTABLE_ATTRIBUTE, selectable.toString());
            }

            XPath parentXPath = elementTemplate.getParentXPath();
            if (parentXPath != null) {
                elem.putAttribute(PARENT_ATTRIBUTE,
                    parentXPath.toString(nsToPrefixes));
            }

            // dynamic is written whenever prefixes were captured, mirroring load, which captures
            // them again from the saved element.
            if (elementTemplate.getPrefixToNamespace() != null) {
                elem.putAttribute(DYNAMIC_ATTRIBUTE, "true");
            }
        }

        return true;
    }

    public static final Name PARENT_ATTRIBUTE =
        Name.get(Namespace.NONE, "parent");

    public static final Name SELECTABLE_ATTRIBUTE =
        Name.get(Namespace.NONE, "selectable");

    public static final Name DYNAMIC_ATTRIBUTE =
        Name.get(Namespace.NONE, "dynamic");
}
