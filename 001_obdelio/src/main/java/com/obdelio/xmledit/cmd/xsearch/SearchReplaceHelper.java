/*
 * Finds, edits and bulk-edits the elements of a DocumentView's document that meet the name,
 * attribute and text criteria of a SearchReplaceInfo. find, replace and replaceAll each take a
 * start node from the node selection or from the text caret and mark, then walk the document with
 * Traversal, testing elements with matches(). matches() records what it found in the shared Match
 * object, and edit() then rewrites exactly those attributes and text ranges. So matches() must run
 * on an element just before edit() is called for it. Each edit() call wraps its changes in at most
 * one beginEdit/endEdit pair with an undo description, and reports failures as an alert, a status
 * message or a stop-or-go dialog.
 */
package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.PositionToTextOffset;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.edit.TextOffsetToPosition;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * Holds one view plus scratch objects that are reused by every call, so one instance must not be
 * used by two operations at once.
 */
final class SearchReplaceHelper {
    /**
     * View whose mark manager, editors, document, dialog parent and status bar every operation
     * uses.
     */
    public final DocumentView docView;

    // -----------------------------------------------------------------------

    private Traversal.TextNodeMatcher textNodeMatcher;
    /**
     * Together with textOffsetToPosition, converts a text-node offset to an absolute document
     * position and back, so the caret can be placed after a text edit changes the nodes.
     */
    private PositionToTextOffset positionToTextOffset;
    private TextOffsetToPosition textOffsetToPosition;
    /**
     * Filled by each matches() call and read by edit() and the text-replacement steps; every
     * matches() call clears it first, so only the latest test's results survive.
     */
    private Match match;
    /**
     * Receives the conversions the element editor allows; canConvert refills it on each call.
     */
    private ArrayList<Field> fieldList;
    /**
     * First edit error of the latest replace or replaceAll call; those calls reset it to null, and
     * edit only sets it while it is still null.
     */
    private String lastEditError;

    // -----------------------------------------------------------------------

    public SearchReplaceHelper(DocumentView docView) {
        this.docView = docView;
        this.textNodeMatcher = new Traversal.TextNodeMatcher();
        this.positionToTextOffset = new PositionToTextOffset();
        this.textOffsetToPosition = new TextOffsetToPosition();
        this.match = new Match();
        this.fieldList = new ArrayList<Field>();
        this.lastEditError = null;
    }

    // -----------------------------------------------------------------------

    // Find next element that meets the search criteria.
    //
    // backward determines the direction of search.
    //
    // Search starts in the selected node or in the text node containing
    // the caret. When there is a selection spanning several nodes, search
    // starts at its beginning when backward is true and at its end
    // otherwise.
    //
    // Returns true if some element was found. Otherwise displays a status message
    // and returns false.
    //
    public boolean find(SearchReplaceInfo info, boolean backward) {
        // Null when there is no mark manager, or when there is neither a selected node nor a
        // caret.
        Node startNode = getStartNode(backward);

        if(startNode == null)
            return false;

        // If the start node already matches, it is skipped, so calling find again while a found
        // element is selected moves on to the next match instead of finding the same element.
        Element element = find(
            startNode,
            matches(startNode, info, match), info, backward);

        // An empty status clears any earlier not-found message when a match is found.
        docView.showStatus(element != null ?
            "" : Msg.msg("SRH.elementNotFound"));

        if(element != null) {
            docView.selectShowNode(element);
            return true;
        } else
            return false;
    }

    /**
     * Returns {@code null} if no element has been found.
     */
    private Element find(final Node start, final boolean skipStart,
        final SearchReplaceInfo info, boolean backward) {

        // Backward search tests each element as it is left and forward search as it is entered; a
        // handler returns the element to report a match, and the traversal result is cast to
        // Element below.
        Traversal.HandlerBase handler = null;

        if(backward) {
            handler = new Traversal.HandlerBase() {
                @Override
                public Object leaveElement(Element element) {
                    return SearchReplaceHelper.matches(element,
                                                       info,
                                                       match) ? element : null;
                }
            };
        } else {
            handler = new Traversal.HandlerBase() {
                @Override
                public Object enterElement(Element element) {
                    // Only the forward handler checks for the start node; in backward mode the
                    // start node is tested directly before the traversal begins.
                    if(skipStart && element == start)
                        return null;

                    return SearchReplaceHelper.matches(element,
                                                       info,
                                                       match) ? element : null;
                }
            };
        }

        Element found;

        if(backward) {
            // An unskipped start element is tested here first, before the nodes that precede it
            // are traversed.
            if(!skipStart && start.getType() == Node.Type.ELEMENT) {
                found = (Element) handler.leaveElement((Element) start);

                if(found != null)
                    return found;
            }

            found = (Element) Traversal.traverseBeforeEx(start, handler);
        } else
            found = (Element) Traversal.traverseFrom(start, handler);

        return found;
    }

    /**
     * Picks the start node: with a node selection spanning two nodes, the earlier one when
     * searching backward and the later one otherwise; with a text caret and mark in different text
     * nodes, likewise the earlier or later text node; otherwise the single selected node or the
     * caret's text node.
     */
    private Node getStartNode(boolean backward) {
        MarkManager markManager = docView.getMarkManager();

        if(markManager == null)
            return null;

        Node startNode = null;

        NodeMark selected = markManager.getSelected();

        if(selected != null) {
            Node selectedNode = selected.getNode();

            NodeMark selected2 = markManager.getSelected2();
            Node selected2Node;

            // Orders the two selected nodes by looking for selected2 among selected's following
            // siblings. Example: siblings A, B, C selected from C back to A give selected=C and
            // selected2=A; A is not after C, so they are swapped, and backward starts at A while
            // forward starts at C.
            if(selected2 != null && (selected2Node = selected2.getNode()) != selectedNode) {
                boolean swap = true;

                for(Node node = selectedNode.getNextSibling();
                    node != null;
                    node = node.getNextSibling()) {
                    if(node == selected2Node) {
                        swap = false;
                        break;
                    }
                }

                if(swap) {
                    Node tmp = selectedNode;
                    selectedNode = selected2Node;
                    selected2Node = tmp;
                }

                if(backward)
                    startNode = selectedNode;
                else
                    startNode = selected2Node;
            } else
                startNode = selectedNode;
        } else {
            TextLocation dot = markManager.getDot();

            if(dot != null) {
                TextNode dotNode = dot.getTextNode();

                TextLocation mark = markManager.getMark();
                TextNode markNode;

                // traverseAfter returning null means the dot's node was not found after the
                // mark's, so the two are swapped to make dotNode the later one and markNode the
                // earlier.
                if(mark != null && (markNode = mark.getTextNode()) != dotNode) {
                    boolean swap = false;

                    textNodeMatcher.searchedNode = dotNode;

                    if(Traversal.traverseAfter(markNode, textNodeMatcher) == null)
                        swap = true;

                    if(swap) {
                        TextNode tmp = dotNode;
                        dotNode = markNode;
                        markNode = tmp;
                    }

                    if(backward)
                        startNode = markNode;
                    else
                        startNode = dotNode;
                } else
                    startNode = dotNode;
            }
        }

        return startNode;
    }

    /**
     * Returns true only for an element that passes every criterion that is set; a null searchName,
     * a null searchAttrName or a false searchText skips that test. On success, match holds the
     * element name, every passing attribute with its range, and the text content with its matched
     * range.
     */
    private static boolean matches(Node node, SearchReplaceInfo info, Match match) {
        // This makes this class non-reentrant.
        match.clear();

        if(node.getType() == Node.Type.ELEMENT) {
            // Ok.
        } else
            return false;

        Element element = (Element) node;

        match.name = element.getName();

        if(info.searchName != null && !info.searchName.matches(match.name))
            return false;

        if(info.searchAttrName != null) {
            // One range array serves every attribute; AttributeMatch copies it, so reusing it does
            // not corrupt earlier entries.
            int[] range = new int[2];

            for(Iterator it = element.getAttributes(); it.hasNext();) {
                Attribute attribute = (Attribute) it.next();

                if(!info.searchAttrName.matches(attribute.name))
                    continue;

                // Reset so that a failed findText leaves no offsets from the previous attribute.
                range[0] = range[1] = -1;

                // Every attribute whose name and value pass is recorded, not just the first, so
                // edit can rewrite all of them.
                if(findText(attribute.value,
                                 info.searchAttrOp,
                                 info.searchAttrValue,
                                 info.searchAttrMatcher,
                                 range)) {
                    AttributeMatch attributeMatch = new AttributeMatch(attribute.name,
                                                                       attribute.value,
                                                                       range);

                    if(match.attributes == null)
                        match.attributes = new AttributeMatch[] {attributeMatch};
                    else
                        match.attributes = ArrayUtil.append(match.attributes, attributeMatch);
                }
            }

            // The attribute criterion is set but no attribute passed, so the element is rejected.
            if(match.attributes == null)
                return false;
        }

        if(info.searchText) {
            // Null means the element has no Text descendant at all, and the element is rejected;
            // an element whose text nodes are all empty yields "" and still goes to findText.
            match.text = getTextContent(element);
            if(match.text == null)
                return false;

            if(!findText(match.text,
                             info.searchTextOp,
                             info.searchTextValue,
                             info.searchTextMatcher,
                             match.textRange))
                return false;
        }

        return true;
    }

    /**
     * Stores the [start, end) range of the match within text in textRange and returns whether it
     * matched. A null op matches the whole text. Example: CONTAINS "b" in "abc" gives [1, 2]. The
     * value argument is ignored for MATCHES, which uses the prepared matcher.
     */
    private static boolean findText(String text,
        SearchOp op,
        String value,
        Matcher matcher,
        int[] textRange) {

        if(op == null) {
            textRange[0] = 0;
            textRange[1] = text.length();
            return true;
        }

        switch(op) {
        case CONTAINS:
            {
                int index = text.indexOf(value);
                if(index >= 0) {
                    textRange[0] = index;
                    textRange[1] = index + value.length();
                    return true;
                }
            }
            break;
        // The range covers the item found by findItem, a whitespace-delimited token equal to
        // value.
        case CONTAINS_ITEM:
            {
                int index = findItem(text, value);
                if(index >= 0) {
                    textRange[0] = index;
                    textRange[1] = index + value.length();
                    return true;
                }
            }
            break;
        case EQUALS:
            if(text.equals(value)) {
                textRange[0] = 0;
                textRange[1] = text.length();
                return true;
            }
            break;
        // find(0) resets the matcher and searches from the first character, so only the first
        // regex match is reported.
        case MATCHES:
            matcher.reset(text);
            if(matcher.find(0)) {
                textRange[0] = matcher.start();
                textRange[1] = matcher.end();
                return true;
            }
            break;
        }

        return false;
    }

    /**
     * Returns the index of item where it stands as a whole token, bounded by the text ends or XML
     * whitespace, or -1. Example: text "ab b" and item "b": the hit at 1 follows 'a', so the
     * search resumes at 2, and the hit at 3 follows a space and ends the text, giving 3.
     */
    private static int findItem(String text, String item) {
        int len = text.length();
        int itemLen = item.length();
        int start = 0;

        int index;

        while((index = text.indexOf(item, start)) >= 0) {
            int end = index + itemLen;

            if((index == 0 || XMLText.isXMLSpace(text.charAt(index - 1))) &&
                (end == len || XMLText.isXMLSpace(text.charAt(end))))
                return index; // text.substring(index, end).
            else
                start = end;
        }

        return -1;
    }

    /**
     * Concatenates the characters of all descendant Text nodes in document order, recursing into
     * child elements; other node types add nothing. The one-slot array lets the recursion create
     * the builder only when text exists, which makes the result null for an element without any
     * Text descendant.
     */
    private static String getTextContent(Element element) {
        StringBuilder[] buffer = new StringBuilder[1];
        getTextContent(element, buffer);

        return buffer[0] == null ? null : buffer[0].toString();
    }

    private static void getTextContent(Element element, StringBuilder[] buffer) {
        for(Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            switch(child.getType()) {
            case TEXT:
                if(buffer[0] == null)
                    buffer[0] = new StringBuilder();
                buffer[0].append(((Text) child).getTextChars());
                break;
            case ELEMENT:
                getTextContent((Element) child, buffer);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Null when the latest replace or replaceAll call hit no edit error.
     */
    public String getLastEditError() {
        return lastEditError;
    }

    // If the start node matches the search criteria, edit it i.e., replace
    // the search criteria by the replacement criteria, then find the next
    // element that meets the search criteria. Otherwise just find the next
    // matching element.
    //
    // backward determines the direction of search. See find() above.
    //
    // Returns true if the start node has been edited.
    //
    // found[0] is set to true if an element has been found and selected,
    // false otherwise.
    public boolean replace(SearchReplaceInfo info, boolean backward, boolean[] found) {
        // Both outputs are reset on every call, so stale values from an earlier call never leak
        // out.
        lastEditError = null;
        found[0] = false;

        // With no replacement criteria, replace behaves as find and never edits.
        if(!info.isReplace()) {
            found[0] = find(info, backward);
            return false;
        }

        Node startNode = getStartNode(backward);
        if(startNode == null)
            return false;

        boolean edited = false;

        // This matches() call fills the match object that edit() consumes right after it.
        if(matches(startNode, info, match)) {
            Element element = (Element) startNode;
            edited = true;

            // Passing null makes edit report any error as an Alert over the dialog parent.
            element = edit(docView, element, info, match, null);

            // Nothing was changed, so the search continues from the original start node.
            if(element == null) {
                edited = false;
                element = (Element) startNode;
            } else {
                // The status message names the element as it was before editing, since a
                // conversion may have renamed it.
                docView.showStatus(Msg.msg("SRH.replaced",
                                           toQName(((Element) startNode).getName(),
                                                   false)));
            }

            // skipStart keeps the element just edited (or just refused) from being found again; a
            // converted element is the new search origin.
            element = find(element, true, info, backward);

            if(element != null) {
                docView.selectShowNode(element);

                found[0] = true;
            }
        } else {
            Element element = find(startNode, false, info, backward);
            if(element == null)
                docView.showStatus(Msg.msg("SRH.elementNotFound"));
            else {
                docView.selectShowNode(element);

                found[0] = true;
            }
        }

        return edited;
    }

    /**
     * Formats a Name for messages against the current document; the flag tells whether it is an
     * attribute name.
     */
    private String toQName(Name name, boolean attribute) {
        Document document = docView.getDocument();
        return name.format(attribute, document);
    }

    // Edit passed element: convert it, add, remove, change or replace
    // attributes and/or text per replaceInfo.
    //
    // match has been populated by a previous call to matches(). Therefore
    // the edit is targeted specifically at the attributes and/or text range
    // which matched the search criteria.
    //
    // Selects the edited element.
    //
    // By default error messages are reported as Alerts displayed
    // over docView.
    //
    // Callers can override this behavior by passing in showStatusOnError
    // a non-null Boolean[] buffer of size 1:
    //
    // * If buffer[0] == Boolean.TRUE, error messages are displayed
    // on the status bar of docView. No "stop or go?" alerts will be
    // ever displayed.
    //
    // * Otherwise, a "stop or go?" alert is displayed over
    // DialogUtil.getDialogAnchor(docView.getDialogParent()) when an edit
    // error occurs. See reportEditError() in the following.
    //
    // Returns the edited element if some editing could actually be done,
    // and null otherwise.
    //
    private Element edit(DocumentView docView,
	Element element,
	SearchReplaceInfo replaceInfo,
	Match match,
	Boolean[] showStatusOnError) {

        // result stays null unless some change is actually applied; editedElement becomes the new
        // element after a conversion.
        Element result = null;
        Element editedElement = element;

        // Set by replaceTextRange to where the last text edit began; the caret is moved there only
        // after all edits are done.
        TextOffset[] dotPosition = new TextOffset[1];

        MarkManager markManager = docView.getMarkManager();
        // beginMark and endMark bracket every mark and selection change this method makes.
        markManager.beginMark();

        Document document = docView.getDocument();

        // Shared with replaceTextRange so that document.beginEdit is called lazily, only before
        // the first real change and at most once, and endEdit is paired with it below.
        boolean[] editBegan = new boolean[1];
        String error = null;

        // Names are compared by reference. An element without a parent element cannot be converted
        // and ends with the cannot-convert error.
        if(replaceInfo.replaceName != null) {
            if(editedElement.getName() != replaceInfo.replaceName) {
                Field conversion = null;

                Element parent = editedElement.getParentElement();
                if(parent != null) {
                    ElementEditor editor = docView.getElementEditor();
                    editor.setEditedElement(parent);
                    // The editor is pointed at the parent before asking which conversions the
                    // child element allows.
                    conversion = canConvert(editor, editedElement, replaceInfo.replaceName);

                    if(conversion != null) {
                        if(!editBegan[0]) {
                            document.beginEdit();
                            editBegan[0] = true;
                        }

                        // convert returns the new element; the attribute and text edits below
                        // apply to it.
                        editedElement = editor.convert(editedElement, conversion, replaceInfo.replaceName);
                        result = editedElement;
                    }
                }

                if(conversion == null)
                    error = Msg.msg("SRH.cannotConvert",
                                    toQName(editedElement.getName(), false),
                                    toQName(replaceInfo.replaceName, false));
            }
        }

        // Each recorded attribute gets the value computed by replaceText; a null value makes
        // putAttribute remove the attribute.
        if(error == null && replaceInfo.replaceAttrOp != null) {
            assert(match.attributes != null);

            for(AttributeMatch attributeMatch : match.attributes) {
                String replacementValue = replaceText(attributeMatch.value,
                                                      replaceInfo.searchAttrOp,
                                                      replaceInfo.searchAttrValue,
                                                      replaceInfo.searchAttrMatcher,
                                                      replaceInfo.replaceAttrOp,
                                                      replaceInfo.replaceAttrValue);

                // Skipped when the attribute already holds the new value, avoiding an empty edit;
                // once an error occurs, the remaining attributes are left alone.
                if(error == null && !hasAttribute(editedElement,
                                 attributeMatch.name,
                                 replacementValue)) {
                    ElementEditor editor = docView.getElementEditor();
                    editor.setEditedElement(editedElement);

                    error = canPutAttribute(editor,
                                            attributeMatch.name,
                                            replacementValue);

                    if(error == null) {
                        if(!editBegan[0]) {
                            document.beginEdit();
                            editBegan[0] = true;
                        }

                        putAttribute(editor,
                                     attributeMatch.name,
                                     replacementValue);

                        result = editedElement;
                    }
                }
            }
        }

        // A REMOVE op uses a null value, which removes the attribute; any other op sets
        // editAttrValue.
        if(error == null && replaceInfo.editAttrName != null) {
            String value = replaceInfo.editAttrOp == EditOp.REMOVE ?
                null : replaceInfo.editAttrValue;

            if(!hasAttribute(editedElement, replaceInfo.editAttrName, value)) {
                ElementEditor editor = docView.getElementEditor();
                editor.setEditedElement(editedElement);

                error = canPutAttribute(editor,
                                        replaceInfo.editAttrName,
                                        value);

                if(error == null) {
                    if(!editBegan[0]) {
                        document.beginEdit();
                        editBegan[0] = true;
                    }

                    putAttribute(editor,
                                 replaceInfo.editAttrName,
                                 value);

                    result = editedElement;
                }
            }
        }

        // Replaces the current text match, then nextTextMatch finds the next match in the updated
        // text and stores it in match, repeating until there is no further match or an edit fails.
        // A failed replaceTextRange becomes the cannot-change-text error.
        if(error == null && replaceInfo.replaceTextOp != null) {
            do {
                if(replaceTextRange(docView, editedElement,
                                    replaceInfo, match,
                                    editBegan, dotPosition))
                    result = editedElement;
                else
                    error = Msg.msg("SRH.cannotChangeText",
                                    toQName(editedElement.getName(), false));
            } while(error == null &&
                    nextTextMatch(editedElement, replaceInfo, match)); // Sets match.
        }

        // Closes the single edit opened by any of the steps above and labels it for undo.
        if(editBegan[0]) {
            document.endEdit();
            docView.describeUndo(Msg.msg("SR.replace"));
        }

        if(dotPosition[0] != null)
            markManager.set("DOT", dotPosition[0].text, dotPosition[0].offset, true);

        // Selects the element even when nothing changed, so the user sees which element failed.
        docView.selectShowNode(editedElement);

        markManager.endMark();

        // Without a buffer, the error shows as an Alert; with TRUE, it shows on the status bar;
        // otherwise a stop-or-go dialog is shown, which can change the buffer for later calls.
        if(error != null) {
            if(lastEditError == null)
                lastEditError = error;

            Component dialogParent = docView.getDialogParent();

            if(showStatusOnError == null) {
                if(dialogParent != null)
                    Alert.showError(dialogParent, error);
            } else if(showStatusOnError[0] == Boolean.TRUE)
                docView.showStatus(error);
            else if(dialogParent != null)
                reportEditError(dialogParent, error, showStatusOnError);
        }

        return result;
    }

    /**
     * Returns the allowed conversion whose field name is the target name, compared by reference,
     * or null when the editor allows none or none has that name.
     */
    private Field canConvert(ElementEditor editor,
        Element element, Name name) {

        Field conversion = null;

        if(editor.canConvert(element, fieldList)) {
            for(Field field : fieldList) {
                if(field.getFieldName() == name) {
                    conversion = field;
                    break;
                }
            }
        }

        return conversion;
    }

    /**
     * Computes a new attribute value. PUT returns the replacement as is. REPLACE depends on the
     * search op: MATCHES replaces every regex match, with group references such as $1; CONTAINS
     * replaces every occurrence; CONTAINS_ITEM rebuilds the item list; EQUALS or no search op
     * returns the replacement. A null replace op gives null.
     */
    private static String replaceText(String text,
        SearchOp searchOp, String searchValue, Matcher searchMatcher,
        ReplaceOp replaceOp, String replaceValue) {

        if(replaceOp == null)
            return (String) null;

        switch(replaceOp) {
        case PUT:
            return replaceValue;

        case REPLACE: {
            if(searchOp == null)
                return replaceValue;

            switch(searchOp) {
            case MATCHES:
                searchMatcher.reset(text);
                return searchMatcher.replaceAll(replaceValue); // Also [$1], etc.

            case EQUALS:
                return replaceValue;

            case CONTAINS:
                return StringUtil.replaceAll(text, searchValue, replaceValue);

            // Example: if splitList yields the items a, b, a, c for search value "a", replacement
            // "x" gives "x b x c" and an empty replacement gives "b c"; items are always rejoined
            // with single spaces.
            case CONTAINS_ITEM:
                {
                    StringBuilder newText = new StringBuilder();
                    String[] item = XMLText.splitList(text);
                    // An empty replacement drops the matching items instead of inserting empty
                    // ones.
                    boolean replace = (replaceValue.length() > 0);

                    for(String i : item) {
                        if(i.equals(searchValue)) {
                            if(replace) {
                                if(newText.length() > 0)
                                    newText.append(' ');
                                newText.append(replaceValue);
                            }
                        } else {
                            if(newText.length() > 0)
                                newText.append(' ');
                            newText.append(i);
                        }
                    }

                    return newText.toString();
                }

            default:
                return replaceValue;
            }
        }

        default:
            return (String) null;
        }
    }

    /**
     * True when the element's current value for this attribute equals the wanted one; used to skip
     * edits that would change nothing.
     */
    private boolean hasAttribute(Element element, Name attributeName, String attributeValue) {
        return ObjectUtil.equals(element.getAttribute(attributeName), attributeValue);
    }

    /**
     * Returns a formatted error message, or null when the editor allows the change; a null value
     * means asking whether the attribute may be removed.
     */
    private String canPutAttribute(ElementEditor editor,
                                   Name attributeName, String attributeValue) {

        String result = null;

        if(attributeValue == null) {
            if(!editor.canRemoveAttribute(attributeName))
                result = Msg.msg("SRH.cannotRemoveAttribute",
                                 toQName(attributeName, true),
                                 toQName(editor.getEditedElement().getName(), false));
        } else {
            if(!editor.canPutAttribute(attributeName, attributeValue))
                result = Msg.msg("SRH.cannotPutAttribute",
                                 toQName(attributeName, true),
                                 toQName(editor.getEditedElement().getName(), false),
                                 attributeValue);
        };

        return result;
    }

    /**
     * A null value removes the attribute; callers first pass the same arguments to
     * canPutAttribute.
     */
    private void putAttribute(ElementEditor editor,
                              Name attributeName, String attributeValue) {

        if(attributeValue == null)
            editor.removeAttribute(attributeName);
        else
            // Unnecessary to check canPutAttribute()!
            editor.putAttribute(attributeName, attributeValue);
    }

    /**
     * Replaces the matched text range of the element (or its whole text
     * for PUT) by the replacement text, or deletes it when the replacement
     * is empty. Returns true if the text has been changed.
     */
    private boolean replaceTextRange(DocumentView docView,
        Element element, SearchReplaceInfo info, Match match,
        boolean[] editBegan, TextOffset[] dotPosition) {

        // Text was not gathered by matches() when the search had no text criterion; the whole text
        // content then becomes the matched range.
        if(match.text == null) {
            match.text = getTextContent(element);

            if(match.text == null)
                return false;

            match.textRange[0] = 0;
            match.textRange[1] = match.text.length();
        }

        String replacement = null;
        int start = 0;
        int end = match.text.length();

        // For REPLACE with a regex, only the matched substring is run through replaceFirst, so
        // group references apply to that one match. Example: "price 10" with \d+ matched at [6, 8]
        // and replacement "[$0]" turns "10" into "[10]". Without a matcher the range is replaced
        // literally, and PUT keeps the whole text as range.
        switch(info.replaceTextOp) {
        case REPLACE:
            if(info.searchTextMatcher != null) {
                info.searchTextMatcher.reset(
                    match.text.substring(match.textRange[0], match.textRange[1]));
                replacement = info.searchTextMatcher.replaceFirst(info.replaceTextValue);
            } else
                replacement = info.replaceTextValue;

            start = match.textRange[0];
            end = match.textRange[1];
            break;
        case PUT:
            replacement = info.replaceTextValue;
            break;
        default:
            break;
        }

        boolean edited = false;
        TextOffset[] range = new TextOffset[2];

        // Maps the character range of the text content onto a start and end text node with
        // offsets; the fresh counter starts at 0.
        if(findTextRange(element, start, end, new int[1], range)) {
            Document document = docView.getDocument();
            TextEditor textEditor = docView.getTextEditor();

            // Start of the range as a document position, used to place
            // the caret after editing.
            long position = textOffsetToPosition.get(range[0].text, range[0].offset, false);

            // A non-empty replacement is pasted over the range, and an empty one deletes it. When
            // the text editor refuses, edited stays false and edit reports an error.
            if(replacement != null && replacement.length() > 0) {
                if(textEditor.canPasteText(range[0].text, range[0].offset,
                        range[1].text, range[1].offset)) {
                    if(!editBegan[0]) {
                        document.beginEdit();
                        editBegan[0] = true;
                    }

                    textEditor.pasteText(range[0].text, range[0].offset,
                        range[1].text, range[1].offset, replacement);

                    edited = true;

                    // The absolute position taken before the edit is turned back into a text
                    // offset, so the caret lands where the replaced range began.
                    dotPosition[0] = positionToTextOffset.get(document, position, false);
                }
            } else {
                if(textEditor.canDelete(range[0].text, range[0].offset,
                        range[1].text, range[1].offset)) {
                    if(!editBegan[0]) {
                        document.beginEdit();
                        editBegan[0] = true;
                    }

                    textEditor.delete(range[0].text, range[0].offset,
                        range[1].text, range[1].offset);

                    edited = true;

                    dotPosition[0] = positionToTextOffset.get(document, position, false);
                }
            }
        }

        return edited;
    }

    /**
     * Returns true if the range [start, end), counted in the text content
     * of element, was found. range[0] is the left boundary of the range,
     * range[1] the right one; their offsets are relative to their text nodes.
     *
     * position[0] accumulates the length of the text already visited.
     */
    private static boolean findTextRange(Element element,
                                         int start, int end,
                                         int[] position,
                                         TextOffset[] range) {

        for(Node child = element.getFirstChild();
            child != null;
            child = child.getNextSibling()) {

            switch(child.getType()) {
            case TEXT:
                {
                    Text text = (Text) child;
                    int length = text.getTextLength();
                    // Content offset just past this text node.
                    int positionInText = position[0] + length;

                    // This node holds the start when its end passes start; an empty node sitting
                    // exactly at start may also hold it. Only the first such node sets range[0].
                    if(positionInText > start || (positionInText == start && length == 0)) {
                        if(range[0] == null) {
                            int offset = Math.max(0, start - position[0]);
                            range[0] = new TextOffset(text, offset);
                        }

                        // Example: children "ab" and "cde" with range [1, 4): the first node ends
                        // at 2, so range[0] is ("ab", 1) but 2 < 4; the second ends at 5 >= 4, so
                        // range[1] is ("cde", min(4 - 2, 3)) = ("cde", 2).
                        if(positionInText >= end) {
                            int offset = Math.min(end - position[0], length);
                            range[1] = new TextOffset(text, offset);

                            return true;
                        }
                    }

                    position[0] = positionInText;
                }
                break;
            case ELEMENT:
                // The recursion shares position and range, so the count runs on through nested
                // elements and a range may start in one element and end in another.
                if(findTextRange((Element) child, start, end, position, range))
                    return true;
                break;
            default:
                break;
            }
        }

        return false;
    }

    /**
     * Only REPLACE with CONTAINS, CONTAINS_ITEM or MATCHES steps on to further matches. The resume
     * point is kept as a distance from the end of the text, because the text after the replaced
     * range is unchanged. Example: "a1b2" with \d matched at [1, 2] and replaced by "yy" becomes
     * "ayyb2"; from is 2 - 4 = -2, then -2 + 5 = 3, and the next match is found at [4, 5].
     */
    private static boolean nextTextMatch(Element element, SearchReplaceInfo info, Match match) {
        if(info.replaceTextOp != ReplaceOp.REPLACE)
            return false;

        // These ops match the whole text again, so one replacement is enough.
        if(info.searchTextOp == null || info.searchTextOp == SearchOp.EQUALS ||
           match.text == null)
            return false;

        // The search resumes after the replacement. After an empty match it resumes one
        // character further.
        int from = match.textRange[1] - match.text.length();
        // Remembered before match.text is replaced by the updated content.
        boolean empty = (match.textRange[0] == match.textRange[1]);

        match.text = getTextContent(element);

        if(match.text == null)
            return false;

        from += match.text.length();
        if(empty)
            ++from;
        // A resume point outside the new text ends the loop.
        if(from < 0 || from > match.text.length())
            return false;

        int[] range = new int[2];
        // The regex searches the full text from the resume point, so anchors and lookbehind see
        // the preceding characters; the other ops search the tail substring. Both yield offsets
        // relative to from, which are shifted back below.
        if(info.searchTextOp == SearchOp.MATCHES) {
            info.searchTextMatcher.reset(match.text);
            if(!info.searchTextMatcher.find(from))
                return false;
            range[0] = info.searchTextMatcher.start() - from;
            range[1] = info.searchTextMatcher.end() - from;
        } else if(!findText(match.text.substring(from),
                             info.searchTextOp,
                             info.searchTextValue,
                             info.searchTextMatcher,
                             range))
            return false;

        match.textRange[0] = from + range[0];
        match.textRange[1] = from + range[1];
        return true;
    }

    /**
     * Shows an OK/Cancel error dialog with an ignore-errors checkbox. Ticking the box sets the
     * shared buffer to TRUE, so later errors go to the status bar, and unticking sets it back to
     * null. Cancel sets FALSE, which makes replaceAll stop, even if the box is ticked.
     */
    private static void reportEditError(Component dialogParent,
                                        String message,
                                        final Boolean[] showStatusOnError) {

        JCheckBox checkBox = new JCheckBox(Msg.msg("SRH.ignoreEditErrors"));
        checkBox.setBorder(DialogUtil.pxEmptyBorder(20, 1, 1, 1));

        checkBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showStatusOnError[0] = ((JCheckBox) e.getSource()).isSelected() ?
                    Boolean.TRUE : null;
            }
        });

        Object[] msg = new Object[] {message, checkBox};

        if(JOptionPane.CANCEL_OPTION == JOptionPane.showConfirmDialog(
            DialogUtil.getDialogAnchor(dialogParent),
            msg,
            Alert.ERROR_LABEL,
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.ERROR_MESSAGE,
            new IconResource(Alert.class, "error.png"))) {

            showStatusOnError[0] = Boolean.FALSE;
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Replaces all matches and returns the number of elements
     * edited.
     *
     * <p>found[0] is set to true if some element has been found
     * and selected, false otherwise.
     */
    public int replaceAll(SearchReplaceInfo info, boolean backward, boolean[] found) {
        lastEditError = null;
        found[0] = false;

        int n = 0;
        Node startNode = getStartNode(backward);

        if(startNode != null) {
            boolean skipStart = false;
            Object result = null;
            Element last = null;
            // One buffer spans the whole loop, so a choice made in the error dialog applies to
            // every later edit.
            Boolean[] showStatusOnError = new Boolean[1];

            while((result = find(startNode, skipStart, info, backward)) != null) {
                Element found_ = (Element) result;

                if(info.isReplace()) {
                    Element found2_;
                    if((found2_ = edit(docView,
                                       found_,
                                       info,
                                       match,
                                       showStatusOnError)) == null) {
                        // A failed edit still advances the search past the unedited element,
                        // unless the user chose Cancel.
                        last = found_;

                        // See comments above on showStatusOnError param.
                        if(showStatusOnError[0] == Boolean.FALSE)
                            break;
                    } else {
                        // A successful edit continues from the edited element, which a conversion
                        // may have replaced.
                        last = found2_;
                        ++n;
                    }
                } else
                    last = found_;

                // Go find next match.
                startNode = last;
                skipStart = true;
            }

            if(last != null) {
                // Selects the last element reached, whether or not it was edited.
                docView.selectShowNode(last);
                found[0] = true;
            }
        }

        // The count is shown even when it is zero.
        docView.showStatus(Msg.msg("SRH.replacedAll", Integer.toString(n)));

        return n;
    }

    // -----------------------------------------------------------------------

    private static final class AttributeMatch {
        /**
         * Name of the attribute that matched.
         */
        public final Name name;
        public final String value;
        public final int[] range; // Range of search pattern in value.

        /**
         * The range is copied because matches() reuses one array for every attribute it tests.
         */
        public AttributeMatch(Name name, String value, int[] matchRange) {
            this.name = name;
            this.value = value;

            // Deep copy.
            this.range = new int[] {matchRange[0], matchRange[1]};
        }
    }

    /**
     * Results of the latest matches() call: element name, matching attributes, and text content
     * with the matched range.
     */
    private static final class Match {
        public Name name;

        /**
         * Null when the attribute criterion was not set.
         */
        public AttributeMatch[] attributes; // null or at least 1 element.

        public String text;
        /**
         * Both offsets are -1 after clear, until findText fills them; nextTextMatch moves them to
         * each later match.
         */
        public int[] textRange; // Range of search pattern in text.

        public Match() {
            textRange = new int[2];
        }

        /**
         * Called at the start of every matches(), so no result from an earlier element survives.
         */
        public void clear() {
            name = null;
            attributes = null;
            text = null;
            textRange[0] = textRange[1] = -1;
        }
    }
}
