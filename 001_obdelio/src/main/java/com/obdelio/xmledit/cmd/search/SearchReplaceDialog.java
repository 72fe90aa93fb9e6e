/*
 * Hosts a SearchReplacePane in a dialog that is placed relative to its anchor. The document view
 * is stored in the pane, not the dialog. The view accessors and open, which focuses the pane's
 * search field, therefore all act on that one pane. close asks the pane to cancel before it hides
 * and disposes the dialog.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.Tool;
import com.obdelio.guiutil.ToolPosition;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

public class SearchReplaceDialog extends DialogBase implements ToolPosition
{
    private SearchReplacePane searchReplacePane;

    public SearchReplaceDialog(Component parent, String title)
    {
        // This convenience constructor gives the dialog its own new pane and is not resizable.
        this(parent, title, false, new SearchReplacePane(true));
    }

    public SearchReplaceDialog(Component parent, String title,
                               boolean resizable)
    {
        this(parent, title, resizable, new SearchReplacePane(true));
    }

    public SearchReplaceDialog(Component parent, String title,
                               boolean resizable,
                               SearchReplacePane searchReplacePane)
    {
        super(parent, title, true);

        this.searchReplacePane = searchReplacePane;

        // Padding is added only when the pane has no border, so any border the caller set is kept.
        if (searchReplacePane.getBorder() == null)
            searchReplacePane.setBorder(DialogUtil.pxEmptyBorder(3, 3, 3, 3));

        // DialogBase option flags.
        int options = 42;
        if (resizable)
            options |= RESIZABLE;

        initialize(parent, options);
    }

    protected Component createForm()
    {
        return searchReplacePane;
    }

    public SearchReplacePane getSearchReplacePane()
    {
        return searchReplacePane;
    }

    public void setDocumentView(DocumentView view)
    {
        searchReplacePane.setDocumentView(view);
    }

    public DocumentView getDocumentView()
    {
        return searchReplacePane.getDocumentView();
    }

    public void open(int position)
    {
        pack();
        // Placement comes after pack so that the final size is used, and the position code is
        // passed through to Tool.setRelativeLocation unchanged.
        Tool.setRelativeLocation(this, dialogAnchor, position);

        searchReplacePane.getSearchedField().requestFocus();
        setVisible(true);
    }

    public void close()
    {
        searchReplacePane.cancel();
        setVisible(false);
        dispose();
    }
}
