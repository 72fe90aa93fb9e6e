/*
 * Command that sets or removes a list of attributes on the selected element. prepare parses the
 * argument string into name=value pairs, where a bare name means removal, checks each change with
 * the ElementEditor, and caches the element and pairs in fields. doExecute applies the cached
 * changes between beginEdit and endEdit, labels the edit for undo, and clears the cache. doExecute
 * ignores its own arguments and relies on a successful prepare just before it.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.view.DocumentView;

public final class ResizeImage extends CommandBase {
    private Element imageElement;
    /**
     * A reused buffer grown by allocAttributes; only the first attributeCount entries are valid
     * for the current call.
     */
    private Attribute attributes[] = new Attribute[0];
    private int attributeCount;

    public ResizeImage() {
        super(false,
              false);
    }
    
    public boolean prepare(DocumentView view, 
                           String arguments, int x, int y) {
        // The count is reset first so pairs from an earlier prepare are never applied.
        attributeCount = 0;

        imageElement = view.getSelectedElement(false);
        if (imageElement == null) {
            return false;
        }

        if (arguments == null) {
            imageElement = null;
            return false;
        }

        String strings[] = StringUtil.splitArguments(arguments);
        allocAttributes(strings.length);

        boolean hasAttributeValue = false;

        for (String s : strings) {
            String namePart, valuePart;
            int sep = s.indexOf('=');

            // Example: "width=100" gives name width and value "100", and "height" gives removal;
            // "=x" has sep 0 and is passed whole to Name.fromString as a name.
            if (sep > 0) {
                namePart = s.substring(0, sep);
                valuePart = s.substring(sep + 1);
                hasAttributeValue = true;
            } else {
                namePart = s;
                valuePart = null;
            }

            // Any name that does not parse disables the command and clears the cached element.
            Name name = Name.fromString(namePart);
            if (name == null) {
                imageElement = null;
                return false;
            }

            Attribute a = attributes[attributeCount++];
            a.name = name;
            a.value = valuePart; // Even if == null.
        }

        // Example: "width height=200" stays enabled, while "width height" alone is disabled.
        if (!hasAttributeValue) {
            // No attribute to set: command disabled.
            imageElement = null; 
            return false;
        }

        ElementEditor ee = view.getElementEditor();
        ee.editElement(imageElement);

        // Every change must be allowed for the command to be enabled; removing an absent attribute
        // always counts as allowed.
        for (int i = 0; i < attributeCount; i++) {
            Attribute a = attributes[i];

            boolean canAttribute;
            if (a.value == null) {
                // Remove attribute.
                if (ee.hasAttribute(a.name)) {
                    canAttribute = ee.canRemoveAttribute(a.name);
                } else {
                    // Command is always enabled for non-existing attributes.
                    canAttribute = true;
                }
            } else {
                // Add/modify attribute.
                canAttribute = ee.canPutAttribute(a.name, a.value);
            }

            if (!canAttribute) {
                imageElement = null; 
                return false;
            }
        }

        return true;
    }

    /**
     * Grows the buffer only, never shrinking it. Example: with length 2 and needed 3, the two
     * existing Attribute objects are copied and one new one is created.
     */
    private void allocAttributes(int needed) {
        int len = attributes.length;
        
        if (needed > len) {
            Attribute a[] = new Attribute[needed];

            System.arraycopy(attributes, 0, 
                             a, 0, 
                             len);

            for (int i = len; i < needed; i++) {
                a[i] = new Attribute();
            }

            attributes = a;
        }
    }

    public CommandResult doExecute(DocumentView view, 
                                   String arguments, int x, int y) {
        Document doc = view.getDocument();
        
        // Bracketing the changes with beginEdit/endEdit groups them as one edit, which
        // describeUndo then labels.
        doc.beginEdit();

        for (int i = 0; i < attributeCount; i++) {
            Attribute a = attributes[i];

            if (a.value == null) {
                // Changes apply in argument order, so when a name appears twice the later entry
                // wins.
                imageElement.removeAttribute(a.name);
            } else {
                imageElement.putAttribute(a.name, a.value);
            }
        }

        doc.endEdit();

        view.describeUndo(Msg.msg("RI.resizeImage"));
        view.notifyContextChangeListeners();

        // Clears the cached pairs and drops the element reference after the changes are applied.
        attributeCount = 0;
        imageElement = null;
        return CommandResult.DONE;
    }
}
