/*
 * Modal dialog through which the user edits the href, title, id, page name and either the lang or
 * the samePage flag of a book division, collected in an Info. createForm builds a grid of labeled
 * text fields, omitting the lang field for non-book divisions and the samePage checkbox for the
 * book, and those absent controls stay null. edit fills the controls, shows the dialog and blocks
 * until ok or cancel hides it, then returns the result that ok stored or null. ok trims the
 * fields, turns blank ones into null and refuses an id that is not an NCName.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog editing the href, title, id, pageName and, for the book, lang, or, for the other
 * divisions, samePage of a book division. Blank fields mean "not specified".
 */
final class EditBookDivisionDialog extends DialogBase
{
    /**
     * What the dialog edits. A null field is not specified.
     */
    public static final class Info
    {
        public String href;
        public String title;
        public String id;
        public String lang;
        public boolean samePage;
        public String pageName;

        /**
         * Compares the same six fields that hashCode hashes, so Infos that are equal also hash
         * alike.
         */
        @Override
        public boolean equals(Object other)
        {
            if (!(other instanceof Info)) {
                return false;
            }
            Info o = (Info) other;
            return ObjectUtil.equals(href, o.href) &&
                ObjectUtil.equals(title, o.title) &&
                ObjectUtil.equals(id, o.id) &&
                ObjectUtil.equals(lang, o.lang) &&
                samePage == o.samePage &&
                ObjectUtil.equals(pageName, o.pageName);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(href, title, id, lang, samePage, pageName);
        }
    }

    private final boolean isBook;
    private JTextField hrefField;
    private JTextField titleField;
    private JTextField idField;
    private JTextField langField;
    private JCheckBox samePageToggle;
    private JTextField pageNameField;
    private Info result;

    /**
     * @param isBook the edited division is the book: it has a lang and no samePage
     */
    public EditBookDivisionDialog(Component parent, String title, boolean isBook)
    {
        // The third argument makes the dialog modal, which is why setVisible(true) in edit waits
        // for the user.
        super(parent, title, true);
        this.isBook = isBook;
        initialize(parent, OK_CANCEL_BUTTONS|HELP_BUTTON|RESIZABLE);
        setHelpId("edit_book_division_dialog");
    }

    protected Component createForm()
    {
        JPanel form = new JPanel(new GridBagLayout());
        // Each field takes the next grid row; with isBook the rows are href, title, id, lang,
        // pageName, so the row index shifts for pageName.
        int row = 0;

        hrefField = addField(form, row++, Msg.msg("EBDD.href"));
        titleField = addField(form, row++, Msg.msg("EBDD.title"));
        idField = addField(form, row++, Msg.msg("EBDD.id"));
        if (isBook) {
            langField = addField(form, row++, Msg.msg("EBDD.lang"));
        }
        pageNameField = addField(form, row++, Msg.msg("EBDD.pageName"));

        // The checkbox goes in the field column of the row after pageName, with no label beside
        // it.
        if (!isBook) {
            String text = Msg.msg("EBDD.samePage");
            samePageToggle = new JCheckBox(DialogUtil.buttonLabel(text));
            DialogUtil.setMnemonic(samePageToggle, text);
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 1;
            c.gridy = row;
            c.anchor = GridBagConstraints.WEST;
            c.insets.top = 5;
            form.add(samePageToggle, DialogUtil.px(c));
        }

        return form;
    }

    /**
     * Puts the label in column 0 and the field in column 1, where only the field stretches
     * horizontally; only row 0 has no top gap.
     */
    private static JTextField addField(JPanel form, int row, String label)
    {
        JTextField field = new JTextField(40);
        JLabel l = new JLabel(DialogUtil.buttonLabel(label));
        l.setLabelFor(field);
        DialogUtil.setDisplayedMnemonic(l, label);

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = (row == 0)? 0 : 5;
        c.insets.right = 5;
        form.add(l, DialogUtil.px(c));

        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.right = 0;
        form.add(field, DialogUtil.px(c));
        return field;
    }

    /**
     * A null field, the control this kind of division lacks, reads as not specified; so does a
     * blank one, for instance "  " gives null.
     */
    private static String fieldValue(JTextField field)
    {
        if (field == null) {
            return null;
        }
        String value = field.getText().trim();
        return (value.length() == 0)? null : value;
    }

    private static void setField(JTextField field, String value)
    {
        if (field != null) {
            field.setText((value == null)? "" : value);
        }
    }

    public void ok()
    {
        Info info = new Info();
        info.href = fieldValue(hrefField);
        info.title = fieldValue(titleField);
        info.id = fieldValue(idField);
        info.lang = fieldValue(langField);
        // Without the checkbox, that is for the book, samePage is false.
        info.samePage = (samePageToggle != null && samePageToggle.isSelected());
        info.pageName = fieldValue(pageNameField);

        // An invalid id shows an error and returns before result is set, so the dialog stays open
        // with the entered values.
        if (info.id != null && !XMLText.isNCName(info.id)) {
            Alert.showError(this, Msg.msg("EBDD.invalidId", info.id));
            return;
        }

        result = info;
        setVisible(false);
        dispose();
    }

    /**
     * Clearing result makes edit return null.
     */
    public void cancel()
    {
        result = null;
        setVisible(false);
        dispose();
    }

    /**
     * Shows this dialog initialized with oldInfo, or, when oldInfo is null (a new division), with
     * href alone. Returns the edited information or null if the user canceled.
     *
     * @param baseURL the URL hrefs are relative to, shown in the tooltip of the href field
     * @param view the view of the edited document
     */
    public Info edit(Info oldInfo, String href, URL baseURL, DocumentView view)
    {
        // A new division starts from an empty Info; the href parameter is used only then, and an
        // existing division keeps its own href.
        Info info = (oldInfo != null)? oldInfo : new Info();
        setField(hrefField, (oldInfo != null)? oldInfo.href : href);
        setField(titleField, info.title);
        setField(idField, info.id);
        setField(langField, info.lang);
        if (samePageToggle != null) {
            samePageToggle.setSelected(info.samePage);
        }
        setField(pageNameField, info.pageName);
        if (baseURL != null) {
            // Uses hrefField directly, so the form must have been built before edit is called.
            hrefField.setToolTipText(baseURL.toExternalForm());
        }

        getRootPane().setDefaultButton(dialogButtons[0]); /* OK */
        pack();
        setLocationRelativeTo(dialogAnchor);

        // Reset before showing, so any close other than ok yields null.
        result = null;
        setVisible(true);
        return result;
    }
}
