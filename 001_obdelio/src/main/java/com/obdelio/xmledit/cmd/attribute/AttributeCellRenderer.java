/*
 * Draws both columns of the attribute table from the AttributeInfo in each cell. Column 0 shows
 * the label in a font that marks required and fixed attributes. The other columns show the value,
 * falling back to the fixed value and then the default value, with an icon for enumerated or
 * binary types. The derived fonts and icons are built once, on the first render, from the
 * renderer's own font and foreground colour, and are reused afterwards.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.ZebraCellRenderer;
import com.obdelio.xml.validate.AnyAttributeType;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;

final class AttributeCellRenderer extends ZebraCellRenderer 
{
    private Font requiredAttributeFont;
    private Font fixedAttributeFont;
    private Font fixedRequiredAttributeFont;

    private IconResource enumValueMenuIcon;
    private IconResource binaryValueIcon;

    public AttributeCellRenderer() {
	setHorizontalTextPosition(LEADING);
	setIconTextGap(AWTUtil.px(2));
    }

    // TableCellRenderer method

    public Component getTableCellRendererComponent(JTable table, 
	Object value, boolean isSelected, boolean hasFocus, 
	int row, int column) 
    {
	super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
	    row, column);

	if (value == null)
	    return this;

	// -----

	AttributeInfo info = (AttributeInfo) value;
	// A wildcard entry has no type and is shown as an attribute of any type.
	AttributeType attrType = (info.type == null) ? AnyAttributeType.INSTANCE : info.type;

	// ----- 

	setEnabled(info.value != null || isSelected || hasFocus);

	// -----

	if (requiredAttributeFont == null) {
	    // Each derived style flips the base style so it still stands out. With a plain base font,
	    // required is bold, fixed is italic and fixed-required is bold italic; with a base font
	    // that is already bold, required becomes plain.
	    Font font = super.getFont();

	    boolean bold = font.isBold();
	    boolean italic = font.isItalic();

	    requiredAttributeFont = 
		AWTUtil.pxDeriveFont(font, (bold ? Font.PLAIN : Font.BOLD), 0);
	    fixedAttributeFont = 
		AWTUtil.pxDeriveFont(font, (italic ? Font.PLAIN : Font.ITALIC), 0);
	    fixedRequiredAttributeFont = AWTUtil.pxDeriveFont(font, 
		((bold && italic) ? Font.PLAIN : Font.BOLD | Font.ITALIC), 0);

	    // -----

	    Color foreground = super.getForeground();
	    enumValueMenuIcon = new IconResource(ImageResource.get(
		AttributeCellRenderer.class, "enumValueMenu.png", 
		foreground, null));
	    binaryValueIcon = new IconResource(ImageResource.get(
		AttributeCellRenderer.class, "binaryValue.png", 
		foreground, null));
	}

	// -----

	switch (column) {
	case 0:
	    {
		if (info.required) {
		    if (attrType.getAttributeFixedValue() != null)
			setFont(fixedRequiredAttributeFont);
		    else
			setFont(requiredAttributeFont);
		} else {
		    if (attrType.getAttributeFixedValue() != null)
			setFont(fixedAttributeFont);
		}

		setText(info.label);
		setHorizontalAlignment(LEADING);

		// Icons are cleared because the same component renders every cell and may still carry one
		// from a value cell.
		setIcon(null);
		setDisabledIcon(null);
	    }
	    break;

	case 1:
	default:
	    {
		DataType type = attrType.getAttributeDataType();
		// Base64 and hex binary values are never shown as text, only through the binary icon.
		boolean binary = 
		    (type instanceof Base64BinaryType ||
		    type instanceof HexBinaryType);

		String text = info.value;

		if (text == null) {
		    // An undefined value falls back to the fixed value first and the default value second,
		    // formatted against the model's element.
		    Data fixedValue = attrType.getAttributeFixedValue();
		    if (fixedValue == null)  
			fixedValue = attrType.getAttributeDefaultValue();
		    if (fixedValue != null) {
			AttributeTableModel model = (AttributeTableModel)
                           table.getModel();
			text = fixedValue.formatData(model.getElement());
		    }
		}

		if (text == null) {
		    // Attribute value is undefined and has no fixed or
		    // default value.

		    if (binary)
			setText(null);
		    else
			setText("-");
		    // A missing value is centered, for example the dash for a non-binary attribute with
		    // neither a fixed nor a default value.
		    setHorizontalAlignment(CENTER);
		} else {
		    if (binary) {
			setText(null);
		    } else {
			// An empty value gets a localized placeholder so the cell is not blank.
			setText(text.length() == 0 ? 
			    Msg.msg("emptyString") : text);
		    }
		    setHorizontalAlignment(LEADING);
		}

		// -----

		if (type.getEnumeratedValues() != null) {
		    // Enumerated types take precedence over binary ones in the icon choice.
		    setIcon(enumValueMenuIcon);
		    setDisabledIcon(enumValueMenuIcon);
		} else if (binary) {
		    setIcon(binaryValueIcon);
		    setDisabledIcon(binaryValueIcon);
		} else {
		    setIcon(null);
		    setDisabledIcon(null);
		}
	    }
	    break;
	}

	return this;
    }

    // Text is set by getTableCellRendererComponent.

    protected void setValue(Object value) {
    }
}
