/*
 * Command that either inserts a new book division before, into or after the selected division, or
 * edits the selected division's href, title, id, lang, samePage and pageName through a dialog.
 * prepare parses the argument, checks the selection and asks the element editor whether the
 * operation is allowed, storing selectedElement, op, newElementName and href in fields; doExecute
 * reads those fields, so it depends on a successful prepare. For inserts a fresh element is built
 * from the dialog's values; for edits the current values are read first and only the changed ones
 * are written back. The tree change sits inside one document edit and one mark group, labelled for
 * undo with the same text as the dialog.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.Allow;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;

public final class InsertOrEditBookDivision extends CommandBase 
    implements Constants
{
    public InsertOrEditBookDivision() {
        super(false, true);
    }

    private enum Op {
        INSERT_BEFORE,
        INSERT_INTO,
        INSERT_AFTER,
        EDIT;

        /**
         * Gives the text used both as the dialog's action label and as the undo description; EDIT
         * ignores newName, which is null for that operation.
         */
        public String getLabel(String newName, String selectedName) {
            switch (this) {
            case INSERT_BEFORE:
                return Msg.msg("insertBookDivisionBefore", newName, selectedName);
            case INSERT_INTO:
                return Msg.msg("insertBookDivisionInto", newName, selectedName);
            case INSERT_AFTER:
                return Msg.msg("insertBookDivisionAfter", newName, selectedName);
            default:
                return Msg.msg("editBookDivision", selectedName);
            }
        }
    };

    // Book divisions which may be edited.
    private static final Name[] ANY_SECTION_NAMES = {
        BOOK_ELEM, PART_ELEM, APPENDICES_ELEM,
        CHAPTER_ELEM, APPENDIX_ELEM, SECTION_ELEM 
    };

    /**
     * Divisions that may be the reference point of an insert but not the target of an edit, since
     * EDIT also requires a name from ANY_SECTION_NAMES.
     */
    private static final Name[] BOOKLIST_NAMES= {
        FRONTMATTER_ELEM, BACKMATTER_ELEM, TOC_ELEM,
        LOT_ELEM, LOF_ELEM, LOE_ELEM, LOX_ELEM, INDEX_ELEM
    };

    /**
     * Joins both lists, 6 + 8 = 14 names, in the static block below; the two source arrays are
     * declared first, so their lengths are already known here.
     */
    private static final Name[] BOOK_DIVISION_NAMES= 
        new Name[ANY_SECTION_NAMES.length + BOOKLIST_NAMES.length];
    
    static {
        System.arraycopy(ANY_SECTION_NAMES, 0,
            BOOK_DIVISION_NAMES, 0, ANY_SECTION_NAMES.length);

        System.arraycopy(BOOKLIST_NAMES, 0,
            BOOK_DIVISION_NAMES, ANY_SECTION_NAMES.length, BOOKLIST_NAMES.length);
    }

    @Override
    public boolean prepare(DocumentView view, String arg, int x, int y) {
        // The selection must be one of the 14 division names; any failure clears selectedElement
        // and returns false.
        selectedElement = view.getSelectedElement(false);
        if (selectedElement == null) {
            return false;
        }
                
        Name elementName = selectedElement.getName();

        if (ArrayUtil.find(BOOK_DIVISION_NAMES, elementName) < 0) {
            selectedElement = null;
            return false;
        }

        // Clears values left over from an earlier prepare so they cannot reach doExecute.
        op = null;
        newElementName = null;
        href = null;

        // One of:
        // - insertBefore element_name [href]
        // - insertAfter element_name [href]
        // - insertInto element_name [href]
        // - edit [href]

        if (arg == null) {
            arg = "edit";
        }

        // Each substring offset equals its keyword's length (12, 10, 11, 4); for "insertAfter
        // chapter ch2.xml" the name becomes chapter in EBOOK_NS and "ch2.xml" is left over for
        // href.
        if (arg.startsWith("insertBefore")) {
            op = Op.INSERT_BEFORE;
            arg = parseNewElementName(arg.substring(12).trim());
        } else if (arg.startsWith("insertInto")) {
            op = Op.INSERT_INTO;
            arg = parseNewElementName(arg.substring(10).trim());
        } else if (arg.startsWith("insertAfter")) {
            op = Op.INSERT_AFTER;
            arg = parseNewElementName(arg.substring(11).trim());
        } else if (arg.startsWith("edit")) {
            op = Op.EDIT;
            arg = arg.substring(4).trim();
        }

        // An argument starting with none of the four keywords is rejected.
        if (op == null) {
            selectedElement = null; // failure
            return false;
        }

        if (op == Op.EDIT) {
            if (ArrayUtil.find(ANY_SECTION_NAMES, elementName) < 0) {
                // Only book, part, appendices, chapter, appendix or section
                // may be edited.
                selectedElement = null; // failure
                return false;
            }
        } else {
            // Special case: error.
            if (newElementName == null) { 
                selectedElement = null; // failure
                return false;
            }
        }

        // href is null for an insert with nothing after the name, and an empty string for a bare
        // "edit".
        href = arg;

        Element container = null;

        // Inserting before or after makes the new element a sibling, so its parent is the
        // container; inserting into or editing works on the selection itself.
        switch (op) {
        case INSERT_BEFORE:
        case INSERT_AFTER:
            container = selectedElement.getParentElement();
            break;
        case INSERT_INTO:
        case EDIT:
            container = selectedElement;
            break;
        }
        if (container == null) {
            selectedElement = null; // failure
            return false;
        }

        // Check that the requested operation is allowed on container.

        ElementEditor elementEditor = view.getElementEditor();
        // Must come before the queries below, which ask the element editor about its edited
        // element and take no container argument.
        elementEditor.editElement(container);

        boolean found = false;

        switch (op) {
        case INSERT_BEFORE:
            found = canInsert(elementEditor, selectedElement, newElementName);
            break;
        case INSERT_INTO:
            // A null child is the insertion point used when appending, matching appendChild in
            // doExecute.
            found = canInsert(elementEditor, null, newElementName);
            break;
        case INSERT_AFTER:
            // Inserting after the selection means inserting before its next sibling, which is null
            // when the selection is last.
            found = canInsert(elementEditor, selectedElement.getNextSibling(),
                newElementName);
            break;
        case EDIT:
            found = elementEditor.canEditElement();
            break;
        }

        if (!found) {
            selectedElement = null; // failure
        }

        return found;
    }

    // Parses the leading element name; returns the rest of s or null.
    private String parseNewElementName(String s) {
        // Splits at the first space only: "chapter ch2.xml" gives k = 7, name "chapter" and
        // returns "ch2.xml"; "chapter" alone returns null. Sets newElementName as a side effect.
        int k = s.indexOf(' ');
        String name;

        if (k < 0) {
           name = s;
           s = null;
        } else {
           name = s.substring(0, k);
           s = s.substring(k+1);
        }

        newElementName = Name.get(EBOOK_NS, name);
        return s;
    }

    /**
     * fieldList is a shared buffer filled by elementEditor.canInsert; only Allow.NO is rejected
     * outright, any other answer still needs a field whose name is newElementName, compared with
     * == as elsewhere in this class.
     */
    private boolean canInsert(ElementEditor elementEditor, Node child, 
        Name newElementName) 
    {
        boolean can = false;

        if (elementEditor.canInsert(child, fieldList) != Allow.NO) {
            // See if fieldList contains a field for newElementName.

            for (Field field : fieldList) {
                if (field.getFieldName() == newElementName) {
                    can = true;
                    break;
                }
            }
        }
        // Emptied on every path so the next call starts with an empty list.
        fieldList.clear();

        return can;
    }

    @Override
    public CommandResult doExecute(DocumentView view, String ignored, int x, int y) {
        // Without a dialog parent the command stops and selectedElement is kept.
        Component parent = view.getDialogParent();
        if (parent == null) {
            return CommandResult.STOPPED;
        }

        String newTypeName = (newElementName == null) ? null : 
            newElementName.localPart;
        String actionLabel = op.getLabel(newTypeName, selectedElement.getLocalName());

        EditBookDivisionDialog.Info oldInfo = null;
        boolean oldIsBook = false;

        if (op == Op.EDIT) {
            oldInfo = parseInfo(selectedElement);
            // See EditBookDivisionDialog.
            oldIsBook = (selectedElement.getName() == BOOK_ELEM);
        }

        // oldInfo is null for inserts; href from prepare and the selection's base URL are handed
        // to the dialog.
        EditBookDivisionDialog.Info newInfo = 
            (new EditBookDivisionDialog(parent, actionLabel, oldIsBook))
            .edit(oldInfo, href, selectedElement.getBaseURL(), view);

        // A null result means the dialog was cancelled; a result equal to oldInfo means nothing
        // changed, so no empty undo step is recorded.
        if (newInfo == null || newInfo.equals(oldInfo)) {
            selectedElement = null;
            return CommandResult.CANCELED;
        }

        // Releases the element that prepare gave to the element editor before the tree is changed.
        view.getElementEditor().setEditedElement(null);
        MarkManager markManager = view.getMarkManager();
        // beginMark/endMark and beginEdit/endEdit bracket the change so it becomes one undoable
        // step, described after endEdit.
        markManager.beginMark();
        Document document = view.getDocument();
        document.beginEdit();

        Element newElement;

        switch (op) {
        case INSERT_BEFORE: {
            newElement = createBookDivision(newElementName, newInfo);
            // insertChild puts newElement in front of its first argument, so the new division
            // precedes the selection.
            selectedElement.getParentElement().
                insertChild(selectedElement, newElement);
        }
        break;
        case INSERT_INTO: {
            newElement = createBookDivision(newElementName, newInfo);
            selectedElement.appendChild(newElement);
        }
        break;
        case INSERT_AFTER: {
            newElement = createBookDivision(newElementName, newInfo);
            // Inserting before the next sibling places the new division directly after the
            // selection.
            selectedElement.getParentElement().
                insertChild(selectedElement.getNextSibling(), newElement);
        }
        break;
        default:
        case EDIT: {
            newElement = selectedElement;
            updateBookDivision(selectedElement, oldInfo, newInfo);
        }
        break;
        }

        document.endEdit();
        view.describeUndo(actionLabel);

        // Old MARK and SELECTED2 marks are dropped so that only the new or edited element ends up
        // selected.
        markManager.remove("MARK");
        markManager.remove("SELECTED2");
        markManager.set("SELECTED", newElement);
        markManager.endMark();

        // Cleared so another execute needs a new prepare.
        selectedElement = null;

        return CommandResult.DONE;
    }

    /**
     * Builds the dialog's starting values and the baseline that updateBookDivision compares
     * against. The title is the first ebook title among the children or grandchildren; an empty
     * title becomes null, like empty attributes. lang is read only for book and samePage only for
     * other divisions, defaulting to false.
     */
    private static EditBookDivisionDialog.Info parseInfo(Element book) {
        EditBookDivisionDialog.Info info = new EditBookDivisionDialog.Info();

        // href

        info.href = getNonEmptyAttribute(book, HREF_ATTR);

        // title
        
        Element ebookTitle = findChild(book, EBOOK_TITLE_ELEM, true);
        if (ebookTitle != null) {
            info.title = ebookTitle.getAllText(true, new Name[0]);

            if (info.title != null && info.title.length() == 0) {
                info.title= null;
            }
        }

        // id, lang and samePage
        
        info.id = getNonEmptyAttribute(book, Name.XML_ID);

        if (book.getName() == BOOK_ELEM) {
            info.lang = getNonEmptyAttribute(book, Name.XML_LANG);
        } else {
            info.samePage = book.getBooleanAttribute(SAMEPAGE_ATTR, false);
        }

        // pageName
        
        info.pageName = getNonEmptyAttribute(book, PAGENAME_ATTR);

        return info;
    }

    // The attribute value, as specified, or null if the attribute is missing
    // OR if its value is empty or all whitespace. For instance, if the
    // attribute is specified as id=" " then null is returned.

    private static String getNonEmptyAttribute(Element book, Name attrName) {
        // The returned value is also trimmed: " ch1 " gives "ch1".
        String v = book.getAttribute(attrName);
        if (v != null) {
            v = v.trim();
            if (v.length() == 0) {
                v = null;
            }
        }
        return v;
    }

    private static Element findChild(Element element, Name childName,
        boolean recurse) 
    {
        // With recurse, each child is checked and then its own children are searched (one level,
        // since the inner call passes false) before moving to the next sibling, so a grandchild
        // under an earlier child wins over a later direct child.
        for (Node child = element.getFirstChild(); 
             child != null; 
             child = child.getNextSibling()) 
        {
            if (child.getType() == Node.Type.ELEMENT) {
                Element childElement = (Element) child;

                if (childElement.getName() == childName) {
                    return childElement;
                } 

                if (recurse) {
                    Element subchild = findChild(childElement, childName, false);
                    if (subchild != null) {
                        return subchild;
                    }
                }
            }
        }

        return null;
    }

    private static Element createBookDivision(Name newElementName,
        EditBookDivisionDialog.Info newInfo) {
        // Only non-null values, and samePage when true, become attributes; a null title adds no
        // head.
        Element book = new Element(newElementName);

        if (newInfo.href != null) {
            book.putAttribute(HREF_ATTR, newInfo.href);
        }

        if (newInfo.title != null) {
            setTitle(book, newInfo.title);
        }

        if (newInfo.id != null) {
            book.putAttribute(Name.XML_ID, newInfo.id);
        }

        if (newInfo.lang != null) {
            book.putAttribute(Name.XML_LANG, newInfo.lang);
        }

        if (newInfo.samePage) {
            book.putAttribute(SAMEPAGE_ATTR, "true");
        }

        if (newInfo.pageName != null) {
            book.putAttribute(PAGENAME_ATTR, newInfo.pageName);
        }

        return book;
    }

    private static void setTitle(Element book, String title) {
        // A new ebook:head is inserted after ebook:headCommon, if any.

        Element insertBefore = null;
        // An existing head is reused; otherwise a new one goes before the child element at index
        // 0, or at index 1 when a headCommon is present, which puts it right after a headCommon
        // that comes first.
        Element head = findChild(book, EBOOK_HEAD_ELEM, false);

        if (head == null) {
            Element headCommon = findChild(book, HEADCOMMON_ELEM, false);
            int i = (headCommon != null) ? 1 : 0;
            insertBefore = book.getChildElement(i);
        }

        if (head == null) {
            head = new Element(EBOOK_HEAD_ELEM);
            book.insertChild(insertBefore, head);
        } 

        // A missing title is created as the head's first child element.
        Element ebookTitle = findChild(head, EBOOK_TITLE_ELEM, false);

        if (ebookTitle == null) {
            ebookTitle = new Element(EBOOK_TITLE_ELEM);
            Element child = head.getChildElement(0);
            head.insertChild(child, ebookTitle);
        }

        ebookTitle.forceText(title);
    }

    /**
     * Writes only values that differ from oldInfo, so an unchanged attribute keeps its exact text,
     * including whitespace that parseInfo trimmed away.
     */
    private static void updateBookDivision(Element book,
        EditBookDivisionDialog.Info oldInfo, EditBookDivisionDialog.Info newInfo) {
        // href attribute.

        if (!ObjectUtil.equals(oldInfo.href, newInfo.href)) {
            setAttribute(book, HREF_ATTR, newInfo.href);
        }

        // title element.

        if (!ObjectUtil.equals(oldInfo.title, newInfo.title)) {
            if (newInfo.title == null) {
                deleteTitle(book);
            } else {
                setTitle(book, newInfo.title);
            }
        }

        // xml:id, xml:lang and samePage attributes.

        if (!ObjectUtil.equals(oldInfo.id, newInfo.id)) {
            setAttribute(book, Name.XML_ID, newInfo.id);
        }

        if (!ObjectUtil.equals(oldInfo.lang, newInfo.lang)) {
            setAttribute(book, Name.XML_LANG, newInfo.lang);
        }

        if (oldInfo.samePage != newInfo.samePage) {
            // A false samePage removes the attribute rather than writing "false".
            String v = newInfo.samePage ? "true" : null;
            setAttribute(book, SAMEPAGE_ATTR, v);
        }

        // pageName attribute.

        if (!ObjectUtil.equals(oldInfo.pageName, newInfo.pageName)) {
            setAttribute(book, PAGENAME_ATTR, newInfo.pageName);
        }
    }

    private static void setAttribute(Element element, Name attributeName, 
        String attributeValue) 
    {
        // A null value means absent: the attribute is removed instead of being set.
        if (attributeValue == null) {
            element.removeAttribute(attributeName);
        } else {
            element.putAttribute(attributeName, attributeValue);
        }
    }

    private static void deleteTitle(Element book) {
        // The head is removed too when the title is its only child.

        Element ebookTitle = findChild(book, EBOOK_TITLE_ELEM, true);
        if (ebookTitle != null) {
            Tree ebookHead = ebookTitle.getParent();

            if (ebookHead.getChildCount() == 1) {
                ebookHead.getParent().removeChild(ebookHead);
            } else {
                ebookHead.removeChild(ebookTitle);
            }
        }
    }

    // MEMBERS.

    private final ArrayList<Field> fieldList = new ArrayList<Field>();

    private Element selectedElement; // whether book or book division

    /**
     * op, newElementName and href are set by prepare and read by doExecute.
     */
    private Op op;
    private Name newElementName;
    private String href;
}
