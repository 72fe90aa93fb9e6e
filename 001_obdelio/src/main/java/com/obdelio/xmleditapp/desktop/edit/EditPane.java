/*
 * Shows a ribbon of six toggle buttons (replace, insert before, insert into, insert after,
 * convert, wrap) and an element visibility button above a field chooser, all acting on the active
 * XML document view. Pressing a toggle runs the matching registered command with the parameter
 * read from its EditAction. setFieldChoices fills the chooser and records a pending command, and
 * picking a field then runs that command again with the field joined to its parameter. Editing
 * context events refresh button enablement and drop the pending command; in inspector mode they
 * also replay the last command with the text typed so far. initApp must run before any handler,
 * since it binds every command and action they use.
 */
package com.obdelio.xmleditapp.desktop.edit;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.RibbonFrame;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.edit.ChooseFieldCommand;
import com.obdelio.xmledit.cmd.edit.ElementVisibility;
import com.obdelio.xmledit.cmd.edit.FieldChoice;
import com.obdelio.xmledit.cmd.edit.FieldChoices;
import com.obdelio.xmledit.cmd.edit.FieldChooser;
import com.obdelio.xmledit.cmd.edit.FieldChooserEvent;
import com.obdelio.xmledit.cmd.edit.FieldChooserListener;
import com.obdelio.xmledit.cmd.edit.NamedItemVisibility;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPane;
import com.obdelio.xmleditapp.desktop.EditAction;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The pane is its own listener for chooser selections, button and Escape actions, and deferred
 * focus moves: cancel and setFieldChoices queue this object with invokeLater so that run()
 * executes after the current event.
 */
public class EditPane extends JPanel
    implements AppPane, FieldChooserListener, ActionListener, Runnable
{
    /**
     * These three values are only stored and returned by the AppPane accessors below; nothing else
     * in the class reads them.
     */
    protected String label;
    protected Icon icon;
    protected String helpId;
    
    /**
     * Set by initApp; every handler that looks up the active document or view reads it, so initApp
     * must come first.
     */
    protected App app;
    protected String id;

    /**
     * Holds the buttons in four groups split by separators: replace; the three inserts; convert
     * and wrap; element visibility.
     */
    private RibbonFrame ribbon;
    /**
     * The selected state of these toggles mirrors pendingCommand or inspectorState;
     * unsetPendingCommand and clearInspectorState both deselect all six together.
     */
    protected JToggleButton replaceButton;
    protected JToggleButton insertBeforeButton;
    protected JToggleButton insertButton;
    protected JToggleButton insertAfterButton;
    protected JToggleButton convertButton;
    protected JToggleButton wrapButton;
    protected FieldChooser fieldChooser;
    private JButton elementVisibilityButton;

    /**
     * Looked up by part id in initApp; each supplies the command parameter and tooltip for its
     * button, and its isEnabled result drives the button's enabled state.
     */
    protected EditAction replaceAction;
    protected EditAction insertBeforeAction;
    protected EditAction insertAction;
    protected EditAction insertAfterAction;
    protected EditAction convertAction;
    protected EditAction wrapAction;

    /**
     * Taken from the command registry in initApp and compared by identity with pendingCommand;
     * insertCommand serves three buttons, which are told apart only by the parameter prefix
     * "before", "into" or "after".
     */
    protected ReplaceCmd replaceCommand;
    protected InsertCmd insertCommand;
    protected ConvertCmd convertCommand;
    protected WrapCmd wrapCommand;

    /**
     * Static, so shared by every EditPane instance; each call to initApp overwrites them with the
     * parameters of the actions it found.
     */
    protected static String replaceParameter;
    protected static String insertBeforeParameter;
    protected static String insertParameter;
    protected static String insertAfterParameter;
    protected static String convertParameter;
    protected static String wrapParameter;

    // Currently selected command (one of replace, insert, convert, wrap)
    // that is waiting for a field to be selected in the field chooser.
    protected ChooseFieldCommand pendingCommand;
    /**
     * Passed along with pendingCommand; fieldSelected joins it with the chosen field, and its
     * prefix decides which insert button shows as selected.
     */
    protected String pendingCommandParameter;

    /**
     * Non-null only when inspectorMode was on at the last setFieldChoices and nothing has cleared
     * it since.
     */
    protected InspectorState inspectorState;

    /**
     * In inspector mode, when the editing context changes, this EditPane
     * tries to replicate the last user action (replace, insert
     * before/into/after, convert, or wrap) on the new selection, restoring
     * the text previously entered in its field chooser.
     *
     * Default value of inspectorMode is true.
     */
    protected boolean inspectorMode;

    /**
     * Set to true when a pending command is set. See run().
     */
    protected boolean focusField;

    /**
     * Builds the layout: the ribbon goes in row 0 and stretches only horizontally, and the chooser
     * goes in row 1 and takes all extra space. The buttons get their tooltips later, in initApp.
     */
    public EditPane()
    {
        super(new GridBagLayout());

        // Escape pressed anywhere inside this pane reaches actionPerformed as the "cancel"
        // command.
        registerKeyboardAction(this, "cancel",
                               KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                               JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        GridBagConstraints c = new GridBagConstraints();

        ribbon = new RibbonFrame();
        ribbon.setCaption("SUPPRESS_CAPTION");
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 0;
        add(ribbon, DialogUtil.px(c));

        // --------------------------------------------------------------------

        boolean oldMnemonics = DialogUtil.isAddingMnemonics();
        // Mnemonics are turned off only while the chooser is built; the previous global setting is
        // restored right after, so other dialogs keep their behaviour.
        DialogUtil.setAddingMnemonics(false);

        fieldChooser = new FieldChooser(8, 20);
        
        DialogUtil.setAddingMnemonics(oldMnemonics);

        fieldChooser.addFieldChooserListener(this);
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        add(fieldChooser, DialogUtil.px(c));

        // The chooser starts empty until setFieldChoices fills it.
        fieldChooser.clearForm();

        // --------------------------------------------------------------------

        replaceButton = new JToggleButton();
        configureButton(replaceButton, "replace");
        // Each button's action command equals its configuration key; actionPerformed dispatches on
        // that string.
        replaceButton.setActionCommand("replace");
        replaceButton.addActionListener(this);

        insertBeforeButton = new JToggleButton();
        configureButton(insertBeforeButton, "insertBefore");
        insertBeforeButton.setActionCommand("insertBefore");
        insertBeforeButton.addActionListener(this);

        insertButton = new JToggleButton();
        configureButton(insertButton, "insert");
        insertButton.setActionCommand("insert");
        insertButton.addActionListener(this);

        insertAfterButton = new JToggleButton();
        configureButton(insertAfterButton, "insertAfter");
        insertAfterButton.setActionCommand("insertAfter");
        insertAfterButton.addActionListener(this);

        convertButton = new JToggleButton();
        configureButton(convertButton, "convert");
        convertButton.setActionCommand("convert");
        convertButton.addActionListener(this);

        wrapButton = new JToggleButton();
        configureButton(wrapButton, "wrap");
        wrapButton.setActionCommand("wrap");
        wrapButton.addActionListener(this);

        // A plain button, not a toggle; it opens a menu rather than holding a pending state. Using
        // the same icon when disabled keeps its look unchanged while disabled.
        IconResource icon_ = new IconResource(EditPane.class, "elementVisibilityMenu.png");
        elementVisibilityButton = new JButton(icon_);
        elementVisibilityButton.setDisabledIcon(icon_);
        DialogUtil.setIconic(elementVisibilityButton);
        elementVisibilityButton.setToolTipText(DialogUtil.multiLineToHTML(Msg.msg("EP.elementVisibilityMenuToolTip")));
        RibbonFrame.configureButton(elementVisibilityButton);
        elementVisibilityButton.setActionCommand("elementVisibilityMenu");
        elementVisibilityButton.addActionListener(this);

        // Called after every button is configured, because their preferred heights depend on the
        // font, icon and text that configureButton sets.
        setRibbonMaxHeight(ribbon, replaceButton, insertBeforeButton, insertButton,
                           insertAfterButton, convertButton, wrapButton,
                           elementVisibilityButton);

        ribbon.add(replaceButton);
        ribbon.addSeparator();
        ribbon.add(insertBeforeButton);
        ribbon.add(insertButton);
        ribbon.add(insertAfterButton);
        ribbon.addSeparator();
        ribbon.add(convertButton);
        ribbon.add(wrapButton);
        ribbon.addSeparator();
        ribbon.add(elementVisibilityButton);
    }

    // Configure ---------------------------------------------------------------

    protected void configureButton(AbstractButton b, String key)
    {
        // Uses this class's resources and the "EP." message prefix; for example, key "replace"
        // loads replace.png next to EditPane and the message "EP.replace".
        configureButton(b, key, EditPane.class, "EP.");
    }

    /**
     * Package-visible and static so other panes can style their buttons the same way with their
     * own icon class and message prefix.
     */
    static void configureButton(AbstractButton b, String key,
                                Class<?> iconBaseClass, String msgPrefix)
    {
        IconResource icon = new IconResource(iconBaseClass, key+".png");
        b.setIcon(icon);
        b.setDisabledIcon(icon);

        b.setText(DialogUtil.multiLineToHTML(Msg.msg(msgPrefix+key)));

        // The label font in the ribbon bar should be smaller.

        if (buttonFont == null) {
            // Derived once, from the font of the first button configured, and cached in static
            // fields; every later button in any pane reuses this font and its metrics.
            buttonFont = AWTUtil.pxDeriveFont(b.getFont(), Font.PLAIN, -2);
            buttonFontMetrics = b.getFontMetrics(buttonFont);
            // Caps a label's width at twenty widths of 'M' in the smaller font; if 'M' is 8 px
            // wide, the limit is 160 px.
            buttonTextMaxWidth = 20 * buttonFontMetrics.charWidth('M');
        }

        b.setFont(buttonFont);
        
        RibbonFrame.doConfigureButton(b, buttonFontMetrics,
                                      buttonTextMaxWidth);

        // Puts the text under the icon, centred, with a small scaled gap between them.
        b.setIconTextGap(AWTUtil.px(2));
        b.setVerticalTextPosition(SwingConstants.BOTTOM);
        b.setHorizontalTextPosition(SwingConstants.CENTER);
    }

    // -------------------------------------------------------------------------
    // FieldChooserListener
    // -------------------------------------------------------------------------

    public void fieldSelected(FieldChooserEvent e)
    {
        // Copied first because cancel, through unsetPendingCommand, sets both fields to null.
        ChooseFieldCommand command = pendingCommand;
        String commandParameter = pendingCommandParameter;

        // This should clear field chooser.
        cancel();

        // cancel has already reset the chooser, the buttons and any inspector state, so an empty
        // choice or a missing view ends the selection without running anything; a completed
        // selection also ends inspector replay.
        FieldChoice choice = e.choice;
        if (choice == null) {
            return;
        }

        DocumentView docView = app.getActiveXMLDocumentView();
        if (docView == null) {
            return;
        }

        // The field's name is combined with the pending parameter; the insert variants keep their
        // "before", "into" or "after" prefix this way.
        String parameter = FieldChoices.joinCommandParameter(
                                                    commandParameter, choice);

        // Dispatch is by identity. If no command was pending, none of the bound commands matches,
        // so nothing runs. Each command runs only when prepare returns true.
        if (command == insertCommand) {
            if (insertCommand.prepare(docView, parameter, -1, -1)) {
                insertCommand.execute(docView, parameter, -1, -1);
            }
        } else if (command == convertCommand) {
            if (convertCommand.prepare(docView, parameter, -1, -1)) {
                convertCommand.execute(docView, parameter, -1, -1);
            }
        } else if (command == wrapCommand) {
            if (wrapCommand.prepare(docView, parameter, -1, -1)) {
                wrapCommand.execute(docView, parameter, -1, -1);
            }
        } else if (command == replaceCommand) {
            if (replaceCommand.prepare(docView, parameter, -1, -1)) {
                replaceCommand.execute(docView, parameter, -1, -1);
            }
        }
    }

    /**
     * Clears the pending command and the inspector state, then gives the
     * focus back to the active document view.
     */
    protected void cancel()
    {
        // Each reset runs only when there is something to reset; both reset paths clear the
        // chooser and deselect all toggles.
        if (pendingCommand != null) {
            unsetPendingCommand();
        }
        if (inspectorState != null) {
            clearInspectorState();
        }
        // With focusField false, the queued run() gives focus back to the document view instead of
        // the chooser.
        focusField = false;

        // Move the focus once the current event has been handled.
        SwingUtilities.invokeLater(this);
    }

    /**
     * Drops the pending command. inspectorState is kept, so onEditingContextChange can still
     * replay it.
     */
    protected void unsetPendingCommand()
    {
        fieldChooser.clearForm();
        pendingCommand = null;
        pendingCommandParameter = null;

        replaceButton.setSelected(false);
        insertBeforeButton.setSelected(false);
        insertButton.setSelected(false);
        insertAfterButton.setSelected(false);
        convertButton.setSelected(false);
        wrapButton.setSelected(false);
    }

    /**
     * Performs the same visual reset as unsetPendingCommand but forgets the inspector state,
     * leaving any pending command in place.
     */
    protected void clearInspectorState()
    {
        fieldChooser.clearForm();
        inspectorState = null;

        replaceButton.setSelected(false);
        insertBeforeButton.setSelected(false);
        insertButton.setSelected(false);
        insertAfterButton.setSelected(false);
        convertButton.setSelected(false);
        wrapButton.setSelected(false);
    }

    // Runnable ----------------------------------------------------------------

    public void run()
    {
        // Executed *after* complete handling of field selection, command
        // selection, or editing context change.

        if (focusField) {
            // Set by setFieldChoices so the user can type a field name right away.
            fieldChooser.getTextField().requestFocus();
        } else {
            // With no active view there is nothing to focus, so focus stays where it is.
            DocumentView docView = app.getActiveXMLDocumentView();
            if (docView != null) {
                docView.requestFocus();
            }
        }
    }

    // -------------------------------------------------------------------------
    // ActionListener
    // -------------------------------------------------------------------------

    // The buttons of this EditPane are toggle buttons: selecting one of them
    // runs its action; deselecting it cancels the pending command.

    public void actionPerformed(ActionEvent e)
    {
        // By the time this runs, a toggle's isSelected already shows its new state, so selected
        // means the user just pressed it on and deselected means they pressed it off.
        String command = e.getActionCommand();

        if ("replace".equals(command)) {
            if (replaceButton.isSelected()) {
                replace();
            } else {
                cancel();
            }
        } else if ("insertBefore".equals(command)) {
            if (insertBeforeButton.isSelected()) {
                insertBefore();
            } else {
                cancel();
            }
        } else if ("insert".equals(command)) {
            if (insertButton.isSelected()) {
                insert();
            } else {
                cancel();
            }
        } else if ("insertAfter".equals(command)) {
            if (insertAfterButton.isSelected()) {
                insertAfter();
            } else {
                cancel();
            }
        } else if ("convert".equals(command)) {
            if (convertButton.isSelected()) {
                convert();
            } else {
                cancel();
            }
        } else if ("wrap".equals(command)) {
            if (wrapButton.isSelected()) {
                wrap();
            } else {
                cancel();
            }
        } else if ("cancel".equals(command)) {
            cancel();
        } else if ("elementVisibilityMenu".equals(command)) {
            elementVisibilityMenu();
        }
    }

    /**
     * Builds one check box item per visibility category of the active document; the menu is shown
     * only when that property exists and has at least one category.
     */
    private void elementVisibilityMenu()
    {
        Document doc = app.getActiveDocument();
        if (doc != null) {
            ElementVisibility ev = (ElementVisibility)
                doc.getProperty(ElementVisibility.ELEMENT_VISIBILITY_PROPERTY);

            if (ev != null && ev.categories.length > 0) {
                JPopupMenu menu = new JPopupMenu();

                // The loop variable is final so each anonymous listener captures its own category.
                for (final NamedItemVisibility.Category category : ev.categories) {
                    JCheckBoxMenuItem item =
                        new JCheckBoxMenuItem(
                            Msg.msg("EP.elementVisibilityMenuItem", category.getLabel()),
                            category.isVisible());

                    item.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                // Flips the category against the document, then refreshes the pane
                                // as for any context change, which may also replay the inspector
                                // command.
                                category.setVisible(!category.isVisible(), doc);
                                editingContextChanged();
                            }
                        });

                    menu.add(item);
                }

                DialogUtil.showMenu(menu, elementVisibilityButton);
            }
        }
    }

    /**
     * Does nothing when there is no active view or prepare returns false.
     */
    protected void replace()
    {
        DocumentView docView = app.getActiveXMLDocumentView();

        if (docView != null &&
            replaceCommand.prepare(docView, replaceParameter, -1, -1)) {
            replaceCommand.execute(docView, replaceParameter, -1, -1);
        }
    }

    /**
     * The three insert methods share insertCommand and differ only in the parameter sent, which
     * comes from their own actions.
     */
    protected void insertBefore()
    {
        DocumentView docView = app.getActiveXMLDocumentView();

        if (docView != null &&
            insertCommand.prepare(docView, insertBeforeParameter, -1, -1)) {
            insertCommand.execute(docView, insertBeforeParameter, -1, -1);
        }
    }

    protected void insert()
    {
        DocumentView docView = app.getActiveXMLDocumentView();

        if (docView != null &&
            insertCommand.prepare(docView, insertParameter, -1, -1)) {
            insertCommand.execute(docView, insertParameter, -1, -1);
        }
    }

    protected void insertAfter()
    {
        DocumentView docView = app.getActiveXMLDocumentView();

        if (docView != null &&
            insertCommand.prepare(docView, insertAfterParameter, -1, -1)) {
            insertCommand.execute(docView, insertAfterParameter, -1, -1);
        }
    }

    /**
     * Same prepare-then-execute pattern as replace, using the convert command and parameter.
     */
    protected void convert()
    {
        DocumentView docView = app.getActiveXMLDocumentView();

        if (docView != null &&
            convertCommand.prepare(docView, convertParameter, -1, -1)) {
            convertCommand.execute(docView, convertParameter, -1, -1);
        }
    }

    /**
     * Same pattern again, with the wrap command and parameter.
     */
    protected void wrap()
    {
        DocumentView docView = app.getActiveXMLDocumentView();

        if (docView != null &&
            wrapCommand.prepare(docView, wrapParameter, -1, -1)) {
            wrapCommand.execute(docView, wrapParameter, -1, -1);
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Fills the field chooser with the specified choices and makes the
     * specified command the pending command.
     */
    void setFieldChoices(FieldChoices fc,
                         ChooseFieldCommand command, String commandParameter)
    {
        // The prefix is read before fillForm replaces the chooser's content, so it captures what
        // the user had typed for the previous choices.
        if (inspectorMode) {
            // Save state to be able to later apply this command at another
            // document selection.

            inspectorState = new InspectorState(command, commandParameter,
                                                getChoicePrefix());
        } else {
            inspectorState = null;
        }

        // Replaces the chooser's choices with the new list and its context.
        fieldChooser.fillForm(fc.choices, fc.context);

        // Puts the saved text back and passes a synthetic KEY_TYPED event to the chooser's
        // auto-completion, so it reacts to the restored text as it would to typing.
        if (inspectorState != null &&
            inspectorState.choicePrefix != null) {

            JTextField textField = fieldChooser.getTextField();
            textField.setText(inspectorState.choicePrefix);

            fieldChooser.getAutoCompletion().keyTyped(
                new KeyEvent(textField, KeyEvent.KEY_TYPED,
                             System.currentTimeMillis(),
                             0, KeyEvent.VK_UNDEFINED, 'A')
            );
        }

        // ---

        pendingCommand = command;
        // Set after the chooser is filled, so the pending command always matches the choices now
        // on show.
        pendingCommandParameter = commandParameter;

        boolean selected = false;

        // Exactly the button for the new pending command is selected and the rest are cleared; for
        // example, insertCommand with a parameter starting "after" selects only insertAfterButton.
        selected = (pendingCommand == replaceCommand) ? true : false;
        replaceButton.setSelected(selected);

        selected = ((pendingCommand == insertCommand) &&
                    pendingCommandParameter.startsWith("before")) ? true : false;
        insertBeforeButton.setSelected(selected);

        selected = ((pendingCommand == insertCommand) &&
                    pendingCommandParameter.startsWith("into")) ? true : false;
        insertButton.setSelected(selected);

        selected = ((pendingCommand == insertCommand) &&
                    pendingCommandParameter.startsWith("after")) ? true : false;
        insertAfterButton.setSelected(selected);

        selected = (pendingCommand == convertCommand) ? true : false;
        convertButton.setSelected(selected);

        selected = (pendingCommand == wrapCommand) ? true : false;
        wrapButton.setSelected(selected);

        // The queued run() will focus the chooser's text field once the current event is done.
        focusField = true;
        SwingUtilities.invokeLater(this);
    }

    /**
     * Returns the text typed in the field chooser's text field, without its
     * selected part, or null if there is none.
     */
    protected String getChoicePrefix()
    {
        // When part of the text is selected, only the text before the selection start is kept. For
        // example, "parag" with characters 3 to 5 selected gives "par". An empty result, such as
        // when the whole text is selected from position 0, becomes null.
        JTextField textField = fieldChooser.getTextField();
        String prefix = textField.getText();
        if (prefix.length() > 0) {
            int start = textField.getSelectionStart();
            int end = textField.getSelectionEnd();
            if (end > start) {
                prefix = prefix.substring(0, start);
            }
        }
        return (prefix.length() > 0) ? prefix : null;
    }

    // -------------------------------------------------------------------------
    // Font
    // -------------------------------------------------------------------------

    private static Font buttonFont;
    private static FontMetrics buttonFontMetrics;
    private static int buttonTextMaxWidth;

    /**
     * Sets the ribbon's maximum height to the tallest preferred height among the buttons; heights
     * 40, 52 and 46 give 52.
     */
    static void setRibbonMaxHeight(RibbonFrame ribbon, AbstractButton ... buttons)
    {
        int maxH = 0;

        for (AbstractButton b : buttons) {
            Dimension size = b.getPreferredSize();
            if (size.height > maxH) {
                maxH = size.height;
            }
        }

        ribbon.setMaxHeight(maxH);
    }

    // -------------------------------------------------------------------------
    // AppPart
    // -------------------------------------------------------------------------

    public void setLabel(String label_)
    {
        // This and the following accessors only store or return plain values for the AppPane
        // contract.
        label = label_;
    }

    public String getLabel()
    {
        return label;
    }

    public void setIcon(Icon icon_)
    {
        icon = icon_;
    }

    public Icon getIcon()
    {
        return icon;
    }

    public void setHelpId(String helpId_)
    {
        helpId = helpId_;
    }

    public String getHelpId()
    {
        return helpId;
    }

    /**
     * Binds the four commands and six actions, copies their parameters into the static fields and
     * sets the tooltips. A missing or wrongly typed command, or a missing action part, ends the
     * call with an IllegalStateException before anything after it is set.
     */
    public void initApp(App app_, String appPartId)
    {
        app = app_;
        id = appPartId;

        CommandRegistry commandRegistry = app.getCommandEnv().getCommandRegistry();
        Command command = commandRegistry.getCommand("replace");
        // instanceof is false for null, so this one test also covers a missing command.
        if (command != null && command instanceof ReplaceCmd) {
            replaceCommand = (ReplaceCmd) command;
        } else {
            throw new IllegalStateException("an instance of 'com.obdelio.xmleditapp.desktop.edit.ReplaceCmd' should have been registered as command 'replace'");
        }

        command = commandRegistry.getCommand("insert");
        if (command != null && command instanceof InsertCmd) {
            insertCommand = (InsertCmd) command;
        } else {
            throw new IllegalStateException("an instance of 'com.obdelio.xmleditapp.desktop.edit.InsertCmd' should have been registered as command 'insert'");
        }

        command = commandRegistry.getCommand("convert");
        if (command != null && command instanceof ConvertCmd) {
            convertCommand = (ConvertCmd) command;
        } else {
            throw new IllegalStateException("an instance of 'com.obdelio.xmleditapp.desktop.edit.ConvertCmd' should have been registered as command 'convert'");
        }

        command = commandRegistry.getCommand("wrap");
        if (command != null && command instanceof WrapCmd) {
            wrapCommand = (WrapCmd) command;
        } else {
            throw new IllegalStateException("an instance of 'com.obdelio.xmleditapp.desktop.edit.WrapCmd' should have been registered as command 'wrap'");
        }

        // A registered part of another type fails this cast with a ClassCastException instead of
        // the IllegalStateException below.
        replaceAction = (EditAction) app.getPart("replaceAction");
        if (replaceAction == null) {
            throw new IllegalStateException("AppPart 'replaceAction' must be added before 'editPane'");
        }

        insertBeforeAction = (EditAction) app.getPart("insertBeforeAction");
        if (insertBeforeAction == null) {
            throw new IllegalStateException("AppPart 'insertBeforeAction' must be added before 'editPane'");
        }

        insertAction = (EditAction) app.getPart("insertAction");
        if (insertAction == null) {
            throw new IllegalStateException("AppPart 'insertAction' must be added before 'editPane'");
        }

        insertAfterAction = (EditAction) app.getPart("insertAfterAction");
        if (insertAfterAction == null) {
            throw new IllegalStateException("AppPart 'insertAfterAction' must be added before 'editPane'");
        }

        convertAction = (EditAction) app.getPart("convertAction");
        if (convertAction == null) {
            throw new IllegalStateException("AppPart 'convertAction' must be added before 'editPane'");
        }

        wrapAction = (EditAction) app.getPart("wrapAction");
        if (wrapAction == null) {
            throw new IllegalStateException("AppPart 'wrapAction' must be added before 'editPane'");
        }

        // These static values are the ones replace(), insert() and the other handlers send on
        // every press and inspector replay.
        replaceParameter = replaceAction.getParameter();
        insertBeforeParameter = insertBeforeAction.getParameter();
        insertParameter = insertAction.getParameter();
        insertAfterParameter = insertAfterAction.getParameter();
        convertParameter = convertAction.getParameter();
        wrapParameter = wrapAction.getParameter();

        replaceButton.setToolTipText(replaceAction.getToolTip());
        insertBeforeButton.setToolTipText(insertBeforeAction.getToolTip());
        insertButton.setToolTipText(insertAction.getToolTip());
        insertAfterButton.setToolTipText(insertAfterAction.getToolTip());
        convertButton.setToolTipText(convertAction.getToolTip());
        wrapButton.setToolTipText(wrapAction.getToolTip());
    }

    /**
     * Nothing to release; the pane holds no resources of its own.
     */
    public void destroyApp()
    {
    }

    public App getApp() 
    {
        return app;
    }

    public String getId()
    {
        return id;
    }

    /**
     * Inspector mode defaults to on. Saved state is dropped on every preference change, so a
     * replay never uses state recorded under an older setting.
     */
    public void applyPreferences()
    {
        inspectorMode = app.getPreferences().getBoolean(
                                    "editPane.inspectorMode", true);

        if (inspectorState != null) {
            clearInspectorState();
        }
    }

    public void flushPreferences()
    {
    }

    // -------------------------------------------------------------------------

    public void activeEditorChanged()
    {
        // Clears the inspector state before refreshing, so a command recorded for one document is
        // never replayed in another.
        updateElementVisibilityButton();

        if (inspectorState != null) {
            clearInspectorState();
        }

        onEditingContextChange();
    }

    private void updateElementVisibilityButton()
    {
        Document doc = app.getActiveDocument();
        elementVisibilityButton.setEnabled(doc != null &&
                    doc.hasProperty(ElementVisibility.ELEMENT_VISIBILITY_PROPERTY));
    }

    /**
     * Saves the typed text first, because onEditingContextChange clears the chooser through
     * unsetPendingCommand.
     */
    public void editingContextChanged()
    {
        if (inspectorState != null) {
            // Remember the text currently entered by the user.
            inspectorState.choicePrefix = getChoicePrefix();
        }

        onEditingContextChange();
    }

    protected void onEditingContextChange()
    {
        // Button enablement follows the actions' own isEnabled result for the new context.
        replaceButton.setEnabled(replaceAction.isEnabled());
        insertBeforeButton.setEnabled(insertBeforeAction.isEnabled());
        insertButton.setEnabled(insertAction.isEnabled());
        insertAfterButton.setEnabled(insertAfterAction.isEnabled());
        convertButton.setEnabled(convertAction.isEnabled());
        wrapButton.setEnabled(wrapAction.isEnabled());

        // User actions that required field selection are no longer valid.
        if (pendingCommand != null) {
            // The pending command's choices belonged to the old context.
            unsetPendingCommand();
        }

        // If inspector mode is enabled, try to replicate last user action
        // on the new editing context.

        if (inspectorState != null) {
            if (inspectorState.choicePrefix != null) {
                // Put back after unsetPendingCommand has cleared the form, so the replayed command
                // starts with the same text.
                fieldChooser.getAutoCompletion().setEntry(inspectorState.choicePrefix);
            }

            // Selects the button and reruns its method; the insert variants are told apart by the
            // saved parameter's prefix.
            if (inspectorState.command == replaceCommand) {
                replaceButton.setSelected(true);
                replace();
            } else if (inspectorState.command == insertCommand &&
                inspectorState.commandParameter.startsWith("before")) {

                insertBeforeButton.setSelected(true);
                insertBefore();
            } else if (inspectorState.command == insertCommand &&
                inspectorState.commandParameter.startsWith("into")) {

                insertButton.setSelected(true);
                insert();
            } else if (inspectorState.command == insertCommand &&
                inspectorState.commandParameter.startsWith("after")) {

                insertAfterButton.setSelected(true);
                insertAfter();
            } else if (inspectorState.command == convertCommand) {
                convertButton.setSelected(true);
                convert();
            } else if (inspectorState.command == wrapCommand) {
                wrapButton.setSelected(true);
                wrap();
            }

            // Cleared after the replay, so any run() still queued reads false when it executes and
            // focuses the document view, keeping the user in the document.
            focusField = false;
        }
    }

    /**
     * Always true, so the pane receives editingContextChanged calls.
     */
    public boolean isEditingContextSensitive()
    {
        return true;
    }

    /**
     * New prefixes can change field names, so the saved state is dropped rather than replayed.
     */
    public void namespacePrefixesChanged()
    {
        if (inspectorState != null) {
            clearInspectorState();
        }

        onEditingContextChange();
    }

    /**
     * Validity, save and undo state do not affect this pane.
     */
    public void validityStateChanged()
    {
    }

    public void saveStateChanged()
    {
    }

    public void undoStateChanged()
    {
    }

    // -------------------------------------------------------------------------

    protected final static class InspectorState
    {
        /**
         * The command and parameter are fixed when the state is created; only choicePrefix
         * changes, updated by editingContextChanged.
         */
        public final ChooseFieldCommand command;
        public final String commandParameter;
        public String choicePrefix;

        public InspectorState(ChooseFieldCommand command, String commandParameter,
                              String choicePrefix)
        {
            this.command = command;
            this.commandParameter = commandParameter;
            this.choicePrefix = choicePrefix;
        }
    }
}
