/*
 * Turns a style rule's parameter list into a ValueEditorVP gadget for an element or for one of its
 * attributes. createGadget scans the identifier/value pairs for the "attribute" name and for any
 * identifier not listed by getParameterNames. Finding such an identifier makes the whole list be
 * reread as style properties. The subclass then supplies the renderer through createRenderer, and
 * that renderer is passed through the view factory's sharing before the editor is built. A static
 * flag shared by all factories decides which of two overridable methods builds the editor and
 * whether it is added to the custom view manager.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cssext.StyleValueUtil;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Used to create a ValueEditorVP.
 */
public abstract class ValueEditorFactory
    implements GadgetFactory
{
    /**
     * The flag is read on each createGadget call, so changing it affects only gadgets created
     * afterwards.
     */
    private static boolean registerValueEditor = true;

    /**
     * Specify whether the views (ie, ValueEditorVP's or their derived classes)
     * created henceforth are to be registered to a CustomViewManager (see
     * {@link StyledViewFactory#getCustomViewManager()}) or not.
     * <p>
     * By default (at start-up), registerValueEditor is set to true.
     *
     * @param registerValueEditor true if ValueEditorVP's created henceforth are
     * to be registered to a CustomViewManager, false if ValueEditorVP's created
     * henceforth are NOT to be registered to a CustomViewManager.
     */
    public static final void setValueEditorRegistered(
        boolean registerValueEditor)
    {
        ValueEditorFactory.registerValueEditor = registerValueEditor;
    }

    public static final boolean isValueEditorRegistered()
    {
        return ValueEditorFactory.registerValueEditor;
    }

    public Gadget createGadget(StyledElementView view, 
        StyledElementViewPart.Role role, Style style, StyleValue[] parameters, 
        StyledViewFactory viewFactory)
    {
        Element context = view.getElement();
        
        Name attrName = null;
        
        boolean hasOtherParam = false;
        String[] params = getParameterNames();
        int m = params.length, n = parameters.length;
        
        // Pairs are read with the length rounded down to even. Unlike TextFieldRenderer, a key
        // that is not an identifier here means no gadget is created at all.
        for (int i = 0, j = n/2*2; i < j; i += 2)
        {
            StyleValue p = parameters[i];
            if (p.type != StyleValue.Type.IDENTIFIER) {
                return null;
            }
            String id = p.string;

            if ("attribute".equals(id)) {
                p = parameters[i+1];
                // A value that cannot be resolved to a name means no gadget is created. If
                // "attribute" appears more than once before the scan stops, the last one wins.
                attrName = p.nameValue(context, viewFactory.getStyleSheet());
                if (attrName == null) {
                    return null;
                }
                // Once both the attribute and an unknown parameter have been found, nothing else
                // is needed, so the scan stops. E.g. [attribute, href, foo, 1] sets attrName at i
                // = 0 and stops at i = 2.
                if (hasOtherParam) {
                    break;
                }
            } else if (!hasOtherParam) {
                boolean known = false;
                for (int k = 0; k < m; ++k) {
                    if (id.equals(params[k])) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    hasOtherParam = true;
                    if (attrName != null) {
                        break;
                    }
                }
            }
        }
        
        // Parameters other than the known ones are style properties
        if (hasOtherParam) {
            // The whole list, including the attribute and known pairs, is converted. A null result
            // keeps the original style.
            Style paramStyle = StyleValueUtil.valueListToStyle(
                viewFactory, parameters, style, context);
            if (paramStyle != null) {
                style = viewFactory.shareStyle(paramStyle);
            }
        }

        ValueEditorRenderer renderer = createRenderer(
            parameters, style, viewFactory, context, attrName);
        if (renderer == null) {
            return null;
        }

        // The renderer returned by shareRenderer replaces the one just built. TextFieldRenderer's
        // equals and hashCode, which include columns, decide what counts as the same renderer
        // wherever sharing matches by equality.
        renderer = (ValueEditorRenderer)viewFactory.shareRenderer(renderer);
        
        ValueEditorVP editor;
        
        if (registerValueEditor) {
            editor = createRegisteredValueEditorVP(
                style, view, role, renderer, attrName);
            
            // The registration is keyed by the element and attribute name, or by the element alone
            // when element content is edited.
            if (attrName != null) {
                viewFactory.getCustomViewManager().add(editor, context, 
                    attrName);
            } else {
                viewFactory.getCustomViewManager().add(editor, context);
            }
        } else {
            editor = createValueEditorVP(
                style, view, role, renderer, attrName);
        }
        
        return editor;
    }
    
    /**
     * Identifiers named here are not treated as style properties. ValueEditor returns an empty
     * array.
     */
    protected abstract String[] getParameterNames();

    /**
     * attrName receives the attribute name, or null for element content. Returning null means no
     * gadget is created.
     */
    protected abstract ValueEditorRenderer createRenderer(
        StyleValue[] parameters, Style style, StyledViewFactory viewFactory,
        Element context, Name attrName);

    protected ValueEditorVP createRegisteredValueEditorVP(Style style,
        StyledElementView view, StyledElementViewPart.Role role,
        ValueEditorRenderer renderer, Name attrName)
    {
        return new RegisteredValueEditorVP(style, view, role, renderer,
            attrName);
    }

    protected ValueEditorVP createValueEditorVP(Style style,
        StyledElementView view, StyledElementViewPart.Role role,
        ValueEditorRenderer renderer, Name attrName)
    {
        return new ValueEditorVP(style, view, role, renderer, attrName);
    }
}
