/*
 * Writes a document tree as indented XML, keeping a stack of per-element layout states alongside
 * the element stack of the superclass. Each element is pushed in pushElement, which picks a layout
 * from its declared or guessed content type. Its children then go one per indented line
 * (vertical), flow through a wrapping line buffer bounded by a right margin (horizontal), or are
 * written as they stand (verbatim). The write methods read the top state to send markup either to
 * the shared wrapped line or straight to the LineWriter. write(Document) or write(Element) pushes
 * the base state before anything else runs, since topState reads the stack without checking that
 * it is empty.
 */
package com.obdelio.xml.save;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.EntityRef;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.AttributeDefaultValue;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.ContentTypeUtil;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.LaxElementType;
import com.obdelio.xml.validate.PreserveSpaceDefaultValue;
import com.obdelio.xml.validate.Structure;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Saves a document with indented markup.
 */
// This class is NOT thread-safe.
public class DocumentIndenter extends DocumentWriter
{
    /**
     * Maximum allowed indentation.
     */
    public static final int MAX_INDENT = 16;

    /**
     * Minimum allowed line length.
     */
    public static final int MIN_LINE_LENGTH = 40;

    /**
     * Wraps the target in a LineWriter, which every cast of out in this class relies on, and
     * starts from the shared SaveOptions values; setDocumentType(null) installs AnyDocumentType,
     * so content types are guessed until a real type is set.
     */
    public DocumentIndenter(Writer writer)
    {
        super(new LineWriter(writer));
        setDocumentType(null);

        SaveOptions options = SaveOptions.INSTANCE;
        this.indent = options.indent;
        // For example an option of -5 gives an indent of 3, and -1 gives no indentation; other
        // values are taken as they are.
        if (indent < -1) {
            indent = -2 - indent; // Values below -1 encode the indent as -2 - value.
        } else if (indent == -1) {
            indent = 0;
        }
        this.maxLineLength = options.maxLineLength;
        this.addOpenLines = options.addOpenLines;
        this.favorInteroperability = options.favorInteroperability;

        // Starts with room for ten states; pushState doubles the array when it is full.
        stateStack = new State[10];
        stateStackSize = 0;
    }

    /**
     * A null type falls back to AnyDocumentType, and only that type turns on guessing of every
     * element's content type from its children, whatever element types the document type returns.
     */
    public void setDocumentType(DocumentType documentType)
    {
        if (documentType == null) {
            documentType = AnyDocumentType.INSTANCE;
        }

        super.setDocumentType(documentType);
        this.guessContentType = (documentType instanceof AnyDocumentType);
    }

    /**
     * Sets indentation.
     *
     * @param indent
     * Number of characters used for indentation. If
     * indent < 0 or indent > {@link #MAX_INDENT}, indent is
     * respectively replaced with 0 or {@link #MAX_INDENT}.
     */
    public void setIndent(int indent)
    {
        if (indent < 0) {
            indent = 0;
        } else if (indent > MAX_INDENT) {
            indent = MAX_INDENT;
        }

        this.indent = indent;
    }

    public int getIndent()
    {
        return indent;
    }

    /**
     * Sets maximum line length.
     *
     * @param maxLineLength
     * Used for wrapping XML elements which are not element-only.
     * A value &lt;= 0 means no limit. A value less than
     * {@link #MIN_LINE_LENGTH} is replaced with {@link #MIN_LINE_LENGTH}.
     *
     * @see SaveOptions#maxLineLength
     */
    public void setMaxLineLength(int maxLineLength)
    {
        // Integer.MAX_VALUE stands for no limit; a limit of 20, for instance, becomes 40.
        if (maxLineLength <= 0) {
            maxLineLength = Integer.MAX_VALUE;
        } else if (maxLineLength < MIN_LINE_LENGTH) {
            maxLineLength = MIN_LINE_LENGTH;
        }

        this.maxLineLength = maxLineLength;
    }

    public int getMaxLineLength()
    {
        return maxLineLength;
    }

    /**
     * Sets adding of "open lines".
     *
     * @see SaveOptions#addOpenLines
     */
    public void setAddOpenLines(boolean addOpenLines)
    {
        this.addOpenLines = addOpenLines;
    }

    /**
     * Returns adding of "open lines".
     */
    public boolean getAddOpenLines()
    {
        return addOpenLines;
    }

    /**
     * Sets produce XHTML compatible output.
     *
     * @see SaveOptions#favorInteroperability
     */
    public void setFavorInteroperability(boolean favorInteroperability)
    {
        this.favorInteroperability = favorInteroperability;
    }

    /**
     * Returns produce XHTML compatible output.
     */
    public boolean getFavorInteroperability()
    {
        return favorInteroperability;
    }

    /**
     * Pushes the base state, whose lineFirst of -indent puts the outermost element at column 0;
     * the superclass then drives writeElement and the other overrides, and the state is popped
     * afterwards so the stack is empty again.
     */
    public void write(Document document)
        throws IOException
    {
        pushState(createInitialState());

        super.write(document);

        popState();
    }

    /**
     * Same bracketing as for a document, so a lone element is also laid out from column 0.
     */
    public void write(Element element)
        throws IOException
    {
        pushState(createInitialState());

        super.write(element);

        popState();
    }

    /**
     * Inside a horizontal line the opening delimiter is buffered and the buffer flushed, so
     * everything queued reaches out before the comment text, which is written directly and
     * bypasses the wrapped line.
     */
    protected void writeComment(Comment comment)
        throws IOException
    {
        checkComment(comment);

        State state = topState();

        if (state.wrappedLine != null) {
            state.wrappedLine.add("<!--");
            state.wrappedLine.flush(); // Because of line-wrapping.
        } else {
            out.write("<!--");
        }

        // Important: do not escape XML text.
        out.write(comment.getText());
        out.write("-->");
    }

    /**
     * Handled like a comment: the target and separating space go through the wrapped line when
     * there is one, then the instruction's text is written raw after the flush.
     */
    protected void writeProcessingInstruction(ProcessingInstruction pi)
        throws IOException
    {
        checkProcessingInstruction(pi);

        State state = topState();

        if (state.wrappedLine != null) {
            state.wrappedLine.add("<?");
            state.wrappedLine.add(pi.getTarget());
            state.wrappedLine.add(' ');
            state.wrappedLine.flush(); // Because of line-wrapping.
        } else {
            out.write("<?");
            out.write(pi.getTarget());
            out.write(' ');
        }

        // Important: do not escape user data.
        out.write(pi.getText());
        out.write("?>");
    }

    /**
     * Writes markup which takes no room on the line: the lines break and indent where they would
     * without it.
     */
    protected void writeUncounted(String markup)
        throws IOException
    {
        // Either way the markup is added without counting toward the column, so wrapping decisions
        // and the indent of later lines stay the same.
        State state = topState();

        if (state.wrappedLine != null) {
            state.wrappedLine.addUncounted(markup);
        } else {
            ((LineWriter) out).writeUncounted(markup);
        }
    }

    /**
     * Writes a run of sibling nodes from one inclusion, firstNode through lastNode. An entity
     * reference is written back as &name; in place of its expansion. An XInclude is turned back
     * into the nodes uninclude returns, each written under a state pushed by pushInclusion so that
     * its child elements get their types. Any other kind of inclusion fails with an IOException.
     */
    protected void writeInclusion(
        Inclusion inclusion, Node firstNode, Node lastNode)
        throws IOException
    {
        if (inclusion instanceof EntityRef) {
            State state = topState();

            // In a vertical parent the reference takes its own line at the child column, lineFirst
            // + indent; writeElement leaves that indent to this method for grouped inclusion runs.
            if (state.wrappedLine != null) {
                state.wrappedLine.add('&');
                state.wrappedLine.add(((EntityRef) inclusion).name);
                state.wrappedLine.add(';');
            } else {
                // Important: do not escape XML text.

                if (state.layout == Layout.VERTICAL) {
                    ((LineWriter) out).writeIndent(state.lineFirst + indent);
                }

                out.write('&');
                out.write(((EntityRef) inclusion).name);
                out.write(';');

                // An open line follows only if more siblings come after the whole run, which is
                // checked on lastNode.
                if (state.layout == Layout.VERTICAL && addOpenLines &&
                    lastNode.getNextSibling() != null) {
                    out.write('\n');
                }
            }
        } else if (inclusion instanceof XInclusion) {
            // The returned nodes stand in for the range firstNode..lastNode; the state pushed next
            // is popped by popInclusion after the loop.
            Node[] nodes = ((XInclusion) inclusion).uninclude(
                firstNode, lastNode);

            pushInclusion(inclusion, firstNode, lastNode, nodes);

            State state = topState();

            for (int i = 0; i < nodes.length; i++) {
                Node child = nodes[i];

                // In vertical layout each restored node gets its own indented line, as the
                // children in writeElement do.
                if (state.layout == Layout.VERTICAL) {
                    ((LineWriter) out).writeIndent(state.lineFirst + indent);
                }

                // Unlike writeElement, text here is never written as a CDATA section.
                switch (child.getType()) {
                case TEXT:
                    writeText((Text) child);
                    break;
                case COMMENT:
                    writeComment((Comment) child);
                    break;
                case PROCESSING_INSTRUCTION:
                    writeProcessingInstruction((ProcessingInstruction) child);
                    break;
                case ELEMENT:
                    writeElement((Element) child);
                    break;
                }

                // The test reads lastNode, the run's end in the tree, so it gives the same answer
                // for every node in nodes.
                if (state.layout == Layout.VERTICAL && addOpenLines &&
                    lastNode.getNextSibling() != null) {
                    out.write('\n');
                }
            }

            popInclusion();
        } else {
            throw new IOException(
                Msg.msg("unsupportedInclusion",
                    inclusion.getClass().getName()));
        }
    }

    /**
     * Writes one element: push its state, then the start tag, attributes and whatever writeFrame
     * adds, then the children unless isEmptyElement holds, then the end tag. Empty elements leave
     * the start tag open so writeEndTag can close it as /> or in its interoperable forms. The
     * parent state is kept to see, at the end, whether this element opened its own wrapped line.
     */
    protected void writeElement(Element element)
        throws IOException
    {
        // Read before pushElement, which puts the element's own state on top of the stack.
        State parentState = topState();

        pushElement(element);

        State elementState = topState();

        Name name = element.getName();
        String tag = qNameHelper.toQName(name, false);

        writeStartTag(tag);
        writeAttributes(element);

        writeFrame();

        if (!isEmptyElement(element)) {
            if (elementState.wrappedLine != null) {
                // The '>' still belongs to the wrapped line; a verbatim element then flushes it
                // and drops the buffer so its content goes straight to out. Only this element's
                // field is nulled; the parent keeps its reference.
                elementState.wrappedLine.add('>');
                if (elementState.layout == Layout.VERBATIM) {
                    elementState.wrappedLine.flush();
                    elementState.wrappedLine = null;
                }
            } else {
                out.write('>');
            }

            // Each pass writes either one child or a whole run of siblings sharing an inclusion,
            // and nextSibling is where the next pass starts.
            for (Node firstChild = element.getFirstChild();
                 firstChild != null;) {

                Node nextSibling = firstChild.getNextSibling();
                Node lastChild;

                Inclusion inclusion;
                // Runs are grouped only when inclusions are preserved; the same Inclusion object,
                // compared by identity, marks nodes from one expansion. E.g. children a, b, c
                // where b and c share an entity give one pass for a and one writeInclusion call
                // for b..c.
                if (preserveInclusions &&
                    (inclusion = firstChild.getInclusion()) != null) {

                    // Group the following siblings coming from the same inclusion.
                    lastChild = firstChild;

                    Inclusion nextInclusion;
                    while (nextSibling != null &&
                        (nextInclusion = nextSibling.getInclusion()) == inclusion) {

                        lastChild = nextSibling;
                        nextSibling = nextSibling.getNextSibling();
                    }

                    writeInclusion(inclusion, firstChild, lastChild);
                } else {
                    // In vertical layout each child starts on a new line one indent step right of
                    // the element's own line start.
                    if (elementState.layout == Layout.VERTICAL) {
                        ((LineWriter) out).writeIndent(
                            elementState.lineFirst + indent);
                    }

                    switch (firstChild.getType()) {
                    case TEXT:
                        // Text is written as a CDATA section when the element matches
                        // cdataSections.
                        if (cdataSections != null &&
                            cdataSections.match(element)) {
                            writeCDATA((Text) firstChild);
                        } else {
                            writeText((Text) firstChild);
                        }
                        break;
                    case COMMENT:
                        writeComment((Comment) firstChild);
                        break;
                    case PROCESSING_INSTRUCTION:
                        writeProcessingInstruction((ProcessingInstruction) firstChild);
                        break;
                    case ELEMENT:
                        writeElement((Element) firstChild);
                        break;
                    }

                    // With addOpenLines a blank line separates consecutive children, but none
                    // follows the last one.
                    if (elementState.layout == Layout.VERTICAL && addOpenLines &&
                        nextSibling != null) {
                        out.write('\n');
                    }
                }

                firstChild = nextSibling;
            }
        }

        // Written for empty elements too; writeEndTag chooses the self-closing form for them.
        writeEndTag(tag);

        // Popped before the final flush, which still works through the local elementState.
        popElement();

        // A wrapped line this element created, rather than inherited from a horizontal parent, is
        // flushed here; a shared one is left for the parent to flush when it ends.
        if (elementState.wrappedLine != null &&
            elementState.wrappedLine != parentState.wrappedLine) {
            elementState.wrappedLine.flush();
        }
    }

    protected void writeStartTag(String elementTag)
        throws IOException
    {
        State state = topState();
        // Stored on the state so writeAttribute can align continuation lines and writeEndTag can
        // close the element.
        state.elementTag = elementTag;

        if (state.wrappedLine != null) {
            state.wrappedLine.add('<');
            state.wrappedLine.add(elementTag);
            // A vertical element inside a horizontal parent ends the shared line at its start tag:
            // the line is flushed and this element's state stops using it, so its attributes and
            // children go directly to out.
            if (state.layout == Layout.VERTICAL) {
                state.wrappedLine.flush();
                state.wrappedLine = null;
            }
        } else {
            out.write('<');
            out.write(elementTag);
        }
    }

    /**
     * Builds name="value" with the value escaped, then appends it after a space. Without a wrapped
     * line the attribute either stays on the current line or moves to a new line at a computed
     * column.
     */
    protected void writeAttribute(String name, String value)
        throws IOException
    {
        StringBuilder text = new StringBuilder();

        text.append(name);
        text.append("=\"");

        char[] chars = value.toCharArray();
        textHelper.escapeXML(true, chars, 0, chars.length, text);

        text.append('"');

        State state = topState();

        if (state.wrappedLine != null) {
            state.wrappedLine.addSpace();
            state.wrappedLine.add(text.toString());
        } else {
            // Column used when the attribute must be moved to a new line.
            int column;

            // Under a vertical parent the column lines up after '<' + tag + ' '; e.g. lineFirst 4
            // and tag item give 4 + 1 + 4 + 1 = 10, the column of the first attribute. Otherwise
            // continuation lines are indented one step.
            if (state.parentIsVertical) {
                column = (state.lineFirst + 1 +
                          state.elementTag.length() + 1);
            } else {
                column = state.lineFirst + indent;
            }

            int n = ((LineWriter) out).getColumnNumber();
            // A break happens only when the cursor is already past that column and the space plus
            // attribute would pass lineEnd; e.g. at column 70 with lineEnd 78 a 12-character
            // attribute ends at 83, so it moves to a new line at column 10.
            if (n > column && (n + 1 + text.length()) > state.lineEnd) {
                ((LineWriter) out).writeIndent(column);
            } else {
                out.write(' ');
            }

            // Important: do not escape attribute value.
            out.write(text.toString());
        }
    }

    /**
     * Closes the element on top of the stack; an element that isEmptyElement accepts is closed
     * from its still-open start tag.
     */
    protected void writeEndTag(String tag)
        throws IOException
    {
        State state = topState();

        if (isEmptyElement(state.element)) {
            // With favorInteroperability only elements whose content type is EMPTY use the spaced
            // " />" form; other empty elements get an explicit end tag such as <p></p>.
            if (favorInteroperability) {
                if (state.getElementContentType() == ContentType.EMPTY) {
                    if (state.wrappedLine != null) {
                        state.wrappedLine.add(" />");
                    } else {
                        out.write(" />");
                    }
                } else {
                    if (state.wrappedLine != null) {
                        state.wrappedLine.add("></");
                        state.wrappedLine.add(tag);
                        state.wrappedLine.add('>');
                    } else {
                        out.write("></");
                        out.write(tag);
                        out.write('>');
                    }
                }
            } else {
                if (state.wrappedLine != null) {
                    state.wrappedLine.add("/>");
                } else {
                    out.write("/>");
                }
            }
        } else {
            if (state.wrappedLine != null) {
                state.wrappedLine.add("</");
                state.wrappedLine.add(tag);
                state.wrappedLine.add('>');
            } else {
                // In vertical layout the end tag goes on its own line at the element's own start
                // column, below its children.
                if (state.layout == Layout.VERTICAL) {
                    ((LineWriter) out).writeIndent(state.lineFirst);
                }

                out.write("</");
                out.write(tag);
                out.write('>');
            }
        }
    }

    protected void writeCDATA(Text text)
        throws IOException
    {
        // overridden for line-wrapping

        String data = text.getText();
        // A CDATA section cannot contain ]]>, so such text is written as escaped text instead.
        if (data.indexOf("]]>") >= 0) {
            writeText(text);
        } else {
            State state = topState();

            // As with comments, the opening delimiter is flushed from the wrapped line so the raw
            // data follows it directly on out, bypassing the wrapped line.
            if (state.wrappedLine != null) {
                state.wrappedLine.add("<![CDATA[");
                state.wrappedLine.flush(); // Because of line-wrapping.
            } else {
                out.write("<![CDATA[");
            }

            // Important: do not escape XML text.
            out.write(data);
            out.write("]]>");
        }
    }

    protected void writeText(Text text)
        throws IOException
    {
        // The characters are escaped first; horizontal layout then passes them to the wrapped line
        // with addAll, while other layouts write them to out as one string.
        StringBuilder old = new StringBuilder();
        textHelper.escapeXML(
            false, text.getTextChars(), 0, text.getTextLength(), old);

        State state = topState();

        if (state.wrappedLine != null) {
            state.wrappedLine.addAll(old.toString());
        } else {
            // Important: do not escape XML text.
            out.write(old.toString());
        }
    }

    /**
     * Spaces per nesting level, kept between 0 and MAX_INDENT when set through setIndent.
     */
    private int indent;

    /**
     * Right margin for wrapped lines and attribute breaks; Integer.MAX_VALUE when set to no limit.
     */
    private int maxLineLength;

    /**
     * When true, vertical layouts put a blank line between sibling nodes.
     */
    private boolean addOpenLines;

    /**
     * Selects the interoperable empty-element forms in writeEndTag.
     */
    private boolean favorInteroperability;

    // ----------------------------------------------------------------------
    // Line-wrapping
    // ----------------------------------------------------------------------

    private enum Layout {
        /**
         * Children each on their own indented line; chosen for element-only content.
         */
        VERTICAL,
        /**
         * Content flows through a WrappedLine that breaks at lineEnd; chosen for mixed content
         * without xml:space="preserve".
         */
        HORIZONTAL,
        /**
         * Content written as it is; chosen for data, empty or space-preserving elements.
         */
        VERBATIM
    }

    /**
     * Layout and typing data for one pushed element, for the base state, or for nodes restored
     * from an XInclude.
     */
    private final class State
    {
        public Element element;
        // May be null.

        public ElementType elementType;
        /**
         * Children matched to Field items of the element's structure, paired by index with
         * childElementTypes; pushElement looks a child up here by identity to get its type.
         */
        public Element[] childElements;
        public ElementType[] childElementTypes;

        // Preserve whitespace.

        public boolean hasPreserveSpace;

        // Used when rendering attribute.

        public boolean parentIsVertical;

        // Indentation.
        public Layout layout;
        /**
         * Column where this element's own lines start; the base state uses -indent.
         */
        public int lineFirst;
        /**
         * Column past which horizontal content wraps, taken from computeLineEnd or from the
         * parent.
         */
        public int lineEnd;
        /**
         * Buffer for horizontal content, possibly shared with ancestors; null when writing
         * directly to out.
         */
        public WrappedLine wrappedLine;
        public String elementTag;

        State()
        {
        }

        // Used when rendering end-tag.

        public ContentType getElementContentType()
        {
            return getElementContentType(null/*guessed*/);
        }

        /**
         * Guesses from the element's actual content when the whole document is untyped or the
         * element has no specific type, and otherwise uses the declared content type; guessed[0],
         * when given, records which path was taken.
         */
        public ContentType getElementContentType(boolean guessed[])
        {
            if (guessContentType || elementType == null ||
                elementType instanceof AnyElementType) {
                if (guessed != null) {
                    guessed[0] = true;
                }
                return ContentTypeUtil.guessContentType(element);
            } else {
                if (guessed != null) {
                    guessed[0] = false;
                }
                return elementType.getElementContentType();
            }
        }
    }

    /**
     * True exactly when the document type is AnyDocumentType, as set by setDocumentType.
     */
    private boolean guessContentType;

    /**
     * Scratch objects reused across calls by pushElement and pushInclusion, so their contents hold
     * only until the next getStructure call or push.
     */
    private Structure structure = new Structure();
    private boolean guessed[] = new boolean[1];

    private State createInitialState()
    {
        // Vertical with lineFirst -indent, so the outermost element, one step in, starts at column
        // 0 with the full maxLineLength; parentIsVertical lets its attributes align after its tag.
        State state = new State();

        state.element = null;

        state.elementType = null;
        state.childElements = null;
        state.childElementTypes = null;

        state.hasPreserveSpace = false;

        state.parentIsVertical = true;

        state.layout = Layout.VERTICAL;
        state.lineFirst = -indent;
        state.lineEnd = maxLineLength;
        state.wrappedLine = null;
        state.elementTag = null;

        return state;
    }

    protected void pushElement(Element element)
    {
        // Builds the state of an element about to be written: its element type, the types of its
        // child elements, its xml:space setting, its layout and its line bounds. The type comes
        // from the parent's childElements table, or from the document type for the outermost
        // element.
        super.pushElement(element);

        State parentState = topState();
        State newState = new State();

        newState.element = element;

        ElementType elementType = null;

        if (parentState.element != null) {
            Element[] childElements = parentState.childElements;
            for (int i = 0; i < childElements.length; ++i) {
                if (childElements[i] == element) {
                    elementType = parentState.childElementTypes[i];
                    break;
                }
            }
        } else {
            elementType = documentType.getElementType(element);
        }

        newState.elementType = (elementType == null) ?
            AnyElementType.INSTANCE : elementType;
        // If the element does not fit its type's structure, a LaxElementType wrapper is used
        // instead and the structure is computed again with it.
        if (!newState.elementType.getStructure(
                element, false/*qualified*/, structure)) {
            newState.elementType = new LaxElementType(newState.elementType);
            newState.elementType.getStructure(
                element, false/*qualified*/, structure);
        }

        Item[] childNodeItems = structure.childNodeItems;
        int childNodeItemCount = structure.childNodeItemCount;

        int fieldCount = 0;

        // Only Field items stand for child elements; other items take no slot in the tables.
        for (int i = 0; i < childNodeItemCount; ++i) {
            if (childNodeItems[i] instanceof Field) {
                ++fieldCount;
            }
        }

        newState.childElements = new Element[fieldCount];
        newState.childElementTypes = new ElementType[fieldCount];

        int index = 0;

        for (int i = 0; i < childNodeItemCount; ++i) {
            if (childNodeItems[i] instanceof Field) {
                // The child at the same index as the Field item is taken as that field's element.
                Element child = (Element) element.getChild(i);
                ElementType childType =
                    newState.elementType.getChildElementType(
                        (Field) childNodeItems[i], child);
                if (childType == null) {
                    childType = AnyElementType.INSTANCE;
                }

                newState.childElements[index] = child;
                newState.childElementTypes[index] = childType;
                ++index;
            }
        }

        // An absent value inherits the parent's setting; any other value turns preservation on
        // only if it is preserve after trimming.
        String spaceValue = getElementAttribute(
            element, elementType, Name.XML_SPACE,
            PreserveSpaceDefaultValue.INSTANCE);
        if (spaceValue == null) {
            newState.hasPreserveSpace = parentState.hasPreserveSpace;
        } else {
            newState.hasPreserveSpace = spaceValue.trim().equals("preserve");
        }

        newState.parentIsVertical = (parentState.layout == Layout.VERTICAL);

        boolean guessedContent[] = guessed;
        ContentType contentType =
            newState.getElementContentType(guessedContent);

        // E.g. mixed content becomes horizontal, or verbatim under xml:space="preserve";
        // element-only content is vertical unless it was only guessed and space is preserved.
        switch (contentType) {
            case DATA:
            case EMPTY:
                newState.layout = Layout.VERBATIM;
                break;
            case ELEMENT_ONLY:
                // A guessed element-only content with xml:space="preserve"
                // is written verbatim.
                if (guessedContent[0] && newState.hasPreserveSpace) {
                    newState.layout = Layout.VERBATIM;
                } else {
                    newState.layout = Layout.VERTICAL;
                }
                break;
            default:
                if (newState.hasPreserveSpace) {
                    newState.layout = Layout.VERBATIM;
                } else {
                    newState.layout = Layout.HORIZONTAL;
                }
                break;
            }

        // Inside a horizontal parent, empty children stay on the line, horizontal children share
        // the parent's bounds, and others are indented one step; all reuse the parent's wrapped
        // line, which writeStartTag or writeElement flush when the child is vertical or verbatim.
        if (parentState.layout == Layout.HORIZONTAL) {
            if (isEmptyElement(element)) {
                newState.layout = Layout.HORIZONTAL;
            }

            if (newState.layout == Layout.HORIZONTAL) {
                newState.lineFirst = parentState.lineFirst;
                newState.lineEnd = parentState.lineEnd;
            } else {
                newState.lineFirst = parentState.lineFirst + indent;
                newState.lineEnd = computeLineEnd(newState.lineFirst);
            }

            newState.wrappedLine = parentState.wrappedLine;
        } else {
            // Below a vertical or verbatim parent the child is one indent step in; e.g. indent 2
            // and parent lineFirst 4 give lineFirst 6. Only a horizontal child starts its own
            // WrappedLine here.
            newState.lineFirst = parentState.lineFirst + indent;
            newState.lineEnd = computeLineEnd(newState.lineFirst);

            if (newState.layout == Layout.HORIZONTAL) {
               newState.wrappedLine = new WrappedLine(
                    (LineWriter) out, newState.lineFirst, newState.lineEnd);
            } else {
                newState.wrappedLine = null;
            }
        }

        pushState(newState);
    }

    private static String getElementAttribute(
        Element element, ElementType elementType,
        Name name, AttributeDefaultValue defaultValue)
    {
        // Looks on the element first, with the given default value; the element type's declared
        // default, formatted against the element, is used only when that gives null, and null is
        // returned when neither exists.
        String value = AttributeUtil.getAttribute(
            element, name, defaultValue);

        if (value == null && elementType != null) {
            Data data = elementType.getAttributeDefaultValue(name);
            if (data != null) {
                value = data.formatData(element);
            }
        }

        return value;
    }

    private int computeLineEnd(int lineFirst)
    {
        // Keeps at least maxWrapping columns of room after a deep line start by pushing the line
        // end past maxLineLength. E.g. maxLineLength 78 gives maxWrapping max(40, 52) = 52; at
        // lineFirst 30 the room 48 is under 52, so the line end is 82, while at lineFirst 10 it
        // stays 78.
        int maxWrapping = Math.max(MIN_LINE_LENGTH, 2 * maxLineLength / 3);
        // When "lineFirst" is very close to "maxLineLength".

        if ((maxLineLength - lineFirst) < maxWrapping) {
            return lineFirst + maxWrapping;
        } else {
            return maxLineLength;
        }
    }

    protected void popElement()
    {
        // Pops in the reverse order of pushElement, which pushed the superclass element first.
        popState();
        super.popElement();
    }

    private void pushInclusion(Inclusion inclusion, Node firstNode, Node lastNode,
                               Node[] nodes)
    {
        // Pushes a state for the nodes an XInclude restores, copying the parent's layout and line
        // bounds so they are laid out as the parent's children. Only childElements and
        // childElementTypes are rebuilt, over the parent's children with the included range
        // swapped for nodes, so pushElement can find types for restored elements.
        State parentState = topState();
        State newState = new State();

        newState.element = parentState.element;

        newState.elementType = parentState.elementType;
        if (newState.elementType == null) {
            newState.elementType = AnyElementType.INSTANCE;
        }

        // Without a parent element the restored elements are typed by the document type alone.
        if (newState.element == null) {
            int count = 0;
            for (int i = 0; i < nodes.length; ++i) {
                if (nodes[i].getType() == Node.Type.ELEMENT) {
                    ++count;
                }
            }

            newState.childElements = new Element[count];
            newState.childElementTypes = new ElementType[count];

            int index = 0;

            for (int i = 0; i < nodes.length; ++i) {
                Node child = nodes[i];

                if (child.getType() == Node.Type.ELEMENT) {
                    Element element = (Element) child;

                    ElementType elementType =
                        documentType.getElementType(element);
                    if (elementType == null) {
                        elementType = AnyElementType.INSTANCE;
                    }

                    newState.childElements[index] = element;
                    newState.childElementTypes[index] = elementType;

                    ++index;
                }
            }
        } else {
            // Child nodes of the element with the inclusion replaced by
            // the unincluded nodes.
            ArrayList childNodes = new ArrayList();

            for (Node child = newState.element.getFirstChild();
                 child != null; child = child.getNextSibling()) {
                // On reaching firstNode the restored nodes are added instead and the loop resumes
                // after lastNode, skipping the included range; e.g. children a, x1, x2, b with
                // x1..x2 restored as n give a, n, b.
                if (child == firstNode) {
                    for (int i = 0; i < nodes.length; ++i) {
                        childNodes.add(nodes[i]);
                    }

                    child = lastNode;
                } else {
                    childNodes.add(child);
                }
            }

            Node[] tmpnodes = new Node[childNodes.size()];
            childNodes.toArray(tmpnodes);

            int count = 0;
            for (int i = 0; i < tmpnodes.length; ++i) {
                if (tmpnodes[i].getType() == Node.Type.ELEMENT) {
                    ++count;
                }
            }

            newState.childElements = new Element[count];
            newState.childElementTypes = new ElementType[count];

            int index = 0;

            Item[] childNodeItems = null;

            Attribute[] attrs = newState.element.getAllAttributes();
            // The structure is checked over the rebuilt children; only if it matches is item i
            // used for node i, otherwise every child element here gets AnyElementType.
            if (newState.elementType.getStructure(
                attrs, attrs.length, tmpnodes, tmpnodes.length,
                false/*qualified*/, structure)) {
                childNodeItems = structure.childNodeItems;
            }

            for (int i = 0; i < tmpnodes.length; ++i) {
                Node child = tmpnodes[i];

                if (child.getType() == Node.Type.ELEMENT) {
                    Element element = (Element) child;

                    ElementType elementType = null;

                    if (childNodeItems != null) {
                        elementType = newState.elementType.getChildElementType(
                            (Field) childNodeItems[i], element.getName());
                    }

                    if (elementType == null) {
                        elementType = AnyElementType.INSTANCE;
                    }

                    newState.childElements[index] = element;
                    newState.childElementTypes[index] = elementType;

                    ++index;
                }
            }
        }

        // The remaining fields are copied, so writing through this state lays nodes out exactly as
        // the parent's state would.
        newState.hasPreserveSpace = parentState.hasPreserveSpace;

        newState.parentIsVertical = parentState.parentIsVertical;

        newState.layout = parentState.layout;
        newState.lineFirst = parentState.lineFirst;
        newState.lineEnd = parentState.lineEnd;
        newState.wrappedLine = parentState.wrappedLine;
        newState.elementTag = parentState.elementTag;

        pushState(newState);
    }

    private void popInclusion()
    {
        popState();
    }

    private State stateStack[];
    private int stateStackSize;

    private void pushState(State state)
    {
        // Grows to max(10, twice the length) when full, e.g. from 10 to 20 slots, keeping the
        // existing entries in place.
        if (stateStackSize >= stateStack.length) {
            State[] old = stateStack;
            stateStack = new State[Math.max(10, 2 * stateStack.length)];
            System.arraycopy(old, 0, stateStack, 0, old.length);
        }

        stateStack[stateStackSize++] = state;
    }

    private void popState()
    {
        // Clears the slot so the popped state is no longer referenced from the array.
        stateStack[--stateStackSize] = null;
    }

    private State topState()
    {
        // Requires a non-empty stack; the write entry points push the base state before anything
        // reads it.
        return stateStack[stateStackSize - 1];
    }

    // ---------------------------------------------------------------------

    private static final boolean isEmptyElement(Element element)
    {
        // True for no children or a single text child of length zero; a child of whitespace text
        // counts as content.
        switch (element.getChildCount()) {
            case 0:
                return true;

            case 1:
                Node child = element.getFirstChild();
                return (child.getType() == Node.Type.TEXT) &&
                    (((Text) child).getTextLength() == 0);

            default:
                return false;
        }
    }

}
