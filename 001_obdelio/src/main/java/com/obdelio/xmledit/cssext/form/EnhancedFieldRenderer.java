/*
 * Base renderer for form fields shown as a text field with an icon button beside it, inside one
 * panel. Subclasses supply the icon and the button's action, and may supply the column width.
 * Typing marks the value as needing a commit; Enter commits, losing focus calls autoCommit, and
 * Escape reverts. A "settingValue" client property on the panel keeps programmatic updates from
 * counting as edits. getTextField and getButton find the two children by position, so they depend
 * on the order in which createPanel adds them.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * Subclasses implement getButtonIcon and activateButton, and may override getColumns.
 */
public abstract class EnhancedFieldRenderer extends ValueEditorRenderer {
    // ------------------------------------------------------------------------
    // <EnhancedFieldRenderer>
    // ------------------------------------------------------------------------

    protected EnhancedFieldRenderer(String name) {
        super(name);
        // -1 marks "no columns parameter"; any value that is not above zero counts as unset.
        columns = -1;
        // Built on first use by getTemplate.
        template = null;
    }

    public void setParameters(StyleValue[] parameters,
                              Style style,
                              StyledViewFactory sviewFactory,
                              Element context,
                              Name name) {
        super.setParameters(parameters, style, sviewFactory, context, name);

        // Ignore the last parameter if the number of parameters is odd.

        for (int i = 0, n = parameters.length/2*2; i < n; i += 2) {
            // Parameters come as name/value pairs, so an odd last element is ignored.
            StyleValue sname = parameters[i];

            if (sname.type != StyleValue.Type.IDENTIFIER) {
                // Returns at the first name that is not an identifier, so later pairs, including
                // any "columns", are not read.
                return;
            }

            String nm = sname.string;
            StyleValue value = parameters[i+1];

            // Only the "columns" pair is read here; subclasses read their own names in their own
            // pass over the same array.
            if ("columns".equals(nm)) {
                columns = value.intValue(context, -1);
            }
        }
    }

    public int hashCode() {
        // Mixes in columns to match what sameEnhancedFieldRenderer compares.
        return super.hashCode() ^ columns;
    }

    public boolean equals(Object obj) {
        if (obj != null && obj instanceof EnhancedFieldRenderer) {
            return sameEnhancedFieldRenderer((EnhancedFieldRenderer) obj);
        }

        return false;
    }

    /**
     * Subclasses call this from their own comparison methods, so equality is built from the base
     * class upward.
     */
    protected boolean sameEnhancedFieldRenderer(EnhancedFieldRenderer other) {
        if (!sameValueEditorRenderer(other)) {
            return false;
        }

        return columns == other.columns;
    }

    // -----------------------------------------------------------------------
    // Template
    // -----------------------------------------------------------------------

    public Component getTemplate() {
        // Created once and then reused for every later call.
        if (template == null) {
            template = createPanel();
        }

        return template;
    }

    /**
     * The text field is added first and the button second; getTextField and getButton rely on
     * indexes 0 and 1.
     */
    private JPanel createPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.VERTICAL;

        // Subclasses may override getColumns, for example with a width derived from the format;
        // the base version gives 20 when the value is unset.
        int columns = getColumns();
        JTextField textField = new JTextField(columns);
        constraints.gridx = 0;
        constraints.gridy = 0;
        // Replaces the VERTICAL fill set above; with weightx 1, the text field takes all the extra
        // width.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        panel.add(textField, DialogUtil.px(constraints));

        Icon icon = getButtonIcon();
        JButton button = new JButton(icon);
        // The same icon is also used for the disabled state.
        IconResource.setDisabledIcon(button, icon);
        DialogUtil.setIconic(button);

        // Moves to the next cell; with no fill and zero weight, the button keeps its preferred
        // size.
        ++constraints.gridx;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0;
        panel.add(button, DialogUtil.px(constraints));

        return panel;
    }

    protected int getColumns() {
        // A columns value of -1 gives 20, and a value of 8 gives 8.
        return (columns <= 0) ? 20 : columns;
    }

    // -----------------------------------------------------------------------
    // Component
    // -----------------------------------------------------------------------

    protected Component doCreateComponent(
                            final ValueEditorVP editor) {
        // Each component gets its own new panel, separate from the cached template.
        final JPanel panel = createPanel();
        final JTextField textField = getTextField(panel);

        // -------------------------------------------------------------------

        textField.getDocument().addDocumentListener(
            new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    needCommit();
                }

                public void removeUpdate(DocumentEvent e) {
                    needCommit();
                }

                // Only the first user edit since the last commit sets the flag and tells the
                // document that changes are pending. Updates made through setValue are skipped
                // because of the settingValue flag.
                private void needCommit() {
                    if (!Boolean.TRUE.equals(
                            panel.getClientProperty("settingValue")) &&
                        !isCommitNeeded(editor, panel)) {
                        setCommitNeeded(editor, panel, true);
                        SendDocumentEvent.pendingChanges(
                            editor.getView().getModel().getDocument());
                    }
                }

                // Attribute changes leave the text unchanged, so they are ignored.
                public void changedUpdate(DocumentEvent e) {
                }
            }
        );

        // Starts with the flag cleared so that the first real edit is noticed.
        panel.putClientProperty("settingValue", Boolean.FALSE);

        // -------------------------------------------------------------------

        textField.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Enter commits only when there is an uncommitted edit.
                    if (isCommitNeeded(editor, panel)) {
                        commit(editor, panel, true);
                    }
                }
            }
        );

        // -------------------------------------------------------------------

        FocusAdapter focusListener = new FocusAdapter() {
                // When focus leaves with an uncommitted edit, the editor handles it through
                // autoCommit.
                public void focusLost(FocusEvent e) {
                    if (isCommitNeeded(editor, panel)) {
                        editor.autoCommit(e);
                    }
                }
            };

        textField.addFocusListener(focusListener);

        // -------------------------------------------------------------------

        Keymap parent = textField.getKeymap();

        // Escape reverts the text field to the current value.
        Keymap keymap = JTextComponent.addKeymap(null, parent);
        // The new keymap is unnamed and inherits every binding of the field's original keymap; it
        // adds only Escape.
        keymap.addActionForKeyStroke(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // Does nothing when there is no uncommitted edit to revert.
                    if (isCommitNeeded(editor, panel)) {
                        configure(editor, panel);
                    }
                }
            }
        );

        textField.setKeymap(keymap);

        // -------------------------------------------------------------------

        JButton button = getButton(panel);
        // The text listeners above already exist when the button's action later changes the text.
        activateButton(editor, panel, textField, button);
        // Because the focus listener is shared, moving focus off the button also calls autoCommit
        // when a commit is needed.
        button.addFocusListener(focusListener);

        return panel;
    }

    // ------------------------------------------------------------------------
    // <ValueEditorRenderer>
    // ------------------------------------------------------------------------

    protected final static JTextField getTextField(Component component) {
        // Works only on a panel built by createPanel; any other component causes a
        // ClassCastException.
        return (JTextField) ((JPanel) component).getComponent(0);
    }

    protected final static JButton getButton(Component component) {
        return (JButton) ((JPanel) component).getComponent(1);
    }

    protected abstract Icon getButtonIcon();

    protected abstract void activateButton(ValueEditorVP editor,
                                           JPanel panel,
                                           JTextField textField,
                                           JButton button);

    protected boolean setValue(ValueEditorVP editor,
                               Component component,
                               String value) {
        JPanel panel = (JPanel) component;
        // Raising the flag around setText stops the document listener from treating a programmatic
        // update as a user edit.
        panel.putClientProperty("settingValue", Boolean.TRUE);

        if (value == null) {
            // A null value is shown as an empty field.
            value = "";
        }

        getTextField(component).setText(value);
        // Cleared again so that later typing is detected.
        panel.putClientProperty("settingValue", Boolean.FALSE);

        return true;
    }

    protected String getValue(ValueEditorVP editor,
                              Component component) {
        // Returns the text as typed, without trimming.
        return getTextField(component).getText();
    }

    /**
     * Signals invalid input: it beeps, selects all the text so that typing replaces it, and moves
     * focus back to the field.
     */
    protected void showError(ValueEditorVP editor,
                             Component component) {
        JTextField textField = getTextField(component);
        textField.getToolkit().beep();
        textField.selectAll();
        textField.requestFocus();
    }

    protected void setFont(ValueEditorVP editor,
                           Component component,
                           Font font) {
        getTextField(component).setFont(font);
    }

    protected void setForeground(ValueEditorVP editor,
                                 Component component,
                                 Color color) {
        JTextField textField = getTextField(component);

        if (color == null) {
            // A null color restores the field's stock foreground.
            color = getStockColor(textField, true); // foreground
        }

        textField.setForeground(color);
    }

    protected void setBackground(ValueEditorVP editor,
                                 Component component,
                                 Color color) {
        JTextField textField = getTextField(component);

        if (color == null) {
            // A null color restores the field's stock background.
            color = getStockColor(textField, false); // background
        }

        textField.setBackground(color);
    }

    /**
     * The baseline comes from the view part; a single-line field has one baseline, so
     * getLastBaseLine reuses it.
     */
    public int getFirstBaseLine(ComponentImageBox editor) {
        return FormUtil.getBaseLine((ValueEditorVP) editor);
    }

    public int getLastBaseLine(ComponentImageBox editor) {
        return getFirstBaseLine(editor);
    }

    // ------------------------------------------------------------------------
    // Variables
    // ------------------------------------------------------------------------

    public int columns;

    private JPanel template;
}
