package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.util.Base16;
import com.obdelio.util.Base64;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.cssext.ResourceType;
import com.obdelio.xmledit.imagetoolkit.DataURLUtil;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Extracts an XML object or a binary object referenced by an element which
 * points at the object.
 */
public final class ExtractObject extends CommandBase
{
    private Element element;
    private Name    attributeName;
    private ResourceType resourceType;

    /**
     * If null, user is asked for this file. If %T, object is saved to a
     * temp file. If there is a trailing ".%X" (as in "output.%X"), file suffix
     * is replaced by an appropriate one.
     */
    private String objectFileName;

    /**
     * Last file chosen by the user.
     */
    private File lastSelectedFile;

    public ExtractObject()
    {
        super(/*withContentChange=*/false, /*isContextSensitive=*/true);
    }

    /**
     * Sets element, attributeName, resourceType and objectFileName.
     *
     * @param param null, or string of the form "attrName", "attrName type"
     * or "attrName type saveTo", where "-" stands for an unspecified
     * attrName or type.
     */
    public boolean prepare(DocumentView docv, 
                           String       param,
                           int          x,
                           int          y)
    {
        // Reset before parsing, so that values from a previous call cannot leak into this one.
        attributeName = null;
        resourceType = ResourceType.UNSPECIFIED;
        objectFileName = null;

        element = docv.getSelectedElement(/*populateRequired=*/false);
        if (element == null) return false;

        if (param != null) {
            String[] token = StringUtil.splitArguments(param);

            // One to three tokens are accepted. Any other count makes the parameter invalid.
            switch (token.length) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                objectFileName = token[2];
                // "-" stands for "unspecified" only for attrName and type. An explicit saveTo of
                // "-" is rejected.
                if ("-".equals(objectFileName)) return false;
                break;
            default:
                return false;
            }

            if (token.length >= 2) {
                String s = token[1];
                if (!"-".equals(s)) {
                    if ("base64Binary".equalsIgnoreCase(s)) {
                        resourceType = ResourceType.BASE64_BINARY;
                    } else if ("hexBinary".equalsIgnoreCase(s)) {
                        resourceType = ResourceType.HEX_BINARY;
                    } else if ("XML".equalsIgnoreCase(s)) {
                        resourceType = ResourceType.XML;
                    } else if ("anyURI".equalsIgnoreCase(s)) {
                        resourceType = ResourceType.ANY_URI;
                    } else {
                        return false;
                    }
                }
            }

            String s = token[0];
            if (!"-".equals(s)) {
                attributeName = Name.fromString(s);

                if (attributeName == null) {
                    return false;
                }
            }
        }

        // May replace an UNSPECIFIED type with a guessed one, or reject the element altogether.
        resourceType = canExtractObject(element, attributeName, resourceType);

        return (resourceType != ResourceType.UNSPECIFIED);
    }

    /**
     * If objectFileName is null, asks user for a file where to save extracted
     * object. Then extracts object.
     */
    public CommandResult doExecute(DocumentView docv, 
                                   String       param,
                                   int          x,
                                   int          y)
    {
        Component parent = docv.getDialogParent();

        if (objectFileName == null) {
            // STOPPED, unlike CANCELED, means the user was never asked.
            if (parent == null) {
                // No dialog can be shown to ask for objectFileName.
                return CommandResult.STOPPED;
            }

            objectFileName = chooseSaveFileName(parent, element);

            if (objectFileName == null) {
                return CommandResult.CANCELED;
            }
        }

        docv.showStatus(Msg.msg( "EO.extractingObject"));

        String[] resultFileName = new String[] { objectFileName };

        String err = extractObject(element, attributeName, resourceType,
                                   resultFileName);

        // The element is released once used, so prepare() must run again before the next
        // execution.
        element = null;

        if (err == null) {
            docv.showStatus(Msg.msg( "EO.objectExtracted", 
					resultFileName[0]));
            // The result is the path actually written. It differs from objectFileName for "%T" or
            // a trailing ".%X".
            return CommandResult.done(resultFileName[0]);
        } else {
            docv.showStatus("");
            return docv.commandResultFailed(err);
        }
    }

    /**
     * Asks the user for the file where to save the object. The proposed
     * file is in the directory of the last chosen file or, if none, in the
     * directory of element.
     */
    private String chooseSaveFileName(Component parent, Element element)
    {
        File first;

        if (lastSelectedFile == null) {
            first = URLUtil.urlToFile(element.getBaseURL());
        } else {
            first = lastSelectedFile;
        }

        // The proposed name is placed in the directory of the last chosen file, or else in the
        // directory of the document.
        if (first != null) {
            first = new File(first.getParent(), Msg.msg( "EO.extracted"));
        }

        ChooseFileOptions options = new ChooseFileOptions();

        String[][] filter = {
            { "png" },
            { "gif" },
            { "jpg", "jpeg" },
            { "bmp" },
            { "tif", "tiff" },
            { "mml" },
            { "svg", "svgz" },
        };

        for (int i = 0; i < filter.length; i++) {
            options.addFilter(filter[i]);
        }

        final File result = ChooseFile.chooseSaveFile(parent, first, options);
   
        if (result == null) return null;

        lastSelectedFile = result;

        return result.getAbsolutePath();
    }

    /**
     * Tests whether element or its attribute attributeName points at an XML
     * object or a binary or referenced object which can be extracted.
     *
     * @param resourceType may be UNSPECIFIED, in which case ResourceType.get()
     * is called for guessing resourceType.
     *
     * @return UNSPECIFIED if element or its attribute attributeName does not
     * point at an extractable object. Else returns
     * ResourceType based on parameters.
     *
     * @see ResourceType
     */
    public static ResourceType canExtractObject(
        Element       element,
        Name          attributeName,
        ResourceType resourceType)
    {
        // Without a base URL a relative location cannot be resolved and no temp file name can be
        // derived, so nothing is extractable.
        if (element.getBaseURL() == null) {
            return ResourceType.UNSPECIFIED;
        }

        if (resourceType == ResourceType.UNSPECIFIED) {
            resourceType = ResourceType.get(element, attributeName);
        }

        switch (resourceType) {
        case HEX_BINARY:
        case BASE64_BINARY:
        case ANY_URI:
            // With an attribute name, the attribute must be present. Without one, the element
            // content holds the object.
            return (attributeName == null || 
                    element.hasAttribute(attributeName)) ?
                   resourceType : ResourceType.UNSPECIFIED;
        case XML:
            // An XML object is the element itself, so an attribute name makes it unextractable.
            return (attributeName == null) ? resourceType
                                           : ResourceType.UNSPECIFIED;
        default:
            return ResourceType.UNSPECIFIED;
        }
    }

    /**
    * Extracts object according to the arguments returned by a previous
    * call to canExtractObject().
    *
    * @param resultFileName contains an array of 1 String which specifies where
    * the extracted file should be saved. If "%T" is passed, a temporary file
    * whose name is derived from the document of element is used and its path
    * is stored in resultFileName. If resultFileName has a trailing ".%X" (as
    * in "output.%X"), file suffix is replaced by an appropriate one.
    *
    * @return null or error message.
    */
    public static String extractObject(Element       element,
                                       Name          attributeName,
                                       ResourceType resourceType,
                                       String[]      resultFileName)
    {
        String err;

        switch (resourceType) {
        case HEX_BINARY:
        case BASE64_BINARY:
            err = extractBinaryObject(
                element, attributeName, resourceType, resultFileName);
            break;
        case XML:
            err = extractXMLObject(
                element, attributeName, resourceType, resultFileName);
            break;
        case ANY_URI:
            err = copyReferencedObject(
                element, attributeName, resourceType, resultFileName);
            break;
        default:
            // Reached only when resourceType did not come from canExtractObject().
            err = "internal error: unknown resourceType " + resourceType;
            break;
        }

        return err;
    }

    /**
     * Implementation of extractObject.
     *
     * @return null or error message.
     */
    private static String extractBinaryObject(Element       element,
                                              Name          attributeName,
                                              ResourceType resourceType,
                                              String[]      resultFileName)
    {
        String value;
        if (attributeName == null) {
            value = element.getText();
        } else {
            value = element.getAttribute(attributeName);
        }

        if (value == null) {
            return Msg.msg( "EO.noBinaryData");
        }

        byte[] data;

        if (resourceType == ResourceType.BASE64_BINARY) {
            data = Base64.decode(value);
        } else {
            data = Base16.decode(value);
        }

        if (data == null) {
            return Msg.msg( "EO.cannotDecodeBinary");
        }

        // Gzipped data is decompressed before saving, so the suffix is detected on the
        // decompressed bytes.
        if (FileUtil.isGzipped(data)) {
            /*
             * Unzip data.
             */
            try (GZIPInputStream in = new GZIPInputStream(
                    new ByteArrayInputStream(data))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileUtil.copyBytes(in, out);
                data = out.toByteArray();
            } catch (IOException e) {
                return Msg.msg( "EO.cannotUngzipDecodedData",
                                             ThrowableUtil.reason(e));
            }
        }

        // "%T" must match exactly. The temp file is canonicalized and scheduled for deletion when
        // the JVM exits.
        if (resultFileName[0].equals("%T")) { // Temp file
            File tmp;

            try {
                tmp = File.createTempFile(tempFileBaseName(element),
                                          objectSuffix(data));
                tmp = tmp.getCanonicalFile();
            } catch (IOException e) {
                return Msg.msg( "EO.cannotCreateTempFile",
                                             ThrowableUtil.reason(e));
            }

            tmp.deleteOnExit();
            resultFileName[0] = tmp.getPath();
        } else if (resultFileName[0].endsWith(".%X")) {
            //replace ".%X" with ".suffix"
            resultFileName[0] = resultFileName[0].substring(0, 
                    resultFileName[0].length() - 3) + objectSuffix(data);
        }

        try {
            FileUtil.saveBytes(data, new File(resultFileName[0]));
        } catch (IOException e) {
            return Msg.msg( "EO.cannotSaveFile", 
                                 resultFileName[0], ThrowableUtil.reason(e));
        }

        return null;
    }

    /**
     * Returns the base name of the document of element, without its
     * extension, followed by "_tmp".
     */
    public static String tempFileBaseName(Element element)
    {
        String s = URLUtil.getBaseName(element.getBaseURL());

        if (s != null) {
            s = URIComponent.setExtension(s, null);
        } else {
            s = "";
        }

        // The "_tmp" suffix keeps the prefix at least 3 characters long, as File.createTempFile
        // requires, even when the base name is empty. For example, "manual.xml" gives
        // "manual_tmp".
        return s+"_tmp";
    }

    /**
     * Returns file suffix, including leading "dot", most likely to be
     * appropriate.
     */
    private static String objectSuffix(byte[] data)
    {
        String[] fmt = ImageToolkits.detectImageFormat(data);

        if (fmt != null) {
            return "."+fmt[0];
        } else {
            return ".dat";
        }
    }

    /**
     * Implementation of extractObject.
     *
     * @return null or error message.
     */
    private static String extractXMLObject(Element       element,
                                           Name          attributeName,
                                           ResourceType resourceType,
                                           String[]      resultFileName)
    {
        if (resultFileName[0].equals("%T")) { // Temp file
            File tmp;

            try {
                tmp = File.createTempFile(tempFileBaseName(element),
                                       objectSuffix(element));
                tmp = tmp.getCanonicalFile();
            } catch (IOException e) {
                return Msg.msg( "EO.cannotCreateTempFile",
                                             ThrowableUtil.reason(e));
            }

            tmp.deleteOnExit();
            resultFileName[0] = tmp.getPath();
        } else if (resultFileName[0].endsWith(".%X")) {
            //replace ".%X" with ".suffix"
            resultFileName[0] = resultFileName[0].substring(0, 
                    resultFileName[0].length() - 3) + objectSuffix(element);
        }

        try {
            SaveDocument.save(element, new File(resultFileName[0]));
        } catch (Exception e) {
            return Msg.msg( "EO.cannotSaveFile", 
                                 resultFileName[0], ThrowableUtil.reason(e));
        }

        return null;
    }

    /**
     * Returns file suffix, including leading "dot", most likely to be
     * appropriate.
     */
    private static String objectSuffix(Element element)
    {
        Namespace ns = element.getNamespace();

        // Namespaces are compared by identity, not with equals().
        if (ns == Namespace.SVG) {
            return ".svg";
        } else if (ns == Namespace.MATHML) {
            return ".mml";
        } else {
            return ".xml";
        }
    }

    /**
     * Implementation of extractObject.
     *
     * @return null or error message.
     */
    private static String copyReferencedObject(Element       element,
                                               Name          attributeName,
                                               ResourceType resourceType,
                                               String[]      resultFileName)
    {
        String value;
        if (attributeName == null) {
            value = element.getText();
        } else {
            value = element.getAttribute(attributeName);
        }

        URL srcURL = null;
        if (value != null) {
            value = value.trim();

            // A blank value or the "???" placeholder counts as a missing location.
            if (value.length() > 0 && !"???".equals(value)) {
                try {
                    srcURL = URLUtil.createURL(
                        element.getBaseURL(), value);
                } catch (MalformedURLException ignored) {
                }
            }
        }

        if (srcURL == null) {
            // value may be null here when the element or attribute has no value.
            return Msg.msg( "EO.missingOrInvalidLocation", value);
        }

        if (resultFileName[0].equals("%T")) { // Temp file
            File tmp;

            try {
                tmp = File.createTempFile(tempFileBaseName(element),
                                       objectSuffix(srcURL));
                tmp = tmp.getCanonicalFile();
            } catch (IOException e) {
                return Msg.msg( "EO.cannotCreateTempFile",
                                             ThrowableUtil.reason(e));
            }

            tmp.deleteOnExit();
            resultFileName[0] = tmp.getPath();
        } else if (resultFileName[0].endsWith(".%X")) {
            //replace ".%X" with ".suffix"
            resultFileName[0] = resultFileName[0].substring(0, 
                    resultFileName[0].length() - 3) + objectSuffix(srcURL);
        }

        try {
            FileUtil.copyFile(srcURL, new File(resultFileName[0]));
        } catch (IOException e) {
            return Msg.msg( "EO.cannotSaveFile",
                                 resultFileName[0], ThrowableUtil.reason(e));
        }

        return null;
    }

    /**
     * Returns file suffix, including leading "dot", most likely to be
     * appropriate.
     */
    private static String objectSuffix(URL url)
    {
        // Falls back to ".dat" when the URL yields no extension.
        return "."+DataURLUtil.getExtension(url, /*defaultExtension=*/"dat");
    }
}
