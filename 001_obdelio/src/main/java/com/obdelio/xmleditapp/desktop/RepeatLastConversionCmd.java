/*
 * Menu action whose label and tool tip name the last conversion applied to the active document's
 * source URL, as read from the "lastDocumentConversion" URL preference. updateEnabled rebuilds
 * both on each call from a label template containing a "???" placeholder. The Command methods
 * report that the command cannot be prepared and that it fails when run.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmleditapp.cmd.helper.SelectConvertedFile;

import java.net.URL;

public final class RepeatLastConversionCmd extends EditAction implements Command {
    private String labelTemplate;

    /**
     * A two-slot output array filled by SelectConvertedFile.toConvertURL; slot 0 must be set for
     * the label to change, and slot 1 is optional extra text for the tool tip.
     */
    private String[] macroInfo;

    //--------------------------------------------------------------------------

    public RepeatLastConversionCmd() {
        super("{standard}repeatLastConversion", null, false);

        macroInfo = new String[2];
    }

    @Override
    public void updateEnabled() {
        super.updateEnabled();

        // ---

        if (labelTemplate == null) {
            labelTemplate = getLabel();
            // The template is fixed on the first call; a configured label lacking the quoted "???"
            // placeholder is replaced by an English default, so the substitution below always has
            // a target.
            if (labelTemplate == null || labelTemplate.contains("\"???\"") == false) {
                labelTemplate = "Repeat Convert to \"???\"";
            }
        }

        String label = null;
        String toolTip = null;

        if (isEnabled()) {
            assert (app.getActiveXMLDocumentView() != null);

            Document document = app.getActiveDocument();
            if (document != null) {
                URL sourceURL = document.getSourceURL();

                if (sourceURL != null) {
                    String value = app.getPreferences().
                        doGetURLEntry("lastDocumentConversion", sourceURL, null);
                    if (value != null) {
                        URL convertURL =
                            SelectConvertedFile.toConvertURL(value, macroInfo);
                        if (convertURL != null && macroInfo[0] != null) {
                            // Every "???" is replaced; for example, a base name of out gives
                            // Repeat Convert to "out".
                            label = labelTemplate.replace(
                                "???", URLUtil.getBaseName(convertURL));

                            StringBuilder info =
                                new StringBuilder(macroInfo[0]);
                            if (macroInfo[1] != null) {
                                info.append(' ');
                                info.append(macroInfo[1]);
                            }

                            toolTip = DialogUtil.
                                multiLineTooltip(
                                    Msg.msg("repeatConvertTo.toolTip",
                                    info.toString(),
                                    URLUtil.toShortDisplayForm(convertURL, 80)));
                        }
                    }
                }
            }
        }

        // When the action is disabled or no conversion was recorded, the unfilled template is
        // shown and the tool tip is cleared.
        setLabel(label != null ? label : labelTemplate);
        setToolTip(toolTip);
    }

    //--------------------------------------------------------------------------

    @Override
    public boolean prepareCommand(Gadget gadget, String command, int x,
                                  int y) {
        return false;
    }

    @Override
    public CommandResult executeCommand(Gadget gadget, String command,
                                        int x, int y) {
        return CommandResult.FAILED;
    }
}
