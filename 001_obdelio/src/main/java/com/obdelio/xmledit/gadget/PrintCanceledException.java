package com.obdelio.xmledit.gadget;

import java.awt.print.PrinterException;

/**
 * Signals that the printing done by a {@link GadgetPrinter} was canceled.
 */
public class PrintCanceledException extends PrinterException
{
    private GadgetPrinter printer;
    
    /**
     * Keeps the printer, so whoever catches this can tell which GadgetPrinter's job was canceled.
     */
    public PrintCanceledException(GadgetPrinter printer)
    {
        this.printer = printer;
    }
    
    /**
     * Gets the GadgetPrinter whose printing was canceled.
     *
     * @return the GadgetPrinter.
     */
    public GadgetPrinter getGadgetPrinter()
    {
        return printer;
    }
}
