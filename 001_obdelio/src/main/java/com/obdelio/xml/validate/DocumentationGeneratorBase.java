package com.obdelio.xml.validate;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates the HTML pages documenting a SubDocumentType: an index of its elements
 * (index.html), its namespaces (namespaces.html) and a page per element type, which lists the
 * content, the child elements and the attributes of the element. The generators of each schema
 * language extend this class: they list the element types and may describe more.
 */
public abstract class DocumentationGeneratorBase
{
    /**
     * A generated page: its file name, its title and its HTML.
     */
    public static final class PageInfo
    {
        public String name;
        public String title;
        public String html;
    }

    /** Navigation bar at the top of the pages. */
    public static final int TOP_NAVIGATION_BAR = 0x1;
    /** Navigation bar at the bottom of the pages. */
    public static final int BOTTOM_NAVIGATION_BAR = 0x2;

    protected boolean contentMetaAdded = true;
    protected int navigationBars = TOP_NAVIGATION_BAR | BOTTOM_NAVIGATION_BAR;
    protected PrefixPreferences prefixPreferences;
    protected SubDocumentType subDocumentType;

    private final ArrayList<Name> elementNames = new ArrayList<Name>();
    private final ArrayList<ElementType> elementTypes = new ArrayList<ElementType>();
    private final ArrayList<String> pageNames = new ArrayList<String>();

    /**
     * Whether the pages have a &lt;meta&gt; giving their content type and encoding.
     */
    public void setContentMetaAdded(boolean added)
    {
        contentMetaAdded = added;
    }

    /**
     * A combination of TOP_NAVIGATION_BAR and BOTTOM_NAVIGATION_BAR; 0 for none.
     */
    public void setNavigationBars(int bars)
    {
        navigationBars = bars;
    }

    /**
     * The prefixes used in the names shown; may be null.
     */
    public void setPrefixPreferences(PrefixPreferences prefixPreferences)
    {
        this.prefixPreferences = prefixPreferences;
    }

    /**
     * Sets the documented sub-document type and lists its element types.
     */
    public void initSubDocumentType(SubDocumentType subDocumentType)
    {
        this.subDocumentType = subDocumentType;
        elementNames.clear();
        elementTypes.clear();
        pageNames.clear();

        collectElementTypes(elementNames, elementTypes);

        for (int i = 0; i < elementNames.size(); ++i) {
            String page = elementNames.get(i).localPart + ".html";
            if (pageNames.contains(page)) {
                page = elementNames.get(i).localPart + "-" + i + ".html";
            }
            pageNames.add(page);
        }
    }

    /**
     * Adds to names and types the elements that subDocumentType declares and their types.
     */
    protected abstract void collectElementTypes(List<Name> names, List<ElementType> types);

    /**
     * Returns the type documented by the page named pageName; null if none.
     */
    public ElementType getElementType(String pageName)
    {
        int index = pageNames.indexOf(pageName);
        return (index < 0) ? null : elementTypes.get(index);
    }

    /**
     * Returns the index of the page documenting type; -1 if none.
     */
    protected int indexOf(ElementType type)
    {
        for (int i = 0; i < elementTypes.size(); ++i) {
            if (elementTypes.get(i).equals(type)) {
                return i;
            }
        }
        return -1;
    }

    protected NamespaceToPrefixes getNamespaceToPrefixes()
    {
        return (prefixPreferences != null) ? prefixPreferences : PrefixPreferences.INSTANCE;
    }

    // -----------------------------------------------------------------------

    public void generateIndexPage(PageInfo pageInfo)
    {
        StringBuilder body = new StringBuilder();
        body.append("<ul>\n");
        for (int i = 0; i < elementNames.size(); ++i) {
            body.append("<li>");
            appendLink(pageNames.get(i), elementNames.get(i).format(false,
                getNamespaceToPrefixes()), body);
            body.append("</li>\n");
        }
        body.append("</ul>\n");

        finish("index.html", Msg.msg("DGB.index"), body, pageInfo);
    }

    public void generateNamespacesPage(PageInfo pageInfo)
    {
        StringBuilder body = new StringBuilder();
        body.append("<table border=\"1\">\n<tr><th>");
        body.append(XMLText.escapeXML(Msg.msg("DGB.prefix"))).append("</th><th>");
        body.append(XMLText.escapeXML(Msg.msg("DGB.namespace"))).append("</th></tr>\n");

        Namespace[] namespaces = subDocumentType.getTargetNamespaces();
        if (namespaces != null) {
            for (Namespace namespace : namespaces) {
                String[] prefixes = getNamespaceToPrefixes().namespaceToPrefixes(namespace);
                String prefix = (prefixes == null || prefixes.length == 0) ? "" : prefixes[0];
                body.append("<tr><td>").append(XMLText.escapeXML(prefix)).append("</td><td>");
                body.append(XMLText.escapeXML(namespace.uri)).append("</td></tr>\n");
            }
        }
        body.append("</table>\n");

        finish("namespaces.html", Msg.msg("DGB.namespaces"), body, pageInfo);
    }

    /**
     * Generates the page of type; returns false if this generator does not document it.
     */
    public boolean generateElementPage(ElementType type, PageInfo pageInfo)
    {
        int index = indexOf(type);
        if (index < 0) {
            return false;
        }

        NamespaceToPrefixes prefixes = getNamespaceToPrefixes();
        String label = elementNames.get(index).format(false, prefixes);

        StringBuilder body = new StringBuilder();
        body.append("<p>").append(XMLText.escapeXML(Msg.msg("DGB.content"))).append(' ');
        body.append(XMLText.escapeXML(Msg.msg("DGB." + type.getElementContentType())));
        body.append("</p>\n");

        Field[] children = type.getChildElementFields();
        if (children.length > 0) {
            body.append("<h2>").append(XMLText.escapeXML(Msg.msg("DGB.childElements")));
            body.append("</h2>\n<ul>\n");
            for (Field field : children) {
                body.append("<li>");
                String childLabel = field.getFieldLabel(false, prefixes);
                Name name = field.getFieldName();
                int childIndex = (name == null) ? -1 :
                    indexOf(type.getChildElementType(field, name));
                if (childIndex >= 0) {
                    appendLink(pageNames.get(childIndex), childLabel, body);
                } else {
                    body.append(XMLText.escapeXML(childLabel));
                }
                body.append("</li>\n");
            }
            body.append("</ul>\n");
        }

        Field[] attributes = type.getAttributeFields();
        if (attributes.length > 0) {
            body.append("<h2>").append(XMLText.escapeXML(Msg.msg("DGB.attributes")));
            body.append("</h2>\n<ul>\n");
            for (Field field : attributes) {
                body.append("<li>");
                body.append(XMLText.escapeXML(field.getFieldLabel(true, prefixes)));
                AttributeType attributeType = (field.getFieldName() == null) ? null :
                    type.getAttributeType(field, field.getFieldName());
                String dataLabel = (attributeType == null) ? null :
                    attributeType.getAttributeDataType().getDataTypeLabel(prefixes);
                if (dataLabel != null) {
                    body.append(": ").append(XMLText.escapeXML(dataLabel));
                }
                if (type.isRequiredAttribute(field)) {
                    body.append(' ').append(XMLText.escapeXML(Msg.msg("DGB.required")));
                }
                body.append("</li>\n");
            }
            body.append("</ul>\n");
        }

        appendElementDescription(type, body);

        finish(pageNames.get(index), label, body, pageInfo);
        return true;
    }

    /**
     * Adds to an element page what the schema language tells about type (e.g. its content
     * model). Does nothing by default.
     */
    protected void appendElementDescription(ElementType type, StringBuilder body)
    {
    }

    // -----------------------------------------------------------------------

    private static void appendLink(String href, String label, StringBuilder out)
    {
        out.append("<a href=").append(XMLText.quoteXML(href)).append('>');
        out.append(XMLText.escapeXML(label)).append("</a>");
    }

    private void appendNavigationBar(StringBuilder out)
    {
        out.append("<p>");
        appendLink("index.html", Msg.msg("DGB.index"), out);
        out.append(" | ");
        appendLink("namespaces.html", Msg.msg("DGB.namespaces"), out);
        out.append("</p>\n");
    }

    private void finish(String name, String title, StringBuilder body, PageInfo pageInfo)
    {
        StringBuilder html = new StringBuilder("<html>\n<head>\n");
        if (contentMetaAdded) {
            html.append("<meta http-equiv=\"Content-Type\"");
            html.append(" content=\"text/html; charset=UTF-8\">\n");
        }
        html.append("<title>").append(XMLText.escapeXML(title)).append("</title>\n");
        html.append("</head>\n<body>\n");
        if ((navigationBars & TOP_NAVIGATION_BAR) != 0) {
            appendNavigationBar(html);
        }
        html.append("<h1>").append(XMLText.escapeXML(title)).append("</h1>\n");
        html.append(body);
        if ((navigationBars & BOTTOM_NAVIGATION_BAR) != 0) {
            appendNavigationBar(html);
        }
        html.append("</body>\n</html>\n");

        pageInfo.name = name;
        pageInfo.title = title;
        pageInfo.html = html.toString();
    }
}
