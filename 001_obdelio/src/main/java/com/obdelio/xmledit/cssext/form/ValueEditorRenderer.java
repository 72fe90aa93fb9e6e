/*
 * Shows and edits the string value of an element, or of one of its attributes, through a Swing
 * component hosted in a ValueEditorVP. Subclasses supply the component and convert between it and
 * the string through doCreateComponent, setValue and getValue. configure loads the current value,
 * or the default from DocumentTypeUtil, into the component and picks colors for missing or invalid
 * values. commit writes the component's value back into the document. The commit-needed flag is
 * kept in the component's name, so configure clears it and commit reads it. A focus listener on
 * the created component and all its descendants makes the edited element the selection.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.gadget.ComponentImage;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.ComponentImageBoxRenderer;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.UIManager;

/**
 * Base class for static and editable renderers displaying the string value
 * of an element or of an attribute. 
 *
 * <p>Recognized parameters:
 *
 * <dl>
 *   <dt>missing-color</dt>
 *   <dd>A color that is used when the string value is missing.</dd>
 * 
 *   <dt>missing-background-color</dt>
 *   <dd>A color that is used when the string value is missing.</dd>
 * 
 *   <dt>error-color</dt>
 *   <dd>A color that is used when the string value is invalid.</dd>
 * 
 *   <dt>error-background-color</dt>
 *   <dd>A color that is used when the string value is invalid.</dd>
 * </dl>
 */
public abstract class ValueEditorRenderer implements ComponentImageBoxRenderer {
    /**
     * Identifies the kind of renderer; it takes part in equals and hashCode, so renderers of
     * different kinds are unequal even when their colors match.
     */
    public final String rendererName;

    /**
     * Colors configure uses when the value is absent; a null color falls back to the style's color
     * or to the component's stock color.
     */
    public Color missingForeground;
    public Color missingBackground;

    /**
     * Colors configure uses when the element text is null or setValue rejects the value; null
     * falls back as for the missing colors.
     */
    public Color errorForeground;
    public Color errorBackground;

    /**
     * Class-wide defaults that the constructor copies into each new instance, so changing them
     * affects only renderers created afterwards.
     */
    public static Color defaultMissingForeground = new Color(0x00, 0x80, 0x80);
    public static Color defaultMissingBackground = null;

    public static Color defaultErrorForeground = new Color(0xc0, 0x00, 0x00);
    public static Color defaultErrorBackground = null;

    // -----------------------------------------------------------------
    // Initialization
    // -----------------------------------------------------------------

    protected
    ValueEditorRenderer(String rendererName)
    {
        this.rendererName = rendererName;
        
        missingForeground = defaultMissingForeground;
        missingBackground = defaultMissingBackground;
        errorForeground = defaultErrorForeground;
        errorBackground = defaultErrorBackground;
    }

    /**
     * Reads name/value pairs and overrides the matching color field, resolving each color against
     * the target element. Unknown names are ignored. The first pair whose name is not an
     * identifier stops processing, and colors set by earlier pairs stay in place.
     */
    public void
    setParameters(
        StyleValue[] parameters,
        Style style, 
        StyledViewFactory factory, 
        Element targetElem,
        Name attrName)
    {
        // The parameters are are normalized, i.e. they are a comma-less 
        // sequence of pairs:
        //     param-name-1 param-value-1 param-name-2 param-value-2...
        int n = parameters.length/2;
        // Drops a trailing unpaired entry: with 5 parameters n becomes 2, then 4, so two pairs are
        // read and parameters[i + 1] stays in bounds.
        n *= 2;

        for (int i = 0; i < n; i += 2) {
            StyleValue sv = parameters[i];

            if (sv.type != StyleValue.Type.IDENTIFIER) {
                // Invalid parameters.
                return;
            }

            String name = sv.string;
            sv = parameters[i + 1];

            if ("missing-color".equals(name)) {
                missingForeground = sv.colorValue(targetElem);
            } else if ("missing-background-color".equals(name)) {
                missingBackground = sv.colorValue(targetElem);
            } else if ("error-color".equals(name)) {
                errorForeground = sv.colorValue(targetElem);
            } else if ("error-background-color".equals(name)) {
                errorBackground = sv.colorValue(targetElem);
            } 
        }
    }

    /**
     * XORs the name hash with the hash of each non-null color. These are the same fields
     * sameValueEditorRenderer compares, so equal renderers hash alike.
     */
    public int
    hashCode()
    {
        int hash = rendererName.hashCode();

        if (missingForeground != null) {
            hash ^= missingForeground.hashCode();
        }

        if (missingBackground != null) {
            hash ^= missingBackground.hashCode();
        }

        if (errorForeground != null) {
            hash ^= errorForeground.hashCode();
        }

        if (errorBackground != null) {
            hash ^= errorBackground.hashCode();
        }

        return hash;
    }

    public boolean
    equals(Object obj)
    {
        if (obj == null || !(obj instanceof ValueEditorRenderer)) {
            return false;
        }

        return sameValueEditorRenderer((ValueEditorRenderer) obj);
    }

    /**
     * Compares the name and all four colors, using ObjectUtil.equals because any color may be
     * null; subclasses with extra state can build on this check.
     */
    protected boolean
    sameValueEditorRenderer(ValueEditorRenderer renderer)
    {
        return rendererName.equals(renderer.rendererName) &&
            ObjectUtil.equals(missingForeground, 
                renderer.missingForeground) &&
            ObjectUtil.equals(missingBackground, 
                renderer.missingBackground) &&
            ObjectUtil.equals(errorForeground, 
                renderer.errorForeground) &&
            ObjectUtil.equals(errorBackground, 
                renderer.errorBackground);
    }

    /**
     * Configures the component returned by getTemplate() for this part's current value and colors;
     * unlike createComponent, it attaches no focus listener.
     */
    public Component
    getTemplate(ComponentImage ci)
    {
        // Every ComponentImage given to this renderer is expected to be a ValueEditorVP.
        ValueEditorVP vp = (ValueEditorVP) ci;
        Component comp = getTemplate();
        configure(vp, comp);
        return comp;
    }
    
    /**
     * Builds a new component through the subclass and fills it through configure. It then attaches
     * one focus listener to the component and to every component nested in it.
     */
    public Component
    createComponent(ComponentImage ci)
    {
        ValueEditorVP vp = (ValueEditorVP) ci;
        Component comp = doCreateComponent(vp);
        configure(vp, comp);

        // Ensure that MARK, SELECTED and caret (dot) are inside element.
        final Element e = vp.getElementView().getElement();
        // The part's root is cast to DocumentView so the listener can reach its mark manager and
        // caret.
        final DocumentView docView = (DocumentView) vp.getRoot();

        addFocusAdapter(comp, new FocusAdapter() {
                public void 
                focusGained(FocusEvent ev)
                {
                    // Temporary focus changes, such as focus briefly passing to another window,
                    // leave the selection alone.
                    if (ev.isTemporary()) {
                        return;
                    } 

                    // An element with no document has been detached, so the component no longer
                    // belongs to a live view.
                    if (e.getDocument() == null) {
                        // Obsolete component?
                        return;
                    }

                    MarkManager mm = docView.getMarkManager();

                    if (mm == null) {
                        return;
                    }

                    NodeMark selected = mm.getSelected();

                    // This runs only when the element is not already selected. Between beginMark
                    // and endMark it clears MARK and SELECTED2, marks the element SELECTED and
                    // moves the caret inside it. Refocusing an already selected element therefore
                    // changes nothing.
                    if (selected == null || selected.getNode() != e) {
                        mm.beginMark();

                        mm.remove("SELECTED2");
                        mm.remove("MARK");
                        mm.set("SELECTED", e);

                        docView.ensureDotIsInside(e);

                        mm.endMark();
                    }
                }
            }
        );

        return comp;
    }

    /**
     * Recursively adds the same listener to comp and each descendant, so focus landing on an inner
     * part of a composite component also updates the selection. Children added later get no
     * listener.
     */
    private static final void
    addFocusAdapter(Component comp, FocusAdapter ada)
    {
        comp.addFocusListener(ada);

        if (comp instanceof Container) {
            Container cont = (Container) comp;
            int n = cont.getComponentCount();

            for (int i = 0; i < n; ++i) {
                addFocusAdapter(cont.getComponent(i), ada);
            }
        }
    }

    /**
     * Decides the value state first. An absent attribute counts as missing. For element text, null
     * counts as invalid and an empty string as missing. A missing or null value is replaced by the
     * default value. If setValue rejects a value, the default is tried, unless the default was the
     * value rejected.
     */
    protected void 
    configure(ValueEditorVP vp, Component comp)
    {
        Element e = vp.getElementView().getElement();
        Name attrName = vp.getEditedAttributeName();

        boolean missing = false;
        boolean invalid = false;

        String s;

        if (attrName != null) {
            s = e.getAttribute(attrName);

            if (s == null) {
                missing = true;
            }
        } else {
            s = e.getText();

            if (s == null) {
                invalid = true;
            } else if (s.length() == 0) {
                missing = true;
                s = null;
            }
        }

        boolean usesDefault = false;

        if (s == null) {
            s = DocumentTypeUtil.getDefaultValue(e, attrName);
            usesDefault = true;
        }

        // With no value and no default, setValue receives null and its result is ignored; the
        // missing or invalid flag set above still picks the colors.
        if (s == null) {
            setValue(vp, comp, null);
        } else {
            if (!setValue(vp, comp, s)) {
                invalid = true;

                // If we have not already tried the default value, let's
                // do this.
                if (!usesDefault) {
                    // Example: a subclass that only accepts numbers rejects an attribute holding
                    // "abc". The value is flagged invalid and the component shows the declared
                    // default, or null if none exists.
                    setValue(vp, comp,
                        DocumentTypeUtil.getDefaultValue(e, attrName));
                }
            }
        }

        // The value just loaded matches the document, so no commit is pending until the flag is
        // set to true again.
        setCommitNeeded(vp, comp, false);

        Style style = vp.getStyle();
        
        setFont(vp, comp, style.fontSpec.font);

        Color background = null;
        Color foreground = null;

        // Invalid takes precedence over missing. A null color here falls back to the style's
        // background, and a null background leads setBackground to the component's stock color.
        if (invalid) {
            background = errorBackground;
            foreground = errorForeground;
        } else if (missing) {
            background = missingBackground;
            foreground = missingForeground;
        }

        if (background == null) {
            background = style.backgroundColor;
        }

        setBackground(vp, comp, background);
        // The base setTransparent returns false; an override reports whether the component was
        // made non-opaque.
        boolean nonOpaque = setTransparent(vp, comp, (background == null));

        // The foreground stays null, and so takes the stock color, only for an opaque component
        // that ends up with no background color. Otherwise the style's text color is used.
        if (foreground == null) {
            // Note: always set foreground if component is transparent.
            if (nonOpaque || background != null) {
                foreground = style.color;
            }
        }

        setForeground(vp, comp, foreground);
    }

    /**
     * Returns true unless validation fails, and acts only when the commit-needed flag is set. With
     * showError and a document view, the value is checked through the ElementEditor. A null or
     * refused value beeps, refocuses the component and returns false, leaving the document
     * unchanged. Otherwise a non-null value is written directly into an editable element without
     * those checks, and a null value is dropped.
     */
    public boolean 
    commit(ComponentImage ci, Component comp, boolean showError)
    {
        ValueEditorVP vp = (ValueEditorVP) ci;

        // Returning true when nothing changed lets callers commit every editor without rewriting
        // unchanged values.
        if (!isCommitNeeded(vp, comp)) {
            return true;
        }

        DocumentView docView = (DocumentView) vp.getRoot();

        Element e = vp.getElementView().getElement();
        Name attrName = vp.getEditedAttributeName();

        String value = getValue(vp, comp);

        if (showError && docView != null) {
            boolean invalid = false;
            ElementEditor ee = null;

            if (value == null) {
                invalid = true;
            } else {
                ee = docView.getElementEditor();
                // The editor is pointed at this element before the checks and the write that
                // follow.
                ee.editElement(e);

                if (attrName != null) {
                    if (!ee.canPutAttribute(attrName, value)) {
                        invalid = true;
                    }
                } else {
                    if (!ee.canSetText(value)) {
                        invalid = true;
                    }
                } 
            }
            
            if (invalid) {
                showError(vp, comp);
                return false;
            } 

            if (attrName != null) {
                ee.putAttribute(attrName, value);
            } else {
                ee.setText(value);
            }
        } else if (value != null && e.isEditable()) {
            if (attrName != null) {
                e.putAttribute(attrName, value);
            } else {
                e.forceText(value);
            }
        }

        return true;
    }

    // -----------------------------------------------------------------
    // Template methods
    // -----------------------------------------------------------------
        
    protected abstract Component 
    doCreateComponent(ValueEditorVP vp);

    /**
     * Puts value, which may be null, into the component and returns false if the component cannot
     * hold it; configure then marks the value invalid.
     */
    protected abstract boolean
    setValue(ValueEditorVP vp, Component comp, String value);

    /**
     * Reads the component's content as a document string; null means the input has no valid value,
     * and commit treats it as invalid.
     */
    protected abstract String
    getValue(ValueEditorVP vp, Component comp);

    // -----------------------------------------------------------------
    // ValueEditorRenderer specific methods
    // -----------------------------------------------------------------

    protected void
    setCommitNeeded(ValueEditorVP vp, Component comp, boolean value)
    {
        // The commit-needed flag is stored in the name of the component.
        comp.setName(value ? "true" : "false");
    }

    /**
     * Reads the flag that setCommitNeeded stores as the component's name; any other name,
     * including null, means no commit.
     */
    protected boolean
    isCommitNeeded(ValueEditorVP vp, Component comp)
    {
        return "true".equals(comp.getName());
    }

    /**
     * The default error feedback is a beep plus a focus request, so the rejected input gets focus
     * again.
     */
    protected void
    showError(ValueEditorVP vp, Component comp)
    {
        comp.getToolkit().beep();
        comp.requestFocus();
    }

    protected void
    setFont(ValueEditorVP vp, Component comp, Font value)
    {
        comp.setFont(value);
    }

    protected void
    setForeground(ValueEditorVP vp, Component comp, Color value)
    {
        if (value == null) {
            value = getStockColor(comp, true);
        }

        comp.setForeground(value);
    }

    /**
     * Derives a look-and-feel key from the Swing class name: for javax.swing.JTextField, the text
     * after the last ".J" gives "TextField.foreground". Class names without ".J", or keys with no
     * color in UIManager, fall back to the label colors from MultiLineJLabel.
     */
    protected static final Color
    getStockColor(Component comp, boolean isForeground)
    {
        String colorName = null;

        String className = comp.getClass().getName();
        int lastDot = className.lastIndexOf(".J");

        if (lastDot > 0) {
            colorName = className.substring(lastDot + 2) + 
                (isForeground ? ".foreground" : ".background");
        }

        Color color = null;

        if (colorName != null) {
            color = UIManager.getColor(colorName);
        }

        if (color == null) {
            color = isForeground ?
                MultiLineJLabel.getLabelForeground() :
                MultiLineJLabel.getLabelBackground();
        }

        return color;
    }

    protected void
    setBackground(ValueEditorVP vp, Component comp, Color value)
    {
        if (value == null) {
            value = getStockColor(comp, false);
        }

        comp.setBackground(value);
    }

    /**
     * Hook for subclasses that can paint without a background; value is true when no background
     * color was chosen. The result tells configure whether the component is non-opaque.
     */
    protected boolean
    setTransparent(ValueEditorVP vp, Component comp, boolean value)
    {
        return false;
    }

    // -----------------------------------------------------------------

    /**
     * Removes the edited attribute or clears the text of the element.
     * Returns false (after showing an error) if this is not allowed.
     */
    protected boolean 
    removeValue(ValueEditorVP vp, Component comp)
    {
        Element e = vp.getElementView().getElement();
        Name attrName = vp.getEditedAttributeName();
        DocumentView docView = (DocumentView) vp.getRoot();

        ElementEditor ee = docView.getElementEditor();
        boolean invalid = false;

        ee.editElement(e);

        if (attrName != null) {
            if (!ee.canRemoveAttribute(attrName)) {
                invalid = true;
            }
        } else {
            // Removing text is checked as setting empty text, which is also how it is done below.
            if (!ee.canSetText("")) {
                invalid = true;
            }
        } 
        
        if (invalid) {
            showError(vp, comp);
            return false;
        } 

        if (attrName != null) {
            ee.removeAttribute(attrName);
        } else {
            ee.setText("");
        }

        return true;
    }

    // -----------------------------------------------------------------
    // ComponentImageBoxRenderer implementation
    // -----------------------------------------------------------------

    public int
    getFirstBaseLine(ComponentImageBox image)
    {
        return -1;
    }

    public int
    getLastBaseLine(ComponentImageBox image)
    {
        return -1;
    }

    // -----------------------------------------------------------------

    /**
     * Called by {@link ValueEditorVP} when the
     * current value of the edited attribute has changed.
     */
    public void
    attributeValueChanged(ValueEditorVP vp, Component comp)
    {
        // With no active component the whole part is refreshed. Otherwise the active editor is
        // reloaded in place, which also resets its commit-needed flag and replaces any uncommitted
        // input.
        if (comp == null) {
            vp.refresh();
        } else {
            configure(vp, comp);
        } 
    }

    /**
     * Called by {@link ValueEditorVP} when the
     * current value of the edited element has changed.
     */
    public void
    elementValueChanged(ValueEditorVP vp, Component comp)
    {
        // Handled like attributeValueChanged, for changes to the element's text.
        if (comp == null) {
            vp.refresh();
        } else {
            configure(vp, comp);
        } 
    }
}
