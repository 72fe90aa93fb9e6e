/*
 * Renders and edits an attribute value as a toggle button that maps a checked or unchecked state
 * to configured strings. setParameters reads the label, the values for each state and two flags
 * from name/value pairs. These same fields take part in equals and hashCode. Each editor component
 * gets its own button and action listener, which commits the value for the new state or removes
 * the attribute. setValue does the reverse, mapping an attribute string back to a state and
 * reporting whether it matched.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

public class CheckBoxRenderer extends ValueEditorRenderer
{
    public String label = null;
    public String uncheckedValue = null;
    public String checkedValue = null;
    public boolean allowEmptyCheckedValue = false;
    public boolean removeValue = false;

    public CheckBoxRenderer()
    {
        // Passes the editor type name to the base renderer; the protected constructor lets
        // subclasses supply their own type.
        super("check-box");
    }

    protected CheckBoxRenderer(String type)
    {
        super(type);
    }

    //-------------------------------------------------------------------------------
    
    public void setParameters(StyleValue[] params,
        Style style, StyledViewFactory styledViewFactory,
        Element element, Name attrName)
    {
        super.setParameters(
            params, style, styledViewFactory, element, attrName);

        // An odd trailing value is dropped, e.g. 7 params give 3 pairs.
        int numParams = (params.length/2)*2;

        for (int i = 0; i < numParams; i += 2)
        {
            StyleValue param = params[i];

            if (param.type != StyleValue.Type.IDENTIFIER)
            {
                // Parsing stops at the first non-identifier name; pairs read before it keep their
                // values, and the rest are left at their defaults.
                return;
            }

            String name = param.string;
            StyleValue value = params[i + 1];
                
            // Names not matched here are ignored by this loop.
            if ("label".equals(name))
            {
                label = value.stringValue(element);
            }
            else if ("unchecked-value".equals(name))
            {
                uncheckedValue = value.stringValue(element);
            }
            else if ("checked-value".equals(name))
            {
                checkedValue = value.stringValue(element);
            }
            else if ("allow-empty-checked-value".equals(name))
            {
                allowEmptyCheckedValue = value.booleanValue(element, false);
            }
            else if ("remove-value".equals(name))
            {
                removeValue = value.booleanValue(element, false);
            }
        }
    }
    
    //-------------------------------------------------------------------------------

    public int hashCode()
    {
        // Mixes in the same fields that sameCheckBoxRenderer compares, so equal renderers get
        // equal hashes.
        int hc = super.hashCode();
        
        if (label != null) { hc ^= label.hashCode(); }
        if (uncheckedValue != null) { hc ^= uncheckedValue.hashCode(); }
        if (checkedValue != null) { hc ^= checkedValue.hashCode(); }

        hc ^= (allowEmptyCheckedValue ? 1 : 0);
        hc ^= (removeValue ? 1 : 0);

        return hc;
    }

    public boolean equals(Object o)
    {
        if (o != null && o instanceof CheckBoxRenderer)
        {
            return sameCheckBoxRenderer((CheckBoxRenderer) o);
        }

        return false;
    }

    protected boolean sameCheckBoxRenderer(CheckBoxRenderer renderer)
    {
        // The base renderer's fields are compared before the check-box fields.
        if (!sameValueEditorRenderer(renderer))
        {
            return false;
        }

        return
            ObjectUtil.equals(label, renderer.label) &&
            ObjectUtil.equals(uncheckedValue, renderer.uncheckedValue) &&
            ObjectUtil.equals(checkedValue, renderer.checkedValue) &&
            allowEmptyCheckedValue == renderer.allowEmptyCheckedValue &&
            removeValue == renderer.removeValue;
    }

    //-------------------------------------------------------------------------------
    // ValueEditorRenderer
    //-------------------------------------------------------------------------------

    protected JToggleButton template = null;

    public Component getTemplate()
    {
        // Built once per renderer on first use and reused; it is separate from the buttons handed
        // to editors.
        if (template == null)
        {
            template = createToggleButton();
        }

        return template;
    }

    protected static final Insets NO_MARGIN = new Insets(0, 0, 0, 0);

    protected JToggleButton createToggleButton()
    {
        JToggleButton toggleButton;

        // Without a label, the box is centered and has no margin so it fits tightly in its cell.
        if (label == null)
        {
            toggleButton = doCreateToggleButton(null);
            toggleButton.setHorizontalAlignment(SwingConstants.CENTER);
            toggleButton.setMargin(NO_MARGIN);
        }
        else
        {
            toggleButton = doCreateToggleButton(label);
        }

        return toggleButton;
    }

    /**
     * Subclasses can override this to return a different kind of toggle button; this version
     * always returns a JCheckBox.
     */
    protected JToggleButton doCreateToggleButton(String text)
    {
        JToggleButton toggleButton;

        if (text == null)
        {
            toggleButton = new JCheckBox();
        }
        else
        {
            toggleButton = new JCheckBox(text);
        }

        return toggleButton;
    }

    protected Component doCreateComponent(ValueEditorVP vp)
    {
        // Each editor gets a fresh button, never the shared template, so listeners are not shared.
        JToggleButton toggleButton = createToggleButton();

        ActionListener onToggleState = createOnToggleState(vp, toggleButton);
        toggleButton.addActionListener(onToggleState);
        
        return toggleButton;
    }

    protected ActionListener createOnToggleState(ValueEditorVP vp, 
        JToggleButton toggleButton)
    {
        return new OnToggleState(vp, toggleButton);
    }

    protected class OnToggleState implements ActionListener
    {
        public final ValueEditorVP editor;
        public final JToggleButton toggleButton;

        public OnToggleState(ValueEditorVP editor, JToggleButton toggleButton)
        {
            this.editor = editor;
            this.toggleButton = toggleButton;
        }

        public void actionPerformed(ActionEvent ev)
        {
            boolean checked = toggleButton.isSelected();

            // A new state with a configured value is committed at once. A new state without one
            // removes the attribute if remove-value is set, and otherwise does nothing. For
            // example, with checked-value yes, no unchecked-value and remove-value true, checking
            // writes yes and unchecking removes the attribute.
            if ((checked && checkedValue != null) ||
                (!checked && uncheckedValue != null))
            {
                setCommitNeeded(editor, toggleButton, true);
                commit(editor, toggleButton, true/*immediate*/);
            }
            else if (removeValue && (checked && checkedValue == null || 
                                     !checked && uncheckedValue == null))
            {
                removeValue(editor, toggleButton);
            }
        }
    }

    /**
     * Null or unmatched values leave the box unchecked and return false. checked-value is tested
     * first, so if both values are equal the box becomes checked. With allow-empty-checked-value,
     * an empty string counts as checked even when unchecked-value is empty.
     */
    protected boolean setValue(ValueEditorVP parent, Component component, String value)
    {
        boolean checked = false;
        boolean valid = false;

        if (value != null)
        {
            if (value.equals(checkedValue) || 
                allowEmptyCheckedValue && value.length() == 0)
            {
                checked = true;
                valid = true;
            }
            else if (value.equals(uncheckedValue))
            {
                checked = false;
                valid = true;
            }
        }

        ((JToggleButton) component).setSelected(checked);

        return valid;
    }

    protected String getValue(ValueEditorVP parent, Component component)
    {
        boolean checked = ((JToggleButton) component).isSelected();
        // Returns null when no value is configured for the current state.
        return checked ? checkedValue : uncheckedValue;
    }

    protected boolean setTransparent(ValueEditorVP parent, Component component, 
        boolean transparent)
    {
        ((JToggleButton) component).setContentAreaFilled(!transparent);
        return transparent;
    }

    protected void showError(ValueEditorVP parent, Component component)
    {
        super.showError(parent, component); 
        
        // Revert value (don't forget this!).
        configure(parent, component);
    }

    public int getFirstBaseLine(ComponentImageBox gadget)
    {
        // The baseline comes from FormUtil, and getLastBaseLine returns the same value.
        return FormUtil.getBaseLine((ValueEditorVP) gadget);
    }

    public int getLastBaseLine(ComponentImageBox gadget)
    {
        return getFirstBaseLine(gadget);
    }
}
