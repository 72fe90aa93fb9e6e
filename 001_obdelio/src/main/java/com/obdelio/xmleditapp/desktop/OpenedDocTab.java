/*
 * A closeable tab that shows one opened document and its editors pane, with a label, font, tool
 * tip and context menu derived from that document. The label is the document name shortened to 32
 * characters, and the font turns bold while the tab is selected. The tool tip becomes HTML only
 * when the document carries diff serial numbers or a configuration. Localized tool tip field
 * labels are kept in static fields shared by all tabs and escaped once on first use. The popup
 * menu routes its two items through one listener keyed on action command strings, and closing goes
 * through the app's CloseDocumentService.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.config.Configuration;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class OpenedDocTab extends CloseableTab {
    protected OpenedDocument openedDoc;
    protected MultiSplitPane editorsPane;

    protected static String locationField;
    protected static String diffSupportField1;
    protected static String diffSupportField2;
    protected static String configField;

    //--------------------------------------------------------------------------

    public OpenedDocTab(OpenedDocument openedDoc, MultiSplitPane editorsPane,
                        boolean closeable) {
        // The icon is an OpenedDocTabIcon that paints the document's read-only or modified state.
        super("", new OpenedDocTabIcon(openedDoc), editorsPane, closeable,
              false, false);

        this.openedDoc = openedDoc;
        this.editorsPane = editorsPane;
    }

    //--------------------------------------------------------------------------

    public OpenedDocument getOpenedDocument() {
        return openedDoc;
    }

    public MultiSplitPane getEditorsPane() {
        return editorsPane;
    }

    //--------------------------------------------------------------------------
    // Properties.
    //--------------------------------------------------------------------------

    @Override
    public String getLabel() {
        String name = openedDoc.getName();

        int length = name.length();
        // Names over 32 characters keep the first 16 and the last 15 characters with an ellipsis
        // between them; for example, a 40-character name becomes 16 + 1 + 15 = 32 characters.
        if (length > 32) {
            name = name.substring(0, 16) + "\u2026" +
                name.substring(length - 15);
        }

        return name;
    }

    @Override
    public boolean hasReliefLabel() {
        // The relief label marks documents that carry the serial numbers used by diff support.
        return DiffSupport.hasSerialNumbers(openedDoc.getDocument());
    }

    @Override
    protected Font getLabelFont() {
        Font f = super.getLabelFont();

        int style;

        // The style is only read and derived when the tab is selected, and an already bold font is
        // returned unchanged.
        if (selected && (((style = f.getStyle()) & Font.BOLD) == 0)) {
            f = f.deriveFont(style | Font.BOLD);
        }

        return f;
    }

    //--------------------------------------------------------------------------
    // Tooltip.
    //--------------------------------------------------------------------------

    @Override
    public String getToolTip() {
        String label = openedDoc.getLabel();

        Document document = openedDoc.getDocument();

        boolean hasSerialNumbers = DiffSupport.hasSerialNumbers(document);
        Configuration configuration = openedDoc.getConfiguration();

        if (!hasSerialNumbers && configuration == null) {
            return label;  // No need for a "rich" tool tip.
        }

        // Create html-like tool tip.

        if (locationField == null) {
            // The four labels are set together, so testing locationField alone tells whether all
            // of them are ready; they are escaped because they are inserted into HTML.
            locationField = XMLText.escapeXML(Msg.msg("ODT.locationField"));

            diffSupportField1 =
                XMLText.escapeXML(Msg.msg("ODT.diffSupportField1"));
            diffSupportField2 =
                XMLText.escapeXML(Msg.msg("ODT.diffSupportField2"));

            configField = XMLText.escapeXML(Msg.msg("ODT.configField"));
        }

        StringBuilder buffer = new StringBuilder("<html>");
        buffer.append("<b>");
        buffer.append(locationField);
        buffer.append("</b><br>\n");
        buffer.append("<tt>");
        // The label is escaped straight into the buffer, as the configuration name is below, so
        // that characters such as < or & cannot break the HTML markup.
        XMLText.escapeXML(label, buffer);
        buffer.append("</tt>");

        if (hasSerialNumbers) {
            buffer.append("<br>\n");
            buffer.append("<span style='font-size: 90%;'>(");
            // Documents with revisions get the second diff-support text; those with serial numbers
            // only get the first.
            buffer.append(
                DiffSupport.hasRevisions(document) ?
                diffSupportField2 : diffSupportField1);
            buffer.append(")</span>");
        }

        if (configuration != null) {
            buffer.append("<br>\n");
            buffer.append("<b>");
            buffer.append(configField);
            buffer.append("</b> ");
            XMLText.escapeXML(configuration.getLocalizedName(), buffer);
        }

        return buffer.toString();
    }

    //--------------------------------------------------------------------------

    @Override
    protected boolean showLabel() {
        return true;
    }

    //--------------------------------------------------------------------------

    @Override
    protected JPopupMenu createPopupMenu() {
        JPopupMenu menu = new JPopupMenu();

        ActionListener menuListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    String command = event.getActionCommand();
                    // These command strings must match the ones given to setActionCommand below;
                    // any other command is ignored.
                    if (command.equals("moveToOppositeSide")) {
                        moveToOppositeSideAction();
                    } else if (command.equals("close")) {
                        closeAction();
                    }
                }
            };

        JMenuItem item;

        //--

        item = new JMenuItem(Msg.msg("CT.moveToOppositeSide"));
        item.addActionListener(menuListener);
        item.setActionCommand("moveToOppositeSide");
        menu.add(item);

        menu.addSeparator();

        //--

        item = new JMenuItem(Msg.msg("ODT.close"));
        item.addActionListener(menuListener);
        item.setActionCommand("close");
        menu.add(item);

        return menu;
    }

    //--------------------------------------------------------------------------

    @Override
    protected void closeAction() {
        CloseDocumentService closeDoc = openedDoc.getApp().getCloseDocumentService();
        // Without a registered close service, the close item does nothing.
        if (closeDoc != null) {
            closeDoc.closeDocument(openedDoc, false);
        }
    }

    //--------------------------------------------------------------------------

    public void detachTab() {}
}
