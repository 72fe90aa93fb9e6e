/*
 * Shows either one attribute's value or an element's text inside a custom part of a web view, and
 * pushes that value to the client as a "valueChanged" call. The static add builds the part,
 * attaches it to the customizable view and registers it with the custom view manager, for the
 * attribute when a name is given and for the element otherwise. Being added and attribute changes
 * both go through elementValueChanged. That method reads the value and state with getValueAndState
 * and queues an UPDATE_CUSTOM_PART event keyed by the part's id.
 */
package com.obdelio.xmleditsrv.webview;

import com.grack.nanojson.JsonArray;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.cssext.form.ValueFormatter;
import com.obdelio.xmledit.styled.CustomViewManager;

public final class ValueEditorCP extends WebCustomPart
    implements CustomViewManager.AttributeValueEditor,
    CustomViewManager.ElementValueEditor
{
    /**
     * @param attributeName may be {@code null}.
     */
    public static ValueEditorCP add(Name attributeName,
                                    WebCustomizableView customizableView, 
                                    WebCustomViewManager customViewManager)
    {
        ValueEditorCP cp = new ValueEditorCP(
            attributeName, customizableView.getElement(), customViewManager);

        customizableView.addCustomPart(cp);
        // A null attributeName selects the overload that registers the part for the element itself
        // rather than for one attribute.
        if (attributeName != null) {
            customViewManager.add(cp, cp.ownerElement, attributeName);
        } else {
            customViewManager.add(cp, cp.ownerElement);
        }

        return cp;
    }

    private final Name attributeName;
    private ValueFormatter valueFormatter;

    public ValueEditorCP(Name attributeName, Element element,
                         WebCustomViewManager customViewManager)
    {
        super(element, customViewManager);
        this.attributeName = attributeName;
    }

    public void setValueFormatter(ValueFormatter f)
    {
        valueFormatter = f;
    }

    public ValueFormatter getValueFormatter()
    {
        return valueFormatter;
    }

    //--------------------------------------------------------------
    // Usual methods.
    //--------------------------------------------------------------

    public void customViewAdded()
    {
        // Sends the current value as soon as the part is attached, so the client never starts
        // without one.
        elementValueChanged();
    }

    public void commitChanges()
    {
    }

    //--------------------------------------------------------------
    // AttributeValueEditor
    //--------------------------------------------------------------

    public void attributeValueChanged(DocumentEvent[] events)
    {
        elementValueChanged();
    }

    //--------------------------------------------------------------
    // ElementValueEditor
    //--------------------------------------------------------------

    public void elementValueChanged()
    {
        // The payload is ["valueChanged", value, state], and the value may be null.
        JsonArray invoke = new JsonArray();
        invoke.add("valueChanged");
        // The returned array is shared and rewritten on each call, so both entries are copied into
        // the payload right away.
        Object[] details = getValueAndState();
        invoke.add(details[0]);
        invoke.add(details[1]);

        customViewManager.addDocumentViewEvent(
            DocumentViewEvent.ChangeType.UPDATE_CUSTOM_PART,
            "id", id,
            "invoke", invoke);
    }

    //--------------------------------------------------------------

    // Return value: two element array containing <value, state>.
    // state: 0 = present, 1 = empty or attribute absent, 2 = no text.
    private final Object[] valueAndState = new Object[2];

    /**
     * Always returns the same array instance, so callers must read or copy it before the next
     * call.
     */
    public Object[] getValueAndState()
    {
        boolean absent = false;
        boolean stdAbsent = false;
        String value;

        // A missing attribute gives state 1. For text, null gives state 2, while empty text gives
        // state 1 and is nulled so that the default value applies.
        if (attributeName != null) {
            value = ownerElement.getAttribute(attributeName);
            if (value == null) {
                stdAbsent = true;
            }
        } else {
            value = ownerElement.getText();
            if (value == null) {
                absent = true;
            } else if (value.length() == 0) {
                stdAbsent = true;
                value = null;
            }
        }

        if (value == null) {
            // Falls back to the document type's default. In element mode attributeName is null
            // here.
            value = DocumentTypeUtil.getDefaultValue(ownerElement, attributeName);
        }

        // The formatter is only applied to a non-null value and is skipped when none is set.
        if (value != null && valueFormatter != null) {
            value = valueFormatter.formatValue(value);
        }

        valueAndState[0] = value;
        // Absent wins over stdAbsent. For example, empty text ends as state 1 with the default
        // value, and text "42" ends as state 0.
        valueAndState[1] = (absent? 2 :
                            stdAbsent? 1 : 0);

        return valueAndState;
    }
}
