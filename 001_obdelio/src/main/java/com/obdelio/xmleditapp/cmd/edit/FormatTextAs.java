/*
 * Turns plain text from the XML clipboard into XML by filling a document-defined element template
 * whose id is given in the command's element id as "#template(name,value)". prepare resolves and
 * stores the template, and doExecute then consumes it, so the two must be called in that order.
 * doExecute checks that the template holds a single kind of placeholder. It splits the clipboard
 * into lines, blank-line separated groups, or tab-separated fields. It runs any regex filters
 * written before "#template(" on each value. It then clones the nearest "replicate"-marked element
 * once per value, substitutes the placeholder, and returns the result serialized as XML text.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.view.DocumentView;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single instance keeps state between prepare and doExecute, in the stored template and the
 * reused filter list.
 */
public class FormatTextAs extends CommandBase
{
    /**
     * Set by prepare and cleared by doExecute after it copies the element, so each execution needs
     * a successful prepare first.
     */
    protected ElementTemplate elementTemplate;
    /**
     * Flat list of (Matcher, replacement String, Boolean replace-all) triples, cleared and rebuilt
     * by parseFilters on every execution.
     */
    private ArrayList<Object> filterList = new ArrayList<>();

    private enum Variable
    {
        LINE,
        LINES,
        LINE_GROUP,
        FIELD;

        /**
         * Checks LINE, LINES, LINE_GROUP, FIELD in that order and returns the first placeholder
         * present, so a text holding both "{$line}" and "{$field}" reports LINE; "{$lines}" does
         * not contain "{$line}" because the closing brace differs.
         */
        public static Variable find(String text)
        {
            if (text.indexOf("{$line}") >= 0)
                return Variable.LINE;

            if (text.indexOf("{$lines}") >= 0)
                return Variable.LINES;

            if (text.indexOf("{$lineGroup}") >= 0)
                return Variable.LINE_GROUP;

            if (text.indexOf("{$field}") >= 0)
                return Variable.FIELD;

            return null;
        }

        @Override
        public String toString()
        {
            switch (this)
            {
            case LINE:
                return "{$line}";
            case LINES:
                return "{$lines}";
            case LINE_GROUP:
                return "{$lineGroup}";
            case FIELD:
                return "{$field}";
            default:
                return "???";
            }
        }

        /**
         * The separator goes before every value but the first, e.g. joinAll(", ") gives "{$line},
         * {$lines}, {$lineGroup}, {$field}"; used to list the legal placeholders in an error
         * message.
         */
        public static String joinAll(String sep)
        {
            StringBuilder sb = new StringBuilder();

            for (Variable i : Variable.values())
            {
                if (i.ordinal() > 0)
                    sb.append(sep);
                sb.append(i.toString());
            }

            return sb.toString();
        }
    }

    // ---------------------------------------------------------------
    // Initialization
    // ---------------------------------------------------------------

    public FormatTextAs()
    {
        super(false, true);
    }

    // ---------------------------------------------------------------
    // Public
    // ---------------------------------------------------------------

    @Override
    public boolean prepare(DocumentView view, String elementId,
        int x, int y)
    {
        // Cleared first so that a failed prepare never leaves a template from an earlier call.
        elementTemplate = null;

        Document doc = view.getDocument();
        if (doc == null)
            return false;

        String text = view.getXMLClipboard().get();
        // Text starting with an XML declaration is XML, not plain text, and is refused; doExecute
        // repeats the same test.
        if (text == null || text.length() == 0 ||
            text.startsWith("<?xml "))
        {
            // Error. See doExecute(...).
            return false;
        }

        elementTemplate = getElementTemplate(doc, elementId);
        return (elementTemplate != null);
    }

    /**
     * Example: "/x/y/ #template(p, intro)" drops the filter prefix, takes arg "p, intro", and
     * looks up name "p" with value "intro". It returns null when there is no "#template(", no ")"
     * after it, or an empty name or value, or when the document lacks a template registry.
     */
    static final ElementTemplate getElementTemplate(Document doc,
        String elementId)
    {
        if (elementId == null)
            return null;

        int n = elementId.indexOf("#template(");
        // A match after position 0 means a filter prefix precedes it; it is cut away so the
        // parsing below can assume the marker starts at index 0.
        if (n > 0)
        {
            elementId = elementId.substring(n);
            n = 0;
        }

        if (n < 0)
            return null;

        ElementTemplates templates = (ElementTemplates)
            doc.getProperty(Constants.ELEMENT_TEMPLATES_PROPERTY);

        if (templates == null)
            return null;

        // Argument starts right after "#template(".
        int lparen = 10;
        // Using the last ')' lets the template argument itself contain ')' characters.
        int rparen = elementId.lastIndexOf(')'); // not indexOf !
        if (rparen <= lparen)
            return null;

        String arg = elementId.substring(lparen, rparen);

        // Splitting at the last comma puts everything before it into the name, so the value part
        // cannot contain a comma.
        int comma = arg.lastIndexOf(',');
        if (comma <= 0 || comma == arg.length()-1)
            return null;

        String name = arg.substring(0, comma).trim();
        String value = arg.substring(comma+1).trim();

        Name idName = Name.fromString(name);
        if (idName == null)
            return null;

        return templates.get(idName, value);
    }

    @Override
    public CommandResult doExecute(DocumentView view, String elementId,
        int x, int y)
    {
        // ----------------------------------------------------
        // Check element template
        // ----------------------------------------------------

        Element tpl = this.elementTemplate.copyElement();
        // The title is read before the field is cleared, because error messages below need it.
        String title = this.elementTemplate.getTitle();
        this.elementTemplate = null;

        // The envelope gives the template root a parent, so replicate can insert copies of the
        // root beside it.
        Element envelope = new Element(ClipboardFormat.ENVELOPE_NAME);
        envelope.appendChild(tpl);

        // Must contain one and only one LINE, LINES, LINE_GROUP or FIELD
        // variable.
        Object[] couple = new Object[2]; // [0]=text, [1]=variable
        checkVariable(tpl, couple);

        // couple[0] null means no placeholder at all; couple[1] null means two different kinds
        // were found.
        if (couple[0] == null || couple[1] == null)
        {
            String s = Msg.msg("FTA.unusableTemplate", title,
                Variable.joinAll(", "));
            return view.commandResultFailed(s);
        }

        Text textNode = (Text) couple[0];
        Variable variable = (Variable) couple[1];

        // ----------------------------------------------------
        // Split the clipboard into '\n'-terminated lines then
        // each line into tab separated fields (trim and remove
        // tabs in field)
        // ----------------------------------------------------

        String text = view.getXMLClipboard().get(); // plain text
        if (text == null || text.length() == 0 ||
            text.startsWith("<?xml "))
        {
            return view.commandResultFailed(
                Msg.msg("FTA.unusableClipboardContents"));
        }

        // Returns String[] for LINE, LINES and LINE_GROUP and String[][] (rows of fields) for
        // FIELD, or null when no non-blank line exists.
        Object[] values = splitText(text, variable);

        if (values == null)
        {
            return view.commandResultFailed(
                Msg.msg("FTA.unusableClipboardContents"));
        }

        // ----------------------------------------------------
        // Parse and apply filters on values
        // ----------------------------------------------------

        String filterError = parseFilters(elementId, this.filterList);
        if (filterError != null)
        {
            int n = elementId.indexOf("#template(");
            // The error names the filter prefix, or "???" when the marker is at the start and
            // there is no prefix.
            elementId = (n > 0) ?  elementId.substring(0, n).trim() : "???";

            return view.commandResultFailed(
                Msg.msg("FTA.invalidFiters", elementId, filterError));
        }

        // Filters rewrite the arrays in place before any substitution.
        if (this.filterList.size() > 0)
            filterValues(values, this.filterList);

        // ----------------------------------------------------
        // Replicate template
        // ----------------------------------------------------

        final boolean isField = (variable == Variable.FIELD);

        Element rep = lookupReplicable(textNode, isField);
        // Getting the envelope back means the walk went past the template root, which is not part
        // of the template.
        if (rep == null || rep == envelope)
        {
            return view.commandResultFailed(
                Msg.msg("FTA.inconsistentTemplate", title, variable.toString()));
        }

        replicate(isField, rep, variable, values);

        // More than one child means the template root itself was replicated, so all copies are
        // returned inside the envelope.
        if (envelope.getChildElementCount() > 1)
            return CommandResult.done(toString(envelope));
        else
            return CommandResult.done(toString(tpl));
    }

    // ---------------------------------------------------------------
    // Template stuff
    // ---------------------------------------------------------------

    private static final void checkVariable(
        Element tpl, // format template
        Object[] couple) // out: couple[0]=text, couple[1]=variable
    {
        // Depth-first walk that records the first Text holding a placeholder. Later texts with the
        // same kind are accepted and leave couple unchanged. A different kind sets couple[1] to
        // null, and the check on couple[1] keeps it null for the rest of the walk.
        for (Node node = tpl.getFirstChild(); node != null;)
        {
            switch (node.getType())
            {
            case TEXT:
            {
                Text text = (Text) node;

                Variable variable = Variable.find(text.getText());
                if (variable != null)
                {
                    if (couple[0] == null)
                    {
                        couple[0] = text;
                        couple[1] = variable;
                    }
                    else if (couple[1] != null && couple[1] != variable)
                    {
                        // More than one kind of variable.
                        couple[1] = null;
                    }
                }
                break;
            }
            case ELEMENT:
                checkVariable((Element) node, couple);
                break;
            default:
                break;
            }

            node = node.getNextSibling();
        }
    }

    /**
     * Example with "a\nb\n\nc": LINE gives ["a","b","c"], LINE_GROUP gives ["a b","c"], and FIELD
     * with "x\t y \n" gives [["x","y"]]. LINES returns the whole text as one value after
     * control-character filtering, without whitespace collapsing.
     */
    private static final Object[] splitText(String text, Variable variable)
    {
        if (variable == Variable.LINES)
        {
            text = XMLText.filterText(text);
            String[] s = new String[1];
            s[0] = text;
            return s;
        }

        ArrayList<String> lines = new ArrayList<>();

        StringBuilder field = new StringBuilder();
        String line;

        LineNumberReader reader =
            new LineNumberReader(new StringReader(text));
        boolean isLineGroup = (variable == Variable.LINE_GROUP);

        while ((line = readLine(reader)) != null)
        {
            line = XMLText.filterText(line); // remove control characters

            // Blank lines are never values themselves; in LINE_GROUP mode they only close the
            // group being built.
            if (line.trim().length() == 0)
            {
                if (isLineGroup)
                {
                    // Add a line group.
                    if (field.length() > 0)
                    {
                        lines.add(field.toString());
                        field = new StringBuilder();
                    }
                }

                continue;
            }

            // Lines of one group are joined with single spaces, so a paragraph wrapped over
            // several lines becomes one value.
            if (isLineGroup)
            {
                // Add to a line group.

                if (field.length() > 0)
                    field.append(' ');

                field.append(line); // append a line
            }
            else
            {
                // Add a line.
                lines.add(line);
            }
        }

        // The last group has no blank line after it and is flushed here.
        if (isLineGroup && field.length() > 0)
        {
            // Add last line group.
            lines.add(field.toString());
        }

        int rows = lines.size();

        if (rows == 0)
            return null;

        if (variable == Variable.FIELD)
        {
            String[][] values2D = new String[rows][];

            for (int i = 0; i < rows; ++i)
            {
                // Each tab separates a field, and each field is whitespace-collapsed, so rows may
                // have different field counts.
                String[] values1D = StringUtil.split(lines.get(i), '\t');

                for (int c = 0; c < values1D.length; ++c)
                    values1D[c] = XMLText.collapseWhiteSpace(values1D[c]);

                values2D[i] = values1D;
            }

            return values2D;
        }
        else
        {
            String[] values1D = new String[rows];

            for (int i = 0; i < rows; ++i)
                values1D[i] = XMLText.collapseWhiteSpace(lines.get(i));

            return values1D;
        }
    }

    /**
     * Reading from a StringReader, an IOException is printed and treated as end of input.
     */
    private static final String readLine(LineNumberReader reader)
    {
        try
        {
            return reader.readLine();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null on success, or an error message, and fills filterList with one triple per
     * filter. Filters are separated by whitespace. Example: "/ +/ /g" has delimiter '/', regex "
     * +", replacement " " and flags "g". An empty regex is a syntax error, but an empty
     * replacement is allowed.
     */
    private static final String parseFilters(String elementId,
        List<Object> filterList)
    {
        filterList.clear();

        int n = elementId.indexOf("#template(");
        if (n <= 0)
            return null; // no filter
        else
            elementId = elementId.substring(0, n).trim();

        if (elementId.length() == 0)
            return null; // no filter

        int len = elementId.length();
        int beg = 0;
        int end;
        boolean[] multi = new boolean[1];

        for (; ; )
        {
            // {delim}{regex}{delim}{repl}{delim}[flags]

            if (beg >= len)
                break;

            char delim = elementId.charAt(beg);

            end = elementId.indexOf(delim, beg+1); // end of regex
            // The regex ends at the next occurrence of the delimiter, so the delimiter cannot
            // appear inside it; any character may serve as the delimiter.
            if (end <= beg+1)
                return Msg.msg("FTA.filterSyntaxError");

            n = elementId.indexOf(delim, end+1); // end of repl.
            if (n < end+1)
                return Msg.msg("FTA.filterSyntaxError");

            String regex = elementId.substring(beg+1, end);
            // "\p{listItemBullet}" is a pseudo-class of this command, not of java.util.regex. It
            // is rewritten into an alternation covering bullet characters, dashes, box-drawing,
            // dingbat and private-use characters, "a." or "1)" markers, "(a)" markers, and Roman
            // numerals followed by a period.
            if (regex.indexOf("\\p{listItemBullet}") >= 0)
            {
                regex = StringUtil.replaceAll(regex,
                    "\\p{listItemBullet}",
                    "(\\u2022|\\u2023|\\u00B7" +
                    "|o|\\*|#|-|[\\u2012-\\u2015]|\\p{InBoxDrawing}|\\p{InDingbats}|\\p{InPrivateUseArea}" +
                    "|(\\p{Alnum}(\\.|\\)))" +
                    "|(\\(\\p{Alnum}\\))" +
                    "|([ivxlcdmIVXLCDM]+\\.))");
            }

            String repl = elementId.substring(end+1, n);

            // Flags run from just after the third delimiter up to the next whitespace or the end
            // of the text.
            beg = end = n+1; // beginning of flags

            while (end < len)
            {
                char ch = elementId.charAt(end);
                if (Character.isWhitespace(ch))
                    break;

                ++end;
            }

            String sflags = null;
            if (end > beg)
                sflags = elementId.substring(beg, end); // flags ("" or "imgs")
            // else no flag

            n = end+1; // skip the separator

            while (n < len)
            {
                char ch = elementId.charAt(n);
                if (!Character.isWhitespace(ch))
                    break;

                ++n;
            }

            beg = n; // beginning of next filter or no more filter

            try
            {
                int flags = parseFlags(sflags, multi);
                Pattern pattern = Pattern.compile(regex, flags);
                // The matcher is created once here on empty input and reset on each value in
                // applyFilters.
                Matcher matcher = pattern.matcher("");

                filterList.add(matcher);
                filterList.add(repl);
                filterList.add(multi[0] ? Boolean.TRUE : Boolean.FALSE);
            }
            catch (Exception e) // PatternSyntaxException + IllegalArgumentException
            {
                // A bad regex or an unknown flag both end parsing here, and the exception's reason
                // becomes the error message.
                return ThrowableUtil.reason(e);
            }
        }

        return null;
    }

    /**
     * UNIX_LINES is always set, so only '\n' counts as a line end for '.', '^' and '$'. With no
     * flags, replaceAll stays false and only the first match is replaced.
     */
    private static final int parseFlags(String sflags, boolean[] replaceAll)
        throws IllegalArgumentException
    {
        int flags = Pattern.UNIX_LINES;
        replaceAll[0] = false;

        if (sflags == null)
            return flags;

        for (int i = 0, n = sflags.length(); i < n; ++i)
        {
            char ch = sflags.charAt(i);
            switch (ch)
            {
            case 'i':
                // UNICODE_CASE is added so that case folding also covers non-ASCII letters.
                flags |= (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                break;
            case 'm':
                flags |= Pattern.MULTILINE;
                break;
            case 's':
                flags |= Pattern.DOTALL;
                break;
            case 'g':
                replaceAll[0] = true;
                break;
            default:
                // Any other character rejects the whole filter; the message is reported through
                // parseFilters.
                throw new IllegalArgumentException(
                    "'" + ch + "', unknown flag; " +
                    "should be 'g', 'i', 'm' or 's'");
            }
        }

        return flags;
    }

    /**
     * Rewrites every value in place, for the flat array and for each row of the field array.
     */
    private static final void filterValues(Object[] values,
        List<Object> filterList)
    {
        if (values instanceof String[][])
        {
            for (String[] values1D : (String[][]) values)
                for (int i = 0; i < values1D.length; ++i)
                    values1D[i] = applyFilters(values1D[i], filterList);
        }
        else
        {
            String[] values1D = (String[]) values;
            for (int i = 0; i < values1D.length; ++i)
                values1D[i] = applyFilters(values1D[i], filterList);
        }
    }

    /**
     * Filters run in list order, each on the previous one's output; e.g. /^- // and then /x/y/g
     * turn "- xx" into "yy".
     */
    private static final String applyFilters(String value,
        List<Object> filterList)
    {
        // Filters are stored as (matcher, replacement, replaceAll) triples.
        int size = filterList.size();

        for (int i = 0; i < size; i += 3)
        {
            Matcher matcher = (Matcher) filterList.get(i+0);
            String repl     = (String)  filterList.get(i+1);
            boolean multi   = (Boolean) filterList.get(i+2);

            matcher.reset(value);

            value = multi ? matcher.replaceAll(repl) :
                            matcher.replaceFirst(repl);
        }

        return value;
    }

    // ---------------------------------------------------------------
    // Replicate stuff
    // ---------------------------------------------------------------

    private static final Name REPLICATE_ATTR = Name.get(
        Namespace.CONFIGURATION, "replicate");

    /**
     * Walks up from the placeholder to the nearest element carrying the replicate attribute,
     * falling back to the element holding the text. For FIELD, a second walk starts at that
     * element's parent, so a marked cell inside a marked row yields the row, and the cell is found
     * again later inside each row copy.
     */
    private static final Element lookupReplicable(Node scopeNode,
        boolean isField)
    {
        Element replicable = null;

        Element scope = (scopeNode.getType() == Node.Type.ELEMENT) ?
            (Element) scopeNode :
            scopeNode.getParentElement();

        for (Element e = scope; e != null; e = e.getParentElement())
        {
            if (e.hasAttribute(REPLICATE_ATTR))
            {
                replicable = e;
                break;
            }
        }

        if (replicable == null)
            replicable = scope; // UGLY hack

        if (!isField || replicable == null)
            return replicable;

        Element p = replicable.getParentElement();

        // First found element wins.
        replicable = null;
        for (Element e = p; e != null; e = e.getParentElement())
        {
            if (e.hasAttribute(REPLICATE_ATTR))
            {
                replicable = e;
                break;
            }
        }

        if (replicable == null)
            replicable = p; // UGLY hack

        return replicable;
    }

    /**
     * For each value, the current clone gets the value, and its successor ("peer") is either an
     * already present sibling still holding the placeholder or a copy made before substitution, so
     * the copy still has the placeholder. Example: <li replicate>{$line}</li> with ["a","b"]
     * yields <li>a</li><li>b</li>, and the unused third copy is dropped.
     */
    private static final void replicate(boolean isField,
        Element tpl, Variable variable, Object[] values)
    {
        Element p = tpl.getParentElement();
        Node prevSibling = tpl.getPreviousSibling();

        Element clone = tpl;

        for (int i = 0; i < values.length; ++i)
        {
            // A following sibling that still contains the placeholder is reused rather than
            // copied, so repeated template rows are filled in order.
            Element peer = nextSiblingElement(clone);
            Object value = values[i];

            if (peer == null || !containsVar(peer, variable))
            {
                Node copy = clone.copy();
                peer = (Element) copy;
            }

            // For FIELD, value is one row of fields, and the inner replicable is looked up in this
            // clone and replicated with those fields.
            if (isField)
            {
                Element found = null;

                // Look for a replicable in clone (there should be at
                // most one replicable in clone).
                Text node = findVarContainer(clone, variable);
                if (node != null)
                {
                    found = lookupReplicable(node, false);
                }

                if (found != null)
                {
                    replicate(false, found, variable, (String[]) value);
                }
            }
            else
            {
                substituteVar(clone, variable, (String) value);
            }

            // Only fresh copies lack a parent; the first clone and reused siblings are already in
            // place.
            if (clone.getParent() == null)
            {
                // after prevSibling
                p.insertChild(prevSibling.getNextSibling(), clone);
            }

            // Must end up with clone not being a replicable.
            clone.removeAttribute(REPLICATE_ATTR);

            prevSibling = clone;
            clone = peer;
        }

        // Remove extra paragraphs.
        for (; ; )
        {
            // Stops at a fresh copy that was never attached, or at the end of the siblings.
            if (clone == null || clone.getParent() != p)
                break;

            // Siblings still holding an unfilled placeholder are surplus template slots and are
            // removed, up to the first sibling without one.
            if (!containsVar(clone, variable))
                break;

            Element nextSibling = nextSiblingElement(clone);

            p.removeChild(clone); // removes attached children

            clone = nextSibling;
        }
    }

    /**
     * Skips text and other non-element nodes between elements.
     */
    private static final Element nextSiblingElement(Element element)
    {
        Node sibling = element.getNextSibling();

        while (sibling != null)
        {
            if (sibling.getType() == Node.Type.ELEMENT)
                return (Element) sibling;

            sibling = sibling.getNextSibling();
        }

        return null;
    }

    private static final boolean containsVar(Element tpl, Variable variable)
    {
        return (findVarContainer(tpl, variable) != null);
    }

    /**
     * Depth-first search for the first Text whose placeholder, as chosen by Variable.find, equals
     * the requested kind.
     */
    private static final Text findVarContainer(Element tpl, Variable variable)
    {
        for (Node node = tpl.getFirstChild(); node != null;)
        {
            switch (node.getType())
            {
            case TEXT:
            {
                Text text = (Text) node;
                if (Variable.find(text.getText()) == variable)
                    return text;
                break;
            }

            case ELEMENT:
            {
                Text found = findVarContainer((Element) node, variable);
                if (found != null)
                    return found;
                break;
            }

            default:
                break;
            }

            node = node.getNextSibling();
        }

        return null;
    }

    private static final void substituteVar(Element tpl, Variable variable,
        String value)
    {
        // Only the first matching text node is substituted, but every occurrence of the
        // placeholder inside it is replaced.
        Text node = findVarContainer(tpl, variable);
        if (node != null)
        {
            String text = node.getText();

            text = StringUtil.replaceAll(text, variable.toString(), value);

            node.setText(text);
        }
    }

    // ---------------------------------------------------------------
    // Misc
    // ---------------------------------------------------------------

    static final String toString(Element element)
    {
        StringWriter sw = new StringWriter();

        // The declaration is written by hand, so the result begins with "<?xml ", the same prefix
        // that prepare and doExecute reject as non-plain clipboard text.
        sw.write("<?xml version='1.0'?>\n");

        DocumentWriter writer = new DocumentWriter(sw);
        try
        {
            writer.write(element);
        }
        catch (IOException e)
        {
            // won't happen
        }

        return sw.toString();
    }
}
