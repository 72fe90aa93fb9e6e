/*
 * Shows validation diagnostics for a document view in a dialog whose form is a DiagnosticsPane.
 * The constructors size the pane from its font and a column and row count before initialize builds
 * the dialog. showDiagnostics then fills the pane, packs, positions and shows the dialog, and
 * close empties the pane before disposing. Because close clears what showDiagnostics set, a caller
 * can pass the same pane to successive dialogs.
 */
package com.obdelio.xmledit.cmd.validate;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.Tool;
import com.obdelio.guiutil.ToolPosition;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

/**
   A {@link com.obdelio.guiutil.DialogBase} for invoking {@link
   com.obdelio.xmledit.cmd.validate.DiagnosticsPane}.
*/
public class CheckValidityDialog extends DialogBase implements ToolPosition
{
    private DiagnosticsPane diagnosticsPane;

    public CheckValidityDialog(Component parent, String title)
    {
	this(parent, title, 60/*columns*/, 15/*rows*/, false/*resizable?*/);
    }

    public CheckValidityDialog(Component parent, String title,
			       int columns, int rows,
			       boolean resizable)
    {
	this(parent, title, columns, rows, resizable, new DiagnosticsPane());
    }

    public CheckValidityDialog(Component parent, String title,
			       int columns, int rows,
			       boolean resizable,
			       DiagnosticsPane diagnosticsPane)
    {
	super(parent, title, true);

	// createForm returns this field, so it is assigned before initialize runs.
	this.diagnosticsPane = diagnosticsPane;

	FontMetrics metrics = diagnosticsPane.getFontMetrics(diagnosticsPane.getFont());

	Dimension size = new Dimension(columns * metrics.charWidth('x'),
				       rows * metrics.getHeight());
	
	diagnosticsPane.setPreferredSize(size);

	int options = 46;
	// RESIZABLE is added only when the dialog is meant to be resizable.
	if (resizable) options |= RESIZABLE;

	initialize(parent, options);
    }

    //--------------------------------------------------------------------

    protected Component createForm()
    {
	return diagnosticsPane;
    }

    //--------------------------------------------------------------------

    public void showDiagnostics(Diagnostic[] diagnostics, DocumentView view,
				int location)
    {
	// The view and diagnostics are set before pack, so the packed size reflects the filled pane.
	diagnosticsPane.setDocumentView(view);    
	diagnosticsPane.setDiagnostics(diagnostics);  
	pack();

	// location is a position code passed through to Tool.setRelativeLocation, relative to
	// dialogAnchor.
	Tool.setRelativeLocation(this, dialogAnchor, location);

	setVisible(true);
    }

    //--------------------------------------------------------------------

    public void close()
    {
	// Clearing the diagnostics and view drops the pane's references to them before the pane is
	// reused by a later dialog.
	diagnosticsPane.setDiagnostics(null);
	diagnosticsPane.setDocumentView(null);

	setVisible(false);
	dispose();
    }
}
