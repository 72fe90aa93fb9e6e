/*
 * A dialog that creates or edits one text-style menu item: an element name, at most one attribute
 * name and value, and a label. edit fills the fields from an existing item's command parameter, or
 * leaves them blank for a new item. It then shows the dialog and returns result, which ok sets and
 * cancel clears. ok parses the fields as qualified names against the namespace prefix map and
 * stores a ToggleTextStyle.TextStyle string as the command parameter. pasteElement fills the
 * fields from a single element on the XML clipboard.
 */
package com.obdelio.xmleditapp.desktop.toolbar;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.cmd.edit.ToggleTextStyle;
import com.obdelio.xmleditapp.config.ToolBarInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public final class TextStyleEditor extends DialogBase
{
    /**
     * Hidden unless edit meets an item this form cannot represent.
     */
    private MultiLineJLabel cannotEditLabel;
    private JButton pasteButton;
    private JTextField elementNameField;
    private JTextField attributeNameField;
    private JTextField attributeValueField;
    private JTextField labelField;

    /**
     * Set by edit; used both to format names into the fields and to parse them back in ok.
     */
    private NamespacePrefixMap nsPrefixMap;
    private CommandEnv commandEnv;
    /**
     * False for an existing item with several attributes or a negated one; ok then returns null.
     */
    private boolean canEdit;
    private ToolBarInfo.MenuItemSpec result;

    /**
     * Typed and default labels are cut to this many characters.
     */
    static private final int LABEL_MAX_LENGTH = 40;

    public TextStyleEditor(Component anchor)
    {
	super(anchor, "", 91);
	setHelpId("text_style_editor");
    }

    protected Component createForm()
    {
	JPanel form = new JPanel(new GridBagLayout());

	GridBagConstraints c = new GridBagConstraints();
	c.insets.top = 5;
	c.insets.left = 5;
	c.insets.right = 5;

	cannotEditLabel = new MultiLineJLabel("");
	// The warning colour is derived from the dialog background, not fixed.
	Color red = AWTUtil.editHSB(getBackground(), 
	    0, 0.5f, -0.5f, true);
	cannotEditLabel.setForeground(red);
	cannotEditLabel.setVisible(false);

	c.gridx = 0;
	c.gridy = 0;
	c.anchor = GridBagConstraints.CENTER;
	form.add(cannotEditLabel, DialogUtil.px(c));

	JPanel textStyle = new JPanel(new GridBagLayout());
	TitledBorder titledBorder = BorderFactory.createTitledBorder(
	    Msg.msg("TSE.textStyleElement"));
	textStyle.setBorder(titledBorder);

	c.gridy++;
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1;
	c.weighty = 1;
	c.anchor = GridBagConstraints.NORTHWEST;	
	form.add(textStyle, DialogUtil.px(c));

	// --------------
	// "Label" field

	String text = Msg.msg("TSE.menuItemLabel");
	JLabel label = new JLabel(DialogUtil.buttonLabel(text));
	DialogUtil.setDisplayedMnemonic(label, text);

	c.gridy++;
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0;
	c.weighty = 0;
	c.insets.top = 20;
	form.add(label, DialogUtil.px(c));

	labelField = new JTextField(30);
	c.gridy++;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1;
	c.insets.top = 2;
	form.add(labelField, DialogUtil.px(c));

	label.setLabelFor(labelField);

	HintLabel hint = new HintLabel(Msg.msg("TSE.labelHint"));
	c.gridy++;
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0;
	c.insets.bottom = 5;
	form.add(hint, DialogUtil.px(c));

	// ----------------------------------------
	// "Text Style Element" Titled panel

	c = new GridBagConstraints();
	c.insets.top = 5;
	c.insets.left = 5;
	c.insets.right = 5;
	c.anchor = GridBagConstraints.NORTHWEST;

	// -------------------------
	// "Paste Element" button

	text = Msg.msg("TSE.pasteElement");
	pasteButton = new JButton(DialogUtil.buttonLabel(text));
	DialogUtil.setMnemonic(pasteButton, text);

	pasteButton.addActionListener(this);
	pasteButton.setActionCommand("pasteElement");

	c.gridx = 1;
	c.gridy = 0;
	// The paste button sits in column 1, spanning all six rows of the field column.
	c.gridheight = 6;
	c.insets.left = 15;
	c.insets.bottom = 5;
	textStyle.add(pasteButton, DialogUtil.px(c));

	// -------------------------
	// "Element Name" field

	text = Msg.msg("TSE.elementName");
	label = new JLabel(DialogUtil.buttonLabel(text));
	DialogUtil.setDisplayedMnemonic(label, text);

	c.gridx = 0;
	c.gridy = 0;
	c.gridheight = 1;
	c.insets.left = 5;
	c.insets.bottom = 0;
	textStyle.add(label, DialogUtil.px(c));

	elementNameField = new JTextField(30);

	c.gridy++;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1;
	c.insets.top = 2;
	textStyle.add(elementNameField, DialogUtil.px(c));
	
	label.setLabelFor(elementNameField);

	// -------------------------
	// "Attribute Name" field

	text = Msg.msg("TSE.attributeName");
	label = new JLabel(DialogUtil.buttonLabel(text));
	DialogUtil.setDisplayedMnemonic(label, text);

	c.gridy++;
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0;
	c.insets.top = 10;
	textStyle.add(label, DialogUtil.px(c));

	attributeNameField = new JTextField(30);

	c.gridy++;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1;
	c.insets.top = 2;
	textStyle.add(attributeNameField, DialogUtil.px(c));
	
	label.setLabelFor(attributeNameField);

	// -------------------------
	// "Attribute Value" field

	text = Msg.msg("TSE.attributeValue");
	label = new JLabel(DialogUtil.buttonLabel(text));
	DialogUtil.setDisplayedMnemonic(label, text);

	c.gridy++;
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0;
	c.insets.top = 10;
	textStyle.add(label, DialogUtil.px(c));

	attributeValueField = new JTextField(30);

	c.gridy++;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1;
	c.insets.top = 2;
	c.insets.bottom = 5;
	textStyle.add(attributeValueField, DialogUtil.px(c));
	
	label.setLabelFor(attributeValueField);

	return form;
    }

    public void pasteElement()
    {
	Name elementName = null;
	Name attributeName = null;
	String attributeValue = null;

	// Only a clipboard holding exactly one element is usable; anything else leaves elementName
	// null and shows an error.
	Node[] nodes = commandEnv.getXMLClipboard().getNodes(null);
	if (nodes != null && nodes.length == 1) {
	    if (nodes[0].getType() == Node.Type.ELEMENT) {
		Element elem = (Element) nodes[0];

		elementName = elem.getName();

		// For text style element of the form: 
		// <element a="v">...</element>

		if (elem.getAttributeCount() == 1) {
		    // With exactly one attribute it becomes the style attribute; with none or several,
		    // only the element name is taken.
		    Attribute attr = elem.getAttributes().next();

		    attributeName = attr.name;

		    attributeValue = attr.value.trim();
		    // A blank or "???" value counts as no value, so the value field stays empty and the
		    // default label shows the attribute name instead.
		    if (attributeValue.length() == 0 || "???".equals(attributeValue)) {
			attributeValue = null;
		    } 
		}
	    }
	}

	if (elementName == null) {
	    Alert.showError(this, Msg.msg("TSE.unusableClipboardContent"));
	    return;
	}

	// Pasting always overwrites the label; for example, pasting an element b with class="x" gives
	// "b[x]".
	labelField.setText(defaultLabel(elementName, attributeName, attributeValue));

	// Element names use false and attribute names true, the same flags ok passes to Name.parse, so
	// pasted names parse back.
	String text = elementName.format(false, nsPrefixMap);
	elementNameField.setText(text);

	if (attributeName != null) {
	    text = attributeName.format(true, nsPrefixMap);
	} else {
	    text = "";
	}
	attributeNameField.setText(text);

	if (attributeValue == null) {
	    attributeValue = "";
	}
	attributeValueField.setText(attributeValue);
    }

    public void ok()
    {
	if (canEdit) {
	    Name elementName;
	    String text = elementNameField.getText().trim();
	    // An empty name only marks the field; a name that Name.parse rejects also shows an error.
	    // Either way the dialog stays open.
	    if (text.length() == 0 || 
		(elementName = Name.parse(text, false, nsPrefixMap)) == null) {

		if (text.length() == 0) {
		    DialogUtil.badField(elementNameField);
		} else {
		    Alert.showError(this, 
			Msg.msg("TSE.notAQName", text));
		    DialogUtil.badField(elementNameField);
		}
		return;
	    }

	    Name attributeName = null;
	    text = attributeNameField.getText().trim();
	    // The attribute name is optional; when it is empty, any typed value is ignored below.
	    if (text.length() > 0) {
		if ((attributeName = Name.parse(text, true, nsPrefixMap)) == null) {
		    Alert.showError(this, 
			Msg.msg("TSE.notAQName", text));
		    DialogUtil.badField(attributeNameField);
		    return;		
		}
	    }

	    String attributeValue = null;
	    if (attributeName != null) {
		text = attributeValueField.getText().trim();
		if (text.length() > 0) {
		    attributeValue = text;
		}
	    }

	    // Example: a blank label with element b, attribute class and value x becomes "b[x]"; a
	    // 50-character label keeps its first 40.
	    String label = labelField.getText().trim();
	    int len = label.length();
	    if (len == 0) {
		label = defaultLabel(elementName, attributeName, attributeValue);
	    } else if (len > LABEL_MAX_LENGTH) {
		label = label.substring(0, LABEL_MAX_LENGTH);
	    }

	    result = new ToolBarInfo.MenuItemSpec();
	    result.label = label;

	    ToggleTextStyle.TextStyle textStyle = new ToggleTextStyle.TextStyle();
	    textStyle.elementName = elementName;

	    if (attributeName != null) {
		textStyle.attributeNames = new Name[] { attributeName };
		textStyle.attributeValues = new String[] { attributeValue };
		// A single non-negated attribute is the only shape built here; edit shows any other shape
		// read-only.
		textStyle.attributeNegations = new boolean[1]; // false
	    } else {
		textStyle.attributeNames = null;
		textStyle.attributeValues = null;
		textStyle.attributeNegations = null;
	    }

	    result.commandParameter = textStyle.toString();
	    result.commandName = "pass";
	} else {
	    result = null;
	}

	setVisible(false);
	dispose();
    }

    /**
     * Builds "element" or "element[value]", falling back to "element[attribute]" when there is no
     * value, then truncates.
     */
    private String defaultLabel(Name elementName, Name attributeName,
	String attributeValue)
    {
	String label;
	String elementNameLabel = elementName.format(false, nsPrefixMap);

	if (attributeName == null) {
	    label = elementNameLabel;
	} else {
	    StringBuilder buf = new StringBuilder();

	    buf.append(elementNameLabel);
	    if (attributeName != null) {
		buf.append('[');
		if (attributeValue != null) {
		    buf.append(attributeValue);
		} else {
		    buf.append(attributeName.format(true, nsPrefixMap));
		}
		buf.append(']');
	    }

	    label = buf.toString();
	}

	if (label.length() > LABEL_MAX_LENGTH) {
	    label = label.substring(0, LABEL_MAX_LENGTH);
	}

	return label;
    }

    public void cancel()
    {
	result = null;
	setVisible(false);
	dispose();
    }

    public ToolBarInfo.MenuItemSpec edit(ToolBarInfo.MenuItemSpec menuItem,
	NamespacePrefixMap nsPrefixMap, CommandEnv commandEnv)
    {
	this.nsPrefixMap = nsPrefixMap;
	this.commandEnv = commandEnv;
	canEdit = true;

	String title;
	String elementName = "";
	String attributeName = "";
	String attributeValue = "";
	String label = "";

	// A null menuItem means a new item: empty, editable fields.
	if (menuItem == null) { // creation
	    title = DialogUtil.dialogTitle(Msg.msg("TSLE.addItem"));
	} else { // edition
	    title = DialogUtil.dialogTitle(Msg.msg("TSLE.editItem"));

	    if (menuItem.commandParameter != null) {
		ToggleTextStyle.TextStyle ts = 
		    ToggleTextStyle.TextStyle.fromString(menuItem.commandParameter);
		// An unparsable parameter, or one with no element name, leaves the fields empty but
		// editable.
		if (ts != null && ts.elementName != null) {
		    elementName = ts.elementName.format(false, nsPrefixMap);

		    if (ts.attributeNames != null) {
			int len = ts.attributeNames.length;
			// Shows the first non-negated attribute, but editing needs exactly one attribute that
			// isn't negated; an empty array is also read-only.
			for (int i = 0; i < len; ++i) {
			    if (!ts.attributeNegations[i]) {
				attributeName = ts.attributeNames[i].format(true, nsPrefixMap);
				attributeValue = ts.attributeValues[i];
				break;
			    }
			}

			canEdit = (len == 1 && !ts.attributeNegations[0]);
		    }
		}
	    }

	    if (menuItem.label != null) {
		label = menuItem.label;
	    }
	}

	setTitle(title);

	if (!canEdit) {
	    // Reached only for an existing item, since canEdit changes only in that branch, so
	    // menuItem is non-null here.
	    String msg = Msg.msg("TSLE.cannotEditItem", 
		menuItem.commandParameter);
	    cannotEditLabel.setText(msg);
	    cannotEditLabel.setVisible(true);
	}

	elementNameField.setText(elementName);
	elementNameField.setEnabled(canEdit);

	attributeNameField.setText(attributeName);
	attributeNameField.setEnabled(canEdit);

	attributeValueField.setText(attributeValue);
	attributeValueField.setEnabled(canEdit);

	labelField.setText(label);
	labelField.setEnabled(canEdit);

	// Paste is offered only for a single clipboard element, the same test pasteElement applies.
	Node[] nodes = commandEnv.getXMLClipboard().getNodes(null);
	pasteButton.setEnabled(canEdit && 
			       nodes != null && nodes.length == 1 &&
			       nodes[0].getType() == Node.Type.ELEMENT);

        // Enter triggers ok.
        getRootPane().setDefaultButton(dialogButtons[0]); // OK

	pack();
        setLocationRelativeTo(dialogAnchor);

	if (canEdit) {
	    elementNameField.requestFocus();
	}

	// Cleared before showing so an earlier call's value is never returned.
	result = null;
	setVisible(true);

	return result;
    }
}
