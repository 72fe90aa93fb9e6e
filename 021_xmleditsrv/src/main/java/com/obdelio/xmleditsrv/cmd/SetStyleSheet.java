/*
 * Lets the user switch the structured view of a document to another style sheet or to none.
 * prepare builds the list of choices from the document's style sheet property and reads an
 * optional index parameter. doExecute, which relies on the fields prepare set, either uses that
 * index or asks through a chooser dialog. When no dialog parent exists, it instead returns the
 * listed titles as a stopped result. A chosen sheet is loaded, pending edits are committed, and
 * then the view factory gets the new sheet.
 */
package com.obdelio.xmleditsrv.cmd;

import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.edit.SourceViewSupport;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.net.URL;

import javax.swing.SwingUtilities;

/**
   Changes the style sheet used by the structured view of the selected
   document.
*/
public final class SetStyleSheet extends CommandBase
{
    /**
     * Choice list built by prepare, where entry 0 always means "no style sheet".
     */
    private StyleSheetInfo[] styleSheetInfos;
    /**
     * Chosen entry in styleSheetInfos; -1 means no parameter was given and doExecute must ask the
     * user.
     */
    private int styleSheetIndex;

    private static final StyleSheetInfo NO_STYLE_SHEET_INFO =
        new StyleSheetInfo(null, "", false, Msg.msg("SSS.noStyleSheet"));

    /**
     * Used as the whole list when the document has no style sheet property.
     */
    private static final StyleSheetInfo[] NO_STYLE_SHEET_INFOS =
        new StyleSheetInfo[] { NO_STYLE_SHEET_INFO };

    public SetStyleSheet()
    {
        super(false, true);
    }

    // ----------------------------------------------------------------------
    // Command implementation
    // ----------------------------------------------------------------------

    @Override
    public boolean prepare(DocumentView docView,
                           String parameter,
                           int x, int y)
    {
        // Reset first so that a prepare returning false leaves no stale choice for doExecute.
        styleSheetInfos = null;
        styleSheetIndex = -1;

        Document doc = docView.getDocument();

        // indexOfStyleSheet and doExecute cast the view factory to ViewFactoryBase, so other
        // factories are rejected here.
        if (doc == null ||
            !(docView.getViewFactory() instanceof ViewFactoryBase)) {
            return false;
        }

        styleSheetInfos = (StyleSheetInfo[])
            doc.getProperty(Constants.STYLE_SHEET_INFO_PROPERTY);

        if (styleSheetInfos == null) {
            styleSheetInfos = NO_STYLE_SHEET_INFOS;
        } else {
            // The document's default entry, if it is in the list, is removed before the
            // no-style-sheet entry is prepended. Example: {A, B, C} with default B becomes {none,
            // A, C}.
            StyleSheetInfo defaultStyleSheetInfo =
                SourceViewSupport.getStyleSheetInfo(doc);

            if (defaultStyleSheetInfo != null) {
                int i = ArrayUtil.find(styleSheetInfos, defaultStyleSheetInfo);
                if (i >= 0) {
                    styleSheetInfos =
                        ArrayUtil.removeAt(styleSheetInfos, i);
                }
            }

            styleSheetInfos =
                ArrayUtil.prepend(styleSheetInfos,
                                                     NO_STYLE_SHEET_INFO);
        }

        // A non-numeric parameter leaves the index at -1, so the range test below rejects it. For
        // {none, A, C}, "2" selects C and "3" fails.
        if (parameter != null) { // 0..styleSheetInfos.length-1
            try {
                styleSheetIndex = Integer.parseInt(parameter.trim());
            } catch (NumberFormatException e) {
            }

            if (styleSheetIndex < 0 ||
                styleSheetIndex >= styleSheetInfos.length) {
                return false;
            }
        }

        return true;
    }

    @Override
    public CommandResult doExecute(DocumentView docView,
                                   String parameter,
                                   int x, int y)
    {
        Component dialogParent = docView.getDialogParent();

        // No index came from prepare, so the current sheet is preselected and the user chooses.
        if (styleSheetIndex < 0) {
            int i = indexOfStyleSheet(docView, styleSheetInfos);

            if (dialogParent == null) {
                // Without a dialog parent, the list is returned as text, with the current entry
                // marked.
                return CommandResult.stopped(toStoppedValue(styleSheetInfos, i));
            }

            ItemChooserDialog dialog =
                new ItemChooserDialog(dialogParent,
                                      Msg.msg("SSS.changeStyleSheet"),
                                      10, 50);

            LabeledValue[] items = new LabeledValue[styleSheetInfos.length];
            for (int j = 0; j < items.length; ++j) {
                // Each item carries its list index, which is read back with intValue after the
                // choice.
                items[j] =
                    new LabeledValue(styleSheetTitle(styleSheetInfos[j], j),
                                     j);
            }

            LabeledValue lv = (LabeledValue) dialog.chooseItem(items, i);
            if (lv == null) {
                return CommandResult.CANCELED;
            }

            styleSheetIndex = lv.intValue();
        }

        StyleSheet styleSheet = null;

        // Index 0 is skipped, so styleSheet stays null and the view loses its style sheet.
        if (styleSheetIndex >= 1) {
            String styleSheetTitle =
                styleSheetTitle(styleSheetInfos[styleSheetIndex],
                                styleSheetIndex);

            docView.showStatus(Msg.msg("SSS.loadingStyleSheet",
                                       styleSheetTitle),
                               false);

            StyleSheetLoader.useDefaultBuiltInRules();

            // Single-slot array that load can fill with an error text for the failure message.
            String[] error = new String[1];

            styleSheet = StyleSheetLoader.load(styleSheetInfos[styleSheetIndex],
                                               docView.getCommandEnv(),
                                               error);

            // Clears the loading message whether or not the load succeeded.
            docView.showStatus(null, false);

            if (styleSheet == null) {
                return CommandResult.failed(Msg.msg("SSS.cannotLoadStyleSheet",
                                                    styleSheetTitle,
                                                    error[0]));
            }
        }

        // Pending changes must commit before the sheet is swapped; if they don't, the view keeps
        // its old sheet.
        if (!SendDocumentEvent.commitChanges(docView.getDocument())) {
            return CommandResult.FAILED;
        }

        ViewFactoryBase vf = (ViewFactoryBase) docView.getViewFactory();
        vf.setStyleSheet(styleSheet);

        if (dialogParent != null) {
            final DocumentView fdocView = docView;
            // Deferred to the event queue so it runs after the events already queued.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        fdocView.makeSelectionVisible();
                    }
                });
        }

        return CommandResult.DONE;
    }

    // ----------------------------------------------------------------------
    // Miscellaneous
    // ----------------------------------------------------------------------

    private static int
    indexOfStyleSheet(DocumentView docView, StyleSheetInfo[] styleSheetInfos)
    {
        int i = -1;

        ViewFactoryBase vf = (ViewFactoryBase) docView.getViewFactory();

        StyleSheet styleSheet = vf.getStyleSheet();
        // A view with no style sheet matches entry 0.
        if (styleSheet == null) {
            i = 0;
        } else {
            URL url = styleSheet.getURL();

            if (url != null) {
                // Searches down to 1 only, comparing URLs. If the loop ends without a match, i is
                // 0, which is then turned into -1. A sheet without a URL also gives -1.
                for (i = styleSheetInfos.length-1; i >= 1; --i) {
                    if (url.equals(styleSheetInfos[i].url)) {
                        break;
                    }
                }

                if (i == 0) {
                    i = -1; // Not found.
                }
            }
        }

        return i;
    }

    private static String
    toStoppedValue(StyleSheetInfo[] styleSheetInfos, int selected)
    {
        // Titles are joined with newlines, and the selected one gets a leading bullet. A -1
        // selection marks none.
        StringBuilder sb = new StringBuilder();

        int n = styleSheetInfos.length;
        for (int i = 0; i < n; ++i) {
            if (i > 0) {
                sb.append('\n');
            }

            if (i == selected) {
                sb.append('\u2022'); // bullet
            }
            sb.append(styleSheetTitle(styleSheetInfos[i], i));
        }

        return sb.toString();
    }

    private static String
    styleSheetTitle(StyleSheetInfo styleSheetInfo, int index)
    {
        String s = styleSheetInfo.getTitle();

        // An untitled entry gets a 1-based number, e.g. index 2 gives "#3". Newlines become
        // spaces, so each title stays on its own line in the stopped value.
        if (s == null) {
            s = "#" + Integer.toString(1+index);
        } else if (s.indexOf('\n') >= 0) {
            s = s.replace('\n', ' ');
        }

        return s;
    }
}
