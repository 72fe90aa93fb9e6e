package com.obdelio.xmledit.gadget;

/**
 * Notified by a {@link GadgetPrinter} when a page is being printed.
 */
public interface PrintInvoker
{
    /**
     * Invoked by {@link GadgetPrinter} when a page is being printed.
     *
     * @param printer the GadgetPrinter which has called us.
     * @param pageIndex index of the page being printed.
     * @param pageCount total number of pages.
     *
     * @return true if the printing of the page should proceed,
     *     false otherwise.
     */
    public boolean printingPage(GadgetPrinter printer, int pageIndex, int pageCount);
}
