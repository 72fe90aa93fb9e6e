/*
 * Toggles a style element around the current selection. prepare parses the parameter into a
 * TextStyle, has the reused SelectionInfo find the selection and the nearest enclosing element of
 * that style, and runs execute as a dry run that changes nothing. doExecute reads the textStyle
 * and selectionInfo fields that prepare filled in, so prepare must run first. execute unwraps the
 * enclosing styled element if there is one. Otherwise it builds a wrapper and swaps the selected
 * sibling range for it, splitting the text at the ends of a text selection.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

/**
 * Toggles a text style, that is, an element such as <tt>b</tt> or
 * <tt>emphasis[@role='bold']</tt>: if the selection is inside such an 
 * element, this element is replaced by its content; otherwise the selected
 * text (or the selected nodes) is wrapped in a new such element. The 
 * parameter is a {@link TextStyle}.
 */
public class ToggleTextStyle extends CommandBase
{
    /**
     * An element name and optionally attribute values that the element 
     * has (or, for negations, does not have). Text form:
     * <tt>name[@attribute='value'][@attribute!='value']</tt>, names having
     * the form <tt>local</tt> or <tt>{uri}local</tt>. Text styles sort by
     * their text form.
     */
    public static final class TextStyle implements Comparable<TextStyle>
    {
        /**
         * matches compares this with the element's name by identity (==), not by equals.
         */
        public Name elementName;
        /** Possibly null. */
        public Name[] attributeNames;
        /**
         * Parallel to attributeNames: the value each attribute test compares against.
         */
        public String[] attributeValues;
        /**
         * Parallel to attributeNames: true means the element must not have that value, so
         * createElement skips that attribute.
         */
        public boolean[] attributeNegations;

        /**
         * Returns the text style, or null if text cannot be parsed.
         */
        public static TextStyle fromString(String text)
        {
            text = text.trim();
            // The search for '[' starts after the closing '}' of a {uri} prefix, so a bracket
            // inside the namespace part is not taken as a test. If there is no '}', indexOf gives
            // -1, so the search starts at 0.
            int pos = text.indexOf('[', text.startsWith("{") ? text.indexOf('}') + 1 : 0);
            String name = (pos < 0) ? text : text.substring(0, pos);

            TextStyle style = new TextStyle();
            style.elementName = Name.fromString(name.trim());
            if (style.elementName == null) {
                return null;
            }

            ArrayList<Name> names = new ArrayList<Name>();
            ArrayList<String> values = new ArrayList<String>();
            ArrayList<Boolean> negations = new ArrayList<Boolean>();
            // pos is -1 when there are no tests. Each pass reads one test and moves pos past its
            // "']", so tests must follow each other with nothing in between.
            while (pos >= 0 && pos < text.length()) {
                // The value ends at the first "']", so a value can never contain that pair.
                int end = text.indexOf("']", pos);
                if (!text.startsWith("[@", pos) || end < 0) {
                    return null;
                }
                String test = text.substring(pos + 2, end);
                int quote = test.indexOf('\'');
                // Rejects a test with no quote, or with a quote at its very start, which would
                // leave no attribute name.
                if (quote < 1) {
                    return null;
                }
                // Example: "emphasis[@role='bold']" gives test "role='bold" with quote 5;
                // charAt(4) is '=' and charAt(3) is 'e', so this is not a negation. The name is
                // "role" and the value is "bold". With "role!='x", charAt(4) is '!', so it is a
                // negation named "role".
                boolean negation = test.charAt(quote - 1) == '=' && 
                    quote >= 2 && test.charAt(quote - 2) == '!';
                String attrName = test.substring(0, quote - (negation ? 2 : 1));
                Name attr = Name.fromString(attrName.trim());
                // Rejects forms where the quote does not directly follow '=' or "!=", such as
                // "[@role'x']".
                if (attr == null || test.charAt(quote - 1) != '=') {
                    return null;
                }
                names.add(attr);
                values.add(test.substring(quote + 1));
                negations.add(negation);
                pos = end + 2;
            }

            // attributeNames stays null when there are no tests, which is what matches,
            // createElement and toString check for.
            if (!names.isEmpty()) {
                int n = names.size();
                style.attributeNames = names.toArray(new Name[n]);
                style.attributeValues = values.toArray(new String[n]);
                style.attributeNegations = new boolean[n];
                for (int i = 0; i < n; ++i) {
                    style.attributeNegations[i] = negations.get(i);
                }
            }
            return style;
        }

        public String toString()
        {
            // Produces the same syntax that fromString reads, so a parsed style prints back in
            // normal form.
            StringBuilder b = new StringBuilder(elementName.toString());
            if (attributeNames != null) {
                for (int i = 0; i < attributeNames.length; ++i) {
                    b.append("[@").append(attributeNames[i].toString());
                    b.append(attributeNegations[i] ? "!='" : "='");
                    b.append(attributeValues[i]).append("']");
                }
            }
            return b.toString();
        }

        public int compareTo(TextStyle other)
        {
            // Ordering by the text form keeps the sort consistent with toString.
            return toString().compareTo(other.toString());
        }

        /**
         * Returns true if element has this style.
         */
        public boolean matches(Element element)
        {
            if (element.getName() != elementName) {
                return false;
            }
            if (attributeNames != null) {
                for (int i = 0; i < attributeNames.length; ++i) {
                    // If getAttribute gives null for a missing attribute, String.equals returns
                    // false, so a missing attribute counts as not equal.
                    boolean equal = 
                        attributeValues[i].equals(element.getAttribute(attributeNames[i]));
                    // A plain test fails when the values differ. A negated test fails when they
                    // are equal.
                    if (equal == attributeNegations[i]) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Returns a new empty element having this style.
         */
        public Element createElement()
        {
            Element element = new Element(elementName);
            if (attributeNames != null) {
                for (int i = 0; i < attributeNames.length; ++i) {
                    // Negated tests add no attribute; the new element only leaves out the
                    // forbidden values.
                    if (!attributeNegations[i]) {
                        element.putAttribute(attributeNames[i], attributeValues[i]);
                    }
                }
            }
            return element;
        }
    }

    /**
     * The selection of a view and the nearest element containing it which
     * has one of the styles looked up.
     */
    public static final class SelectionInfo
    {
        /** The nearest element having one of the styles; null if none. */
        public Element targetElement;
        /** The style of targetElement; null if none. */
        public TextStyle targetStyle;

        /** Text selection: start and end (in document order); else null. */
        public TextNode startText;
        /**
         * Character offset into startText where the selection begins.
         */
        public int startOffset;
        public TextNode endText;
        /**
         * Exclusive end offset into endText, used as a substring bound.
         */
        public int endOffset;
        /** Node selection: first and last selected nodes; else null. */
        public Node firstNode;
        public Node lastNode;

        public void clear()
        {
            targetElement = null;
            targetStyle = null;
            startText = endText = null;
            startOffset = endOffset = 0;
            firstNode = lastNode = null;
        }

        /**
         * Looks up the selection managed by marks and the nearest enclosing
         * element having one of textStyles. Returns false if there is no
         * selection (no node selection and no caret).
         */
        public boolean lookup(MarkManager marks, TextStyle[] textStyles)
        {
            clear();

            Node context;
            NodeMark selected = marks.getSelected();
            if (selected != null) {
                firstNode = selected.getNode();
                NodeMark selected2 = marks.getSelected2();
                lastNode = (selected2 != null) ? selected2.getNode() : firstNode;
                context = firstNode;
            } else {
                TextLocation dot = marks.getDot();
                if (dot == null) {
                    return false;
                }
                TextLocation mark = marks.getMark();
                if (mark == null) {
                    mark = dot;
                }
                // Puts start before end. For two different text nodes it uses document order
                // through isAfter; within one node it compares offsets. With no mark, both ends
                // are the caret and the offsets are equal, so the first branch is taken.
                if (mark.getTextNode() != dot.getTextNode() ? dot.isAfter(mark) :
                    dot.getOffset() >= mark.getOffset()) {
                    startText = mark.getTextNode();
                    startOffset = mark.getOffset();
                    endText = dot.getTextNode();
                    endOffset = dot.getOffset();
                } else {
                    startText = dot.getTextNode();
                    startOffset = dot.getOffset();
                    endText = mark.getTextNode();
                    endOffset = mark.getOffset();
                }
                context = startText;
            }

            // With a node selection, the selected element itself is checked first, so a selected
            // styled element can be the target.
            for (Element e = (context instanceof Element) ? (Element) context :
                     context.getParentElement();
                 e != null; e = e.getParentElement()) {
                for (TextStyle style : textStyles) {
                    if (style != null && style.matches(e)) {
                        targetElement = e;
                        targetStyle = style;
                        return true;
                    }
                }
            }
            // Still true when no ancestor matches; targetElement stays null and execute then wraps
            // instead of unwrapping.
            return true;
        }
    }

    /**
     * Reused across invocations; lookup clears it each time.
     */
    private final SelectionInfo selectionInfo = new SelectionInfo();
    /**
     * Set by prepare and read by doExecute.
     */
    private TextStyle textStyle;

    public ToggleTextStyle()
    {
        super(false, true);
    }

    /**
     * Returns label without its mnemonic marker.
     */
    public static String getLabel(String label)
    {
        return DialogUtil.buttonLabel(label);
    }

    public boolean prepare(DocumentView view, String parameter, int x, int y)
    {
        // The parameter is parsed on each prepare; an unparsable or missing parameter disables the
        // command.
        textStyle = (parameter == null) ? null : TextStyle.fromString(parameter);
        // Only this one style is looked up, so targetStyle, if set, is this very object.
        if (textStyle == null || view.getMarkManager() == null ||
            !selectionInfo.lookup(view.getMarkManager(), 
                                  new TextStyle[] { textStyle })) {
            return false;
        }
        // Dry run with checkOnly true: the command is offered only if the edit would pass the
        // checks in execute.
        return CommandResult.isDone(execute(true, view, textStyle, selectionInfo));
    }

    public CommandResult doExecute(DocumentView view, String parameter, 
                                   int x, int y)
    {
        return execute(false, view, textStyle, selectionInfo);
    }

    /**
     * Toggles textStyle on the selection described by info (see 
     * {@link SelectionInfo#lookup}). If checkOnly is true, returns 
     * CommandResult.DONE if this is possible, without doing it.
     */
    public static CommandResult execute(boolean checkOnly, DocumentView view,
                                        TextStyle textStyle, SelectionInfo info)
    {
        // An identity comparison: it holds only when lookup was given this same TextStyle object.
        if (info.targetElement != null && info.targetStyle == textStyle) {
            return unwrap(checkOnly, view, textStyle, info.targetElement);
        }

        Element parent;
        Node first, last;
        Node[] replacement;
        Element wrapper = textStyle.createElement();

        // Node selection: the wrapper alone replaces the range; the selected nodes are copied into
        // it later.
        if (info.firstNode != null) {
            first = info.firstNode;
            last = info.lastNode;
            parent = first.getParentElement();
            if (parent == null || last.getParentElement() != parent) {
                return CommandResult.FAILED;
            }
            replacement = new Node[] { wrapper };
        } else {
            // A bare caret (same node, same offset) has nothing to wrap.
            if (info.startText == null || 
                (info.startText == info.endText && info.startOffset == info.endOffset)) {
                return CommandResult.FAILED;
            }
            first = info.startText;
            last = info.endText;
            parent = first.getParentElement();
            // Both ends must be sibling Text nodes under one parent; a selection spanning several
            // parents fails.
            if (parent == null || last.getParentElement() != parent ||
                !(first instanceof Text) || !(last instanceof Text)) {
                return CommandResult.FAILED;
            }

            String firstText = ((Text) first).getText();
            String lastText = ((Text) last).getText();
            // Example: in "hello world" with offsets 6 to 11, the wrapper gets "world", the
            // replacement is "hello " plus the wrapper, and there is no tail because 11 equals the
            // length.
            if (first == last) {
                wrapper.appendChild(new Text(
                    firstText.substring(info.startOffset, info.endOffset)));
            } else {
                // The rest of the wrapper's content (whole middle siblings and the head of the
                // last text) is added at the edit step, after the checks.
                wrapper.appendChild(new Text(firstText.substring(info.startOffset)));
            }

            ArrayList<Node> nodes = new ArrayList<Node>();
            // Empty head and tail remainders are left out, not added as empty Text nodes.
            if (info.startOffset > 0) {
                nodes.add(new Text(firstText.substring(0, info.startOffset)));
            }
            nodes.add(wrapper);
            if (info.endOffset < lastText.length()) {
                nodes.add(new Text(lastText.substring(info.endOffset)));
            }
            replacement = nodes.toArray(new Node[nodes.size()]);
        }

        if (!parent.isEditable()) {
            return CommandResult.FAILED;
        }
        ElementEditor elementEditor = view.getElementEditor();
        elementEditor.editElement(parent);
        // Asks the element editor whether parent may hold replacement in place of first..last.
        // Failing here leaves the document untouched.
        if (!elementEditor.canReplace(first, last, replacement, replacement.length)) {
            return CommandResult.FAILED;
        }
        // Returns before any edit, so the dry run from prepare has no side effects.
        if (checkOnly) {
            return CommandResult.DONE;
        }

        Document document = view.getDocument();
        MarkManager marks = view.getMarkManager();
        // Paired with endEdit and endMark below, so the mark changes and the document edit are
        // grouped.
        marks.beginMark();
        document.beginEdit();

        // Moves the nodes to be wrapped.
        if (info.firstNode != null) {
            for (Node node = first; node != null; ) {
                Node next = node.getNextSibling();
                // Copies go into the wrapper because the originals are removed from parent just
                // below.
                wrapper.appendChild(node.copy());
                if (node == last) {
                    break;
                }
                node = next;
            }
        } else if (first != last) {
            // Middle siblings are copied whole; then the part of the last text before endOffset
            // closes the wrapper.
            for (Node node = first.getNextSibling(); node != null && node != last; ) {
                wrapper.appendChild(node.copy());
                node = node.getNextSibling();
            }
            wrapper.appendChild(new Text(
                ((Text) last).getText().substring(0, info.endOffset)));
        }

        // after is captured before the removal. Inserting each replacement node before the same
        // after keeps their order; with after null they go to the end of parent.
        Node after = last.getNextSibling();
        for (Node node = first; node != null && node != after; ) {
            Node next = node.getNextSibling();
            parent.removeChild(node);
            node = next;
        }
        for (Node node : replacement) {
            parent.insertChild(after, node);
        }

        document.endEdit();
        String description = Msg.msg("toggleTextStyle", textStyle.toString());
        view.describeUndo(description);

        // Drops the text mark and the range end, then selects the new wrapper and puts the caret
        // inside it.
        marks.remove("MARK");
        marks.remove("SELECTED2");
        marks.set("SELECTED", wrapper);
        view.moveDotInto(wrapper);
        marks.endMark();

        return CommandResult.success(null, textStyle.toString(), description);
    }

    private static CommandResult unwrap(boolean checkOnly, DocumentView view,
                                        TextStyle textStyle, Element element)
    {
        Element parent = element.getParentElement();
        if (parent == null || !parent.isEditable()) {
            return CommandResult.FAILED;
        }

        // The copies are only used for the canReplace check; the edit below moves the original
        // children.
        Node[] children = element.getChildren();
        Node[] copies = new Node[children.length];
        for (int i = 0; i < children.length; ++i) {
            copies[i] = children[i].copy();
        }
        ElementEditor elementEditor = view.getElementEditor();
        elementEditor.editElement(parent);
        if (!elementEditor.canReplace(element, element, copies, copies.length)) {
            return CommandResult.FAILED;
        }
        if (checkOnly) {
            return CommandResult.DONE;
        }

        MarkManager marks = view.getMarkManager();
        marks.beginMark();
        Document document = view.getDocument();
        document.beginEdit();
        // Each child is moved in front of element in turn, so the children keep their order where
        // the element was.
        for (Node child : children) {
            element.removeChild(child);
            parent.insertChild(element, child);
        }
        parent.removeChild(element);
        document.endEdit();

        String description = Msg.msg("toggleTextStyle", textStyle.toString());
        view.describeUndo(description);
        // For an empty element the removal still happens, but the marks are not changed.
        if (children.length > 0) {
            marks.remove("MARK");
            marks.remove("SELECTED2");
            marks.set("SELECTED", children[0]);
            // SELECTED2 is set only when the moved content spans more than one node, making a
            // range selection.
            if (children.length > 1) {
                marks.set("SELECTED2", children[children.length - 1]);
            }
            view.moveDotInto(children[0]);
        }
        marks.endMark();

        return CommandResult.success(null, textStyle.toString(), description);
    }
}
