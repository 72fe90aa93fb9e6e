/*
 * Renders validation diagnostics as an HTML table inside a read-only editor pane and turns clicks
 * on its links into sorting or element selection. setDiagnostics stores the array and rebuilds the
 * page through doListDiagnostics. That method reads the sort preference from the document view's
 * user preferences, orders the entries, and writes one row per diagnostic with an icon and colors
 * chosen by severity. Every row link carries the diagnostic's index in the stored array,
 * optionally followed by a plus that points to the first occurrence of a duplicated anchor;
 * hyperlinkUpdate and the tooltip code parse that same href back into an index. Header arrow links
 * write the preference and rerender.
 */
package com.obdelio.xmledit.cmd.validate;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkEvent.EventType;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Lists diagnostics as an HTML table. When a {@link DocumentView} is set,
 * the diagnosed elements belonging to its document are linked and clicking
 * such a link selects the diagnosed element.
 *
 * <h4>Preferences</h4>
 *
 * A <code>DiagnosticsPane</code> uses the following preferences:
 * 
 * <dl class="userPreference">
 * 
 * <dt>sortDiagnosticsBySeverity : boolean</dt>
 * <dd>If true, diagnostics are sorted by decreasing order of severity instead
 * of being listed in the order they have been received.</dd>
 *
 * </dl>
 */
public class DiagnosticsPane extends JScrollPane
                             implements HyperlinkListener 
{
    /**
     * Read-only HTML view that shows the table; this pane listens to its hyperlinks and supplies
     * its tooltips.
     */
    protected 
    JEditorPane htmlPane;

    /**
     * Diagnostics in the order received, or null when there are none; it is never an empty array,
     * because setDiagnostics turns an empty one into null. Row hrefs are indexes into this array.
     */
    protected 
    Diagnostic[] diagnostics;

    /**
     * View whose document decides which rows get links, and whose preferences and navigation
     * history are used; while it is null there are no row links, no sort links and clicks are
     * ignored.
     */
    protected
    DocumentView docView;

    public
    DiagnosticsPane()
    {
        DialogUtil.configureScrollPane(this);

        // The inner pane reads the diagnostics field of this object, so its tooltips always
        // describe the array currently set.
        htmlPane = new HTMLPane();
        htmlPane.addHyperlinkListener(this);

        final JViewport viewport = getViewport();
        viewport.setView(htmlPane);
    }

    /**
     * Editor pane that adds a tooltip per link, computed from the href under the mouse.
     */
    private
    class HTMLPane extends JEditorPane
    {
        public
        HTMLPane()
        {
            setEditorKit((HTMLEditorKit)
                         getEditorKitForContentType("text/html"));
            setEditable(false);
            setToolTipText(""); // Register component with ToolTipManager.
        }

        /**
         * Maps the mouse point to a character offset, finds the anchor attributes on that
         * character and describes the link. Sort links get a hint, and a numeric href such as 4
         * yields the severity, the displayed number 5 and the element's name. An href ending in +
         * and a number outside the array give no tooltip.
         */
        public String
        getToolTipText(MouseEvent event) 
        {
            String result = null;

            if (diagnostics != null) {
                final int pos = viewToModel(event.getPoint());
                if (pos >= 0) {
                    final HTMLDocument htmlDoc = (HTMLDocument) getDocument();
                    final javax.swing.text.Element element =
                        htmlDoc.getCharacterElement(pos);
                    if (element != null) {
                        // Anchor attributes are stored as a nested attribute set under the A tag
                        // key; its HREF value is the raw string written by doListDiagnostics.
                        Object value = element.getAttributes().
                            getAttribute(HTML.Tag.A);
                        if (value != null && value instanceof AttributeSet) {
                            value = ((AttributeSet) value).
                                getAttribute(HTML.Attribute.HREF);
                            if (value != null && value instanceof String) {
                                final String href = (String) value;
                                if ("mostSevereFirst".equals(href)) {
                                    result = Msg.msg("DP.sortMostSevereFirst");
                                } else if ("documentOrder".equals(href)) {
                                    result = Msg.msg("DP.sortDocumentOrder");
                                } else if (!href.endsWith("+")) {
                                    int id = -1;
                                    try {
                                        id = Integer.parseInt(href);
                                    } catch (NumberFormatException ignored) {}

                                    // Rejects hrefs that failed to parse, which leave id at -1,
                                    // and numbers outside the current array.
                                    if (id >= 0 && id < diagnostics.length) {
                                        final Diagnostic d = diagnostics[id];
                                        final Element diagnosedElem = d.
                                            getDiagnosedElement();

                                        result = Msg.msg(
                                            "DP.tooltip",
                                            d.getDiagnosticSeverity().
                                            toString(),
                                            Integer.toString(1 + id),
                                            diagnosedElem.getName().
                                            format(false, diagnosedElem));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * Sets the {@link DocumentView} whose document contains the diagnosed
     * elements.
     *
     * @param docView the document view; may be null
     */
    public void
    setDocumentView(DocumentView docView)
    {
        this.docView = docView; 
    }

    public DocumentView
    getDocumentView()
    {
        return docView; 
    }

    /**
     * Displays new diagnostics. An empty array is handled like
     * <code>null</code>, which clears the list.
     *
     * @param diagnostics diagnostics to be listed by this <code>DiagnosticsPane</code>.
     */
    public void
    setDiagnostics(Diagnostic[] diagnostics)
    {
        // Turning an empty array into null lets every other method test only for null.
        if (diagnostics != null && diagnostics.length == 0) {
            diagnostics = null;
        }

        this.diagnostics = diagnostics;
        listDiagnostics();
    }

    /**
     * Returns the diagnostics described by this <code>DiagnosticsPane</code>.
     * The array returned is <code>null</code> if there are no diagnostics to
     * describe.
     */
    public Diagnostic[]
    getDiagnostics()
    {
        return diagnostics;
    }

    protected void
    listDiagnostics()
    {
        // A fresh default document from the editor kit empties the view.
        if (diagnostics == null) {
            htmlPane.setDocument(htmlPane.getEditorKit().createDefaultDocument());
        } else {
            doListDiagnostics();

            // Scrolls back to the top-left corner so a new list starts at its first row.
            final Rectangle rect = new Rectangle(0, 0, 10, 10);
            htmlPane.scrollRectToVisible(rect);
        }
    }

    /**
     * Pairs a diagnostic with its index in the received array, so sorting keeps the number used in
     * link hrefs and row labels.
     */
    private static final
    class Entry implements Comparable<Entry>
    {
        public final int number;

        public final 
        Diagnostic diagnostic;

        public
        Entry(int number, Diagnostic diagnostic)
        {
            this.number = number;
            this.diagnostic = diagnostic;
        }

        public int
        compareTo(Entry e)
        {
            // Sort by decreasing order of severity.
            Diagnostic.Severity s1 = diagnostic.getDiagnosticSeverity();
            Diagnostic.Severity s2 = e.diagnostic.getDiagnosticSeverity();

            // The higher ordinal comes first: with this entry at ordinal 3 and e at 1, the result
            // is 1 - 3 = -2, so this entry sorts earlier. Equal severities fall back to the order
            // in which they were received.
            int result = s2.ordinal() - s1.ordinal();
            if(result == 0) { // Stable sort.
                result = this.number - e.number;
            }
            return result;
        }
    }

    private static final
    Entry[] sortDiagnostics(Diagnostic[] diagnostics, boolean sortBySeverity)
    {
        final int length = diagnostics.length;

        final Entry[] entries = new Entry[length];
        for(int i = 0; i < length; ++i) {
            entries[i] = new Entry(i, diagnostics[i]);
        }

        // Without sorting, entries stay in the order received; a single entry needs no sort.
        if (sortBySeverity && length > 1) {
            Arrays.sort(entries);
        }

        return entries;
    }

    protected void
    doListDiagnostics()
    {        
        // Stays null when there is no document view; then the list is unsorted and neither header
        // arrow is a link.
        Boolean sortBySeverity = null;
        if (docView != null) {
            final Preferences prefs = docView.getCommandEnv().
                getUserPreferences();
            sortBySeverity = prefs.getBoolean("sortDiagnosticsBySeverity", 
                                              false) ? 
                Boolean.TRUE : Boolean.FALSE;
        }   
        final Entry[] entries = sortDiagnostics(this.diagnostics, 
                                                sortBySeverity == Boolean.TRUE);

        final int count = entries.length;
        final Document doc = 
            (docView == null) ? null : docView.getDocument();

        StringBuilder b = new StringBuilder();

        final FontMetrics metrics = 
            htmlPane.getFontMetrics(htmlPane.getFont());
        // Sized for the widest label, which is a square icon, a fixed space and the highest
        // number, plus 10 pixels; with 120 diagnostics that is the width of the square, the space
        // and "120".
        int firstCellWidth = 10 + metrics.stringWidth("\u25A0\u00A0"+Integer.toString(count));

        b.append("<html><body text='black' bgcolor='white' style='margin:0'>");
        b.append("<table border='0' cellspacing='0' cellpadding='5'");
        b.append(" width='100%' style='margin:0'>\n");

        b.append("<tr><td colspan='2' valign='top' bgcolor='#E0F0F0'>");
        // Only the arrow for the mode not in effect is a link, so clicking it switches modes; the
        // arrow for the active mode is plain text.
        if (sortBySeverity == Boolean.FALSE) {
            b.append("<a href='mostSevereFirst'>");
        }
        b.append("&#x25B4;");
        if (sortBySeverity == Boolean.FALSE) {
            b.append("</a>");
        }
        b.append("&#x00A0;");
        if (sortBySeverity == Boolean.TRUE) {
            b.append("<a href='documentOrder'>");
        }
        b.append("&#x25BE;");
        if (sortBySeverity == Boolean.TRUE) {
            b.append("</a>");
        }
        b.append("</td></tr>\n");

        for (int i = 0; i < count; ++i) {
            final Entry entry = entries[i];

            final Diagnostic diagnostic = entry.diagnostic;
            final Element elem          = diagnostic.getDiagnosedElement();

            // A row gets a link only when its element belongs to the very document shown, compared
            // by identity, so a click can select it there.
            boolean linkable; {
                linkable = true;

                if (elem == null || doc == null) {
                    linkable = false;
                } else {
                    final Document elemDoc = elem.getDocument();
                    if (elemDoc == null || elemDoc != doc) {
                        linkable = false;
                    }
                }
            }

            String icon      = "&#x25CF;";
            String fgColor   = "silver";
            String bgColor   = null;

            final Diagnostic.Severity severity = 
                diagnostic.getDiagnosticSeverity();
            // Odd rows use a darker shade of the severity color, which stripes the table.
            final boolean oddLine = ((i % 2) == 1);
            
            // INVALID_STRUCTURE and INVALID_DATA have no break: they set a square icon, then fall
            // into the colors of SEMANTIC_ERROR and SEMANTIC_WARNING. The default case gives a
            // gray background and keeps the silver circle.
            switch (severity) {
            case INVALID_STRUCTURE:
                icon = "&#x25A0;";
            case SEMANTIC_ERROR:
                bgColor = oddLine ? "#FFA0A0" : "#FFBFBF";
                fgColor = "red";
                break;
            case INVALID_DATA:
                icon = "&#x25A0;";
            case SEMANTIC_WARNING:
                bgColor = oddLine ? "#FFE0A0" : "#FFEABF";
                fgColor = "orange";
                break;
            case INVALID_REFERENCE:
                bgColor = oddLine ? "#FFFFA0" : "#FFFFBF";
                icon = "&#x25B4;"; // Up
                fgColor = "#E4D00A";
                break;
            default:
                bgColor = "#F0F0F0";
                break;
            }

            b.append("<tr><td width='");
            b.append(firstCellWidth);
            b.append("' valign='top' bgcolor='");
            b.append(bgColor);
            b.append("'>");

            if (linkable) {
                b.append("<a href='");
                // The href is the index in the unsorted array while the label shows that index
                // plus one, so links stay valid under either sort order.
                b.append(Integer.toString(entry.number));
                b.append("'>");
            }

            b.append("<span style='text-decoration:none;color:");
            b.append(fgColor);
            b.append("'>");

            b.append(icon);
            b.append("&#x00A0;"); // Fixed space.
            b.append("</span>");

            b.append(Integer.toString(1 + entry.number));

            if (linkable) {
                b.append("</a>");
            }

            b.append("</td>");

            b.append("<td valign='top' bgcolor='");
            b.append(bgColor);
            b.append("'>");
            // The message is escaped so its text cannot be read as markup.
            XMLText.escapeXML(diagnostic.getDiagnosticMessage(), b);

            final String diagnosticDetailId = diagnostic.getDiagnosticDetailId();
            // For a duplicate id or anchor, the helper may add a link to the first occurrence; it
            // writes the link only when the diagnostic's details allow it.
            if (diagnosticDetailId == "DUPLICATE_ID" ||
                diagnosticDetailId == "DUPLICATE_ANCHOR") 
            {
                appendLinkToOriginalAnchor(diagnostic, 
                                           entry.number, 
                                           doc, 
                                           b);
            }

            b.append("</td></tr>\n");
        }

        b.append("</table></body></html>");

        try {
            // Replaces the pane's content with the page just built.
            htmlPane.read(new StringReader(b.toString()), null);
        } catch (IOException ex) {
        }
    }

    /**
     * Appends a line after a duplicate's message that links to the first occurrence, with the
     * details expected as {anchor name, element}. It writes nothing unless both values are present
     * with those types and the element lies in doc. So an href with a trailing + is only written
     * when details[1] is such an element.
     */
    protected static
    void appendLinkToOriginalAnchor(Diagnostic diagnostic,
                                    int diagnosticIndex, 
                                    Document doc, 
                                    StringBuilder b)
    {            
        // Tricky. Find diagnostic details by hand.

        final Object[] details = diagnostic.getDiagnosticDetailValues();
        if (details == null || details.length != 2 ||
            !(details[0] instanceof String) ||
            !(details[1] instanceof Element)) {
            return;
        }

        final String anchorName = (String) details[0];
        final Element original = (Element) details[1];

        if (anchorName == null || original == null) {
            return;
        }
        final Document originalDoc = original.getDocument();
        if (originalDoc == null || originalDoc != doc) {
            return;
        }

        // The localized sentence is escaped with this placeholder inside it, then the placeholder
        // is swapped for the link markup. The anchor tags therefore stay unescaped while the text
        // around them is escaped.
        final String marker = "_-_-_";
        String result = XMLText.escapeXML(Msg.msg("DP.firstOccurrenceOfAnchor", anchorName, marker));

        final StringBuilder b2 = new StringBuilder(); // Can't reuse b here. 
        b2.append("<a href='");
        b2.append(Integer.toString(diagnosticIndex));
        // The trailing + tells hyperlinkUpdate to select details[1] instead of the diagnosed
        // element.
        b2.append("+'>");
        XMLText.escapeXML(Msg.msg("DP.here"), b2);
        b2.append("</a>");
        String link = b2.toString();

        result = StringUtil.replaceAll(result, marker, link);

        b.append("<br>");        
        b.append(result);
    }

    /**
     * Handles activated links only. Sort links update the preference and rerender. Numeric links
     * select the diagnosed element, or the first occurrence when the href has a trailing plus, and
     * record the prior location in the navigation history.
     */
    public void
    hyperlinkUpdate(HyperlinkEvent event)
    {
        if (docView == null || diagnostics == null) {
            return;
        }

        final EventType eventType = event.getEventType();
        if(eventType == EventType.ACTIVATED) {
            String href = event.getDescription();

            final boolean sortAscending;
            final boolean sortDescending;
            {
                sortAscending = "mostSevereFirst".equals(href);
                if (!sortAscending) {
                    sortDescending = "documentOrder".equals(href);
                } else {
                    sortDescending = false;
                }
            }
            if (sortAscending || sortDescending) {
                final Preferences prefs = docView.getCommandEnv().
                    getUserPreferences();
                if (sortAscending) {
                    prefs.putBoolean("sortDiagnosticsBySeverity", true);
                } else {
                    // Removing the key brings back the default of false read in doListDiagnostics.
                    prefs.remove("sortDiagnosticsBySeverity");
                }
                doListDiagnostics();
                return;
            }

            // A trailing "+" links to the original anchor.
            boolean nodeOnly = false;
            if (href.endsWith("+")) {
                href = href.substring(0, href.length() - 1);
                nodeOnly = true;
            }

            int id = -1;
            try {
                id = Integer.parseInt(href);
            } catch (NumberFormatException ignored) {}

            // An unparsable href leaves id at -1 and is ignored, as is a number outside the array.
            if (id >= 0 && id < diagnostics.length) {
                final Diagnostic d = diagnostics[id];
                // The cast relies on a + href being written only after appendLinkToOriginalAnchor
                // has checked that details[1] is an Element.
                final Element elem = nodeOnly ?
                    (Element) d.getDiagnosticDetailValues()[1] : 
                    d.getDiagnosedElement();

                // Be extra paranoid.
                final Document doc = elem.getDocument();
                // When the element now belongs to another document, nothing is selected and the
                // table is rebuilt, so that row loses its link.
                if (doc == null || doc != docView.getDocument()) {
                    doListDiagnostics(); // Refresh.
                    return;
                }

                // Remember initial location.
                NavigationHistory.Location loc = null;

                // The location is captured before selecting, so the history holds the place the
                // user came from and can return to it.
                final NavigationHistory navigationHistory = 
                    docView.getCommandEnv().getNavigationHistory();
                if (navigationHistory != null) {
                    loc = NavigationHistory.locationFromMarks(docView.getMarkManager());
                }

                docView.selectShowNode(elem);

                // Add the *initial* location to the navigation history.
                if (loc != null) {
                    navigationHistory.add(loc);
                }
            }
        }
    }
}
