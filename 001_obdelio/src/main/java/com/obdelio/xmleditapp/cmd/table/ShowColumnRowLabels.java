/*
 * Switches the column and row labels of tables in a styled document view on, off or to the
 * opposite state, depending on the command parameter. doExecute reads the current setting from
 * TableView, works out the new value and stores it back. apply then walks the view's gadget tree
 * and pushes the value into each standard-role TableBodyVP. The view is refreshed only when at
 * least one body actually changed, and the result carries the new setting as a Boolean.
 */
package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.TableBodyVP;
import com.obdelio.xmledit.styledview.TableView;
import com.obdelio.xmledit.view.DocumentView;

public final class ShowColumnRowLabels extends CommandBase {
    public ShowColumnRowLabels() {
        super(false, true);
    }

    @Override
    public boolean prepare(final DocumentView docView, final String parameter,
                    final int x, final int y)
    {
        // Only styled views that hold a document qualify, which is what lets doExecute cast to
        // StyledDocumentView without checking.
        return (docView instanceof StyledDocumentView &&
                docView.getDocument() != null);
    }

    @Override
    public CommandResult doExecute(final DocumentView docView, final String parameter,
                    final int x, final int y)
    {
        if (docView.getDialogParent() == null) {
            return CommandResult.STOPPED;
        }

        final StyledDocumentView docView0 = (StyledDocumentView) docView;
        boolean adding = TableView.isAddingColumnRowLabels(docView0);

        // Boxing to the shared Boolean constants makes the identity comparisons below behave as
        // value comparisons: "on" while labels are already shown compares TRUE with TRUE, so
        // changed stays false.
        final Boolean adding0 = adding ? Boolean.TRUE : Boolean.FALSE;
        Boolean newAdding = adding0;
        boolean changed = false;

        if ("on".equals(parameter)) {
            newAdding = Boolean.TRUE;
            changed = (newAdding != adding0);
        } else if ("off".equals(parameter)) {
            newAdding = Boolean.FALSE;
            changed = (newAdding != adding0);
        } else if ("toggle".equals(parameter)) {
            changed = true;
            newAdding = !newAdding;
        }

        if (changed) {
            TableView.setAddingColumnRowLabels(docView0, newAdding);

            // The view itself is the root container of the tree walk.
            if (apply(docView, newAdding)) {
                docView.refresh();
            }
        }

        return CommandResult.done(newAdding);
    }

    // +-----------------------------------------------------------------------
    // | UTILTIES
    // +-----------------------------------------------------------------------

    private static final boolean apply(GadgetContainer container, boolean adding) {
        boolean changed = false;

        // Bodies in other roles are left alone, and a body that already holds the wanted value
        // does not count as a change.
        if (container instanceof TableBodyVP) {
            TableBodyVP body = (TableBodyVP) container;

            if (body.getRole() == StyledElementViewPart.Role.STANDARD_VIEW &&
                adding != body.isAddingColumnRowLabels())
            {
                body.setAddingColumnRowLabels(adding);
                changed = true;
            }
        }

        // Recursion descends into every child container so nested tables are reached too; the
        // flags are ORed, so a change anywhere in the tree yields true.
        for (Gadget gadget : container.getChildren()) {
            if (gadget instanceof GadgetContainer) {
                boolean changedChild =
                apply((GadgetContainer) gadget, adding);
                changed = changed || changedChild;
            }
        }

        return changed;
    }
}
