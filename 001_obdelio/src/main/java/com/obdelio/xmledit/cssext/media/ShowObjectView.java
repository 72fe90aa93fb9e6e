/*
 * A command that sets, clears or reports a boolean property on the selected element of a document
 * view. prepare stores the selected element and reports false when there is none. doExecute reads
 * that stored element, so it must come after a successful prepare. A parameter of "true" adds the
 * property, "false" removes it, and any other value returns whether it is set. The view is rebuilt
 * from the element only when the property actually changed, and the stored element is cleared
 * afterwards.
 */
package com.obdelio.xmledit.cssext.media;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

public final class ShowObjectView extends CommandBase {
    private static final Name SHOW_OBJECT_VIEW_PROP =
        Name.get(Constants.PROPERTY_NAMESPACE, "showObjectView");

    public ShowObjectView() {
        super(false, true);
    }

    public boolean prepare(DocumentView docView, String restriction, 
                           int x, int y) {
        selected = docView.getSelectedElement(false);

        return selected != null;
    }

    public CommandResult doExecute(DocumentView docView, String parameter,
                                   int x, int y) {
        CommandResult result = CommandResult.DONE;
        boolean rebuild = false;

        if ("true".equals(parameter)) {
            // Set
            if (selected.getProperty(SHOW_OBJECT_VIEW_PROP) == null) {
                selected.putProperty(SHOW_OBJECT_VIEW_PROP, Boolean.TRUE);
                // A rebuild is requested only for a real change: setting a property that is
                // already present leaves rebuild false and the view untouched.
                rebuild = true;
            }
        } else if ("false".equals(parameter)) {
            // Unset
            if (selected.getProperty(SHOW_OBJECT_VIEW_PROP) != null) {
                selected.removeProperty(SHOW_OBJECT_VIEW_PROP);
                rebuild = true;
            }
        } else {
            // Query
            result = CommandResult.done(
                selected.getProperty(SHOW_OBJECT_VIEW_PROP) != null ? 
                Boolean.TRUE : Boolean.FALSE
            );
        }

        if (rebuild) {
            docView.rebuildView(selected);
        }

        // The reference is dropped after each run, so every later doExecute depends on a fresh
        // prepare.
        selected = null;
        return result;
    }

    // ---

    private Element selected;
}
