package com.obdelio.xmledit.cssext;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;

/**
 * Helpers for the components which a ComponentFactory creates to render an element.
 */
public final class ComponentUtil
{
    private ComponentUtil()
    {
    }

    /**
     * Gives component the font, color and background color of style. A transparent component
     * is made non-opaque and gets no background color; an opaque one keeps its stock background
     * when style has none.
     */
    public static void applyStyle(Component component, boolean transparent, Style style)
    {
        component.setFont(style.fontSpec.font);

        if (style.color != null) {
            component.setForeground(style.color);
        }

        if (transparent) {
            if (component instanceof JComponent) {
                ((JComponent) component).setOpaque(false);
            }
        } else {
            Color background = style.backgroundColor;
            if (background != null) {
                component.setBackground(background);
            }
        }
    }

    /**
     * When component (or one of its descendants) gains the focus, element becomes the selected
     * node of the document view of viewFactory, as for the other form controls.
     */
    public static void addFocusGainedListener(Component component, final Element element,
                                              StyledViewFactory viewFactory)
    {
        final DocumentView docView = viewFactory.getDocumentView();

        addFocusListener(component, new FocusAdapter() {
            public void focusGained(FocusEvent event) {
                if (event.isTemporary() || element.getDocument() == null) {
                    return;
                }

                MarkManager mm = docView.getMarkManager();
                if (mm == null) {
                    return;
                }

                NodeMark selected = mm.getSelected();
                if (selected == null || selected.getNode() != element) {
                    mm.beginMark();
                    mm.remove("SELECTED2");
                    mm.remove("MARK");
                    mm.set("SELECTED", element);
                    docView.ensureDotIsInside(element);
                    mm.endMark();
                }
            }
        });
    }

    private static void addFocusListener(Component component, FocusAdapter listener)
    {
        component.addFocusListener(listener);

        if (component instanceof java.awt.Container) {
            java.awt.Container container = (java.awt.Container) component;
            for (int i = 0, n = container.getComponentCount(); i < n; ++i) {
                addFocusListener(container.getComponent(i), listener);
            }
        }
    }

    /**
     * Returns the baseline of a single line of text centered vertically in component, or -1
     * when component is shorter than a line.
     */
    public static int getBaseLine(Component component)
    {
        return getBaseLine(component, 1, false);
    }

    /**
     * The height of component is split evenly into rows, each row holding a line of text
     * centered vertically. Returns the baseline of the first row, or of the last one if last is
     * true; -1 if rows &lt;= 0 or a row is shorter than a line.
     */
    public static int getBaseLine(Component component, int rows, boolean last)
    {
        if (rows <= 0) {
            return -1;
        }

        FontMetrics fm = component.getFontMetrics(component.getFont());
        int ascent = fm.getAscent();
        int lineHeight = ascent + fm.getDescent();

        int rowHeight = component.getHeight()/rows;
        if (rowHeight < lineHeight) {
            return -1;
        }

        int baseLine = (rowHeight - lineHeight)/2 + ascent;
        if (last) {
            baseLine += (rows - 1)*rowHeight;
        }
        return baseLine;
    }

    /**
     * Sets attribute name of element, unless element is read-only.
     *
     * @return true if the attribute has been set
     */
    public static boolean putAttribute(Element element, Name name, String value)
    {
        if (!element.isEditable()) {
            return false;
        }
        element.putAttribute(name, value);
        return true;
    }

    /**
     * Removes attribute name from element, unless element is read-only.
     *
     * @return true if the attribute has been removed
     */
    public static boolean removeAttribute(Element element, Name name)
    {
        if (!element.isEditable()) {
            return false;
        }
        element.removeAttribute(name);
        return true;
    }
}
