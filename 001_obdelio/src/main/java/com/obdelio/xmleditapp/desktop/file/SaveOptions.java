/*
 * Builds and drives the save preferences sheet. createPane lays out the encoding,
 * entity-reference, indentation, auto-save and file-handling controls. fillPane copies stored
 * preferences into them, and validatePane checks the edited values and writes them back under the
 * same keys. Some stored values are encoded: a fixed token means "keep the document's encoding", a
 * negative indent means no indentation, and a negative auto-save interval means auto save is off.
 * Three toggle methods keep dependent controls enabled only while their check box is selected, and
 * applyPreferences asks the auto-save part, if present, to reread the settings.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.save.CharRange;
import com.obdelio.xmleditapp.desktop.AppPart;
import com.obdelio.xmleditapp.desktop.AppPreferencesSheet;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class SaveOptions extends AppPreferencesSheet
{
	/**
	 * Its first item is ORIGINAL_ENCODING_LABEL, followed by the names from
	 * SystemUtil.listEncodings; fillPane and validatePane translate that first item to and from
	 * the stored token "ORIGINAL_ENCODING".
	 */
	private JComboBox<String> encoding;

	private JCheckBox saveCharsAsEntityRefs;
	/**
	 * Holds the free-form list of extra characters or ranges; validatePane accepts only text that
	 * CharRange.parseRanges can parse, and it checks this text whether or not
	 * saveCharsAsEntityRefs is selected.
	 */
	private JTextArea charsSavedAsEntityRefs;

	// Beautify output
	private JCheckBox indent;
	/**
	 * Read by validatePane only while indent is selected, and then it must lie between 0 and 16.
	 */
	private JTextField indentation;
	/**
	 * Must be at least 40, and validatePane checks it even when indent is off.
	 */
	private JTextField maxLineLength;
	private JCheckBox addOpenLines;
	private JCheckBox dontIndentUnconstrainedDocs;

	private JCheckBox autoSave;
	/**
	 * The models are kept next to their spinners so fillPane and validatePane can set and read
	 * plain numbers without going through the spinner editors.
	 */
	private SpinnerNumberModel autoSaveIntervalModel;
	private JSpinner autoSaveInterval;
	private SpinnerNumberModel autoSaveTimeoutModel;
	private JSpinner autoSaveTimeout;

	private JCheckBox ensureSaveFileHasExtension;
	private JCheckBox makeBackupFiles;
	private JCheckBox updateInclusionsOnSave;

	/**
	 * The localized text shown in the combo box; it is never stored itself, only mapped to and
	 * from the token "ORIGINAL_ENCODING".
	 */
	private static final String ORIGINAL_ENCODING_LABEL =
		Msg.msg("save.originalEncoding");

	public SaveOptions()
	{
		super("save", Msg.msg("save.title"));
	}

	@Override protected PreferencesSheetPane createPane()
	{
		PreferencesSheetPane pane = new PreferencesSheetPane(
			new GridBagLayout());

		// One listener serves the three master check boxes and picks a toggle method from the
		// action command each box is given below; a box given any other command would be ignored
		// here.
		ActionListener listener = new ActionListener() {
			@Override public void actionPerformed(ActionEvent evt) {
				String command = evt.getActionCommand();

				if ("toggleSaveCharsAsEntityRefs".equals(command)) {
					toggleSaveCharsAsEntityRefs();
				} else if ("toggleIndent".equals(command)) {
					toggleIndent();
				} else if ("toggleAutoSave".equals(command)) {
					toggleAutoSave();
				}
			}
		};

		GridBagConstraints gridC = new GridBagConstraints();
		gridC.insets.top = 5;
		gridC.insets.left = 5;
		gridC.insets.right = 5;
		gridC.anchor = GridBagConstraints.WEST;

		// The pane is a single column: row 0 holds panel p (encoding, entity references,
		// indentation), row 1 holds panel p_ (auto save), and rows 2 to 4 hold the three
		// file-handling check boxes.
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createTitledBorder((Border)null));
		gridC.gridx = 0;
		gridC.gridy = 0;
		pane.add(p, DialogUtil.px(gridC));

		JPanel p_ = new JPanel(new GridBagLayout());
		p_.setBorder(BorderFactory.createTitledBorder((Border)null));
		gridC.gridy++;
		// gridC is reused without resetting this, so the 20-pixel top inset also applies to the
		// three check boxes added below.
		gridC.insets.top = 20;
		pane.add(p_, DialogUtil.px(gridC));

		// ---
		// Check boxes directly in the sheet pane.

		ensureSaveFileHasExtension =
			new JCheckBox(Msg.msg("save.ensureSaveFileHasExtension"));
		gridC.gridy++;
		pane.add(ensureSaveFileHasExtension, DialogUtil.px(gridC));

		makeBackupFiles = new JCheckBox(Msg.msg("save.makeBackupFiles"));
		gridC.gridy++;
		pane.add(makeBackupFiles, DialogUtil.px(gridC));

		updateInclusionsOnSave =
			new JCheckBox(Msg.msg("save.updateInclusionsOnSave")); 
		gridC.gridy++;
		// Only the last row gets a bottom inset, giving the pane a 5-pixel bottom margin.
		gridC.insets.bottom = 5;
		pane.add(updateInclusionsOnSave, DialogUtil.px(gridC));

		// ---
		// Panel "p" (main).

		GridBagConstraints gridC2 = new GridBagConstraints();
		gridC2.insets.top = 5;
		gridC2.insets.left = 5;
		gridC2.anchor = GridBagConstraints.WEST;

		MultiLineJLabel encodingLabel =
			new MultiLineJLabel(Msg.msg("save.encoding"));
		gridC2.gridx = 0;
		gridC2.gridy = 0;
		p.add(encodingLabel, DialogUtil.px(gridC2));

		String allEncodings[] = SystemUtil.listEncodings();
		// The label is prepended so the original-encoding choice is the first item, ahead of every
		// listed encoding.
		String[] encodingItems = StringList.prepend(
			allEncodings, ORIGINAL_ENCODING_LABEL);
		encoding = new JComboBox<String>(encodingItems);
		gridC2.gridx++;
		gridC2.insets.right = 5;
		p.add(encoding, DialogUtil.px(gridC2));

		// ---
		// Panels "pE" (entity references) and "pI" (indent).

		JPanel pE = new JPanel(new GridBagLayout());
		pE.setBorder(BorderFactory.createTitledBorder((Border)null));

		gridC2.gridx = 0;
		gridC2.gridy++;
		// pE and pI span both columns of p (label and combo box) and stretch horizontally, so they
		// line up with the full width of the encoding row.
		gridC2.gridwidth = 2;
		gridC2.fill = GridBagConstraints.HORIZONTAL;
		p.add(pE, DialogUtil.px(gridC2));

		JPanel pI = new JPanel(new GridBagLayout());
		pI.setBorder(BorderFactory.createTitledBorder((Border)null));
		gridC2.gridy++;
		gridC2.insets.bottom = 5;
		p.add(pI, DialogUtil.px(gridC2));

		// ---
		// Panel "pE".

		GridBagConstraints gridCE = new GridBagConstraints();
		gridCE.insets.top = 5;
		gridCE.insets.left = 5;
		gridCE.insets.right = 5;
		gridCE.anchor = GridBagConstraints.WEST;
		gridCE.fill = GridBagConstraints.NONE;
		gridCE.weightx = 1;

		saveCharsAsEntityRefs =
			new JCheckBox(Msg.msg("save.saveCharsAsEntityRefs"));
		gridCE.gridx = 0;
		gridCE.gridy = 0;
		pE.add(saveCharsAsEntityRefs, DialogUtil.px(gridCE));

		saveCharsAsEntityRefs.setActionCommand("toggleSaveCharsAsEntityRefs");
		saveCharsAsEntityRefs.addActionListener(listener);

		MultiLineJLabel charsSavedAsEntityRefsLabel =
			new MultiLineJLabel(Msg.msg("save.otherCharsSavedAsEntityRefs"));
		gridCE.gridy++;
		pE.add(charsSavedAsEntityRefsLabel, DialogUtil.px(gridCE));

		charsSavedAsEntityRefs = new JTextArea(3, 40);
		charsSavedAsEntityRefs.setFont(AWTUtil.pxDeriveFont(
			charsSavedAsEntityRefs.getFont(), Font.PLAIN, -1));
		charsSavedAsEntityRefs.setLineWrap(true);
		charsSavedAsEntityRefs.setWrapStyleWord(true);
		JScrollPane sp = DialogUtil.createScrollPane(charsSavedAsEntityRefs);
		gridCE.gridy++;
		gridCE.fill = GridBagConstraints.HORIZONTAL;
		gridCE.insets.top = 1;
		pE.add(sp, DialogUtil.px(gridCE));

		HintLabel help = new HintLabel(Msg.msg("save.helpAboutCharRanges",
			"reg 174 0x00ae 0256 pound:yen 163:165 0xA3:0xA5 0243:0245"));
		gridCE.gridy++;
		gridCE.insets.bottom = 5;
		pE.add(help, DialogUtil.px(gridCE));

		// ---
		// Panel "pI".

		GridBagConstraints gridCI = new GridBagConstraints();
		gridCI.insets.top = 5;
		gridCI.insets.left = 5;
		gridCI.anchor = GridBagConstraints.WEST;
		gridCI.fill = GridBagConstraints.NONE;
		gridCI.weightx = 1;

		indent = new JCheckBox(Msg.msg("save.indent"));
		gridCI.gridx = 0;
		gridCI.gridy = 0;
		gridCI.gridwidth = 2;
		pI.add(indent, DialogUtil.px(gridCI));

		indent.setActionCommand("toggleIndent");
		indent.addActionListener(listener);

		MultiLineJLabel indentationLabel =
			new MultiLineJLabel(Msg.msg("save.indentation", 16));
		gridCI.gridy++;
		gridCI.gridwidth = 1; // Not GridBagConstraints.RELATIVE.
		pI.add(indentationLabel, DialogUtil.px(gridCI));

		indentation = new JTextField(15);
		gridCI.gridx++;
		gridCI.insets.right = 5;
		pI.add(indentation, DialogUtil.px(gridCI));

		MultiLineJLabel maxLineLengthLabel =
			new MultiLineJLabel(Msg.msg("save.maxLineLength", 40));
		gridCI.gridx = 0;
		gridCI.gridy++;
		// Labels in the first column get no right inset, while the fields in the second column get
		// 5, so the inset is reset on each new row.
		gridCI.insets.right = 0;
		pI.add(maxLineLengthLabel, DialogUtil.px(gridCI));

		maxLineLength = new JTextField(15);
		gridCI.gridx++;
		gridCI.insets.right = 5;
		pI.add(maxLineLength, DialogUtil.px(gridCI));

		addOpenLines = new JCheckBox(Msg.msg("save.addOpenLines"));
		gridCI.gridx = 0;
		gridCI.gridy++;
		gridCI.gridwidth = 2;
		pI.add(addOpenLines, DialogUtil.px(gridCI));

		dontIndentUnconstrainedDocs =
			new JCheckBox(Msg.msg("save.dontIndentSchemaLessDocs"));
		gridCI.gridy++;
		gridCI.insets.bottom = 5;
		pI.add(dontIndentUnconstrainedDocs, DialogUtil.px(gridCI));

		// ---
		// Panel "p_" (auto save).

		GridBagConstraints gridC_ = new GridBagConstraints();
		gridC_.insets.top = 5;
		gridC_.insets.left = 5;
		gridC_.anchor = GridBagConstraints.WEST;

		autoSave = new JCheckBox(Msg.msg("save.autoSave"));
		gridC_.gridx = 0;
		gridC_.gridy = 0;
		gridC_.gridwidth = 2;
		p_.add(autoSave, DialogUtil.px(gridC_));

		autoSave.setActionCommand("toggleAutoSave");
		autoSave.addActionListener(listener);

		MultiLineJLabel autoSaveIntervalLabel =
			new MultiLineJLabel(Msg.msg("save.autoSaveInterval"));
		gridC_.gridy++;
		gridC_.gridwidth = 1; // Not GridBagConstraints.RELATIVE.
		p_.add(autoSaveIntervalLabel, DialogUtil.px(gridC_));

		// Default 300, range 10 to 1000000, step 20. The lower bound matches the clamp in
		// fillPane.
		autoSaveIntervalModel = new SpinnerNumberModel(300, 10, 1000000, 20);
		autoSaveInterval = new JSpinner(autoSaveIntervalModel);
		gridC_.gridx++;
		gridC_.insets.right = 5;
		p_.add(autoSaveInterval, DialogUtil.px(gridC_));

		MultiLineJLabel autoSaveTimeoutLabel =
			new MultiLineJLabel(Msg.msg("save.autoSaveTimeout"));
		gridC_.gridx = 0;
		gridC_.gridy++;
		gridC_.insets.right = 0;
		gridC_.insets.bottom = 5;
		p_.add(autoSaveTimeoutLabel, DialogUtil.px(gridC_));

		// Default 30, range 10 to 86400, step 10; fillPane passes the same 10 and 86400 when
		// reading "autoSaveTimeout".
		autoSaveTimeoutModel = new SpinnerNumberModel(30, 10, 86400, 10);
		autoSaveTimeout = new JSpinner(autoSaveTimeoutModel);
		gridC_.gridx++;
		gridC_.insets.right = 5;
		p_.add(autoSaveTimeout, DialogUtil.px(gridC_));

		return pane;
	}

	private void toggleSaveCharsAsEntityRefs()
	{
		// Besides enabling, the area is made read-only and given the UIManager text-field colours
		// for the state, so when off it looks like an inactive text field; its text is kept.
		boolean selected = saveCharsAsEntityRefs.isSelected();

		charsSavedAsEntityRefs.setEnabled(selected);
		charsSavedAsEntityRefs.setEditable(selected);
		charsSavedAsEntityRefs.setBackground(UIManager.getColor(
			selected ? "TextField.background" :
			"TextField.inactiveBackground"));
		charsSavedAsEntityRefs.setForeground(UIManager.getColor(
			selected ? "TextField.foreground" :
			"TextField.inactiveForeground"));
	}

	private void toggleIndent()
	{
		// Only enabled and editable states change; the field contents are kept so turning indent
		// back on restores them.
		boolean selected = indent.isSelected();

		indentation.setEditable(selected);
		indentation.setEnabled(selected);
		maxLineLength.setEditable(selected);
		maxLineLength.setEnabled(selected);
		addOpenLines.setEnabled(selected);
		dontIndentUnconstrainedDocs.setEnabled(selected);
	}

	private void toggleAutoSave()
	{
		boolean selected = autoSave.isSelected();

		// The spinner values are kept while disabled; validatePane still stores them and encodes
		// the off state in the interval's sign.
		autoSaveInterval.setEnabled(selected);
		autoSaveTimeout.setEnabled(selected);
	}

	@Override public void focusPane()
	{
		encoding.requestFocus();
	}

	@Override
	public void fillPane(Preferences prefs)
	{
		// The stored token is swapped for the localized label before selection; any other name is
		// selected as is, and a name not in the list leaves the uneditable combo box's selection
		// unchanged.
		String encodingValue = prefs.getString("encoding", "ORIGINAL_ENCODING");

		if ("ORIGINAL_ENCODING".equals(encodingValue)) {
			encodingValue = ORIGINAL_ENCODING_LABEL;
		}
		encoding.setSelectedItem(encodingValue);

		saveCharsAsEntityRefs.setSelected(
			prefs.getBoolean("saveCharsAsEntityRefs", true));
		charsSavedAsEntityRefs.setText(
			prefs.getString("charsSavedAsEntityRefs", ""));
		// setSelected fires no action event, so the toggle is called directly to bring the text
		// area in line with the check box.
		toggleSaveCharsAsEntityRefs();

		// The extra arguments are -1, 16 and 2; a negative result means indentation is off, and
		// the field then shows 2 so that turning indent on offers a usable width.
		int indentValue = prefs.getInt("indent", -1, 16, 2);

		if (indentValue < 0) { // Do not indent.
			indent.setSelected(false);
			indentation.setText("2"); // Sensible default.
		} else {
			indent.setSelected(true);
			indentation.setText(Integer.toString(indentValue));
		}

		int maxLineLengthValue =
			prefs.getInt("maxLineLength", 40, Integer.MAX_VALUE, 78);
		maxLineLength.setText(Integer.toString(maxLineLengthValue));

		addOpenLines.setSelected(prefs.getBoolean("addOpenLines", true));
		dontIndentUnconstrainedDocs.setSelected(
			prefs.getBoolean("dontIndentUnconstrainedDocs", false));

		// Same reason as above: the listener does not run for setSelected, so enabled states are
		// synced here.
		toggleIndent();

		// The sign carries the on/off state: the fallback -300 turns auto save off and shows 300,
		// a stored 5 turns it on and is raised to 10 below, and 0 counts as off.
		int autoSaveIntervalValue =
			prefs.getInt("autoSaveInterval", -1000000, 1000000, -300);

		if (autoSaveIntervalValue <= 0) { // No auto save.
			autoSave.setSelected(false);
			autoSaveIntervalValue = -autoSaveIntervalValue;
		} else {
			autoSave.setSelected(true);
		}

		// Raised to the spinner model's minimum of 10, so the value shown never lies below the
		// spinner's range.
		if (autoSaveIntervalValue < 10) {
			autoSaveIntervalValue = 10;
		}
		autoSaveIntervalModel.setValue(Integer.valueOf(autoSaveIntervalValue));

		int autoSaveTimeoutValue =
			prefs.getInt("autoSaveTimeout", 10, 86400, 30);
		autoSaveTimeoutModel.setValue(Integer.valueOf(autoSaveTimeoutValue));

		toggleAutoSave();

		ensureSaveFileHasExtension.setSelected(
			prefs.getBoolean("ensureSaveFileHasExtension", true));
		makeBackupFiles.setSelected(
			prefs.getBoolean("makeBackupFiles", true));
		updateInclusionsOnSave.setSelected(
			prefs.getBoolean("updateInclusionsOnSave", true));
	}

	@Override
	public boolean validatePane(Preferences prefs)
	{
		// Reverses fillPane's mapping: the localized label is stored as "ORIGINAL_ENCODING", any
		// other item under its own name.
		String encodingValue = (String)encoding.getSelectedItem();

		if (ORIGINAL_ENCODING_LABEL.equals(encodingValue)) {
			encodingValue = "ORIGINAL_ENCODING";
		}
		prefs.putString("encoding", encodingValue);

		// Keys are put one at a time, so when a later check returns false the keys already put
		// stay in prefs.
		prefs.putBoolean("saveCharsAsEntityRefs",
			saveCharsAsEntityRefs.isSelected());

		// The collapsed string, not the raw text, is both parsed and stored.
		String charsSavedAsEntityRefsValue =
			XMLText.collapseWhiteSpace(charsSavedAsEntityRefs.getText());

		// A null result from CharRange.parseRanges rejects the text; badText is given the area and
		// validation stops here.
		if (CharRange.parseRanges(charsSavedAsEntityRefsValue) == null) {
			badText(charsSavedAsEntityRefs);
			return false;
		}
		prefs.putString("charsSavedAsEntityRefs", charsSavedAsEntityRefsValue);

		// -1 is what fillPane reads as "no indentation"; when indent is on, a negative result from
		// checkIntField with bounds 0 and 16 stops validation.
		int indentValue = -1;

		if (indent.isSelected()) {
			indentValue = checkIntField(indentation, 0, 16, -1);

			if (indentValue < 0) {
				return false;
			}
		}

		prefs.putInt("indent", indentValue);

		// Checked regardless of the indent box, so an invalid line length blocks saving even with
		// indentation off.
		int maxLineLengthValue = checkIntField(maxLineLength,
			40, Integer.MAX_VALUE, -1);

		if (maxLineLengthValue < 0) {
			return false;
		}
		prefs.putInt("maxLineLength", maxLineLengthValue);

		prefs.putBoolean("addOpenLines", addOpenLines.isSelected());
		prefs.putBoolean("dontIndentUnconstrainedDocs",
			dontIndentUnconstrainedDocs.isSelected());

		int autoSaveIntervalValue =
			autoSaveIntervalModel.getNumber().intValue();

		// Negating keeps the chosen number for next time; for example 300 with auto save unchecked
		// is stored as -300, which fillPane reads back as off with 300 shown.
		if (!autoSave.isSelected()) {
			autoSaveIntervalValue = -autoSaveIntervalValue;
		}

		prefs.putInt("autoSaveInterval", autoSaveIntervalValue);
		prefs.putInt("autoSaveTimeout",
			autoSaveTimeoutModel.getNumber().intValue());

		prefs.putBoolean("ensureSaveFileHasExtension",
			ensureSaveFileHasExtension.isSelected());
		prefs.putBoolean("makeBackupFiles",
			makeBackupFiles.isSelected());
		prefs.putBoolean("updateInclusionsOnSave",
			updateInclusionsOnSave.isSelected());

		return true;
	}

	@Override
	public void applyPreferences(Preferences prefs)
	{
		// Only the part registered as "autoSavePart" is told to reapply; if no such part exists
		// nothing happens.
		AppPart part = app.getPart("autoSavePart");
		if (part != null) {
			part.applyPreferences();
		}
	}
}
