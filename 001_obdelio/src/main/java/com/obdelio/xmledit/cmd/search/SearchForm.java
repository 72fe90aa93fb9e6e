/*
 * Builds a panel that edits search options by wrapping a SearchReplaceForm and, optionally, an
 * extend-selection check box below it. Options cross the panel boundary as Info objects. setInfo
 * copies an Info into the inner form's own Info type and into the box, and getInfo copies them
 * back into a fresh Info. The history methods pass straight through to the inner form.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.DialogUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class SearchForm extends JPanel
{
    /**
     * Plain holder for the search text and the flags passed into and out of the form.
     */
    public static class Info
    {
        public String  searched;
        public boolean ignoreCase;
        public boolean wholeWord;
        public boolean regularExpression;
        public boolean smartMode;
        public boolean backwards;
        public boolean extendSelection;
    }

    /**
     * Used by setInfo when it is given null: its text is null and every flag is false, so the form
     * is reset.
     */
    private static final Info NO_INFO = new Info();

    private boolean hasExtendSelection;

    private SearchReplaceForm form;
    private JCheckBox extendSelection;

    //--------------------------------------------------------------------------

    public SearchForm()
    {
        // By default hasBackwards is true and the extend-selection box is left out.
        this(true, false);
    }

    public SearchForm(boolean hasBackwards, boolean hasExtendSelection)
    {
        super(new GridBagLayout());

        this.hasExtendSelection = hasExtendSelection;

        GridBagConstraints c = new GridBagConstraints();
        c.insets.top    = 2;
        c.insets.left   = 2;
        c.insets.right  = 2;
        c.anchor        = GridBagConstraints.WEST;

        // ---------- ---------- ---------- ---------- ----------

        form = new SearchReplaceForm(hasBackwards ? 2 : 0);
        // When the check box is added beneath it, the inner form gets an untitled titled border
        // that sets it apart as a group.
        if (hasExtendSelection) {
            form.setBorder(
                BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder((Border)null),
                    DialogUtil.pxEmptyBorder(3, 3, 3, 3)));
        }

        c.gridx  = 0;
        c.gridy  = 0;
        c.fill   = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        // The inner form takes all spare space in both directions, so the check box row keeps its
        // preferred size.
        c.weighty = 1.0;
        add(form, DialogUtil.px(c));

        // ---------- ---------- ---------- ---------- ----------

        String label = Msg.msg("SF.extendTextSelection");
        // The check box is built even when it is not shown, so setInfo and getInfo can always use
        // it. When it is hidden, getInfo returns whatever setInfo last stored in it.
        extendSelection = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(extendSelection, label);

        if (hasExtendSelection)
        {
            // The check box goes on the second row, kept at the left by the WEST anchor, with
            // extra top spacing that separates it from the form above.
            c.gridy++;
            c.fill  = GridBagConstraints.NONE;
            c.weightx = 0.0;
            c.weighty = 0.0;
            c.insets.top    = 5;
            c.insets.bottom = 2;
            add(extendSelection, DialogUtil.px(c));
        }
    }

    //--------------------------------------------------------------------------

    public JTextField getSearchedField()
    {
        return form.getSearchedField();
    }

    public void setInfo(Info info)
    {
        if (info == null)
            info = NO_INFO;

        SearchReplaceForm.Info sri = new SearchReplaceForm.Info();
        sri.searched          = info.searched;
        // The replacement is always null because this form only searches.
        sri.replacement       = null;
        sri.ignoreCase        = info.ignoreCase;
        sri.wholeWord         = info.wholeWord;
        sri.regularExpression = info.regularExpression;
        sri.smartMode         = info.smartMode;
        sri.backwards         = info.backwards;

        form.setInfo(sri);

        extendSelection.setSelected(info.extendSelection);
    }

    public Info getInfo()
    {
        Info info = new Info();

        // A new Info is built on each call, so a caller may keep or change it without affecting
        // the form.
        SearchReplaceForm.Info sri = form.getInfo();
        info.searched          = sri.searched;
        info.ignoreCase        = sri.ignoreCase;
        info.wholeWord         = sri.wholeWord;
        info.regularExpression = sri.regularExpression;
        info.smartMode         = sri.smartMode;
        info.backwards         = sri.backwards;

        info.extendSelection = extendSelection.isSelected();

        return info;
    }

    //--------------------------------------------------------------------------

    public void addToSearchHistory(String string)
    {
        form.addToSearchHistory(string);
    }

    public void setSearchHistory(String[] history)
    {
        form.setSearchHistory(history);
    }

    public String[] getSearchHistory()
    {
        return form.getSearchHistory();
    }
}
