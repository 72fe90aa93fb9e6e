/*
 * Lets the user pick a new target for the olink element at or above the selection and writes it
 * into the olink's targetdoc and targetptr attributes. prepare finds the olink and stores it in a
 * field, and doExecute consumes that field, so it relies on prepare having run first for the same
 * selection. The attribute changes form one undoable edit, after which the selection marks are
 * moved onto the olink.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

public final class SetOlinkTarget extends CommandBase
{
    /**
     * Set by prepare and cleared at the start of doExecute.
     */
    private Element olink;

    public SetOlinkTarget()
    {
        super(false, true);
    }

    public boolean prepare(DocumentView view, String commandName,
                           int x, int y)
    {
        olink = null;

        // Walks from the selected element up through its ancestors; the nearest olink wins, so the
        // command also works when a descendant of an olink is selected.
        Element e = view.getSelectedElement(true);
        while (e != null) {
            if ("olink".equals(e.getLocalName())) {
                olink = e;
                break;
            }
            e = e.getParentElement();
        }

        // Disabled when no olink is found or it is not editable.
        return olink != null && olink.isEditable();
    }

    public CommandResult doExecute(DocumentView view, String commandName,
                                   int x, int y)
    {
        // Cleared right away so a later run cannot reuse this element.
        Element olink = this.olink;
        this.olink = null;

        Component parent = view.getDialogParent();
        if (parent == null) {
            return CommandResult.STOPPED;
        }

        OlinkTargetChooser targetChooser = new OlinkTargetChooser(parent);
        // A null result means the dialog was canceled; otherwise index 0 is targetdoc, which must
        // be non-null for the equals call below, and index 1 is targetptr, which may be null.
        String[] targetPair = targetChooser.chooseOlinkTarget(olink, view);
        if (targetPair == null) {
            return CommandResult.CANCELED;
        }
        String targetdoc = targetPair[0];
        String targetptr = targetPair[1];

        MarkManager markManager = view.getMarkManager();
        markManager.beginMark();

        Document document = view.getDocument();
        document.beginEdit();

        // Each attribute is written only when it differs; a null targetptr removes the attribute.
        if (! targetdoc.equals(olink.getAttribute(
                                   OlinkedDocuments.TARGETDOC_ATTR))) {
            olink.putAttribute(OlinkedDocuments.TARGETDOC_ATTR, targetdoc);
        }

        if (! ObjectUtil.equals(targetptr,
                                olink.getAttribute(OlinkedDocuments.TARGETPTR_ATTR))) {
            if (targetptr == null) {
                olink.removeAttribute(OlinkedDocuments.TARGETPTR_ATTR);
            } else {
                olink.putAttribute(OlinkedDocuments.TARGETPTR_ATTR,
                                   targetptr);
            }
        }

        document.endEdit();
        view.describeUndo(Msg.msg("setOlinkTarget"));

        // Clears the other marks and selects the olink, keeping the dot inside it.
        markManager.remove("SELECTED2");
        markManager.remove("MARK");
        markManager.set("SELECTED", olink);
        view.ensureDotIsInside(olink);
        markManager.endMark();

        return CommandResult.DONE;
    }
}
