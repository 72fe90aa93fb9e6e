/*
 * Implements an editor command that either inserts a new topicref-class element before, into or
 * after the selected one, or edits the selected one's href, navtitle and locktitle. prepare parses
 * the command argument into an operation, an element name and an optional href, checks the
 * selected element's class attribute, points the view's ElementEditor at the element to change and
 * asks whether the change is allowed. doExecute relies on the fields and editor state left by
 * prepare, so prepare must succeed first. It then shows EditTopicrefDialog and applies the result
 * inside a MarkManager mark. For edits, editTopicref and the navtitle helpers change attributes or
 * topicmeta/navtitle children and report which kinds changed, so the view can be rebuilt when
 * children changed.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.Allow;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditext.dita.EditTopicrefDialog.Info;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public final class InsertOrEditTopicref extends CommandBase
    implements Constants {
    /**
     * Scratch list that ElementEditor.canInsert fills with the fields allowed at a position;
     * canInsert clears it after every use.
     */
    private final ArrayList<Field> fieldList = new ArrayList<Field>();
    /**
     * Selected element captured by prepare; set back to null whenever prepare refuses, the dialog
     * is canceled, or doExecute finishes.
     */
    private Element topicref;
    private Op op;
    /**
     * Only set for the three insert operations, by parseNewElementName.
     */
    private Name newElementName;
    /**
     * Optional trailing text of the command argument; it may be null or blank and is only trimmed
     * and checked as a URL in doExecute.
     */
    private String href;

    private enum Op {
        INSERT_BEFORE,
        INSERT_INTO,
        INSERT_AFTER,
        EDIT
    }

    public InsertOrEditTopicref() {
        super(false, true);
    }

    public boolean prepare(DocumentView docView, String commandArg,
        int x, int y) {
        topicref = docView.getSelectedElement(false);
        if (topicref == null)
            return false;

        // The class attribute must contain "map/topicref", but elements whose class also contains
        // the bookmap frontmatter, backmatter or booklists tokens are rejected.
        String value = DocumentTypeUtil.getElementAttribute(topicref, CLASS_NAME, null);
        if (value == null ||
            value.indexOf("map/topicref") < 0 ||
            value.indexOf("bookmap/frontmatter") >= 0 ||
            value.indexOf("bookmap/backmatter") >= 0 ||
            value.indexOf("bookmap/booklists") >= 0) {
            topicref = null;
            return false;
        }

        op = null;
        newElementName = null;
        href = null;
        // Accepted argument forms: "insertBefore NAME [HREF]", "insertInto NAME [HREF]",
        // "insertAfter NAME [HREF]" and "edit [HREF]"; a null argument means "edit". Example:
        // "insertAfter topicref a.dita" gives op INSERT_AFTER, substring(11) is "topicref a.dita",
        // so the name is topicref and href is "a.dita".
        String s = commandArg;

        if (s == null) {
            s = "edit";
        }

        // The substring offsets 12, 10, 11 and 4 are the lengths of the matched keywords.
        if (s.startsWith("insertBefore")) {
            op = Op.INSERT_BEFORE;
            s = parseNewElementName(s.substring(12).trim());
        } else if (s.startsWith("insertInto")) {
            op = Op.INSERT_INTO;
            s = parseNewElementName(s.substring(10).trim());
        } else if (s.startsWith("insertAfter")) {
            op = Op.INSERT_AFTER;
            s = parseNewElementName(s.substring(11).trim());
        } else if (s.startsWith("edit")) {
            op = Op.EDIT;
            s = s.substring(4).trim();
        }

        // An unknown keyword leaves op null, and an insert whose name could not be parsed leaves
        // newElementName null; both refuse the command.
        if (op == null || (op != Op.EDIT && newElementName == null)) {
            topicref = null;
            return false;
        }

        // For inserts s is what parseNewElementName returned (null when no space followed the
        // name); for edit it is the trimmed rest, possibly empty.
        href = s;

        Element target = null;

        // A sibling insertion changes the parent's content, so the parent is edited; into and edit
        // change the topicref itself.
        switch (op) {
        case INSERT_BEFORE:
        case INSERT_AFTER:
            target = topicref.getParentElement();
            break;
        case INSERT_INTO:
        case EDIT:
            target = topicref;
            break;
        }

        // A topicref without a parent element cannot take siblings.
        if (target == null) {
            topicref = null;
            return false;
        }

        ElementEditor elementEditor = docView.getElementEditor();
        // The editor stays pointed at target after prepare returns; doExecute reads it back with
        // getEditedElement.
        elementEditor.editElement(target);

        boolean allow = false;

        switch (op) {
        case INSERT_BEFORE:
            allow = canInsert(elementEditor, topicref, newElementName);
            break;
        case INSERT_AFTER:
            // When topicref is last, getNextSibling returns null, the same position argument
            // INSERT_INTO uses.
            allow = canInsert(elementEditor,
                              topicref.getNextSibling(), newElementName);
            break;
        case INSERT_INTO:
            allow = canInsert(elementEditor, null, newElementName);
            break;
        case EDIT:
            allow = elementEditor.canEditElement();
            break;
        }

        if (!allow)
            topicref = null;

        return allow;
    }

    // Return href.
    private String parseNewElementName(String s) {
        String candidate;
        String href;

        int i = s.indexOf(' ');

        if (i < 0) {
            candidate = s;
            href = null;
        } else {
            candidate = s.substring(0, i);
            href = s.substring(i + 1);
        }

        newElementName = Name.fromString(candidate);
        return href;
    }

    /**
     * Allowed only when the editor does not answer Allow.NO for the position and newElementName is
     * among the fields it lists for that position.
     */
    private boolean canInsert(ElementEditor elementEditor, Node before,
        Name newElementName) {
        boolean allow = false;
            
        if (elementEditor.canInsert(before, fieldList) != Allow.NO) {
            for(Field f : fieldList) {
                if (f.getFieldName() == newElementName) {
                    allow = true;
                    break;
                }
            }
        }

        // Cleared so the next call does not see fields left over from this one.
        fieldList.clear();
        return allow;
    }

    public CommandResult doExecute(DocumentView docView, String commandArg,
        int x, int y) {
        Component parent = docView.getDialogParent();
        if (parent == null)
            return CommandResult.STOPPED;

        // A blank href is treated the same as no href.
        if (href != null) {
            href = href.trim();
            if (href.length() == 0)
                href = null;
        }

        if (href != null) {
            // Discard an href which cannot be parsed as a URL.
            URL base = docView.getDocument().getSourceURL();

            try {
                URLUtil.createURL(base, href);
            } catch (MalformedURLException e) {
                href = null;
            }
        }

        // editedElement is the target chosen by prepare: the parent for before/after, topicref for
        // into/edit.
        ElementEditor elementEditor = docView.getElementEditor();
        Element editedElement = elementEditor.getEditedElement();
        String title;
        Info old;
        Info current;
        boolean canChangeHref;
        Boolean lockTitle;
        boolean lockable;

        if (op == Op.EDIT) {
            title = Msg.msg("IOET.edit",
                            topicref.getName().format(false, topicref));

            old = Info.fromTopicref(topicref);
            current = old;

            // A new target starts with no navtitle, as when one is chosen in the dialog, and
            // keeps locktitle.
            if (href != null) {
                current = new Info();
                current.topicrefName = topicref.getName();
                current.href = href;
                current.locktitle = old.locktitle;
            }

            // In EDIT the editor still points at topicref, so these queries describe the element
            // being edited.
            canChangeHref = elementEditor.isAttribute(HREF_NAME);

            // lockTitle has three states: null when locktitle is not an attribute of the element,
            // FALSE when "no" may be put so the user can toggle it, TRUE when it may not. Only
            // FALSE lets editTopicref change locktitle.
            if (elementEditor.isAttribute(LOCKTITLE_NAME)) {
                lockTitle = (elementEditor.canPutAttribute(LOCKTITLE_NAME, "no")?
                             Boolean.FALSE : Boolean.TRUE);
            } else {
                lockTitle = null;
            }

            // lockable tells editTopicref whether a navtitle attribute may hold the title when no
            // navtitle element exists.
            lockable = elementEditor.isAttribute(NAVTITLE_NAME);
        } else {
            title = Msg.msg("IOET.insert",
                            newElementName.format(false, editedElement));

            old = null;
            current = new Info();
            current.topicrefName = newElementName;
            current.href = href;

            // The new element does not exist yet, so the attribute questions are asked of the
            // selected topicref; the previous edited element is restored right after so the
            // insertion below targets prepare's element.
            elementEditor.setEditedElement(topicref);

            canChangeHref = elementEditor.isAttribute(HREF_NAME);

            if (elementEditor.isAttribute(LOCKTITLE_NAME)) {
                lockTitle = (elementEditor.canPutAttribute(LOCKTITLE_NAME, "no")?
                             Boolean.FALSE : Boolean.TRUE);
            } else {
                lockTitle = null;
            }

            lockable = elementEditor.isAttribute(NAVTITLE_NAME);

            elementEditor.setEditedElement(editedElement);
        }

        EditTopicrefDialog dialog = new EditTopicrefDialog(parent, title);
        Info updated = dialog.editTopicref(current, canChangeHref, lockTitle, docView);
        // A null result means the dialog was canceled; an edit that returns the unchanged Info is
        // handled the same way.
        if (updated == null || (op == Op.EDIT && updated.equals(old))) {
            topicref = null;
            return CommandResult.CANCELED;
        }

        MarkManager markManager = docView.getMarkManager();
        // beginMark and endMark bracket the mark changes made below, on both the success and the
        // failure path.
        markManager.beginMark();
        boolean modifiedDescendants = false;
        Element newElement = null;

        switch (op) {
        case INSERT_BEFORE:
            // The check is repeated with the fully built element, because its attributes and
            // children, not just its name, must fit; a refusal yields FAILED.
            newElement = updated.toTopicref(lockable, lockTitle);
            if (!elementEditor.canInsert(topicref, newElement))
                newElement = null;
            else
                elementEditor.insert(topicref, newElement);

            break;
        case INSERT_AFTER:
            newElement = updated.toTopicref(lockable, lockTitle);
            if (!elementEditor.canInsert(topicref.getNextSibling(), newElement))
                newElement = null;
            else
                elementEditor.insert(topicref.getNextSibling(), newElement);

            break;
        case INSERT_INTO:
            newElement = updated.toTopicref(lockable, lockTitle);
            if (!elementEditor.canInsert((Node) null, newElement))
                newElement = null;
            else
                elementEditor.insert((Node) null, newElement);

            break;
        case EDIT:
            // editTopicref returns a bit mask; 0 means no change was applied, which ends as
            // FAILED.
            int choice_ = editTopicref(topicref, old, updated, lockable, lockTitle,
                                       elementEditor);

            if (choice_ != 0) {
                newElement = topicref;
                modifiedDescendants = (choice_ & MODIFIED_DESCENDANTS) != 0;
            }

            break;
        }

        // Cleared so a later run cannot act on this element without a fresh prepare.
        topicref = null;
        CommandResult result;

        if (newElement == null) {
            result = CommandResult.FAILED;
        } else {
            docView.describeUndo(title);
            // The marks MARK and SELECTED2 are dropped and the inserted or edited element becomes
            // the selection.
            markManager.remove("MARK");
            markManager.remove("SELECTED2");
            markManager.set("SELECTED", newElement);

            result = CommandResult.DONE;
        }

        markManager.endMark();

        if (modifiedDescendants) {
            // The navtitle child elements were changed: rebuild the view of
            // the edited topicref.
            docView.rebuildView(newElement);
        }

        return result;
    }

    /**
     * Bits of the mask returned by editTopicref. Example: a changed href plus a replaced navtitle
     * element gives 1 | 2 = 3.
     */
    private static final int MODIFIED_ATTRIBUTES = 1;
    private static final int MODIFIED_DESCENDANTS = 2;

    /**
     * Applies only the fields that differ between oldInfo and info, inside doc.beginEdit/endEdit,
     * and returns which kinds of change succeeded. On entry the editor must point at topicref, as
     * prepare leaves it for EDIT, because the href changes use it directly. The navtitle helpers
     * move the editor to topicmeta or its parent, which is why it is pointed back at topicref
     * before the locktitle step.
     */
    private static int editTopicref(Element topicref,
        Info oldInfo, Info info,
        boolean lockable, Boolean lockTitle,
        ElementEditor elementEditor) {
        int modifications = 0;
        Document doc = topicref.getDocument();
        doc.beginEdit();

        // A null new href removes the attribute, but only if it is present and removable; a
        // refused put or remove leaves the mask unchanged.
        if (!ObjectUtil.equals(info.href, oldInfo.href)) {
            if (info.href == null) {
                if (topicref.hasAttribute(HREF_NAME) &&
                    elementEditor.canRemoveAttribute(HREF_NAME)) {
                    elementEditor.removeAttribute(HREF_NAME);
                    modifications |= MODIFIED_ATTRIBUTES;
                }
            } else {
                if (elementEditor.canPutAttribute(HREF_NAME, info.href)) {
                    elementEditor.putAttribute(HREF_NAME, info.href);
                    modifications |= MODIFIED_ATTRIBUTES;
                }
            }
        }

        if (!ObjectUtil.equals(info.navtitle, oldInfo.navtitle)) {
            elementEditor.setEditedElement(topicref);

            // Without a navtitle attribute the title can only live in a topicmeta/navtitle child
            // element.
            if (!lockable) {
                if (info.navtitle == null) {
                    Element e = DITAHelp.getNavtitleElement(topicref);
                    if (e != null && removeNavtitleElement(e, elementEditor))
                        modifications |= MODIFIED_DESCENDANTS;

                } else {
                    if (putNavtitleElement(info.navtitle, topicref, elementEditor))
                        modifications |= MODIFIED_DESCENDANTS;
                }
            } else {
                // When a navtitle attribute is allowed, an existing navtitle element is still
                // preferred; the attribute is used only when there is no such element.
                Element e = DITAHelp.getNavtitleElement(topicref);
                if (e != null) {
                    if (info.navtitle == null) {
                        if (removeNavtitleElement(e, elementEditor))
                            modifications |= MODIFIED_DESCENDANTS;
                    } else {
                        if (replaceNavtitleElement(e, info.navtitle, elementEditor))
                            modifications |= MODIFIED_DESCENDANTS;
                    }
                } else {
                    if (info.navtitle == null) {
                        if (topicref.hasAttribute(NAVTITLE_NAME) &&
                            elementEditor.canRemoveAttribute(NAVTITLE_NAME)) {
                            elementEditor.removeAttribute(NAVTITLE_NAME);
                            modifications |= MODIFIED_ATTRIBUTES;
                        }
                    } else {
                        if (elementEditor.canPutAttribute(NAVTITLE_NAME, info.navtitle)) {
                            elementEditor.putAttribute(NAVTITLE_NAME, info.navtitle);
                            modifications |= MODIFIED_ATTRIBUTES;
                        }
                    }
                }
            }
        }

        // Skipped unless locktitle is an attribute that may be set to "no", matching lockTitle
        // FALSE from doExecute.
        if (lockTitle == Boolean.FALSE &&
            info.locktitle != oldInfo.locktitle) {
            elementEditor.setEditedElement(topicref);
            if (info.locktitle) {
                // Locking writes "yes"; unlocking removes the attribute instead of writing "no".
                if (elementEditor.canPutAttribute(LOCKTITLE_NAME, "yes")) {
                    elementEditor.putAttribute(LOCKTITLE_NAME, "yes");
                    modifications |= MODIFIED_ATTRIBUTES;
                }
            } else {
                if (topicref.hasAttribute(LOCKTITLE_NAME) &&
                    elementEditor.canRemoveAttribute(LOCKTITLE_NAME)) {
                    elementEditor.removeAttribute(LOCKTITLE_NAME);
                    modifications |= MODIFIED_ATTRIBUTES;
                }
            }
        }

        doc.endEdit();
        return modifications;
    }

    /**
     * Deletes the navtitle element and, if that leaves its topicmeta parent with no children and
     * no attributes, deletes the topicmeta too. Returns true when the navtitle was deleted, even
     * if topicmeta stays. The editor is left pointing at topicmeta or at its parent.
     */
    private static boolean removeNavtitleElement(Element navtitle,
        ElementEditor elementEditor) {
        Element topicmeta = navtitle.getParentElement();
        // Navtitle elements found through DITAHelp are expected to sit inside a topicmeta parent.
        assert(topicmeta != null);

        elementEditor.setEditedElement(topicmeta);
        boolean deleted = false;

        if (elementEditor.canDelete(navtitle, navtitle)) {
            elementEditor.delete(navtitle, navtitle);
            deleted = true;
        }

        if (deleted && topicmeta.getChildCount() == 0 &&
            topicmeta.getAttributeCount() == 0) {
            // <topicmeta> is useless now.
            elementEditor.setEditedElement(topicmeta.getParentElement());
            if (elementEditor.canDelete(topicmeta, topicmeta)) {
                elementEditor.delete(topicmeta, topicmeta);
            }
        }

        return deleted;
    }

    /**
     * Replaces an existing navtitle element; otherwise it creates topicmeta as the first child of
     * topicref when missing, then inserts a navtitle holding the text as the first child of
     * topicmeta. Returns true if anything was inserted, which may be only the topicmeta.
     */
    private static boolean putNavtitleElement(String navtitle, Element topicref,
        ElementEditor elementEditor) {
        Element topicmeta;
        boolean modified = false;

        Element oldNavtitle = DITAHelp.getNavtitleElement(topicref);
        if (oldNavtitle != null)
            return replaceNavtitleElement(oldNavtitle, navtitle, elementEditor);

        topicmeta = DITAHelp.getTopicmetaElement(topicref);

        if (topicmeta == null) {
            topicmeta = new Element(TOPICMETA_NAME);

            elementEditor.setEditedElement(topicref);
            Node before = topicref.getFirstChild();
            if (elementEditor.canInsert(before, topicmeta)) {
                elementEditor.insert(before, topicmeta);
                modified = true;
            } else {
                topicmeta = null;
            }
        }

        if (topicmeta != null) {
            Element element = new Element(NAVTITLE_NAME);
            element.appendChild(new Text(navtitle));

            elementEditor.setEditedElement(topicmeta);
            Node before = topicmeta.getFirstChild();
            if (elementEditor.canInsert(before, element)) {
                elementEditor.insert(before, element);
                modified = true;
            }
        }

        return modified;
    }

    /**
     * Builds a navtitle that holds only the new text plus copies of the old element's attributes,
     * so any child markup of the old navtitle is dropped. Returns whether the editor allowed the
     * replacement.
     */
    private static boolean replaceNavtitleElement(Element oldNavtitle,
        String navtitle,
        ElementEditor elementEditor) {
        Element newNavtitle = new Element(NAVTITLE_NAME);
        newNavtitle.appendChild(new Text(navtitle));

        // Copy existing attributes.
        for(Iterator it = oldNavtitle.getAttributes(); it.hasNext(); ) {
            Attribute a = (Attribute) it.next();
            newNavtitle.putAttribute(a.name, a.value);
        }

        Element topicmeta = oldNavtitle.getParentElement();
        assert(topicmeta != null);
        elementEditor.setEditedElement(topicmeta);
        boolean replaced = false;

        if (elementEditor.canReplace(oldNavtitle, oldNavtitle, newNavtitle)) {
            elementEditor.replace(oldNavtitle, oldNavtitle, newNavtitle);
            replaced = true;
        }

        return replaced;
    }
}
