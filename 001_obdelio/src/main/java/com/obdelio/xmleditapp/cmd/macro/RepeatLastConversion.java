package com.obdelio.xmleditapp.cmd.macro;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.helper.SelectConvertedFile;

import java.io.File;
import java.net.URL;

/**
 * Repeats the last conversion of the document, reusing the output file
 * which was selected for it.
 */
public final class RepeatLastConversion extends CommandBase
{
    /**
     * The output URL of the last conversion, set by prepare().
     */
    private URL outputURL;

    private MacroCommand macroCmd;

    /**
     * Parameter of macroCmd, passed from prepare() to doExecute().
     */
    private String macroParam;

    /**
    * Name of the conversion macro command and its parameter.
    */
    private String[] macroInfo = new String[2];

    public RepeatLastConversion()
    {
        super(/*withContentChange=*/false, /*isContextSensitive=*/false);
    }

    /**
     * Sets macroCmd and outputURL. Calls macroCmd.prepare() as well.
     *
     * @return false if no last conversion has been saved.
     */
    public boolean prepare(DocumentView docv,
                           String      param,
                           int         x,
                           int         y)
    {
        // Clear the state of any earlier invocation, so that a failed prepare leaves nothing for
        // doExecute to reuse.
        outputURL = null;
        macroCmd = null;
        macroParam = null;

        Document doc = docv.getDocument();
        if (doc == null) return false;

        URL u = doc.getSourceURL();
        if (u == null) return false;

        String s = docv.getCommandEnv().getUserPreferences().doGetURLEntry(
                        "lastDocumentConversion", u, null);

        if (s == null) return false;

        // Fills macroInfo[0] with the command name and macroInfo[1] with its parameter.
        outputURL = SelectConvertedFile.toConvertURL(s, macroInfo);

        if (outputURL == null || macroInfo[0] == null) {
            return false;
        }

        Command command = 
            docv.getCommandRegistry().getCommand(macroInfo[0]);

        // Only a MacroCommand can be repeated, because doExecute rewrites its item list.
        if (command == null || !(command instanceof MacroCommand)) {
            outputURL = null;
            return false;
        } else {
            macroCmd = (MacroCommand) command;
            macroParam = macroInfo[1];

            return macroCmd.prepare(docv, macroParam, /*paramPosition=*/-1,
                                    /*data=*/-1);
        }
    }

    /**
     * Copies the source MacroCommand and replaces its embedded
     * SelectConvertedFile with the pass command whose parameter
     * is set to last output URL. Then prepares and executes
     * the new MacroCommand.
     */
    public CommandResult doExecute(DocumentView docv,
                                   String      param,
                                   int         x,
                                   int         y)
    {
        // The edits below are made on this copy rather than on the registered command. The result
        // of prepare() is replaced here.
        macroCmd = macroCmd.copy();
        if (macroCmd == null) return CommandResult.FAILED;
        macroCmd.setTrace(false);

        int selectConvertedFilePos = -1;
        int previewPos = -1;

        MacroCommand.Item[] items = macroCmd.getGroup().getItems();

        // The scan goes backwards, so when a command occurs several times the lowest index wins,
        // because each later assignment overwrites the earlier one.
        for (int i = items.length-1; i >= 0; --i) {
            MacroCommand.Item item = items[i];

            if (!(item instanceof MacroCommand.Invocation)) {
                continue;
            }

            String commandName =
                ((MacroCommand.Invocation) item).getCommandName();

            if ("selectConvertedFile".equals(commandName)) {
                selectConvertedFilePos = i;
            } else if ("preview".equals(commandName)) {
                previewPos = i;
            }
        }

        if (selectConvertedFilePos < 0) {
            return CommandResult.FAILED;
        }

        MacroCommand.Invocation selectConvertedFile = 
            (MacroCommand.Invocation) items[selectConvertedFilePos];

        String outputSpec;

        String parameter = selectConvertedFile.getParameter();
        // The URL forms must be tested first, since "saveFileURL" also contains "saveFile" and
        // "saveDirectoryURL" also contains "saveDirectory".
        if (parameter.contains("saveFileURL") ||
            parameter.contains("saveDirectoryURL")) {
            outputSpec = outputURL.toExternalForm();
        } else if (parameter.contains("saveFile") ||
                   parameter.contains("saveDirectory")) {
            File f = URLUtil.urlToFile(outputURL);
            if (f == null) {
                return CommandResult.FAILED;
            }

            outputSpec = f.getPath();
        } else {
            return CommandResult.FAILED;
        }

        items[selectConvertedFilePos] = 
            new MacroCommand.Invocation("pass", outputSpec);

        if (previewPos > 0) {
            // The preview is replaced only when the "previewConvertedFile"
            // user preference is set.

            if (docv.getCommandEnv().getUserPreferences().getBoolean(
                    "previewConvertedFile", false)) {

                items[previewPos] = 
                    new MacroCommand.Invocation("preview", outputSpec);
            }
        }

        // Prepare again, because the item list of the copy has changed since the last prepare.
        if (!macroCmd.prepare(docv, macroParam, /*paramPosition=*/-1,
                              /*data=*/-1)) {
            return CommandResult.FAILED;
        }

        return macroCmd.doExecute(docv, macroParam, /*paramPosition=*/-1,
                                  /*data=*/-1);
    }
}
