package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.Console;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xpath.ExprContext;

import java.util.ArrayList;

/**
 * The lists step of the MS Word script: the list paragraphs, marked by the styles step with
 * s:mso-list ("list levelN lfo") and s:mso-level-number-format, become nested ul or ol lists by
 * level, their list mark (the text up to the first white space, e.g. "1." or a bullet) removed.
 * A run of consecutive list paragraphs of one parent makes one list; a list paragraph without
 * s:mso-list continues the item above it. When the document has no list styles (parameter
 * lists.missing-list-styles = "yes"), the mark tells a numbered list from a bulleted one.
 */
public class EditLists extends EditStep
{
    private static final Name P = Name.get(Namespace.XHTML, "p");
    private static final Name UL = Name.get(Namespace.XHTML, "ul");
    private static final Name OL = Name.get(Namespace.XHTML, "ol");
    private static final Name LI = Name.get(Namespace.XHTML, "li");
    private static final Name MSO_LIST_ATTR = Name.get(STYLE_NAMESPACE, "mso-list");
    private static final Name NUMBER_FORMAT_ATTR =
        Name.get(STYLE_NAMESPACE, "mso-level-number-format");

    private boolean missingListStyles;

    /**
     * An opened list, with the level of its items.
     */
    private static final class OpenList
    {
        public final Element list;
        public final int level;
        public final String id;

        public OpenList(Element list, int level, String id)
        {
            this.list = list;
            this.level = level;
            this.id = id;
        }
    }

    protected void edit(Document doc, ExprContext ctx, Console console)
    {
        missingListStyles = getBooleanParam(ctx, "lists.missing-list-styles", false);
        editLists(doc.getRootElement());
    }

    private void editLists(Element parent)
    {
        ArrayList<OpenList> lists = new ArrayList<OpenList>();

        Node next;
        for (Node node = parent.getFirstChild(); node != null; node = next) {
            next = node.getNextSibling();

            if (node.getType() != Node.Type.ELEMENT) {
                // White space between two list paragraphs does not end the list.
                if (!(node.getType() == Node.Type.TEXT && ((Text) node).isXMLSpace())) {
                    lists.clear();
                }
                continue;
            }

            Element element = (Element) node;
            String[] msoList = (element.getName() == P) ?
                listOf(element.getAttribute(MSO_LIST_ATTR)) : null;

            if (msoList != null) {
                addItem(element, msoList, lists);
            } else if (!lists.isEmpty() && element.getName() == P && isListParagraph(element)) {
                Element list = lists.get(lists.size() - 1).list;
                ((Element) list.getLastChild()).appendChild(element);
            } else {
                lists.clear();
                editLists(element);
            }
        }
    }

    /**
     * Returns { list, level } for a value such as "l0 level2 lfo1", or null.
     */
    private static String[] listOf(String msoList)
    {
        if (msoList == null) {
            return null;
        }
        String[] tokens = XMLText.splitList(msoList);
        if (tokens.length != 3 || !tokens[1].startsWith("level")) {
            return null;
        }
        return new String[] { tokens[0], tokens[1].substring(5) };
    }

    private static boolean isListParagraph(Element p)
    {
        String styleClass = p.getAttribute(STYLE_CLASS_ATTR);
        return styleClass != null && styleClass.startsWith("MsoListParagraph");
    }

    private void addItem(Element p, String[] msoList, ArrayList<OpenList> lists)
    {
        int level;
        try {
            level = Integer.parseInt(msoList[1]);
        } catch (NumberFormatException e) {
            level = 1;
        }

        String mark = removeMark(p);
        boolean ordered;
        if (missingListStyles) {
            ordered = mark != null && mark.matches("\\(?[0-9A-Za-z]+[.)]");
        } else {
            ordered = !"bullet".equals(p.getAttribute(NUMBER_FORMAT_ATTR));
        }
        Name listName = ordered ? OL : UL;

        while (!lists.isEmpty() && lists.get(lists.size() - 1).level > level) {
            lists.remove(lists.size() - 1);
        }
        if (!lists.isEmpty()) {
            OpenList last = lists.get(lists.size() - 1);
            // Another list, or another kind of list, at the same level starts a new list.
            if (last.level == level &&
                (last.list.getName() != listName || !last.id.equals(msoList[0]))) {
                lists.remove(lists.size() - 1);
            }
        }

        OpenList open = lists.isEmpty() ? null : lists.get(lists.size() - 1);
        if (open == null || open.level < level) {
            Element list = new Element(listName);
            if (open == null) {
                p.getParentElement().insertChild(p, list);
            } else {
                ((Element) open.list.getLastChild()).appendChild(list);
            }
            open = new OpenList(list, level, msoList[0]);
            lists.add(open);
        }

        Element item = new Element(LI);
        open.list.appendChild(item);
        p.getParentElement().removeChild(p);
        Node child;
        while ((child = p.getFirstChild()) != null) {
            item.appendChild(child);
        }
    }

    /**
     * Removes the list mark, the text up to the first white space and that white space, from the
     * first text of p, and returns it; null if p has no text.
     */
    private static String removeMark(Element p)
    {
        Text text = firstText(p);
        if (text == null) {
            return null;
        }

        String s = text.getText();
        int start = 0;
        int length = s.length();
        while (start < length && isSpace(s.charAt(start))) {
            ++start;
        }
        int end = start;
        while (end < length && !isSpace(s.charAt(end))) {
            ++end;
        }
        String mark = s.substring(start, end);
        while (end < length && isSpace(s.charAt(end))) {
            ++end;
        }

        if (end == length) {
            text.getParent().removeChild(text);
        } else {
            text.setText(s.substring(end));
        }
        return mark;
    }

    private static boolean isSpace(char c)
    {
        return c == '\u00A0' || Character.isWhitespace(c);
    }

    private static Text firstText(Element element)
    {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getType() == Node.Type.TEXT) {
                return (Text) node;
            } else if (node.getType() == Node.Type.ELEMENT) {
                Text text = firstText((Element) node);
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
