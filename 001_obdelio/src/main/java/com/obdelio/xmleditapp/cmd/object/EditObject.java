/*
 * Lets the user edit the object an element points at in an external helper application, building
 * on the ViewObject flow. prepare and chooseObject add editability checks: binary and anyURI
 * objects need the element itself editable, and XML objects need its parent editable. After the
 * launched command line returns, the two view* hooks compare modification times to decide whether
 * anything changed. For an extracted copy, setObject writes the file back into the element
 * according to resourceType, and the copy is then deleted.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.run.Run;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.cssext.ResourceType;
import com.obdelio.xmledit.view.DocumentView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Edits an existing XML object or a binary object referenced by an
 * element which points at the object.
 */
public final class EditObject extends ViewObject
{
    /**
     * Returns true if:
     * <ul>
     * <li> if element has type anyURI, hexBinary or base64Binary, element
     * is editable, 
     * <li> 
     * else if element has type XML, parent element is editable,
     * <li>
     * else always returns true.
     * </ul>
     */
    public boolean prepare(DocumentView docv, 
                           String       param,
                           int          x,
                           int          y)
    {
        if (!super.prepare(docv, param, x, y)) {
            return false;
        }

        switch (resourceType) {
        case ANY_URI:
        case HEX_BINARY:
        case BASE64_BINARY:
            return element.isEditable();
        case XML:
            {
                Element parent = element.getParentElement();
                return (parent != null && parent.isEditable());
            }
        // Any other resource type is accepted here and left to chooseObject.
        default:
            return true;
        }
    }

    /**
     * Calls super.chooseObject(). Then performs additional checking.
     */
    protected boolean chooseObject(DocumentView docv)
    {
        boolean ok = super.chooseObject(docv);

        if (ok) {
            // ed starts false and this switch has no default. Any resource type other than the
            // four listed therefore ends in the cannot-edit error and a false result.
            boolean ed = false;

            switch (resourceType) {
            case ANY_URI:
            case HEX_BINARY:
            case BASE64_BINARY:
                ed = element.isEditable();
                break;
            case XML:
                Element parent = element.getParentElement();
                ed = (parent != null && parent.isEditable());
                break;
            }

            if (!ed) {
                Alert.showError(docv.getDialogParent(), 
                                Msg.msg( "EO.cannotEdit"));
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Returns the options used to find the helper application.
     */
    protected int findHelperOptions()
    {
        return 8;
    }

    /**
     * Implementation of launch.
     */
    protected CommandResult viewReferencedObject(String  cmdline,
                                                 URL     url,
                                                 DocumentView docv)
    {
        // The time is read before launching so that it can be compared with the time after the
        // helper exits.
        long modified = URLUtil.lastModified(url);

        CommandResult result = CommandResult.DONE;
        // A null result from executeCommandLine counts as failure, and the change check below then
        // does not run.
        if (new Run.Launcher().executeCommandLine(
                cmdline, docv.getDialogParent()) == null) {
            result = CommandResult.FAILED;
        }

        if (CommandResult.isDone(result)) {
            /*
             * When the modification date of url is not known, the object
             * is assumed to have been modified.
             */
            long newModified = modified+1;

            // A value of 0 or less means the date is unknown, and newModified then stays at
            // modified+1, which always differs. So modified = 0 gives 1 and a rebuild, while 1000
            // read again as 1000 gives no rebuild.
            if (modified > 0) {
                newModified = URLUtil.lastModified(url);
            }

            if (newModified != modified) {
                docv.rebuildView(element);
            }
        }

        return result;
    }

    /**
     * Implementation of launch.
     */
    protected CommandResult viewExtractedObject(String cmdline, 
                                                File   extractedFile,
                                                DocumentView docv)
    {
        // The timestamp is taken before launching, to detect whether the editor saved the
        // extracted copy.
        long lastModified = extractedFile.lastModified();

        CommandResult result = CommandResult.DONE;
        if (new Run.Launcher().executeCommandLine(
                cmdline, docv.getDialogParent()) == null) {
            result = CommandResult.FAILED;
        }

        if (CommandResult.isDone(result)) {
            if (extractedFile.lastModified() != lastModified) {
                /*
                 * extractedFile was just updated by the external editor.
                 */
                if (!setObject(extractedFile, docv)) {
                    result = CommandResult.FAILED;
                } else {
                    docv.describeUndo(Msg.msg( "EO.editObject"));

                    // After a successful write-back, this method rebuilds the view only for anyURI
                    // objects, or for binary data held in the element's text (no attribute, not
                    // XML).
                    if (resourceType == ResourceType.ANY_URI ||
                        (attributeName == null && 
                         resourceType != ResourceType.XML)) {
                        docv.rebuildView(element);
                    }
                }
            }
        }

        // The extracted copy is deleted on every path, after setObject has read it back.
        extractedFile.delete();
        return result;
    }

    /**
     * Sets the object on element.
     */
    private boolean setObject(File extractedFile, DocumentView docv)
    {
        // This file URL is the source for all three write-back paths below.
        URL url = FileUtil.fileToURL(extractedFile);

        switch (resourceType) {
        case ANY_URI:
            {
                ResourceDialog.Info data = new ResourceDialog.Info();
                data.srcURL = url;

                if (attributeName != null) {
                    data.copyTo = element.getAttribute(attributeName);
                } else {
                    data.copyTo = element.getText();
                }

                // The current location is trimmed, and an empty value or the literal "???" counts
                // as no location. No destination URL is built, and the method returns false.
                if (data.copyTo == null || 
                    (data.copyTo = data.copyTo.trim()).length() == 0 ||
                    "???".equals(data.copyTo)) {
                    data.copyTo = null;
                }

                if (data.copyTo != null) {
                    try {
                        // Relative locations resolve against the element's base URL. A malformed
                        // one skips the assignment, which leads to the false result below.
                        data.dstURL = URLUtil.createURL(
                            element.getBaseURL(), data.copyTo);
                    } catch (MalformedURLException ignored) {
                    }
                }

                if (data.dstURL == null) {
                    return false;
                } else {
                    // A data URL as destination clears copyTo and dstURL and marks the object for
                    // embedding instead of copying.
                    if (URLUtil.isDataURL(data.dstURL)) {
                        data.dstURL = null;
                        data.copyTo = null;
                        data.embed = true;
                    }

                    return SetObject.setObjectReference(
                        data, element, attributeName, docv);
                }
            }
        case HEX_BINARY:
        case BASE64_BINARY:
            return SetObject.setBinaryObject(
                url, element, attributeName, resourceType, false, docv);
        // XML and every remaining type go to setXMLObject, and the anyURI block always returns, so
        // it never falls through to here.
        default:
            return SetObject.setXMLObject(url, element, docv);
        }
    }
}
