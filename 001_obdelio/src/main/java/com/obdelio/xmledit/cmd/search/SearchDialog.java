/*
 * Shows a SearchForm in a dialog and returns the options the user confirmed. A caller runs
 * getInfo, which optionally preloads the form, lays out and shows the dialog, then returns the
 * result field. ok and cancel are the two ways that field gets its final value, and ok sets it
 * only after the typed text passes its checks.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;

import java.awt.Component;

public class SearchDialog extends DialogBase
{
    private SearchForm searchForm;
    private SearchForm.Info result;

    public SearchDialog(Component parent, String title)
    {
        this(parent, title, false, new SearchForm());
    }

    public SearchDialog(Component parent, String title, boolean resizable)
    {
        this(parent, title, resizable, new SearchForm());
    }

    public SearchDialog(Component parent, String title, boolean resizable,
                        SearchForm searchForm)
    {
        super(parent, title, true);

        this.searchForm = searchForm;

        // Padding is added only when the form has no border yet, so a border the caller set
        // beforehand is kept.
        if (searchForm.getBorder() == null)
            searchForm.setBorder(DialogUtil.pxEmptyBorder(3, 3, 3, 3));

        // DialogBase option flags.
        int options = 27;
        if (resizable)
            options |= RESIZABLE;

        initialize(parent, options);
    }

    protected Component createForm()
    {
        return searchForm;
    }

    public SearchForm getSearchForm()
    {
        return searchForm;
    }

    public SearchForm.Info getInfo(SearchForm.Info info)
    {
        // Cleared first so that a result from an earlier showing is never returned when the dialog
        // closes without ok.
        result = null;

        if (info != null)
            searchForm.setInfo(info);

        // Pressing Enter in the dialog triggers the first of the base dialog's buttons.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);

        searchForm.getSearchedField().requestFocus();
        setVisible(true);

        // Holds what ok or cancel left when setVisible returns: the form's Info on success, null
        // otherwise.
        return result;
    }

    public void ok()
    {
        result = searchForm.getInfo();

        // An empty search string is refused, and the dialog stays open with the field flagged and
        // result set back to null.
        if (result.searched.length() == 0)
        {
            DialogUtil.badField(searchForm.getSearchedField());
            result = null;
            return;
        }
        else
        {
            if (result.regularExpression)
            {
                // The pattern is compiled here so that a bad regular expression is caught while
                // the user can still edit it.
                if (SearchUtil.createMatcher(result.searched, result.ignoreCase,
                                             this, null) == null)
                {
                    // Invalid regexp.
                    DialogUtil.badField(searchForm.getSearchedField());
                    result = null;
                    return;
                }
            }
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
}
