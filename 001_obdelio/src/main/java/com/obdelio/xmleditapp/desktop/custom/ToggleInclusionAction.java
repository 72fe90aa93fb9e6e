/*
 * Lets the user switch the customized configuration's inclusion scheme on or off with a single
 * checkbox dialog. init reads the original configuration's inclusion scheme, decides whether the
 * checkbox is editable and what state it shows, and proceeds only if the user changes that state.
 * The entries it reads are kept in originalEntries for exec, which either removes the customized
 * "inclusionScheme" entry or rebuilds it from those entries and stores the configuration. The
 * Command methods never prepare and always report failure.
 */
package com.obdelio.xmleditapp.desktop.custom;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.InclusionSchemeInfo;
import com.obdelio.xmleditapp.desktop.CustomizableConfig;
import com.obdelio.xmleditapp.desktop.CustomizeConfigAction;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public final class ToggleInclusionAction extends CustomizeConfigAction
    implements Command
{
    /**
     * Shared state between init and exec. It is set by init, read by exec when re-adding the
     * scheme, and cleared by cleanUp after a cancel, after an unchanged answer or after exec.
     */
    private InclusionSchemeInfo.Entry[] originalEntries;

    @Override
    protected boolean init() {
	CustomizableConfig customConfig = getActiveCustomizableConfig(false);
	if (customConfig == null)
	    return false;

	assert customConfig.isRealized();

	Configuration originalConfig = customConfig.getOriginalConfig();
	boolean toggleable = false;
	boolean toggled = false;
	boolean toggledOn = false;

	InclusionSchemeInfo is = (InclusionSchemeInfo)
	    originalConfig.get("inclusionScheme");

	if (is != null) {
	    // Entries come from the original configuration, so the scheme can be restored even after
	    // the customized copy removed it.
	    originalEntries = is.getEntries();
	    toggleable = originalEntries.length > 0;

	    toggledOn = true;
	    // A single entry with a null name makes toggledOn false. An empty array leaves toggledOn
	    // true, but toggleable is already false in that case.
	    for (InclusionSchemeInfo.Entry e : originalEntries) {
		if (e.name == null) {
		    toggledOn = false;
		    break;
		}
	    }
	}

	// If every entry is named, the checkbox shows whether the customized configuration currently
	// has schemes. If any entry is unnamed, the checkbox is shown checked and disabled.
	if (toggleable) {
	    if (toggledOn) {
		toggled = hasInclusionSchemes(customConfig);
	    } else {
		toggled = true;
		toggleable = false;
	    }
	}

	Boolean answer = promptUser(toggled, toggleable);

	// Nothing is done when the dialog is cancelled or the checkbox is left as shown. For example,
	// with toggled true and the box still checked, answer is TRUE, which equals toggled, so init
	// returns false.
	if (answer == null || answer.booleanValue() == toggled) {
	    cleanUp();
	    return false;
	} else {
	    return true;
	}
    }

    private static boolean hasInclusionSchemes(Configuration config) {
	InclusionSchemeInfo is = (InclusionSchemeInfo)
	    config.get("inclusionScheme");

	// Counts as having schemes only when the entry exists and yields at least one X inclusion
	// scheme.
	return (is != null) && (is.getXInclusionSchemes().length > 0);
    }

    private void cleanUp() {
	originalEntries = null;
    }

    private Boolean promptUser(boolean selected, boolean toggleable) {
	JPanel panel = new JPanel(DialogUtil.pxBorderLayout(5, 5));

	String label = Msg.msg("TIA.toggleTransclusion");
	JCheckBox checkBox = new JCheckBox(label);

	checkBox.setSelected(selected);
	checkBox.setEnabled(toggleable);
	panel.add(checkBox, BorderLayout.NORTH);

	label = Msg.msg("TIA.toggleTransclusionHint");
	panel.add(new HintLabel(label), BorderLayout.SOUTH);

	int answer = JOptionPane.showConfirmDialog
	    (DialogUtil.getDialogAnchor(app.getFrameHost()), panel, 
	     DialogUtil.dialogTitle(Msg.msg("TIA.toggleTransclusion")),
	     JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
	     new IconResource(Alert.class, "question.png"));
	
	// Any result other than OK, including closing the dialog, gives null, which init treats as a
	// cancel.
	if (answer == JOptionPane.OK_OPTION)
	    return checkBox.isSelected() ? Boolean.TRUE : Boolean.FALSE;
	else
	    return null;
    }

    @Override
    protected void exec() {
	CustomizableConfig customConfig = getActiveCustomizableConfig(false);

	// exec flips the current state. Re-adding relies on originalEntries having been filled by init
	// in the same run.
	if (hasInclusionSchemes(customConfig))
	    customConfig.remove("inclusionScheme");
	else {
	    InclusionSchemeInfo is = new InclusionSchemeInfo(originalEntries);
	    customConfig.replace(is);
	}

	app.storeCustomizedConfiguration(customConfig);
	cleanUp();
    }

    @Override
    public boolean prepareCommand(Gadget gadget, String param, int x, int y) {
	// As a Command this action is never prepared, so executeCommand's FAILED result is the only
	// outcome.
	return false;
    }

    @Override
    public CommandResult executeCommand(Gadget gadget, String param,
					int x, int y) {
	return CommandResult.FAILED;
    }
}
