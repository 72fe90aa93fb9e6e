/*
 * Gives each node of a web document view an HTML start and end string that the client renders.
 * Styled elements go through createStyledElementView, which maps the CSS display to a view class
 * and tag, turns the element's style into a class name taken from the shared CSS rules, and writes
 * generated content as non-editable spans. Rules pile up in cssRules as views are built, are
 * emptied when the document or the style sheet state is reset, and are handed out by
 * getSharedStyles. Counters, XPath labels and form controls are registered as custom parts with
 * the manager this factory creates and rendered as tags whose id is the part's id.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xmledit.cssext.form.DatePickerFormat;
import com.obdelio.xmledit.cssext.form.DatePickerType;
import com.obdelio.xmledit.cssext.form.FormUtil;
import com.obdelio.xmledit.cssext.form.ValueEditor;
import com.obdelio.xmledit.cssext.form.ValueEditorFactory;
import com.obdelio.xmledit.styled.CounterState;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.SimpleCounterState;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.styled.ViewParameters;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.TextNodeView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The view factory of a WebDocumentView. Each view it creates carries its HTML rendering: an
 * element gives a tag whose id is the node UID and whose class names a dynamic CSS rule made from
 * its style; a text node gives a span holding its text. Without a style sheet, the document is
 * shown as a tree of tagged blocks.
 */
public class WebViewFactory extends ViewFactoryBase
{
    /**
     * Rules that apply whatever the style sheet: tree views show their tags.
     */
    private static final String BASE_STYLES =
        ".xxe-tree { display: block; margin-left: 1em; font-family: monospace; }\n" +
        ".xxe-tree::before { content: '<' attr(data-tag) '>'; color: #800080; }\n" +
        ".xxe-tree::after { content: '</' attr(data-tag) '>'; color: #800080; }\n" +
        ".xxe-comment { color: #808080; }\n" +
        ".xxe-pi { color: #008080; }\n" +
        ".xxe-gc { color: #404040; }";

    /**
     * Collects the dynamic CSS rules of all views; add returns the class name to write on a tag.
     */
    private final CSSRules cssRules;

    public WebViewFactory(WebDocumentView docView)
    {
        super(docView);

        // The serial number of the XML editor keeps the class names of two editors apart.
        Object serialNumber = docView.getCommandEnv().getProperty(
            WebViewFactory.class.getName() + ".xmlEditorSerialNumber");
        // Serial number 2 gives class names prefixed "xxe-s2-"; without a serial number the prefix
        // is "xxe-s-".
        cssRules = new CSSRules("xxe-s" +
                                ((serialNumber == null)? "" : serialNumber) + "-");
    }

    @Override
    protected CustomViewManager createCustomViewManager()
    {
        // appendContent casts the manager to this type, so this override must keep returning a
        // WebCustomViewManager.
        return new WebCustomViewManager(this);
    }

    /**
     * Returns the rules that every rendering needs.
     */
    public String getBaseStyles()
    {
        return BASE_STYLES;
    }

    /**
     * Returns all the dynamic rules created so far.
     */
    public String getSharedStyles()
    {
        // Null rather than an empty string when no rule has been added yet.
        String all = cssRules.getAll();
        return (all.length() == 0)? null : all;
    }

    @Override
    public void setDocument(Document doc)
    {
        // A new document is rendered from scratch, with all its rules.
        cssRules.clear();
        // Rules are cleared before the document changes, so no class made for the previous
        // document is kept.
        super.setDocument(doc);
    }

    @Override
    protected void resetStyleSheetState()
    {
        super.resetStyleSheetState();
        // Called by the superclass constructor too, before cssRules exists.
        if (cssRules != null) {
            cssRules.clear();
        }
    }

    // -----------------------------------------------------------------------
    // Element views
    // -----------------------------------------------------------------------

    @Override
    public ElementView createElementView(Element elem, ElementView parent)
    {
        // The counter actions of an earlier rendering go; createStyledElementView registers them
        // again.
        if (styleSheet != null) {
            // Only styled element views register counter actions, and they exist only with a style
            // sheet.
            unregisterCounterActions(elem);
        }
        return super.createElementView(elem, parent);
    }

    @Override
    protected ElementView createTreeElementView(Element elem, ElementView parent)
    {
        // A tree view uses no dynamic rule: the xxe-tree class of the base styles draws the tag
        // before and after it from data-tag.
        WebElementView view = new WebElementView(elem);

        StringBuilder html = new StringBuilder();
        html.append("<div id=\"");
        html.append(WebDocumentView.getNodeUID(elem));
        html.append("\" class=\"xxe-tree\" data-tag=");
        // quoteXML writes the formatted name with its own quotes, escaped, as the value of
        // data-tag.
        XMLText.quoteXML(elem.getName().format(false, elem), html);
        html.append('>');
        view.setHTMLRendering(new HTMLRendering(html.toString(), "</div>"));

        return view;
    }

    @Override
    protected ElementView createStyledElementView(
        Style style, ViewParameters params, StyleSpec spec,
        Style markerStyle, ViewParameters markerParams, StyleSpec markerSpec,
        Style afterStyle, ViewParameters afterParams, StyleSpec afterSpec,
        Element elem, ElementView parent)
    {
        WebElementView view;
        HTMLRendering rendering;
        // Defaults that each case below overrides as needed: a div with no CSS display and not
        // inline.
        String tag = "div";
        String cssDisplay = null;
        boolean isInline = false;

        switch (params.display) {
        case NONE:
            // Display none gives no view at all for the element.
            return null;

        case TABLE:
        case INLINE_TABLE: {
            // A table keeps the div tag; its TableRendering carries whether the columns can be
            // resized.
            view = new WebTableView(elem);
            TableRendering tableRendering = new TableRendering();
            tableRendering.resizableColumns = params.resizableColumns;
            rendering = tableRendering;
        }
            break;

        case TABLE_COLUMN_GROUP:
            view = new WebColumnGroupView(elem);
            rendering = new HTMLRendering();
            tag = "nav";
            break;

        case TABLE_COLUMN:
            view = new WebColumnView(elem);
            rendering = new HTMLRendering();
            tag = "nav";
            break;

        case TABLE_HEADER_GROUP:
        case TABLE_ROW_GROUP:
        case TABLE_FOOTER_GROUP: {
            WebRowGroupView rowGroup = new WebRowGroupView(elem);
            // The three row group kinds all render as tbody; only a header group gets the header
            // role.
            rowGroup.setHeaderRole(params.display ==
                                   StyleValue.Keyword.TABLE_HEADER_GROUP);
            view = rowGroup;
            rendering = new RowGroupRendering();
            tag = "tbody";
        }
            break;

        case TABLE_ROW:
            view = new WebRowView(elem);
            rendering = new RowRendering();
            tag = "tr";
            break;

        case TABLE_CELL:
            view = new WebCellView(elem);
            rendering = new HTMLRendering();
            tag = "td";
            break;

        case SUBTABLE:
            view = new WebSubtableView(elem);
            rendering = new HTMLRendering();
            // A subtable is rendered as a cell, with a td tag.
            tag = "td";
            break;

        case TREE:
        case INLINE_TREE:
            // Tree views name their tags, but keep the element's style.
            view = new WebElementView(elem);
            rendering = new HTMLRendering();
            // TREE maps to block and INLINE_TREE to inline-block.
            cssDisplay = (params.display == StyleValue.Keyword.TREE)?
                "block" : "inline-block";
            break;

        case BLOCK:
        case LIST_ITEM:
        case INLINE_BLOCK:
            view = new WebElementView(elem);
            rendering = new HTMLRendering();
            // The keyword's string is written as the CSS display value.
            cssDisplay = params.display.toString();
            break;

        default:
            // Inline and anything this factory cannot render otherwise.
            view = new WebElementView(elem);
            rendering = new HTMLRendering();
            tag = "span";
            cssDisplay = "inline";
            // Only this case passes true for inline to initStyledView.
            isInline = true;
            break;
        }

        view.initStyledView(style, params, isInline);
        // Registered before any counter of the generated content computes its label.
        registerCounterActions(elem, spec, markerSpec, afterSpec);

        ArrayList<CSSRules.Property> props = new ArrayList<CSSRules.Property>();
        // The display keyword is always recorded in -xxe-display; display itself is set only when
        // a case chose a value, so tables, rows and cells leave it to their tag and style.
        props.add(new CSSRules.Property("-xxe-display", params.display.toString()));
        if (cssDisplay != null) {
            props.add(new CSSRules.Property("display", cssDisplay));
        }
        // The rendering is passed along with the style and extra properties; the returned class
        // name goes on the tag.
        String className = cssRules.add(style, props, rendering);

        StringBuilder html = new StringBuilder();
        html.append('<');
        html.append(tag);
        html.append(" id=\"");
        html.append(WebDocumentView.getNodeUID(elem));
        html.append('"');
        html.append(" class=\"");
        // A tree view gets xxe-tree before its style class so the base rules show its tag.
        if (view.isTreeView()) {
            html.append("xxe-tree ");
        }
        html.append(className);
        html.append('"');
        if (view.isTreeView()) {
            html.append(" data-tag=");
            XMLText.quoteXML(elem.getName().format(false, elem), html);
        }
        if (view instanceof WebCell) {
            WebCell cell = (WebCell) view;
            // Spans are written only above 1, the HTML default, so a cell spanning 3 rows gets
            // rowspan="3" while a plain cell gets neither attribute.
            if (cell.getColumnSpan() > 1) {
                html.append(" colspan=\"");
                html.append(cell.getColumnSpan());
                html.append('"');
            }
            if (cell.getRowSpan() > 1) {
                html.append(" rowspan=\"");
                html.append(cell.getRowSpan());
                html.append('"');
            }
        }
        html.append('>');

        StringBuilder end = new StringBuilder();
        // Tree views get no generated content, only their closing tag.
        if (!view.isTreeView()) {
            // Generated content (::before, content, ::after) is rendered as read-only HTML.
            appendGeneratedContent(markerSpec, markerParams, markerStyle, view,
                                   rendering, html);
            if (spec.content != null) {
                // The content replaces the children of the element, which get no view.
                view.setCustomView(true);
                // Marker content is appended first, then the content, both into the start tag's
                // HTML; after content goes into the end string, before the closing tag.
                appendGeneratedContent(spec, params, style, view, rendering, html);
            }
            appendGeneratedContent(afterSpec, afterParams, afterStyle, view,
                                   rendering, end);
        }
        end.append("</");
        end.append(tag);
        end.append('>');

        // Start and end are set on the rendering object itself, which for tables and rows is a
        // subclass instance.
        rendering.htmlStart = html.toString();
        rendering.htmlEnd = end.toString();
        view.setHTMLRendering(rendering);

        return view;
    }

    private void appendGeneratedContent(StyleSpec spec, ViewParameters params, 
                                        Style style, WebElementView view,
                                        HTMLRendering rendering,
                                        StringBuilder html)
    {
        // Nothing is written without a spec, without content, or when the pseudo-element has
        // display none.
        if (spec == null || spec.content == null ||
            params.display == StyleValue.Keyword.NONE) {
            return;
        }

        StringBuilder content = new StringBuilder();
        appendContent(spec.content, view, content);
        // Empty content yields no span, and no CSS rule is added for it.
        if (content.length() == 0) {
            return;
        }

        // The generated content's own style gets a class, with no extra properties.
        String className = cssRules.add(style, null, rendering);

        html.append("<span class=\"xxe-gc ");
        html.append(className);
        // contenteditable false keeps the client from editing generated text.
        html.append("\" contenteditable=\"false\">");
        html.append(content);
        html.append("</span>");
    }

    /**
     * Appends the HTML of a content value. Counters, XPath labels and value editors are custom
     * parts of the view: each is a tag whose id lets the part send its changes; an icon is a
     * character of an icon font; anything else is text.
     */
    private void appendContent(StyleValue value, WebElementView view,
                               StringBuilder html)
    {
        Element elem = view.getElement();
        WebCustomViewManager manager = (WebCustomViewManager) customViewManager;
        // A list or a content() function contributes each of its values; any other value is
        // handled as a one-item list.
        StyleValue[] list = (value.type == StyleValue.Type.LIST ||
                             (value.type == StyleValue.Type.FUNCTION &&
                              "content".equals(value.string)))?
            value.list : new StyleValue[] { value };

        for (StyleValue item : list) {
            if (item.type == StyleValue.Type.FUNCTION) {
                // A function is evaluated first, so its result may turn out to be any of the types
                // below.
                item = callFunction(item, elem);
            }

            WebCustomPart part = null;
            String text = null;
            String icon = null;
            String iconClass = "xxe-icon";

            if (item.type == StyleValue.Type.LIST) {
                // A nested list is flattened into the same HTML by recursion.
                appendContent(item, view, html);
            } else if (item.type == StyleValue.Type.COUNTER ||
                       item.type == StyleValue.Type.COUNTERS) {
                // The counter is registered as a custom part; its current label is the tag's
                // initial text.
                CounterCP counter = CounterCP.add(CounterState.fromStyleValue(item),
                                                  view, manager);
                part = counter;
                text = counter.getLabel();
            } else if (item.type == StyleValue.Type.IDENTIFIER &&
                       (item.keyword == StyleValue.Keyword.DISC ||
                        item.keyword == StyleValue.Keyword.CIRCLE ||
                        item.keyword == StyleValue.Keyword.SQUARE)) {
                // SQUARE looks up the icon named filled-square; DISC and CIRCLE use their
                // keyword's string as the icon name.
                icon = CSSIcons.getCode((item.keyword == StyleValue.Keyword.SQUARE)?
                                        "filled-square" : item.keyword.toString());
            } else if (item.type != StyleValue.Type.FUNCTION) {
                // Any value that is not a function left over from evaluation becomes text.
                text = contentToToolTip(item, elem);
            } else if (item.string.startsWith("simple-counter")) {
                SimpleCounterState state = SimpleCounterState.fromStyleValue(item);
                // When no state can be read from the function, nothing is appended for it.
                if (state != null) {
                    SimpleCounterCP counter = SimpleCounterCP.add(state, view, manager);
                    part = counter;
                    text = counter.getLabel();
                }
            } else if (item.string.equals("icon")) {
                // An icon of the CSS icon font, else of the stock icon font.
                String name = (item.list.length == 0)? null : item.list[0].stringValue();
                // If neither icon font knows the name, icon stays null and nothing is written for
                // this value.
                if ((icon = CSSIcons.getCode(name)) == null) {
                    icon = StockIcons.getCode(name);
                    iconClass = "xxe-stock-icon";
                }
            } else if ((text = contentToToolTip(item, elem)) == null &&
                       (item.string.equals("label") || isValueEditorFactory(
                           StyledViewFactory.findFactoryClass(item.string)))) {
                // Functions that give text, such as element-label(), are not looked up.
                appendFormPart(item, view, manager, html);
            }

            // An icon wins, then a custom part with its text, then plain escaped text; a value
            // producing none of these adds nothing.
            if (icon != null) {
                html.append("<span class=\"").append(iconClass).append("\">");
                html.append(icon).append("</span>");
            } else if (part != null) {
                appendPart("span", part, text, html);
            } else if (text != null) {
                XMLText.escapeXML(text, html);
            }
        }
    }

    private static boolean isValueEditorFactory(Class<?> factoryClass)
    {
        // An unknown function name gives no class and so is not a form control.
        return factoryClass != null &&
            ValueEditorFactory.class.isAssignableFrom(factoryClass);
    }

    /**
     * Adds and appends the custom part of label() or of a form control. A label shows the value
     * of its attribute, else its XPath expression; value-editor() takes its control from the data
     * type. A date picker or number field gets the formatter of the values that the client edits.
     */
    private void appendFormPart(StyleValue item, WebElementView view,
                                WebCustomViewManager manager, StringBuilder html)
    {
        Element elem = view.getElement();
        HashMap<String, Object> params = new HashMap<String, Object>();
        Name attribute = null;
        // The arguments are read as name value pairs; a trailing unpaired value is ignored. The
        // attribute pair is resolved to a Name, any other named pair is stored as a string
        // parameter.
        for (int i = 0; i + 1 < item.list.length; i += 2) {
            if ("attribute".equals(item.list[i].string)) {
                attribute = item.list[i + 1].nameValue(elem, styleSheet);
            } else if (item.list[i].string != null) {
                params.put(item.list[i].string, item.list[i + 1].stringValue(elem));
            }
        }

        String control = item.string;
        // A label without an attribute is an XPath label when an xpath parameter is given, else
        // nothing; it never becomes a value editor.
        if (control.equals("label") && attribute == null) {
            if (params.get("xpath") != null) {
                try {
                    XPathLabelCP label = XPathLabelCP.add(ExprParser.parseStringExpr(
                        (String) params.get("xpath"), styleSheet), view, manager);
                    appendPart("span", label, label.getText(), html);
                } catch (ParseException e) {
                    // A bad expression is reported and no label is appended.
                    reportError(e.getMessage(), null);
                }
            }
            return;
        } else if (control.equals("value-editor")) {
            // createRenderer fills the parameters from the data type, including controlType;
            // without one nothing is appended.
            ValueEditor.createRenderer(elem, attribute, params);
            if ((control = (String) params.get("controlType")) == null) {
                return;
            }
        }

        ValueEditorCP editor = ValueEditorCP.add(attribute, view, manager);
        // Null unless the control names a date picker; the format defaults to
        // STANDARD_OMIT_TIME_ZONE when missing or not recognized.
        DatePickerType pick = DatePickerType.fromPickerName(control);
        if (pick != null) {
            DatePickerFormat format =
                DatePickerFormat.fromString((String) params.get("format"));
            editor.setValueFormatter(new DatePickerFormatter(
                pick, (format == null)? DatePickerFormat.STANDARD_OMIT_TIME_ZONE : format,
                (String) params.get("pattern"),
                FormUtil.getLocale((String) params.get("language"),
                                   (String) params.get("country"),
                                   (String) params.get("variant")), null, -1));
        } else if (control.equals("number-field")) {
            // A number field formats its values by the data-type parameter.
            editor.setValueFormatter(new NumberFormatter((String) params.get("data-type")));
        }

        // A label renders as a span, any other control as a tag named after it, so number-field
        // gives xxe-number-field; the first item of getValueAndState is its text.
        appendPart(control.equals("label")? "span" : "xxe-" + control, editor,
                   (String) editor.getValueAndState()[0], html);
    }

    /**
     * Appends the tag of a custom part: its id is the one the part's changes name.
     */
    private static void appendPart(String tag, WebCustomPart part, String text,
                                   StringBuilder html)
    {
        html.append('<').append(tag).append(" id=\"").append(part.id).append("\">");
        // A null text gives an empty element; any text is escaped.
        XMLText.escapeXML((text == null)? "" : text, html);
        html.append("</").append(tag).append('>');
    }

    // -----------------------------------------------------------------------
    // Text views
    // -----------------------------------------------------------------------

    @Override
    protected TextNodeView createTreeTextView(Text text, ElementView parent)
    {
        // Tree text keeps its spaces only when hasPreserveSpace says so.
        return createTextNodeView(text, hasPreserveSpace(text), "xxe-text");
    }

    @Override
    protected TextNodeView createTreeCommentView(Comment node, ElementView parent)
    {
        // Comments keep their spaces, as do processing instructions below.
        return createTextNodeView(node, true, "xxe-comment");
    }

    @Override
    protected TextNodeView createTreePIView(ProcessingInstruction node,
                                            ElementView parent)
    {
        return createTextNodeView(node, true, "xxe-pi");
    }

    @Override
    protected TextNodeView createStyledTextView(Style style, Text text, 
                                                ElementView parent)
    {
        // Only white-space pre preserves spaces; every other value of the style does not.
        return createTextNodeView(text, style.whiteSpace == Style.WhiteSpace.PRE,
                                  "xxe-text");
    }

    @Override
    protected TextNodeView createStyledTextNodeView(
        Style style, ViewParameters params, StyleSpec spec,
        TextNode node, ElementView parent)
    {
        if (params.display == StyleValue.Keyword.NONE) {
            // Display none gives no view for the comment or processing instruction.
            return null;
        }

        // Any node that is not a comment gets the processing instruction class.
        return createTextNodeView(
            node, true,
            (node.getType() == Node.Type.COMMENT)? "xxe-comment" : "xxe-pi");
    }

    /**
     * A text view renders as a span whose id is the node UID and whose content is the text.
     */
    private static TextNodeView createTextNodeView(TextNode node, 
                                                   boolean preserveSpace, 
                                                   String className)
    {
        WebTextNodeView view = new WebTextNodeView(node, preserveSpace);

        StringBuilder html = new StringBuilder();
        html.append("<span id=\"");
        html.append(WebDocumentView.getNodeUID(node));
        html.append("\" class=\"");
        html.append(className);
        html.append('"');
        if (preserveSpace) {
            // Preserved spaces are rendered with pre-wrap, so long lines still wrap.
            html.append(" style=\"white-space: pre-wrap;\"");
        }
        html.append('>');
        // The text is escaped, so markup characters in it show as text.
        XMLText.escapeXML(node.getText(), html);

        view.setHTMLRendering(new HTMLRendering(html.toString(), "</span>"));
        return view;
    }
}
