/*
 * Converts Markdown syntax typed as plain text inside the selected element into the document
 * elements that the document's MarkdownMapping gives for it. prepare finds the mapping and an
 * editable element with non-empty direct text, and stores them for doExecute. doExecute uses one
 * of two paths. If the first text starts a non-paragraph block such as a heading, it replaces the
 * whole element with a filled copy of that block's template. Otherwise it replaces each text child
 * in place with nodes built from inline spans. A DotLocation follows the caret so that it ends up
 * in the matching new text node.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

public final class Unmarkdown extends CommandBase
{
    public Unmarkdown()
    {
        super (false, true);
    }

    // Instance vars.

    private MarkdownMapping mapping;
    /**
     * Element chosen by prepare, which also sets mapping. doExecute reads it and clears it, so
     * prepare must run first on the same instance.
     */
    private Element selected;

    /**
     * Returns true only when the document exists, has a mapping, and the selected element is
     * editable and has at least one direct Text child that is not empty. Text nested inside child
     * elements does not count.
     */
    public boolean prepare(DocumentView view, String commandLine, int clientX, int clientY)
    {
        selected = null;

        Document doc = view.getDocument();
        // The mapping is stored as a side effect of this test, and it is kept even if a later
        // check rejects the selection.
        if (doc == null || (mapping = MarkdownMapping.get(doc)) == null)
            return false;

        selected = view.getSelectedElement(true);

        if (selected == null)
            return false;
        else if (!selected.isEditable())
            return false;

        // Selected element contains at least one non-empty text.

        boolean ok = false;
        // Only direct children are scanned, and the scan stops at the first text with a length
        // above zero.
        for (Node child = selected.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.TEXT) {
                Text text = (Text) child;
                if (text.getTextLength() > 0) {
                    ok = true;
                    break;
                }
            }
        }

        return ok;
    }

    // ---------------------------------------------------------------------
    // Action
    // ---------------------------------------------------------------------

    public CommandResult doExecute(final DocumentView view, String commandLine,
                                   int clientX, int clientY)
    {
        // Element selected or containing dot.

        final Element element = selected;
        selected = null; // GC

        MarkManager mm = view.getMarkManager();
        // Without a caret the command fails here, before beginMark, so no endMark is owed.
        final TextLocation dot = mm.getDot();
        if (dot == null)
            return CommandResult.FAILED;

        // Records whether a selection existed, so that after conversion the SELECTED mark can be
        // moved onto the converted element instead of being dropped.
        boolean fromMark = (mm.getSelected() != null);

        // The caret's text node is later compared by identity with each child, to find which text
        // must carry the caret into its replacement.
        TextNode dotTextNode = dot.getTextNode(); // could be null
        int dotOffset = dot.getOffset();

        // Every path below reaches the matching endMark at the end of the method.
        mm.beginMark();

        Document doc = element.getDocument();

        boolean converted = false;
        // Element unmarkdowned.
        Element unmarkdowned = null;

        // These stay unset unless some replacement text receives the caret, in which case the
        // fallback ensureDotIsInside is used.
        TextNode newDotTextNode = null;
        int newDotOffset = -1;

        // Try common block: paragraph, heading, etc.

        Element template = getConversionTemplate(view, element, mapping);

        // Block path: a template exists only when the element's first text begins with block
        // Markdown and the model allows the swap.
        if (template != null) {
            // The mapping's template is copied so that it stays unchanged and can be reused.
            Element copy = (Element) template.copy();

            Text placeHolder = null;
            Element parent = copy;
            // Follows the first-child chain down to the first Text, which marks where content
            // goes. For a template shaped like <h1><b>x</b></h1>, parent ends at b and the
            // placeholder is "x". Any other node type ends the walk with no placeholder.
            for (Node child = parent.getFirstChild();
                 child != null;) {
                switch (child.getType()) {
                case TEXT:
                    placeHolder = (Text) child;
                    child = null; // break
                    break;
                case ELEMENT:
                    parent = (Element) child;
                    child = parent.getFirstChild();
                    break;
                default:
                    child = null; // break
                    break;
                }
            }

            // Without a placeholder nothing is converted, yet the command still returns DONE.
            if (placeHolder != null) {
                // Remove placeholder text node.
                parent.removeChild(placeHolder);

                // Move children of the element being converted into
                // the copied template.

                for (Node child = element.getFirstChild();
                     child != null; child = child.getNextSibling()) {
                    // Passing true tells getReplacementNodes that the block marker is already
                    // handled by the template, so only the caret is moved past it.
                    switch (child.getType()) {
                    case TEXT:
                        Text text = (Text) child;
                        if (text.getTextLength() > 0) {
                            DotLocation newDot = null;
                            if (child == dotTextNode)
                                newDot = new DotLocation(dotOffset);
                            Node[] expanded =
                                getReplacementNodes(true, // replacing_block
                                                    element, text, mapping, newDot);
                            // A null result means this text holds no Markdown, so it is copied as
                            // it is.
                            if (expanded != null) {
                                for (Node newAppended : expanded)
                                    parent.appendChild(newAppended);
                            } else {
                                // Shallow copy.
                                Text newAppended = (Text) child.copy();
                                // The caret keeps its original offset in the unchanged copy.
                                if (newDot != null) {
                                    newDot.text = newAppended;
                                    newDot.offset = dotOffset;
                                }
                                parent.appendChild(newAppended);
                            }

                            // newDot.text may stay null when no plain-text span covers the caret.
                            // The caret is then placed by ensureDotIsInside.
                            if (newDot != null && newDot.text != null) {
                                newDotTextNode = newDot.text;
                                newDotOffset = newDot.offset;
                            }
                        } else {
                            parent.appendChild(child.copy());
                        }
                        break;
                    default:
                        parent.appendChild(child.copy());
                        break;
                    }
                }

                // Drops an empty leading text node only when other children follow, so the parent
                // never ends up with no children.
                if (parent.getChildCount() > 1) {
                    Node first = parent.getFirstChild();
                    if (first.getType() == Node.Type.TEXT) {
                        Text text = (Text) first;
                        if (text.getTextLength() == 0)
                            parent.removeChild(first); // Remove empty node.
                    }
                }

                // Replace element by its conversion.

                Element parentElement = element.getParentElement();
                ElementEditor editor = view.getElementEditor();

                // The editor must target the parent before canReplace is asked. Checking again
                // matters because the copy now holds content. If the model refuses, the document
                // is left unchanged.
                editor.editElement(parentElement);
                if (editor.canReplace(element, element, copy)) {
                    parentElement.replaceChild(element, copy);
                    converted = true;
                    unmarkdowned = copy;
                    editor.resetEditedElement(); // GC
                }
            }
        } else {
            // Try every character data child of the element being converted.

            ElementEditor editor = view.getElementEditor();
            // Inline path: the editor targets the element itself, so each text child is checked
            // against the exact nodes that would replace it.
            editor.editElement(element);

            for (Node child = element.getFirstChild();
                 child != null;) {
                // The next sibling is read before the child is removed. It serves as the insertion
                // point, which keeps the expanded nodes in array order.
                Node nextChild = child.getNextSibling();

                switch (child.getType()) {
                case TEXT:
                    Text text = (Text) child;
                    if (text.getTextLength() > 0) {
                        DotLocation newDot = null;
                        if (child == dotTextNode)
                            newDot = new DotLocation(dotOffset);
                        Node[] expanded =
                            getReplacementNodes(false, // replacing_block
                                                element, text, mapping, newDot);
                        if (expanded != null &&
                            editor.canReplace(child, child, expanded, expanded.length)) {
                            // The document edit is opened only on the first accepted replacement
                            // and closed after the loop, so an element with no change opens no
                            // edit.
                            if (!converted) {
                                converted = true;
                                unmarkdowned = element;
                                doc.beginEdit();
                            }

                            element.removeChild(child);
                            for (Node newAppended : expanded)
                                element.insertChild(nextChild, newAppended);

                            if (newDot != null && newDot.text != null) {
                                newDotTextNode = newDot.text;
                                newDotOffset = newDot.offset;
                            }
                        }
                    }
                    break;
                default:
                    // Skip.
                    break;
                }

                child = nextChild;
            }

            if (converted) {
                doc.endEdit();
                editor.resetEditedElement(); // GC
            }
        }

        // From here on, all marks are reset to fit the converted element; the secondary and mark
        // positions are discarded.
        if (converted) {
            view.describeUndo(Msg.msg("unmarkdown"));

            // There was a selection containing element. Keep it
            // containing element.
            assert (unmarkdowned != null);

            mm.remove("SELECTED2");
            if (fromMark)
                mm.set("SELECTED", unmarkdowned);
            else
                mm.remove("SELECTED");
            mm.remove("MARK");

            // The caret is kept in the new text only if that text lies inside the converted
            // element. Otherwise a text node found from the element is used.
            if (newDotTextNode != null &&
                unmarkdowned.isAncestorOf(newDotTextNode))
                mm.set("DOT", newDotTextNode, newDotOffset, true /* view */ );
            else
                ensureDotIsInside(mm, unmarkdowned);
        }

        mm.endMark();

        return CommandResult.DONE;
    }

    /**
     * Returns true at once if the caret is already inside node. Otherwise it puts the caret at the
     * end of the text node that Traversal.traverseBackwards finds from node, and returns false
     * when none is found.
     */
    private static boolean ensureDotIsInside(MarkManager mm, Node node)
    {
        TextLocation dot = mm.getDot();
        if (dot != null) {
            Node dotNode = dot.getTextNode();
            if (node.isAncestorOf(dotNode))
                return true;
        }

        TextNode textNode = (TextNode)
            Traversal.traverseBackwards(node, Traversal.textNodeFinder);

        if (textNode == null)
            return false;

        // An offset equal to the text length places the caret after the last character.
        mm.set("DOT", textNode, textNode.getTextLength(), true /* view */ );
        return true;
    }

    // ---------------------------------------------------------------------
    // Markdown parsing
    // ---------------------------------------------------------------------

    private static Element getConversionTemplate(DocumentView view,
                                                 Element element,
                                                 MarkdownMapping mapping)
    {
        // Parses only the first child, and only when it is text and the element's name is listed
        // in paragraphNames (a null list accepts any name). Null is returned for a paragraph, for
        // an unmapped block, for the root element, or when the editor forbids the replacement.
        Node first = element.getFirstChild();
        if (first != null && first.getType() == Node.Type.TEXT &&
            (mapping.paragraphNames == null ||
             ArrayUtil.find(mapping.paragraphNames, element.getName()) >= 0)) {
            char[] chars = ((Text) first).getTextChars();
            MarkdownParser.Block block =
                MarkdownParser.parseBlock(chars, 0, chars.length,
                                          mapping.parsedElements);

            // Null here sends doExecute down the inline path instead.
            if (block.type == MarkdownParser.BlockType.PARAGRAPH)
                return null; // No conversion

            Element template = mapping.getTemplate(block);
            if (template == null)
                return null; // Unknown block

            // Check whether doc model lets us replace element by template.

            Element parent = element.getParentElement();
            if (parent == null)
                return null; // Cannot replace root element.

            ElementEditor editor = view.getElementEditor();
            // This leaves the editor targeting the parent, which doExecute sets again before its
            // own check.
            editor.editElement(parent);

            if (editor.canReplace(element, element, template))
                return template;
            else
                return null;
        } else
            return null;
    }

    // To be passed to getReplacementNodes()

    private static class DotLocation
    {
        // Offset of the dot in the original text node.
        public int dotOffset;
        // Text node where the dot is.
        public Text text;
        // Offset in this.text.
        public int offset;

        /**
         * text stays null and offset stays zero until a generated plain-text node takes the caret.
         */
        public DotLocation(int dotOffset)
        {
            this.dotOffset = dotOffset;
        }

        // If necessary, modifies dotOffset so that it is just before
        // or just after "block" markdown.

        public void moveOffsetOutsideTag(MarkdownParser.Block block)
        {
            // The range is half-open. With tagStart 0 and tagEnd 3 for "## ", a caret at 1 moves
            // to 3, the start of the content, while a caret already at 3 stays where it is.
            if (dotOffset >= block.tagStart && dotOffset < block.tagEnd) {
                dotOffset = block.tagEnd;
            }
        }

        public void moveOffsetOutsideTag(MarkdownParser.Span span)
        {
            // A caret at or beyond the span bounds, or in plain text, is left alone. For markup
            // with no inner spans, it moves to the span end. Otherwise it is clamped into the
            // inner content: for "**bold**" (0..8, inner 2..6), 1 becomes 2 and 7 becomes 6.
            if (dotOffset <= span.start || dotOffset >= span.end ||
                span instanceof MarkdownParser.PlainText)
                return;

            MarkdownParser.Span spans[] = null;
            if (span instanceof MarkdownParser.StyledText)
                spans = ((MarkdownParser.StyledText) span).content;
            else if (span instanceof MarkdownParser.LinkBase)
                spans = ((MarkdownParser.LinkBase) span).text;

            if (spans == null || spans.length == 0) {
                dotOffset = span.end;
                return;
            }

            if (dotOffset < spans[0].start)
                dotOffset = spans[0].start;
            else if (dotOffset > spans[spans.length - 1].end)
                dotOffset = spans[spans.length - 1].end;
        }
    }

    /**
     * Returns null when the text holds no Markdown, which tells callers to keep the original text.
     * Block syntax is parsed only for the first child of a paragraph-named element; any other text
     * gets inline parsing alone.
     */
    private static Node[] getReplacementNodes(boolean replacing_block,
                                              Element element, Text text,
                                              MarkdownMapping mapping,
                                              DotLocation newDot)
    {
        MarkdownParser.Span[] spans;

        char[] chars = text.getTextChars();

        if (text.getPreviousSibling() == null &&
            (mapping.paragraphNames == null ||
             ArrayUtil.find(mapping.paragraphNames, element.getName()) >= 0)) {
            MarkdownParser.Block block =
                MarkdownParser.parseBlock(chars, 0, chars.length,
                                          mapping.parsedElements);

            if (block.type != MarkdownParser.BlockType.PARAGRAPH) {
                // In the block path the template already stands for the block, so only the caret
                // moves out of the marker. In the inline path the block is flattened with
                // convertToParagraph, so only its inline content is used.
                if (replacing_block) {
                    if (newDot != null)
                        newDot.moveOffsetOutsideTag(block);
                } else
                    block = MarkdownParser.convertToParagraph(block, chars);
            }

            // Block content is used only if the parsed block actually contains Markdown.
            if (MarkdownParser.containsMarkdown(block))
                spans = block.content;
            else
                return null;
        } else {
            spans = MarkdownParser.parseInlines(chars, 0, chars.length,
                                                mapping.parsedElements);

            if (!MarkdownParser.containsMarkdown(spans))
                return null;
        }

        return doGetReplacementNodes(spans, mapping, newDot);
    }

    /**
     * Builds one node per span, in order. A single span with no template makes the whole result
     * null. An empty span array gives one empty Text holding the caret at offset 0.
     */
    private static Node[] doGetReplacementNodes(MarkdownParser.Span[] spans,
                                                MarkdownMapping mapping,
                                                DotLocation newDot)
    {
        int nspans = spans.length;
        Node[] nodes;

        if (nspans == 0) {
            Text text = new Text("");
            if (newDot != null) {
                newDot.text = text;
                newDot.offset = 0;
            }
            nodes = new Node[] { text };
        } else {
            nodes = new Node[nspans];

            for (int i = 0; i < nspans; ++i) {
                MarkdownParser.Span span = spans[i];

                Node node;
                if (span instanceof MarkdownParser.PlainText) {
                    String value = ((MarkdownParser.PlainText) span).value;
                    Text t = new Text(value);

                    if (newDot != null) {
                        // Both ends are inclusive, so a caret on a shared boundary matches two
                        // spans. At 5 with spans 0..5 and 5..9, the later span overwrites the
                        // earlier one. The offset is clamped because value may differ in length
                        // from its source range.
                        if (newDot.dotOffset >= span.start && newDot.dotOffset <= span.end) {
                            newDot.text = t;
                            newDot.offset = newDot.dotOffset - span.start;
                            if (newDot.offset < 0)
                                newDot.offset = 0;
                            else if (newDot.offset > value.length())
                                newDot.offset = value.length();
                        }
                    }

                    node = t;
                } else {
                    Element template = mapping.getTemplate(span);
                    if (template == null)
                        return null;

                    // The caret is moved into the inner content first, so that nested plain-text
                    // spans can capture it during expansion.
                    if (newDot != null)
                        newDot.moveOffsetOutsideTag(span);

                    node = expandTemplate(template, span, mapping, newDot);
                }

                nodes[i] = node;
            }
        }

        return nodes;
    }

    private static Element expandTemplate(Element template, MarkdownParser.Span span,
                                          MarkdownMapping mapping, DotLocation newDot)
    {
        // The expansion works on a copy, so the mapping's template is never changed.
        Element expanded = (Element) template.copy();
        doExpandTemplate(expanded, span, mapping, newDot);
        return expanded;
    }

    /**
     * Expands attributes on each element along the first-child chain, but descends only into a
     * first child that is an element. A first child that is text is swapped for the span's
     * content. With <a href="${href}"><i>t</i></a>, href is filled, then i is visited, then "t" is
     * replaced.
     */
    private static void doExpandTemplate(Element element, MarkdownParser.Span span,
                                         MarkdownMapping mapping, DotLocation newDot)
    {
        expandAttributes(element, span);

        Node child = element.getFirstChild();

        if (child == null)
            return;

        switch (child.getType()) {
        case ELEMENT:
            doExpandTemplate((Element) child, span, mapping, newDot);
            break;
        case TEXT:
            Node[] nodes = getExpandedNodes(span, mapping, newDot);
            if (nodes != null) {
                element.removeChild(child);
                for (Node node : nodes)
                    element.appendChild(node);
            } else {
                // No content could be generated: leave the element empty.
                element.replaceChild(child, new Text(""));
            }
            break;
        default:
            break;
        }
    }

    /**
     * Only link and image spans define macros. For any other span the attributes stay as they are.
     */
    private static void expandAttributes(Element element, MarkdownParser.Span span)
    {
        Attribute[] attributes = element.getAllAttributes();
        if (attributes.length == 0)
            return;

        String[] macros = null;
        if (span instanceof MarkdownParser.Link) {
            MarkdownParser.Link link = (MarkdownParser.Link) span;
            // The fragment is taken from the link target by URIComponent, and it is null when
            // there is no target.
            String fragment = link.location == null ?
                null : URIComponent.getFragment(link.location);

            macros =
                new String[] { "${href}", link.location,
                               "${href.fragment}", fragment,
                               "${title}", link.title,
                };
        } else if (span instanceof MarkdownParser.Image) {
            MarkdownParser.Image image = (MarkdownParser.Image) span;
            String alt = null;
            // alt is set only when the image text is exactly one plain-text span.
            if (image.text != null && image.text.length == 1 &&
                image.text[0] instanceof MarkdownParser.PlainText)
                alt = ((MarkdownParser.PlainText) image.text[0]).value;

            macros =
                new String[] { "${src}", image.location,
                               "${alt}", alt,
                               "${title}", image.title,
                };
        }

        if (macros == null)
            return;

        // macros holds name and value pairs, hence the step of two in the loop below.
        final int nmacros = macros.length;

        for (Attribute attr : attributes) {
            String value = attr.value;
            // Only attributes containing "${" are examined.
            if (value.indexOf("${") >= 0) {
                String expanded = value;

                for (int i = 0; i < nmacros; i += 2) {
                    String macro = macros[i];
                    String macroValue = macros[i+1];
                    if (value.indexOf(macro) >= 0) {
                        // A value that is exactly one macro takes that macro's value, and a null
                        // value removes the attribute. Inside longer text, a null value becomes
                        // the empty string, so "#${href.fragment}" with no fragment becomes "#".
                        // The presence test is made on the original value.
                        if (value.equals(macro)) {
                            expanded = macroValue; // may be null.
                            break;
                        } else {
                            expanded =
                                StringUtil.replaceAll(expanded, macro,
                                                      (macroValue != null ?
                                                       macroValue : ""));
                        }
                    }
                }

                // The attribute is rewritten only when expansion changed it.
                if (expanded == null)
                    element.removeAttribute(attr.name);
                else if (!expanded.equals(value))
                    element.putAttribute(attr.name, expanded);
            }
        }
    }

    /**
     * Plain text becomes a single Text node, and the caret is not tracked there. Styled text and
     * links recurse over their inner spans. Any other kind of span yields null, which leaves an
     * empty text in the template.
     */
    private static Node[] getExpandedNodes(MarkdownParser.Span span,
                                           MarkdownMapping mapping, DotLocation newDot)
    {
        MarkdownParser.Span[] spans = null;

        if (span instanceof MarkdownParser.PlainText) {
            MarkdownParser.PlainText pt = (MarkdownParser.PlainText) span;
            return new Node[] { new Text(pt.value) };
        } else if (span instanceof MarkdownParser.StyledText) {
            spans = ((MarkdownParser.StyledText) span).content;
        } else if (span instanceof MarkdownParser.Link) {
            spans = ((MarkdownParser.Link) span).text;
        }

        if (spans == null)
            return null;
        else
            return doGetReplacementNodes(spans, mapping, newDot);
    }
}
