package com.obdelio.xmleditsrv.webview;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.styled.ViewParameters;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.TextNodeView;

import java.util.ArrayList;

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

    private final CSSRules cssRules;

    public WebViewFactory(WebDocumentView docView)
    {
        super(docView);

        // The serial number of the XML editor keeps the class names of two editors apart.
        Object serialNumber = docView.getCommandEnv().getProperty(
            WebViewFactory.class.getName() + ".xmlEditorSerialNumber");
        cssRules = new CSSRules("xxe-s" +
                                ((serialNumber == null)? "" : serialNumber) + "-");
    }

    @Override
    protected CustomViewManager createCustomViewManager()
    {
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
        String all = cssRules.getAll();
        return (all.length() == 0)? null : all;
    }

    @Override
    public void setDocument(Document doc)
    {
        // A new document is rendered from scratch, with all its rules.
        cssRules.clear();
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
    protected ElementView createTreeElementView(Element elem, ElementView parent)
    {
        WebElementView view = new WebElementView(elem);

        StringBuilder html = new StringBuilder();
        html.append("<div id=\"");
        html.append(WebDocumentView.getNodeUID(elem));
        html.append("\" class=\"xxe-tree\" data-tag=");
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
        String tag = "div";
        String cssDisplay = null;
        boolean isInline = false;

        switch (params.display) {
        case NONE:
            return null;

        case TABLE:
        case INLINE_TABLE: {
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
            tag = "td";
            break;

        case TREE:
        case INLINE_TREE:
            // Tree views name their tags, but keep the element's style.
            view = new WebElementView(elem);
            rendering = new HTMLRendering();
            cssDisplay = (params.display == StyleValue.Keyword.TREE)?
                "block" : "inline-block";
            break;

        case BLOCK:
        case LIST_ITEM:
        case INLINE_BLOCK:
            view = new WebElementView(elem);
            rendering = new HTMLRendering();
            cssDisplay = params.display.toString();
            break;

        default:
            // Inline and anything this factory cannot render otherwise.
            view = new WebElementView(elem);
            rendering = new HTMLRendering();
            tag = "span";
            cssDisplay = "inline";
            isInline = true;
            break;
        }

        view.initStyledView(style, params, isInline);

        ArrayList<CSSRules.Property> props = new ArrayList<CSSRules.Property>();
        props.add(new CSSRules.Property("-xxe-display", params.display.toString()));
        if (cssDisplay != null) {
            props.add(new CSSRules.Property("display", cssDisplay));
        }
        String className = cssRules.add(style, props, rendering);

        StringBuilder html = new StringBuilder();
        html.append('<');
        html.append(tag);
        html.append(" id=\"");
        html.append(WebDocumentView.getNodeUID(elem));
        html.append('"');
        html.append(" class=\"");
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
        if (!view.isTreeView()) {
            // Generated content (::before, ::after) is rendered as read-only text.
            appendGeneratedContent(markerSpec, markerParams, markerStyle, elem, 
                                   rendering, html);
            appendGeneratedContent(afterSpec, afterParams, afterStyle, elem,
                                   rendering, end);
        }
        end.append("</");
        end.append(tag);
        end.append('>');

        rendering.htmlStart = html.toString();
        rendering.htmlEnd = end.toString();
        view.setHTMLRendering(rendering);

        return view;
    }

    private void appendGeneratedContent(StyleSpec spec, ViewParameters params, 
                                        Style style, Element elem,
                                        HTMLRendering rendering,
                                        StringBuilder html)
    {
        if (spec == null || spec.content == null ||
            params.display == StyleValue.Keyword.NONE) {
            return;
        }

        String text = contentToToolTip(spec.content, elem);
        if (text == null) {
            return;
        }

        String className = cssRules.add(style, null, rendering);

        html.append("<span class=\"xxe-gc ");
        html.append(className);
        html.append("\" contenteditable=\"false\">");
        XMLText.escapeXML(text, html);
        html.append("</span>");
    }

    // -----------------------------------------------------------------------
    // Text views
    // -----------------------------------------------------------------------

    @Override
    protected TextNodeView createTreeTextView(Text text, ElementView parent)
    {
        return createTextNodeView(text, hasPreserveSpace(text), "xxe-text");
    }

    @Override
    protected TextNodeView createTreeCommentView(Comment node, ElementView parent)
    {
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
        return createTextNodeView(text, style.whiteSpace == Style.WhiteSpace.PRE,
                                  "xxe-text");
    }

    @Override
    protected TextNodeView createStyledTextNodeView(
        Style style, ViewParameters params, StyleSpec spec,
        TextNode node, ElementView parent)
    {
        if (params.display == StyleValue.Keyword.NONE) {
            return null;
        }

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
            html.append(" style=\"white-space: pre-wrap;\"");
        }
        html.append('>');
        XMLText.escapeXML(node.getText(), html);

        view.setHTMLRendering(new HTMLRendering(html.toString(), "</span>"));
        return view;
    }
}
