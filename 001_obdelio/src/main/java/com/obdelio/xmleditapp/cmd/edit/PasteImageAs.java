/*
 * Saves the clipboard image to a temporary file, lets the user copy it into place through a
 * resource dialog, and pastes an element built from a template whose text or attribute holds an
 * "image-URI:" placeholder. prepare checks for a document and a clipboard image, resolves the
 * template from the parameter and test-prepares the internal Paste command. doExecute reuses the
 * template stored by prepare, so prepare must run first. It then works on a copy of the template:
 * it finds the placeholder, writes the image, runs the dialog and pastes the serialized copy. A
 * save directory chosen in the dialog is remembered per document base URL for later runs.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ClipboardHelper;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.edit.Paste;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.object.ResourceDialog;
import com.obdelio.xmleditapp.cmd.object.SetObject;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;

public final class PasteImageAs extends CommandBase
{
    private final Paste
        pasteCmd = new Paste();
    /**
     * Cache of serialized template copies, keyed by template identity, used only to validate the
     * Paste parameter in prepare.
     */
    private final IdentityHashMap<ElementTemplate,String>
        templateToPastable = new IdentityHashMap<ElementTemplate,String>();
    /**
     * Save directory last chosen for each document base URL; it lives as long as this command
     * instance.
     */
    private final HashMap<URL,String> 
        docURLToSavePath = new HashMap<URL,String>();

    public PasteImageAs()
    {
        super(false, true);
    }

    // ------------------------------------------------------------------------
    // prepare
    // ------------------------------------------------------------------------

    private ElementTemplate elementTemplate;

    public boolean prepare(DocumentView view, String param, 
                           int x, int y)
    {
        // Cleared first so a failed prepare keeps no template from an earlier call.
        elementTemplate = null;

        Document doc = view.getDocument();
        if (doc == null)
            return false;

        if (! ClipboardHelper.hasImage(view.getXMLClipboard().clipboard))
            return false;

        elementTemplate = FormatTextAs.getElementTemplate(doc, param);
        if (elementTemplate == null)
            return false;

        String pastable = templateToPastable.get(elementTemplate);
        if (pastable == null) {
            pastable = FormatTextAs.toString(elementTemplate.copyElement());
            templateToPastable.put(elementTemplate, pastable);
        } 

        return pasteCmd.prepare(view, pasteParameter(param, pastable), 
                                x, y);
    }

    /**
     * Keeps the trimmed text before "#template(" and replaces everything from that marker on with
     * pastable, so "A B #template(...)" becomes "A B " followed by pastable. The parameter must
     * contain the marker.
     */
    private static String pasteParameter(String param, String pastable)
    {
        StringBuilder buf = new StringBuilder();

        int pos = param.indexOf("#template(");
        assert pos >= 0;

        buf.append(param.substring(0, pos).trim());
        buf.append(' ');
        buf.append(pastable);

        return buf.toString();
    }

    // ------------------------------------------------------------------------
    // doExecute
    // ------------------------------------------------------------------------

    private static final String
        VAR_PREFIX = "image-URI:";
    private static final int
        VAR_PREFIX_LENGTH = VAR_PREFIX.length();

    public CommandResult doExecute(DocumentView view, String param, 
                                   int x, int y)
    {
        if (view.getDialogParent() == null)
            return CommandResult.STOPPED;

        // The copy is changed through variableHolder and later serialized, so the template itself
        // stays unchanged.
        Element tmp = elementTemplate.copyElement();
        Attribute variableHolder = findVariableHolder(tmp);
        if (variableHolder == null)
            return view.commandResultFailed(Msg.msg("PIA.noVariable",
                                                    elementTemplate.getTitle()));
        
        // The trimmed value is the URI that followed the prefix, such as "figs/chart.png";
        // saveImage takes the image format from it and copyImage may take a save directory from
        // it.
        variableHolder.value = variableHolder.value.trim();

        // ----------------------------------------------------------------

        String[] cause = new String[1];
        // saveImage reports failure by returning null and putting the message in cause[0].
        File file = saveImage(view, variableHolder.value, cause);
        if (file == null)
            return view.commandResultFailed(cause[0]);

        // ----------------------------------------------------------------

        Element elem = null;
        
        // The context element is the parent of the selected node, else the parent of the caret's
        // node, else the root; it supplies the base URL and the naming context used by copyImage.
        MarkManager marks = view.getMarkManager();
        NodeMark mark = marks.getSelected();
        if (mark != null)
            elem = mark.getNode().getParentElement();
        else {
            TextLocation dot = marks.getDot();
            if (dot != null)
                elem = dot.getNode().getParentElement();
        }
        if (elem == null)
            elem = view.getDocument().getRootElement();

        CommandResult result = copyImage(view, file, 
                                         variableHolder, elem);
        // The temporary file is deleted whatever copyImage returned, including when the dialog was
        // canceled.
        file.delete();
        if (! CommandResult.isDone(result))
            return result;

        // ----------------------------------------------------------------

        String pastable = FormatTextAs.toString(tmp);
        // variableHolder points into tmp, so tmp is serialized only after copyImage has passed
        // that element to SetObject.setObjectReference.
        param = pasteParameter(param, pastable);

        if (! pasteCmd.prepare(view, param, x, y))
            return view.commandResultFailed(Msg.msg("PAA.cannotExecute",
                                                    "paste " + param));
        
        pasteCmd.doExecute(view, param, x, y);
        
        return CommandResult.DONE;
    }

    /**
     * Searches depth-first for the first place holding "image-URI:" followed by a non-empty rest:
     * the element's own trimmed text, then its attributes, then its child elements in document
     * order. Returns an Attribute whose value is that rest; a null name means the element's text
     * held it. Returns null if nothing matches.
     */
    private static Attribute findVariableHolder(Element elem)
    {
        String content = elem.getText();
        if (content != null) {
            content = content.trim();
            if (content.startsWith(VAR_PREFIX)) {
                content = content.substring(VAR_PREFIX_LENGTH);
                if (content.length() > 0)
                    return new Attribute(elem, null, content);
            }
        }

        for (Iterator<Attribute> i = elem.getAttributes(); i.hasNext(); ) {
            Attribute a = i.next();

            content = a.value.trim();
            if (content.startsWith(VAR_PREFIX)) {
                content = content.substring(VAR_PREFIX_LENGTH);
                if (content.length() > 0)
                    return new Attribute(elem, a.name, content);
            }
        }

        for (Node child = elem.getFirstChild(); child != null; 
             child = child.getNextSibling()) {
             if (child.getType() == Node.Type.ELEMENT) {
                 Attribute vh = findVariableHolder((Element)child);
                 if (vh != null)
                     return vh;
             }
        }

        return null;
    }

    /**
     * Writes the clipboard image to a temporary file whose suffix is the extension found in the
     * URI's base name; returns null with cause[0] set on any failure.
     */
    private File saveImage(DocumentView view, String uri, String[] cause)
    {
        String imageName = null;
        String imageFormat = null;

        String baseName = URIComponent.getBaseName(uri);
        if (baseName != null) {
            int dot = baseName.lastIndexOf('.');
            // Requires a dot that is neither first nor last: "chart.png" gives name "chart" and
            // format "png", while ".png" or "chart." yield no format.
            if (dot > 0 && dot + 1 < baseName.length()) {
                imageName = baseName.substring(0, dot);
                imageFormat = baseName.substring(dot + 1);
            }
        }

        if (imageFormat == null) {
            cause[0] = Msg.msg("PIA.unusableVariable", VAR_PREFIX + uri, 
                               elementTemplate.getTitle());
            return null;
        }

        Image image = ClipboardHelper.getImage(view.getXMLClipboard().clipboard);
        if (image == null) {
            // Should not happen.
            cause[0] = Msg.msg("PIA.noImage");
            return null;
        }

        File file = null;
        try {
            // A temporary file prefix needs at least three characters.
            while (imageName.length() < 3)
                imageName += "_";
            // With base name "a.png" the prefix becomes "a__" and the suffix ".png".
            file = File.createTempFile(imageName, "." + imageFormat);
        } catch (IOException e) {
            cause[0] = Msg.msg("PIA.cannotCreateTempFile", 
                               ThrowableUtil.reason(e));
            return null;
        }

        // Map file extensions to ImageIO format names.
        if (imageFormat.equalsIgnoreCase("jpg")) {
            imageFormat = "jpeg";
        } else if (imageFormat.equalsIgnoreCase("tif")) {
            imageFormat = "tiff";
        } else {
            // Other extensions reach ImageIO lowercased, so "PNG" becomes "png".
            imageFormat = imageFormat.toLowerCase();
        }

        // Only PNG keeps an alpha channel.
        int type = 
            "png".equals(imageFormat) ? 
            BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;

        // Converts only when the image is not already a BufferedImage of the chosen type.
        if (! (image instanceof BufferedImage &&
               ((BufferedImage) image).getType() == type)) 
            image = AWTUtil.toBufferedImage(image, type);

        BufferedImage bufferedImage = (BufferedImage) image;

        try {
            // ImageIO.write returns false when no writer exists for the format name; that case is
            // turned into an exception so both failures share the handler that deletes the file.
            if (! ImageIO.write(bufferedImage, imageFormat, file))
                throw new RuntimeException("\"" + imageFormat + 
                                           "\", unsupported image format");
        } catch (Exception e) {
            cause[0] = Msg.msg("PIA.cannotSaveImageFile", file,
                               ThrowableUtil.reason(e));
            file.delete();
            return null;
        }

        return file;
    }

    /**
     * Shows the resource dialog to copy the temporary file into place and records the chosen
     * reference on the placeholder's element or attribute. Returns STOPPED without a dialog
     * parent, CANCELED when the dialog returns null, otherwise DONE or FAILED according to
     * SetObject.setObjectReference.
     */
    private CommandResult copyImage(DocumentView view, File file, 
                                    Attribute variableHolder,
                                    Element siblingOrAncestor)
    {
        Component dialogParent = view.getDialogParent();
        if (dialogParent == null)
            return CommandResult.STOPPED;
 
        ResourceDialog.Info dialogInfo = new ResourceDialog.Info();
        dialogInfo.srcURL = FileUtil.fileToURL(file);
        // The default target is the temporary file's own name, prefixed below by a save directory
        // when one is known.
        dialogInfo.copyTo = URIComponent.quotePath(file.getName());
        
        String savePath = null;

        // Remembered directories are keyed by the context element's base URL; with no base URL
        // nothing is looked up or stored.
        URL refBaseURL = siblingOrAncestor.getBaseURL();
        if (refBaseURL != null)
            savePath = docURLToSavePath.get(refBaseURL);

        if (savePath == null) {
            // Just in case, try to infer something.
            savePath = URIComponent.getRawParentPath(variableHolder.value);
        }

        if (savePath != null)
            dialogInfo.copyTo = savePath + dialogInfo.copyTo;

        // The dialog is told whether the reference goes into an attribute or into element content,
        // and the name it shows is formatted relative to the context element.
        boolean forAttribute = (variableHolder.name != null);
        String name = forAttribute ?
            variableHolder.name.format(true, siblingOrAncestor) :
            variableHolder.element.getName().format(false, siblingOrAncestor);
        
        // ----------------------------------------------------------------

        dialogInfo = new ResourceDialog(dialogParent).
            getInfo(dialogInfo, refBaseURL, forAttribute, name, 
                    view.getCommandEnv().getUserPreferences());

        if (dialogInfo == null)
            return CommandResult.CANCELED;

        if (dialogInfo.copyTo != null) {
            // Remember the save directory for this document.
            savePath = URIComponent.getRawParentPath(dialogInfo.copyTo);
            if (savePath != null && refBaseURL != null)
                docURLToSavePath.put(refBaseURL, savePath);
        }

        if (SetObject.setObjectReference(dialogInfo, variableHolder.element, 
                                         variableHolder.name, view))
            return CommandResult.DONE;
        else
            return CommandResult.FAILED;
    }
}
