/*
 * Renders a color form control as a button whose icon is a ColorIcon sized by the swatch
 * parameters. The button's foreground color holds the edited value: setValue parses text into it,
 * the chooser dialog replaces it, and getValue turns it back into lowercase hex text. Swatch size
 * comes from optional name/value parameter pairs. equals and hashCode include that size, so
 * renderers with different swatches never compare equal.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ColorIcon;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cssext.StyleValueUtil;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;

public final class ColorChooserRenderer extends ValueEditorRenderer {
    /**
     * Default swatch size, 32 by 16 scaled through AWTUtil.px; setParameters restores both
     * defaults on every call.
     */
    private int swatchWidth = AWTUtil.px(32);
    private int swatchHeight = AWTUtil.px(16);

    /**
     * Button built lazily by getTemplate and then reused; it is not tied to any ValueEditorVP.
     */
    private JButton template;

    public ColorChooserRenderer() {
        super("color-chooser");
    }

    public void setParameters(
	    StyleValue[] parameters, Style style, StyledViewFactory svf,
	    Element element, Name name) {
	super.setParameters(parameters, style, svf, element, name);

        // Without this reset, a renderer whose new parameters drop swatch-width or swatch-height
        // would keep the size from an earlier call.
        swatchWidth = AWTUtil.px(32); // Reset.
        swatchHeight = AWTUtil.px(16); // Reset.

	// Rounds the count down to even so parameters[k+1] stays in range; for example 5 parameters
	// give i = 4, and the unpaired fifth one is ignored.
	int i = parameters.length/2*2;

	for(int k = 0; k < i; k += 2) {
	    StyleValue name2 = parameters[k];

	    // A non-identifier in a name slot ends parsing at once; pairs read before it keep their
	    // effect and later pairs are ignored.
	    if(name2.type != StyleValue.Type.IDENTIFIER) {
		return;
	    }

	    String k2 = name2.string;
	    StyleValue value2 = parameters[k+1];

	    // Names other than these two are skipped without error.
	    if("swatch-width".equals(k2)) {
		// Results below 5 pixels are rejected, so a converted width of 3 keeps the current width.
		int n = StyleValueUtil.styleValueToPixels(
		    value2, element, svf, style, -1);
		if(n >= 5) {
		    swatchWidth = n;
		}
	    } else if("swatch-height".equals(k2)) {
		int n = StyleValueUtil.styleValueToPixels(
		    value2, element, svf, style, -1);
		if(n >= 5) {
		    swatchHeight = n;
		}
	    }
	}
    }
    
    /**
     * Mixes in both swatch dimensions, so renderers that are equal by sameColorChooserRenderer
     * also get equal hashes.
     */
    public int hashCode() {
        return super.hashCode() ^ 
            swatchWidth ^ swatchHeight;
    }

    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof ColorChooserRenderer)) {
            return false;
        }

        return sameColorChooserRenderer((ColorChooserRenderer) obj);
    }

    /**
     * Two renderers match only when the base comparison passes and both swatch dimensions are
     * equal.
     */
    protected boolean sameColorChooserRenderer(ColorChooserRenderer other) {
        if(!sameValueEditorRenderer(other)) {
            return false;
        }

        return 
            swatchWidth == other.swatchWidth &&
            swatchHeight == other.swatchHeight;
    }

    /**
     * The template keeps whatever swatch size was in force on the first call, because
     * setParameters does not clear it.
     */
    public Component getTemplate() {
        if(template == null) {
            template = createColorButton();
        }

        return template;
    }

    private JButton createColorButton() {
        ColorIcon icon = new ColorIcon(swatchWidth, swatchHeight);

        JButton button = 
            new JButton(icon);
        // The same icon serves as the disabled icon, so a disabled button still shows the swatch.
        button.setDisabledIcon(icon);

        DialogUtil.setIconic(button);

        // The icon border starts out in the button's current foreground color.
        icon.setBorderColor(button.getForeground());

        return button;
    }

    /**
     * Each call builds a fresh button bound to vep. A color chosen in the dialog becomes the new
     * foreground, then the commit is flagged as needed and performed. Cancelling returns null,
     * which leaves the value unchanged.
     */
    protected Component doCreateComponent(final ValueEditorVP vep) {
        final JButton button = createColorButton();

        button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // The dialog opens on the button's foreground, which is the current value.
                    Color color = JColorChooser.showDialog(
                        DialogUtil.getDialogAnchor(button),
                        Msg.msg("chooseColor"),
                        button.getForeground());

                    if(color != null) {
                        button.setForeground(color);
                        setCommitNeeded(vep, button, true);
                        commit(vep, button, true);
                    }
                }
            });

        return button;
    }

    /**
     * Null or unparseable text sets the foreground to black and returns false; only a color that
     * StyleValue.parseColor accepts returns true.
     */
    protected boolean setValue(
        ValueEditorVP vep, Component c, String value) {
        JButton button = (JButton) c;

        boolean isValid = false;
        Color v = Color.black;

        if(value != null) {
            Color color = StyleValue.parseColor(value);

            if(color != null) {
                v = color;
                isValid = true;
            }
        }

        button.setForeground(v);

        return isValid;
    }

    /**
     * Reads back the foreground that setValue or the dialog set, so values round-trip as lowercase
     * hex.
     */
    protected String getValue(ValueEditorVP vep, Component c) {
        JButton button = (JButton) c;
        return AWTUtil.toHexString(button.getForeground()).
            toLowerCase();
    }

    /**
     * Only the icon border takes the style foreground, because the button's own foreground holds
     * the edited color.
     */
    protected void setForeground(ValueEditorVP vep, Component c, Color fg) {
        JButton button = (JButton) c;
        ColorIcon icon = (ColorIcon) button.getIcon();
        icon.setBorderColor(fg);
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
