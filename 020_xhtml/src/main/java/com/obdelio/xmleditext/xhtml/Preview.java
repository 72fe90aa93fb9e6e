/*
 * Runs a preview command that opens the current document in the system's default viewer. doExecute
 * opens the document's own source URL directly only when that URL can be shown as is: the root is
 * Name.HTML, the document has no serial numbers, needSaveToTempFile finds nothing and no preview
 * stylesheets are configured. In that case checkIsSaved first offers to save the document.
 * Otherwise saveDocumentToTempFile writes a modified copy of the document to a temporary file and
 * the viewer gets that file's URL. The SaveOptions built by getSaveOptions drive both the
 * temp-file decision and the save itself.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.guiutil.Alert;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.save.ResourceSelector;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.base.SavedDocument;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.desktop.App;

import java.awt.Component;
import java.io.File;
import java.net.URL;

public final class Preview extends CommandBase
{
    public Preview()
    {
        super(false, true);
    }

    // The command does not use the command parameter.
    public boolean prepare(DocumentView view, String param,
                           int x, int y)
    {
        // The command is available whenever the view holds a document, even one with no source
        // URL; doExecute checks for that URL later.
        Document doc = view.getDocument();
        return (doc != null);
    }

    public CommandResult doExecute(DocumentView view, String param,
                                   int x, int y)
    {
        Component dialogParent = view.getDialogParent();

        // Returns STOPPED rather than FAILED when there is no parent component for dialogs.
        if (dialogParent == null)
        {
            return CommandResult.STOPPED;
        }

        Document doc = view.getDocument();
        URL url = doc.getSourceURL();

        // A document that was never loaded from or saved to a URL cannot be previewed, by either
        // path.
        if (url == null)
        {
            return CommandResult.FAILED;
        }

        SaveOptions saveOptions = getSaveOptions(doc, view);
        String [] stylesheets =
            PreviewSettings.getStylesheets(view.getCommandEnv().
                                           getUserPreferences());

        // Every condition must hold to view the source file directly; for example, a single
        // configured stylesheet forces the temp-file path even for a plain saved HTML document.
        // The root name is compared by reference to Name.HTML.
        if ((!DiffSupport.hasSerialNumbers(doc) &&
             (doc.getRootElement().getName()) == Name.HTML) &&
            !needSaveToTempFile(doc, saveOptions) &&
            (stylesheets.length <= 0))
        {
            // Simple case.

            if (!checkIsSaved(url, view))
            {
                return CommandResult.FAILED;
            }
        }
        else
        {
            // Save doc to temp file.
            url = saveDocumentToTempFile(doc, url,
                                         stylesheets, saveOptions, view);

            // saveDocumentToTempFile has already shown an error alert when it returns null.
            if (url == null)
            {
                return CommandResult.FAILED;
            }
        }

        if (!HelperApplications.invokeDefaultViewer(url, dialogParent))
        {
            return CommandResult.FAILED;
        }

        return CommandResult.DONE;
    }

    private static SaveOptions getSaveOptions(Document doc, DocumentView view)
    {
        // Options come from the application preferences combined with the configuration named by
        // the document's CONFIGURATION_NAME_PROPERTY, when there is one; cfg stays null if the
        // document has no such property.
        SaveOptions saveOptions = null;

        App app = App.getApp(view);

        if (app != null)
        {
            Configuration cfg = null;

            String cfgname = (String)
                doc.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);

            if (cfgname != null)
            {
                cfg = app.getConfiguration(cfgname);
            }

            saveOptions =
                SavedDocument.getSaveOptions(app.getPreferences(), cfg);
        }

        // Falls back to a default SaveOptions when there is no App for the view or SavedDocument
        // returns null, so callers never get null.
        if (saveOptions == null)
        {
            saveOptions = new SaveOptions();
        }

        return saveOptions;
    }

    /**
     * Walks the tree depth-first and returns true at the first node that has an inclusion, or at
     * the first processing instruction when favorInteroperability is set.
     */
    private static boolean needSaveToTempFile(Tree tree, SaveOptions saveOptions)
    {
        for (Node child = tree.getFirstChild();
            child != null;
             child = child.getNextSibling())
        {
            // The inclusion check runs before the type switch, so it applies to every kind of
            // child node, not only to elements.
            if (child.getInclusion() != null)
            {
                return true;
            }

            switch (child.getType())
            {
                case ELEMENT:
                    // saveOptions is needed solely for Processing
                    // Instructions.
                    if (needSaveToTempFile((Element)child, saveOptions))
                    {
                        return true;
                    }
                    break;
                case PROCESSING_INSTRUCTION:
                    if (saveOptions.favorInteroperability)
                    {
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

    // return null upon error.
    private static URL saveDocumentToTempFile(Document doc, URL docURL,
                                              String [] stylesheets,
                                              SaveOptions saveOptions,
                                              DocumentView view)
    {
        String baseName = URLUtil.getBaseName(docURL);
        String ext = null;

        if (baseName != null)
        {
            ext = FileUtil.getExtension(baseName);
            baseName = FileUtil.setExtension(baseName, null);
        }

        // With no base name from the URL, "Preview" is used as the prefix; it is already longer
        // than three characters.
        if (baseName == null)
        {
            baseName = "Preview";
        }
        else
        {
            // See Javadoc for File.createTempFile.
            int len = baseName.length();

            // Pads short names with underscores, because File.createTempFile rejects prefixes
            // shorter than three characters; for example, "ab" becomes "ab_".
            while (len < 3)
            {
                baseName += "_";
                ++len;
            }
        }

        // Defaults the suffix to ".html" so the viewer receives a file with a usable extension.
        if ((ext == null) || (ext.length() == 0))
        {
            ext = "html";
        }

        URL tempURL = null;

        try
        {
            File tempFile = File.createTempFile(baseName, "." + ext);
            // The temp file is removed when the JVM exits, not after the viewer has read it, so it
            // stays readable for the rest of the session.
            tempFile.deleteOnExit();

            view.showStatus(Msg.msg("P.savingDocumentToTempFile",
                                    URLUtil.toShortLabel(docURL, 60),
                                    tempFile));

            // All later steps, including wrapping, property removal and PI stripping, act on this
            // copy rather than on the document shown in the view.
            doc = (Document) doc.copy();

            // Make Document fragments usable within a browser.
            // (Not entirely satisfying.)

            if (doc.getRootElement().getName() != Name.HTML)
            {
                Element packagedRoot = doc.getRootElement();

                Element htmlRoot = new Element(Name.HTML);
                doc.replaceChild(packagedRoot, htmlRoot);

                Element head = new Element(Name.get(Namespace.XHTML, "head"));
                htmlRoot.appendChild(head);

                Element title = new Element(Name.get(Namespace.XHTML, "title"));
                head.appendChild(title);

                Text text = new Text(docURL.toExternalForm());
                title.appendChild(text);

                Element body = new Element(Name.get(Namespace.XHTML, "body"));
                htmlRoot.appendChild(body);
                body.appendChild(packagedRoot);
            }

            // Removes serial numbers from the copy, which is one of the reasons doExecute chose
            // this path.
            DiffSupport.doRemoveSerialNumbers(doc);

            doc.removeProperties(new Name[] { Constants.INCLUSION_PROPERTY,
                                            Constants.READ_ONLY_PROPERTY },
                                 true);

            // This step must come before the save: it prepares any document resources for the
            // original URL and points the copy's source URL at the temp file.
            prepareSaveAs(doc, docURL, FileUtil.fileToURL(tempFile));

            if (saveOptions.favorInteroperability)
            {
                stripProcessingInstructions(doc);
            }

            // Stylesheet links go into the head created above, or into the document's own head
            // when the root was already html.
            if (stylesheets.length > 0)
            {
                addPreviewStylesheets(doc, stylesheets);
            }

            SaveDocument.save(doc, tempFile, saveOptions);
            // The temp URL is read back from the copy after saving, not built from tempFile.
            tempURL = doc.getSourceURL();
        }
        catch (Exception ex)
        {
            // Any exception during creation, copying or saving ends up here; tempURL stays null
            // and the caller reports FAILED.
            Alert.showError(view.getDialogParent(),
                            Msg.msg("P.cannotSaveDocumentToTempFile",
                                    URLUtil.toLabel(docURL),
                                    ThrowableUtil.reason(ex)));
        }

        return tempURL;
    }

    private static void prepareSaveAs(Document doc, URL docURL, URL tempURL)
    {
        // When the document carries no resources property, only the source URL is replaced.
        ResourceSelector [] resources = (ResourceSelector []) doc.
            getProperty(Constants.DOCUMENT_RESOURCES_PROPERTY);

        if (resources != null)
        {
            SaveDocument.prepareSaveAs2(doc, resources, docURL, null, null);
        }

        doc.putProperty(Constants.SOURCE_URL_PROPERTY, tempURL);
    }

    private static void stripProcessingInstructions(Tree tree)
    {
        for (Node child = tree.getFirstChild();
            child != null; )
        {
            // The next sibling is read before the child may be removed, so the loop does not
            // depend on a removed node's links.
            Node next = child.getNextSibling();

            switch (child.getType())
            {
                case ELEMENT:
                    stripProcessingInstructions((Element)child);
                    break;
                case PROCESSING_INSTRUCTION:
                    tree.removeChild(child);
                    break;
            }

            child = next;
        }
    }

    private static void addPreviewStylesheets(Document doc, String [] hrefs)
    {
        // Only a head that is the root's first child element is used; otherwise no links are added
        // and the preview proceeds without them.
        Element head = doc.getRootElement().getFirstChildElement();

        if (head == null ||
            (head.getName() != Name.get(Namespace.XHTML, "head")))
        {
            return;
        }

        Name titleName = Name.get(Namespace.XHTML, "title");
        Node beforeChild = null;

        Element title = null;

        for (Node child = head.getFirstChild();
             child != null; child = child.getNextSibling())
        {
            if ((child.getType() == Node.Type.ELEMENT) &&
                (((Element)child).getName() == titleName))
            {
                title = (Element) child;
                break;
            }
        }

        // With a title present, links go right after it; with no title, beforeChild stays null.
        if (title != null)
        {
            beforeChild = title.getNextSibling();
        }

        Name linkName = Name.get(Namespace.XHTML, "link");
        Name hrefName = Name.get(Namespace.NONE, "href");
        Name relName = Name.get(Namespace.NONE, "rel");

        // Every link is inserted before the same beforeChild, so the links keep the order of
        // hrefs; for example, [a, b] gives title, a, b.
        for (String href : hrefs)
        {
            Element link = new Element(linkName);
            link.putAttribute(hrefName, href);
            link.putAttribute(relName, "stylesheet");

            head.insertChild(beforeChild, link);
        }
    }

    private static boolean checkIsSaved(URL url, DocumentView view)
    {
        // If the command registry has no "XXE.save" command, the document is treated as saved and
        // the preview goes ahead.
        Command cmd = view.getCommandRegistry().getCommand("XXE.save");

        if ((cmd == null) ||
            !(cmd instanceof CommandBase)) // paranoid.
        {
            return true;
        }

        CommandBase save = (CommandBase) cmd;

        // A true answer from prepare with the "[checkIsSaved]" parameter is taken to mean that no
        // save is needed.
        if (save.prepare(view, "[checkIsSaved]", -1, -1))
        {
            return true;
        }

        // Declining the confirmation cancels the preview, and doExecute then returns FAILED.
        if (!Alert.confirm(view.getDialogParent(),
                           Msg.msg("P.confirmSave", URLUtil.toLabel(url))))
        {
            return false;
        }

        // The save succeeds only when prepare accepts the null parameter and doExecute returns a
        // result that isDone accepts.
        return (save.prepare(view, null, -1, -1)
                && CommandResult.isDone(save.doExecute(view, null, -1, -1)));
    }
}
