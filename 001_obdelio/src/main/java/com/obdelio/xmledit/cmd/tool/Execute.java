/*
 * Command that asks the user for a command name and parameter, runs that command against the
 * document view, and reports the outcome in the status line. doExecute shows a modal Dialog whose
 * fields auto-complete from the registry's command names, and from the parameters that key
 * bindings use for the typed command. The Dialog also lists past command-history entries. It then
 * looks up the typed command, prepares and executes it at the caret position, and records some
 * successful runs in the history. Dialog, ParameterChoices and doExecute share splitCommandLine to
 * separate a command line at its first space.
 */
package com.obdelio.xmledit.cmd.tool;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.Binding;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandEntry;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class Execute extends CommandBase
{
    public Execute()
    {
        super(false, true);
    }

    @Override
    public boolean prepare(DocumentView docView, String param, int xhint, int yhint)
    {
        return (docView.getDocument() != null);
    }

    /**
     * Forwards straight to doExecute instead of using the inherited execute path.
     */
    @Override
    public CommandResult execute(DocumentView docView, String param, int xhint, int yhint)
    {
        return doExecute(docView, param, xhint, yhint);
    }

    @Override
    public CommandResult doExecute(DocumentView docView, String param, int xhint, int yhint)
    {
        Component parent = docView.getDialogParent();
        if (parent == null) {
            return CommandResult.STOPPED;
        }

        Dialog dialog = new Dialog(parent);
        String s = dialog.getCommandLine(docView);
        if (s == null) {
            return CommandResult.CANCELED;
        }

        // split is an instance buffer that is overwritten on each call; it is read immediately
        // afterwards.
        splitCommandLine(s, split);
        String foundCommand = split[0];
        String foundParam = split[1];

        String toDisplay = foundCommand;
        if (foundParam != null) {
            toDisplay += (" " + foundParam);
        }

        CommandRegistry commandRegistry = docView.getCommandRegistry();
        Command foundCommand2 = commandRegistry.getCommand(foundCommand);

        if (foundCommand2 == null) {
            docView.showStatus(Msg.msg("E.commandNotFound", foundCommand));
            return CommandResult.FAILED;
        }

        int xhint2 = -1;
        int yhint2 = -1;

        // The caret's top-left corner becomes the position hint for the chosen command; without a
        // caret both hints stay -1.
        Rectangle bounds = docView.getCaretBounds();
        if (bounds != null) {
            xhint2 = bounds.x;
            yhint2 = bounds.y;
        }

        CommandResult result = CommandResult.FAILED;
        // The chosen command runs only when its own prepare accepts the parameter. Otherwise
        // result stays FAILED and the "cannot execute" message is shown.
        boolean prepared = foundCommand2.prepareCommand(docView, foundParam,
                                                        xhint2, yhint2);
        if (prepared) {
            result = foundCommand2.executeCommand(docView, foundParam,
                                                  xhint2, yhint2);
        }

        boolean hasExecuted = false;

        if (!prepared) {
            docView.showStatus(Msg.msg("E.cannotExecute", toDisplay));
        } else if (CommandResult.isDone(result)) {
            // A successful run is added to the history only for CommandBase subclasses that report
            // isRepeatable as false. Only then are context-change listeners notified.
            if (foundCommand2 instanceof CommandBase) {
                CommandBase command = (CommandBase) foundCommand2;
                if (!command.isRepeatable()) {
                    CommandHistory commandHistory = docView.getCommandHistory();
                    if (commandHistory != null) {
                        commandHistory.addEntry(foundCommand2, foundParam, null);
                        hasExecuted = true;
                    }
                }
            }

            // The command's result value, or an empty string when it has none, is shown in the
            // status line.
            docView.showStatus(Msg.msg("E.commandResult",
                                       result.value != null ?
                                       result.value.toString() : ""));
        } else {
            String key;
            switch(result.status) {
            case STOPPED:
                key = "E.executionStopped";
                break;
            case CANCELED:
                key = "E.executionCanceled";
                break;
            default:
                key = "E.executionFailed";
                break;
            }

            docView.showStatus(Msg.msg(key, toDisplay));
        }

        if (hasExecuted) {
            docView.notifyContextChangeListeners();
        }

        return result;
    }

    /**
     * Splits at the first space: "insert  foo bar " gives "insert" and "foo bar". Without a space
     * the parameter is null. A single trailing space gives an empty parameter rather than null.
     */
    private static final void splitCommandLine(String toSplit, String[] result)
    {
        int i = toSplit.indexOf(' ');
        if (i < 0) {
            result[0] = toSplit;
            result[1] = null;
        } else {
            String s0 = toSplit.substring(0, i);
            String s1 = toSplit.substring(i+1).trim();
            result[0] = s0;
            result[1] = s1;
        }
    }

    private String[] split = new String[2];

    //
    // Execute.Dialog
    //

    public static final class Dialog
        extends DialogBase implements ListSelectionListener, MouseListener
    {
        /**
         * 27 is passed unchanged to DialogBase.
         */
        public Dialog(Component parent)
        {
            super(parent, Msg.msg("E.executeCommand"), 27);
        }

        /**
         * Lays out a two-column grid. Labels go in row 0 and the command and parameter fields in
         * row 1. The history label spans both columns in row 2 and the history list fills row 3.
         * The 2.0 and 3.0 horizontal weights give the parameter field the larger share of any
         * extra width.
         */
        protected Component createForm()
        {
            JPanel form = new JPanel(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.insets.left = 5;

            String m = Msg.msg("E.command");
            JLabel label = new JLabel(DialogUtil.buttonLabel(m));
            DialogUtil.setDisplayedMnemonic(label, m);
            c.gridx = 0;
            c.gridy = 0;
            c.insets.top = 5;
            form.add(label, DialogUtil.px(c));

            commandField = new JTextField(20);
            // With action command "ok", pressing Enter in this field reaches the dialog's action
            // listener the same way the OK action does; the parameter field is set up identically.
            commandField.addActionListener(this);
            commandField.setActionCommand("ok");
            c.gridx = 0;
            c.gridy = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 2.0;
            c.insets.top = 2;
            form.add(commandField, DialogUtil.px(c));

            label.setLabelFor(commandField);

            commandAutoCompletion = new AutoCompletion(commandField);
            // Accepting a command suggestion appends it to the field, whereas the parameter
            // completer below replaces the text.
            commandAutoCompletion.setAppendOnAccept(true);
            commandAutoCompletion.setAppendKeyStrokes(AutoCompletion.KEY_STROKES2);
            commandAutoCompletion.setVisibleSuggestionCount(10);

            m = Msg.msg("E.parameter");
            label = new JLabel(DialogUtil.buttonLabel(m));
            DialogUtil.setDisplayedMnemonic(label, m);
            c.gridx = 1;
            c.gridy = 0;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0.0;
            c.insets.top = 5;
            c.insets.right = 5;
            form.add(label, DialogUtil.px(c));

            parameterField = new JTextField(30);
            parameterField.addActionListener(this);
            parameterField.setActionCommand("ok");
            c.gridx = 1;
            c.gridy = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 3.0;
            c.insets.top = 2;
            form.add(parameterField, DialogUtil.px(c));

            label.setLabelFor(parameterField);

            parameterAutoCompletion = new AutoCompletion(parameterField);
            parameterAutoCompletion.setAppendOnAccept(false);
            parameterAutoCompletion.setAppendKeyStrokes(AutoCompletion.KEY_STROKES1);
            parameterAutoCompletion.setVisibleSuggestionCount(10);

            m = Msg.msg("E.commandHistory");
            label = new JLabel(DialogUtil.buttonLabel(m));
            DialogUtil.setDisplayedMnemonic(label, m);
            c.gridx = 0;
            c.gridy = 2;
            c.gridwidth = 2;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0.0;
            c.insets.top = 5;
            form.add(label, DialogUtil.px(c));

            historyList = new JList<String>();
            historyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            historyList.setVisibleRowCount(15);
            historyList.addListSelectionListener(this);
            historyList.addMouseListener(this);

            label.setLabelFor(historyList);

            scroller = DialogUtil.createScrollPane(historyList);

            c.gridy += 1;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 5.0;
            c.weighty = 1.0;
            c.insets.top = 2;
            c.insets.bottom = 5;
            form.add(scroller, DialogUtil.px(c));

            return form;
        }

        //
        // ListSelectionListener
        //

        public void valueChanged(ListSelectionEvent ev)
        {
            // Ignores the intermediate events of a selection that is still changing, so the fields
            // are filled once from the final selection.
            if (ev.getValueIsAdjusting()) {
                return;
            }

            String s = historyList.getSelectedValue();
            if (s != null) {
                splitCommandLine(s, split);

                commandAutoCompletion.setEntry(split[0]);
                // A history line with no parameter empties the parameter field instead of leaving
                // old text in it.
                parameterAutoCompletion.setEntry(split[1] == null ? "" : split[1]);
            }
        }

        //
        // MouseListener
        //

        public void mouseClicked(MouseEvent ev)
        {
            // A double-click on a list row accepts the dialog. The selection event has already
            // copied that row into the fields. locationToIndex returns -1 for an empty list, so
            // nothing happens then.
            if (ev.getClickCount() == 2) {
                int index = historyList.locationToIndex(ev.getPoint());
                if (index >= 0) {
                    ok();
                }
            }
        }

        public void mousePressed(MouseEvent ev) {}
        public void mouseReleased(MouseEvent ev) {}
        public void mouseEntered(MouseEvent ev) {}
        public void mouseExited(MouseEvent ev) {}

        //
        //
        //

        public String getCommandLine(DocumentView docView)
        {
            commandAutoCompletion.setEntry("");

            CommandRegistry commandRegistry = docView.getCommandRegistry();
            String[] commandNames = commandRegistry.getAllNames();

            AutoCompletion.ChoicesBase choices;
            // The same preference chooses between minimal and simple command choices and sets
            // whether parameter suggestions are filtered by the typed prefix.
            if (AutoCompletion.getPreferMinimalChoices()) {
                choices = new AutoCompletion.MinimalChoices(commandNames);
            } else {
                choices = new AutoCompletion.SimpleChoices(commandNames);
            }
            commandAutoCompletion.setChoices(choices);

            parameterAutoCompletion.setEntry("");

            // Parameter suggestions read commandField when they are requested, so they follow
            // whatever command is typed at that moment.
            ParameterChoices paramChoices = new ParameterChoices(commandField,
                                                                 docView.getBindings(),
                                                                 commandRegistry,
                                                                 AutoCompletion.getPreferMinimalChoices());
            parameterAutoCompletion.setChoices(paramChoices);

            String[] historyChoices = listHistory(docView.getCommandHistory(),
                                                  commandRegistry);
            historyList.setListData(historyChoices);
            historyList.ensureIndexIsVisible(0);

            Dimension preferred = scroller.getPreferredSize();
            // Caps the history pane at 600 by 400 scaled pixels while keeping a smaller preferred
            // size unchanged.
            Dimension maximum = DialogUtil.pxDimension(600, 400);
            if (preferred.width > maximum.width) {
                preferred.width = maximum.width;
            }
            if (preferred.height > maximum.height) {
                preferred.height = maximum.height;
            }
            scroller.setPreferredSize(preferred);

            getRootPane().setDefaultButton(dialogButtons[0]);
            setLocationRelativeTo(dialogAnchor);
            pack();

            commandField.requestFocus();

            // Blocking call.
            setVisible(true);

            // Removes the choice sources once the dialog is closed, so the completers no longer
            // refer to this view's registry and bindings.
            commandAutoCompletion.setChoices(null);
            parameterAutoCompletion.setChoices(null);

            return result;
        }

        private String[] listHistory(CommandHistory commandHistory,
                                     CommandRegistry commandRegistry)
        {
            String[] choices = null;

            if (commandHistory != null) {
                choices = new String[commandHistory.getEntryCount()];
                // Put the most recent on top of the list shown.
                for (int j = choices.length-1, i = 0; j >= 0; --j) {
                    CommandEntry ce = commandHistory.getEntry(j);
                    choices[i++] = ce.toString(commandRegistry);
                }
            }

            // No history yields an empty array, because setListData needs an array.
            if (choices == null) {
                choices = new String[0];
            }

            return choices;
        }

        //
        // DialogBase
        //

        public void ok()
        {
            // An empty command marks the field as bad and keeps the dialog open; the parameter may
            // be empty.
            String foundCommand = commandField.getText().trim();
            if (foundCommand.length() == 0) {
                DialogUtil.badField(commandField);
                return;
            }

            String foundParam = parameterField.getText().trim();
            if (foundParam.length() == 0) {
                result = foundCommand;
            } else {
                result = foundCommand + ' ' + foundParam;
            }

            setVisible(false);
            dispose();
        }

        public void cancel()
        {
            result = null;
            setVisible(false);
            dispose();
        }

        //
        //
        //

        private JTextField commandField;
        private AutoCompletion commandAutoCompletion;
        private JTextField parameterField;
        private AutoCompletion parameterAutoCompletion;

        private JList<String> historyList;
        private JScrollPane scroller;

        private String result = null;
        private String[] split = new String[2];
    }

    /**
     * Supplies parameter suggestions for the parameter field. Each command name maps to the
     * sorted, trimmed, non-empty parameters that key bindings pass to it. A parameter that several
     * bindings use appears once per binding.
     */
    public static final class ParameterChoices implements AutoCompletion.Choices
    {
        public ParameterChoices(JTextField commandField,
                                Binding[] bindings,
                                CommandRegistry commandRegistry,
                                boolean dependsOnPrefix)
        {
            this.commandField = commandField;
            this.dependsOnPrefix = dependsOnPrefix;

            commandToParameters = new HashMap<String, String[]>();

            for (Binding b : bindings) {
                Command command = b.getCommand();
                // Bindings without a command, or whose command has no registered name, give no
                // suggestions.
                if (command == null) {
                    continue;
                }

                String name = commandRegistry.getName(command);
                if (name == null) {
                    continue;
                }

                String param = b.getParameter();
                if (param != null) {
                    param = param.trim();
                    if (param.length() != 0) {
                        addToMap(name, param);
                    }
                }
            }

            for (String[] params : commandToParameters.values()) {
                if (params.length > 1) {
                    Arrays.sort(params);
                }
            }
        }

        /**
         * Grows the array by one slot per parameter; this happens only while the map is built.
         */
        private void addToMap(String commandName, String param)
        {
            String[] params = commandToParameters.get(commandName);

            if (params == null) {
                params = new String[1];
                params[0] = param;
            } else {
                String[] more = new String[params.length+1];
                System.arraycopy(params, 0, more, 0, params.length);
                more[more.length-1] = param;
                params = more;
            }

            commandToParameters.put(commandName, params);
        }

        //
        // AutoCompletion.Choices
        //

        @Override
        public void getChoices(String prefix, AutoCompletion.ChoiceList result)
        {
            String command = commandField.getText().trim();
            // Looks up by the trimmed command text, so only an exact command name matches.
            String[] params = commandToParameters.get(command);

            if (params == null) {
                result.list = NO_PARAMETERS;
                result.first = -1;
            } else if (dependsOnPrefix) {
                if (prefix.length() == 0) {
                    result.list = params;
                    result.first = -1;
                } else {
                    String[] matching = new String[params.length];
                    int count = 0;

                    for (int i = 0; i < params.length; ++i) {
                        String s = params[i];
                        if (s.startsWith(prefix)) {
                            matching[count++] = s;
                        }
                    }

                    // Trims the array to the number of matches; an array that was already full is
                    // kept as it is.
                    if (count != matching.length) {
                        String[] result2 = new String[count];
                        System.arraycopy(matching, 0, result2, 0, count);
                        matching = result2;
                    }

                    result.list = matching;
                    result.first = count > 0 ? 0 : -1;
                }
            } else {
                result.list = params;

                if (prefix.length() == 0) {
                    result.first = -1;
                } else {
                    int index = -1;

                    for (int i = 0; i < params.length; ++i) {
                        String s = params[i];
                        if (s.startsWith(prefix)) {
                            index = i;
                            break;
                        }
                    }

                    result.first = index;
                }
            }
        }

        @Override
        public boolean choiceListDependsOnPrefix()
        {
            return dependsOnPrefix;
        }

        //
        //
        //

        private JTextField commandField;
        private boolean dependsOnPrefix;

        private HashMap<String, String[]> commandToParameters;

        private final static String[] NO_PARAMETERS = new String[0];
    }
}
