/*
 * Implements the table format command that reads and sets the background color of DocBook table
 * rows and cells, both CALS (row, entry) and HTML-style (tr, td, th). The base class drives the
 * work: checkNodeSelection and checkImplicitElement pick the target elements and report the
 * background color property. initTableFormat then fills the editor's TableFormat from the first
 * target, and applyTableFormat writes the chosen color back to every target. A color can live in a
 * bgcolor attribute, a background-color style property, or a bgcolor pseudo-attribute of dbfo or
 * dbhtml processing instructions among the element's children, and getBgcolorPI serves both the
 * read and the write path. Writing opens one document edit on the first real change, tracked
 * through a one-element boolean array.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.table.FormatTableBase;
import com.obdelio.xmleditapp.cmd.table.TableFormat;
import com.obdelio.xmleditapp.cmd.table.TableFormatEditor;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public final class SetCellColor extends FormatTableBase
{
    /**
     * Cell names of both table models, used only when no row or cell is directly under the cursor.
     */
    private static final String[] CELL_ELEMENT_LOCAL_NAMES = {
        "entry", "td", "th"
    };
    /**
     * Names of HTML-style rows and cells; any other element name is treated as CALS, which decides
     * where a color is read from and written to.
     */
    private static final String[] HTML_TABLE_ELEMENT_LOCAL_NAMES = {
        "tr", "td", "th"
    };
    /**
     * Row and cell names of both models that the element under the cursor must have to be selected
     * directly.
     */
    private static final String[] TABLE_ELEMENT_LOCAL_NAMES = {
        "row", "entry", "tr", "td", "th"
    };

    ////////////////////////////////////////////////////////////////////////////

    public SetCellColor()
    {
    }

    /**
     * Returns the background color flag only when the element under the cursor is a row or cell
     * and addSelectedElements reports success; otherwise 0 lets other passes try.
     */
    protected int checkNodeSelection(
        DocumentView view, Element currentElement, Element ancestorElement,
        List<Element> selectedElements)
    {
        ////////////////////////////////////////////////////////////////////
        // Pass #1: Examine element directly under cursor.
        ////////////////////////////////////////////////////////////////////

        if (StringList.indexOf(TABLE_ELEMENT_LOCAL_NAMES, 
                               currentElement.getLocalName()) >= 0 &&
            addSelectedElements(currentElement, ancestorElement, selectedElements,
                                TABLE_ELEMENT_LOCAL_NAMES)) {
            // 0x800: background color property.
            return 2048;
        }

        return 0;
    }

    /**
     * Fallback: when addImplicitCellElement finds an entry, td or th for the current element, that
     * cell becomes the target and the color flag is returned; otherwise 0.
     */
    protected int checkImplicitElement(
        DocumentView view, Element currentElement,
        List<Element> selectedElements)
    {
        ////////////////////////////////////////////////////////////////////
        // Pass #3: Try cell element.
        ////////////////////////////////////////////////////////////////////

        if (addImplicitCellElement(currentElement, selectedElements,
                                   CELL_ELEMENT_LOCAL_NAMES) != null) {
            return 2048;
        }

        return 0;
    }

    ////////////////////////////////////////////////////////////////////////////

    private static final Name BGCOLOR_ATTR = Name.get(Namespace.NONE, "bgcolor");

    protected void initTableFormat(
        DocumentView view, List<Element> selectedElements, TableFormat tableFormat)
    {
        // Only the first selected element is read, so with a mixed selection the editor starts
        // from that element's color, and backgroundColor is left as it was when no color is found.
        assert((tableFormat.propertySet & 0x800) != 0);
        // Extract the background color (attribute or style property or PI) of
        // the first of the selectedElements.

        getBgcolor(selectedElements.get(0), tableFormat);
    }

    /**
     * For an HTML element, its own bgcolor attribute is tried first, then its background-color
     * style property, and only a value that StyleValue.parseColor accepts ends the search;
     * otherwise, or for CALS elements, the PIs decide.
     */
    private static void getBgcolor(Element element, TableFormat tableFormat)
    {
        // Attribute and style property of an HTML table element have priority.

        boolean isCals = 
            StringList.indexOf(HTML_TABLE_ELEMENT_LOCAL_NAMES, 
                               element.getLocalName()) < 0;
        if (! isCals) {
            String bgcolor = element.getAttribute(BGCOLOR_ATTR);
            if (bgcolor == null) {
                bgcolor = getStyleProp(element, "background-color");
            }
            
            if (bgcolor != null) {
                Color c = StyleValue.parseColor(bgcolor);
                if (c != null) {
                    tableFormat.backgroundColor = c;
                    // Done.
                    return;
                }
            }
        }

        // Passing a TableFormat and no list makes getBgcolorPI stop at the first parseable color;
        // for HTML elements only dbfo PIs are consulted, since isCals is false.
        getBgcolorPI(isCals, element, tableFormat, null);
    }

    ////////////////////////////////////////////////////////////////////////////

    protected TableFormatEditor createTableFormatEditor(
        Component parent, String title, int flags)
    {
        TableFormatEditor editor = new TableFormatEditor(parent, title, flags);
        // The stock editor is used; only its help topic is specific to DocBook.
        editor.setHelpId("DBTableFormatEditor");
        return editor;
    }

    ////////////////////////////////////////////////////////////////////////////

    private final static class ParsedPI
    {
        /**
         * Non-null.
         */
        public final ProcessingInstruction pi;
        /**
         * Non-null.
         */
        public final Color bgcolor;
        /**
         * Other pseudo-attributes than bgcolor (possibly empty but non-null).
         */
        public final String[] otherAttributes;

        public ParsedPI(ProcessingInstruction pi, Color bgcolor,
                        String[] otherAttributes)
        {
            this.pi = pi;
            this.bgcolor = bgcolor;
            this.otherAttributes = otherAttributes;
        }
    }

    /**
     * Either updates tableFormat (if non-null) or fills parsedPIs if latter is 
     * non-null.
     */
    private static void getBgcolorPI(
        boolean isCals, Element element, TableFormat tableFormat, List<ParsedPI> parsedPIs)
    {
        // Scans direct children only, in document order. Pseudo-attributes come as a flat
        // name/value array, e.g. {"bgcolor","red","keep","x"} has bgcolor at index 0 and its value
        // at 1.
        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.PROCESSING_INSTRUCTION) {
                ProcessingInstruction pi = (ProcessingInstruction) child;
                String target = pi.getTarget();
                
                // dbhtml PIs count only for CALS elements; for HTML elements only dbfo is read
                // here.
                if ("dbfo".equals(target) ||
                    (isCals && "dbhtml".equals(target))) {
                    String[] pinames = pi.getPseudoAttributes();
                    if (pinames != null) {
                        for (int i = 0; i < pinames.length; i += 2) {
                            // Only the first bgcolor pair of a PI is looked at: the break below
                            // ends the scan of that PI whether or not the value parses, so an
                            // unparseable value is never collected and setBgcolorPI leaves that PI
                            // alone.
                            if ("bgcolor".equals(pinames[i])) {
                                Color c = StyleValue.parseColor(pinames[i+1]);
                                if (c != null) {
                                    // Read mode returns on the first parseable color; collect mode
                                    // keeps going so every matching PI is gathered.
                                    if (tableFormat != null) {
                                        tableFormat.backgroundColor = c;
                                        return;
                                    } else if (parsedPIs != null) {
                                        // Keeps the remaining pairs so a rewritten PI can preserve
                                        // them; for the example above they would be {"keep","x"}.
                                        String[] otherAttributes =
                                            ArrayUtil.removeAt(pinames, i, 2);
                                        parsedPIs.add(
                                            new ParsedPI(pi, c, otherAttributes));
                                    }
                                }
                                // else ignore malformed pseudo-attribute
                                break;
                            }
                        }
                    }
                }   
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    protected boolean applyTableFormat(
        DocumentView view, List<Element> selectedElements, TableFormat tableFormat)
    {
        assert((tableFormat.propertySet & 0x800) != 0);

        // One-element array used as a mutable flag shared by every setBgcolor call; setBgcolorPI
        // sets it and opens the edit on its first change, so the whole selection forms one edit
        // and endEdit runs only when the flag is set.
        boolean changed[] = new boolean[1];
        
        Document document = view.getDocument();

        for (Element element : selectedElements) {
            setBgcolor(element, tableFormat.backgroundColor, changed);
        }

        if (changed[0]) {
            document.endEdit();
        }

        // Returns whether anything was modified; reapplying the current color produces no edit.
        return changed[0];
    }
    
    /**
     * A null bgcolor clears the color: the PI path removes bgcolor pseudo-attributes, and for HTML
     * elements a null value is passed on to changeAttribute or changeStyleProp.
     */
    private static void setBgcolor(
        Element element, Color bgcolor, boolean[] changed)
    {
        boolean isCals = 
            StringList.indexOf(HTML_TABLE_ELEMENT_LOCAL_NAMES,
                               element.getLocalName()) < 0;
        
        if (! isCals) {
            String color = null;
            if (bgcolor != null) {
                color = AWTUtil.toHexString(bgcolor);
            }
                
            // Elements with no namespace take the plain bgcolor attribute; namespaced ones get a
            // background-color style property instead.
            if (element.getNamespace() == Namespace.NONE) {
                changeAttribute(element, BGCOLOR_ATTR, color, changed);
            } else {
                changeStyleProp(element, "background-color", color, changed);
            }
        }

        // PIs are updated for HTML elements too, but only dbfo ones, because isCals is false
        // there.
        setBgcolorPI(isCals, element, bgcolor, changed);
    }

    private static void setBgcolorPI(
        boolean isCals, Element element, Color bgcolor, boolean[] changed)
    {
        // Collect mode: gathers each dbfo (and, for CALS, dbhtml) child PI with a parseable
        // bgcolor, together with its other pseudo-attributes.
        List<ParsedPI> parsedPIs = new ArrayList<ParsedPI>();
        getBgcolorPI(isCals, element, null, parsedPIs);

        // These flags record whether such a PI exists at all, whatever its color, so missing ones
        // can be added afterwards; PIs whose bgcolor does not parse are not counted.
        boolean dbfo = false;
        boolean dbhtml = false;

        String[] newPseudoAttributes = null;
        // New and rewritten PIs share this pair; it stays null when clearing.
        if (bgcolor != null) {
            newPseudoAttributes = new String[] {
                "bgcolor", AWTUtil.toHexString(bgcolor)
            };
        }

        for (ParsedPI parsedPI : parsedPIs) {
            String target = parsedPI.pi.getTarget();
            if (! dbhtml) {
                dbhtml = "dbhtml".equals(target);
            }
            if (! dbfo) {
                dbfo = "dbfo".equals(target);
            }

            // PIs already holding the requested color are left untouched.
            if (! ObjectUtil.equals(parsedPI.bgcolor, bgcolor)) {
                if (! changed[0]) {
                    changed[0] = true;
                    element.getDocument().beginEdit();
                }
            
                // Clearing: a PI that still carries other pseudo-attributes is replaced by a copy
                // without bgcolor, while one holding only bgcolor is removed.
                if (bgcolor == null) {
                    // Remove the bgcolor pseudo-attribute.
                    if (parsedPI.otherAttributes.length > 0) {
                        ProcessingInstruction newPI =
                            new ProcessingInstruction(target);
                        newPI.setPseudoAttributes(parsedPI.otherAttributes);
                        element.replaceChild(parsedPI.pi, newPI);
                    } else {
                        element.removeChild(parsedPI.pi);
                    }
                    continue;
                }

                // PIs are replaced rather than edited in place; the new bgcolor pair is inserted
                // at index 0 of the kept pairs, so it comes first.
                ProcessingInstruction newPI = new ProcessingInstruction(target);
                String[] pinames = newPseudoAttributes;
                if (parsedPI.otherAttributes.length > 0) {
                    pinames = ArrayUtil.insert(
                        parsedPI.otherAttributes, 0, newPseudoAttributes);
                }
                newPI.setPseudoAttributes(pinames);
                // Replace former bgcolor pseudo-attribute.
                element.replaceChild(parsedPI.pi, newPI);
             }
        }

        // Adds missing PIs: dbfo always, dbhtml only for CALS. Each is inserted before the current
        // first child, so setting a color on an entry with no PIs yields dbhtml then dbfo, both
        // holding only the bgcolor pair.
        if (bgcolor != null) {
            if (! dbfo) {
                if (! changed[0]) {
                    changed[0] = true;
                    element.getDocument().beginEdit();
                }

                ProcessingInstruction newPI = new ProcessingInstruction("dbfo");
                newPI.setPseudoAttributes(newPseudoAttributes);
                element.insertChild(element.getFirstChild(), newPI);
            }

            if (! dbhtml && isCals) {
                if (! changed[0]) {
                    changed[0] = true;
                    element.getDocument().beginEdit();
                }

                ProcessingInstruction newPI =
                    new ProcessingInstruction("dbhtml");
                newPI.setPseudoAttributes(newPseudoAttributes);
                element.insertChild(element.getFirstChild(), newPI);
            }
        }
    }
}
