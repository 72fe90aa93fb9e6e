/*
 * Command that edits a DocBook assembly relationship in a dialog. prepare stores the relationship
 * element enclosing the selection, or null, in a field that doExecute then reads. doExecute shows
 * RelationshipEditor with a Relationship model read from that element, or with null. If the user
 * confirms, it writes the result back in a single edit. When there was no element, the new
 * relationship goes into the enclosing relationships element, else into the assembly's first one,
 * else into a new one.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.assembly.Instance;
import com.obdelio.assembly.Linking;
import com.obdelio.assembly.Relationship;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.ArrayList;

/**
 * Edits with {@link RelationshipEditor} the relationship containing the selection, or, when
 * there is none, adds a new one to the relationships of the assembly.
 */
public final class EditRelationship extends CommandBase implements Constants
{
    private static final Name RELATIONSHIPS_ELEM = Name.get(Namespace.DOCBOOK, "relationships");
    private static final Name RELATIONSHIP_ELEM = Name.get(Namespace.DOCBOOK, "relationship");
    private static final Name ASSOCIATION_ELEM = Name.get(Namespace.DOCBOOK, "association");
    private static final Name INSTANCE_ELEM = Name.get(Namespace.DOCBOOK, "instance");
    private static final Name TRANSFORMS_ELEM = Name.get(Namespace.DOCBOOK, "transforms");
    private static final Name TYPE_ATTR = Name.get(Namespace.NONE, "type");
    private static final Name LINKEND_ATTR = Name.get(Namespace.NONE, "linkend");
    private static final Name LINKING_ATTR = Name.get(Namespace.NONE, "linking");

    /**
     * Index i matches Linking.values()[i], and update maps back through ordinal(), so this order
     * must match the enum's. For example, "targetonly" is index 2 both ways.
     */
    private static final String[] LINKING_VALUES = {
        "normal", "sourceonly", "targetonly", "none"
    };

    /**
     * Set by prepare and read by doExecute; null means a new relationship is added, and doExecute
     * then stores the element it creates.
     */
    private Element relationship;

    public EditRelationship()
    {
        super(false, true);
    }

    @Override
    public boolean prepare(DocumentView view, String parameter, int x, int y)
    {
        // Cleared first so that an element found by an earlier run is not reused when this run
        // returns false.
        relationship = null;

        Document doc = view.getDocument();
        if (doc == null || !doc.isEditable() || doc.getRootElement() == null) {
            return false;
        }

        Element element = view.getSelectedElement(true);
        // Walks up the ancestors of the selection; the names are interned, so == compares them.
        while (element != null && element.getName() != RELATIONSHIP_ELEM) {
            element = element.getParentElement();
        }
        relationship = element;
        // Returns true even when no relationship encloses the selection; doExecute then adds one.
        return true;
    }

    @Override
    public CommandResult doExecute(DocumentView view, String parameter, int x, int y)
    {
        Component dialogParent = view.getDialogParent();
        if (dialogParent == null) {
            // Without a parent component the dialog cannot be shown.
            return CommandResult.STOPPED;
        }

        Document doc = view.getDocument();
        Element assembly = doc.getRootElement();

        RelationshipEditor editor = new RelationshipEditor(
            dialogParent, Msg.msg((relationship == null)? "ER.addTitle" : "ER.editTitle"));
        Relationship result = editor.editRelationship(
            (relationship == null)? null : toRelationship(relationship), assembly);
        if (result == null) {
            return CommandResult.CANCELED;
        }

        // The insertion and the rewrite of the children are grouped into a single edit.
        doc.beginEdit();
        if (relationship == null) {
            relationship = new Element(RELATIONSHIP_ELEM);
            relationshipsOf(view, assembly).appendChild(relationship);
        }
        update(relationship, result);
        doc.endEdit();

        view.selectNode(relationship);
        return CommandResult.DONE;
    }

    private static Relationship toRelationship(Element element)
    {
        Relationship relationship = new Relationship();
        relationship.type = element.getAttribute(TYPE_ATTR);
        // The association defaults to "" rather than null, and update treats an empty association
        // as none.
        relationship.association = "";

        ArrayList<Instance> instances = new ArrayList<Instance>();
        for (Element child : element.getChildElements()) {
            if (child.getName() == ASSOCIATION_ELEM) {
                // If there are several association children, the last one wins.
                relationship.association = child.getText();
            } else if (child.getName() == INSTANCE_ELEM) {
                // A missing or unknown linking value leaves null, and update then writes no
                // linking attribute.
                Linking linking = null;
                String value = child.getAttribute(LINKING_ATTR);
                for (int i = 0; i < LINKING_VALUES.length; ++i) {
                    if (LINKING_VALUES[i].equals(value)) {
                        linking = Linking.values()[i];
                    }
                }
                instances.add(new Instance(linking, child.getAttribute(LINKEND_ATTR)));
            }
        }
        relationship.instances = instances.toArray(new Instance[instances.size()]);
        return relationship;
    }

    /**
     * Returns the relationships element containing the selection, else the first one of
     * assembly, else a new one added to assembly (before its transforms, if any).
     */
    private static Element relationshipsOf(DocumentView view, Element assembly)
    {
        Element element = view.getSelectedElement(true);
        while (element != null && element.getName() != RELATIONSHIPS_ELEM) {
            element = element.getParentElement();
        }
        if (element != null) {
            return element;
        }

        Element transforms = null;
        // The first relationships child is returned. Otherwise transforms ends up as the last
        // transforms child seen.
        for (Element child : assembly.getChildElements()) {
            if (child.getName() == RELATIONSHIPS_ELEM) {
                return child;
            } else if (child.getName() == TRANSFORMS_ELEM) {
                transforms = child;
            }
        }

        element = new Element(RELATIONSHIPS_ELEM);
        // Per the method's rule, the new element goes before transforms when one exists.
        assembly.insertChild(transforms, element);
        return element;
    }

    /**
     * Replaces the association and the instances of element by those of relationship; its other
     * children (info) and attributes are kept.
     */
    private static void update(Element element, Relationship relationship)
    {
        // Only association and instance children are removed, so other children keep their place
        // before the new ones.
        for (Element child : element.getChildElements()) {
            if (child.getName() == ASSOCIATION_ELEM || child.getName() == INSTANCE_ELEM) {
                element.removeChild(child);
            }
        }

        if (relationship.association.length() > 0) {
            Element association = new Element(ASSOCIATION_ELEM);
            association.appendChild(new Text(relationship.association));
            // The rebuilt order is: kept children, then the association, then the instances in
            // array order.
            element.appendChild(association);
        }

        for (Instance instance : relationship.instances) {
            Element child = new Element(INSTANCE_ELEM);
            child.putAttribute(LINKEND_ATTR, instance.resourceId);
            if (instance.linking != null) {
                // ordinal() indexes LINKING_VALUES, so the enum value at index 1 is written as
                // "sourceonly".
                child.putAttribute(LINKING_ATTR, LINKING_VALUES[instance.linking.ordinal()]);
            }
            element.appendChild(child);
        }
    }
}
