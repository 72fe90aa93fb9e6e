/*
 * Holds new-element creation options as one int bit set, loaded from and saved to the attributes
 * of a newElementContent element. load turns four attributes into bits and stores the value only
 * when addChildElements is valid. save decodes the bits back into the same four attributes.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.List;

/**
 * @exclude
 */
public final class NewElementContentInfo extends Info
{
    /**
     * load sets 0x01 for required attributes, 0x20 for empty attributes and 0x02 for ids, plus
     * 0x04, 0x08, 0x10 and 0x40 for the child-element level. The no-arg constructor's 29 is 0x1d =
     * 0x01 | 0x1c, the value load produces when none of the attributes is present.
     */
    private int createInstanceOptions;

    public static final Name ADD_CHILD_ELEMENTS_ATTRIBUTE =
        Name.get(Namespace.NONE, "addChildElements");

    public static final Name ADD_REQUIRED_ATTRIBUTES_ATTRIBUTE =
        Name.get(Namespace.NONE, "addRequiredAttributes");

    public static final Name EMPTY_ATTRIBUTES_ATTRIBUTE =
        Name.get(Namespace.NONE, "emptyAttributes");

    public static final Name GENERATE_IDS_ATTRIBUTE =
        Name.get(Namespace.NONE, "generateIds");

    // ---

    public NewElementContentInfo()
    {
        // Required attributes, "simplestChoice".
        this(29);
    }

    public NewElementContentInfo(int createInstanceOptions)
    {
        this.createInstanceOptions = createInstanceOptions;
    }

    @Override
    public NewElementContentInfo copy()
    {
        return new NewElementContentInfo(getCreateInstanceOptions());
    }

    public int getCreateInstanceOptions()
    {
        return createInstanceOptions;
    }

    @Override
    public boolean load(Element e, LoadContext ctx, List<LoadError> out)
    {
        // Defaults are required attributes on, empty attributes and ids off, and simplestChoice.
        boolean addRequiredAttributes =
            e.getBooleanAttribute(ADD_REQUIRED_ATTRIBUTES_ATTRIBUTE, true);

        boolean emptyAttributes =
            e.getBooleanAttribute(EMPTY_ATTRIBUTES_ATTRIBUTE, false);

        boolean generateIds =
            e.getBooleanAttribute(GENERATE_IDS_ATTRIBUTE, false);

        String addChildElements =
            e.getTokenAttribute(ADD_CHILD_ELEMENTS_ATTRIBUTE, "simplestChoice");

        int createInstanceOptions = 0;

        if (addRequiredAttributes) {
            createInstanceOptions |= 0x01;

            // emptyAttributes and generateIds only take effect when addRequiredAttributes is true.
            if (emptyAttributes) {
                createInstanceOptions |= 0x20;
            }
            if (generateIds) {
                createInstanceOptions |= 0x02;
            }
        }

        // Each level includes the bits of the levels below it: 0x04 for noChoice, plus 0x08 for
        // firstChoice, plus 0x10 for simplestChoice, plus 0x40 for elementOnlyContentNotEmpty;
        // e.g. 0x5c = 0x40|0x10|0x08|0x04.
        if ("elementOnlyContentNotEmpty".equals(addChildElements)) {
            createInstanceOptions |= 0x5c;
        } else if ("simplestChoice".equals(addChildElements)) {
            createInstanceOptions |= 0x1c;
        } else if ("firstChoice".equals(addChildElements)) {
            createInstanceOptions |= 0x0c;
        } else if ("noChoice".equals(addChildElements)) {
            createInstanceOptions |= 0x04;
        } else {
            // On an invalid value the field keeps its previous value.
            LoadError.add(out, e, "invalidAttribute", "addChildElements");
            return false;
        }

        this.createInstanceOptions = createInstanceOptions;
        return true;
    }

    @Override
    public boolean save(NamespaceToPrefixes prefixes, Element e)
    {
        Element section = new Element(Name.get(Namespace.CONFIGURATION,
                                               "newElementContent"));
        e.appendChild(section);

        boolean addRequiredAttributes =
            (createInstanceOptions & 0x01) != 0;

        boolean emptyAttributes =
            (createInstanceOptions & 0x20) != 0;

        boolean generateIds =
            (createInstanceOptions & 0x02) != 0;

        String addChildElements;

        // Testing the highest level bit first maps each nested value from load back to the same
        // keyword; a value with none of 0x40, 0x10 or 0x08 saves as noChoice.
        if ((createInstanceOptions & 0x40) != 0) {
            addChildElements = "elementOnlyContentNotEmpty";
        } else if ((createInstanceOptions & 0x10) != 0) {
            addChildElements = "simplestChoice";
        } else if ((createInstanceOptions & 0x08) != 0) {
            addChildElements = "firstChoice";
        } else {
            addChildElements = "noChoice";
        }

        // All four attributes are always written, defaults included; emptyAttributes and
        // generateIds are written from their own bits whatever the required-attributes bit is.
        section.putAttribute(ADD_REQUIRED_ATTRIBUTES_ATTRIBUTE, Boolean.toString(addRequiredAttributes));
        section.putAttribute(EMPTY_ATTRIBUTES_ATTRIBUTE, Boolean.toString(emptyAttributes));
        section.putAttribute(GENERATE_IDS_ATTRIBUTE, Boolean.toString(generateIds));
        section.putAttribute(ADD_CHILD_ELEMENTS_ATTRIBUTE, addChildElements);

        return true;
    }
}
