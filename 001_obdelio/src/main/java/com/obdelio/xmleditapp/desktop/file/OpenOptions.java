/*
 * Preferences sheet for opening documents. createPane builds the form, fillPane loads the controls
 * from preferences with defaults, and validatePane writes them back. The controls exist only after
 * createPane, so that call must come before fillPane, validatePane and focusPane. The main pane is
 * a single column that holds two titled sub-panels: one for documents with no grammar and one for
 * remote-document locking. Each panel is laid out with its own GridBagConstraints, and that object
 * is changed row by row as the panel is built.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.netutil.PasswordUtil;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.desktop.AppFileChooser;
import com.obdelio.xmleditapp.desktop.AppPreferencesSheet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * <p>"open" options:
 * <dl>
 *     <dt>useNativeFileChooser 
 *     <dd>Whether the native file chooser is used.
 * </dl>
 */
public class OpenOptions extends AppPreferencesSheet
{
    private JCheckBox useNativeFileChooser;
    private JCheckBox guessIgnorableWhitespace;
    private JCheckBox addAutoDocumentType;
    private JCheckBox ignoreStyleSheetPI;
    private JCheckBox infoAboutReadOnlyInclusions;
    private JCheckBox lockLocalDocuments;
    private JRadioButton lockModeNone;
    private JRadioButton lockModeShared;
    private JRadioButton lockModeExclusive;
    /**
     * The group lets only one of the three lock-mode buttons be selected at a time.
     */
    private ButtonGroup lockModeGroup;
    private JTextField lockOwner;
    
    public OpenOptions()
    {
        super("open", Msg.msg("open.title"));
    }
    
    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane = new PreferencesSheetPane(new GridBagLayout());
        
        // One constraints object serves every row of the main pane. A setting such as insets.top
        // or fill stays in force for later rows until it is set again.
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        
        useNativeFileChooser = new JCheckBox(Msg.msg("open.useNativeFileChooser"));
        c.gridx = 0;
        c.gridy = 0;
        pane.add(useNativeFileChooser, DialogUtil.px(c));
        
        JPanel subPane = new JPanel(new GridBagLayout());
        subPane.setBorder(BorderFactory.createTitledBorder(Msg.msg("open.noGrammar")));
        c.gridy++;
        // A top inset of 20 separates each group of options from the one above it.
        c.insets.top = 20;
        c.fill = GridBagConstraints.HORIZONTAL;
        pane.add(subPane, DialogUtil.px(c));
        
        ignoreStyleSheetPI = new JCheckBox(Msg.msg("open.ignoreStyleSheetPI"));
        c.gridy++;
        c.insets.top = 20;
        // fill goes back to NONE so the checkboxes are not stretched like the sub-panel above
        // them.
        c.fill = GridBagConstraints.NONE;
        pane.add(ignoreStyleSheetPI, DialogUtil.px(c));
        
        infoAboutReadOnlyInclusions = new JCheckBox(Msg.msg("open.infoAboutReadOnlyInclusions"));
        c.gridy++;
        pane.add(infoAboutReadOnlyInclusions, DialogUtil.px(c));
        
        lockLocalDocuments = new JCheckBox(Msg.msg("open.lockLocalDocuments"));
        c.gridy++;
        // The bottom inset of 5 set here also applies to the lock panel row below.
        c.insets.top = 20;
        c.insets.bottom = 5;
        pane.add(lockLocalDocuments, DialogUtil.px(c));
        
        JPanel lockPane = new JPanel(new GridBagLayout());
        lockPane.setBorder(BorderFactory.createTitledBorder(Msg.msg("open.lockRemoteDocuments")));
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        // A zero top inset puts the remote-lock panel directly under the local-lock checkbox.
        c.insets.top = 0;
        pane.add(lockPane, DialogUtil.px(c));
        
        // ---------------------------------------------------------

        c = new GridBagConstraints();
        // Fresh constraints for the no-grammar sub-panel. The two checkboxes are stacked in column
        // 0, and only the last row gets a bottom inset.
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1.0;

        guessIgnorableWhitespace = new JCheckBox(Msg.msg("open.guessIgnorableWhitespace"));
        c.gridx = 0;
        c.gridy = 0;
        subPane.add(guessIgnorableWhitespace, DialogUtil.px(c));
                
        addAutoDocumentType = new JCheckBox(Msg.msg("open.addAutoDocumentType"));
        c.gridy++;
        c.insets.bottom = 5;
        subPane.add(addAutoDocumentType, DialogUtil.px(c));

        // ---------------------------------------------------------
        
        c = new GridBagConstraints();
        // Lock-panel constraints have no right inset, so the row stays compact; only the last
        // radio button adds one.
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1.0;

        // Row 0 places the label in column 0 and the three radio buttons in columns 1 to 3.
        MultiLineJLabel mll = new MultiLineJLabel(Msg.msg("open.lockMode")); 
        c.gridx = 0;
        c.gridy = 0;
        lockPane.add(mll, DialogUtil.px(c));
        
        lockModeNone = new JRadioButton(Msg.msg("open.lockModeNone"));
        c.gridx++;
        lockPane.add(lockModeNone, DialogUtil.px(c));
        
        lockModeShared = new JRadioButton(Msg.msg("open.lockModeShared"));
        c.gridx++;
        lockPane.add(lockModeShared, DialogUtil.px(c));
        
        lockModeExclusive = new JRadioButton(Msg.msg("open.lockModeExclusive"));
        c.gridx++;
        c.insets.right = 5;
        lockPane.add(lockModeExclusive, DialogUtil.px(c));

        lockModeGroup = new ButtonGroup();
        lockModeGroup.add(lockModeNone);
        lockModeGroup.add(lockModeShared);
        lockModeGroup.add(lockModeExclusive);
                
        mll = new MultiLineJLabel(Msg.msg("open.lockOwner"));
        c.gridx = 0;
        c.gridy++;
        // A gridwidth of 4 makes the owner label, field and hint span the label column and all
        // three button columns.
        c.gridwidth = 4;
        c.insets.top = 5;
        lockPane.add(mll, DialogUtil.px(c));
        
        lockOwner = new JTextField(40);
        c.gridy++;
        c.insets.top = 1;
        lockPane.add(lockOwner, DialogUtil.px(c));

        // The hint text is built with the value of PasswordUtil.getUserIdentifier().
        HintLabel hl = new HintLabel(Msg.msg("open.lockOwnerHelp", 
                                             PasswordUtil.getUserIdentifier()));
        c.gridy++;
        c.insets.bottom = 5;
        lockPane.add(hl, DialogUtil.px(c));
        
        // ---------------------------------------------------------

        return pane;
    }
    
    public void focusPane()
    {
        useNativeFileChooser.requestFocus();
    }
    
    public void fillPane(Preferences prefs)
    {
        // This setting is read through AppFileChooser but written directly under the key
        // "useNativeFileChooser".
        useNativeFileChooser.setSelected(AppFileChooser.getUseNativeFileChooser(prefs));
        
        guessIgnorableWhitespace.setSelected(prefs.getBoolean("guessIgnorableWhitespace",
                                                              true));
        
        addAutoDocumentType.setSelected(prefs.getBoolean("addAutoDocumentType",
                                                         true));
        
        ignoreStyleSheetPI.setSelected(prefs.getBoolean("ignoreStyleSheetPI",
                                                        false));
        
        infoAboutReadOnlyInclusions.setSelected(prefs.getBoolean("infoAboutReadOnlyInclusions", 
                                                                 true));
        
        lockLocalDocuments.setSelected(prefs.getBoolean("lockLocalDocuments", 
                                                        false));
        // The default is "exclusive". Any value other than "shared" or "exclusive" selects None,
        // so exactly one button ends up selected.
        String lockMode = prefs.getString("lockMode", "exclusive");
        if ("shared".equals(lockMode)) {
            lockModeShared.setSelected(true);
        } else if ("exclusive".equals(lockMode)) {
            lockModeExclusive.setSelected(true);
        } else {
            lockModeNone.setSelected(true);
        }
        lockOwner.setText(prefs.getString("lockOwner", ""));
    }
    
    public boolean validatePane(Preferences prefs)
    {
        prefs.putBoolean("useNativeFileChooser", useNativeFileChooser.isSelected());
        prefs.putBoolean("guessIgnorableWhitespace", guessIgnorableWhitespace.isSelected());
        prefs.putBoolean("addAutoDocumentType", addAutoDocumentType.isSelected());
        prefs.putBoolean("ignoreStyleSheetPI", ignoreStyleSheetPI.isSelected());
        prefs.putBoolean("infoAboutReadOnlyInclusions", infoAboutReadOnlyInclusions.isSelected());
        
        prefs.putBoolean("lockLocalDocuments", lockLocalDocuments.isSelected());
        String lockMode;
        // The selected button is turned back into the stored string; with no button selected the
        // result is "none".
        if (lockModeShared.isSelected()) {
            lockMode = "shared";
        } else if (lockModeExclusive.isSelected()) {
            lockMode = "exclusive";
        } else {
            lockMode = "none";
        }
        prefs.putString("lockMode", lockMode);
        // The owner is trimmed, so text made only of spaces is stored as an empty string.
        prefs.putString("lockOwner", lockOwner.getText().trim());
        
        // No input is rejected, so this sheet always accepts.
        return true;
    }
}
