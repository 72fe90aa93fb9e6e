/*
 * Preference sheet for the print header and footer settings that PrintAction reads: three text
 * parts, a colour and a rule toggle for each. createPane builds two identical forms, index 0 for
 * the header and 1 for the footer, and stores their widgets in parallel two-element arrays.
 * fillPane loads the preferences into the widgets and validatePane writes them back under the same
 * keys. A colour button opens a chooser, and the chosen colour is kept as that button's
 * foreground. The arrays exist only after createPane, so the other sheet methods must be called
 * after it.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.guiutil.ColorIcon;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PrintOptions
    extends PreferencesSheet
{
    public PrintOptions()
    {
	super("print", Msg.msg("print.title"));
    }

    ////////////////////////////////////////////////////////////////////////
    // Header and footer
    ////////////////////////////////////////////////////////////////////////

    private JTextField beginTextField[];
    /**
     * Like beginTextField, each array is indexed 0 for the header and 1 for the footer.
     */
    private JTextField middleTextField[];
    private JTextField endTextField[];
    private JButton colorButton[];
    private JCheckBox ruleToggle[];

    /**
     * Stacks the header form, the footer form and a help label in one column. A single constraints
     * object moves down one row at a time, and only the help label is centred and given a bottom
     * inset.
     */
    protected PreferencesSheetPane createPane()
    {
	PreferencesSheetPane pane =
	    new PreferencesSheetPane(new GridBagLayout());

	beginTextField = new JTextField[2];
	middleTextField = new JTextField[2];
	endTextField = new JTextField[2];
	colorButton = new JButton[2];
	ruleToggle = new JCheckBox[2];

	// One listener serves both colour buttons: the action command identifies the click, and the
	// event source tells which button to recolour.
	ActionListener listener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    String command = ev.getActionCommand();

		    if ("selectColor".equals(command))
			selectColor((Component) ev.getSource());
		}
	    };

	GridBagConstraints gridc = new GridBagConstraints();

	gridc.insets.top = 5; // 5px
	gridc.insets.left = 5; // 5px
	gridc.insets.right = 5; // 5px
	gridc.anchor = GridBagConstraints.WEST;

	JPanel form = createHeaderForm(0, listener);
	gridc.gridx = 0;
	gridc.gridy = 0;
	pane.add(form, DialogUtil.px(gridc));

	form = createHeaderForm(1, listener);
	gridc.gridy++;
	pane.add(form, DialogUtil.px(gridc));

	HintLabel label =
	    new HintLabel(Msg.msg("print.helpAboutPrintVariables"));
	gridc.gridy++;
	gridc.anchor = GridBagConstraints.CENTER;
	gridc.insets.bottom = 5; // 5px
	pane.add(label, DialogUtil.px(gridc));

	return pane;
    }

    /**
     * Builds one titled form and fills slot index of each widget array. The begin, middle and end
     * rows each hold a label and a text field spanning two columns. The last row holds the colour
     * button in column 1 and the underline or overline checkbox, right-aligned, in column 2.
     */
    private JPanel createHeaderForm(int index, ActionListener listener)
    {
	JPanel form = new JPanel(new GridBagLayout());
	form.setBorder(BorderFactory.createTitledBorder
		       (index == 0 ? Msg.msg("print.header") :
			Msg.msg("print.footer")));

	GridBagConstraints gridc = new GridBagConstraints();

	gridc.insets.top = 5; // 5px
	gridc.insets.left = 5; // 5px
	gridc.anchor = GridBagConstraints.WEST;

	MultiLineJLabel mlLabel = new MultiLineJLabel(Msg.msg("print.begin"));
	gridc.gridx = 0;
	gridc.gridy = 0;
	form.add(mlLabel, DialogUtil.px(gridc));
	
	beginTextField[index] = new JTextField(25);
	gridc.gridx++;
	gridc.gridwidth = 2;
	gridc.insets.right = 5; // 5px
	form.add(beginTextField[index], DialogUtil.px(gridc));
	
	mlLabel = new MultiLineJLabel(Msg.msg("print.middle"));
	gridc.gridx = 0;
	gridc.gridy++;
	gridc.gridwidth = 1;
	// Labels get no right inset; it is set back to 5 just before each field.
	gridc.insets.right = 0;
	form.add(mlLabel, DialogUtil.px(gridc));
	
	middleTextField[index] = new JTextField(25);
	gridc.gridx++;
	gridc.gridwidth = 2;
	gridc.insets.right = 5; // 5px
	form.add(middleTextField[index], DialogUtil.px(gridc));
	
	mlLabel = new MultiLineJLabel(Msg.msg("print.end"));
	gridc.gridx = 0;
	gridc.gridy++;
	gridc.gridwidth = 1;
	gridc.insets.right = 0;
	form.add(mlLabel, DialogUtil.px(gridc));
	
	endTextField[index] = new JTextField(25);
	gridc.gridx++;
	gridc.gridwidth = 2;
	gridc.insets.right = 5; // 5px
	form.add(endTextField[index], DialogUtil.px(gridc));

	mlLabel = new MultiLineJLabel(Msg.msg("print.color"));
	gridc.gridx = 0;
	gridc.gridy++;
	gridc.gridwidth = 1;
	gridc.insets.right = 0;
	form.add(mlLabel, DialogUtil.px(gridc));

	Dimension colorSize = DialogUtil.pxDimension(40, 20);
	
	colorButton[index] = new JButton(new ColorIcon(colorSize));
	colorButton[index].setActionCommand("selectColor");
	colorButton[index].addActionListener(listener);
	gridc.gridx++;
	gridc.insets.right = 5; // 5px
	// The bottom inset is first set here, in the last row, and also applies to the checkbox that
	// follows.
	gridc.insets.bottom = 5; // 5px
	form.add(colorButton[index], DialogUtil.px(gridc));

	String spec = (index == 0 ? Msg.msg("print.underline") :
		       Msg.msg("print.overline"));
	ruleToggle[index] = new JCheckBox(spec);
	gridc.gridx++;
	gridc.anchor = GridBagConstraints.EAST;
	form.add(ruleToggle[index], DialogUtil.px(gridc));

	return form;
    }

    /**
     * Opens a colour chooser starting from the button's current foreground. A null result means
     * the user cancelled, and the colour stays as it was. A trailing colon is dropped from the
     * label text to make the dialog title.
     */
    private void selectColor(Component button)
    {
	String title = Msg.msg("print.color");
	if (title.endsWith(":"))
	    title = title.substring(0, title.length() - 1);

	Component anchor = DialogUtil.getDialogAnchor(button);
	Color initialColor = button.getForeground();

	Color color = JColorChooser.showDialog(anchor, title, initialColor);

	if (color != null)
	    button.setForeground(color);
    }

    ////////////////////////////////////////////////////////////////////////
    // PreferencesSheet
    ////////////////////////////////////////////////////////////////////////
    
    public void focusPane()
    {
	// Puts the focus on the header's begin field.
	beginTextField[0].requestFocus();
    }

    /**
     * The defaults here must stay equal to those in PrintAction.init, since both read the same
     * keys. With no saved values the footer shows "%f" and "%P" and the header is blank.
     */
    public void fillPane(Preferences preferences)
    {
	beginTextField[0].setText(preferences.getString("headerBegin", ""));
	middleTextField[0].setText(preferences.getString("headerMiddle", ""));
	endTextField[0].setText(preferences.getString("headerEnd", ""));

	colorButton[0].setForeground(preferences.getColor("headerColor",
							  Color.gray));
	ruleToggle[0].setSelected(preferences.getBoolean("underlineHeader",
							 true));

	beginTextField[1].setText(preferences.getString("footerBegin", "%f"));
	middleTextField[1].setText(preferences.getString("footerMiddle", ""));
	endTextField[1].setText(preferences.getString("footerEnd", "%P"));

	colorButton[1].setForeground(preferences.getColor("footerColor",
							  Color.gray));
	ruleToggle[1].setSelected(preferences.getBoolean("overlineFooter",
							 true));
    }

    /**
     * Text is trimmed before it is saved, so a field holding only spaces is stored as empty and
     * PrintAction then leaves that part out. Always returns true; no input is rejected.
     */
    public boolean validatePane(Preferences preferences)
    {
	preferences.putString("headerBegin",
			      beginTextField[0].getText().trim());
	preferences.putString("headerMiddle",
			      middleTextField[0].getText().trim());
	preferences.putString("headerEnd",
			      endTextField[0].getText().trim());

	preferences.putColor("headerColor", colorButton[0].getForeground());
	preferences.putBoolean("underlineHeader", ruleToggle[0].isSelected());

	preferences.putString("footerBegin",
			      beginTextField[1].getText().trim());
	preferences.putString("footerMiddle",
			      middleTextField[1].getText().trim());
	preferences.putString("footerEnd",
			      endTextField[1].getText().trim());

	preferences.putColor("footerColor", colorButton[1].getForeground());
	preferences.putBoolean("overlineFooter", ruleToggle[1].isSelected());

	return true;
    }
}
