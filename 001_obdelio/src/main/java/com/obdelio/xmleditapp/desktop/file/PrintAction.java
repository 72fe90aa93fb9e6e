/*
 * Prints the active XML editor's document view, or only the selected node, through a GadgetPrinter
 * driven by a standard PrinterJob. init() runs the print dialog, picks what to print, may swap in
 * a print-medium stylesheet, sets up headers and footers from preferences and calls printer.begin.
 * exec() runs the job and records a cancel or an error. finish() undoes the temporary changes,
 * reports the outcome and clears the per-run fields. The instance is also the printer's
 * PrintInvoker, so each page reports progress and checks the cancel flag.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetPrinter;
import com.obdelio.xmledit.gadget.PrintCanceledException;
import com.obdelio.xmledit.gadget.PrintInvoker;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmleditapp.desktop.CancelableAction;
import com.obdelio.xmleditapp.desktop.Editor;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

import java.awt.Color;
import java.awt.Font;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.text.DateFormat;
import java.util.Date;

public class PrintAction
    extends CancelableAction
    implements PrintInvoker
{
    /**
     * Fixed at construction: true limits printing to the selection (PrintSelectionAction passes
     * true), false prints the whole document.
     */
    private final boolean printSelection;

    ////////////////////////////////////////////////////////////////////////
    // PrintAction
    ////////////////////////////////////////////////////////////////////////

    public PrintAction()
    {
	this(false);
    }

    protected PrintAction(boolean printSelection)
    {
	this.printSelection = printSelection;
    }

    /**
     * Per-run state, set in init() and cleared at the end of finish(), so the action holds no
     * editor or job between runs.
     */
    private Editor editor;
    private PrinterJob printJob;
    private GadgetPrinter printer;
    private PageFormat pageFormat;
    /**
     * The stylesheet replaced by a print-medium one, or null when none was replaced; finish()
     * reinstalls it only when it is non-null.
     */
    private StyleSheet savedStyleSheet;
    private boolean printCanceled;
    private String printError;

    /**
     * Returns false with nothing in the editor changed when there is no active editor or the user
     * cancels the print dialog. Everything that finish() must undo (status, wait cursor,
     * stylesheet, viewport tracking) happens only after the dialog is accepted.
     */
    protected boolean init()
    {
	editor = app.getActiveXMLEditor();
	
	if (editor == null) return false;

	printJob = PrinterJob.getPrinterJob();
	printer = new GadgetPrinter();

	// Reuses the format from page setup when that part exists, otherwise a default PageFormat;
	// validatePage then fits it to the selected printer.
	PageSetupAction pageSetupAction =
	    (PageSetupAction) app.getPart("pageSetupAction");
	if (pageSetupAction != null)
	    pageFormat = pageSetupAction.getPageFormat();
	else
	    pageFormat = new PageFormat();

	pageFormat = printJob.validatePage(pageFormat);

	// Reset here as well, so the outcome of an earlier run cannot carry into this one.
	savedStyleSheet = null;
	printError = null;
	printCanceled = false;

	printJob.setPrintable(printer, pageFormat);
	// printDialog returns false when the user cancels.
	if (!printJob.printDialog())
	    return false;

	DocumentView view = editor.getDocumentView();
	OpenedDocument openedDoc = editor.getOpenedDocument();
	Node printedNode = null;
				
	if (printSelection) {
	    printedNode = view.getSelectedNode();

	    if (printedNode != null) {
		Node node2 = view.getSelectedNode2();

		// If getParentElement returns null, the printed node becomes null and the whole document
		// is printed, which the null checks below allow.
		if (node2 != null && node2 != printedNode)
		    // A node range is selected: print its parent element.
		    printedNode = printedNode.getParentElement();
	    }
	}

	String msg;

	if (printedNode != null)
	    msg = Msg.msg("printingSelection", printedNode);
	else
	    msg = Msg.msg("printingDocument", openedDoc.getLabel());

	app.showStatus(msg, false);
	app.waitCursor(true);

	// docView uses a StyledViewFactory.

	Font printFont;
	// With a stylesheet, the print font is the styled view's default font; without one, it is the
	// editor's font.
	StyleSheetInfo sheetInfo = editor.getStyleSheetInfo();

	if (sheetInfo != null) {
	    StyledViewFactory factory = (StyledViewFactory)
		view.getViewFactory();
	    printFont = factory.getDefaultStyle().fontSpec.font;

	    savedStyleSheet = setPrintStyleSheet(factory, sheetInfo);
	} else
	    printFont = editor.getFont();

	// Header and footer share one plain font, derived from the print font with -2 passed to
	// pxDeriveFont.
	Font headerFont = AWTUtil.pxDeriveFont(printFont, Font.PLAIN, -2);

	printer.setInvoker(this);

	Preferences prefs = app.getPreferences();
	Date date = new Date();

	// The order must match VAR_NAMES: %F label, %f short label, %B name, %D date, %T time, %P the
	// pageIndex message. Date and time are taken once, so every page shows the moment printing
	// started.
	Object[] vars = new Object[] {
	    openedDoc.getLabel(),
	    openedDoc.getShortLabel(),
	    openedDoc.getName(),
	    DateFormat.getDateInstance(DateFormat.SHORT).format(date),
	    DateFormat.getTimeInstance(DateFormat.SHORT).format(date),
	    Msg.msg("pageIndex")
	};
	
	// A header part is set only when its preference is non-empty, and font, colour and underline
	// are applied only if at least one part was set.
	boolean usingHeader = false;

	String headerBegin = prefs.getString("headerBegin", "");
	if (headerBegin.length() > 0) {
	    String text = substituteHeaderVariables(headerBegin, vars);
	    printer.setHeaderBegin(text);

	    usingHeader = true;
	}

	String headerMiddle = prefs.getString("headerMiddle", "");
	if (headerMiddle.length() > 0) {
	    String text = substituteHeaderVariables(headerMiddle, vars);
	    printer.setHeaderMiddle(text);

	    usingHeader = true;
	}

	String headerEnd = prefs.getString("headerEnd", "");
	if (headerEnd.length() > 0) {
	    String text = substituteHeaderVariables(headerEnd, vars);
	    printer.setHeaderEnd(text);

	    usingHeader = true;
	}

	if (usingHeader) {
	    printer.setHeaderFont(headerFont);
	    printer.setHeaderColor(prefs.getColor("headerColor", Color.gray));
	    printer.setHeaderUnderlined(prefs.getBoolean("underlineHeader",
							 true));
	}

	// The footer defaults "%f" and "%P" match PrintOptions.fillPane. With no saved preferences the
	// footer shows the short label at its start and the page index at its end, and the header
	// stays empty.
	boolean usingFooter = false;
	
	String footerBegin = prefs.getString("footerBegin", "%f");
	if (footerBegin.length() > 0) {
	    String text = substituteHeaderVariables(footerBegin, vars);
	    printer.setFooterBegin(text);

	    usingFooter = true;
	}

	String footerMiddle = prefs.getString("footerMiddle", "");
	if (footerMiddle.length() > 0) {
	    String text = substituteHeaderVariables(footerMiddle, vars);
	    printer.setFooterMiddle(text);

	    usingFooter = true;
	}

	String footerEnd = prefs.getString("footerEnd", "%P");
	if (footerEnd.length() > 0) {
	    String text = substituteHeaderVariables(footerEnd, vars);
	    printer.setFooterEnd(text);

	    usingFooter = true;
	}

	if (usingFooter) {
	    printer.setFooterFont(headerFont);
	    printer.setFooterColor(prefs.getColor("footerColor", Color.gray));
	    printer.setFooterOverlined(prefs.getBoolean("overlineFooter",
							true));
	}

	// Falls back to the whole document view when nothing is selected, when the node has no view,
	// or when no gadget contains that view.
	Gadget gadget = view;

	if (printedNode != null) {
	    NodeView nodeView = view.getNodeView(printedNode);
		
	    if (nodeView != null) {
		Gadget gadget2 = view.getGadgetContainingView(nodeView);
		if (gadget2 != null)
		    gadget = gadget2;
	    }
	}

	// Do not track the viewport width while printing; restored in
	// finish().
	editor.setViewportWidthTracked(false);

	printer.begin(gadget, pageFormat);

	return true;
    }

    /**
     * A PrintCanceledException marks a user cancel, which finish() reports in the status line. Any
     * other throwable is reduced to a reason string, which finish() shows in an error alert.
     */
    protected void exec()
    {
	try {
	    printJob.print();
	} catch (PrintCanceledException ex) {
	    printCanceled = true;
	} catch (Throwable th) {
	    printError = ThrowableUtil.reason(th);
	}
    }

    /**
     * Undoes init() step by step: viewport tracking is turned back on, the printer is ended and
     * the original stylesheet is reinstalled. If there was an error, it is reported instead of a
     * cancel.
     */
    protected void finish()
    {
	editor.setViewportWidthTracked(true);

	printer.end();

	if (savedStyleSheet != null) {
	    StyledViewFactory factory = (StyledViewFactory)
		editor.getDocumentView().getViewFactory();
	    factory.setStyleSheet(savedStyleSheet);
	}

	app.waitCursor(false);

	if (printError != null) {
	    app.showStatus("");
	    Alert.showError(app.getFrameHost(),
			    Msg.msg("cannotPrint", printError));
	} else if (printCanceled)
	    app.showStatus(Msg.msg("printingCanceled"));
	else
	    app.showStatus(Msg.msg("printingCompleted"));

	editor = null;
	printJob = null;
	printer = null;
	pageFormat = null;
	savedStyleSheet = null;
	printError = null;
	printCanceled = false;
    }

    ////////////////////////////////////////////////////////////////////////
    // PrintInvoker
    ////////////////////////////////////////////////////////////////////////
    
    public boolean printingPage(GadgetPrinter printer,
				int pageIndex, int pageCount)
    {
	// The page number shown is one-based, so index 0 of 5 is shown as page 1 of 5. Progress is
	// updated only while pageIndex is below pageCount. The return value is the negated cancel
	// flag, so a cancel in the progress dialog reaches the printer.
	String msg = Msg.msg("printingPage",
			     1 + pageIndex, pageCount);

	if (pageIndex < pageCount)
	    progress(getDialogTitle(), msg,
		     1 + pageIndex, pageCount);

	return (!isCanceled());
    }

    ////////////////////////////////////////////////////////////////////////
    // updateEnabled
    ////////////////////////////////////////////////////////////////////////
    
    public void updateEnabled()
    {
	// Enabled whenever an XML editor is active.
	setEnabled(app.getActiveXMLEditor() != null);
    }

    ////////////////////////////////////////////////////////////////////////
    // Print stylesheet stuff.
    ////////////////////////////////////////////////////////////////////////

    private static final StyleSheet setPrintStyleSheet
	(StyledViewFactory factory, StyleSheetInfo sheetInfo)
    {
	// Returns the original stylesheet when it was replaced, else null, so the caller knows whether
	// finish() must restore it. The sheet is replaced only when its other media include "print"
	// and the reload for the print medium succeeds.
	StyleSheet sheet2, sheet = factory.getStyleSheet();
	if (sheet == null) return null;

	String[] others = sheet.getOtherMedia();
	
	if (others == null || !StringList.contains(others, "print"))
	    return null;

	// The stylesheet has print-specific rules => load it once again,
	// this time handling the print medium.
	sheet2 = loadPrintStyleSheet(sheetInfo);

	// If the reload failed, the view keeps its current sheet, so null is returned and nothing
	// needs restoring.
	if (sheet2 != null)
	    factory.setStyleSheet(sheet2);
	else
	    sheet = null;

	return sheet;
    }

    private static final StyleSheet loadPrintStyleSheet(StyleSheetInfo si)
    {
	// Loads the same stylesheet again with the loader limited to the print medium. It loads from
	// the URL alone, or from the held inline content together with the URL. Any exception gives
	// null.
	StyleSheetLoader loader = new StyleSheetLoader();
	loader.setHandledMedia(StyleSheetLoader.PRINT);

	StyleSheet styleSheet;

	try {
	    if (si.content == null)
		styleSheet = loader.load(si.url, null);
	    else
		styleSheet = loader.load(si.content, si.url, null);
	} catch (Exception ex) {
	    // Should not happen since we already have
	    // loaded this stylesheet.
	    styleSheet = null;
	}

	return styleSheet;
    }

    ////////////////////////////////////////////////////////////////////////
    // Header and footer variables
    ////////////////////////////////////////////////////////////////////////
    
    private static final char[] VAR_NAMES = {
	'F',	// %F - document label
	'f',	// %f - short document label
	'B',	// %B - document name
	'D',	// %D - current date in short format
	'T',	// %T - current time in short format
	'P'	// %P - page index
    };

    /**
     * Text without '%' is returned unchanged. Otherwise values is passed in parallel with
     * VAR_NAMES, so for example "%f - %D" becomes the short label, " - " and the short date.
     */
    private static final String substituteHeaderVariables(String text,
							  Object[] values)
    {
	if (text.indexOf('%') < 0)
	    // Avoid creating an new String in common cases.
	    return text;
	else
	    return StringUtil.substituteVars(text, VAR_NAMES, values);
    }
}
