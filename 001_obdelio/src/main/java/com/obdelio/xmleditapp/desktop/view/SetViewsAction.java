package com.obdelio.xmleditapp.desktop.view;

import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmleditapp.config.ViewSettings;
import com.obdelio.xmleditapp.desktop.Editor;
import com.obdelio.xmleditapp.desktop.LengthyAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

import java.awt.Component;
import java.awt.Container;

/**
 Manages the individual panes of a split-pane view.
*/
public final class SetViewsAction extends LengthyAction
{
    private ViewSettings curViewSettings;
    private ViewSettings newViewSettings; // View settings chosen by the user.

    public SetViewsAction()
    {
    	// empty.
    }

    /**
     * Shows the views dialog. Returns false, and so skips exec, when there is no document, the
     * dialog gives no result, or nothing changed.
     */
    protected boolean init()
    {
    	OpenedDocument opdoc = app.getActiveOpenedDocument();
    	if (opdoc == null) {
	    return false;
    	}

	curViewSettings = app.getViewPreferences().getSettings(opdoc);

        StyleSheetInfo[] styleSheets = opdoc.getStyleSheetInfo();
        // An empty array is passed to the dialog as null.
        if (styleSheets != null && styleSheets.length == 0) {
            styleSheets = null;
        }

	newViewSettings = new ViewsEditor(app.getFrameHost(), getDialogTitle()).
	    edit(curViewSettings, styleSheets, app.getPreferences());

	// Both fields are cleared so that no old settings are kept when exec does not run.
	if (newViewSettings == null || newViewSettings.equals(curViewSettings)) {
	    newViewSettings = null;
	    curViewSettings = null;
	}

	return (newViewSettings != null);
    }

    protected void exec()
    {
        app.waitCursor(true);

	try {
	    doExec();
	} finally {
            app.waitCursor(false);
	}
	
        // Cleared only when doExec returns normally.
        newViewSettings = null;
	curViewSettings = null;
    }

    private void doExec()
    {
        // pane -> MultiSplitPane whose children are the 5 possible views
        MultiSplitPane pane = null;

    	Editor ed = app.getActiveEditor();

    	if (ed != null) {
            Container parent = ed.getParent();
            // Views can only be rearranged when the active editor sits directly in a
            // MultiSplitPane; otherwise nothing changes and the settings are not recorded.
            if (parent != null && parent instanceof MultiSplitPane) {
                pane = (MultiSplitPane) parent;
            }
        }

	if (pane == null) {
	    return;
	}

	OpenedDocument opdoc = ed.getOpenedDocument();

	// 1. Number the panes which were visible before the view settings
	// were edited.

	ViewSettings.VisiblePane[] curVisiblePanes =
	    curViewSettings.getVisiblePanes();

	// The first visible pane must be at position 0 and have order 0.
	assert(curVisiblePanes.length > 0 &&
	       curVisiblePanes[0].position == 0 &&
	       curVisiblePanes[0].pane.order == 0);

	// Orders become 0, 1, 2, and so on, in the order getVisiblePanes returns them. For example,
	// three visible panes get orders 0, 1 and 2.
	int order = 0;

	for (ViewSettings.VisiblePane visiblePane : curVisiblePanes) {
	    ViewSettings.Pane curPane = visiblePane.pane;
	    curPane.order = order++;
	}

	// 2. Number the panes which are visible after the view settings
	// have been edited.
	
	ViewSettings.VisiblePane[] newVisiblePanes =
	    newViewSettings.getVisiblePanes();

	assert(newVisiblePanes.length > 0 &&
	       newVisiblePanes[0].position == 0 &&
	       newVisiblePanes[0].pane.order == 0);

	order = 0;

	for (ViewSettings.VisiblePane visiblePane : newVisiblePanes) {
	    ViewSettings.Pane newPane = visiblePane.pane;
	    newPane.order = order++;
	}

	// 3. For each changed pane, remove or update the editor found at its
	// position and note whether new editors must be added.

	Object[] results = new Object[3]; // for getEditor()

	boolean needsNewEditor = false;
	
	// Positions 0 to 4 map to center, top, right, bottom and left, as in toEditorPosition.
	for (int position = 0; position < 5; ++position) {

	    // Note that curPane can be the same (from a styleSheetName point
	    // of view) as newPane but have a different order. 
	    ViewSettings.Pane curPane = curViewSettings.panes[position];
	    ViewSettings.Pane newPane = newViewSettings.panes[position];

	    if (newPane.equals(curPane)) {
		continue;
	    }

	    Editor editor = null;
	    MultiSplitPane.Constraints constraints = null;
	    int editorOrder = -1;

	    if (getEditor(pane, position, results)) {
		editor = (Editor) results[0];
		constraints = (MultiSplitPane.Constraints) results[1];
		// results[2] is the component index in pane, compared below with the pane's new order.
		editorOrder = ((Integer) results[2]).intValue();
	    }
	    
	    if (editor == null) {
		if (newPane.styleSheetName != null) {
		    needsNewEditor = true;
		}
	    } else {
		// The center editor is asserted never to be removed.
		if (newPane.styleSheetName == null) {
		    assert(constraints.position !=
			   MultiSplitPane.Position.CENTER);
		    app.removeEditor(editor);
		} else if (newPane.order != editorOrder) {
		    assert(constraints.position !=
			   MultiSplitPane.Position.CENTER);
		    app.removeEditor(editor);
		    needsNewEditor = true;
		} else {
		    // Same editor and order: it is only resized and given the new pane settings.
		    constraints.size = newPane.size;
	
		    editor.changePaneSettings(newPane);
		}
	    }
	}

	// 4. Add the missing editors.

	if (needsNewEditor) {
	    // Positions that still hold an editor are kept; only empty ones get a new editor.
	    for (ViewSettings.VisiblePane visiblePane : newVisiblePanes) {
		ViewSettings.Pane newPane = visiblePane.pane;

		if (newPane.styleSheetName != null) {
		    Editor editor = null;

		    if (getEditor(pane, visiblePane.position, results)) {
			editor = (Editor) results[0];
		    }

		    if (editor == null) {
			editor = app.createEditor();

			editor.open(opdoc, newPane);

			MultiSplitPane.Constraints constraints =
			    new MultiSplitPane.Constraints(
				toEditorPosition(visiblePane.position),
				newPane.size);
			app.addEditor(editor, constraints);
		    }
		}
	    }
	}

	// Record (in preferences) the viewSettings chosen by the user.
	app.getViewPreferences().setSettings(opdoc, newViewSettings);
    }

    // Looks at the first component of pane placed at position. If it is an
    // Editor, stores this editor, its constraints and its index in results
    // and returns true. Otherwise returns false.
    private static boolean getEditor(MultiSplitPane pane, int position,
				     Object[] results) // length 3
    {
	// results is cleared first, so stale entries never remain when false is returned.
	boolean found = false;

	results[0] = null;
	results[1] = null;
	results[2] = null;

	MultiSplitPane.Position spos = toEditorPosition(position);

	Component[] components = pane.getComponents();

        for (int i = 0, n = components.length; i < n; ++i) {
	    Component component = components[i];
	    MultiSplitPane.Constraints constraints = pane.getConstraints(i);

	    // Components at other positions are skipped; the break applies to the first match only.
	    if (constraints.position != spos) {
		continue;
	    }
	    
	    if (component instanceof Editor) {
                found = true;
                results[0] = component;
		results[1] = constraints;
		results[2] = Integer.valueOf(i);
            }

            // Only the first component found at this position is considered.
            break;
        }

	return found;
    }

    private static MultiSplitPane.Position toEditorPosition(int position)
    {
	MultiSplitPane.Position spos = null;

	// Any position outside 0 to 4 gives null.
	switch (position) {
	case 0:
	    spos = MultiSplitPane.Position.CENTER;
	    break;
	case 1:
	    spos = MultiSplitPane.Position.TOP;
	    break;
	case 2:
	    spos = MultiSplitPane.Position.RIGHT;
	    break;
	case 3:
	    spos = MultiSplitPane.Position.BOTTOM;
	    break;
	case 4:
	    spos = MultiSplitPane.Position.LEFT;
	    break;
	}

	return spos;
    }

    public void updateEnabled()
    {
        Editor ed = app.getActiveEditor();
        setEnabled(ed != null);
    }
}
