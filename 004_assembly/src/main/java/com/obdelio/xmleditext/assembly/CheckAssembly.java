/*
 * Adapts the CheckDoc command to assembly documents. initCheckDocState fills State with the
 * command environment, an optional profile, the output selection saved for the document's URL and,
 * for a document not on disk, a copy of it. createCheckDocDialog returns a CheckAssemblyDialog,
 * which passes that State to a CheckAssemblyThread. The profile is a flat array of attribute name
 * and value pairs. It is taken from the "profile."-prefixed parameters of the first transform
 * item, in the active configuration's command, that has any. The user can apply it as edited,
 * check without it, or cancel in a confirm dialog.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.macro.MacroCommandUtil;
import com.obdelio.xmleditapp.cmd.process.ProcessCommand;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItem;
import com.obdelio.xmleditapp.cmd.process.TransformItem;
import com.obdelio.xmleditapp.cmd.validate.CheckDoc;
import com.obdelio.xmleditapp.cmd.validate.CheckDocDialog;
import com.obdelio.xmleditapp.cmd.validate.CheckDocThread;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.desktop.App;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class CheckAssembly extends CheckDoc
{
    public static final class State extends CheckDoc.State
    {
        /**
         * Element 0 is the structure id and element 1 the output format, as loaded by
         * SelectOutput.
         */
        public String[] selectedOutput;
        /**
         * Alternating attribute names and values; null when no profile applies.
         */
        public String[] profile;
        public CommandEnv commandEnv;
        /**
         * A copy of the open document when it is not on disk (a new document), else null.
         */
        public Document newDocument;

        public
        State()
        {
        }
    }

    /* CONSTRUCTOR */
    
    public
    CheckAssembly()
    {
        super(true);
    }

    protected State
    createCheckDocState()
    {
        return new State();
    }

    /**
     * Returns false only when the user cancels or the edited profile cannot be parsed, which stops
     * the check.
     */
    protected boolean
    initCheckDocState(DocumentView inputDocView)
    {
        State state = (State) this.state;

        state.commandEnv = inputDocView.getCommandEnv();

        // ---

        String[] profile = getProfile(inputDocView);
        // A non-empty profile is shown for confirmation; a null profile skips the dialog.
        if (profile != null && profile.length > 0) {
            // profile is not empty.
            profile = confirmApplyProfile(inputDocView, profile);
            if (profile == null) { // user clicked on Cancel
                return false;
            }
        }
        // An empty profile, such as the one returned when the user chose No, is stored as null, so
        // "no profile" has one representation.
        if (profile != null && profile.length == 0) {
            profile = null;
        }
        state.profile = profile;
        
        // ---

        state.selectedOutput =
            SelectOutput.loadSelectedOutput(state.commandEnv.getUserPreferences(),
                                            inputDocView.getDocument().getSourceURL());

        // A new document is checked as it is open, not as a file which does not exist yet.
        Document doc = inputDocView.getDocument();
        // The copy is taken now, so the check sees the content as open; for a document that exists
        // on disk the file is checked instead.
        state.newDocument = URLUtil.exists(doc.getSourceURL())? null : (Document) doc.copy();

        return true;
    }

    /* WITH CONFIGURATION */

    private static String[]
    getProfile(DocumentView docView)
    {
        App app = App.getApp(docView);
        if (app == null) {
            return null;
        }

        if (app.getActiveDocumentView() != docView) {
            // Command executed with its input doc not fronted.
            return null;
        }
        
        // ---

        Configuration config = app.getActiveConfiguration();
        if (config == null) {
            return null;
        }

        return getProfile(docView.getDocument(), config);
    }

    /**
     * Expands the macro variables for the input document, then looks at each TransformItem's
     * substituted parameters as name and value pairs at even and odd indexes. Names starting with
     * "profile." are collected without that prefix; for example ["profile.audience", "expert",
     * "x", "1"] gives ["audience", "expert"]. The result from the first item that yields any pair
     * is returned.
     */
    static String[]
    getProfile(com.obdelio.xml.doc.Document inputDoc,
               Configuration config)
    {
        CommandInfo cmdNode = (CommandInfo)
            config.get("command");
        if (cmdNode == null) {
            return null;
        }

        // Filled from the document, the check's temporary directory and the configuration URL, the
        // same inputs a macro would see.
        String[] variables = 
            new String[MacroCommandUtil.VAR_NAMES.length];
        MacroCommandUtil.setVariables(inputDoc, 
                                      CheckDocThread.getTmpDir(),
                                      config.getURL(),
                                      variables);

        String[] profile = null;

        CommandInfo.Entry[] entries = cmdNode.getEntries();

        for (CommandInfo.Entry entry : entries) {
            ProcessCommand cmd = entry.processCommand;
            if (cmd != null) {
                for (ProcessCommandItem item : cmd.getItems()) {
                    if (item instanceof TransformItem) {
                        String[] substitutedParams =
                            ((TransformItem) item).substituteParameters(
                                null, null,
                                variables, 
                                inputDoc);

                        if (substitutedParams != null) {
                            for (int ip = 0;
                                 ip < substitutedParams.length;
                                 ip += 2) {
                                String param = substitutedParams[ip];
                                if (param.startsWith("profile.")) {
                                    if (profile == null) {
                                        profile = new String[] {
                                                param.substring(
                                                    "profile.".length()),
                                                substitutedParams[ip+1]
                                            };
                                    } else {
                                        profile = StringList.append(
                                            profile,
                                            param.substring(
                                                "profile.".length()));
                                        profile = StringList.append(
                                            profile,
                                            substitutedParams[ip+1]);
                                    }
                                }
                            }

                            if (profile != null) {
                                return profile;
                            }
                        }
                    }
                }
            }
        }

        return profile;
    }

    private static String[]
    confirmApplyProfile(DocumentView docView, String[] profile)
    {
        // Shows the profile as one "name=value" line per pair, in the form parseProfile reads
        // back.
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < profile.length; i += 2) {
            if (i > 0) {
                buffer.append('\n');
            }

            buffer.append(profile[i]);
            buffer.append('=');
            buffer.append(profile[i + 1]);
        }

        Object[] contents = Alert.createTextContent(
            Msg.msg("confirmApplyProfile"),
            buffer.toString(),
            false,
            5,
            60);

        // The second content element is taken to be a scroll pane around the text area, which is
        // made editable so the user can change the profile.
        JTextArea profileText =
            (JTextArea) ((JScrollPane) contents[1]).getViewport().getView();
        profileText.setEditable(true);

        Component dialogParent = docView.getDialogParent();

        int option = JOptionPane.showConfirmDialog(
            DialogUtil.getDialogAnchor(dialogParent),
            contents,
            Alert.CONFIRM_LABEL,
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            new IconResource(Alert.class, "question.png"));

        // Yes parses the edited text; a parse failure shows an error and returns null, which
        // aborts like Cancel. No returns an empty list, meaning check without a profile. Cancel or
        // closing the dialog returns null.
        switch (option) {
            case JOptionPane.YES_OPTION: {
                profile = parseProfile(profileText.getText());
                if (profile == null) {
                    Alert.showError(
                        dialogParent,
                        Msg.msg(
                            "cannotParseProfile",
                            "[ attribute_name '=' attribute_value NEW_LINE+ ]*"));
                }
                break; // inside switch
            }

            case JOptionPane.NO_OPTION:
                profile = StringList.EMPTY_LIST;
                break; // inside switch

            case JOptionPane.CANCEL_OPTION:
            default:
                profile = null;
                break; // inside switch
        }

        return profile;
    }

    /**
     * Blank lines are skipped. Each other line splits at its first '=', the name must be an XML
     * name, and the value may be empty or contain '='. For example " audience = expert " gives
     * ["audience", "expert"]. Text with only blank lines gives an empty array, and a malformed
     * line gives null.
     */
    private static String[]
    parseProfile(String text)
    {
        ArrayList<String> list = new ArrayList<String>();

        String[] lines = StringUtil.split(text, '\n');
        for (String line : lines) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }

            int i = line.indexOf('=');
            if (i < 0) {
                return null; // ill-formed
            }

            String attributeName = line.substring(0, i).trim();
            if (!XMLText.isName(attributeName)) {
                return null;
            }

            String attributeValue = line.substring(i + 1).trim();

            list.add(attributeName);
            list.add(attributeValue);
        }

        return list.toArray(StringUtil.EMPTY_LIST);
    }
    
    protected CheckDocDialog
    createCheckDocDialog(Component parent)
    {
        return new CheckAssemblyDialog(parent);
    }
}
