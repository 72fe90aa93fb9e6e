/*
 * Dialog for entering one conversion parameter as a name and a multi-line value, with a browse
 * button that can fill the value from a selection. editParameter fills the fields, shows the
 * dialog and, once setVisible returns, returns what ok or cancel left in result: a two-element
 * {name, value} array, or null. The browse button's save, directory, absolute and URL modes are
 * kept in static fields, so each editor starts with the modes left by the previous one.
 */
package com.obdelio.xslutil;

import com.obdelio.guiutil.BrowseButton;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.FileUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ConversionParameterEditor extends DialogBase
{
    private JTextField nameField;
    private JTextArea valueArea;
    private BrowseButton browseButton;
    private URL baseURL;

    private String[] result;

    /**
     * Shared by all instances; restored into the browse button before showing and saved after it
     * closes.
     */
    private static boolean saveMode = false;
    private static boolean directoryMode = false;
    private static boolean absoluteMode = true;
    private static boolean urlMode = true;

    public ConversionParameterEditor(Dialog dialog)
    {
	super(dialog, "", 27);
    }

    public ConversionParameterEditor(Component dialogAnchor)
    {
	super(dialogAnchor, "", 27);
    }

    /**
     * Name label and field span two columns; the value label and the browse button share a row;
     * the scrolling text area takes the remaining space.
     */
    protected Component createForm()
    {
	JPanel form = new JPanel(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();

	c.gridwidth = 2;
	c.insets.top = 5;
	c.insets.left = 5;
	c.insets.right = 5;
	c.anchor = GridBagConstraints.WEST;

	String name = Msg.msg("CPE.parameterNameHeader") + ":";
	JLabel label = new JLabel(DialogUtil.buttonLabel(name));
	DialogUtil.setDisplayedMnemonic(label, name);
	c.gridx = 0; c.gridy = 0;
	form.add(label, c);

	nameField = new JTextField(20);
	// Pressing Enter in the name field runs the ok action.
	nameField.addActionListener(this);
	nameField.setActionCommand("ok");

	c.gridy++;
	c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1.0;
	c.insets.top = 1;
	form.add(nameField, c);
	label.setLabelFor(nameField);

	name = Msg.msg("CPE.parameterValueHeader") + ":";
	label = new JLabel(DialogUtil.buttonLabel(name));
	DialogUtil.setDisplayedMnemonic(label, name);
	c.gridy++;
	c.gridwidth = 1; c.fill = GridBagConstraints.NONE; c.weightx = 0.0;
	c.anchor = GridBagConstraints.SOUTHWEST;
	c.insets.right = 0;
	c.insets.top = 5;
	form.add(label, c);

	browseButton = new BrowseButton();
	browseButton.setActionCommand("browse");
	browseButton.addActionListener(this);

	c.gridx++;
	c.anchor = GridBagConstraints.EAST;
	c.insets.right = 5;
	form.add(browseButton, c);

	valueArea = new JTextArea(5, 40);
	Font f = valueArea.getFont();
	// Monospaced, two points smaller than the default but at least 12; e.g. a default of 14 gives
	// 12, and 16 gives 14.
	f = new Font("Monospaced", Font.PLAIN, Math.max(12, f.getSize() - 2));
	valueArea.setFont(f);
	label.setLabelFor(valueArea);

	JScrollPane scroller = new JScrollPane(valueArea);

	c.gridx = 0; c.gridy++;
	c.gridwidth = 2;
	c.fill = GridBagConstraints.BOTH; c.weightx = 1.0; c.weighty = 1.0;
	c.anchor = GridBagConstraints.WEST;
	c.insets.top = 1;
	c.insets.bottom = 5;
	form.add(scroller, c);

	FontMetrics metrics = valueArea.getFontMetrics(f);
	// Sizes the scroller for 40 columns by 5 lines, adding 2 pixels per character and per line.
	Dimension size = new Dimension(40 * (metrics.charWidth('x') + 2),
	    5*(metrics.getHeight() + 2));
	scroller.setMinimumSize(size);
	scroller.setPreferredSize(size);

	return form;
    }

    public void browse()
    {
	// With no base URL yet, a URL made from the relative file name any serves as the base.
	if (baseURL == null)
	    baseURL = FileUtil.fileToURL(new File("any"));
	
	// A null selection leaves the current value untouched.
	String browserResult = browseButton.getSelection(this, baseURL);
	if (browserResult != null) {
	    valueArea.setText(browserResult);
	}
    }
    
    public void ok()
    {
	String name = nameField.getText().trim();
	// An empty name flags the field and keeps the dialog open.
	if (name.length() == 0) {
	    DialogUtil.badField(nameField);
	    return;
	}
	
	String value = valueArea.getText();
	String trimmedValue = value.trim();
	// If the value has leading or trailing white space, the user is asked: yes trims it, no keeps
	// it, and cancel returns to the value area with its text selected.
	if (!trimmedValue.equals(value)) {
	    String message = Msg.msg("CPE.confirmTrimValue", name);
	    int rc = JOptionPane.showConfirmDialog(
		this, message, Msg.msg("confirm"), JOptionPane.YES_NO_CANCEL_OPTION);
	    switch (rc) {
	    case JOptionPane.YES_OPTION:
		value = trimmedValue;
		break;
	    case JOptionPane.NO_OPTION:
		break;
	    default: // (Cancel)
		valueArea.selectAll();
		valueArea.requestFocus();
		return;
	    }
	}

	result = new String[] { name, value };

	setVisible(false);
	dispose();
    }

    public void cancel()
    {
	result = null;

	setVisible(false);
	dispose();
    }

    public String[] editParameter(String title, boolean forName,
	String name, String value)
    {
	setTitle(title);

	browseButton.setSaveMode(saveMode, false);
	browseButton.setDirectoryMode(directoryMode, false);
	browseButton.setAbsoluteMode(absoluteMode, false);
	browseButton.setURLMode(urlMode, false);

	if (name == null)
	    name = "";
	nameField.setText(name);

	if (value == null)
	    value = "";
	valueArea.setText(value);

	getRootPane().setDefaultButton(dialogButtons[0]);

	pack();
	setLocationRelativeTo(dialogAnchor);

	// Focus and selection go to the field the caller wants edited.
	if (forName) {
	    nameField.requestFocus();
	    nameField.selectAll();
	} else {
	    valueArea.requestFocus();
	    valueArea.selectAll();
	}
	
	// Cleared before showing so a result from an earlier call is never returned again.
	result = null;
	setVisible(true);

	// Saves the modes the user left, for the next editor.
	saveMode = browseButton.getSaveMode();
	directoryMode = browseButton.getDirectoryMode();
	absoluteMode = browseButton.getAbsoluteMode();
	urlMode = browseButton.getURLMode();
	
	return result;
    }
}
