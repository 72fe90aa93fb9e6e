package com.obdelio.xmledit.cmd.validate;

import com.obdelio.guiutil.Tool;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

/**
 * Tool window displaying a list of diagnostics.
 *
 * @see DiagnosticsPane
 */
public class DiagnosticsTool extends Tool
{
    private
    DiagnosticsPane diagnosticsPane;

    public
    DiagnosticsTool(Component relativeTo, String title)
    {
        // Default size is 60 columns by 15 rows, not resizable.
        this(relativeTo, title, 60, 15, false);
    }

    public
    DiagnosticsTool(Component relativeTo, String title, 
                    int prefColumns, int prefRows, boolean resizable)
    {
        super(relativeTo, title);

        // Assigned before initialize, so createForm has a pane to return from then on.
        diagnosticsPane = new DiagnosticsPane();

        final FontMetrics metrics = 
            diagnosticsPane.getFontMetrics(diagnosticsPane.getFont());
        // Size in character units. With charWidth('x') 7 and height 16, the defaults give 420 x
        // 240.
        diagnosticsPane.setPreferredSize(new Dimension(metrics.charWidth('x') * prefColumns,
                                                       metrics.getHeight() * prefRows));
        
        int flags = 6;
        if (resizable) {
            // RESIZABLE is added only when resizable. The other flags are the same either way.
            flags = flags | RESIZABLE;
        }

        initialize(relativeTo, flags);
    }

    protected Component
    createForm()
    {
        return diagnosticsPane;
    }

    public DiagnosticsPane
    getDiagnosticsPane()
    {
        return diagnosticsPane;
    }

    public void
    setDocumentView(DocumentView docView)
    {
        diagnosticsPane.setDocumentView(docView);
    }

    public DocumentView
    getDocumentView()
    {
        return diagnosticsPane.getDocumentView();
    }

    /**
     * Displays new diagnostics in the contained <code>DiagnosticsPane</code>.
     *
     * @param diagnostics diagnostics to be listed by this <code>DiagnosticsPane</code>.
     */
    public void
    setDiagnostics(Diagnostic[] diagnostics)
    {
        diagnosticsPane.setDiagnostics(diagnostics);
    }

    /**
     * Returns the diagnostics described by this <code>DiagnosticsPane</code>.
     * The array returned is <code>null</code> if there are no diagnostics to
     * describe.
     */
    public Diagnostic[]
    getDiagnostics()
    {
        return diagnosticsPane.getDiagnostics();
    }
}
