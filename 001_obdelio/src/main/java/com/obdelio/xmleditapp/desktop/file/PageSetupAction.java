/*
 * Lets the user edit the page format in the standard print page dialog. The result is kept in
 * memory and stored under the "paperSize" preference. getPageFormat builds the format lazily from
 * the stored paper, or from an A4 default when none is stored.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.desktop.AppAction;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;

public final class PageSetupAction extends AppAction
{
    private PageFormat pageFormat;
    
    // 210mm X 297mm (Paper.A4) in postscript points
    private static final Paper DEFAULT_PAPER = Preferences.newPaper(595, 842, 
                                                                    70, 70,
                                                                    455, 702);
    
    public PageSetupAction()
    {
    }

    public void doIt()
    {
        PageFormat pf = getPageFormat();
        // If the dialog is cancelled, pageDialog returns the same format, so the same paper is
        // stored again.
        pf = PrinterJob.getPrinterJob().pageDialog(pf);        
        setPageFormat(pf);
    }

    public void updateEnabled()
    {
    }
    
    public PageFormat getPageFormat()
    {
        if (pageFormat == null) {
            pageFormat = new PageFormat();
            pageFormat.setPaper(app.getPreferences().getPaper("paperSize", 
                                                              DEFAULT_PAPER));
        }
        return pageFormat;
    }
    
    public void setPageFormat(PageFormat pf)
    {
        pageFormat = pf;
        app.getPreferences().putPaper("paperSize", pageFormat.getPaper());
    }
}
