/*
 * Runs DITA pre-processing for an invoke item of a process command. The command-line arguments are
 * extended with options taken from the document and its filter settings. The run reports to the
 * given console through a wrapped command environment. The output format is guessed from the file
 * name of the stylesheet used by the same command's transform item. A false result from the
 * inherited doProcess is turned into a ProcessCommandItemException.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.convert.Format;
import com.obdelio.util.Console;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.ConsoleCommandEnv;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.macro.MacroCommandUtil;
import com.obdelio.xmleditapp.cmd.process.InvokeItem;
import com.obdelio.xmleditapp.cmd.process.ProcessCommand;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItemException;
import com.obdelio.xmleditapp.cmd.process.TransformItem;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * PreProcess is invoked by a process command item and performs 
 * pre-processing of a DITA document.
 * 
 * @see DoPreProcess
 */
public final class PreProcess extends DoPreProcess
{
    private PreProcess()
    {}

    /**
     * Pre-processes DITA document <code>document</code>.
     * <p>
     * Argument <code>item</code> is the invoke item performing
     * pre-processing. Argument <code>console</code> receives the messages.
     * Argument <code>args</code> are the options of <code>item</code>.
     * The output format is inferred from the XSLT stylesheet of the
     * transform item of the process command, if any.
     *
     * @exception ProcessCommandItemException if pre-processing has failed
     */
    public static void process(String[] args, File configurationXml, 
        Console console, Document document, InvokeItem item) 
        throws ProcessCommandItemException 
    {
        URL sourceURL = document.getSourceURL();
        args = addOptions(args, document);

        CommandEnv env = DocumentView.getCommandEnv(document, true);
        env = new ConsoleCommandEnv(env, console);

        // A null format, meaning no transform item or an unrecognized stylesheet, is passed on
        // unchanged.
        if (! doProcess(
                sourceURL, configurationXml, args, null, 
                outputFormatFromTransformItem(item, args, configurationXml, document, env), 
                env)) {
            throw new ProcessCommandItemException(
                Msg.msg("PP.preProcessingHasFailed", URLUtil.toLabel(sourceURL)));
        }
    }

    /**
     * Starts from what InvokeItem.addOptions puts into the list from args and the document, then
     * appends filter options. A ditaval URL becomes "-filter URL". A subject scheme URL becomes
     * "-defaultattrvalues URL", but only if the resource exists at that URL.
     */
    private static String[] addOptions(String[] args, Document document)
    {
        ArrayList<String> options = new ArrayList<String>();

        InvokeItem.addOptions(args, document, options);

        FilterInfo filterInfo = FilterInfo.getFilterInfo(document);

        if (filterInfo != null) {
            if (filterInfo.ditavalURL != null) {
                options.add("-filter");
                options.add(filterInfo.ditavalURL.toExternalForm());
            }
            if (filterInfo.subjectSchemeURL != null) {
                if (URLUtil.exists(filterInfo.subjectSchemeURL)) {
                    options.add("-defaultattrvalues");
                    options.add(filterInfo.subjectSchemeURL.toExternalForm());
                }
            }
        }

        args = new String[options.size()];
        return options.toArray(args);
    }

    /**
     * Every lookup step that finds nothing ends in null: no process command, no transform item, no
     * stylesheet URL, a malformed URL (the exception is caught, leaving styleSheet null), or no
     * base name.
     */
    private static Format outputFormatFromTransformItem(
        InvokeItem item, String[] args, File configurationXml,
        Document document, CommandEnv env)
    {
        ProcessCommand cmd = item.getProcessCommand();

        if (cmd == null) {
            return null;
        }

        TransformItem transformItem = 
            TransformItem.findTransformItem(
                env.getCommandRegistry(), cmd);

        if (transformItem == null) {
            return null;
        }

        // ---

        String joinedArgs = StringUtil.joinArguments(args);
        // The array is sized to MacroCommandUtil's variable list and filled so that macro
        // variables in the stylesheet setting can be expanded.
        String[] vars = new String[MacroCommandUtil.VAR_NAMES.length];
        MacroCommandUtil.setVariables(
            document, configurationXml, cmd.getConfigurationURL(), vars);

        String[] primaryStyleSheet = new String[1];
        URL styleSheet = null;

        try {
            styleSheet = transformItem.getStyleSheetURL(
                args, joinedArgs, vars, document, primaryStyleSheet);
        } catch (MalformedURLException ex) {
        }

        if (styleSheet == null) {
            return null;
        }

        String styleSheetBaseName = URLUtil.getBaseName(styleSheet);

        if (styleSheetBaseName == null) {
            return null;
        }

        // The match is on the exact last file name, case-sensitive. For example, a stylesheet at
        // .../webhelp5.xsl gives WEB_HELP5, and any name not listed gives null.
        if ("xhtml.xsl".equals(styleSheetBaseName)) {
            return Format.XHTML;
        } else if ("xhtml1_1.xsl".equals(styleSheetBaseName)) {
            return Format.XHTML1_1;
        } else if ("html.xsl".equals(styleSheetBaseName)) {
            return Format.HTML;
        } else if ("xhtml5.xsl".equals(styleSheetBaseName)) {
            return Format.XHTML5;
        } else if ("webhelp.xsl".equals(styleSheetBaseName)) {
            return Format.WEB_HELP;
        } else if ("webhelp5.xsl".equals(styleSheetBaseName)) {
            return Format.WEB_HELP5;
        } else if ("htmlhelp.xsl".equals(styleSheetBaseName)) {
            return Format.HTML_HELP;
        } else if ("eclipsehelp.xsl".equals(styleSheetBaseName)) {
            return Format.ECLIPSE_HELP;
        } else if ("epub.xsl".equals(styleSheetBaseName)) {
            return Format.EPUB;
        } else if ("epub3.xsl".equals(styleSheetBaseName)) {
            return Format.EPUB3;
        } else {
            return null;
        }
    }
}
