/*
 * Inserts a new index term at the caret, or edits the index term that encloses the selection or
 * caret, through a dialog. Subclasses supply the hooks that find, parse and build the term element
 * for a given document format. prepare decides which case applies and stores any existing term in
 * indexTermElement, which doExecute then reads, so prepare must run before doExecute. doExecute
 * opens the editor and either replaces the old element or inserts the new one, then selects the
 * result. listIndexTerms walks the tree and collects every parseable term with a given name.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public abstract class EditIndexTermBase extends CommandBase {
    // May be used as a flag.
    private Element indexTermElement;

    /**
     * Built once, on first need, from a term whose first level is "ANY", and then reused only to
     * ask the element editor whether a term may be inserted at the caret. It is formatted against
     * the ancestor seen on that first call, and later calls reuse it whatever the context.
     */
    private Element sampleIndexTermElement;

    protected EditIndexTermBase() {
        super(
                false,
                true);
    }

    public boolean prepare(
            DocumentView docView, String param, int clientX, int clientY) {
        // Cleared first so that a failed prepare never leaves a stale term for doExecute.
        indexTermElement = null;

        MarkManager markMgr = docView.getMarkManager();
        if (markMgr == null)
            return false;

        Element ancestor = null;

        NodeMark mark = markMgr.getSelected();
        if (mark != null) {
            // An index term/index entry/index target may be selected.
            Node node = mark.getNode();

            // A second selected mark on another node means several nodes are selected, and the
            // command is then disabled.
            mark = markMgr.getSelected2();
            if (mark != null && mark.getNode() != node)
                return false;

            // A selected text node is resolved to its parent element before the upward search for
            // a term.
            if (node.getType() == Node.Type.ELEMENT)
                ancestor = (Element) node;
            else
                ancestor = node.getParentElement();
        }

        // With a selection, the command can only edit an enclosing term and never falls back to
        // inserting one.
        if (ancestor != null) {
            indexTermElement = lookupIndexTerm(ancestor);
            if (indexTermElement != null) {
                Element parent = indexTermElement.getParentElement();
                // The parent must be editable because doExecute replaces the term through its
                // parent's element editor.
                return (parent != null && parent.isEditable());
            }

            return false;
        }

        // With no selected node, the insertion point is the caret, or the end of the selected
        // text.
        TextLocation textLoc = getInsertLocation(docView, markMgr, null);
        if (textLoc == null)
            return false;

        TextNode textNode = textLoc.getTextNode();

        ancestor = textNode.getParentElement();

        indexTermElement = lookupIndexTerm(ancestor);
        if (indexTermElement != null) {
            Element parent = indexTermElement.getParentElement();
            return (parent != null && parent.isEditable());
        }

        if (sampleIndexTermElement == null) {
            IndexTerm indexTerm = new IndexTerm();
            indexTerm.term1 = "ANY";

            sampleIndexTermElement = formatIndexTerm(indexTerm, ancestor);
        }

        ElementEditor elemEditor = docView.getElementEditor();
        elemEditor.editElement(ancestor);

        // Insertion is allowed only where the element editor accepts the sample term at this text
        // offset.
        return elemEditor.canInsert(
                             textNode, textLoc.getOffset(), sampleIndexTermElement);
    }

    /**
     * Returns the dot when there is no mark or the mark equals the dot; otherwise returns
     * whichever of mark and dot comes later. When copiedText is given, its first slot receives the
     * selected characters with whitespace collapsed, or null.
     */
    private static final TextLocation getInsertLocation(
            DocumentView docView, MarkManager markMgr, String[] copiedText) {
        // Reset first so the caller sees null when no text is selected.
        if (copiedText != null)
            copiedText[0] = null;

        TextLocation dot = markMgr.getDot();
        if (dot == null)
            return null;

        TextLocation mark = markMgr.getMark();
        if (mark == null)
            return dot;

        TextNode markTextNode = mark.getTextNode();
        int markOffset = mark.getOffset();

        TextNode dotTextNode = dot.getTextNode();
        int dotOffset = dot.getOffset();

        if (markTextNode == dotTextNode && markOffset == dotOffset)
            return dot;

        // Else some text is selected.

        if (copiedText != null) {
            String string = docView.getTextEditor().copyChars(markTextNode, markOffset,
                                                              dotTextNode, dotOffset);
            if (string != null)
                copiedText[0] = XMLText.collapseWhiteSpace(string);
        }

        // If the user selected backwards, the mark lies after the dot and is returned, so the new
        // term goes after the selected text.
        return (mark.isAfter(dot)) ? mark : dot;
    }

    public CommandResult doExecute(
            DocumentView docView, String param, int clientX, int clientY) {
        Component parentComp = docView.getDialogParent();
        if (parentComp == null)
            return CommandResult.STOPPED;

        IndexTerm indexTerm = null;

        if (indexTermElement != null) {
            String[] issue = new String[1];

            // A parse issue is only shown as a warning, and editing continues, with an empty term
            // when nothing could be parsed.
            indexTerm = parseIndexTerm(indexTermElement, issue);
            if (issue[0] != null) {
                Alert.showWarning(parentComp, Msg.msg("EITB.invalidIndexTerm", issue[0]));
            }
            if (indexTerm == null)
                indexTerm = new IndexTerm();
        }

        MarkManager markMgr = docView.getMarkManager();

        TextLocation textLoc = null;
        TextNode textNode = null;
        Element ancestor = null;

        if (indexTermElement != null) {
            ancestor = indexTermElement.getParentElement();
        } else {
            String[] copiedText = new String[1];

            // In the insert case the selected text, possibly null, becomes the new term's first
            // level.
            textLoc = getInsertLocation(docView, markMgr, copiedText);

            indexTerm = new IndexTerm();
            indexTerm.term1 = copiedText[0];

            textNode = textLoc.getTextNode();

            ancestor = textNode.getParentElement();
        }

        // The second argument is true when a new term is being created; a null result is treated
        // as a cancel.
        indexTerm = createIndexTermEditor(parentComp, getIndexTermEditorFeatures())
                                .edit(
                                    indexTerm,
                                    (indexTermElement == null),
                                    this,
                                    docView.getDocument());

        if (indexTerm == null) {
            indexTermElement = null;
            return CommandResult.CANCELED;
        }

        Element indexTermElement2 = formatIndexTerm(indexTerm, ancestor);

        markMgr.beginMark();

        ElementEditor elemEditor = docView.getElementEditor();
        elemEditor.editElement(ancestor);

        if (indexTermElement != null) {
            // Replaces the range running from the old element to itself, that is the single old
            // term, with the newly built one.
            elemEditor.replace(indexTermElement, indexTermElement, indexTermElement2);

            docView.describeUndo(Msg.msg("ITE.editIndexTerm"));
        } else {
            elemEditor.insert(textNode, textLoc.getOffset(), indexTermElement2);

            docView.describeUndo(Msg.msg("ITE.insertIndexTerm"));
        }

        // Drops the secondary selection and the text mark so that only the new term is selected
        // and the caret moves into it.
        markMgr.remove("SELECTED2");
        markMgr.remove("MARK");

        markMgr.set("SELECTED", indexTermElement2);
        docView.moveDotInto(indexTermElement2);

        markMgr.endMark();

        // Reset so the next run must go through prepare again.
        indexTermElement = null;

        return CommandResult.DONE;
    }

    protected IndexTermEditorBase createIndexTermEditor(Component parentComp, int editorFeatures) {
        return new IndexTermEditor(parentComp, editorFeatures);
    }

    protected abstract Element lookupIndexTerm(Element ancestor);

    protected abstract IndexTerm parseIndexTerm(Element indexTermElem, String[] issue);

    protected abstract Element formatIndexTerm(IndexTerm indexTerm, Element context);

    protected abstract int getIndexTermEditorFeatures();

    protected abstract IndexTerm[] listIndexTerms(Document doc);

    /**
     * Returns the nearest ancestor-or-self of the given element having
     * the given name, or null.
     */
    protected static Element lookupElement(Element ancestor, Name name) {
        Element elem = ancestor;

        while (elem != null) {
            // Names are compared by reference with ==, not with equals.
            if (elem.getName() == name)
                return elem;
            elem = elem.getParentElement();
        }

        return null;
    }

    protected IndexTerm[] listIndexTerms(Document doc, Name name) {
        ArrayList<IndexTerm> indexTerms = new ArrayList<IndexTerm>();

        listIndexTerms(doc.getRootElement(), name, indexTerms);
        IndexTerm[] array = new IndexTerm[indexTerms.size()];
        indexTerms.toArray(array);

        return array;
    }

    /**
     * Recursion stops at a matching element, so terms nested inside another term are not
     * collected. Terms that parse to null are skipped, and parseIndexTerm gets no issue array
     * here.
     */
    protected void listIndexTerms(Element elem, Name name, List<IndexTerm> indexTerms) {
        if (elem.getName() == name) {
            IndexTerm indexTerm = parseIndexTerm(elem, null);

            if (indexTerm != null)
                indexTerms.add(indexTerm);
        } else {
            Node node = elem.getFirstChild();

            while (node != null) {
                if (node.getType() == Node.Type.ELEMENT) {
                    listIndexTerms((Element) node, name, indexTerms);
                }

                node = node.getNextSibling();
            }
        }
    }
}
