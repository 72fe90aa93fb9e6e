/*
 * Shows a tabbed dialog that fills a Conversion record from user input and returns it. edit loads
 * an existing Conversion, or a blank one when adding, into the widgets of the six tabs built by
 * createForm. It then shows the dialog and returns whatever ok or cancel left in result once
 * setVisible returns. ok reads and checks the tabs in display order, switches to the tab holding
 * the first bad field, and builds a new Conversion only when every check passes and a stylesheet,
 * FO processor or process command is set. Checkboxes and radio buttons carry action commands that
 * match the public toggle and choose methods, which enable dependent widgets or open choosers; the
 * DITA and XHTML tabs clear each other when one is selected.
 */
package com.obdelio.xslutil;

import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.helperapps.HelperApplicationsOptions;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Dialog for adding or editing conversions.
 */
public final class ConversionEditor extends DialogBase {
    /**
     * Tab indexes follow the insertion order in createForm: 0 description, 1 DITA, 2 XHTML, 3
     * transform, 4 process, 5 preview. ok, badField and edit select tabs by these fixed numbers,
     * so adding or reordering a tab means updating every one of those calls.
     */
    private JTabbedPane tabs;

    private JTextField nameField;
    private JTextField descriptionField;
    
    private JTextField iconField;
    private JButton iconPicker;
    private JButton iconChooser;

    private JTextField categoryField;
    
    private JTextField categoryIconField;
    private JButton categoryIconPicker;
    private JButton categoryIconChooser;
    
    /**
     * Exactly one of the two output radios is selected through outputTypeGroup. ok reads only
     * outputIsDirToggle and treats every other state as file output, which requires a non-empty
     * extension.
     */
    private JRadioButton outputIsFileToggle;
    private JRadioButton outputIsDirToggle;
    private ButtonGroup outputTypeGroup;    
    private JTextField extensionField;    
    
    private JCheckBox ditaToggle;
    /**
     * ok compares the DITAOptions returned by this pane with the ditaOptions field to decide
     * whether processDITA must be rebuilt.
     */
    private DITAOptionsPane ditaOptionsPane;
    
    private JCheckBox xhtmlToggle;
    /**
     * Each of the three CSS radios maps to one argument form built by validateXHTMLPane and read
     * back by fillXHTMLPane: ignore gives -css -, apply gives no arguments, and use gives -css
     * followed by the URL in useCSSField.
     */
    private JRadioButton ignoreCSSToggle;
    private JRadioButton applyCSSToggle;
    private JRadioButton useCSSToggle;
    private ButtonGroup applyCSSGroup;
    private JTextField useCSSField;
    private JButton chooseCSSButton;
    
    private JCheckBox styleSheetToggle;
    private JTextField styleSheetField;
    private JButton chooseStyleSheetButton;
    private JCheckBox xslt2Toggle;
    private ConversionParametersPane xsltParametersPane;

    /**
     * The three process radios are mutually exclusive through processKindGroup. ok reads the combo
     * and its parameters only for the FO choice and processField only for the command choice; with
     * no processing, both stay null.
     */
    private JRadioButton foProcessorToggle;
    private JRadioButton processToggle;
    private JRadioButton noProcessingToggle;
    private ButtonGroup processKindGroup;
    private JComboBox foProcessorCombo;
    private ConversionParametersPane foProcessorParametersPane;
    private JTextField processField;
    private JButton chooseProcessButton;

    private JCheckBox previewToggle;
    private JTextField previewField;
    private JButton choosePreviewButton;

    /**
     * Both popup menus are built on first use by doPickIcon and reused afterwards. Each one writes
     * into the icon text field it was created for.
     */
    private JPopupMenu iconMenu;
    private JPopupMenu categoryIconMenu;
    /**
     * Kept per dialog instance as the starting location for the next icon or stylesheet chooser
     * when the related text field holds nothing usable.
     */
    private URL lastIconURL;
    private URL lastStyleSheetURL;
    
    // Input:
    
    private Conversion editedConversion;
    /**
     * Parsed in edit from the edited conversion's processDITA, or null when that conversion has
     * none. ok uses it as the baseline for detecting whether the DITA tab was changed.
     */
    private DITAOptions ditaOptions;
    /**
     * This dialog offers no way to edit it. edit copies it from the edited conversion and passes
     * it to the parameters pane for display, ok passes it unchanged into the new Conversion, and
     * it is reset to null when the conversion has no stylesheet.
     */
    private String styleSheetDoc;
    
    // Output:
    
    private Conversion result;

    /**
     * Static, so the last chosen CSS location is shared by every ConversionEditor in the program,
     * unlike lastIconURL and lastStyleSheetURL, which belong to one dialog.
     */
    private static URL lastSelectedCSS;

    /**
     * Constructs this ConversionEditor.
     *
     * @param owner Parent.
     */
    public ConversionEditor(Dialog owner) {
        super(owner, "", 91);
    }

    /**
     * Constructs this ConversionEditor.
     *
     * @param anchor Parent.
     */
    public ConversionEditor(Component anchor) {
        super(anchor, "", 91);
    }

    /**
     * Builds the six tabs in a fixed order, each with a localized label, an icon resource next to
     * this class and a pane from its create method. Those create methods also assign the widget
     * fields that edit and ok read, so those fields exist only after this method has run.
     */
    protected Component createForm() {
        tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
        
        String s = Msg.msg("CE.description");
        tabs.addTab(DialogUtil.buttonLabel(s),
                    new ImageIcon(
            ConversionEditor.class.getResource("description.png")),
            createDescriptionPane());
        // The index passed here must equal the position of the tab just added. Inserting a tab
        // earlier would shift this index and every later one, including the indexes used by ok and
        // badField.
        DialogUtil.setDisplayedMnemonic(tabs, 0, s);
        
        s = Msg.msg("CE.dita");
        tabs.addTab(DialogUtil.buttonLabel(s),
                new ImageIcon(
            ConversionEditor.class.getResource("dita.png")),
            createDITAPane());
        DialogUtil.setDisplayedMnemonic(tabs, 1, s);

        s = Msg.msg("CE.xhtml");
        tabs.addTab(DialogUtil.buttonLabel(s),
                new ImageIcon(
            ConversionEditor.class.getResource("xhtml.png")),
            createXHTMLPane());
        DialogUtil.setDisplayedMnemonic(tabs, 2, s);

        s = Msg.msg("CE.transform");
        tabs.addTab(DialogUtil.buttonLabel(s),
                new ImageIcon(
            ConversionEditor.class.getResource("transform.png")),
            createTransformPane());
        DialogUtil.setDisplayedMnemonic(tabs, 3, s);

        s = Msg.msg("CE.process");
        tabs.addTab(DialogUtil.buttonLabel(s),
                new ImageIcon(
            ConversionEditor.class.getResource("process.png")),
            createProcessPane());
        DialogUtil.setDisplayedMnemonic(tabs, 4, s);
        
        s = Msg.msg("CE.preview");
        tabs.addTab(DialogUtil.buttonLabel(s),
                new ImageIcon(
            ConversionEditor.class.getResource("preview.png")),
            createPreviewPane());
        DialogUtil.setDisplayedMnemonic(tabs, 5, s);
        
        return tabs;
    }

    /**
     * Validates tab by tab in display order and returns at the first failure, which leaves the
     * dialog open and result still null from edit. A Conversion is built only after every field
     * has passed. It is then discarded again when it equals the conversion being edited.
     */
    public void ok() {
        String name;
        String description;
        
        String iconURL;
        ConversionIcon icon;
        String category;
        
        String categoryIconURL;
        ConversionIcon categoryIcon;
        
        boolean outputIsDir; 
        String extension;
        
        String[] processDITA; 
        String[] processXHTML; 
        
        URL xsltStyleSheet;
        String xsltVersion;
        String[] xsltParameters;
        
        String foProcessorName;
        String[] foProcessorParameters;
        String processCommand;
        
        String previewCommand;
        
        // Validate everything.
        
        name = null;
        description = null;
        
        iconURL = null;
        icon = null;
        category = null;
        
        categoryIconURL = null;
        categoryIcon = null;
        
        outputIsDir = false;
        extension = null; 
        
        processDITA = null; 
        processXHTML = null; 
        
        xsltStyleSheet = null; 
        // Defaults to 1.0 and changes to 2.0 only when the stylesheet box and the XSLT 2.0 box are
        // both checked. It is passed to Conversion even when there is no stylesheet.
        xsltVersion = "1.0";
        String styleSheetText = null;
        xsltParameters = null;
        
        foProcessorName = null;
        foProcessorParameters = null;
        processCommand = null;
        
        previewCommand = null;
        
        name = nameField.getText().trim();
        // The trimmed name must pass XMLText.isName. An empty name only marks the field, while a
        // non-empty invalid name also brings up an error alert that quotes it.
        if (!XMLText.isName(name)) {
            badField(0, nameField);
            
            if (name.length() > 0) {
                Alert.showError(this, Msg.msg("CE.invalidName", name));
            }
            
            return;
        }
                
        description = descriptionField.getText().trim();
        // Blank optional text becomes null, so the Conversion stores absence rather than empty
        // strings. This mirrors edit, which shows null members as empty fields.
        if (description.length() == 0) {
            description = null;
        }

        iconURL = iconField.getText().trim();
        if (iconURL.length() == 0) {
            iconURL = null;
        }
        if (iconURL != null) {
            // A null from parseIconURL means the entered location cannot be used, so the field on
            // tab 0 is marked and ok stops. The category icon below goes through the same check.
            if (ConversionIcon.parseIconURL(iconURL, null) == null) {
                badField(0, iconField);
                return;
            }
            icon = new ConversionIcon(iconURL, null);
        }
        
        category = categoryField.getText().trim();
        if (category.length() == 0) {
            category = null;
        }
        
        categoryIconURL = categoryIconField.getText().trim();
        if (categoryIconURL.length() == 0) {
            categoryIconURL = null;
        }
        if (categoryIconURL != null) {
            if (ConversionIcon.parseIconURL(categoryIconURL, null) == null) {
                badField(0, categoryIconField);
                return;
            }
            categoryIcon = new ConversionIcon(categoryIconURL, null);        
        }
        
        outputIsDir = outputIsDirToggle.isSelected();
        if (!outputIsDir) {
            extension = extensionField.getText().trim();
            // A leading dot is stripped once, so .pdf becomes pdf, while a lone dot becomes empty
            // and is rejected. For directory output, extension stays null.
            if (extension.startsWith(".")) {
                extension = extension.substring(1);
            }
            if (extension.length() == 0) {
                badField(0, extensionField);
                return;
            }
        }
        
        if (ditaToggle.isSelected()) {
            // One-element array used as an out-parameter: when getOptions returns null, it holds
            // the text component to mark on the DITA tab.
            final JTextComponent[] error = new JTextComponent[1];
            DITAOptions ditaOptions = 
                    ditaOptionsPane.getOptions(error);
            if (ditaOptions == null) {
                badField(1, error[0]);
                return;
            }
            
            // Keeping the stored array when the options are equal means that re-serializing
            // through toString and splitArguments cannot create a difference. Such a difference
            // would defeat the equality test at the end of ok.
            if (ObjectUtil.equals(ditaOptions, this.ditaOptions)) {
                // Don't alter processDITA if it was not altered.
                // Keep processDITA exactly as it currently is.
                processDITA = (editedConversion != null && editedConversion.processDITA != null) ? 
                                editedConversion.processDITA : null;
            }
            else {
                // A changed DITA setup is serialized with DITAOptions.toString and split back into
                // an argument array by StringUtil.splitArguments.
                processDITA = StringUtil.splitArguments(ditaOptions.toString());
            }
        }
        
        if (xhtmlToggle.isSelected()) {
            final JTextComponent[] error = new JTextComponent[1];
            // Within this branch, validateXHTMLPane returns null only when the use-CSS choice
            // lacks a valid URL. In that case it has set error[0] to useCSSField, so the XHTML tab
            // (2) is shown with that field marked.
            processXHTML = validateXHTMLPane(error);
            if (processXHTML == null) {
                badField(2, error[0]);
                return; 
            }
        }
        
        if (styleSheetToggle.isSelected()) {
            styleSheetText = styleSheetField.getText().trim();
            if (styleSheetText.length() > 0) {
                // urlOrFile accepts either a URL or a file name. An empty field skips the call, so
                // xsltStyleSheet stays null and the field is marked, with an alert only when some
                // text was actually entered.
                xsltStyleSheet = URLUtil.urlOrFile(styleSheetText);
            }
            if (xsltStyleSheet == null) {
                badField(3, styleSheetField);
            
                if (styleSheetText.length() > 0) {
                    Alert.showError(this, Msg.msg("CE.invalidURL", styleSheetText));
                }
            
                return;
            }
            
            if (xslt2Toggle.isSelected()) {
                xsltVersion = "2.0";
            }
            
            xsltParameters = xsltParametersPane.getParameters();
            // An empty parameter array is stored as null, so "no parameters" and "an empty list"
            // are represented the same way in the resulting Conversion.
            if (xsltParameters != null && xsltParameters.length == 0) {
                xsltParameters = null;
            }
        }
        
        if (foProcessorToggle.isSelected()) {
            // When the processor list is empty, getSelectedItem returns null, so foProcessorName
            // stays null and the parameters are not read. With no stylesheet or command either,
            // the emptiness check below then rejects the conversion.
            foProcessorName = (String) foProcessorCombo.getSelectedItem();
            if (foProcessorName != null) {
                foProcessorParameters = foProcessorParametersPane.getParameters();
                if (foProcessorParameters != null && foProcessorParameters.length == 0) {
                    foProcessorParameters = null;
                }
            }
        }
        else if (processToggle.isSelected()) {
            // Reached only when the command radio is selected. With the no-processing radio
            // selected, neither branch runs and both processor values stay null.
            processCommand = processField.getText().trim();
            if (processCommand.length() == 0) {
                // Empty processCommand not allowed.
                badField(4, processField);
                return;
            }
        }
        
        if (previewToggle.isSelected()) {
            // A checked preview box needs a non-empty command. An unchecked box leaves
            // previewCommand null whatever the field holds.
            previewCommand = previewField.getText().trim();
            if (previewCommand.length() == 0) {
                // Empty previewCommand not allowed.
                badField(5, previewField);
                return;
            }
        }
        
        if (xsltStyleSheet == null && foProcessorName == null &&
                processCommand == null) {
            // At least one transformation (and optional formatting process)
            // must be specified.
            
            tabs.setSelectedIndex(3);
            // Switching to tab 3 and checking the stylesheet box points the user at an input that
            // can satisfy the rule. toggleStyleSheet then enables the matching widgets, because
            // setSelected does not fire the box's action listener.
            styleSheetToggle.setSelected(true);
            toggleStyleSheet();
            
            Alert.showError(this, Msg.msg("CE.emptySpec"));
            return;
        }
        
        // Every value here is already validated and normalized. Blank strings and empty arrays
        // have become null, the extension has no leading dot, and processDITA is the original
        // array when the DITA options did not change.
        result = new Conversion(name, description,
            icon, category, categoryIcon,
            outputIsDir, extension,
            processDITA,
            processXHTML,
            xsltStyleSheet, xsltVersion, styleSheetDoc, xsltParameters,
            foProcessorName, foProcessorParameters,
            processCommand,
            previewCommand);
        
        // Make sure that the edited conversion is replaced only if this is
        // really necessary.

        if (result.equals(editedConversion)) {
            // A null result tells the caller of edit that nothing changed, the same value that
            // cancel produces.
            result = null;
        }
        
        // Hiding the dialog is what lets the setVisible call in edit return and read result.
        setVisible(false);
        dispose();
    }
    
    /**
     * Switches to the given tab at once and defers DialogUtil.badField with invokeLater. The field
     * is therefore marked only after pending Swing events, including the tab change, have been
     * processed and the field is on screen.
     */
    private void badField(int tab, final JTextComponent f) {
        tabs.setSelectedIndex(tab);
        
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                DialogUtil.badField(f);
            }
        });
    }
    
    public void cancel() {
        // Clearing result makes edit return null, just as it does for an unmodified conversion.
        result = null;
        
        setVisible(false);
        dispose();
    }
    
    /**
     * Pops up conversion editor on given conversion.
     *
     * @param options The conversion to be edited. null goes for
     * "add conversion".
     * @return the edited conversion; null if canceled or not modified.
     */
    public Conversion edit(Conversion options) {
        // Kept only while the dialog is open, for the comparisons in ok. The DITA baseline is
        // parsed here once, so ok can tell an untouched DITA tab from an edited one.
        editedConversion = options;
        ditaOptions = null;
        if (editedConversion != null && editedConversion.processDITA != null) {
            ditaOptions = new DITAOptions();
            ditaOptions.parse(editedConversion.processDITA, null);
        }
        
        String initialTab;
        
        initialTab = (options == null) ? Msg.msg("add") : Msg.msg("edit");
        // Strips a trailing ellipsis from the localized action name, so a label such as Add...
        // becomes the title Add.
        if (initialTab.endsWith("...")) {
            initialTab = initialTab.substring(0, initialTab.length() - 3);
        }
        setTitle(DialogUtil.buttonLabel(initialTab));
        
        if (options == null) {
            // Adding starts from new Conversion(""), so the fields are filled with that object's
            // defaults and the name field starts empty. If the name is left empty, ok marks it
            // without an alert.
            options = new Conversion("");
        }
        
        // Fill in fields.
        
        nameField.setText(options.name);
        // Null members map to empty text. This is the reverse of ok, which turns blank text back
        // into null.
        descriptionField.setText(options.description != null ? options.description : "");
        iconField.setText(options.icon != null ? options.icon.location : "");
        categoryField.setText(options.category != null ? options.category : "");
        categoryIconField.setText(options.categoryIcon != null ? options.categoryIcon.location : "");
        
        if (options.outputIsDir) {
            extensionField.setText("");
            outputIsDirToggle.setSelected(true);
        }
        else {
            extensionField.setText(options.outputExtension != null ? options.outputExtension : "");
            outputIsFileToggle.setSelected(true);
        }
        // Each group of setSelected calls is followed by its toggle method because setSelected
        // does not fire action listeners. Without these calls, dependent widgets would keep the
        // enabled state left by the previous edit.
        toggleOutputType();
        
        if (ditaOptions != null) {
            ditaToggle.setSelected(true);
            ditaOptionsPane.setOptions(ditaOptions);
        }
        else {
            ditaToggle.setSelected(false);
            // When the conversion has no DITA processing, the pane still gets a fresh DITAOptions.
            // Checking DITA later then starts from defaults rather than from values left over from
            // a previous edit.
            ditaOptionsPane.setOptions(new DITAOptions());
        }
        toggleDITA();
        
        // fillXHTMLPane sets the XHTML checkbox and the CSS radios from the stored arguments.
        // toggleXHTML then applies the enabled states and, when XHTML is on, clears the DITA box.
        fillXHTMLPane(options.processXHTML);
        toggleXHTML();
        
        boolean b = (options.xsltStyleSheet != null);
        
        if (b) {
            styleSheetField.setText(options.xsltStyleSheet.toExternalForm());
            
            xsltParametersPane.setParameters(options.xsltParameters);

            styleSheetDoc = options.styleSheetDoc;
            xsltParametersPane.setDocumentation(styleSheetDoc, null);
            
            // A stored version starting with 1, such as 1.0, leaves the XSLT 2.0 box unchecked,
            // while 2.0 checks it.
            xslt2Toggle.setSelected(!options.xsltVersion.startsWith("1"));
        }
        else {
            styleSheetField.setText("");
            xsltParametersPane.setParameters(null);

            // Reset so that documentation from a previously edited conversion is not carried into
            // one without a stylesheet.
            styleSheetDoc = null;
            
            xslt2Toggle.setSelected(false);
        }
        
        styleSheetToggle.setSelected(b);
        toggleStyleSheet();
        
    	if (options.foProcessorName != null) {
            // On this non-editable combo, setSelectedItem leaves the current selection unchanged
            // when the stored processor name is not in the list.
            foProcessorCombo.setSelectedItem(options.foProcessorName);
            foProcessorParametersPane.setParameters(options.foProcessorParameters);
                
            processField.setText("");

            foProcessorToggle.setSelected(true);
        }
        else if (options.processCommand != null) {
            // JComboBox.setSelectedIndex(0) throws on an empty model, hence the size check.
            // Resetting the combo, parameters and command keeps stale values from an earlier edit
            // out of the inactive controls.
            if (foProcessorCombo.getModel().getSize() > 0) {
                foProcessorCombo.setSelectedIndex(0);
            }
            foProcessorParametersPane.setParameters(null);

            processField.setText(options.processCommand);

            processToggle.setSelected(true);
        }
    	else {
            if (foProcessorCombo.getModel().getSize() > 0) {
                foProcessorCombo.setSelectedIndex(0);
            }
            foProcessorParametersPane.setParameters(null);

            processField.setText("");

            noProcessingToggle.setSelected(true);
        }
    	// Runs once after all three branches so the enabled state matches whichever process radio
    	// was selected above.
    	toggleProcess();
        
        // A preview command is present exactly when previewCommand is non-null, and that drives
        // both the checkbox and the field text.
        b = (options.previewCommand != null);
        
        previewField.setText(b ? options.previewCommand : "");
        previewToggle.setSelected(b);
        togglePreview();
        
        // Pop it up.
        
        getRootPane().setDefaultButton(dialogButtons[0]);
        
        pack();
        setLocationRelativeTo(dialogAnchor);
        // Opens on the description tab with focus in the name field, the first value ok validates.
        tabs.setSelectedIndex(0);
        nameField.requestFocus();
        
        // Cleared before showing so that a value from an earlier call cannot be returned. The line
        // after setVisible reads result, so the code relies on that call not returning until ok or
        // cancel has hidden the dialog.
        result = null;
        setVisible(true);
        
        // Dropped after the dialog closes so that the editor does not keep a reference to the
        // caller's conversion between calls.
        editedConversion = null;

        return result;
    }
    
    //////////////////////////////////////////////////////////////////////
    // Conversion name and description
    //////////////////////////////////////////////////////////////////////
    
    private JPanel createDescriptionPane() {
    	// Lays out a three-column grid: labels and full-width fields span all three columns, the
    	// icon button pairs sit in column 2 anchored east, and the file-output row gives one
    	// column each to the radio, the extension label and the extension field. One
    	// GridBagConstraints object is changed from row to row, so each block resets what the
    	// previous block altered, and moving a block changes the layout of the rows after it.
    	JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        
        JLabel label;
        String s;
        
        constraints.insets.top = 5;
        constraints.insets.left = 5; constraints.insets.right = 5;
        constraints.anchor = GridBagConstraints.WEST;
        
        // Name
        
        s = Msg.msg("CE.name");
        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);
        
        constraints.gridx = 0; constraints.gridy = 0; constraints.gridwidth = 3;
        
        p.add(label, constraints);
        
        nameField = new JTextField(20);
        
        constraints.gridy++;
        constraints.insets.top = 2;
        
        p.add(nameField, constraints);
        label.setLabelFor(nameField);
        
        // Description
        
    	s = Msg.msg("CE.descriptionField");
        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);
        
        constraints.gridy++;
        // A top inset of 30 before each group label separates the groups, and the field below it
        // goes back to 2 so it sits close under its label.
        constraints.insets.top = 30;
        
        p.add(label, constraints);
        
        descriptionField = new JTextField(45);
        
        constraints.gridy++;
        constraints.fill = GridBagConstraints.HORIZONTAL; constraints.weightx = 1;
        constraints.insets.top = 2;
        
        p.add(descriptionField, constraints);
        label.setLabelFor(descriptionField);
        
        // Icon
                
    	s = Msg.msg("CE.iconField");
        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);
        
        constraints.gridy++;
        constraints.gridwidth = 1; constraints.fill = GridBagConstraints.NONE; 
        constraints.weightx = 0;
        constraints.insets.top = 5;
        
        p.add(label, constraints);
        
        // Creating the pane with false assigns iconPicker and iconChooser. The later call with
        // true assigns the category icon pair.
        JPanel iconPane = createIconPane(false);
        
        // gridx moves from 0 to 2, so the button pair lands in the last column while its label
        // stays in the first.
        constraints.gridx += 2; constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets.left = 3; constraints.insets.right = 3;
        
        p.add(iconPane, constraints);
        
        iconField = new JTextField(45);
        
        // Restores the column, span, anchor, fill and insets that were changed for the icon
        // buttons, so the following field again fills all three columns.
        constraints.gridx = 0; constraints.gridy++; 
        constraints.gridwidth = 3; constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL; constraints.weightx = 1;
        constraints.insets.top = 2;
        constraints.insets.left = 5; constraints.insets.right = 5;
        
        p.add(iconField, constraints);
        label.setLabelFor(iconField);
        
        // Category
                
    	s = Msg.msg("CE.categoryField");
        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);
        
        constraints.gridy++;
        constraints.fill = GridBagConstraints.NONE; constraints.weightx = 0;
        constraints.insets.top = 30;
        
        p.add(label, constraints);
        
        categoryField = new JTextField(20);
        
        constraints.gridy++;
        constraints.insets.top = 2;
        
        p.add(categoryField, constraints);
        label.setLabelFor(categoryField);
        
        // Category Icon
        
    	s = Msg.msg("CE.categoryIconField");
        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);
        
        constraints.gridy++;
        constraints.gridwidth = 1;
        constraints.insets.top = 5;
        
        p.add(label, constraints);
        
        JPanel categoryIconPane = createIconPane(true);
        
        constraints.gridx += 2; constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets.left = 3; constraints.insets.right = 3;
        
        p.add(categoryIconPane, constraints);
        
    	categoryIconField = new JTextField(45);
        
        constraints.gridx = 0; constraints.gridy++; 
        constraints.gridwidth = 3; constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL; constraints.weightx = 1;
        constraints.insets.top = 2;
        constraints.insets.left = 5; constraints.insets.right = 5;
        
        p.add(categoryIconField, constraints);
        label.setLabelFor(categoryIconField);
                
        // Output type
        
        s = Msg.msg("CE.outputType");
        label = new JLabel(DialogUtil.buttonLabel(s));
        
        constraints.gridy++;
        constraints.fill = GridBagConstraints.NONE; constraints.weightx = 0;
        constraints.insets.top = 30;
        
        p.add(label, constraints);
        
        s = Msg.msg("CE.outputIsFile");
        outputIsFileToggle = new JRadioButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(outputIsFileToggle, s);
	// Both output radios carry the action command toggleOutputType, the name of the public method
	// below that enables or disables the extension field.
	outputIsFileToggle.addActionListener(this);
	outputIsFileToggle.setActionCommand("toggleOutputType");
        
        constraints.gridy++; constraints.gridwidth = 1;
        // A right inset of 0 keeps the file radio close to the extension label in the next column.
        constraints.insets.top = 2; constraints.insets.right = 0;
        
        p.add(outputIsFileToggle, constraints);

        s = Msg.msg("CE.outputExtension");
        JLabel extensionLabel = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(extensionLabel, s);
        
        constraints.gridx++;
        p.add(extensionLabel, constraints);
        
        extensionField = new JTextField(10);
        
        constraints.gridx++; 
        constraints.insets.right = 5;
        
        p.add(extensionField, constraints);
        extensionLabel.setLabelFor(extensionField);
        
        s = Msg.msg("CE.outputIsDir");
        outputIsDirToggle = new JRadioButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(outputIsDirToggle, s);
	outputIsDirToggle.addActionListener(this);
	outputIsDirToggle.setActionCommand("toggleOutputType");
        
        constraints.gridx = 0; constraints.gridy++; 
        constraints.gridwidth = 3;
        constraints.insets.top = 2;
        constraints.insets.bottom = 5;
        
        p.add(outputIsDirToggle, constraints);
        
        // Grouping makes the two radios mutually exclusive. edit selects one of them in either
        // branch before the dialog is shown.
        outputTypeGroup = new ButtonGroup();
        
        outputTypeGroup.add(outputIsFileToggle);
        outputTypeGroup.add(outputIsDirToggle);
        
        return p;
    }
    
    public void toggleOutputType() {
        boolean fileOutput = outputIsFileToggle.isSelected();
        
        // The extension text is kept but disabled for directory output, and ok does not read it in
        // that case.
        extensionField.setEnabled(fileOutput);
    }
    
    /**
     * Builds a right-aligned pair of icon buttons, one to pick from stock icons and one to browse
     * for an image. They are stored in the category or main icon fields depending on onCategory,
     * with action commands that match the public pick and choose methods.
     */
    private JPanel createIconPane(boolean onCategory) {
    	JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        
        Icon icon;
        JButton picker;
        JButton chooser;
        
        icon = new ImageIcon(
            ConversionEditor.class.getResource("pick_icon.png"));
        picker = new JButton(icon);  
        DialogUtil.setIconic(picker);
        picker.setToolTipText(Msg.msg("CE.pickIcon"));
        picker.addActionListener(this);
        p.add(picker);
            
        icon = new ImageIcon(ConversionEditor.class.getResource("browse.png"));
        chooser = new JButton(icon);
        DialogUtil.setIconic(chooser);
        
        chooser.setToolTipText(Msg.msg("CE.chooseIcon"));
        chooser.addActionListener(this);
        p.add(chooser);
                
        if (onCategory) {
            categoryIconPicker = picker;
            categoryIconPicker.setActionCommand("pickCategoryIcon");
            
            categoryIconChooser = chooser;
            chooser.setActionCommand("chooseCategoryIcon");
        }
        else {
            iconPicker = picker;
            iconPicker.setActionCommand("pickIcon");
            
            iconChooser = chooser;
            iconChooser.setActionCommand("chooseIcon");
        }
        
        return p;
    }
 
    /**
     * This handler and the three below it only choose which of the two icon fields the shared
     * helpers doPickIcon and doChooseIcon act on.
     */
    public void pickCategoryIcon() {
        doPickIcon(true);
    }

    public void chooseCategoryIcon() {
        doChooseIcon(true);
    }    
    
    public void pickIcon() {
        doPickIcon(false);
    }

    public void chooseIcon() {
        doChooseIcon(false);
    }
    
    private void doPickIcon(boolean onCategory) {
        JPopupMenu menu;
        JButton picker;
        
        if (onCategory) {
            // The menu for each field is created once and cached, so later clicks reuse the same
            // items and their listeners.
            if (categoryIconMenu == null) {
        	categoryIconMenu = createIconMenu(categoryIconField);
            }
            menu = categoryIconMenu;
            picker = categoryIconPicker;
        }
        else {
            if (iconMenu == null) {
                iconMenu = createIconMenu(iconField);
            }
            menu = iconMenu;
            picker = iconPicker;
        }
        
        // The popup is shown relative to the button that was clicked, so each icon row's menu
        // opens at its own picker.
        DialogUtil.showMenu(menu, picker);
    }
             
    private JPopupMenu createIconMenu(final JTextField field) {
        JPopupMenu menu = new JPopupMenu();
        // A GridLayout with 0 rows and 4 columns adds rows as needed, so 10 stock icons take 3
        // rows.
        menu.setLayout(new GridLayout(0, 4, 2, 2));
        
        ConversionIcon[] icons = ConversionIcon.getStockIcons();
        for (int i = 0; i < icons.length; ++i) {
            final ConversionIcon ii = icons[i];
            
            JMenuItem item = new JMenuItem(ii);
            DialogUtil.setIconic(item);
            
            // Each listener captures its own final copy of the location, so every item writes its
            // own icon's location into the field. ok later checks that text with parseIconURL.
            final String iconLocation = ii.location;
            item.setToolTipText(iconLocation);
            
            item.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent event) {
                            field.setText(iconLocation);
                        }
                    });
            
            menu.add(item);
        }
        
        return menu;
    }
    
    /**
     * The chooser starts at the URL or file currently typed in the field. If that is empty or
     * unusable, it starts at the last icon chosen in this dialog.
     */
    private void doChooseIcon(boolean onCategory) {
        JTextField field = onCategory ? categoryIconField : iconField;
        
        URL url = null;
        
        String s = field.getText().trim();
        if (s.length() > 0) {
            url = URLUtil.urlOrFile(s);
        }
        
        if (url == null) {
            url = lastIconURL;
        }
        
        url = ChooseURL.chooseOpenFileURL(this, url, 
                        chooseFileOptions("png", "jpg", "jpeg", "gif"));
        // A null return means the chooser was dismissed, so neither the field nor lastIconURL
        // changes.
        if (url == null) {
            return;
        }
        
        lastIconURL = url;
        field.setText(url.toExternalForm());
    }
    
    /**
     * Creates one extension filter and makes it both the active filter and the only entry in the
     * filter list. The chooser then offers just the given extensions: png, jpg, jpeg and gif for
     * icons, and xsl for stylesheets.
     */
    private static ChooseFileOptions chooseFileOptions(String... exts) {
	ChooseFileOptions options = new ChooseFileOptions();
        
	options.activeFilter = new FilterByExtension(exts);
	options.filterList = new ArrayList<>();
	options.filterList.add(options.activeFilter);
	
        return options;
    }
    
    //////////////////////////////////////////////////////////////////////
    // DITA
    //////////////////////////////////////////////////////////////////////

    private JPanel createDITAPane() {
    	// Two rows: the DITA checkbox, then the titled DITAOptionsPane stretched horizontally
    	// under it.
    	JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        
        String s;
        
        // DITA toggle
        
        s = Msg.msg("CE.inputIsDITA");
        ditaToggle = new JCheckBox(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(ditaToggle, s);
        
	ditaToggle.addActionListener(this);
	// The action command names the public toggleDITA method, which enables the options pane and
	// clears the XHTML choice.
	ditaToggle.setActionCommand("toggleDITA");
        
        constraints.gridx = 0; constraints.gridy = 0;
        constraints.insets.top = 5; 
        constraints.insets.left = 5; constraints.insets.right = 5;
        constraints.anchor = GridBagConstraints.WEST;
        
        p.add(ditaToggle, constraints);

        // Options

        ditaOptionsPane = new DITAOptionsPane();
        
        ditaOptionsPane.setBorder(
            BorderFactory.createTitledBorder(Msg.msg("CE.ditaOptions")));
        
        constraints.gridy++;
        constraints.fill = GridBagConstraints.HORIZONTAL; constraints.weightx = 1;
        constraints.insets.bottom = 5;
        
        p.add(ditaOptionsPane, constraints);
        
        return p;
    }
    
    /**
     * Enables the options pane only while DITA is checked. Checking it also unchecks XHTML and
     * calls toggleXHTML, which sees XHTML off and does not call back here, so the two toggles
     * cannot recurse.
     */
    public void toggleDITA() {
        boolean hasDITA = ditaToggle.isSelected();
        
        ditaOptionsPane.setEnabled(hasDITA);
        if (hasDITA) {
            xhtmlToggle.setSelected(false);
            toggleXHTML();
        }
    }
        
    //////////////////////////////////////////////////////////////////////
    // XHTML
    //////////////////////////////////////////////////////////////////////

    private JPanel createXHTMLPane() {
        // Puts the XHTML checkbox above a titled panel that stacks the three CSS radios and then a
        // row holding the CSS location field and its browse button. That inner panel uses a second
        // constraints object, so its settings do not disturb the outer layout.
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        
        String s;
        
        // XHTML toggle
        
        s = Msg.msg("CE.inputIsXHTML");
        xhtmlToggle = new JCheckBox(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(xhtmlToggle, s);
        
	xhtmlToggle.addActionListener(this);
	xhtmlToggle.setActionCommand("toggleXHTML");
        
        constraints.gridx = 0; constraints.gridy = 0;
        constraints.insets.top = 5; 
        constraints.insets.left = 5; constraints.insets.right = 5;
        constraints.anchor = GridBagConstraints.WEST;
        
        p.add(xhtmlToggle, constraints);

        // XHTML options

        JPanel xhtmlPane = new JPanel(new GridBagLayout());
        
        xhtmlPane.setBorder(
            BorderFactory.createTitledBorder(Msg.msg("CE.cssStyles")));
        
        constraints.gridy++;
        constraints.fill = GridBagConstraints.HORIZONTAL; constraints.weightx = 1;
        constraints.insets.top = 10; constraints.insets.bottom = 5;
        
        p.add(xhtmlPane, constraints);
        
        GridBagConstraints constraints2 = new GridBagConstraints();
        constraints2.insets.top = 5;
        constraints2.insets.left = 5; constraints2.insets.right = 5;
        constraints2.gridwidth = 2;
        constraints2.anchor = GridBagConstraints.WEST;
        
        s = Msg.msg("CE.ignoreCSS");
        ignoreCSSToggle = new JRadioButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(ignoreCSSToggle, s);
        
        ignoreCSSToggle.addActionListener(this);
	ignoreCSSToggle.setActionCommand("toggleUseCSS");
        
        constraints2.gridx = 0; constraints2.gridy = 0;
        xhtmlPane.add(ignoreCSSToggle, constraints2);
        
        s = Msg.msg("CE.applyCSS");
        applyCSSToggle = new JRadioButton(DialogUtil.buttonLabel(s));
        // Apply is the preselected CSS choice, and fillXHTMLPane resets to it whenever the stored
        // arguments name no other choice.
        applyCSSToggle.setSelected(true);
        DialogUtil.setMnemonic(applyCSSToggle, s);
        
        applyCSSToggle.addActionListener(this);
	applyCSSToggle.setActionCommand("toggleUseCSS");
        
        constraints2.gridy++;
        xhtmlPane.add(applyCSSToggle, constraints2);
        
        s = Msg.msg("CE.useCSS");
        useCSSToggle = new JRadioButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(useCSSToggle, s);
        
        useCSSToggle.addActionListener(this);
	useCSSToggle.setActionCommand("toggleUseCSS");
        
        constraints2.gridy++;
        xhtmlPane.add(useCSSToggle, constraints2);
        
        // Grouping makes ignore, apply and use mutually exclusive, and all three share the
        // toggleUseCSS action command.
        applyCSSGroup = new ButtonGroup();
        
        applyCSSGroup.add(ignoreCSSToggle);
        applyCSSGroup.add(applyCSSToggle);
        applyCSSGroup.add(useCSSToggle);
        
        useCSSField = new JTextField(45);
        
        constraints2.gridy++;
        constraints2.gridwidth = 1;
        constraints2.fill = GridBagConstraints.HORIZONTAL; constraints2.weightx = 1;
        constraints2.insets.top = 1; constraints2.insets.right = 0;
        constraints2.insets.bottom = 5;
        
        xhtmlPane.add(useCSSField, constraints2);

        Icon icon = new ImageIcon(
            ConversionEditor.class.getResource("browse.png"));
        chooseCSSButton = new JButton(icon);
        DialogUtil.setIconic(chooseCSSButton);
        chooseCSSButton.setToolTipText(Msg.msg("CE.chooseCSS"));
        chooseCSSButton.addActionListener(this);
        chooseCSSButton.setActionCommand("chooseCSS");
        
        constraints2.gridx++;
        constraints2.fill = GridBagConstraints.NONE; constraints2.weightx = 0;
        constraints2.insets.left = 2; constraints2.insets.right = 5;
        
        xhtmlPane.add(chooseCSSButton, constraints2);
        
        return p;
    }
    
    /**
     * Enables the three CSS radios only while XHTML is checked. The location field and browse
     * button also need the use radio, so they are left to toggleUseCSS. Checking XHTML unchecks
     * DITA and calls toggleDITA, which sees DITA off and does not call back.
     */
    public void toggleXHTML() {
        boolean hasXHTML = xhtmlToggle.isSelected();
        
        ignoreCSSToggle.setEnabled(hasXHTML);
        applyCSSToggle.setEnabled(hasXHTML);
        useCSSToggle.setEnabled(hasXHTML);
        
        if (hasXHTML) {
            toggleUseCSS();
        }
        else {
            useCSSField.setEnabled(false);
            chooseCSSButton.setEnabled(false);
        }
        
        if (hasXHTML) {
            ditaToggle.setSelected(false);
            toggleDITA();
        }
    }
 
    public void toggleUseCSS() {
        boolean useCSS = useCSSToggle.isSelected();
        
        // The CSS location field and its browse button are enabled together, exactly when the
        // use-CSS radio is selected.
        useCSSField.setEnabled(useCSS);
        chooseCSSButton.setEnabled(useCSS);
    }
    
    /**
     * The chooser starts at the URL typed in the CSS field, or else at the static lastSelectedCSS.
     * Only a confirmed choice updates that shared memory and the field.
     */
    public void chooseCSS() {
        ChooseFileOptions options; 
        URL url;
        
        url = getUseCSSURL();
        if (url == null) {
            url = lastSelectedCSS;
        }
        
        options = new ChooseFileOptions();
        // Unlike the icon and stylesheet choosers, this one sets its filter through
        // setActiveFilter with css instead of the local chooseFileOptions helper.
        options.setActiveFilter("css");
        
        url = ChooseURL.chooseOpenFileURL(this, url, options);
        if (url == null) {
            return;
        }
        
        lastSelectedCSS = url;
        useCSSField.setText(url.toExternalForm());
    }
    
    /**
     * Resets the CSS controls to apply with an empty location, then reads the stored XHTML
     * arguments. A null array means XHTML is off, and an empty array means XHTML is on with apply.
     * Otherwise the array is read as a run of -css value pairs.
     */
    private void fillXHTMLPane(String[] args) {
        applyCSSToggle.setSelected(true);
        useCSSField.setText("");
                
        if (args == null) {
            xhtmlToggle.setSelected(false);
        }
        else {
            xhtmlToggle.setSelected(true);
        
        // Parse options
        
        int i = 0;
        int n = args.length;
        
        // Reads consecutive -css pairs, and a later pair overrides an earlier one. For example,
        // -css - selects ignore, while -css file:/a.css selects use and puts that URL in the
        // field. The loop stops at the first argument that is not -css.
        while (i < n && "-css".equals(args[i])) {
            if (i+1 >= n) {
                // A trailing -css without a value ends parsing and leaves the previous choice in
                // place.
                break;
            }
            
            String value = args[i+1];
            
            if ("-".equals(value)) {
                ignoreCSSToggle.setSelected(true);
            }
            else {
                URL url = null;
                try {
                    // A value that createURL rejects is skipped, so the apply choice set at the
                    // top, or an earlier pair, remains in effect.
                    url = URLUtil.createURL(value);
                }
                catch (MalformedURLException e) {
                    // ignore
                }
                
                if (url != null) {
                    useCSSToggle.setSelected(true);
                    useCSSField.setText(url.toExternalForm());
                }
            }
            
            i += 2;
        }
        }
    }
    
    /**
     * Maps the CSS radio to the argument array stored in Conversion.processXHTML: ignore gives
     * -css -, apply gives the non-null StringUtil.EMPTY_LIST, and use gives -css followed by the
     * URL. It returns null either when XHTML is off or when use is selected without a valid URL,
     * and only the second case sets error[0].
     */
    private String[] validateXHTMLPane(JTextComponent[] error) {
        String[] args = null;
        
        if (xhtmlToggle.isSelected()) {
            if (ignoreCSSToggle.isSelected()) {
                args = new String[] { "-css", "-" };
            }
            else if (applyCSSToggle.isSelected()) {
                // The empty list stays non-null, so ok still records XHTML processing and only a
                // null array means no XHTML.
                args = StringUtil.EMPTY_LIST;
            }
            else {
                URL url = getUseCSSURL();
                if (url == null) {
                    error[0] = useCSSField;
                }
                else {
                    args = new String[] { "-css", url.toExternalForm() };
                }
            }
        }
        
        return args;
    }
    
    /**
     * Returns null for blank or malformed text. It uses the stricter URLUtil.createURL, whereas
     * the stylesheet field goes through urlOrFile.
     */
    private URL getUseCSSURL() {
        URL url = null;
        
        String s = useCSSField.getText().trim();
        if (s.length() > 0) {
            try {
                url = URLUtil.createURL(s);
            }
            catch (MalformedURLException e) {
                // ignore
            }
        }
        
        return url;
    }
    
    //////////////////////////////////////////////////////////////////////
    // XSLT
    //////////////////////////////////////////////////////////////////////

    private JPanel createTransformPane() {
        // Stacks the stylesheet checkbox, the location field with its browse button, the XSLT 2.0
        // checkbox and a titled parameters panel. The parameters panel fills both directions with
        // weighty 1, so it takes any spare height when the dialog grows.
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        
        String s;
        
        // XSL style sheet toggle
        
        s = Msg.msg("CE.styleSheet");
        styleSheetToggle = new JCheckBox(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(styleSheetToggle, s);
        
	styleSheetToggle.addActionListener(this);
	styleSheetToggle.setActionCommand("toggleStyleSheet");
        
        constraints.gridx = 0; constraints.gridy = 0; constraints.gridwidth = 2;
        constraints.insets.top = 5; 
        constraints.insets.left = 5; constraints.insets.right = 5;
        constraints.anchor = GridBagConstraints.WEST;
        
        p.add(styleSheetToggle, constraints);
        
        // XSL style sheet
        
        styleSheetField = new JTextField(45);
        
        constraints.gridy++;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL; constraints.weightx = 1;
        constraints.insets.top = 1; constraints.insets.right = 0;
        
        p.add(styleSheetField, constraints);

        Icon icon = new ImageIcon(
            ConversionEditor.class.getResource("browse.png"));
        chooseStyleSheetButton = new JButton(icon);
        DialogUtil.setIconic(chooseStyleSheetButton);
        chooseStyleSheetButton.setToolTipText(Msg.msg("CE.chooseStyleSheet"));
        chooseStyleSheetButton.addActionListener(this);
        chooseStyleSheetButton.setActionCommand("chooseStyleSheet");
        
        constraints.gridx++;
        constraints.fill = GridBagConstraints.NONE; constraints.weightx = 0;
        constraints.insets.left = 2; constraints.insets.right = 5;
        
        p.add(chooseStyleSheetButton, constraints);
        
        // XSLT 2.0
        
        s = Msg.msg("CE.isXSLT2");
        xslt2Toggle = new JCheckBox(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(xslt2Toggle, s);
        
        constraints.gridx = 0; constraints.gridy++; constraints.gridwidth = 2;
        constraints.insets.left = 5;
        
        p.add(xslt2Toggle, constraints);
        
        // XSL style sheet parameters
        
        JPanel paramsPane = new JPanel(new GridBagLayout());
        
        paramsPane.setBorder(
            BorderFactory.createTitledBorder(Msg.msg("CE.styleSheetParameters")));
        
        constraints.gridy++;
        // BOTH fill with weightx and weighty of 1 lets the parameters area stretch, while the rows
        // above keep their natural height.
        constraints.fill = GridBagConstraints.BOTH; constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.insets.top = 10; constraints.insets.bottom = 5;
        
        p.add(paramsPane, constraints);
        
        GridBagConstraints constraints2 = new GridBagConstraints();
        constraints2.anchor = GridBagConstraints.WEST;
        
        xsltParametersPane = new ConversionParametersPane(10, 20, 30, true);
        
        constraints2.gridx = 0; constraints2.gridy = 0;
        constraints2.fill = GridBagConstraints.BOTH; constraints2.weightx = 1;
        constraints2.weighty = 1;
        constraints2.insets.top = 3;
        constraints2.insets.left = 3; constraints2.insets.right = 3;
        
        paramsPane.add(xsltParametersPane, constraints2);
        
        // The hint is placed below the parameters pane and does not stretch.
        HintLabel l = new HintLabel(Msg.msg("CE.paramVariablesHint"));
        
        constraints2.gridy++;
        constraints2.fill = GridBagConstraints.NONE; constraints2.weightx = 0;
        constraints2.weighty = 0;
        constraints2.insets.top = 0;
        constraints2.insets.left = 5; constraints2.insets.right = 5;
        constraints2.insets.bottom = 5;
        
        paramsPane.add(l, constraints2);
        
        return p;
    }
    
    /**
     * Enables or disables every stylesheet widget together. Their contents are kept while
     * disabled, and ok ignores them when the box is unchecked.
     */
    public void toggleStyleSheet() {
        boolean hasStyleSheet = styleSheetToggle.isSelected();

        styleSheetField.setEnabled(hasStyleSheet);
        chooseStyleSheetButton.setEnabled(hasStyleSheet);
        xslt2Toggle.setEnabled(hasStyleSheet);
        xsltParametersPane.setEnabled(hasStyleSheet);
    }
    
    /**
     * Starts the chooser at the typed URL or file, or else at the last stylesheet chosen in this
     * dialog. A dismissed chooser returns null and changes nothing.
     */
    public void chooseStyleSheet() {
        URL url = null;
        
        String s = styleSheetField.getText().trim();
        if (s.length() > 0) {
            url = URLUtil.urlOrFile(s);
        }
        
        if (url == null) {
            url = lastStyleSheetURL;
        }
        
        url = ChooseURL.chooseOpenFileURL(this, url, chooseFileOptions("xsl"));
        if (url == null) {
            return;
        }
        
        lastStyleSheetURL = url;
        styleSheetField.setText(url.toExternalForm());
    }
    
    //////////////////////////////////////////////////////////////////////
    // Process
    //////////////////////////////////////////////////////////////////////

    private JPanel createProcessPane() {
        // Stacks the FO processor radio and combo, an indented titled parameters panel, the
        // command radio, an indented command row with its browse button and hint, and finally the
        // no-processing radio. The left inset of 20 indents each sub-panel under its radio.
        JPanel p = new JPanel(new GridBagLayout());
		
    	GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        
        String s;
        
        // FO processor
        
        s = Msg.msg("CE.foProcessor");
        foProcessorToggle = new JRadioButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(foProcessorToggle, s);
        
	foProcessorToggle.addActionListener(this);
	foProcessorToggle.setActionCommand("toggleProcess");
        
        constraints.gridx = 0; constraints.gridy = 0;
        constraints.insets.top = 5;
        constraints.insets.left = 5; constraints.insets.right = 0;
        
        p.add(foProcessorToggle, constraints);

        // The combo is filled once, when the pane is built, from FOProcessors.getAllNames. If that
        // list is empty, edit skips selecting an index and ok may get a null processor name.
        foProcessorCombo = new JComboBox(FOProcessors.getAllNames());
        
        constraints.gridx++;
        constraints.insets.left = 2; constraints.insets.right = 5;
        
        p.add(foProcessorCombo, constraints);
        
        JPanel fopParametersPane = new JPanel(new GridBagLayout());
        
        fopParametersPane.setBorder(
        	BorderFactory.createTitledBorder(Msg.msg("CE.foProcessorParameters")));
        
        constraints.gridx = 0; constraints.gridy++;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.BOTH; constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.insets.top = 2; constraints.insets.left = 20;
        
        p.add(fopParametersPane, constraints);
        
        // Process command
        
        s = Msg.msg("CE.processCommand");
        processToggle = new JRadioButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(processToggle, s);
        
	processToggle.addActionListener(this);
	processToggle.setActionCommand("toggleProcess");
        
        constraints.gridy++;
        constraints.fill = GridBagConstraints.NONE; constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.insets.top = 20; constraints.insets.left = 5;
        
        p.add(processToggle, constraints);
        
        JPanel processCommandPane = new JPanel(new GridBagLayout());
        
        constraints.gridy++;
        constraints.fill = GridBagConstraints.HORIZONTAL; constraints.weightx = 1;
        constraints.insets.top = 2; constraints.insets.left = 20;
        
        p.add(processCommandPane, constraints);

        // No processing.
        
        s = Msg.msg("CE.noProcessing");
        noProcessingToggle = new JRadioButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(noProcessingToggle, s);
        
	noProcessingToggle.addActionListener(this);
	noProcessingToggle.setActionCommand("toggleProcess");
        
        constraints.gridy++;
        constraints.fill = GridBagConstraints.NONE; constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.insets.top = 20; constraints.insets.left = 5;
        constraints.insets.bottom = 5;
        
        p.add(noProcessingToggle, constraints);

        // Grouping makes the three process radios mutually exclusive, and edit selects one of them
        // on every path.
        processKindGroup = new ButtonGroup();
        
        processKindGroup.add(foProcessorToggle);
        processKindGroup.add(processToggle);
        processKindGroup.add(noProcessingToggle);
        
        // FO processor parameters
        
        GridBagConstraints constraints2 = new GridBagConstraints();
        constraints2.anchor = GridBagConstraints.WEST;                
        
	foProcessorParametersPane = 
            new ConversionParametersPane(10, 20, 30, false);
        
        constraints2.gridx = 0; constraints2.gridy = 0;
        constraints2.fill = GridBagConstraints.BOTH; constraints2.weightx = 1;
        constraints2.weighty = 1;
        constraints2.insets.top = 3;
        constraints2.insets.left = 3; constraints2.insets.right = 3;
        
        fopParametersPane.add(foProcessorParametersPane, constraints2);
        
        HintLabel l = new HintLabel(Msg.msg("CE.paramVariablesHint"));
        
        constraints2.gridy++;
        constraints2.fill = GridBagConstraints.NONE; constraints2.weightx = 0;
        constraints2.weighty = 0;
        constraints2.insets.top = 0;
        constraints2.insets.left = 5; constraints2.insets.right = 5;
        constraints2.insets.bottom = 5;
        
        fopParametersPane.add(l, constraints2);
        
    	// Process command.
        
        GridBagConstraints constraints3 = new GridBagConstraints();
        constraints3.insets.top = 0;
        constraints3.anchor = GridBagConstraints.WEST;                
        
        processField = new JTextField(45);
        
        constraints3.gridx = 0; constraints3.gridy = 0;
        constraints3.fill = GridBagConstraints.HORIZONTAL; constraints3.weightx = 1;
        constraints3.insets.left = 5;
        
        processCommandPane.add(processField, constraints3);

        Icon icon = new ImageIcon(
            ConversionEditor.class.getResource("browse.png"));
        chooseProcessButton = new JButton(icon);
        DialogUtil.setIconic(chooseProcessButton);
        
        chooseProcessButton.setToolTipText(Msg.msg("CE.chooseProcessApp"));
        chooseProcessButton.addActionListener(this);
        chooseProcessButton.setActionCommand("chooseProcessCommand");
        
        constraints3.gridx++;
        constraints3.fill = GridBagConstraints.NONE; constraints3.weightx = 0;
        constraints3.insets.left = 2; constraints3.insets.right = 5;
        
        processCommandPane.add(chooseProcessButton, constraints3);
        
        HintLabel h = new HintLabel(Msg.msg("CE.processVariablesHint"));
        
        constraints3.gridx = 0; constraints3.gridy++; 
        constraints3.gridwidth = 2;
        constraints3.insets.top = 2;
        constraints3.insets.left = 5; constraints3.insets.bottom = 5;
        
        processCommandPane.add(h, constraints3);
        
        return p;
    }
    
    /**
     * Each option's widgets are enabled only while its own radio is selected, so with no
     * processing selected both the FO widgets and the command widgets are disabled.
     */
    public void toggleProcess() {
        boolean fopProcess = foProcessorToggle.isSelected();
        
        foProcessorCombo.setEnabled(fopProcess);
        foProcessorParametersPane.setEnabled(fopProcess);
        
    	boolean thirdpartyProcess = processToggle.isSelected();
        
        processField.setEnabled(thirdpartyProcess);
        chooseProcessButton.setEnabled(thirdpartyProcess);
    }
    
    public void chooseProcessCommand() {
    	String command = HelperApplicationsOptions.chooseCommand(this);
        // A null command means the helper-application chooser was dismissed, and the field keeps
        // its text.
        if (command == null) {
            return;
        }
        
        // Replace a quoted "%F" by "%T" "%O".
        
	command = StringUtil.replaceAll(command, "\"%F\"", "\"%T\" \"%O\"");
        // For example, app "%F" becomes app "%T" "%O". Only the quoted form is replaced, so an
        // unquoted %F is left as it is.
        processField.setText(command);
    }
 
    //////////////////////////////////////////////////////////////////////
	// Preview
    //////////////////////////////////////////////////////////////////////
    
    private JPanel createPreviewPane() {
    	// Stacks the preview checkbox, the command field with its browse button and a hint
    	// spanning both columns.
    	JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        
        String s;
        
        // Toggle
        
        s = Msg.msg("CE.previewCommand");
        previewToggle = new JCheckBox(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(previewToggle, s);
        
	previewToggle.addActionListener(this);
	previewToggle.setActionCommand("togglePreview");
        
        constraints.gridx = 0; constraints.gridy = 0; constraints.gridwidth = 2;
        constraints.insets.top = 5; 
        constraints.insets.left = 5; constraints.insets.right = 5;
        constraints.anchor = GridBagConstraints.WEST;
        
        p.add(previewToggle, constraints);
        
        // Preview command
                
        previewField = new JTextField(45);
        
        constraints.gridy++;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL; constraints.weightx = 1;
        constraints.insets.top = 1; constraints.insets.right = 0;
        
        p.add(previewField, constraints);

        Icon icon = new ImageIcon(
            ConversionEditor.class.getResource("browse.png"));
        choosePreviewButton = new JButton(icon);
        DialogUtil.setIconic(choosePreviewButton);
        
        choosePreviewButton.setToolTipText(Msg.msg("CE.choosePreviewApp"));
        choosePreviewButton.addActionListener(this);
        choosePreviewButton.setActionCommand("choosePreviewCommand");
        
        constraints.gridx++;
        constraints.fill = GridBagConstraints.NONE; constraints.weightx = 0;
        constraints.insets.left = 2; constraints.insets.right = 5;
        
        p.add(choosePreviewButton, constraints);
        
        // Hint
        
        HintLabel l = new HintLabel(Msg.msg("CE.previewVariablesHint"));
        
        constraints.gridx = 0; constraints.gridy++; constraints.gridwidth = 2;
        constraints.insets.left = 5;
        constraints.insets.bottom = 5;
        
        p.add(l, constraints);
        
        return p;
    }
    
    public void togglePreview() {
        boolean preview = previewToggle.isSelected();
        
        // The field and its button are enabled only while the box is checked. ok ignores the text
        // otherwise.
        previewField.setEnabled(preview);
        choosePreviewButton.setEnabled(preview);        
    }
  
    public void choosePreviewCommand() {
    	String command = HelperApplicationsOptions.chooseCommand(this);
        if (command == null) {
            return;
        }
                
        // Unlike chooseProcessCommand, this replaces every %F, quoted or not, so viewer "%F"
        // becomes viewer "%O".
        command = StringUtil.replaceAll(command, "%F", "%O");
        previewField.setText(command);
    }
}
