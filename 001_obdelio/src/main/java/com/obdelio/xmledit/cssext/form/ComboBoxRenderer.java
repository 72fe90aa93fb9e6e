/*
 * Renders a non-editable combo box of ListItems derived from the style parameters. setValue
 * selects the item whose value equals the given text. If none matches, it appends a NotAListItem
 * marker holding the raw text (or "-" for null), so the value still shows, and it removes that
 * marker on the next call. A "settingValue" client property shields the item listener during
 * setValue, so only user selections commit.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public final class ComboBoxRenderer extends ValueEditorRenderer {
    /**
     * Never null after setParameters: it is empty when the parameters yield no items.
     */
    public ListItem[] items = new ListItem[0];

    private JComboBox<ListItem> template = null;

    /**
     * Marks an entry made for a value outside items; setValue finds it with instanceof at the end
     * of the model.
     */
    private static class NotAListItem extends ListItem {
        public NotAListItem(String label, String value) {
            super(label, value);
        }
    }

    public ComboBoxRenderer() {
        super("combo-box");
    }

    public void setParameters(
	    StyleValue[] parameters, Style style, StyledViewFactory svf,
	    Element element, Name name) {
	super.setParameters(parameters, style, svf, element, name);

	items = FormUtil.parametersToItems(
	    parameters, style, svf, element, name);
	if(items == null) {
	    items = new ListItem[0]; // Sanity.
	}
    }
    
    /**
     * XOR of the item hashes ignores order, but equal renderers have the same items and so still
     * get equal hashes.
     */
    public int hashCode() {
        int h = super.hashCode();

        for(ListItem item : items) {
            h ^= item.hashCode();
        }

        return h;
    }

    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof ComboBoxRenderer)) {
            return false;
        }

        return sameComboBoxRenderer((ComboBoxRenderer) obj);
    }

    /**
     * Equal only when the base comparison passes and the item arrays match element by element, in
     * order.
     */
    protected boolean sameComboBoxRenderer(ComboBoxRenderer other) {
        if(!sameValueEditorRenderer(other)) {
            return false;
        }

        int n = items.length;
        if(n != other.items.length) {
            return false;
        }

        for(int i = 0; i < n; ++i) {
            if(!items[i].equals(other.items[i])) {
                return false;
            }
        }

        return true;
    }

    public Component getTemplate() {
        if(template == null) {
            template = createComboBox();
        }

        return template;
    }

    private JComboBox<ListItem> createComboBox() {
        // DefaultComboBoxModel copies the array into its own storage, so markers added to one
        // combo's model never change items or other combos.
        JComboBox<ListItem> combo = new JComboBox<>(new DefaultComboBoxModel(items));

        combo.setEditable(false);

        return combo;
    }

    protected Component doCreateComponent(final ValueEditorVP vep) {
        final JComboBox combo = createComboBox();

        combo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent event) {
                    // Ignores events fired while setValue changes the selection, and all
                    // DESELECTED events, so each user choice commits once.
                    if(!Boolean.TRUE.equals(
			   combo.getClientProperty("settingValue")) &&
		       event.getStateChange() == ItemEvent.SELECTED) {
                        setCommitNeeded(vep, combo, true);
                        commit(vep, combo, true);
                    }
                }
            });

        combo.putClientProperty("settingValue", Boolean.FALSE);

        return combo;
    }

    protected boolean setValue(ValueEditorVP vep, Component c, String value) {
        JComboBox combo = (JComboBox) c;

        boolean isValid = false;

        // With no items the model is left alone and false is returned.
        if(items.length > 0) {
            combo.putClientProperty("settingValue", Boolean.TRUE);
            DefaultComboBoxModel model = (DefaultComboBoxModel) combo.
                getModel();

            // Remove old NotAListItem, if any.
            int i = model.getSize() - 1;
            ListItem item = (ListItem) model.getElementAt(i);

            if(item instanceof NotAListItem) {
                model.removeElementAt(i);
            } else {
                // Keep. Last one is a normal item.
            }

            // Search item corresponding to value.
            // Default: first item.
            item = items[0];

            if(value != null) {
                for(i = 0; i < items.length; ++i) {
                    if(value.equals(items[i].value)) { 
                        item = items[i];
                        isValid = true;
                        break;
                    }
                }
            } else {
                // value == null. Default: first item.
                // Invalid.
            }

            // After a marker is added the method reports true, so with a non-empty list any value,
            // even null, counts as valid.
            if(!isValid) {
                // Create a NotAListItem from an invalid value.
                if(value != null) {
                    item = new NotAListItem(value, value);
                } else {
                    // A null value gets label "-" and a null value, so getValue then returns null.
                    item = new NotAListItem("-", null);
                }

                model.addElement(item);

                isValid = true;
            } else {
                // Normal item found.
            }

            combo.setSelectedItem(item);
            // Cleared only after setSelectedItem, so selection events fired by it are still
            // suppressed.
            combo.putClientProperty("settingValue", Boolean.FALSE);
        } else {
            // items.length == 0
            // Keep isValid = false.
        }

        return isValid;
    }

    protected String getValue(ValueEditorVP vep, Component c) {
        JComboBox combo = (JComboBox) c;

        // Returns null when nothing is selected or when the null-value marker is selected.
        ListItem item = (ListItem) combo.getSelectedItem();
        return item == null ? null : item.value;
    }

    protected void showError(ValueEditorVP vep, Component c) {
        super.showError(vep, c);

        configure(vep, c);
    }

    /**
     * Baseline comes from FormUtil; the last baseline returns the same value as the first.
     */
    public int getFirstBaseLine(ComponentImageBox cib) {
        return FormUtil.getBaseLine((ValueEditorVP) cib);
    }

    public int getLastBaseLine(ComponentImageBox cib) {
        return getFirstBaseLine(cib);
    }
}
