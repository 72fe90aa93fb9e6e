/*
 * Builds an HTML report of installed providers in five sections (FO processors, image toolkits,
 * drives, spell checkers and document formats) and shows it in a modal information dialog anchored
 * to the view's dialog parent. Each section is a table with a header row. The FO processor, image
 * toolkit, drive and document format tables get their rows from the matching registry's getAll().
 * The spell checker table gets at most one row, for the current factory. Provider text and
 * localized labels are XML-escaped before insertion, so markup in a name or description is shown
 * literally. The dialog icon is loaded on the first run and reused after that.
 */
package com.obdelio.xmleditapp.cmd.help;

import com.obdelio.foprocessor.FOProcessor;
import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.spell.SpellCheckEnv;
import com.obdelio.xmleditapp.docformat.DocumentFormat;
import com.obdelio.xmleditapp.docformat.DocumentFormats;
import com.obdelio.xmleditapp.spellchecker.NoSpellCheckerFactory;
import com.obdelio.xmleditapp.spellchecker.SpellCheckerFactory;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.DriveFactory;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Displays a dialog listing all SPI (Service Provider Interface) providers (a.k.a
 * plugins) used by current application.
 */
public final class ListPlugins extends CommandBase {    
    /**
     * Null until the first doExecute, then kept for every later run of this command instance.
     */
    private IconResource icon;
    
    /**
     * Creates a new <code>ListPlugins</code>.
     */
    public ListPlugins() {
        super(false, true);
    }
    
    /**
     * Accepts every call unconditionally. A view without a dialog parent is handled later, in
     * doExecute.
     */
    @Override
    public boolean prepare(DocumentView view, String command,
                           int x, int y) {
        return true;
    }

    @Override
    public CommandResult doExecute(DocumentView view, String command,
                                   int x, int y) {
        Component parent = view.getDialogParent();
        // Without a parent component there is nothing to anchor the dialog to, so the command
        // stops before any HTML is built.
        if (parent == null) {
            return CommandResult.STOPPED;
        }

        // FO processors
        // =============

        StringBuilder buffer = new StringBuilder();

        // Sets black text on a white background explicitly for the whole report, so the page does
        // not depend on default colors.
        buffer.append("<html><body text='black' bgcolor='white'>\n");

	buffer.append("<h1>");
	buffer.append(XMLText.escapeXML(Msg.msg("foProcessorPlugins")));
	buffer.append("</h1>\n");

	buffer.append("<table border='1' cellspacing='0'>\n");

	// Header cells use nowrap so a long localized label stays on one line instead of being
	// squeezed by the description column.
	buffer.append("<tr bgcolor='#F0F0F0'><th nowrap='nowrap'>" +
                      XMLText.escapeXML(Msg.msg("plugin.name")) + "</th>\n");
	buffer.append("<th nowrap='nowrap'>" +
                      XMLText.escapeXML(Msg.msg("plugin.description")) + "</th></tr>\n");

        // One row per registered FO processor. If none are registered, the table holds only its
        // header row.
        for (FOProcessor p: FOProcessors.getAll()) {
            buffer.append("<tr valign='baseline'>\n");

            buffer.append("<td>");
            buffer.append(XMLText.escapeXML(p.getName()));
            buffer.append("</td>\n");

	    String description = p.getDescription();
            // A null or empty description becomes a non-breaking space entity so the cell is never
            // empty. Other text is escaped first and only then are newlines turned into <br>, so
            // the inserted tags survive unescaped. For example, "a<b" then a newline then "c"
            // becomes "a&lt;b<br>c".
            if (description == null || description.length() == 0) {
		description = "&nbsp;";
            } else {
		description = XMLText.escapeXML(description);
		description = StringUtil.replaceAll(description, "\n", "<br>");
            }
            buffer.append("<td>");
            buffer.append(description);
            buffer.append("</td>\n");
        
            buffer.append("</tr>\n");
        }

	buffer.append("</table>\n");

        // Image toolkits
        // ==============

        buffer.append("<h1>");
	buffer.append(XMLText.escapeXML(Msg.msg("imageToolkitPlugins")));
	buffer.append("</h1>\n");

	buffer.append("<table border='1' cellspacing='0'>\n");

	buffer.append("<tr bgcolor='#F0F0F0'><th nowrap='nowrap'>" +
                      XMLText.escapeXML(Msg.msg("plugin.name")) + "</th>\n");
	buffer.append("<th nowrap='nowrap'>" +
                      XMLText.escapeXML(Msg.msg("plugin.description")) + "</th></tr>\n");

        // Same name-and-description layout as the FO table, with rows taken from the image toolkit
        // registry.
        for (ImageToolkit t: ImageToolkits.getAll()) {
            buffer.append("<tr valign='baseline'>\n");

            buffer.append("<td>");
            buffer.append(XMLText.escapeXML(t.getName()));
            buffer.append("</td>\n");

	    String description = t.getDescription();
            if (description == null || description.length() == 0) {
		description = "&nbsp;";
            } else {
		description = XMLText.escapeXML(description);
		description = StringUtil.replaceAll(description, "\n", "<br>");
            }
            buffer.append("<td>");
            buffer.append(description);
            buffer.append("</td>\n");
        
            buffer.append("</tr>\n");
        }

	buffer.append("</table>\n");

        // Drives
        // ======

        buffer.append("<h1>");
	buffer.append(XMLText.escapeXML(Msg.msg("drivePlugins")));
	buffer.append("</h1>\n");

	buffer.append("<table border='1' cellspacing='0'>\n");

	buffer.append("<tr bgcolor='#F0F0F0'><th nowrap='nowrap'>" +
                      XMLText.escapeXML(Msg.msg("plugin.name")) + "</th>\n");
	buffer.append("<th nowrap='nowrap'>" +
                      XMLText.escapeXML(Msg.msg("plugin.protocols")) + "</th>\n");
	buffer.append("<th nowrap='nowrap'>" +
                      XMLText.escapeXML(Msg.msg("plugin.description")) + "</th></tr>\n");

        // Drive rows add a middle protocols column, so the header above has three cells to match.
        for (DriveFactory factory: DriveFactories.getAll()) {
            buffer.append("<tr valign='baseline'>\n");

            buffer.append("<td>");
            buffer.append(XMLText.escapeXML(factory.getName()));
            buffer.append("</td>\n");

            buffer.append("<td>");
            // The protocols are joined with ", " before escaping. For example, protocols {"a",
            // "b"} give "a, b".
            buffer.append(XMLText.escapeXML(StringUtil.join(", ", factory.getProtocols())));
            buffer.append("</td>\n");

	    String description = factory.getDescription();
            if (description == null || description.length() == 0) {
		description = "&nbsp;";
            } else {
		description = XMLText.escapeXML(description);
		description = StringUtil.replaceAll(description, "\n", "<br>");
            }
            buffer.append("<td>");
            buffer.append(description);
            buffer.append("</td>\n");
        
            buffer.append("</tr>\n");
        }

	buffer.append("</table>\n");

        // Spell checkers
        // ==============

        buffer.append("<h1>");
	buffer.append(XMLText.escapeXML(Msg.msg("spellCheckerPlugins")));
	buffer.append("</h1>\n");

	buffer.append("<table border='1' cellspacing='0'>\n");

	buffer.append("<tr bgcolor='#F0F0F0'><th nowrap='nowrap'>" +
                      XMLText.escapeXML(Msg.msg("plugin.name")) + "</th>\n");
	buffer.append("<th nowrap='nowrap'>" +
                      XMLText.escapeXML(Msg.msg("plugin.description")) + "</th></tr>\n");

        // Only the single factory currently in use is listed, not every available one.
        SpellCheckerFactory factory = SpellCheckEnv.getSpellCheckerFactory();
        // When the current factory is a NoSpellCheckerFactory, no row is added and this table
        // shows only its header.
        if (!(factory instanceof NoSpellCheckerFactory)) {
            buffer.append("<tr valign='baseline'>\n");

            buffer.append("<td>");
            buffer.append(XMLText.escapeXML(factory.getName()));
            buffer.append("</td>\n");

	    String description = factory.getDescription();
            if (description == null || description.length() == 0) {
		description = "&nbsp;";
            } else {
		description = XMLText.escapeXML(description);
		description = StringUtil.replaceAll(description, "\n", "<br>");
            }
            buffer.append("<td>");
            buffer.append(description);
            buffer.append("</td>\n");
        
            buffer.append("</tr>\n");
        }

	buffer.append("</table>\n");

        // Document formats
        // ================

        buffer.append("<h1>");
	buffer.append(XMLText.escapeXML(Msg.msg("documentFormatPlugins")));
	buffer.append("</h1>\n");

	buffer.append("<table border='1' cellspacing='0'>\n");

	buffer.append("<tr bgcolor='#F0F0F0'><th nowrap='nowrap'>" +
                      XMLText.escapeXML(Msg.msg("plugin.name")) + "</th>\n");
	buffer.append("<th nowrap='nowrap'>" +
                      XMLText.escapeXML(Msg.msg("plugin.description")) + "</th></tr>\n");

        // Rows for the document format registry, in the same two-column layout as the first two
        // tables.
        for (DocumentFormat df: DocumentFormats.getAll()) {
            buffer.append("<tr valign='baseline'>\n");

            buffer.append("<td>");
            buffer.append(XMLText.escapeXML(df.getName()));
            buffer.append("</td>\n");

	    String description = df.getDescription();
            if (description == null || description.length() == 0) {
		description = "&nbsp;";
            } else {
		description = XMLText.escapeXML(description);
		description = StringUtil.replaceAll(description, "\n", "<br>");
            }
            buffer.append("<td>");
            buffer.append(description);
            buffer.append("</td>\n");
        
            buffer.append("</tr>\n");
        }

	buffer.append("</table>\n");

        // The body and html elements are closed only after all five tables, so every section ends
        // up inside one document.
        buffer.append("</body></html>");

	// The untrimmed localized title goes into createHTMLContent. Only the dialog title set below
	// loses its trailing colon.
	String title = Msg.msg("plugins");
	
	String html = buffer.toString();
	Object message = Alert.createHTMLContent(
                title, html, DialogUtil.pxDimension(650, 450));
	
	// Exactly one trailing colon is removed for the window title. For example, "Plugins:" becomes
	// "Plugins", and "Plugins" stays unchanged.
	if (title.endsWith(":")) {
	    title = title.substring(0, title.length() - 1);
	}

        // Loaded lazily from a resource next to this class, and loaded only once per instance.
        if (icon == null) {
            icon = new IconResource(ListPlugins.class, "plugin.png");
        }
        
	// showMessageDialog blocks until the user closes the dialog, so DONE is returned only after
	// the report has been dismissed.
	JOptionPane.showMessageDialog(
            DialogUtil.getDialogAnchor(parent), 
            message, title, JOptionPane.INFORMATION_MESSAGE, icon);
	
	return CommandResult.DONE;
    }     
}
