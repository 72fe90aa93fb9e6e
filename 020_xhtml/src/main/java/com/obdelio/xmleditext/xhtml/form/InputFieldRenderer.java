/*
 * Extends the text field renderer with two values read from the style parameter pairs: a regular
 * expression that non-empty input must fully match, and an icon drawn inside the field.
 * setParameters resets both and fills them in, and createTextField wraps the field's border with
 * an InputFieldBorder when an icon is set. getValue returns null for text that does not match.
 * equals and hashCode take both values into account, so renderers that differ in pattern or icon
 * compare unequal.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cssext.StyleValueUtil;
import com.obdelio.xmledit.cssext.form.TextFieldRenderer;
import com.obdelio.xmledit.cssext.form.ValueEditorVP;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;
import java.awt.Image;
import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

public class InputFieldRenderer extends TextFieldRenderer
{
    public Pattern pattern;
        // Nullable.

    public Image icon;
        // Nullable.

    public InputFieldRenderer()
    {
        super("input-field");
    }

    @Override
    public void setParameters(StyleValue[] params,
        Style style, StyledViewFactory svf, 
        Element context, Name attrName)
    {
        super.setParameters(params, style, svf, context, attrName);

        // Both are cleared first so a renderer that is configured again keeps nothing from an
        // earlier call.
        pattern = null;
        icon = null;

        int len = (params.length/2)*2; // Just in case, make len be even
        for (int i = 0; i < len; i += 2) {
            StyleValue name = params[i];

            // A non-identifier in a name slot ends parsing; pairs read before it stay in effect
            // and later pairs are ignored.
            if (name.type != StyleValue.Type.IDENTIFIER) {
                return;
            }

            String s = name.string;
            StyleValue value = params[i+1];

            if ("pattern".equals(s)) {
                s = value.stringValue(context);

                if (s != null) {
                    s = s.trim();

                    // One leading ^ and one trailing $ are removed because getValue uses
                    // matches(), which already requires the whole text to match; for example
                    // "^[0-9]+$" becomes "[0-9]+".
                    if (s.startsWith("^")) {
                        s = s.substring(1);
                    }
                    if (s.endsWith("$")) {
                        s = s.substring(0, s.length()-1);
                    }

                    // An empty pattern or one that fails to compile leaves pattern null, so no
                    // check is made.
                    if (s.length() > 0) {
                        try {
                            pattern = Pattern.compile(s);
                        } catch (Exception ex) {
                            // Ignored.
                        }
                    }
                }
            } else
            if ("icon".equals(s)) {
                icon = StyleValueUtil.styleValueToImage(value, 
                    context, style);
            }
        }
    }

    @Override
    public int hashCode() 
    {
        int ret = super.hashCode();

        if (pattern != null) {
            // The hash uses the pattern's source string because equals compares source strings;
            // Pattern itself does not compare by value.
            ret ^= pattern.pattern().hashCode();
        }

        if (icon != null) {
            // The identity hash agrees with equals, which compares icons by reference.
            ret ^= System.identityHashCode(icon);
        }

        return ret;
    }

    @Override
    public boolean equals(Object obj) 
    { 
        if (obj == null || !(obj instanceof InputFieldRenderer)) {
            return false;
        }

        return sameInputFieldRenderer((InputFieldRenderer) obj);
    }

    /**
     * Renderers are the same only if the base text field renderer parts match, both have the same
     * pattern source or both have none, and both hold the very same icon object.
     */
    protected boolean sameInputFieldRenderer(InputFieldRenderer rhs) 
    {
        if (!sameTextFieldRenderer(rhs)) {
            return false;
        }

        if (!ObjectUtil.equals(
             (pattern != null) ? pattern.pattern() : null, 
             (rhs.pattern != null) ? rhs.pattern.pattern() : null)) {
            return false;
        }

        return (icon == rhs.icon);
    }

    @Override
    protected JTextField createTextField()
    {
        JTextField compo = super.createTextField();

        if (icon != null) {
            // The field's existing border stays on the outside and the icon border goes inside it;
            // if the field has no border, the icon border is used alone.
            Border outerBorder = compo.getBorder();
            AbstractBorder innerBorder = new InputFieldBorder(icon);
            Border border = innerBorder;

            if (outerBorder != null) {
                border = new CompoundBorder(outerBorder, innerBorder);
            }

            compo.setBorder(border);
        }

        return compo;
    }

    /**
     * Empty text is returned unchanged even when a pattern is set. Example with pattern "[0-9]+":
     * "12" gives "12", "1a" gives null, and "" gives "".
     */
    protected String getValue(ValueEditorVP valueEditor, Component compo)
    {
        String ret = ((JTextField) compo).getText();

        if (ret.length() > 0 && pattern != null) {
            if (!pattern.matcher(ret).matches()) {
                // Value does not match pattern.
                ret = null;
            }
        }

        return ret;
    }
}
