/*
 * Drives the command that jumps from nodes pulled in by an inclusion to the document they came
 * from. updateEnabled inspects the active view's selection or caret through findInclusion, stores
 * the source URL in inclusionURL, enables the action when there is one and rewrites the tool tip
 * when that URL changes. doExec is reached through exec or directly from EditInclusionCmd. It
 * saves the navigation location and the selection, switches to the included document or opens it,
 * records the old location in the navigation history and then maps the saved selection onto the
 * matching nodes of that document. The nodeRange array is scratch space shared by findInclusion
 * callers and is cleared after each use.
 */
package com.obdelio.xmleditapp.desktop.edit;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.SaveSelection;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.AppFileChooser;
import com.obdelio.xmleditapp.desktop.Editor;
import com.obdelio.xmleditapp.desktop.LengthyAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.SwingUtilities;

public class EditInclusionAction extends LengthyAction
{
    /**
     * Set for each run, from a shift click in actionPerformed or from the command argument in
     * EditInclusionCmd, and passed to opening and open when the document has to be loaded.
     */
    protected boolean readOnly;

    /**
     * Source URL of the inclusion found by the last updateEnabled call. Null disables the action,
     * and EditInclusionCmd reads this field directly to decide whether it can run.
     */
    protected URL inclusionURL;

    /**
     * False until updateToolTip first caches the action's original short description; the three
     * strings below are derived from it once and then reused.
     */
    protected boolean toolTipInitialized;
    protected String disabledToolTip;
    protected String enabledToolTipStart;
    protected String enabledToolTipEnd;

    public EditInclusionAction()
    {
    }

    public void actionPerformed(ActionEvent ev)
    {
        // A shift click selects read-only opening; the flag stays set until the next run
        // overwrites it.
        readOnly = wasShiftClick(ev);
        doIt();
    }

    /**
     * Refuses to run when updateEnabled found no inclusion at the current selection.
     */
    protected boolean init()
    {
        return (inclusionURL != null);
    }

    protected void exec()
    {
        doExec();
    }

    /**
     * Returns FAILED when there is no active editor or the included document cannot be opened, and
     * otherwise done with the included document. Location and selection are captured from the
     * master view first, because the switch below changes which view is active.
     */
    protected CommandResult doExec()
    {
        Editor editor = app.getActiveXMLEditor();
        if (editor == null)
            return CommandResult.FAILED;

        OpenedDocument masterDoc = editor.getOpenedDocument();
        DocumentView docView = editor.getDocumentView();

        // ----------------------------------------------------------------

        // Save current location.

        NavigationHistory.Location currentLocation =
            NavigationHistory.locationFromMarks(docView.getMarkManager());

        // ----------------------------------------------------------------

        // Save current selection + check that current element corresponds
        // to an inclusion.

        SaveSelection savedSelection = null;

        Node selectionFirst = null;
        Node selectionLast = null;

        // Fills nodeRange with the first and last siblings that came from the same inclusion. Both
        // slots are nulled right after being copied, so the shared array keeps no node references.
        SimpleInclusion inclusion =
            findInclusion(docView, nodeRange);

        if (inclusion != null)
        {
            selectionFirst = nodeRange[0];
            selectionLast = nodeRange[1];

            nodeRange[0] = nodeRange[1] = null;

            savedSelection = SaveSelection.save(selectionFirst, selectionLast);

            // Without a saved selection the inclusion is dropped, which makes the restore step at
            // the end do nothing.
            if (savedSelection == null)
            {
                // If no selection => not really interested by this inclusion.
                inclusion = null;
                selectionFirst = selectionLast = null;
            }
        }

        // ----------------------------------------------------------------

        OpenedDocument includedDoc = null;

        // The fragment is removed so that the document is found or opened by its own URL, whatever
        // fragment the inclusion used.
        URL includedDocURL = URLUtil.setFragment(inclusionURL, null);

        // Switch to the inclusion doc if opened...
        if ((includedDoc = app.getOpenedDocument(includedDocURL)) != null)
        {
            app.setActiveOpenedDocument(includedDoc);
        }
        else
        {
            // ... or open it.

            String pseudoXIncludeAttributes =
                "master\n" + masterDoc.getLocation().toExternalForm();

            // Two stages must both succeed, opening and then open; either failure returns FAILED
            // before the navigation history is touched.
            includedDoc = app.createOpenedDocument();
            if (!includedDoc.opening(includedDocURL, readOnly))
                return CommandResult.FAILED;

            if (!includedDoc.open(includedDocURL, readOnly))
            {
                Toolkit toolkit = app.getFrameHost().getToolkit();
                toolkit.beep();

                // Drop it from the recently opened files unless it exists.
                AppFileChooser.removeLastOpenedFileUnlessExists(app, includedDocURL);

                return CommandResult.FAILED;
            }

            // Registered with a two-line string made of the word master and the master document's
            // URL, and only then added to the recently opened URLs.
            app.addOpenedDocument(includedDoc, pseudoXIncludeAttributes);
            AppFileChooser.addLastOpenedURL(app, includedDocURL);

            // Validation on open runs only when the document supports it and checkingValidity
            // agrees.
            if (includedDoc.canCheckValidity())
            {
                if (includedDoc.checkingValidity(Reason.OPEN, null))
                    includedDoc.checkValidity(Reason.OPEN, null);
            }
        }

        // Reached only after the switch or open succeeded, so a failed attempt leaves no history
        // entry.
        app.getCommandEnv().getNavigationHistory().add(currentLocation);

        // ----------------------------------------------------------------

        Document doc = includedDoc.getDocument();

        // ----------------------------------------------------------------

        // Try to restore selection.

        if (savedSelection != null)
        {
            Node localFirst = null;
            Node localLast = null;

            try
            {
                // Maps the first selected master node to its source nodes in the included
                // document. Their first and last become the candidate range; an InclusionException
                // simply leaves no range.
                Node[] nodes = inclusion.getSourceNodes(doc, selectionFirst);
                if (nodes != null && nodes.length > 0)
                {
                    localFirst = nodes[0];
                    localLast = nodes[nodes.length - 1];
                }
            }
            catch (InclusionException ex)
            {
                // nop
            }

            // similarRange keeps the saved selection from being restored onto nodes that do not
            // match the saved range.
            if (localFirst != null &&
                SaveSelection.similarRange(localFirst, localLast,
                                           selectionFirst, selectionLast))
            {
                // restore returns flags telling what it restored, and zero means there is nothing
                // to show. The active view is used because the included document is now the active
                // one.
                final int selectionOptions = savedSelection.restore(localFirst, localLast);
                if (selectionOptions != 0)
                    showSelection(app.getActiveDocumentView(), selectionOptions);
            }
        }

        return CommandResult.done(doc);
    }

    /**
     * Runs later on the event thread. RESTORED_SELECTED shows the selected node and takes
     * precedence over RESTORED_DOT, which scrolls to the caret.
     */
    static final void showSelection(final DocumentView docView,
                                    final int restored)
    {
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Show marked node.
                    if ((restored & SaveSelection.RESTORED_SELECTED) != 0)
                    {
                        NodeMark node =
                            docView.getMarkManager().getSelected();
                        if (node != null)
                        {
                            Node element = node.getNode();
                            docView.showNode(element);
                            return;
                        }
                    }

                    // Scroll to caret.
                    if ((restored & SaveSelection.RESTORED_DOT) != 0)
                    {
                        TextLocation dot =
                            docView.getMarkManager().getDot();

                        if (dot != null)
                        {
                            TextNode textNode = dot.getTextNode();
                            int offset = dot.getOffset();

                            // Passing the same node and offset as both ends shows an empty range
                            // at the caret.
                            docView.showText(textNode, offset, textNode, offset);
                        }
                    }
                }
            });
    }

    /**
     * Recomputes inclusionURL from the active XML view, or sets it to null when there is none, and
     * enables the action to match. The tool tip is rebuilt only when the URL changes;
     * ObjectUtil.equals makes a change from null to null count as no change.
     */
    public void updateEnabled()
    {
        URL oldInclusionURL = inclusionURL;

        DocumentView docView = app.getActiveXMLDocumentView();

        if (docView != null)
            inclusionURL = findInclusionURL(docView);
        else
            inclusionURL = null;

        setEnabled(inclusionURL != null);

        if (!ObjectUtil.equals(oldInclusionURL, inclusionURL))
        {
            URL baseURL = null;

            // The master document's source URL lets updateToolTip label an inclusion of that same
            // document as the current document.
            if (docView != null)
                baseURL = docView.getDocument().getSourceURL();

            updateToolTip(inclusionURL, baseURL);
        }
    }

    /**
     * Returns the inclusion's source URL computed from the first node of the range, or null when
     * the selection lies in no simple inclusion.
     */
    protected URL findInclusionURL(DocumentView docView)
    {
        URL url = null;

        SimpleInclusion inclusion =
            findInclusion(docView, nodeRange);

        if (inclusion != null)
            url = inclusion.getSourceURL(nodeRange[0]);

        nodeRange[0] = nodeRange[1] = null;
        return url;
    }

    /**
     * Two-slot buffer for findInclusion results, with slot 0 the first node and slot 1 the last;
     * callers null both slots after use.
     */
    private Node[] nodeRange = new Node[2];

    /**
     * Chooses one node from the marks, asks it for its inclusion and, for a SimpleInclusion,
     * widens nodeRange to the run of adjacent siblings that share it. Returns null with both slots
     * null when there is no mark manager, no mark, no node or no simple inclusion.
     */
    protected static final SimpleInclusion findInclusion(DocumentView docView,
                                                         Node[] nodeRange)
    {
        nodeRange[0] = nodeRange[1] = null;

        MarkManager mm = docView.getMarkManager();
        if (mm == null)
            return null;

        Node node = null;

        NodeMark nmark = mm.getSelected();
        if (nmark != null)
        {
            node = nmark.getNode();

            nmark = mm.getSelected2();
            if (nmark != null && nmark.getNode() != node)
                // Several nodes selected: use the parent element.
                node = node.getParentElement();
        }
        else
        {
            TextLocation mark, dot;

            dot = mm.getDot();
            if (dot == null)
                return null;

            mark = mm.getMark();
            // When mark and caret sit in different text nodes, their common ancestor covers the
            // range; otherwise the caret's text node alone is used.
            if (mark != null && mark.getTextNode() != dot.getTextNode())
            {
                node =
                    dot.getTextNode().findCommonAncestor(mark.getTextNode());
            }
            else
            {
                node = dot.getTextNode();
            }
        }

        if (node == null)
            return null;

        nodeRange[0] = null;

        Node[] range = nodeRange;

        // lookupInclusion reports through range[0] the node that carries the inclusion, and that
        // node replaces the starting one; the slot is cleared before the range is rebuilt.
        Inclusion inclusion = node.lookupInclusion(range);
        node = range[0];
        range[0] = null;

        if (inclusion != null &&
            inclusion instanceof SimpleInclusion)
        {
            // The range grows to the right and then to the left while siblings hold the identical
            // inclusion object. Example: for siblings A B C D, where B and C came from the
            // inclusion and lookup returned B, the range is B to C.
            nodeRange[0] = nodeRange[1] = node;

            node = nodeRange[1].getNextSibling();
            while (node != null && node.getInclusion() == inclusion) {
                nodeRange[1] = node;
                node = node.getNextSibling();
            }

            node = nodeRange[0].getPreviousSibling();
            while (node != null && node.getInclusion() == inclusion) {
                nodeRange[0] = node;
                node = node.getPreviousSibling();
            }

            return (SimpleInclusion) inclusion;
        }
        else
        {
            return null;
        }
    }

    /**
     * On the first call it caches the original description and splits it at the last " [". For
     * example "Open [Ctrl+E]" gives start "Open" and end "[Ctrl+E]", and the space is dropped. The
     * enabled tool tip is HTML made of the escaped start, a line naming the inclusion and the
     * escaped end; the disabled tool tip is the original text. Nothing changes when the action has
     * no short description.
     */
    protected final void updateToolTip(URL inclusionURL, URL baseURL)
    {
        if (!toolTipInitialized)
        {
            toolTipInitialized = true;

            disabledToolTip = (String) getValue(Action.SHORT_DESCRIPTION);
            if (disabledToolTip != null)
            {
                int start = disabledToolTip.lastIndexOf(" [");
                if (start < 0)
                {
                    enabledToolTipStart = disabledToolTip;
                    enabledToolTipEnd = "";
                }
                else
                {
                    enabledToolTipStart =
                        disabledToolTip.substring(0, start);

                    enabledToolTipEnd =
                        disabledToolTip.substring(start + 1);
                }
            }
        }

        if (disabledToolTip != null)
        {
            String newToolTip;

            if (inclusionURL != null)
            {
                StringBuilder buf = new StringBuilder();
                buf.append("<html>");
                XMLText.escapeXML(enabledToolTipStart, buf);

                // An inclusion of the document itself is shown as a current-document label in
                // parentheses, and any other URL as a quoted short label.
                if (inclusionURL.equals(baseURL))
                {
                    buf.append("<br>\n(");
                    XMLText.escapeXML(currentDocumentLabel(baseURL), buf);
                    buf.append(")<br>\n");
                }
                else
                {
                    buf.append("<br>\n\"");

                    XMLText.escapeXML(URLUtil.toShortLabel(inclusionURL, 40),
                                      buf);

                    buf.append("\"<br>\n");
                }

                XMLText.escapeXML(enabledToolTipEnd, buf);

                newToolTip = buf.toString();
            }
            else
            {
                newToolTip = disabledToolTip;
            }

            putValue(Action.SHORT_DESCRIPTION, newToolTip);
        }
    }

    /**
     * Falls back to "???" when the URL has no base name, then formats the currentDocument message
     * with that name.
     */
    static final String currentDocumentLabel(URL url)
    {
        String name = URLUtil.getBaseName(url);
        if (name == null)
            name = "???";
        return Msg.msg("currentDocument", name);
    }

    public boolean isEditingContextSensitive()
    {
        return true;
    }
}
