/*
 * Builds a Swing form for DITA conversion settings and moves them between the widgets and a
 * DITAOptions object. The settings are language, a ditaval filter URL, where five generated lists
 * go, an image path, chunking, output format and verbosity. setOptions loads an existing
 * DITAOptions into the widgets, and getOptions reads them back, returning null when the language
 * or filter text is invalid. The placement of each list is stored as one bit flag (1, 2, 4, 8 or
 * 16) added to the frontmatter or backmatter int arrays. The three filter buttons send action
 * commands to actionPerformed. The static choice arrays are built by the first construction and
 * shared by every pane, as is the last filter URL chosen.
 */
package com.obdelio.xslutil;

import com.obdelio.ditac.convert.Format;
import com.obdelio.ditac.preprocess.Chunking;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.EditText;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLUtil;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class DITAOptionsPane extends JPanel implements ActionListener
{
    private JTextField langField;
    private JTextField filterField;
    private JButton clearFilterButton, editFilterButton, chooseFilterButton;
    /**
     * Remembers the URL last picked in the chooser across all panes, so it is the starting point
     * when the filter field is empty or holds a malformed URL.
     */
    private static URL lastSelectedFilter;
    /**
     * Entries carry values 0 (none), 1 (front) and 2 (back), and each value equals its position in
     * the array. setOptions selects by index and getOptions switches on the value, so the two must
     * stay in step.
     */
    private static LabeledValue[] frontBackMatterValues;
    private JComboBox tocCombo, figurelistCombo, tablelistCombo;
    private JComboBox examplelistCombo, indexlistCombo;
    private JTextField imagePathField;
    private static LabeledValue[] chunkingValues;
    private JComboBox chunkingCombo;
    private static LabeledValue[] formatValues;
    private JComboBox formatCombo;
    private static LabeledValue[] verbosityValues;
    private JComboBox verbosityCombo;

    /**
     * Lays the form out as a two-column grid of label and control, rows 0 to 10. The filter takes
     * two grid rows: its label and button strip, then the text field across both columns. One
     * GridBagConstraints is reused throughout, so each row must reset every setting an earlier row
     * changed.
     */
    public DITAOptionsPane() {
	setLayout(new GridBagLayout());

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.anchor = GridBagConstraints.WEST;
	gbc.insets.top = 5;
	gbc.insets.left = 5;

	// Row 0
	String text = Msg.msg("DOP.lang");

	JLabel langLabel = new JLabel(DialogUtil.buttonLabel(text));
	DialogUtil.setDisplayedMnemonic(langLabel, text);
	gbc.gridx = 0;
	gbc.gridy = 0;
	add(langLabel, gbc);

	langField = new JTextField(6);
	++gbc.gridx;
	gbc.insets.right = 5;
	add(langField, gbc);

	langLabel.setLabelFor(langField);

	// Row 1
	text = Msg.msg("DOP.filter");

	JLabel filterLabel = new JLabel(DialogUtil.buttonLabel(text));
	DialogUtil.setDisplayedMnemonic(filterLabel, text);
	gbc.gridx = 0;
	++gbc.gridy;
	gbc.insets.top = 10;
	gbc.insets.right = 0;
	add(filterLabel, gbc);

	JPanel filterRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
	++gbc.gridx;
	gbc.anchor = GridBagConstraints.EAST;
	gbc.insets.right = 3;
	add(filterRow, gbc);

	filterField = new JTextField(40);
	Font f = filterField.getFont();
	// Shrinks the font by two points but never below 10: size 12 becomes 10, size 11 becomes
	// max(10, 9) = 10, and size 14 becomes 12.
	f = new Font(f.getFamily(), f.getStyle(), Math.max(10, f.getSize()-2));
	filterField.setFont(f);

	gbc.gridx = 0;
	++gbc.gridy;
	// The field spans both columns and stretches horizontally. The next row resets gridwidth, fill
	// and weightx to stop that leaking into the combos below.
	gbc.gridwidth = 2;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1;
	gbc.anchor = GridBagConstraints.WEST;
	gbc.insets.top = 2;
	gbc.insets.right = 5;
	add(filterField, gbc);

	filterLabel.setLabelFor(filterField);

	ImageIcon clearIcon = new ImageIcon(
	    DITAOptionsPane.class.getResource("clear.png"));	   

	clearFilterButton = new JButton(clearIcon);
	DialogUtil.setIconic(clearFilterButton);
	clearFilterButton.setToolTipText(Msg.msg("DOP.clearFilter"));
	clearFilterButton.setActionCommand("clearFilter");
	clearFilterButton.addActionListener(this);
	filterRow.add(clearFilterButton);

	ImageIcon editIcon = new ImageIcon(
	    DITAOptionsPane.class.getResource("edit.png"));

	editFilterButton = new JButton(editIcon);
	DialogUtil.setIconic(editFilterButton);
	editFilterButton.setToolTipText(Msg.msg("DOP.editFilter"));
	editFilterButton.setActionCommand("editFilter");
	editFilterButton.addActionListener(this);
	filterRow.add(editFilterButton);

	ImageIcon chooseIcon = new ImageIcon(
	    DITAOptionsPane.class.getResource("browse.png"));

	chooseFilterButton = new JButton(chooseIcon);
	DialogUtil.setIconic(chooseFilterButton);
	chooseFilterButton.setToolTipText(Msg.msg("DOP.chooseFilter"));
	chooseFilterButton.setActionCommand("chooseFilter");
	chooseFilterButton.addActionListener(this);
	filterRow.add(chooseFilterButton);

	// Must be set before the first list combo is created below. Because the field is static, only
	// the first pane ever builds it.
	if (frontBackMatterValues == null)
	    frontBackMatterValues = frontBackMatterValues();

	// Row 2
	text = Msg.msg("DOP.toc");

	JLabel tocLabel = new JLabel(DialogUtil.buttonLabel(text));	
	DialogUtil.setDisplayedMnemonic(tocLabel, text);
	gbc.gridx = 0;
	++gbc.gridy;
	gbc.gridwidth = 1;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0;
	gbc.insets.top = 10;
	gbc.insets.left = 5;
	gbc.insets.right = 0;
	add(tocLabel, gbc);

	// The same value array feeds all five list combos, but each combo keeps its own selection.
	tocCombo = new JComboBox(frontBackMatterValues);
	++gbc.gridx;
	gbc.insets.right = 5;
	add(tocCombo, gbc);

	tocLabel.setLabelFor(tocCombo);

	// Row 3
	text = Msg.msg("DOP.figurelist");

	JLabel figurelistLabel = new JLabel(DialogUtil.buttonLabel(text));	
	DialogUtil.setDisplayedMnemonic(figurelistLabel, text);
	gbc.gridx = 0;
	++gbc.gridy;
	gbc.insets.top = 2;
	gbc.insets.right = 0;
	add(figurelistLabel, gbc);

	figurelistCombo = new JComboBox(frontBackMatterValues);
	++gbc.gridx;
	gbc.insets.right = 5;
	add(figurelistCombo, gbc);

	figurelistLabel.setLabelFor(figurelistCombo);

	// Row 4
	text = Msg.msg("DOP.tablelist");

	JLabel tablelistLabel = new JLabel(DialogUtil.buttonLabel(text));	
	DialogUtil.setDisplayedMnemonic(tablelistLabel, text);
	gbc.gridx = 0;
	++gbc.gridy;
	gbc.insets.right = 0;
	add(tablelistLabel, gbc);

	tablelistCombo = new JComboBox(frontBackMatterValues);
	++gbc.gridx;
	gbc.insets.right = 5;
	add(tablelistCombo, gbc);

	tablelistLabel.setLabelFor(tablelistCombo);

	// Row 5
	text = Msg.msg("DOP.examplelist");

	JLabel examplelistLabel = new JLabel(DialogUtil.buttonLabel(text));	
	DialogUtil.setDisplayedMnemonic(examplelistLabel, text);
	gbc.gridx = 0;
	++gbc.gridy;
	gbc.insets.right = 0;
	add(examplelistLabel, gbc);

	examplelistCombo = new JComboBox(frontBackMatterValues);
	++gbc.gridx;
	gbc.insets.right = 5;
	add(examplelistCombo, gbc);

	examplelistLabel.setLabelFor(examplelistCombo);

	// Row 6
	text = Msg.msg("DOP.indexlist");

	JLabel indexlistLabel = new JLabel(DialogUtil.buttonLabel(text));	
	DialogUtil.setDisplayedMnemonic(indexlistLabel, text);
	gbc.gridx = 0;
	++gbc.gridy;
	gbc.insets.right = 0;
	add(indexlistLabel, gbc);

	indexlistCombo = new JComboBox(frontBackMatterValues);
	++gbc.gridx;
	gbc.insets.right = 5;
	add(indexlistCombo, gbc);

	indexlistLabel.setLabelFor(indexlistCombo);

	// Row 7
	text = Msg.msg("DOP.imagePath");

	JLabel imagePathLabel = new JLabel(DialogUtil.buttonLabel(text));	
	DialogUtil.setDisplayedMnemonic(imagePathLabel, text);
	gbc.gridx = 0;
	++gbc.gridy;
	gbc.insets.top = 10;
	gbc.insets.left = 5;
	gbc.insets.right = 0;
	add(imagePathLabel, gbc);

	imagePathField = new JTextField(20);
	++gbc.gridx;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1;
	gbc.insets.right = 5;
	add(imagePathField, gbc);

	imagePathLabel.setLabelFor(imagePathField);

	// Row 8
	text = Msg.msg("DOP.chunking");

	JLabel chunkingLabel = new JLabel(DialogUtil.buttonLabel(text));
	DialogUtil.setDisplayedMnemonic(chunkingLabel, text);
	gbc.gridx = 0;
	++gbc.gridy;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0;
	gbc.insets.top = 10;
	gbc.insets.right = 0;
	add(chunkingLabel, gbc);

	if (chunkingValues == null)
	    chunkingValues = chunkingValues();

	chunkingCombo = new JComboBox(chunkingValues);
	++gbc.gridx;
	gbc.insets.right = 5;
	add(chunkingCombo, gbc);

	chunkingLabel.setLabelFor(chunkingCombo);

	// Row 9
	text = Msg.msg("DOP.format");

	JLabel formatLabel = new JLabel(DialogUtil.buttonLabel(text));
	DialogUtil.setDisplayedMnemonic(formatLabel, text);
	gbc.gridx = 0;
	++gbc.gridy;
	gbc.insets.top = 10;
	gbc.insets.right = 0;
	add(formatLabel, gbc);

	if (formatValues == null)
	    formatValues = formatValues();

	formatCombo = new JComboBox(formatValues);
	++gbc.gridx;
	gbc.insets.right = 5;
	add(formatCombo, gbc);

	formatLabel.setLabelFor(formatCombo);


	// Row 10
	text = Msg.msg("DOP.verbosity");

	JLabel verbosityLabel = new JLabel(DialogUtil.buttonLabel(text));
	DialogUtil.setDisplayedMnemonic(verbosityLabel, text);
	gbc.gridx = 0;
	++gbc.gridy;
	gbc.insets.top = 10;
	gbc.insets.right = 0;
	add(verbosityLabel, gbc);

	if (verbosityValues == null)
	    verbosityValues = verbosityValues();

	verbosityCombo = new JComboBox(verbosityValues);
	++gbc.gridx;
	gbc.insets.right = 5;
	// A bottom inset is set only on the last row, so it pads the foot of the form.
	gbc.insets.bottom = 5;
	add(verbosityCombo, gbc);

	verbosityLabel.setLabelFor(verbosityCombo);
    }

    /**
     * Value order matters: indexOfFrontBackMatter returns 0, 1 or 2 and setOptions uses that
     * number directly as a combo index.
     */
    private static LabeledValue[] frontBackMatterValues() 
    {
	return new LabeledValue[] {
	    new LabeledValue(Msg.msg("DOP.frontBackMatter.none"), 0), 
	    new LabeledValue(Msg.msg("DOP.frontBackMatter.front"), 1),
	    new LabeledValue(Msg.msg("DOP.frontBackMatter.back"), 2),
	};
    }

    private static LabeledValue[] chunkingValues() 
    {
	return new LabeledValue[] {
	    new LabeledValue(Msg.msg("DOP.chunking.auto"), Chunking.AUTO),
	    new LabeledValue(Msg.msg("DOP.chunking.single"), Chunking.SINGLE),
	    new LabeledValue(Msg.msg("DOP.chunking.none"), Chunking.NONE),
	};
    }

    /**
     * The first entry is the fallback: setOptions selects index 0 when opts.format is not found in
     * this array.
     */
    private static LabeledValue[] formatValues() 
    {
	return new LabeledValue[] {
	    new LabeledValue(Msg.msg("DOP.format.xhtml"), Format.XHTML),
	    new LabeledValue(Msg.msg("DOP.format.xhtml1.1"), Format.XHTML1_1),
	    new LabeledValue(Msg.msg("DOP.format.html"), Format.HTML),
	    new LabeledValue(Msg.msg("DOP.format.webhelp"), Format.WEB_HELP),
	    new LabeledValue(Msg.msg("DOP.format.javahelp"), Format.JAVA_HELP),
	    new LabeledValue(Msg.msg("DOP.format.htmlhelp"), Format.HTML_HELP),
	    new LabeledValue(Msg.msg("DOP.format.eclipsehelp"), 
			     Format.ECLIPSE_HELP),
	    new LabeledValue(Msg.msg("DOP.format.epub"), Format.EPUB),
	    new LabeledValue(Msg.msg("DOP.format.ps"), Format.PS),
	    new LabeledValue(Msg.msg("DOP.format.pdf"), Format.PDF),
	    new LabeledValue(Msg.msg("DOP.format.odt"), Format.ODT),
	    new LabeledValue(Msg.msg("DOP.format.rtf"), Format.RTF),
	    new LabeledValue(Msg.msg("DOP.format.wml"), Format.WML),
	    new LabeledValue(Msg.msg("DOP.format.docx"), Format.DOCX),
	    new LabeledValue(Msg.msg("DOP.format.fo"), Format.FO),
	};
    }

    /**
     * WARNING comes first, so it is the selection setOptions falls back to for an unknown
     * verbosity.
     */
    private static LabeledValue[] verbosityValues() 
    {
	return new LabeledValue[] {
	    new LabeledValue(Msg.msg("DOP.verbosity.quiet"), 
			     Console.MessageType.WARNING),
	    new LabeledValue(Msg.msg("DOP.verbosity.info"), 
			     Console.MessageType.INFO),
	    new LabeledValue(Msg.msg("DOP.verbosity.verbose"), 
			     Console.MessageType.VERBOSE),
	    new LabeledValue(Msg.msg("DOP.verbosity.debug"), 
			     Console.MessageType.DEBUG),
	};
    }

    /**
     * Disabling a JPanel does not disable its children in Swing, so each control is switched
     * individually before the panel itself.
     */
    public void setEnabled(boolean enabled) 
    {
	langField.setEnabled(enabled);
	filterField.setEnabled(enabled);
	clearFilterButton.setEnabled(enabled);
	editFilterButton.setEnabled(enabled);
	chooseFilterButton.setEnabled(enabled);
	tocCombo.setEnabled(enabled);
	figurelistCombo.setEnabled(enabled);
	tablelistCombo.setEnabled(enabled);
	examplelistCombo.setEnabled(enabled);
	indexlistCombo.setEnabled(enabled);
	imagePathField.setEnabled(enabled);
	chunkingCombo.setEnabled(enabled);
	formatCombo.setEnabled(enabled);
	verbosityCombo.setEnabled(enabled);

        super.setEnabled(enabled);
    }

    // ActionListener -----------------------------------------------------

    public void actionPerformed(ActionEvent evt)
    {
	// The strings match the action commands set on the three filter buttons in the constructor.
	// Any other command is ignored.
	String command = evt.getActionCommand();

	if ("chooseFilter".equals(command))
	    chooseFilter();
	else if ("clearFilter".equals(command))
	    clearFilter();
	else if ("editFilter".equals(command))
	    editFilter();
    }

    private void clearFilter() 
    {
	filterField.setText("");
    }

    /**
     * Loads the filter's XML text into an editor and writes it back only when the text changed.
     * The filter URL must parse and, for saving, must map to a local file.
     */
    private void editFilter()
    {
	URL filter = null;
	String s = filterField.getText().trim();

	// Blank or malformed text leaves filter null, so the field is flagged and nothing is loaded.
	if (s.length() > 0) {
	    try {
		filter = URLUtil.createURL(s);
	    } catch (MalformedURLException e) {		
	    }
        }

        if (filter == null) {
	    DialogUtil.badField(filterField);
    	    return;
        }

	String text = null;
	// One-element array handed to XMLUtil.loadText. Its first slot is later passed as the encoding
	// when saving, so the file is written back with it.
	String encoding[] = new String[1];

	try {
	    text = XMLUtil.loadText(filter, encoding);
	} catch (IOException e) {
	    Alert.showError(this, Msg.msg(
		    "DOP.cannotLoadXML", filter,
		    ThrowableUtil.reason(e)));

	    DialogUtil.badField(filterField);
	    return;
	}

	String editedText = EditText.editText(this, Msg.msg("DOP.editFilter"),
	    text, false, 25, 80);

	// A null result or unchanged text skips saving entirely.
	if (editedText != null && !editedText.equals(text)) {
	    try {
		ShowStatus.showStatus(Msg.msg("DOP.savingXML",
			URLUtil.toShortLabel(filter, 40)));

		// A URL with no file behind it raises a RuntimeException. The catch below reports it the
		// same way as a failed write, after clearing the status line.
		File file = URLUtil.urlToFile(filter);
		if (file == null)
		    throw new RuntimeException(Msg.msg("DOP.canOnlySaveToFile"));

		FileUtil.saveString(editedText, file, encoding[0]);

		ShowStatus.showStatus(Msg.msg("DOP.savedXML",
			URLUtil.toShortLabel(filter, 40)));
	    } catch (Exception e) {
		ShowStatus.showStatus("");
		Alert.showError(this, Msg.msg(
			"DOP.cannotSaveXML", 
			filter, ThrowableUtil.reason(e)));
	    }
	}
    }

    /**
     * The chooser starts from the URL in the field, or from lastSelectedFilter when the field is
     * blank or malformed (that may be null). It lists only files with the ditaval extension.
     */
    private void chooseFilter()
    {
	URL filter = null;
	String s = filterField.getText().trim();

	if (s.length() > 0) {
	    try {
		filter = URLUtil.createURL(s);
	    } catch (MalformedURLException e) {		
	    }
        }
	if (filter == null)
	    filter = lastSelectedFilter;

	ChooseFileOptions opts = new ChooseFileOptions();
	opts.title = Msg.msg("DOP.chooseFilter");
	opts.filterList = new ArrayList();
	opts.filterList.add(new FilterByExtension("ditaval"));

	filter = ChooseURL.chooseOpenFileURL(this, filter, opts);
	// A null result leaves both the field and lastSelectedFilter unchanged.
	if (filter != null) {
	    filterField.setText(filter.toExternalForm());
	    lastSelectedFilter = filter;
	}
    }

    /**
     * Null strings become empty text. Each list combo is set from the bit flags in the frontmatter
     * and backmatter arrays. The chunking, format and verbosity combos fall back to index 0 when
     * indexOfValue returns a negative index for a missing value.
     */
    public void setOptions(DITAOptions opts) 
    {
	langField.setText(opts.lang == null ? "" : opts.lang);
	filterField.setText(opts.filter == null ? "" : 
	    opts.filter.toExternalForm());
	// These flags (1 TOC, 2 figure list, 4 table list, 8 example list, 16 index list) must match
	// the ones getOptions adds.
	tocCombo.setSelectedIndex(indexOfFrontBackMatter(opts, 1));
	figurelistCombo.setSelectedIndex(indexOfFrontBackMatter(opts, 2));
	tablelistCombo.setSelectedIndex(indexOfFrontBackMatter(opts, 4));
	examplelistCombo.setSelectedIndex(indexOfFrontBackMatter(opts, 8));
	indexlistCombo.setSelectedIndex(indexOfFrontBackMatter(opts, 16));
	imagePathField.setText(opts.imagePath == null ? "" : opts.imagePath);
	int i = LabeledValue.indexOfValue(chunkingValues, opts.chunking);
	chunkingCombo.setSelectedIndex(i < 0 ? 0 : i);
	i = LabeledValue.indexOfValue(formatValues, opts.format);
	formatCombo.setSelectedIndex(i < 0 ? 0 : i);
	i = LabeledValue.indexOfValue(verbosityValues, opts.verbosity);
	verbosityCombo.setSelectedIndex(i < 0 ? 0 : i);
    }

    /**
     * Returns the combo index for flag q: 1 if any frontmatter element has it, else 2 if any
     * backmatter element has it, else 0. Front is checked first, so frontmatter {1} with
     * backmatter {1} gives 1 for q = 1.
     */
    private static int indexOfFrontBackMatter(DITAOptions opts, int q)
    {
        if (opts.frontmatter != null && findFrontBackMatter(opts.frontmatter, q))
	    return 1;

        if (opts.backmatter != null && findFrontBackMatter(opts.backmatter, q))
	    return 2;

        return 0;
    }    

    /**
     * True when any element of q has bit x set. An element holding several flags matches each of
     * them: an element 6 matches x = 2 and x = 4 but not x = 1. An empty array returns false.
     */
    private static boolean findFrontBackMatter(int[] q, int x)
    {
        for (int i = 0; i < q.length; ++i) {
	    if ((q[i] & x) != 0)
	        return true;
	}
	return false;
    }

    public void setFocus() 
    {
	langField.requestFocus();
    }

    /**
     * With no error array, invalid fields are flagged directly through DialogUtil.badField.
     */
    public DITAOptions getOptions() 
    {
	return getOptions(null);
    }

    /**
     * On invalid input this returns null. If error is non-null, the offending field is stored in
     * error[0] instead of being flagged here. Blank text fields leave their option null.
     */
    public DITAOptions getOptions(JTextComponent[] error) 
    {
	DITAOptions opts = new DITAOptions();

	String s = langField.getText().trim();
	if (s.length() > 0) {
	    // Accepts two letters, optionally followed by a hyphen and two more: "en" and "en-US"
	    // pass, while "eng" and "en_US" fail.
	    if (!s.matches("[a-zA-Z][a-zA-Z](-[a-zA-Z][a-zA-Z])?")) {
		Alert.showError(this, Msg.msg("DOP.invalidLang", s));

		if (error != null)
		    error[0] = langField;
		else
		    DialogUtil.badField(langField);
		return null;
	    }

	    opts.lang = s;
	}

	s = filterField.getText().trim();
	if (s.length() > 0) {
	    // A malformed filter URL shows no alert, unlike a bad language; only the field is
	    // reported.
	    try {
		opts.filter = URLUtil.createURL(s);
	    } catch (MalformedURLException e) {		
		if (error != null)
		    error[0] = filterField;
		else
		    DialogUtil.badField(filterField);
		return null;
	    }
	}

        // Each list adds its own flag as a separate element, in this combo order. For example, TOC
        // front, figure list front and index back give frontmatter {1, 2} and backmatter {16}. A
        // value of 0 adds nothing, so both arrays stay null when every list is set to none.
        LabeledValue selected = (LabeledValue)tocCombo.getSelectedItem();
        if (selected != null) {
	    switch (selected.intValue()) {
	    case 1:
	        opts.frontmatter = addInt(opts.frontmatter, 1);
		break;

	    case 2:
	        opts.backmatter = addInt(opts.backmatter, 1);
		break;
	    }
	}

        selected = (LabeledValue)figurelistCombo.getSelectedItem();
        if (selected != null) {
	    switch (selected.intValue()) {
	    case 1:
	        opts.frontmatter = addInt(opts.frontmatter, 2);
		break;

	    case 2:
	        opts.backmatter = addInt(opts.backmatter, 2);
		break;
	    }
	}

        selected = (LabeledValue)tablelistCombo.getSelectedItem();
        if (selected != null) {
	    switch (selected.intValue()) {
	    case 1:
	        opts.frontmatter = addInt(opts.frontmatter, 4);
		break;

	    case 2:
	        opts.backmatter = addInt(opts.backmatter, 4);
		break;
	    }
	}

        selected = (LabeledValue)examplelistCombo.getSelectedItem();
        if (selected != null) {
	    switch (selected.intValue()) {
	    case 1:
	        opts.frontmatter = addInt(opts.frontmatter, 8);
		break;

	    case 2:
	        opts.backmatter = addInt(opts.backmatter, 8);
		break;
	    }
	}

        selected = (LabeledValue)indexlistCombo.getSelectedItem();
        if (selected != null) {
	    switch (selected.intValue()) {
	    case 1:
	        opts.frontmatter = addInt(opts.frontmatter, 16);
		break;

	    case 2:
	        opts.backmatter = addInt(opts.backmatter, 16);
		break;
	    }
	}

	s = imagePathField.getText().trim();
	if (s.length() > 0)
	    opts.imagePath = s;

        // The casts hold because each combo was built only from its matching static value array.
        selected = (LabeledValue)chunkingCombo.getSelectedItem();
        if (selected != null)
	    opts.chunking = (Chunking)selected.value;

        selected = (LabeledValue)formatCombo.getSelectedItem();
        if (selected != null)
	    opts.format = (Format)selected.value;

        selected = (LabeledValue)verbosityCombo.getSelectedItem();
        if (selected != null)
	    opts.verbosity = (Console.MessageType)selected.value;

	return opts;
    }

    /**
     * Returns a new array one element longer with v appended; the array passed in is not modified.
     * Null gives { v }, and {1, 2} with v = 16 gives {1, 2, 16}.
     */
    private static int[] addInt(int[] array, int v)
    {
        if (array == null)
	    array = new int[] { v };
	else {
	    int n = array.length;
	    int[] tmp = new int[n+1];
	    System.arraycopy(array, 0, tmp, 0, n);
	    tmp[n] = v;
	    array = tmp;
	}

	return array;
    }
}
