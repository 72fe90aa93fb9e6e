/*
 * Demotes DocBook sections by one level. prepare decides whether the selection can be demoted and
 * keeps the selected element in a field, which doExecute then rewrites inside one document edit
 * and one mark block. A selected section is either appended, renamed down, to an immediately
 * preceding sibling of the same name, or wrapped in a new section of its own name. A run of
 * non-section content inside a section becomes a new lower-level subsection. Renaming is done by a
 * traversal handler over the whole moved subtree.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

public final class Demote extends CommandBase {
    public Demote() {
        super(false, true);
    }

    @Override
    public boolean prepare(DocumentView view,
                           String parameter, int contextx, int contexty) {
        selected = view.getSelectedElement(false);

        boolean result = false;
        if (selected != null) {
            Element parentElement = selected.getParentElement();

            // false for document element.
            if (parentElement != null && parentElement.isEditable()) {
                boolean sectionOrSection5 = Promote.isSection(selected);
                if (sectionOrSection5 ||
                    Promote.isSection(parentElement)) {

                    if (sectionOrSection5) {
                        // A section qualifies only if its range can be deleted and its subtree
                        // holds no sect5, which has no lower level in the Demoter table.
                        if (Promote.canDeleteRange(selected, selected) &&
                            Traversal.traverse(selected, sect5Finder) == null) {

                            // An element that is not editable itself is still accepted when its
                            // local name is section.
                            if (selected.isEditable()) {
                                result = true;
                            } else {
                                result = "section".equals(selected.getLocalName());
                            }
                        }
                    } else {
                        // For non-section content inside a section, the run from the selection up
                        // to, but not including, the next section sibling must pass canReplace
                        // with a para as the replacement probe.
                        ElementEditor editor = view.getElementEditor();
                        editor.editElement(parentElement);

                        Node lastSelected = extendSelection(selected);
                        if (lastSelected == null) {
                            lastSelected = selected;
                        }

                        // The para probe is built once and cached in the field.
                        if (para == null) {
                            para = Promote.createPara(selected.getNamespace());
                        }

                        result = editor.canReplace(selected, lastSelected, para);
                    }
                }
            }
        }

        // Clearing selected on failure means doExecute relies on a successful prepare having run
        // just before it.
        if (!result) {
            selected = null;
        }

        return result;
    }

    @Override
    public CommandResult doExecute(DocumentView view,
                                   String parameter, int contextx, int contexty) {
        MarkManager markManager = view.getMarkManager();
        markManager.beginMark();
        Document document = view.getDocument();
        document.beginEdit();

        Element newSectionElement;

        if (Promote.isSection(selected)) {
            // Case one: a sibling of the same name directly before the selection receives the
            // demoted copy as its last child, e.g. the second of two adjacent sect1 elements
            // becomes a sect2 at the end of the first.
            Element precedingElement = precedingSection(selected);

            if (precedingElement != null && precedingElement.isEditable()) {
                selected.getParent().removeChild(selected);

                newSectionElement = (Element) selected.copy();
                // The demotion style follows the receiving section: if it holds any sectN element,
                // chapters and appendices become sect1, otherwise section.
                demoteSection(newSectionElement, isSectI(precedingElement));

                // Appended at end.
                precedingElement.appendChild(newSectionElement);
            } else {
                // Case two: with no usable predecessor, the selection is wrapped in a new element
                // of its own name and its copy is demoted, e.g. a sect1 becomes a sect1 containing
                // a sect2.
                newSectionElement = Promote.createSection(selected.getName());

                Element copy = (Element) selected.copy();
                demoteSection(copy, isSectI(selected));

                newSectionElement.appendChild(copy);

                selected.getParent().replaceChild(selected, newSectionElement);
            }
        } else {
            // Case three, a non-section element inside a section: a sect1 holding title, para,
            // para, sect2 with the title selected yields a new sect1 with copies of the title and
            // both paras, renamed to sect2 and put in place of the title, ahead of the existing
            // sect2.
            Element parentElement = selected.getParentElement();
            newSectionElement = Promote.createSection(parentElement.getName());

            newSectionElement.appendChild(selected.copy());

            Node lastSelected = extendSelection(selected);
            if (lastSelected != null) {
                // The following siblings up to lastSelected are moved as copies; the next sibling
                // is read before removeChild so the walk does not depend on the removed node's
                // links.
                for (Node node = selected.getNextSibling();
                     node != null; ) {

                    Node sibling = node.getNextSibling();

                    parentElement.removeChild(node);
                    newSectionElement.appendChild(node.copy());

                    if (node == lastSelected) {
                        break;
                    }
                    node = sibling;
                }
            }

            demoteSection(newSectionElement, isSectI(parentElement));

            parentElement.replaceChild(selected, newSectionElement);
        }

        document.endEdit();

        view.describeUndo(Msg.msg("demote"));
        // The selection marks are reset so that only the new section is selected and the caret
        // goes inside it.
        markManager.remove("MARK");
        markManager.remove("SELECTED2");
        markManager.set("SELECTED", newSectionElement);
        view.moveDotInto(newSectionElement);
        markManager.endMark();
        selected = null;
        return CommandResult.DONE;
    }

    /**
     * Element chosen by prepare, then used and cleared by doExecute.
     */
    private Element selected;
    /**
     * Cached para, only ever passed to canReplace as a probe.
     */
    private Element para;

    private static class Sect5Finder extends Traversal.HandlerBase {
        public Sect5Finder() {
        }

        @Override
        public Object enterElement(Element element) {
            return "sect5".equals(element.getLocalName()) ? element : null;
        }
    }

    private static final Sect5Finder sect5Finder =
        new Sect5Finder();

    /**
     * Only the nearest preceding element sibling is considered: non-element nodes are skipped, and
     * a differently named element ends the search with null. Names are compared by identity.
     */
    private static final Element precedingSection(Element element) {
        for (Node sibling = element.getPreviousSibling();
             sibling != null; sibling = sibling.getPreviousSibling()) {

            if (sibling.getType() == Node.Type.ELEMENT) {
                Element candid = (Element) sibling;
                if (element.getName() == candid.getName()) {
                    return candid;
                } else {
                    break;
                }
            }
        }

        return null;
    }

    private static final String[] sectINames = {
        "sect1", "sect2", "sect3", "sect4", "sect5"
    };

    private static final class SectIFinder extends Traversal.HandlerBase {
        public SectIFinder() {
        }

        @Override
        public Object enterElement(Element element) {
            String lname = element.getLocalName();
            return StringList.contains(sectINames, lname) ? element : null;
        }
    }

    private static final SectIFinder SECTIFINDER_INSTANCE =
        new SectIFinder();

    /**
     * True when the element or a descendant is one of sect1 to sect5, which makes chapters and
     * appendices demote to sect1 instead of section.
     */
    private static final boolean isSectI(Element element) {
        return Traversal.traverse(element, SECTIFINDER_INSTANCE) != null;
    }

    /**
     * Renames elements of a subtree one level down. Chapter and appendix become sect1 or section
     * depending on sectI, sect1 to sect4 shift to the next number, each info element follows its
     * section, and anything else, including section and sect5, keeps its name. With sectI set, a
     * chapter holding sect1 becomes a sect1 holding sect2.
     */
    private static final class Demoter extends Traversal.HandlerBase {
        public final boolean sectI;

        public Demoter(boolean sectI) {
            this.sectI = sectI;
        }

        @Override
        public Object enterElement(Element element) {
            String newName = null;
            Name name = element.getName();
            String lname = name.localPart;

            if ("chapter".equals(lname)) {
                newName = sectI ? "sect1" : "section";
            } else if ("chapterinfo".equals(lname)) {
                newName = sectI ? "sect1info" : "sectioninfo";
            } else if ("appendix".equals(lname)) {
                newName = sectI ? "sect1" : "section";
            } else if ("appendixinfo".equals(lname)) {
                newName = sectI ? "sect1info" : "sectioninfo";
            } else if ("sect1".equals(lname)) {
                newName = "sect2";
            } else if ("sect1info".equals(lname)) {
                newName = "sect2info";
            } else if ("sect2".equals(lname)) {
                newName = "sect3";
            } else if ("sect2info".equals(lname)) {
                newName = "sect3info";
            } else if ("sect3".equals(lname)) {
                newName = "sect4";
            } else if ("sect3info".equals(lname)) {
                newName = "sect4info";
            } else if ("sect4".equals(lname)) {
                newName = "sect5";
            } else if ("sect4info".equals(lname)) {
                newName = "sect5info";
            }

            if (newName != null) {
                Name newName2 = Name.get(name.namespace, newName);
                // setName is skipped when the name from Name.get is the same object as the current
                // one.
                if (newName2 != name) {
                    element.setName(newName2);
                }
            }

            return null;
        }
    }

    private static final Demoter DEMOTER_INSTANCE =
        new Demoter(false);
    private static final Demoter DEMOTER_SECTI_INSTANCE =
        new Demoter(true);

    private static final void demoteSection(Element element, boolean sectI) {
        Traversal.traverse(element,
                           sectI ? DEMOTER_SECTI_INSTANCE : DEMOTER_INSTANCE);
    }

    /**
     * Returns the last following sibling before the first section sibling, text and other nodes
     * included, or null when a section or nothing comes directly after first.
     */
    private static final Node extendSelection(Node first) {
        Node lastSelected = null;
        for (Node node = first.getNextSibling(); node != null; ) {
            if (node.getType() == Node.Type.ELEMENT &&
                Promote.isSection((Element) node)) {

                break;
            } else {
                lastSelected = node;
            }

            node = node.getNextSibling();
        }

        return lastSelected;
    }
}
