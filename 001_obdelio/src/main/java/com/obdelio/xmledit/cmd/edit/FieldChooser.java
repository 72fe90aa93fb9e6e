/*
 * Presents field choices as a text entry with auto-completion above a list, and turns what the
 * user types or clicks into one FieldChoice. fillForm enables the form and installs the choices.
 * The OK button, Enter in the entry, or a click on a possible choice in the list leads to done,
 * which first disables and empties the form through clearForm and then notifies each
 * FieldChooserListener; Cancel sends a null choice. Typed text is resolved by findChoice, first
 * against the labels and then, read as a name, against the wildcard choices. The choices and
 * context fields are shared by fillForm, ok and clearForm, so a choice can be accepted only
 * between a fillForm and the next clearForm.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.NameClass;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;

/**
 * Lets the user choose one of the field choices passed to {@link #fillForm}: the label of a choice
 * is typed (with auto-completion) or clicked in the list. A qualified name may also be typed for a
 * wildcard choice, or for one of the hidden choices. Listeners are notified of the choice, or of a
 * cancel (null choice).
 */
public class FieldChooser extends JPanel implements ActionListener {
    private JButton cancelButton;
    private JButton okButton;
    private JTextField entry;
    private JList<Object> list;
    private AutoCompletion autoCompletion;
    private EventListenerList listenerList;

    /**
     * Set by fillForm and reset to null by clearForm; while it is null, ok() marks the entry as
     * bad.
     */
    private FieldChoice[] choices;
    /**
     * The element whose prefixes resolve a typed qualified name in findChoice; when it is null,
     * the text is read by Name.fromString instead.
     */
    private Element context;
    /**
     * Has three states: null before the first fillForm or clearForm, so whichever comes first does
     * its full work; TRUE after fillForm; FALSE after clearForm. Repeated calls of the same method
     * then skip re-enabling or re-clearing.
     */
    private Boolean formActivated;

    public FieldChooser() {
        this(10, 20);
    }

    /**
     * Puts the label on the first row across three columns. The Cancel and OK buttons and the
     * entry go on the second row, and only the entry takes extra width. The list goes on the third
     * row across three columns and takes the extra height.
     */
    public FieldChooser(int listVisibleRows, int columns) {
        super(new GridBagLayout());

        listenerList = new EventListenerList();

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;

        String choicesMsg = Msg.msg("FCH.choices");
        JLabel label = new JLabel(DialogUtil.buttonLabel(choicesMsg));
        DialogUtil.setDisplayedMnemonic(label, choicesMsg);
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.insets.top = 2;
        c.insets.left = 2;
        c.insets.right = 2;
        add(label, DialogUtil.px(c));

        IconResource cancelIcon = new IconResource(FieldChooser.class,
                                                   "cancel.png");
        cancelButton = new JButton(cancelIcon);
        // The normal icon is also used when disabled, so clearForm changes the button's state
        // without changing its icon.
        cancelButton.setDisabledIcon(cancelIcon);
        // The tool tip only names the key; Escape is not bound in this class but by the container,
        // as FieldChooserDialog does.
        cancelButton.setToolTipText(Msg.msg("FCH.cancelToolTip") + " [" +
                                    KeyEvent.getKeyText(KeyEvent.VK_ESCAPE) + "]");
        DialogUtil.setIconic(cancelButton);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        c.gridy++;
        c.gridwidth = 1;
        c.insets.right = 0;
        add(cancelButton, DialogUtil.px(c));

        IconResource okIcon = new IconResource(FieldChooser.class, "ok.png");
        okButton = new JButton(okIcon);
        okButton.setDisabledIcon(okIcon);
        okButton.setToolTipText(Msg.msg("FCH.okToolTip") + " [" +
                                KeyEvent.getKeyText(KeyEvent.VK_ENTER) + "]");
        DialogUtil.setIconic(okButton);
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        c.gridx++;
        add(okButton, DialogUtil.px(c));

        entry = new JTextField(columns);
        // Enter in the entry sends the same command as the OK button, so both go through ok().
        entry.setActionCommand("ok");
        entry.addActionListener(this);
        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.right = 2;
        add(entry, DialogUtil.px(c));
        label.setLabelFor(entry);

        list = new JList<Object>();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(listVisibleRows);
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                // A click on a choice that may be chosen accepts it at once.
                int index = list.locationToIndex(evt.getPoint());
                // locationToIndex returns the nearest cell even for a click in the empty space
                // below the last one, so the cell bounds are checked as well. The disabled list of
                // a cleared form ignores clicks.
                if (index >= 0 && list.isEnabled() &&
                    list.getCellBounds(index, index).contains(evt.getPoint())) {
                    FieldChoice choice =
                        (FieldChoice) list.getModel().getElementAt(index);
                    if (choice.isPossibleChoice()) {
                        done(choice);
                    }
                }
            }
        });
        JScrollPane listScrollPane = DialogUtil.createScrollPane(list);
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        c.insets.bottom = 2;
        add(listScrollPane, DialogUtil.px(c));
        AWTUtil.setFocusable(listScrollPane, false);

        // The list is handed to the auto-completion, whose choices fillForm sets; the mouse
        // listener above casts the list items to FieldChoice.
        autoCompletion = new AutoCompletion(entry);
        autoCompletion.setList(list);
        autoCompletion.setAppendOnAccept(true);
        autoCompletion.setAppendKeyStrokes(AutoCompletion.KEY_STROKES2);
    }

    public void addFieldChooserListener(FieldChooserListener l) {
        listenerList.add(FieldChooserListener.class, l);
    }

    public void removeFieldChooserListener(FieldChooserListener l) {
        listenerList.remove(FieldChooserListener.class, l);
    }

    public JButton getOKButton() {
        return okButton;
    }

    public JTextField getTextField() {
        return entry;
    }

    public AutoCompletion getAutoCompletion() {
        return autoCompletion;
    }

    public void actionPerformed(ActionEvent evt) {
        String cmd = evt.getActionCommand();
        // The OK button and Enter both arrive as "ok"; "cancel" notifies the listeners with a null
        // choice.
        if ("ok".equals(cmd)) {
            ok();
        } else if ("cancel".equals(cmd)) {
            done(null);
        }
    }

    /**
     * Fills the form with choices, listed for context, the element where the chosen field is to be
     * used.
     */
    public void fillForm(FieldChoice[] choices, Element context) {
        // The controls are enabled only when coming from the initial or cleared state.
        if (formActivated != Boolean.TRUE) {
            cancelButton.setEnabled(true);
            okButton.setEnabled(true);
            entry.setEnabled(true);
            list.setEnabled(true);
            formActivated = Boolean.TRUE;
        }

        this.choices = choices;
        this.context = context;

        if (choices != null && choices.length > 0) {
            AutoCompletion.ChoicesBase ac;
            // A global auto-completion preference picks which kind of choices is built from the
            // same array.
            if (AutoCompletion.getPreferMinimalChoices()) {
                ac = new AutoCompletion.MinimalChoices(choices);
            } else {
                ac = new AutoCompletion.SimpleChoices(choices);
            }
            autoCompletion.setChoices(ac);

            // A single choice is entered in advance, so Enter accepts it.
            if (choices.length == 1 && choices[0].isPossibleChoice()) {
                autoCompletion.setEntry(choices[0].label);
                entry.selectAll();
            } else {
                entry.setText("");
            }
            autoCompletion.suggest();
        } else {
            // With no choices the form stays enabled but empty: OK then fails in ok() at once if
            // choices is null, or in findChoice for an empty array.
            autoCompletion.setChoices(null);
            entry.setText("");
        }
    }

    /**
     * Disables and empties the form.
     */
    public void clearForm() {
        if (formActivated != Boolean.FALSE) {
            autoCompletion.setChoices(null);
            list.setEnabled(false);
            entry.setText("");
            entry.setEnabled(false);
            okButton.setEnabled(false);
            cancelButton.setEnabled(false);

            choices = null;
            context = null;
            formActivated = Boolean.FALSE;
        }
    }

    private void ok() {
        // Catches an OK after clearForm, or before any fillForm.
        if (choices == null) {
            DialogUtil.badField(entry);
            return;
        }

        // acceptEntry gives the entry text after completion; trimming turns an all-blank entry
        // into the empty string, which findChoice rejects.
        String text = autoCompletion.acceptEntry().trim();
        FieldChoice choice = findChoice(choices, text, context);
        if (choice == null) {
            DialogUtil.badField(entry);
            return;
        }

        // done clears the form before the listeners run, so a listener may call fillForm again
        // straight away.
        done(choice);
    }

    /**
     * Returns the choice whose label is text, else a choice for the name text stands for (a
     * qualified name using the prefixes of context), if a wildcard or hidden choice accepts that
     * name. Returns null if there is none.
     */
    static FieldChoice findChoice(FieldChoice[] choices, String text,
                                  Element context) {
        if (text.length() == 0) {
            return null;
        }

        // An exact label match among the choices that may be chosen wins over any name matching.
        // For example, with labels "para" and "title", the text "para" returns the "para" choice
        // itself.
        for (FieldChoice choice : choices) {
            if (choice.isPossibleChoice() && choice.label.equals(text)) {
                return choice;
            }
        }

        // Otherwise the text is read as a name, resolved with the prefixes in scope at context
        // when there is one; text that yields no name means no choice.
        Name name = (context == null) ?
            Name.fromString(text) : Name.parse(text, false, context);
        if (name == null) {
            return null;
        }

        for (FieldChoice choice : choices) {
            // Only wildcard choices accept a typed name. A HiddenFieldChoices answers with its own
            // hidden choice for that name. Any other wildcard whose name class contains the name
            // yields a new choice labeled with the text.
            if (!choice.wildcard) {
                continue;
            }

            if (choice.field instanceof HiddenFieldChoices) {
                FieldChoice hidden =
                    ((HiddenFieldChoices) choice.field).getChoice(name);
                if (hidden != null) {
                    return hidden;
                }
            } else {
                NameClass nameClass = choice.field.getFieldNameClass();
                if (nameClass != null && nameClass.containsName(name)) {
                    return new FieldChoice(text, choice.field, name);
                }
            }
        }

        return null;
    }

    /**
     * Clears the form first, so listeners always find it disabled and empty, whatever choice is
     * sent.
     */
    private void done(FieldChoice choice) {
        clearForm();

        FieldChooserEvent evt = new FieldChooserEvent(this, choice);

        Object[] listeners = listenerList.getListenerList();
        // EventListenerList stores pairs of class and listener; reading them from the end notifies
        // the last added listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == FieldChooserListener.class) {
                ((FieldChooserListener) listeners[i + 1]).fieldSelected(evt);
            }
        }
    }
}
