/*
 * Lets the user pick one or more local files for the selected editable element through a Swing
 * file chooser, stores the chosen File array on that element as a property, and then rebuilds the
 * element's views. The element's "multiple" attribute switches the chooser and the command label
 * between single and multiple selection. Its "accept" attribute, a comma-separated list of
 * extensions and audio, video or image wildcards, becomes an extension filter. The static label
 * methods read the same property back, either as an HTML list of names or in a short form. Each
 * command instance keeps the folder of the last choice and opens the next chooser there.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.XPathUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JFileChooser;

/**
 * Command for choosing files to upload.
 */
public final class ChooseUploadFiles extends CommandBase
{
    /**
     * getUploadFiles casts whatever is stored under this key to File[], so any other value type
     * would fail there with a ClassCastException.
     */
    public static final Name FILES_PROP = Name.get(Namespace.XHTML, "files");
    // Invariant: Array<File>.

    private File lastDir;

    public ChooseUploadFiles()
    {
        super(false, false);
    }

    /**
     * The command is offered only when a selected element exists and that element is editable.
     */
    @Override
    public boolean prepare(DocumentView docView, String param, int x, int y)
    {
        Element element = docView.getSelectedElement(false);
        return (element != null && element.isEditable());
    }

    @Override
    public CommandResult doExecute(DocumentView docView, 
        String param, int x, int y)
    {
        // With no parent component there is nowhere to show the dialog, so the command stops
        // without touching the element.
        Component dialogParent = docView.getDialogParent();

        if (dialogParent == null) {
            return CommandResult.STOPPED;
        }

        Element element = docView.getSelectedElement(false);

        // A missing selection counts as a failure, unlike a missing dialog parent or a dismissed
        // dialog.
        if (element == null) {
            return CommandResult.FAILED;
        }

        JFileChooser fc = new JFileChooser(lastDir);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // Only the presence of the attribute matters, not its value, as with HTML boolean
        // attributes.
        boolean multiSelection = element.hasAttribute(MULTIPLE_ATTR);
        fc.setDialogTitle(Msg.msg(multiSelection 
            ? "CUF.chooseFiles" : "CUF.chooseFile"));

        fc.setMultiSelectionEnabled(multiSelection);

        // The accept-all filter is selected first so that, when "accept" yields no known
        // extension, every file stays visible; addFileFilter replaces this selection only when it
        // builds a filter.
        fc.setAcceptAllFileFilterUsed(true);
        fc.setFileFilter(fc.getAcceptAllFileFilter());

        String accept = element.getAttribute(ACCEPT_ATTR);

        if (accept != null) {
            addFileFilter(accept, fc);
        }

        int ret = fc.showOpenDialog(DialogUtil.getDialogAnchor(dialogParent));

        // Any result other than approval, including an error, is treated as a cancel and leaves
        // the property unchanged.
        if (ret != JFileChooser.APPROVE_OPTION) {
            return CommandResult.CANCELED;
        }

        File[] files = null;

        // In single mode the one file is wrapped in an array, so the property always holds an
        // array.
        if (multiSelection) {
            files = fc.getSelectedFiles();
        } else {
            File file = fc.getSelectedFile();

            if (file != null) {
                files = new File[] { file };
            }
        }

        // An approved dialog with nothing selected is also a cancel.
        if (files == null || files.length == 0) {
            return CommandResult.CANCELED;
        }

        // The next chooser opens in the folder of the first chosen file.
        lastDir = files[0].getParentFile();

        element.putProperty(FILES_PROP, files);
        // The views are rebuilt after the property changes, so anything they show from FILES_PROP
        // is recomputed.
        DocumentView.rebuildAllViews(element);
        return CommandResult.DONE;
    }

    private static void addFileFilter(String accept, JFileChooser fc)
    {
        ArrayList<String> exts = new ArrayList<String>();
        ArrayList<String> labels = new ArrayList<String>();

        String[] strings = StringUtil.split(accept, ',');

        for (String s : strings) {
            s = s.trim();

            if (s.length() == 0) {
                continue;
            }

            s = s.toLowerCase();

            // A lone "." has length 1 and is ignored, like any token that is neither a
            // dot-extension nor one of the three wildcards.
            if (s.startsWith(".") && s.length() > 1) {
                String label = "\"" + s + "\"";
                if (!labels.contains(label)) {
                    exts.add(s.substring(1)); // ".ext" -> "ext"
                    labels.add(label);
                }
            } else
            if ("audio/*".equals(s)) {
                s = Msg.msg("CUF.audio");
                if (!labels.contains(s)) {
                    Collections.addAll(exts, AUDIO_EXTENSIONS);
                    labels.add(s);
                }
            } else
            if ("video/*".equals(s)) {
                s = Msg.msg("CUF.video");
                if (!labels.contains(s)) {
                    Collections.addAll(exts, VIDEO_EXTENSIONS);
                    labels.add(s);
                }
            } else
            if ("image/*".equals(s)) {
                s = Msg.msg("CUF.image");
                if (!labels.contains(s)) {
                    Collections.addAll(exts, IMAGE_EXTENSIONS);
                    labels.add(s);
                }
            }
        }

        // If nothing was recognized, no filter is added and the chooser stays on accept-all.
        if (exts.size() == 0) {
            return;
        }

        FilterByExtension filter = new FilterByExtension(exts.toArray(
            StringUtil.EMPTY_LIST));

        // Example: with 5 labels, indices 4 and 3 are removed, leaving 3, and then an ellipsis is
        // appended, so the description shows 3 names and "…".
        final int maxLabels = 3;
        int nlabels = labels.size();

        if (nlabels > maxLabels) {
            for (int i = nlabels; i > maxLabels; --i) {
                labels.remove(i - 1);
            }
            labels.add("\u2026");
        }

        filter.setDescription(Msg.msg("CUF.fileFilter", 
            StringUtil.join(',', labels.toArray(StringUtil.EMPTY_LIST))));
        fc.addChoosableFileFilter(filter);
        // Adding the filter only makes it choosable; setFileFilter makes it the active one.
        fc.setFileFilter(filter);
    }

    /**
     * Returns the plural label when the element has "multiple" and the singular label otherwise,
     * including when the iterator yields no element.
     */
    public static String getCommandLabel(NodeIterator nit)
    {
        String label = Msg.msg("CUF.chooseFile");

        Element element = XPathUtil.toElement(nit);

        if (element != null && element.hasAttribute(MULTIPLE_ATTR)) {
            label = Msg.msg("CUF.chooseFiles");
        }

        return label;
    }

    /**
     * Builds an HTML label with one file name per line, separated by <br>. The names are escaped
     * so characters such as < or & in a name do not break the markup. With no stored files it
     * returns the localized "no file chosen" text.
     */
    public static String getUploadFilesLabel(NodeIterator nit)
    {
        String label = Msg.msg("CUF.noFileChosen");
        File[] files = getUploadFiles(nit);

        if (files != null) {
            StringBuilder buf = new StringBuilder();
            buf.append("<html>");

            for (int i = 0; i < files.length; ++i) {
                if (i > 0) {
                    buf.append("<br>\n");
                }
 
                XMLText.escapeXML(files[i].getName(), buf);
            }
            
            label = buf.toString();
        }

        return label;
    }

    /**
     * Returns null when the iterator yields no element or when no files have been stored on it.
     */
    private static File[] getUploadFiles(NodeIterator nit)
    {
        Element element = XPathUtil.toElement(nit);
        return (element == null) ? null : (File[]) element.getProperty(
            FILES_PROP);
    }

    /**
     * Shows the bare name for one file and a localized count message otherwise, for example
     * "CUF.filesChosen" with 3.
     */
    public static String getUploadFilesShortLabel(NodeIterator nit)
    {
        String label = Msg.msg("CUF.noFileChosen");
        File[] files = getUploadFiles(nit);

        if (files != null) {
            int n = files.length;

            if (n == 1) {
                label = files[0].getName();
            } else {
                label = Msg.msg("CUF.filesChosen", n);
            }
        }

        return label;
    }

    /**
     * Both attributes are looked up in no namespace.
     */
    private static final Name MULTIPLE_ATTR = Name.get("multiple");
    private static final Name ACCEPT_ATTR = Name.get("accept");

    /**
     * The extensions are lower case and have no dot, matching the lowercased ".ext" tokens after
     * the dot is removed.
     */
    private static final String[] AUDIO_EXTENSIONS = {
        "wav", "mp3", "ogg", "oga"
    };

    private static final String[] VIDEO_EXTENSIONS = {
        "ogg", "ogv", "mp4", "m4v", "webm"
    };

    private static final String[] IMAGE_EXTENSIONS = {
        "png", "jpg", "jpeg", "gif", "tif", "tiff", "bmp", "svg"
    };
}
