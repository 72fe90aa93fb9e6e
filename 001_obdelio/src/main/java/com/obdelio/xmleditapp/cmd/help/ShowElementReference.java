/*
 * Opens reference documentation for the selected element. prepare reads the document's
 * configuration name and looks up the system property "<name> elementReference", a
 * whitespace-separated list of URI templates. The command is enabled only when that list contains
 * %{local-name}. doExecute puts the element's local name into each template and shows the first
 * usable URL through the default viewer helper. When there is no dialog parent, it returns the URL
 * as the result text instead.
 */
package com.obdelio.xmleditapp.cmd.help;

import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;

public final class ShowElementReference extends CommandBase {
    public ShowElementReference() {
        super(false, true);
    }

    public boolean prepare(DocumentView view, String param,
                           int x, int y) {
        // Cleared first so that a failed prepare never leaves the previous document's template for
        // doExecute.
        elementReference = null;

        Document document = view.getDocument();
        if (document == null) {
            return false;
        }

        String xepStyles = (String)
            document.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
        if (xepStyles != null) {
            CommandEnv env = view.getCommandEnv();
            elementReference = env.getSystemProperty(
                xepStyles + " elementReference");
        }

        // For the moment accept only "%{local-name}".

        return (elementReference != null &&
                elementReference.indexOf("%{local-name}") >= 0);
    }

    public CommandResult doExecute(DocumentView view, String param,
                                   int x, int y) {
        // With no selected element, the root element's page is shown.
        Element element = view.getSelectedElement(true);
        if (element == null) {
            // document's root element
            element = view.getDocument().getRootElement();
        }

        // ---------------------------------------------------------------
        // Cycle through whitespace-separated URI's.

        URL url = null;
        String[] refs = StringUtil.split(elementReference.trim());
        int nrefs = refs.length;

        for (String ref : refs) {
            // For example, the template "ref/%{local-name}.html" with a selected para element
            // becomes "ref/para.html".
            ref = StringUtil.replaceAll(
                ref, "%{local-name}", element.getName().localPart);

            try {
                URL testURL = URLUtil.createURL(ref);

                // A single candidate is accepted without checking that it exists; with several,
                // the first whose URL exists wins, and malformed ones are skipped.
                if ((nrefs == 1) || URLUtil.exists(testURL)) {
                    url = testURL;
                    break;
                }
            } catch (MalformedURLException e) {
            }
        }

        if (url != null) {
            Component parent = view.getDialogParent();
            if (parent == null) {
                // No dialog parent: return the URL.
                return CommandResult.done(url.toExternalForm());
            }

            if (HelperApplications.invokeCommand(
                    "helper(defaultViewer) \"" + url.toExternalForm() + "\"",
                    parent)) {
                return CommandResult.DONE;
            }
        }

        return CommandResult.FAILED;
    }

    /**
     * Set by prepare and read by doExecute, so prepare must run first.
     */
    private String elementReference;
}
