/*
 * Provides the desktop pane in which the user picks a document to include: a ribbon of four toggle
 * buttons (replace, before, into, after) above an InclusionChooser. Pressing a toggle starts the
 * registered IncludeCmd with that button's parameter, and the command calls back
 * setInclusionChoices, which fills the chooser, records the pending parameter and selects the
 * matching toggle. When the chooser reports a selection, inclusionSelected turns the choice into a
 * command parameter and runs the command again to finish. initApp must run before any of this,
 * because it wires up the command, the four edit actions and their parameters. The chooser's
 * document list is saved to and restored from the application preferences.
 */
package com.obdelio.xmleditapp.desktop.edit;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.RibbonFrame;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.load.SimpleInclusionScheme;
import com.obdelio.xmledit.cmd.include.Include;
import com.obdelio.xmledit.cmd.include.InclusionChoice;
import com.obdelio.xmledit.cmd.include.InclusionChooser;
import com.obdelio.xmledit.cmd.include.InclusionChooserEvent;
import com.obdelio.xmledit.cmd.include.InclusionChooserListener;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPane;
import com.obdelio.xmleditapp.desktop.EditAction;
import com.obdelio.xmleditapp.desktop.Editor;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Pane hosting an {@link InclusionChooser} for the desktop
 * Editor {@link App}lication.
 */
public final class IncludePane extends JPanel implements AppPane,
       InclusionChooserListener, ActionListener, Runnable
{
    private String label;
    private Icon icon;
    private String helpId;

    private App app;
    private String id;

    private RibbonFrame ribbon;
    private JToggleButton includeReplaceButton;
    private JToggleButton includeBeforeButton;
    private JToggleButton includeButton;
    private JToggleButton includeAfterButton;

    private InclusionChooser inclusionChooser;

    private EditAction includeReplaceAction;
    private EditAction includeBeforeAction;
    private EditAction includeAction;
    private EditAction includeAfterAction;

    private IncludeCmd includeCommand;

    /**
     * These are static, so every pane shares them; initApp copies each one from the parameter of
     * the matching EditAction.
     */
    private static String includeReplaceParameter;
    private static String includeBeforeParameter;
    private static String includeParameter;
    private static String includeAfterParameter;

    /**
     * Non-null only while an Include sequence waits for the user to pick in the chooser; it holds
     * the parameter the command was started with.
     */
    private String pendingCommandParameter;
    /**
     * Tells run() where to send focus: true means the chooser's text field, false means the active
     * document view.
     */
    private boolean focusField;

    public IncludePane() {
        super(new GridBagLayout());

        // Escape pressed anywhere inside the pane reaches actionPerformed as the action command
        // cancel.
        this.registerKeyboardAction(this, "cancel",
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        GridBagConstraints gc = new GridBagConstraints();

        ribbon = new RibbonFrame();
        ribbon.setCaption("SUPPRESS_CAPTION");

        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.gridx = 0;
        gc.gridy = 0;
        add(ribbon, DialogUtil.px(gc));

        // Mnemonics are turned off only while the chooser builds its widgets, and the previous
        // setting is restored right after.
        boolean addingMnemonics = DialogUtil.isAddingMnemonics();
        DialogUtil.setAddingMnemonics(false);
        
        // The subclass writes the document list to preferences whenever an add or remove succeeds,
        // so the list is kept without waiting for flushPreferences; it uses app, so initApp must
        // already have run.
        inclusionChooser = new InclusionChooser(8, 20, null) {
            @Override
            protected boolean removeDoc() {
                boolean removed = super.removeDoc();
                if (removed) {
                    saveDocumentItems(app.getPreferences());
                }
                return removed;
            }

            @Override
            protected boolean addDoc() {
                boolean added = super.addDoc();
                if (added) {
                    saveDocumentItems(app.getPreferences());
                }
                return added;
            }
        };

        DialogUtil.setAddingMnemonics(addingMnemonics);
        inclusionChooser.addInclusionChooserListener(this);
        gc.gridy++;
        gc.fill = GridBagConstraints.BOTH;
        gc.weighty = 1.0;
        add(inclusionChooser, DialogUtil.px(gc));

        // The pane starts with an empty form, before any command is pending.
        inclusionChooser.clearForm();

        includeReplaceButton = new JToggleButton();
        configureButton(includeReplaceButton, "includeReplace");
        includeReplaceButton.setActionCommand("includeReplace");
        includeReplaceButton.addActionListener(this);

        includeBeforeButton = new JToggleButton();
        configureButton(includeBeforeButton, "includeBefore");
        includeBeforeButton.setActionCommand("includeBefore");
        includeBeforeButton.addActionListener(this);

        includeButton = new JToggleButton();
        configureButton(includeButton, "include");
        includeButton.setActionCommand("include");
        includeButton.addActionListener(this);

        includeAfterButton = new JToggleButton();
        configureButton(includeAfterButton, "includeAfter");
        includeAfterButton.setActionCommand("includeAfter");
        includeAfterButton.addActionListener(this);

        EditPane.setRibbonMaxHeight(ribbon,
            includeReplaceButton,
            includeBeforeButton,
            includeButton,
            includeAfterButton);

        ribbon.add(includeReplaceButton);
        ribbon.addSeparator();
        ribbon.add(includeBeforeButton);
        ribbon.add(includeButton);
        ribbon.add(includeAfterButton);
    }

    protected void configureButton(AbstractButton button, String key) {
        EditPane.configureButton(button, key, IncludePane.class, "IP.");
    }

    /**
     * Package-private so that IncludeCmd can hand this chooser to the base command.
     */
    InclusionChooser getInclusionChooser() {
        return inclusionChooser;
    }

    // +-----------------------------------------------------------------------
    // | INCLUSIONCHOOSERLISTENER IMPLEMENTATION
    // +-----------------------------------------------------------------------

    public void inclusionSelected(InclusionChooserEvent event) {
        // The pending parameter is read before cancel() clears it, because the choice builds the
        // final command parameter from it.
        String parameter = pendingCommandParameter;
        // cancel() clears the form, deselects the toggles and queues focus back to the document,
        // whether or not a document was chosen.
        cancel();

        InclusionChoice choice = event.choice;
        // A null choice ends the sequence with nothing included.
        if (choice == null) {
            return;
        }

        DocumentView docView = app.getActiveXMLDocumentView();
        if (docView == null) {
            return;
        }

        // Resume Include command.
        parameter = choice.toCommandParameter(parameter);
        // The command runs only if prepare accepts the active view and the parameter built from
        // the choice.
        if (includeCommand.prepare(docView, parameter, -1, -1)) {
            includeCommand.execute(docView, parameter, -1, -1);
        }
    }

    private void cancel() {
        if (pendingCommandParameter != null) {
            unsetPendingCommand();
        }

        // Focus returns to the document view rather than to the chooser's field.
        focusField = false;
        SwingUtilities.invokeLater(this); // Asap but not immediately.
    }

    private void unsetPendingCommand() {
        // Clears the chooser, resets the command and deselects all four toggles, which puts the
        // pane back into its idle state.
        inclusionChooser.clearForm();
        includeCommand.resetCommand();
        pendingCommandParameter = null;

        includeReplaceButton.setSelected(false);
        includeBeforeButton.setSelected(false);
        includeButton.setSelected(false);
        includeAfterButton.setSelected(false);
    }

    public void run() {
        // Moves the focus either to the chooser's text field or back to the
        // active document view.
        if (focusField) {
            inclusionChooser.getTextField().requestFocus();
        } else {
            DocumentView docView = app.getActiveXMLDocumentView();
            if (docView != null) {
                docView.requestFocus();
            }
        }
    }

    // +-----------------------------------------------------------------------
    // | ACTIONLISTENER IMPLEMENTATION
    // +-----------------------------------------------------------------------

    public void actionPerformed(ActionEvent event) {
        // Each toggle works both ways: selecting it starts that Include mode, and deselecting it
        // abandons the pending one. For example, clicking the before button while it is already
        // selected deselects it and cancels.
        String cmd = event.getActionCommand();

        if (cmd.equals("includeReplace")) {
            if (includeReplaceButton.isSelected()) {
                includeReplace();
            } else {
                cancel();
            }
        } else if (cmd.equals("includeBefore")) {
            if (includeBeforeButton.isSelected()) {
                includeBefore();
            } else {
                cancel();
            }
        } else if (cmd.equals("include")) {
            if (includeButton.isSelected()) {
                include();
            } else {
                cancel();
            }
        } else if (cmd.equals("includeAfter")) {
            if (includeAfterButton.isSelected()) {
                includeAfter();
            } else {
                cancel();
            }
        } else if (cmd.equals("cancel")) {
            cancel();
        }
    }

    private void includeReplace() {
        // Starting the command leads to IncludeCmd.doExecute, which calls back setInclusionChoices
        // on the registered include pane with this parameter; the other three buttons follow the
        // same path with their own parameter.
        DocumentView docView = app.getActiveXMLDocumentView();
        // With no active XML view the click does nothing, and the toggle the user just pressed
        // stays selected.
        if (docView == null) {
            return;
        }

        // Begin Include command.
        if (includeCommand.prepare(
            docView, includeReplaceParameter, -1, -1))
        {
            includeCommand.execute(
                docView, includeReplaceParameter, -1, -1);
        }
    }

    private void includeBefore() {
        DocumentView docView = app.getActiveXMLDocumentView();
        if (docView == null) {
            return;
        }

        // Begin Include command.
        if (includeCommand.prepare(
            docView, includeBeforeParameter, -1, -1))
        {
            includeCommand.execute(
                docView, includeBeforeParameter, -1, -1);
        }
    }

    private void include() {
        DocumentView docView = app.getActiveXMLDocumentView();
        if (docView == null) {
            return;
        }

        // Begin Include command.
        if (includeCommand.prepare(
            docView, includeParameter, -1, -1))
        {
            includeCommand.execute(
                docView, includeParameter, -1, -1);
        }
    }

    private void includeAfter() {
        DocumentView docView = app.getActiveXMLDocumentView();
        if (docView == null) {
            return;
        }

        // Begin Include command.
        if (includeCommand.prepare(
            docView, includeAfterParameter, -1, -1))
        {
            includeCommand.execute(
                docView, includeAfterParameter, -1, -1);
        }
    }

    // +-----------------------------------------------------------------------
    // | UTILITIES
    // +-----------------------------------------------------------------------

    public void setInclusionChoices(String parameter) {
        // documentLocation and schemes stay null when no XML editor or opened document is active,
        // and the chooser receives them as null.
        URL documentLocation = null;
        SimpleInclusionScheme[] schemes = null;

        OpenedDocument openedDoc = null;

        Editor editor = app.getActiveXMLEditor();
        if (editor != null) {
            openedDoc = editor.getOpenedDocument();
        }

        if (openedDoc != null) {
            documentLocation = openedDoc.getLocation();
            schemes = Include.getSimpleInclusionSchemes(openedDoc.getDocument());
        }

        inclusionChooser.fillForm(
            documentLocation, schemes, includeCommand);

        // Select the matching button in Ribbon and set pendingCommandParameter.

        pendingCommandParameter = parameter;

        // The parameter's prefix selects at most one toggle. For example, one starting with into
        // selects only includeButton, and one matching none of replace, before, into or after
        // leaves all four deselected.
        boolean replacing = pendingCommandParameter.startsWith("replace");
        includeReplaceButton.setSelected(replacing);

        boolean adding = pendingCommandParameter.startsWith("before");
        includeBeforeButton.setSelected(adding);

        adding = pendingCommandParameter.startsWith("into");
        includeButton.setSelected(adding);

        adding = pendingCommandParameter.startsWith("after");
        includeAfterButton.setSelected(adding);

        // Focus then moves to the chooser's text field so the user can type at once.
        focusField = true;
        SwingUtilities.invokeLater(this); // Asap but not immediately.
    }

    // +-----------------------------------------------------------------------
    // | APPPANE IMPLEMENTATION
    // +-----------------------------------------------------------------------

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setHelpId(String helpId) {
        this.helpId = helpId;
    }

    public String getHelpId() {
        return helpId;
    }

    public void initApp(App app, String id) {
        this.app = app;
        this.id = id;

        // The chooser gets the same command environment as the application.
        inclusionChooser.initCommandEnv(app.getCommandEnv());

        Command command =
            app.getCommandEnv().getCommandRegistry().getCommand("include");
        // A missing include command, or one that is not an IncludeCmd, is a setup error.
        if (command != null && command instanceof IncludeCmd) {
            includeCommand = (IncludeCmd) command;
        } else {
            throw new IllegalStateException(
                      "an instance of 'com.obdelio.xmleditapp.desktop.part.IncludeCmd'" +
                      " should have been registered as command 'include'");
        }

        includeReplaceAction = (EditAction)
            app.getPart("includeReplaceAction");
        if (includeReplaceAction == null) {
            throw new IllegalStateException(
                      "AppPart 'includeReplaceAction' must be added before 'includePane'");
        }

        includeBeforeAction = (EditAction)
            app.getPart("includeBeforeAction");
        if (includeBeforeAction == null) {
            throw new IllegalStateException(
                      "AppPart 'includeBeforeAction' must be added before 'includePane'");
        }

        includeAction = (EditAction)
            app.getPart("includeAction");
        if (includeAction == null) {
            throw new IllegalStateException(
                      "AppPart 'includeAction' must be added before 'includePane'");
        }

        includeAfterAction = (EditAction)
            app.getPart("includeAfterAction");
        if (includeAfterAction == null) {
            throw new IllegalStateException(
                      "AppPart 'includeAfterAction' must be added before 'includePane'");
        }

        // These parameters are what the four toggles later pass to the command.
        includeReplaceParameter = includeReplaceAction.getParameter();
        includeBeforeParameter = includeBeforeAction.getParameter();
        includeParameter = includeAction.getParameter();
        includeAfterParameter = includeAfterAction.getParameter();

        includeReplaceButton.setToolTipText(includeReplaceAction.getToolTip());
        includeBeforeButton.setToolTipText(includeBeforeAction.getToolTip());
        includeButton.setToolTipText(includeAction.getToolTip());
        includeAfterButton.setToolTipText(includeAfterAction.getToolTip());
    }

    public App getApp() {
        return app;
    }

    public String getId() {
        return id;
    }

    public void applyPreferences() {
        Preferences prefs = app.getPreferences();
        // The preference is a flat list of location and hex-flags pairs, written by
        // saveDocumentItems.
        String[] array = prefs.getStrings("includedDocumentItems", null);

        if (array == null) {
            return;
        }

        // A trailing odd element is ignored: a 5-element array gives n = 2, and fewer than 2
        // elements leave nothing to load.
        int n = array.length / 2;
        if (n == 0) {
            return;
        }

        InclusionChooser.DocumentItem[] items =
            new InclusionChooser.DocumentItem[n];
        // i0 counts the items kept. Entries whose URL or flags cannot be parsed are skipped and
        // later ones move down, so the array is trimmed to i0 before use.
        int i0 = 0;

        for (int i=0; i < n; ++i) {
            // See saveDocumentItems().
            String location = array[2*i + 0];
            String flags = array[2*i + 1]; // Hex encoded.

            URL url;
            try {
                url = URLUtil.newURL(location);
            } catch (MalformedURLException e) {
                continue;
            }

            int flags0;

            try {
                // The flags are hex, so "1a" reads as 26.
                flags0 = Integer.parseInt(flags, 16);
            } catch (NumberFormatException e) {
                continue;
            }

            items[i0] = new InclusionChooser.DocumentItem(url, flags0);
            ++i0;
        }

        // If no entry survived, the chooser keeps its current list.
        if (i0 == 0) {
            return;
        }

        items = ArrayUtil.trimToSize(items, i0);
        inclusionChooser.initDocumentItems(items);
    }

    public void flushPreferences() {
        saveDocumentItems(app.getPreferences());
    }

    private void saveDocumentItems(Preferences prefs) {
        InclusionChooser.DocumentItem[] items =
            inclusionChooser.getDocumentItems();

        // See applyPreferences().
        String[] array = new String[2 * items.length];

        // Item i goes to slots 2i and 2i+1; flags of 26 are written as "1a".
        for (int i=0; i < items.length; ++i) {
            InclusionChooser.DocumentItem item = items[i];

            array[2*i + 0] = item.url.toExternalForm(); // Location;
            array[2*i + 1] = Integer.toHexString(item.getFlags());
        }

        prefs.putStrings("includedDocumentItems", array);
    }

    public void activeEditorChanged() {
        // The buttons mirror the enabled state of their actions, and any pending inclusion is
        // abandoned.
        includeReplaceButton.setEnabled(includeReplaceAction.isEnabled());
        includeBeforeButton.setEnabled(includeBeforeAction.isEnabled());
        includeButton.setEnabled(includeAction.isEnabled());
        includeAfterButton.setEnabled(includeAfterAction.isEnabled());

        if (pendingCommandParameter != null) {
            unsetPendingCommand();
        }
    }

    public void editingContextChanged() {
        // Any change of editing context abandons a pending inclusion.
        if (pendingCommandParameter != null) {
            unsetPendingCommand();
        }
    }

    public boolean isEditingContextSensitive() {
        return true;
    }

    public void namespacePrefixesChanged() {
        // Treated exactly like a change of active editor.
        activeEditorChanged();
    }

    public void destroyApp() {}
    public void validityStateChanged() {}
    public void saveStateChanged() {}
    public void undoStateChanged() {}
}
