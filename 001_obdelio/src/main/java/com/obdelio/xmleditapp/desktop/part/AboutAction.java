package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.foprocessor.FOProcessor;
import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.base.AppSpecKeys;
import com.obdelio.xmleditapp.cmd.spell.SpellCheckEnv;
import com.obdelio.xmleditapp.desktop.LengthyAction;
import com.obdelio.xmleditapp.docformat.DocumentFormat;
import com.obdelio.xmleditapp.docformat.DocumentFormats;
import com.obdelio.xmleditapp.spellchecker.NoSpellCheckerFactory;
import com.obdelio.xmleditapp.spellchecker.SpellCheckerFactory;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.DriveFactory;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * <b>help.about</b>.
 */
public final class AboutAction extends LengthyAction implements AppSpecKeys {
    @Override
    public void setLabel(String label) {
        if (!"ObdeLio XML Editor".equals("ObdeLio XML Editor")) {
            label = StringUtil.replaceAll(label, "ObdeLio XML Editor",
                    "ObdeLio XML Editor");
        }

        super.setLabel(label);
    }

    /**
     * Creates a <b>help.about</b> action.
     */
    public AboutAction() {
    }

    /**
     * Always reports success, as this action needs no setup before exec.
     */
    @Override
    protected boolean init() {
        return true;
    }

    /**
     * Builds a new dialog on every invocation, so the memory figures and plug-in lists reflect the
     * moment it is opened.
     */
    @Override
    protected void exec() {
        AboutDialog dialog = new AboutDialog(app.getFrameHost(),
                getDialogTitle());
        dialog.showInfo();
    }

    /**
     * Empty, so this action does not recompute its enabled state.
     */
    @Override
    public void updateEnabled() {
    }

    // ------------------------------------------------------------------------

    public final class AboutDialog extends DialogBase {
        // Text shown next to the icon.
        private String aboutXXE;

        // HTML shown in the scrollable area.
        private String aboutInfo;

        // ---------------------------------------------------------------------

        public AboutDialog(Component parent, String title) {
            super(parent, title, 43);
        }

        /**
         * Calls compileInfo before anything else because Alert.createHTMLContent below needs
         * aboutXXE and aboutInfo already set. The result is a two-row grid: the icon and summary
         * label on row 0, and the scroll pane spanning both columns on row 1.
         */
        @Override
        protected Component createForm() {
            compileInfo();

            final JPanel formPane = new JPanel(new GridBagLayout());
            GridBagConstraints gridbag = new GridBagConstraints();

            IconResource icon = new IconResource(app.getIcon());
            JLabel iconLabel = new JLabel(icon);
            // Pads the icon by half its width on every side; a 64-pixel-wide icon gets a 32-pixel
            // empty border.
            int q = icon.getIconWidth() / 2;
            iconLabel.setBorder(BorderFactory.createEmptyBorder(q, q, q, q));

            gridbag.gridx = 0;
            gridbag.gridy = 0;
            gridbag.anchor = GridBagConstraints.NORTHWEST;
            gridbag.insets.top = 5;
            gridbag.insets.left = 5;

            formPane.add(iconLabel, DialogUtil.px(gridbag));

            // Preferred size of the HTML area, converted through DialogUtil.pxDimension before
            // use.
            int w = 550;
            int h = 350;
            // contents[0] is the label showing aboutXXE and contents[1] the scroll pane holding
            // aboutInfo; the casts below depend on that order.
            Object[] contents = Alert.createHTMLContent(aboutXXE, aboutInfo,
                    DialogUtil.pxDimension(w, h));

            gridbag.gridx++;
            gridbag.insets.right = 5;

            formPane.add((MultiLineJLabel) contents[0], DialogUtil.px(gridbag));

            // Second row: the scroll pane spans both columns and takes all extra space when the
            // dialog is resized.
            gridbag.gridx = 0;
            gridbag.gridy++;
            gridbag.gridwidth = 2;
            gridbag.fill = GridBagConstraints.BOTH;
            gridbag.weightx = 1.0;
            gridbag.weighty = 1.0;
            gridbag.insets.left = 5;
            gridbag.insets.bottom = 5;

            formPane.add((JScrollPane) contents[1], DialogUtil.px(gridbag));

            return formPane;
        }

        /**
         * Fills aboutXXE and aboutInfo. Sections are appended in the order they appear in the
         * report, and the closing body and html tags must come last.
         */
        private void compileInfo() {
            final CommandEnv env = app.getCommandEnv();

            final String appTitle = app.getTitle();
            final String copyrightYear;

            {
                // The year comes from a fixed millisecond constant read in the default time zone,
                // not from the current clock.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(1790169228921L);
                copyrightYear = Integer.toString(calendar.get(Calendar.YEAR));
            }

            final long totalMemory;
            final long freeMemory;
            final long maxMemory;

            {
                Runtime runtime = Runtime.getRuntime();

                // Requests a collection first so free memory is sampled after the JVM has had a
                // chance to reclaim garbage.
                runtime.gc();

                totalMemory = runtime.totalMemory();
                freeMemory = runtime.freeMemory();
                maxMemory = runtime.maxMemory();
            }

            // Used memory is in whole mebibytes, truncated: 300 MiB total minus 120.5 MiB free
            // gives 179. Total and max are divided the same way when passed to the message.
            long usedmemory = totalMemory - freeMemory;
            final long Mb = 1024L * 1024L;
            usedmemory /= Mb;

            aboutXXE = Msg.msg("aboutXXE", appTitle, copyrightYear,
                    Long.valueOf(usedmemory), Long.valueOf(totalMemory / Mb),
                    Long.valueOf(maxMemory / Mb));

            StringBuilder html = new StringBuilder();
            html.append("<html><head><title></title></head>");
            html.append("<body text='black' bgcolor='white'>\n");

            // Only this first heading gets a zero top margin, so the report starts flush with the
            // top of the scroll area.
            appendHead("Configurations", true, html);
            // The spec values are cast to URL[]; a null or empty array renders as an empty
            // paragraph.
            appendList(
                    (URL[]) app.getSpec("configurationURLs"),
                    html);
            appendHead("XML catalogs", false, html);
            appendList(
                    (URL[]) app.getSpec("xmlCatalogURLs"),
                    html);
            appendHead("GUI specifications", false, html);
            appendList(
                    (URL[]) app.getSpec("guiCustomizationURLs"),
                    html);

            appendFOProcessorPlugins(html);
            appendImageToolkitPlugins(html);
            appendDrivePlugins(html);
            appendSpellCkeckerPlugins(html);
            appendDocumentFormatPlugins(html);

            appendJavaInfo(env, html);

            appendHead("Class path", false, html);
            URL[] classpath = null;

            // Class path URLs are only available when this class was loaded by a URLClassLoader.
            // Otherwise classpath stays null and the section shows an empty paragraph.
            ClassLoader cl = getClass().getClassLoader();

            if (cl instanceof URLClassLoader) {
                classpath = ((URLClassLoader) cl).getURLs();
            }

            appendList(classpath, html);

            appendSystemProperties(html);
            appendEnvironmentVariables(html);

            html.append("</body></html>");

            aboutInfo = html.toString();
        }

        /**
         * Writes an h2 heading with the title XML-escaped; first is true only for the
         * Configurations heading.
         */
        private void appendHead(String title, boolean first,
                StringBuilder html) {
            html.append("<h2");
            if (first) {
                html.append(" style=\"margin-top: 0;\"");
            }
            html.append('>');
            XMLText.escapeXML(title, html);
            html.append("</h2>\n");
        }

        /**
         * Renders items as an escaped bullet list, showing URLs through URLUtil.toLabel and other
         * objects through toString.
         */
        private void appendList(Object[] itemList, StringBuilder html) {
            if (itemList == null || itemList.length == 0) {
                html.append("<p></p>\n");
                return;
            }

            html.append("<ul>\n");

            for (Object item : itemList) {
                String text;
                if (item instanceof URL) {
                    text = URLUtil.toLabel((URL) item);
                } else {
                    text = item.toString();
                }

                html.append("<li>");
                XMLText.escapeXML(text, html);
                html.append("</li>\n");
            }

            html.append("</ul>\n");
        }

        /**
         * Adds one table row per FO processor. The description is escaped before newlines become
         * br tags, so the inserted tags are not escaped themselves.
         */
        private void appendFOProcessorPlugins(StringBuilder html) {
            appendHead("XSL-FO processor plug-ins", false, html);

            appendPluginTableStart(html, "Name", "Description");

            for (FOProcessor plugin : FOProcessors.getAll()) {
                html.append("<tr valign='baseline'>\n");

                html.append("<td>");
                html.append(XMLText.escapeXML(plugin.getName()));
                html.append("</td>\n");

                // ---------------------------------------------------

                String text = plugin.getDescription();
                // A null or empty description becomes a non-breaking space so the cell still
                // renders with its border.
                if (text == null || text.length() == 0) {
                    text = "&nbsp;";
                } else {
                    text = XMLText.escapeXML(text);
                    text = StringUtil.replaceAll(text, "\n", "<br>");
                }

                html.append("<td>");
                html.append(text);
                html.append("</td>\n");

                html.append("</tr>\n");
            }

            appendPluginTableEnd(html);
        }

        /**
         * Starts a bordered table whose header row has one escaped th per argument;
         * appendPluginTableEnd closes it.
         */
        private void appendPluginTableStart(StringBuilder html,
                String... headers) {
            html.append("<table border='1' cellspacing='0' width='98%'>\n");
            html.append("<tr>");

            for (String header : headers) {
                html.append("<th nowrap='nowrap'>");
                XMLText.escapeXML(header, html);
                html.append("</th>");
            }

            html.append("</tr>\n");
        }

        private void appendPluginTableEnd(StringBuilder html) {
            html.append("</table>\n");
        }

        private void appendImageToolkitPlugins(StringBuilder html) {
            appendHead("Image toolkit plug-ins", false, html);

            appendPluginTableStart(html, "Name", "Description");

            for (ImageToolkit plugin : ImageToolkits.getAll()) {
                html.append("<tr valign='baseline'>\n");

                html.append("<td>");
                html.append(XMLText.escapeXML(plugin.getName()));
                html.append("</td>\n");

                // ---------------------------------------------------

                String text = plugin.getDescription();
                if (text == null || text.length() == 0) {
                    text = "&nbsp;";
                } else {
                    text = XMLText.escapeXML(text);
                    text = StringUtil.replaceAll(text, "\n", "<br>");
                }

                html.append("<td>");
                html.append(text);
                html.append("</td>\n");

                html.append("</tr>\n");
            }

            appendPluginTableEnd(html);
        }

        /**
         * Uses the same layout as the other plug-in tables plus a Protocols column joining the
         * drive's protocols with a comma and space, so http and https become "http, https".
         */
        private void appendDrivePlugins(StringBuilder html) {
            appendHead("Virtual drive plug-ins", false, html);

            appendPluginTableStart(html, "Name", "Protocols", "Description");

            for (DriveFactory plugin : DriveFactories.getAll()) {
                html.append("<tr valign='baseline'>\n");

                html.append("<td>");
                html.append(XMLText.escapeXML(plugin.getName()));
                html.append("</td>\n");

                // ---------------------------------------------------

                String text = StringUtil.join(", ", plugin.getProtocols());
                text = XMLText.escapeXML(text);

                html.append("<td>");
                html.append(text);
                html.append("</td>\n");

                // ---------------------------------------------------

                text = plugin.getDescription();
                if (text == null || text.length() == 0) {
                    text = "&nbsp;";
                } else {
                    text = XMLText.escapeXML(text);
                    text = StringUtil.replaceAll(text, "\n", "<br>");
                }

                html.append("<td>");
                html.append(text);
                html.append("</td>\n");

                // ---------------------------------------------------

                html.append("</tr>\n");
            }

            appendPluginTableEnd(html);
        }

        /**
         * Lists at most one row: the current spell checker factory. The row is left out when the
         * factory is a NoSpellCheckerFactory, and the table then holds only its header.
         */
        private void appendSpellCkeckerPlugins(StringBuilder html) {
            appendHead("Spell checker plug-ins", false, html);

            appendPluginTableStart(html, "Name", "Description");

            SpellCheckerFactory factory = SpellCheckEnv.getSpellCheckerFactory();
            if (!(factory instanceof NoSpellCheckerFactory)) {
                html.append("<tr valign='baseline'>\n");

                html.append("<td>");
                html.append(XMLText.escapeXML(factory.getName()));
                html.append("</td>\n");

                // ---------------------------------------------------

                String text = factory.getDescription();
                if (text == null || text.length() == 0) {
                    text = "&nbsp;";
                } else {
                    text = XMLText.escapeXML(text);
                    text = StringUtil.replaceAll(text, "\n", "<br>");
                }

                html.append("<td>");
                html.append(text);
                html.append("</td>\n");

                html.append("</tr>\n");
            }

            appendPluginTableEnd(html);
        }

        private void appendDocumentFormatPlugins(StringBuilder html) {
            appendHead("Document format plug-ins", false, html);

            appendPluginTableStart(html, "Name", "Description");

            for (DocumentFormat plugin : DocumentFormats.getAll()) {
                html.append("<tr valign='baseline'>\n");

                html.append("<td>");
                html.append(XMLText.escapeXML(plugin.getName()));
                html.append("</td>\n");

                // ---------------------------------------------------

                String text = plugin.getDescription();
                if (text == null || text.length() == 0) {
                    text = "&nbsp;";
                } else {
                    text = XMLText.escapeXML(text);
                    text = StringUtil.replaceAll(text, "\n", "<br>");
                }

                html.append("<td>");
                html.append(text);
                html.append("</td>\n");

                html.append("</tr>\n");
            }

            appendPluginTableEnd(html);
        }

        /**
         * Builds the runtime lines from system properties read through env. Each "-" in
         * placeholders ends a line and the values between are joined with spaces, giving three
         * lines: runtime, VM and OS.
         */
        private void appendJavaInfo(CommandEnv env, StringBuilder html) {
            appendHead("Java\u2122 runtime", false, html);

            ArrayList<String> info = new ArrayList<String>();

            String[] placeholders = {
                    "java.runtime.name", "java.version", "-",
                    "java.vm.name", "java.vm.version", "-",
                    "os.name", "os.version", "os.arch", "-",
            };

            StringBuilder line = new StringBuilder();
            String property;

            for (String placeholder : placeholders) {
                if ("-".equals(placeholder)) {
                    if (line.length() > 0) {
                        info.add(line.toString());
                        line = new StringBuilder();
                    }
                } else {
                    property = env.getSystemProperty(placeholder);
                    // A missing property shows as its name followed by ???, so its place in the
                    // line stays visible.
                    if (property == null) {
                        property = placeholder + "???";
                    }

                    if (line.length() > 0) {
                        line.append(' ');
                    }

                    line.append(property);
                }
            }

            // The array ends with "-", so the last group is already flushed; clearing here just
            // starts the toolkit line empty.
            line.setLength(0);

            Toolkit toolkit = Toolkit.getDefaultToolkit();

            // Reports the AWT toolkit implementation class.
            line.append(toolkit.getClass().getName());
            line.append(" (display scaling=");
            line.append(AWTUtil.getDisplayScaling());
            line.append("%, system display scaling=");
            line.append(AWTUtil.getSystemDisplayScaling());
            line.append("%; negative percentage means: Java(TM) uses virtual pixels)");

            info.add(line.toString());

            // The final line records whether SystemUtil reports JavaFX as present.
            info.add(SystemUtil.hasJavaFX() ? "Has JavaFX" : "No JavaFX");

            appendList(info.toArray(new String[info.size()]), html);
        }

        /**
         * Lists every system property as name=value in a preformatted block sorted by appendPre.
         */
        private void appendSystemProperties(StringBuilder html) {
            appendHead("System properties", false, html);

            ArrayList<String> sorted = new ArrayList<String>();

            Properties props = System.getProperties();
            for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                String value = props.getProperty(name);
                sorted.add(name + "=" + value);
            }

            appendPre(sorted, true, html);
        }

        private void appendEnvironmentVariables(StringBuilder html) {
            appendHead("Environment variables", false, html);

            ArrayList<String> sorted = new ArrayList<String>();

            // Environment variables use the same name=value form and sorting as system properties.
            Map<String, String> vars = System.getenv();
            for (Map.Entry<String, String> entry : vars.entrySet()) {
                sorted.add(entry.getKey() + "=" + entry.getValue());
            }

            appendPre(sorted, true, html);
        }

        /**
         * Sorts the list in place when asked and there are at least two lines. It then writes the
         * lines escaped and newline-separated inside one pre element, with no trailing newline
         * before the closing tag.
         */
        private void appendPre(ArrayList<String> lines, boolean sort,
                StringBuilder html) {
            html.append("<pre>");

            int n = lines.size();

            if (sort && n > 1) {
                Collections.sort(lines);
            }

            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    html.append('\n');
                }
                XMLText.escapeXML(lines.get(i), html);
            }

            html.append("</pre>\n");
        }

        /**
         * Replaces the default buttons with two: copy to clipboard at index 0 and close at index
         * 1. Their action commands match the names of copyToClipboard and close below, and
         * showInfo relies on index 1 being the close button.
         */
        @Override
        protected Component createButtonsPane(int dummy,
                GridBagConstraints constraints) {
            dialogButtons = new JButton[2];

            final JPanel buttonsPane = new JPanel(
                    DialogUtil.pxGridLayout(1, 2, 10, 0));

            String label = Msg.msg("about.copyToClipboard");
            IconResource icon = new IconResource(AboutAction.class,
                    "copyToClipboard.png");

            dialogButtons[0] = new JButton(DialogUtil.buttonLabel(label), icon);
            // Setting the same icon for the disabled state keeps Swing from showing a greyed
            // version.
            dialogButtons[0].setDisabledIcon(icon);
            DialogUtil.setMnemonic(dialogButtons[0], label);
            dialogButtons[0].setActionCommand("copyToClipboard");
            dialogButtons[0].addActionListener(this);
            buttonsPane.add(dialogButtons[0]);

            dialogButtons[1] = new JButton();
            DialogUtil.setCloseText(dialogButtons[1]);
            dialogButtons[1].setActionCommand("close");
            dialogButtons[1].addActionListener(this);
            buttonsPane.add(dialogButtons[1]);

            return buttonsPane;
        }

        /**
         * Puts the summary text, a blank line and the full HTML report onto the XML clipboard as
         * one string. It then notifies the active view's context listeners, if a view is open, so
         * clipboard-dependent state can update.
         */
        public void copyToClipboard() {
            StringBuilder html = new StringBuilder(aboutXXE);
            html.append("\n\n");
            html.append(aboutInfo);

            app.getCommandEnv().getXMLClipboard().set(html.toString());

            DocumentView docView = app.getActiveDocumentView();
            if (docView != null) {
                docView.notifyContextChangeListeners();
            }
        }

        /**
         * Hides and then disposes, so each dialog instance is shown once; exec builds a new one
         * next time.
         */
        @Override
        public void close() {
            setVisible(false);
            dispose();
        }

        /**
         * Makes close the default button and gives it focus before showing. This requires
         * createButtonsPane to have filled dialogButtons.
         */
        public void showInfo() {
            getRootPane().setDefaultButton(dialogButtons[1]);
            pack();
            setLocationRelativeTo(dialogAnchor);
            dialogButtons[1].requestFocus();
            setVisible(true);
        }
    }
}
