/*
 * Opens an object embedded in or referenced by the selected element in an external helper
 * application. prepare picks the element and, from optional command parameters, the attribute
 * holding the object and its resource type. doExecute then lets the user choose an object when no
 * type is known and finds a helper command line for it. It either runs the helper directly on a
 * URL or first extracts the content to a file and runs it on that. The element, attribute name and
 * type fields carry state from prepare to doExecute, so prepare must run first on the same
 * instance.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.Alert;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.Base16;
import com.obdelio.util.Base64;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.run.Run;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.cssext.ResourceType;
import com.obdelio.xmledit.imagetoolkit.DataURLUtil;
import com.obdelio.xmledit.imagetoolkit.ImageToolkitUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class ViewObject extends CommandBase
{
    /**
     * Element chosen by prepare; reset to null when nothing is selected or the element has no base
     * URL.
     */
    protected Element element;
    /**
     * Attribute whose value holds the object; null means the element's text content is used
     * instead.
     */
    protected Name attributeName;
    /**
     * How the content is read; still UNSPECIFIED after prepare means doExecute asks the user
     * through chooseObject.
     */
    protected ResourceType resourceType;
    
    public ViewObject()
    {
        super(false, true);    
    }
    
    /**
     * Accepts an optional "[implicitElement]" prefix, then one or two arguments: an attribute
     * name, or "-" for the element's text, and an optional type among base64Binary, hexBinary, XML
     * and anyURI, matched case-insensitively. With no arguments it returns true and leaves the
     * choice to doExecute.
     */
    public boolean prepare(DocumentView documentView,
                           String cmdParams, 
                           int x, 
                           int y)
    {
        // Both fields are reset so nothing left from an earlier prepare call affects this one.
        attributeName = null;
        resourceType = ResourceType.UNSPECIFIED;
        
        boolean useImplicitElement = false;
        if (cmdParams != null && cmdParams.startsWith("[implicitElement]")) {
            useImplicitElement = true;
            // 17 is the length of "[implicitElement]", so only the arguments after it remain; a
            // prefix with nothing after it behaves like no parameters at all.
            cmdParams = cmdParams.substring(17).trim();
            if (cmdParams.length() == 0) {
                cmdParams = null;
            }
        }
        
        element = documentView.getSelectedElement(useImplicitElement);        
        // The base URL is needed later to resolve relative URIs and to place the extracted file,
        // so elements without one are rejected here.
        if (element == null || element.getBaseURL() == null) {
            element = null;
            return false;
        }
        
        if (cmdParams != null) {
            // attributeName? resourcetype?
            String[] params = StringUtil.splitArguments(cmdParams);
            
            // One argument names only the attribute, two add an explicit type, and any other count
            // fails.
            switch (params.length) {
            case 1:
                break;
                
            case 2:
                String type = params[1];
                if ("base64Binary".equalsIgnoreCase(type)) {
                    resourceType = ResourceType.BASE64_BINARY;
                } else if ("hexBinary".equalsIgnoreCase(type)) {
                    resourceType = ResourceType.HEX_BINARY;
                } else if ("XML".equalsIgnoreCase(type)) {
                    resourceType = ResourceType.XML;
                } else if ("anyURI".equalsIgnoreCase(type)) {
                    resourceType = ResourceType.ANY_URI;
                } else {
                    return false;
                }
                break;
                
            default:
                return false;
            }
            
            String name = params[0];
            // "-" leaves attributeName null, which selects the element's text content.
            if (!"-".equals(name)) {
                attributeName = Name.fromString(name);
                
                if (attributeName == null) {
                    return false;
                }
                // The XML type applies only to the element itself, so "href XML" fails while "-
                // XML" is accepted.
                if (resourceType == ResourceType.XML) {
                    return false;
                }
            }
            
            // Without an explicit type, ResourceType.get infers one from the element and
            // attribute, and prepare fails if it cannot.
            if (resourceType == ResourceType.UNSPECIFIED) {
                resourceType = ResourceType.get(element, attributeName);
            }
            
            return (resourceType != ResourceType.UNSPECIFIED);
        }
        
        return true;
    }
    
    public CommandResult doExecute(DocumentView documentView,
                                   String cmdParams, 
                                   int x, 
                                   int y)
    {
        Component dialogParent = documentView.getDialogParent();
        // Without a window to parent alerts and helper dialogs, the command stops instead of
        // failing.
        if (dialogParent == null) {
            return CommandResult.STOPPED;
        }
        
        if (resourceType == ResourceType.UNSPECIFIED) {
            if (!chooseObject(documentView)) {
                return CommandResult.CANCELED;
            }
        }
        
        int helperOptions = findHelperOptions();
        // findHelperOptions returns 13 here, whose lowest bit is set, so firstHelperOnly is true;
        // the full option set goes only to the lookups that also take a dialog parent.
        boolean firstHelperOnly = ((helperOptions & 1) != 0);
        URL url = null;
        String command = null;
        
        switch (resourceType) {
        case XML:
        {
            Name name = element.getName();
            Namespace namespace = name.namespace;
            String localName = name.localPart;
            
            // Root svg and math elements are first matched by file extension, then by MIME type,
            // before the generic lookup by namespace URI and local name.
            if (namespace == Namespace.SVG && "svg".equals(localName)) {
                command = HelperApplications.findByExtension("svg", firstHelperOnly);
                if (command == null) {
                    command = HelperApplications.findByMimeType("image/svg+xml", firstHelperOnly);
                }
            } else if (namespace == Namespace.MATHML && "math".equals(localName)) {
                command = HelperApplications.findByExtension("mml", firstHelperOnly);
                if (command == null) {
                    command = HelperApplications.findByMimeType(
                        "application/mathml+xml", firstHelperOnly);
                }
            }
            
            if (command == null) {
                command = HelperApplications.findByXMLName(
                    namespace.uri, localName, 
                    helperOptions, dialogParent);
            }
            break;
        }
        
        case BASE64_BINARY:
        case HEX_BINARY:
        case ANY_URI:
        {
            String content = null;
            if (attributeName != null) {
                content = element.getAttribute(attributeName);
            } else {
                content = element.getText();
            }
            
            String s;
            // Null, blank and the literal "???" all count as no content; s keeps the trimmed text
            // used below.
            if (content == null || 
                (s = content.trim()).length() == 0 || 
                "???".equals(s)) {
                Alert.showError(dialogParent, 
                    Msg.msg("VO.noContent"));
                return CommandResult.FAILED;
            }
            
            switch (resourceType) {
            case ANY_URI:
                try {
                    // Relative URIs are resolved against the element's base URL; a
                    // MalformedURLException leaves url null, which the next check reports.
                    url = URLUtil.createURL(element.getBaseURL(), s);
                }
                catch (MalformedURLException e) {
                }
                
                if (url == null) {
                    Alert.showError(dialogParent, 
                        Msg.msg("VO.cannotParseURL", s));
                    return CommandResult.FAILED;
                }
                
                s = url.toExternalForm();
                // For data URLs the helper is found from the extension or MIME type carried in the
                // URL itself, defaulting to application/octet-stream; other URLs are passed whole
                // to findByURIExtension.
                if (URLUtil.isDataURL(url)) {
                    String ext = DataURLUtil.getExtension(s);
                    if (ext != null) {
                        command = HelperApplications.findByExtension(ext, firstHelperOnly);
                    }
                    
                    if (command == null) {
                        String mimeType = DataURLUtil.getMIMEType(s);
                        if (mimeType == null) {
                            mimeType = "application/octet-stream";
                        }
                        command = HelperApplications.findByMimeType(
                            mimeType, helperOptions, dialogParent);
                    }
                } else {
                    command = HelperApplications.findByURIExtension(
                        s, helperOptions, dialogParent);
                }
                break;
                
            default:
            {
                // The decoded bytes serve only to sniff an image format or match a magic string;
                // null means the text could not be decoded.
                byte[] bytes = (resourceType == ResourceType.BASE64_BINARY) ?
                    firstBytes64(s) : firstBytes16(s);
                if (bytes == null) {
                    Alert.showError(dialogParent,
                        Msg.msg("VO.cannotDecodeBinary"));
                    return CommandResult.FAILED;
                }
                
                String[] imageFormats = ImageToolkitUtil.detectImageFormat(bytes);
                // The first detected image format is tried as a file extension before falling back
                // to matching the raw bytes.
                if (imageFormats != null && imageFormats.length > 0) {
                    command = HelperApplications.findByExtension(
                        imageFormats[0], firstHelperOnly);
                }
                
                if (command == null) {
                    command = HelperApplications.findByMagicString(
                        bytes, helperOptions, dialogParent);
                }
            }    
            }
            break;    
        }
        
        default:
            break;
        }
        
        if (command == null) {
            return CommandResult.FAILED;
        }
        
        // Non-data URLs go straight to the helper: %F becomes a local file path, otherwise %U
        // becomes the URL. If the command wants %F but the URL has no local file, urlExec stays
        // null and the content is extracted to a file instead.
        if (resourceType == ResourceType.ANY_URI && !URLUtil.isDataURL(url)) {
            String urlExec = null;
            if (command.indexOf("%F") >= 0) {
                File file = URLUtil.urlToFile(url);
                if (file != null) {
                    urlExec = StringUtil.replaceAll(command,
                        "%F", 
                        file.getPath());
                }
            } else {
                urlExec = StringUtil.replaceAll(command,
                    "%U", 
                    url.toExternalForm());
            }
            
            if (urlExec != null) {
                return viewReferencedObject(urlExec, url, documentView);
            }
        }
        
        String pathPattern;
        // The extracted file goes in the document's directory when the base URL is a local file;
        // otherwise the "%T" pattern is handed to ExtractObject.
        File baseFile = URLUtil.urlToFile(element.getBaseURL());
        
        if (baseFile == null) {
            pathPattern = "%T";
        } else {
            // [baseFileDir]/__EXTRACT_[elemID]_[attrNameID]__[baseFileName].%X
            StringBuilder buf = new StringBuilder(baseFile.getParent());
            buf.append(File.separatorChar);
            buf.append("__EXTRACT_");
            buf.append(Integer.toString(System.identityHashCode(element), 36));
            if (attributeName != null) {
                buf.append('_');
                buf.append(Integer.toString(System.identityHashCode(attributeName), 36));
            }
            buf.append("__");
            buf.append(FileUtil.setExtension(baseFile.getName(), null));
            buf.append('.');
            buf.append("%X");
        
            pathPattern = buf.toString();
        }
        
        // The one-element array is an in-out argument: ExtractObject receives the pattern and puts
        // the path it wrote in its place; a non-null return is an error message to show.
        String[] extracted = new String[] { pathPattern };
        String error = ExtractObject.extractObject(
            element, attributeName, resourceType, extracted);
        if (error != null) {
            Alert.showError(dialogParent, error);
            return CommandResult.FAILED;
        }
        
        File file = new File(extracted[0]);
        String fileExec;
        // Same placeholder rule as for referenced URLs: %F takes the extracted file's path,
        // otherwise %U takes its file URL.
        if (command.indexOf("%F") >= 0) {
            fileExec = StringUtil.replaceAll(command,
                "%F", 
                extracted[0]);
        } else {
            fileExec = StringUtil.replaceAll(command,
                "%U", 
                FileUtil.fileToURL(file).toExternalForm());
        }
        
        return viewExtractedObject(fileExec, file, documentView);
    }
    
    //--------------------------------------------------------------------------
    
    protected boolean chooseObject(DocumentView documentView)
    {
        // Lists the element's candidate objects and lets the user pick one; a pick overwrites both
        // attributeName and resourceType, and null means the user cancelled.
        ObjectChoice choice = ObjectChoice.choose(documentView,
            ObjectChoice.list(documentView, element));
        
        if (choice != null) {
            attributeName = choice.attributeName;
            resourceType = choice.resourceType;
            return true;
        }
        
        return false;
    }
    
    /**
     * Both decoders are called with 16 as their second argument, and null is treated by doExecute
     * as content that cannot be decoded.
     */
    protected static final byte[] firstBytes64(String base64)
    {
        return Base64.decode(base64, 16);
    }
    
    protected static final byte[] firstBytes16(String hex)
    {
        return Base16.decode(hex, 16);
    }
    
    /**
     * Overridable hook: the returned bits go to the HelperApplications lookups, and bit 1 also
     * sets firstHelperOnly in doExecute.
     */
    protected int findHelperOptions()
    {
        return 13;    
    }
    
    protected CommandResult viewReferencedObject(String command, 
                                                 URL url, 
                                                 DocumentView documentView)
    {
        if (!HelperApplications.doInvokeCommand(
                command, documentView.getDialogParent())) {
            return CommandResult.FAILED;
        }
        return CommandResult.DONE;
    }
    
    protected CommandResult viewExtractedObject(String command, 
                                                File file, 
                                                DocumentView documentView)
    {
        CommandResult result = CommandResult.DONE;
        
        // The launcher returning null counts as failure; the extracted file is deleted once
        // executeCommandLine returns, whatever the outcome.
        if (new Run.Launcher().executeCommandLine(
                command,
                documentView.getDialogParent()) == null) {
            result = CommandResult.FAILED;
        }
        
        file.delete();
        return result;
    }
}
