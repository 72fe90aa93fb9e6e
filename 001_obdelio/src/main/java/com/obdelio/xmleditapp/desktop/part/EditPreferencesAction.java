/*
 * Opens the preferences dialog for the menu command and applies edited preferences back to the
 * application. The first run builds a PreferencesEditorDialog, sizes its editor from label font
 * metrics, registers every sheet the application lists and remembers each one by name. Later runs
 * reuse that dialog and only reload the current preferences into it. When the editor reports
 * changes, the work is handed to the event queue, where each changed sheet applies the edited
 * preferences while a wait cursor and status message are shown.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesChangeEvent;
import com.obdelio.guiutil.PreferencesChangeListener;
import com.obdelio.guiutil.PreferencesEditor;
import com.obdelio.guiutil.PreferencesEditorDialog;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.LengthyAction;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.util.HashMap;

import javax.swing.SwingUtilities;

/**
 * Menu command: <b>Edit→Preferences</b>.
 */
public final class EditPreferencesAction extends LengthyAction
    implements PreferencesChangeListener
{ 
    private PreferencesEditorDialog optionsDialog;
    /**
     * Filled together with the dialog; preferencesChange uses it to turn each change's sheetName
     * back into its sheet.
     */
    private HashMap<String, PreferencesSheet> nameToSheet;

    public EditPreferencesAction()
    {
    }

    protected boolean init()
    {
	return true;
    }

    protected void exec()
    {
	// The dialog and its sheets are built only on the first run, so each sheet is added to the
	// editor and to nameToSheet just once.
	if (optionsDialog == null) {
	    String title = getDialogTitle();
	    optionsDialog = new PreferencesEditorDialog(app.getFrameHost(),
							title,
							true);

	    PreferencesEditor preferencesEditor =
		optionsDialog.getPreferencesEditor();

	    preferencesEditor.addPreferencesChangeListener(this);

	    FontMetrics fm = optionsDialog.getContentPane().
		getFontMetrics(MultiLineJLabel.getLabelFont());
	    int charWidth = fm.charWidth('x');
	    int lineHeight = fm.getHeight();
	    // Aims for 120 'x' widths by 30 lines, capped at px(800) by px(600); with 8-pixel chars
	    // and 16-pixel lines that gives 960 by 480, so the width is capped and the height stays
	    // 480.
	    preferencesEditor.setPreferredSize(new Dimension(Math.min(AWTUtil.px(800), 120*charWidth),
                                                             Math.min(AWTUtil.px(600), 30*lineHeight)));
            
	    nameToSheet = new HashMap<String, PreferencesSheet>();

	    for (App.PreferencesSheetInfo info : app.getPreferencesSheetInfo())
            {
		PreferencesSheet sheet = info.getPreferencesSheet();

		preferencesEditor.addSheet(sheet, info.getParentName());
		nameToSheet.put(sheet.getName(), sheet);
            }
        }

	app.flushPreferences();
	optionsDialog.edit(app.getPreferences());
        
    }
    
    @Override
    public void updateEnabled()
    {
    }

    public void preferencesChange(PreferencesChangeEvent event)
    {
	event.mergeChanges();

	final Preferences prefs = event.getEditedPreferences();
	final PreferencesChangeEvent.Change[] changes = event.getChanges();

        // Applying is deferred to the event queue; prefs and changes are read first and captured
        // as final locals for the Runnable.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                app.showStatus(Msg.msg("applyingChanges"), false);
                app.waitCursor(true);

                for (PreferencesChangeEvent.Change change : changes) {
                    PreferencesSheet sheet = nameToSheet.get(change.sheetName);
                    sheet.applyPreferences(prefs);
                }

                app.waitCursor(false);
                app.showStatus("", true);
		
            }});
    }    
}
