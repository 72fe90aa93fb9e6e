/*
 * Copies an XML document, or only its current selection, to a destination path. Along the way it
 * can pull embedded objects out into separate files, and it copies or rewrites the resources the
 * document references. execute resolves the destination and calls getSavedDocument to pick the
 * tree to save: the original, a full copy, or a new document holding the selection. It then runs
 * extractObjects when extract specs exist, then copyResources, and finally saves with
 * SaveDocument. Extraction marks the nodes it inserts with a private property so that the resource
 * pass skips them. Both passes edit the tree in place, so getSavedDocument hands them a copy
 * whenever either of them can apply.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.RegexMatch;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.ResourceSelector;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xml.xpath.StringVariant;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xmledit.cssext.ResourceType;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmleditapp.cmd.macro.MacroCommandUtil;
import com.obdelio.xmleditapp.cmd.object.ExtractObject;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * All configuration is final except the imageConversions cache, which is filled lazily and kept
 * across execute calls on the same instance.
 */
public final class CopyDocumentItem extends ProcessCommandItem
{
    /**
     * One extract rule. It holds an XPath that picks the nodes whose content goes to files, the
     * target directory and name parts, and the node to put in place of each extraction. Name,
     * directory and node texts are still macro text here; extractObjects expands them on each run.
     */
    public static final class ExtractSpec
    {
        /**
         * Compiled node-set expression; xpathString is its source text, kept only for messages and
         * for toString.
         */
        public final NodeSetExpr xpath;
        public final String xpathString;
        public final ResourceType resourceType;
        /**
         * Directory for the extracted files, as macro text resolved against the working directory;
         * the constructor never leaves it null or empty.
         */
        public final String toDir;
        public final String baseName; // may be null
        public final String extension; // may be null
        /**
         * addedPI, addedAttribute and replacementElement are not combined. extractObjects and
         * createExtractionXNode check them in a fixed order: the attribute first, then the PI,
         * then the replacement element.
         */
        public final ProcessingInstruction addedPI; // may be null
        public final Attribute addedAttribute; // may be null
        public final Element replacementElement; // may be null

        public ExtractSpec(
            NodeSetExpr xpath, String xpathString, ResourceType resourceType,
            String toDir, String baseName, String extension,
            ProcessingInstruction addedPI, Attribute addedAttribute,
            Element replacementElement)
        {
            // A null or empty directory means the working directory itself, written as ".".
            if (toDir == null || toDir.length() == 0) {
                toDir = ".";
            }

            // An empty base name or extension collapses to null, so later code only tests for
            // null. extractObjects then falls back to a name generated from the element and to the
            // "%X" extension.
            if (baseName != null && baseName.length() == 0) {
                baseName = null;
            }

            if (extension != null && extension.length() == 0) {
                extension = null;
            }

            this.xpath = xpath;
            this.xpathString = xpathString;
            this.resourceType = resourceType;
            this.toDir = toDir;
            this.baseName = baseName;
            this.extension = extension;
            this.addedPI = addedPI;
            this.addedAttribute = addedAttribute;
            this.replacementElement = replacementElement;
        }

        /**
         * Renders the spec as an XML-like element for display. Only xpath, toDir, a specified
         * resource type and the set name parts appear; the three added nodes are not written.
         */
        public String toString()
        {
            StringBuilder buf = new StringBuilder();
            buf.append("<extract xpath='");
            XMLText.escapeXML(xpathString, buf);

            buf.append("' toDir='");
            XMLText.escapeXML(toDir, buf);

            buf.append('\'');

            // UNSPECIFIED is treated as "not given" and is left out of the output.
            if (resourceType != ResourceType.UNSPECIFIED) {
                buf.append(" resourceType='");
                buf.append(resourceType.toString());
                buf.append('\'');
            }

            if (baseName != null) {
                buf.append(" baseName='");
                XMLText.escapeXML(baseName, buf);
                buf.append('\'');
            }

            if (extension != null) {
                buf.append(" extension='");
                XMLText.escapeXML(extension, buf);
                buf.append('\'');
            }

            buf.append("/>");
            return buf.toString();
        }
    }

    /**
     * One rule of the resource pass: the resource kinds it covers, a regex the reference text must
     * match in full, and what to do with a matching reference. It can rewrite the reference to its
     * absolute URL, copy the target file, and/or rewrite the reference to a new form.
     * copyResources tries rules in array order and uses only the first one that applies.
     */
    public static final class ResourcesAction
    {
        public final String[] includedKinds; // may be null
        public final String[] excludedKinds; // may be null
        /**
         * Macro text; it is substituted and compiled into matcher only while copyResources runs.
         */
        public final String pattern;
        public final boolean resolve;
        public final String copyTo;
        public final String referenceAs;

        /**
         * Set at the start of copyResources and nulled at its end, and reused for every reference
         * through reset. While it is null, matches returns false.
         */
        Matcher matcher; // compiled pattern; may be null

        public ResourcesAction(
                String[] includedKinds, String[] excludedKinds,
                String pattern, boolean resolve,
                String copyTo, String referenceAs)
        {
            // An empty kind list becomes null, which means no restriction of that kind.
            if (includedKinds != null && includedKinds.length == 0) {
                includedKinds = null;
            }

            this.includedKinds = includedKinds;

            if (excludedKinds != null && excludedKinds.length == 0) {
                excludedKinds = null;
            }

            this.excludedKinds = excludedKinds;
            this.pattern = pattern;
            this.resolve = resolve;
            this.copyTo = copyTo;
            this.referenceAs = referenceAs;
        }

        /**
         * Exclusion wins over inclusion. With an include list, a reference of unknown (null) kind
         * is rejected; without one, every kind passes unless it is excluded. Example: include
         * {"image"} and no exclude list give true for "image", and false for "css" and for null.
         */
        public boolean appliesTo(String resourceKind) // may be null
        {
            if (excludedKinds != null && resourceKind != null &&
                StringList.contains(excludedKinds, resourceKind)) {
                return false;
            } else if (includedKinds != null && 
                       (resourceKind == null ||
                        !StringList.contains(includedKinds, resourceKind))) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Uses Matcher.matches, so the pattern must cover the whole URL text, not just a part of
         * it.
         */
        public boolean matches(String urlText)
        {
            boolean match = false;

            if (matcher != null) {
                // reset rebinds the shared matcher to the new input and clears the previous match
                // state, so RegexMatch.getAll in copyResources reads the groups of this match.
                matcher.reset(urlText);
                match = matcher.matches();
            }

            return match;
        }

        /**
         * Renders the rule as an XML-like element for display. Optional attributes appear only
         * when set, and resolve only when it is true.
         */
        public String toString()
        {
            StringBuilder buf = new StringBuilder();
            buf.append("<resources");

            if (includedKinds != null) {
                buf.append(" include=\"");
                buf.append(StringUtil.join(' ', includedKinds));
                buf.append('"');
            }

            if (excludedKinds != null) {
                buf.append(" exclude=\"");
                buf.append(StringUtil.join(' ', excludedKinds));
                buf.append('"');
            }

            buf.append(" match=\"");
            buf.append(pattern);
            buf.append('"');

            if (resolve) {
                buf.append(" resolve=\"true\"");
            }

            if (copyTo != null) {
                buf.append(" copyTo=\"");
                buf.append(copyTo);
                buf.append('"');
            }

            if (referenceAs != null) {
                buf.append(" referenceAs=\"");
                buf.append(referenceAs);
                buf.append('"');
            }

            buf.append(" />");
            return buf.toString();
        }
    }

    /**
     * Save settings copied into SaveOptions by execute. selection switches getSavedDocument to
     * saving only the marked nodes instead of the whole document.
     */
    private final boolean selection;
    private final boolean preserveInclusions;
    private final boolean filterDuplicateIDs;
    private final boolean saveCharsAsEntityRefs;
    private final boolean indent;
    /**
     * Passed to SaveOptions as is, null included.
     */
    private final String encoding; // nullable
    /**
     * Destination as macro text. If it resolves to an existing directory, the source document's
     * base name is appended in execute.
     */
    private final String dstPath;
    private final ExtractSpec[] extractSpecs; // nullable
    private final ResourcesAction[] resActions; // nullable

    /**
     * Cache for selectImageExtension keyed by "srcExt dstExt". It is created on first use and kept
     * for the life of this item, so the image toolkits are probed once per extension pair.
     */
    private HashMap<String,Boolean> imageConversions;

    public CopyDocumentItem(
            boolean selection,
            boolean preserveInclusions,
            boolean filterDuplicateIDs,
            boolean saveCharsAsEntityRefs,
            boolean indent,
            String encoding,
            String dstPath,
            ExtractSpec[] extractSpecs,
            ResourcesAction[] resActions)
    {
        // Empty arrays are turned into null so that execute and both passes can test for null
        // only.
        if (extractSpecs != null && extractSpecs.length == 0) {
            extractSpecs = null;
        }

        if (resActions != null && resActions.length == 0) {
            resActions = null;
        }

        this.selection = selection;
        this.preserveInclusions = preserveInclusions;
        this.filterDuplicateIDs = filterDuplicateIDs;
        this.saveCharsAsEntityRefs = saveCharsAsEntityRefs;
        this.indent = indent;
        this.encoding = encoding;
        this.dstPath = dstPath;
        this.extractSpecs = extractSpecs;
        this.resActions = resActions;
    }

    /**
     * Passes the same array references, so the copy shares its ExtractSpec and ResourcesAction
     * objects, including each ResourcesAction's matcher slot.
     */
    public CopyDocumentItem copy()
    {
        return new CopyDocumentItem(
            selection, preserveInclusions, filterDuplicateIDs, 
            saveCharsAsEntityRefs, indent, encoding, dstPath, 
            extractSpecs, resActions);
    }

    public boolean isSelection()
    {
        return selection;
    }

    public boolean getPreserveInclusions()
    {
        return preserveInclusions;
    }

    public boolean getFilterDuplicateIDs()
    {
        return filterDuplicateIDs;
    }

    public boolean getSaveCharsAsEntityRefs()
    {
        return saveCharsAsEntityRefs;
    }

    public boolean getIndent()
    {
        return indent;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public String getDestinationPath()
    {
        return dstPath;
    }

    public ExtractSpec[] getExtractSpecs()
    {
        return extractSpecs;
    }

    public ResourcesAction[] getResourceActions()
    {
        return resActions;
    }

    public String execute(
            Document document, File workingDir, String[] args, String allArgs, 
            String[] variables, Console console)
            throws Exception
    {
        // The destination text is passed through substitute with the command arguments and
        // variables before it is resolved against workingDir.
        String newPath = substitute(dstPath, args, allArgs, variables);
        console.showMessage(Msg.msg("copyingDocumentTo", newPath),
                            Console.MessageType.INFO);

        File dstFile = resolve(newPath, workingDir);

        // A directory destination gets the source file's base name appended. Without a source URL,
        // or with no base name, the name is empty, and new File(dir, "") has the directory's own
        // path.
        if (dstFile.isDirectory()) {
            String baseName = "";

            URL sourceURL = document.getSourceURL();
            if (sourceURL != null) {
                baseName = URLUtil.getBaseName(sourceURL);
                if (baseName == null) {
                    baseName = "";
                }
            }

            dstFile = new File(dstFile, baseName);
        } 

        // Must run before the two passes, because they edit the returned tree; getSavedDocument
        // returns a copy whenever extraction or resource handling can change it.
        Document savedDocument = getSavedDocument(document);

        // Extraction runs before copyResources so the nodes it inserts already carry
        // EXTRACTION_NODE_PROPERTY and are skipped by the resource pass.
        if (extractSpecs != null) {
            extractObjects(
                savedDocument, workingDir, args, allArgs, variables, console);
        }

        copyResources(
            savedDocument, workingDir, args, allArgs, variables, console);

        SaveOptions saveOptions = new SaveOptions();
        saveOptions.preserveInclusions = preserveInclusions;

        // Duplicate-ID filtering is set only when inclusions are not preserved; with
        // preserveInclusions it keeps the SaveOptions default.
        if (!preserveInclusions) {
            saveOptions.filterDuplicateIDs = filterDuplicateIDs;
        }

        saveOptions.saveCharsAsEntityRefs = saveCharsAsEntityRefs;
        saveOptions.indent = indent ? 2 : -1;
        saveOptions.encoding = encoding;

        SaveDocument.save(savedDocument, dstFile, saveOptions);
        // No result text is returned; progress and problems are reported on the console.
        return null;
    }

    // ---------------------------------------------------------------------
    // Save document
    // ---------------------------------------------------------------------

    private Document getSavedDocument(Document document)
    {
        // If there's a selection, save only what's selected.

        Element selectionElement = null;
        // selectionFirst and selectionLast are child indexes in selectionElement. A value of -1
        // means the whole selectionElement is saved, not a range of its children.
        int selectionFirst = -1, selectionLast = -1;

        // The selection comes from the MarkManager stored as a document property. getSelected
        // gives one end and getSelected2 the optional other end; if the manager or the first mark
        // is missing, the whole document is handled as without selection.
        if (selection) {
            MarkManager markManager = (MarkManager)document.getProperty(
                com.obdelio.xmledit.edit.Constants.MARK_MANAGER_PROPERTY);

            if (markManager != null) {
                NodeMark mark1 = markManager.getSelected();

                if (mark1 != null) {
                    Node node1 = mark1.getNode();
                    Node node2 = node1;

                    NodeMark mark2 = markManager.getSelected2();

                    if (mark2 != null) {
                        node2 = mark2.getNode();

                        // Reversed unless node2 follows node1 among its
                        // siblings.
                        boolean reversed = true;

                        // Walks forward from node1 through its siblings. If node2 is not reached,
                        // the two are swapped so that node1 is the earlier one; this also happens
                        // when node2 is not a sibling at all.
                        for (Node node = node1; node != null; 
                             node = node.getNextSibling()) {
                            if (node == node2) {
                                reversed = false;
                                break;
                            }
                        }

                        if (reversed) {
                            Node tmp = node1;
                            node1 = node2;
                            node2 = tmp;
                        }
                    }

                    // A single selected element is saved whole. A single non-element node (text,
                    // comment, PI) is saved as its parent element with a one-child range. Two
                    // different nodes are a range of children of node1's parent.
                    if (node1 == node2) {
                        if (node1 instanceof Element) {
                            selectionElement = (Element)node1;
                        } else {
                            selectionElement = node1.getParentElement();
                            selectionFirst = selectionLast =
                                selectionElement.indexOfChild(node1);
                        }
                    } else {
                        selectionElement = node1.getParentElement();
                        selectionFirst = selectionElement.indexOfChild(node1);
                        selectionLast = selectionElement.indexOfChild(node2);
                    }
                }
            }
        }

        Document savedDocument;

        if (selectionElement != null) {
            // Saving only a selection.

            savedDocument = new Document();

            // The DOCTYPE keeps its ids and internal subset, but its root name becomes the
            // selection element's name so it matches the new root element.
            DocumentTypeDeclaration doctype = 
                document.getDocumentTypeDeclaration();

            if (doctype != null) {
                savedDocument.appendChild(
                    new DocumentTypeDeclaration(
                        selectionElement.getName().format(false, document),
                        doctype.publicId,
                        doctype.systemId,
                        doctype.internalSubset));
            }

            // The copy becomes the root of the new document; the selected nodes in the original
            // tree are not modified.
            Element element = (Element)selectionElement.copy();
            savedDocument.appendChild(element);

            // The PI text is a 1-based range that also counts the PI itself, which is inserted as
            // the new first child; hence 2 + index. Example: children 0 to 2 selected give "2-4",
            // with the PI as child 1 and the selected nodes as children 2 to 4.
            if (selectionFirst >= 0) {
                ProcessingInstruction pi = 
                    new ProcessingInstruction("select-child-nodes");

                // Child nodes are numbered starting from 1 in
                // ProcessingInstructions!!!
                pi.setText(
                    Integer.toString(2 + selectionFirst) + 
                    '-' +
                    Integer.toString(2 + selectionLast));

                element.insertChild(element.getFirstChild(), pi);
            }

            // Properties are copied first, then SOURCE_URL is overwritten with the selection
            // element's base URL, so relative references resolve as they did in place.
            copyProperties(document, savedDocument);

            // In addition, set the original document's properties which make 
            // sense for a selection.
    
            URL url = selectionElement.getBaseURL();
            if (url != null) {
                savedDocument.putProperty(Constants.SOURCE_URL_PROPERTY, url);
            }
        } else if (extractSpecs != null || 
                   document.hasProperty(
                       Constants.DOCUMENT_RESOURCES_PROPERTY)) {
            // A full copy is made because extractObjects and copyResources rewrite nodes and
            // attributes. Every property is removed first, so the copy keeps only the ones
            // copyProperties puts back.
            savedDocument = (Document)document.copy();
            savedDocument.removeProperties(Node.ALL_PROPERTIES, false);
            copyProperties(document, savedDocument);
        } else {
            // Saving the original document.

            savedDocument = document;
        }

        // In the last case the caller's document is returned as is. Nothing edits it afterwards:
        // extractObjects is skipped, and copyResources returns at once without the resources
        // property.
        return savedDocument;
    }

    /**
     * Copies the seven properties that saving and the resource pass rely on, skipping those that
     * are absent; the same property objects are handed to putProperty.
     */
    private static void copyProperties(Document fromDocument, Document toDocument)
    {
        Object obj;

        obj = fromDocument.getProperty(Constants.SOURCE_URL_PROPERTY);
        if (obj != null) {
            toDocument.putProperty(Constants.SOURCE_URL_PROPERTY, obj);
        }

        obj = fromDocument.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
        if (obj != null) {
            toDocument.putProperty(Constants.DOCUMENT_TYPE_PROPERTY, obj);
        }

        obj = fromDocument.getProperty(
            Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
        if (obj != null) {
            toDocument.putProperty(
                Constants.NAMESPACE_PREFIX_MAP_PROPERTY, obj);
        }

        obj = fromDocument.getProperty(Constants.ENTITIES_PROPERTY);
        if (obj != null) {
            toDocument.putProperty(Constants.ENTITIES_PROPERTY, obj);
        }

        // This property must follow to the new document, since copyResources reads the resource
        // selectors from the saved document and not from the original.
        obj = fromDocument.getProperty(
            Constants.DOCUMENT_RESOURCES_PROPERTY);
        if (obj != null) {
            toDocument.putProperty(
                Constants.DOCUMENT_RESOURCES_PROPERTY, obj);
        }

        obj = fromDocument.getProperty(
            Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY);
        if (obj != null) {
            toDocument.putProperty(
                Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY, obj);
        }

        obj = fromDocument.getProperty(
            Constants.XINCLUSION_SCHEMES_PROPERTY);
        if (obj != null) {
            toDocument.putProperty(
                Constants.XINCLUSION_SCHEMES_PROPERTY, obj);
        }
    }

    // ---------------------------------------------------------------------
    // Extract objects
    // ---------------------------------------------------------------------

    private static final class ExtractAction
    {
        // What will be extracted.

        public final Element element;
        /**
         * Null for element or text extraction. When an attribute was selected it names that
         * attribute, and extraction reads it from element.
         */
        public final Name attributeName; // may be null
        /**
         * True when a text node was selected. The element's text is then written as UTF-8 by
         * extractText instead of going through ExtractObject.
         */
        public final boolean extractText;
        public final ResourceType resourceType;

        /**
         * A one-element array passed to ExtractObject.extractObject. Every later use reads
         * outFileName[0] after that call rather than a stored copy of the path.
         */
        public final String[] outFileName;

        /**
         * Macro-expanded copies made for this action alone; createExtractionXNode copies them
         * again before its {XPath} pass.
         */
        public final ProcessingInstruction addedPI; // may be null
        public final Attribute addedAttribute; // may be null
        public final Element replacementElement; // may be null

        public ExtractAction(
                Element element, Name attributeName, boolean extractText, 
                ResourceType resourceType, File outFile,
                ProcessingInstruction addedPI, Attribute addedAttribute, 
                Element replacementElement)
        {
            this.element = element;
            this.attributeName = attributeName;
            this.extractText = extractText;
            this.resourceType = resourceType;

            outFileName = new String[1];
            outFileName[0] = outFile.getPath();

            this.addedPI = addedPI;
            this.addedAttribute = addedAttribute;
            this.replacementElement = replacementElement;
        }
    }

    private void extractObjects(
        Document document, File file, String[] names, String value, 
        String[] values, Console console)
        throws Exception
    {
        // One context is shared by the XPath evaluations of every spec.
        ExprContextImpl ctx = new ExprContextImpl();
        ArrayList<ExtractAction> actionList = new ArrayList<ExtractAction>();

        // First phase: build every action without touching the tree. The second phase, below,
        // filters and performs them, so no selection is affected by an earlier replacement.
        for (ExtractSpec spec : extractSpecs) {
            // Each spec's directory, base name and extension are macro-expanded once, then used
            // for all the nodes that spec selects.
            String newDirPath = substitute(spec.toDir, names, value, values);
            File baseFile = resolve(newDirPath, file);

            String baseName = null;

            if (spec.baseName != null) {
                baseName = substitute(spec.baseName, names, value, values);
                // Any extension in the base name is dropped; the extension comes only from the
                // extension setting or "%X".
                baseName = FileUtil.setExtension(baseName, null);

                if (baseName.length() == 0) {
                    baseName = null;
                }
            }

            String extension = null;

            if (spec.extension != null) {
                extension = substitute(spec.extension, names, value, values);

                if (extension.length() == 0) {
                    extension = null;
                }
            }

            // An identity map created per spec. It stops one spec from extracting twice from the
            // same element instance, but two specs can still both target one element.
            IdentityHashMap<Element,Element> elementMap =
                new IdentityHashMap<Element,Element>();

            XNode[] nodeSet = selectExtractedNodes(
                spec.xpath, spec.xpathString, document, ctx, console);

            for (XNode xnode : nodeSet) {
                Element extractedElement = null;
                Name extractedAttributeName = null;
                boolean extractText = false;

                // Maps each selected node to the element holding the object: an element itself, an
                // attribute's owner plus the attribute name, or a text node's parent with
                // extractText set. Any other node kind only produces a warning.
                if (xnode instanceof Element) {
                    extractedElement = (Element)xnode;
                } else if (xnode instanceof Attribute) {
                    Attribute attr = (Attribute)xnode;
                    extractedElement = attr.element;
                    extractedAttributeName = attr.name;
                } else if (xnode instanceof Text) {
                    extractedElement = ((Text)xnode).getParentElement();
                    extractText = true;
                } else {
                    console.showMessage(
                        Msg.msg("unusableExtractXPath", spec.xpathString),
                            Console.MessageType.WARNING);
                }

                // Refuse to extract from a same element twice.

                if (extractedElement != null) {
                    if (elementMap.containsKey(extractedElement)) {
                        console.showMessage(
                            Msg.msg("alreadyExtractingFromElement", 
                                spec.xpathString, 
                                extractedElement.getXPath()),
                                Console.MessageType.WARNING);

                        extractedElement = null;
                    }
                }

                if (extractedElement != null) {
                    elementMap.put(extractedElement, extractedElement);

                    // Extract this element.

                    ResourceType resourceType = ExtractObject.canExtractObject(
                        extractedElement, extractedAttributeName, 
                        spec.resourceType);

                    // An UNSPECIFIED result from canExtractObject makes the node unusable; it is
                    // skipped with a warning and gets no action or file index.
                    if (resourceType == ResourceType.UNSPECIFIED) {
                        console.showMessage(
                            Msg.msg("unusableExtractSpec", spec.xpathString,
                                extractedElement.getXPath()),
                                Console.MessageType.WARNING);
                    } else {
                        // The spec's nodes are shared by all of its actions, so each action gets
                        // its own copies with macros expanded.
                        ProcessingInstruction addedPI = spec.addedPI;
                        if (addedPI != null) {
                            addedPI = new ProcessingInstruction(
                                addedPI.getTarget(), 
                                substitute(addedPI.getText(), names, value, values));
                        }

                        Attribute addedAttribute = spec.addedAttribute;
                        if (addedAttribute != null) {
                            addedAttribute = new Attribute(
                                addedAttribute.element, addedAttribute.name, 
                                substitute(addedAttribute.value, names, value, values));
                        }

                        Element replacementElement = spec.replacementElement;
                        if (replacementElement != null) {
                            replacementElement = (Element)replacementElement.copy();
                            substituteMacroVars(replacementElement, names, value, values);
                        }

                        // The file name is base + "_" + the running action count + "." +
                        // extension. The count runs across all specs, so names are unique within
                        // one call. Example: base "fig" with three earlier actions and no
                        // extension gives "fig_3.%X".
                        String temp =
                            (baseName == null) ? 
                            ExtractObject.tempFileBaseName(extractedElement) :
                            baseName;

                        String ext =
                            (extension == null) ? 
                            "%X" : 
                            extension;

                        StringBuilder buf = new StringBuilder();
                        buf.append(temp);
                        buf.append('_');
                        buf.append(Integer.toString(actionList.size()));
                        buf.append('.');
                        buf.append(ext);

                        File outFile = new File(baseFile, buf.toString());

                        actionList.add(
                            new ExtractAction(
                                extractedElement, extractedAttributeName,
                                extractText, resourceType, outFile,
                                addedPI, addedAttribute, replacementElement));
                    }
                }
            }
        }

        int count = actionList.size();
        if (count == 0) {
            return;
        }

        ExtractAction[] actions = new ExtractAction[count];
        actionList.toArray(actions);

        // Remove from actions every element which lies under an existing
        // "replacementElement".

        ExtractAction[] cleanActions = null;
        {
            ExtractAction[] tmp = new ExtractAction[actions.length];
            int cleanCount = 0;

            for (ExtractAction action : actions) {
                Element parent = action.element.getParentElement();

                if (parent == null && action.replacementElement != null) {
                    // Re-inserting replacementElement is impossible in this
                    // case.
                    continue;
                }

                // Tested against the full actions array, including actions dropped here, and on
                // the parent, so an action's own element never counts against itself.
                if (!hasReplacedAncestor(parent, actions)) {
                    tmp[cleanCount++] = action;
                }
            }

            // The array is shortened only when at least one action was dropped.
            if (cleanCount == tmp.length) {
                cleanActions = tmp;
            } else {
                cleanActions = new ExtractAction[cleanCount];
                System.arraycopy(tmp, 0, cleanActions, 0, cleanCount);
            }
        }

        // Extract.

        for (ExtractAction action : cleanActions) {
            // The element label, plus "/@" and the attribute name when there is one, forms the
            // path shown in messages.
            String xpath = action.element.getLabel();
            if (action.attributeName != null) {
                xpath += '/';
                xpath += '@';
                xpath += action.attributeName.format(true, action.element);
            }

            console.showMessage(
                Msg.msg("extractingObject", action.outFileName[0], xpath),
                Console.MessageType.INFO);

            String errorMessage;

            // Both paths return null on success and an error message otherwise. An error leaves
            // the tree unchanged for this action.
            if (action.extractText) {
                errorMessage = extractText(action.element, action.outFileName[0]);
            } else {
                errorMessage = ExtractObject.extractObject(
                    action.element, action.attributeName, 
                    action.resourceType, action.outFileName);
            }

            if (errorMessage != null) {
                console.showMessage(
                    Msg.msg("cannotExtractObject", action.outFileName[0], xpath, 
                        errorMessage),
                    Console.MessageType.ERROR);
            } else {
                console.showMessage(
                    Msg.msg("extractedObject", action.outFileName[0], xpath),
                    Console.MessageType.INFO);

                // Built from the path in outFileName[0] as it stands after extraction, so the URL
                // and file variables describe the written file.
                XNode xnode = createExtractionXNode(
                        action, new File(action.outFileName[0]), console);

                // Attribute mode removes the extracted element from its parent and sets the
                // attribute on that parent. It marks the parent so copyResources skips its
                // references. On a root element (no parent), nothing is changed.
                if (action.addedAttribute != null) {
                    Attribute replacingAttribute = (Attribute)xnode;

                    Element parent = action.element.getParentElement();
                    
                    if (parent != null) {
                        parent.removeChild(action.element);
                        parent.putAttribute(
                            replacingAttribute.name, replacingAttribute.value);
                        parent.putProperty(
                            EXTRACTION_NODE_PROPERTY, Boolean.TRUE);
                    }
                } else if (action.addedPI != null) {
                    // PI mode keeps the element in the tree and puts the PI in front of its
                    // children.
                    ProcessingInstruction pi = 
                        (ProcessingInstruction)xnode;
                    action.element.insertChild(
                        action.element.getFirstChild(), pi);
                } else {
                    // Replacement mode swaps the element for the new one and marks it, so
                    // copyResources leaves its references alone.
                    Element replacingElement = (Element)xnode;
                    replacingElement.putProperty(
                        EXTRACTION_NODE_PROPERTY, Boolean.TRUE);
                    action.element.getParent().replaceChild(
                        action.element, replacingElement);
                }
            }
        }
    }

    private static XNode[] selectExtractedNodes(
        NodeSetExpr xpath, String xpathString, Document document,
        ExprContext ctx, Console console)
    {
        // Collects the whole node set before any caller edits the tree. An evaluation error is
        // reported, and the nodes gathered so far (possibly none) are returned.
        ArrayList<XNode> nodeList = new ArrayList<XNode>();

        try {
            NodeIterator iter = xpath.eval(document, ctx);

            // The iterator signals its end by returning null.
            for (;;) {
                XNode xnode = iter.next();
                if (xnode == null) {
                    break;
                }

                nodeList.add(xnode);
            }
        } catch (EvalException e) {
            console.showMessage(Msg.msg(
                "cannotEvalXPath", xpathString, ThrowableUtil.reason(e)),
                Console.MessageType.ERROR);
        }

        XNode[] nodeSet = new XNode[nodeList.size()];
        nodeList.toArray(nodeSet);

        return nodeSet;
    }

    private static void substituteMacroVars(
        Element newElement, String[] varNames, String defVarValue, 
        String[] varValues)
    {
        // Substitute in attribute values.

        for (Attribute attr : newElement.getAllAttributes()) {
            // Every attribute value is expanded and written back under the same name.
            String value = attr.value;
            value = substitute(value, varNames, defVarValue, varValues);

            newElement.putAttribute(attr.name, value);
        }

        // Substitute in text contents or child elements.

        String text = newElement.getText();

        // When getText gives a value, the element's content is replaced by the expanded text.
        // Otherwise only child elements are visited recursively, and other child nodes are not
        // expanded.
        if (text != null) {
            text = substitute(text, varNames, defVarValue, varValues);

            newElement.setText(text);
        } else {
            for (Node child = newElement.getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                if (child.getType() == Node.Type.ELEMENT) {
                    Element childElement = (Element)child;
                    substituteMacroVars(
                        childElement, varNames, defVarValue, varValues);
                }
            }
        }
    }   

    private static boolean hasReplacedAncestor(
        Element el, ExtractAction[] actions)
    {
        // Notice that we're comparing element pointers here!
        // => Implement by brute force.

        boolean found = false;

        // Linear scan for each call, so filtering is quadratic in the number of actions. Returns
        // true as soon as el lies under an action's element that has a replacementElement.
        for (int i = 0; i < actions.length; ++i) {
            ExtractAction action = actions[i];

            if (el.isDescendantOf(action.element)) {
                if (action.replacementElement != null) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    private static String extractText(Element element, String outFilePath)
    {
        // Returns null on success, else a message. Null or whitespace-only text is refused rather
        // than written as an empty file; otherwise the untrimmed text is saved as UTF-8.
        String errorMessage = null;
        String text = element.getText();

        if (text == null || text.trim().length() == 0) {
            errorMessage = Msg.msg("cannotExtractText", element.getXPath());
        } else {
            try {
                FileUtil.saveString(text, new File(outFilePath), "UTF-8");
            } catch (IOException e) {
                errorMessage = Msg.msg("cannotSaveExtractedText",
                    element.getXPath(), outFilePath, ThrowableUtil.reason(e));
            }
        }

        return errorMessage;
    }
    
    /**
     * Marker put on nodes inserted or changed by extraction. isExtractionNode tests for it, so
     * copyResources does not treat the new references as resources to copy.
     */
    private static final Name EXTRACTION_NODE_PROPERTY = Name.get(
        Constants.PROPERTY_NAMESPACE, "extractionNode");

    private static XNode createExtractionXNode(
        ExtractAction action, File outFile, Console console)
    {
        // Builds a fresh node from the action's prepared attribute, PI or replacement element, in
        // that order of precedence. {XPath} parts in it are expanded with srcElement as context
        // node and outCtx supplying the output-file variables. The action's own nodes are copied,
        // not edited.
        Element srcElement = action.element;
        ExprContext outCtx = createExprContext(outFile);
        XNode result;

        if (action.addedAttribute != null) {
            Attribute replacingAttribute = action.addedAttribute.copy();

            String attrValue = replacingAttribute.value;
            // needSubstitution is a quick pre-check, so values without a "{...}" pair are not
            // tokenized.
            if (needSubstitution(attrValue)) {
                replacingAttribute.value = substitute(attrValue, srcElement, outCtx, console);
            }

            result = replacingAttribute;
        } else if (action.addedPI != null) {
            ProcessingInstruction pi = 
                (ProcessingInstruction)action.addedPI.copy();

            String text = pi.getText();
            if (needSubstitution(text)) {
                pi.setText(substitute(text, srcElement, outCtx, console));
            }

            result = pi;
        } else {
            Element rep = (Element)action.replacementElement.copy();

            // Traversal visits every node of the copy. Text, PI and comment contents and all
            // attribute values are expanded; element names are not.
            Traversal.traverse(
                rep,
                new Traversal.HandlerBase() {
                    public Object processText(Text text)
                    {
                        return processTextNode(text);
                    }

                    public Object processPI(ProcessingInstruction pi)
                    {
                        return processTextNode(pi);
                    }

                    public Object processComment(Comment comment)
                    {
                        return processTextNode(comment);
                    }

                    public Object processTextNode(TextNode root)
                    {
                        String text = root.getText();
                        if (needSubstitution(text)) {
                            root.setText(substitute(text, srcElement, outCtx, console));
                        }

                        return null;
                    }

                    public Object enterElement(Element root)
                    {
                        for (Attribute attr : root.getAllAttributes()) {
                            String value = attr.value;
                            if (needSubstitution(value)) {
                                value = substitute(
                                    value, srcElement, outCtx, console);
                                root.putAttribute(attr.name, value);
                            }
                        }

                        return null;
                    }
                });

            result = rep;
        }

        return result;
    }

    private static final ExprContext createExprContext(final File outFile)
    {
        return new ExprContextImpl()
        {
            public Variant getGlobalVariable(
                Name qName, XNode contextNode)
                throws EvalException
            {
                // Variables are matched on local name only, so any prefix is ignored, and unknown
                // names give null. Example for outFile "out/fig_0.png" on a '/' system: file.path
                // is "out/fig_0.png", file.parent "out", file.name "fig_0.png". The url.* variants
                // are derived from the file's URL instead.
                String str = null;
                String lname = qName.localPart;

                if ("url".equals(lname)) {
                    str = FileUtil.fileToURL(outFile).toExternalForm();
                } else if ("url.parent".equals(lname)) {
                    URL url = URLUtil.getParent(FileUtil.fileToURL(outFile));
                    if (url != null) {
                        str = MacroCommandUtil.dirToExternalForm(url);
                    }
                } else if ("url.name".equals(lname)) {
                    str = URLUtil.getRawBaseName(FileUtil.fileToURL(outFile));
                } else if ("url.rootName".equals(lname)) {
                    String name = URLUtil.getRawBaseName(FileUtil.fileToURL(outFile));
                    if (name != null) {
                        str = URIComponent.setRawExtension(name, null);
                    }
                } else if ("url.extension".equals(lname)) {
                    str = URLUtil.getRawExtension(FileUtil.fileToURL(outFile));
                } else if ("file.path".equals(lname)) {
                    str = outFile.getPath();
                } else if ("file.parent".equals(lname)) {
                    str = outFile.getParent();
                } else if ("file.name".equals(lname)) {
                    str = outFile.getName();
                } else if ("file.rootName".equals(lname)) {
                    str = outFile.getName();
                    str = FileUtil.setExtension(str, null);
                } else if ("file.extension".equals(lname)) {
                    str = outFile.getName();
                    str = FileUtil.getExtension(str);
                } else if ("file.separator".equals(lname)) {
                    str = File.separator;
                }

                return ((str == null) ? null : new StringVariant(str));
            }
        };
    }

    /**
     * True only when a '{' exists and the last '}' comes after the first '{'. Example: "a{b}"
     * gives true, and "}a{" gives false.
     */
    private static final boolean needSubstitution(String s)
    {
        int p1 = s.indexOf("{");
        if (p1 < 0) {
            return false;
        }

        int p2 = s.lastIndexOf('}');
        return (p2 > p1);
    }

    private static final String substitute(
        String s, Element srcElement, ExprContext outCtx, Console console)
    {
        // State machine over brace tokens: state 0 copies text, state 1 has seen '{', and state 2
        // has seen '{' and an expression. Example: "see {$file.name}!" with file name fig_0.png
        // yields "see fig_0.png!".
        StringBuilder buf = new StringBuilder();
        String xpath = null;
        int state = 0;

        // With returnDelims true, each brace is its own token and a run of other characters forms
        // one token. So state 2 is always followed by a brace or the end, and the internal-error
        // branches cannot be reached from input.
        StringTokenizer tokenizer = new StringTokenizer(s, "{}", true);

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();

            if ("{".equals(token)) {
                switch (state) {
                case 0:
                    state = 1;
                    break;
                // "{{" is not an escape: both braces are kept and scanning restarts at state 0, so
                // "{{a}}" comes out unchanged.
                case 1:
                    buf.append('{');
                    buf.append('{');
                    state = 0;
                    break;
                // A second '{' before the closing one abandons the expression, and the text seen
                // so far is kept literally.
                case 2:
                    buf.append('{');
                    buf.append(xpath);
                    buf.append('{');
                    state = 0;
                    xpath = null;
                    break;
                default:
                    throw new RuntimeException("internal error");
                }
            } else if ("}".equals(token)) {
                switch (state) {
                case 0:
                    buf.append('}');
                    break;
                // An empty "{}" is kept literally.
                case 1:
                    buf.append('{');
                    buf.append('}');
                    state = 0;
                    break;
                // A complete {expr} is replaced by its evaluated value, or by nothing if parsing
                // or evaluation fails.
                case 2:
                    appendVal(xpath, srcElement, outCtx, console, buf);
                    state = 0;
                    xpath = null;
                    break;
                default:
                    throw new RuntimeException("internal error");
                }
            } else {
                switch (state) {
                case 0:
                    buf.append(token);
                    break;
                case 1:
                    state = 2;
                    xpath = token;
                    break;
                default:
                    throw new RuntimeException("internal error");
                }
            }
        }

        // Unterminated input is flushed literally: a trailing "{" or "{expr" stays as it was.
        switch (state) {
        case 0:
            break;
        case 1:
            buf.append('{');
            break;
        case 2:
            buf.append('{');
            buf.append(xpath);
            break;
        default:
            throw new RuntimeException("internal error");
        }

        return buf.toString();
    }

    private static final void appendVal(
        String xpath, Element srcElement, ExprContext outCtx,
        Console console, StringBuilder buf)
    {
        // Parse and evaluation errors are reported on the console and leave buf unchanged, so a
        // faulty expression disappears from the output. The expression is parsed with srcElement
        // and evaluated with it as context node against outCtx.
        String value = null;
        StringExpr expr = null;

        try {
            expr = ExprParser.parseStringExpr(xpath, srcElement);
        } catch (ParseException e) {
            console.showMessage(Msg.msg(
                "cannotParseXPath", xpath, ThrowableUtil.reason(e)),
                Console.MessageType.ERROR);
        }

        if (expr != null) {
            try {
                value = expr.eval(srcElement, outCtx);
            } catch (EvalException e) {
                console.showMessage(Msg.msg(
                    "cannotEvalXPath", xpath, ThrowableUtil.reason(e)),
                    Console.MessageType.ERROR);
            }
        }

        if (value != null) {
            buf.append(value);
        }
    }

    // ---------------------------------------------------------------------
    // Copy resources
    // ---------------------------------------------------------------------

    private static final class CopiedResource
    {
        /**
         * A source URL without fragment paired with a target file. Equality on both lets
         * copyResources copy each pair once, even when many references point to it.
         */
        public final URL from;
        public final File to;

        public CopiedResource(URL from, File to)
        {
            this.from = from;
            this.to = to;
        }

        public int hashCode()
        {
            // Consistent with equals, which compares both fields.
            return from.hashCode() ^ to.hashCode();
        }

        public boolean equals(Object obj)
        {
            boolean result = false;

            if (obj != null) {
                if (obj instanceof CopiedResource) {
                    CopiedResource other = (CopiedResource)obj;
                    result = 
                        (from.equals(other.from) &&
                         to.equals(other.to));
                }
            }

            return result;
        }
    }

    private void copyResources(
        Document document, File file, String[] names, String value, 
        String[] values, Console console)
        throws Exception
    {
        // The selectors come from the document's resources property; without it there is nothing
        // to rewrite or copy.
        ResourceSelector[] resources = 
            (ResourceSelector[])document.getProperty(
                Constants.DOCUMENT_RESOURCES_PROPERTY);

        if (resources == null) {
            return;
        }

        // If no "resources" actions have been specified in document processing
        // commands, use default actions.

        ResourcesAction[] actions = this.resActions;

        if (actions == null) {
            actions = new ResourcesAction[] { 
                new ResourcesAction(
                    // includedKinds
                    null,
                    // excludedKinds
                    null, 
                    // pattern
                    "^[a-zA-Z][a-zA-Z0-9.+-]*:/.+",
                    // resolve
                    false,
                    // copyTo
                    null, 
                    // referenceAs
                    null),
                new ResourcesAction(
                    // includedKinds
                    null, 
                    // excludedKinds
                    null, 
                    // pattern
                    ".+",
                    // resolve
                    false, 
                    // copyTo
                    ".", 
                    // referenceAs
                    null),
            };
        }

        // Substitute variables in "match" attribute values and compile them.

        for (int i = 0, len = actions.length; i < len; ++i) {
            // Each pattern is macro-expanded and compiled case-insensitively into its action's
            // matcher. An invalid pattern aborts the whole command with
            // ProcessCommandItemException. The "dummy" input is only a placeholder until matches
            // resets it.
            ResourcesAction action = actions[i];
            String pattern = actions[i].pattern;

            pattern = substitute(pattern, names, value, values);

            try {
                action.matcher = Pattern.compile(
                    pattern,
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher("dummy");
            } catch (PatternSyntaxException e) {
                throw new ProcessCommandItemException(
                    Msg.msg("invalidREPattern", pattern));
            }
        }

        // Fallback base for references whose element has no base URL of its own.
        URL baseURL = document.getSourceURL(); // may be null
        // Shared over all selectors, so one source/target pair is copied at most once per call.
        HashSet<CopiedResource> copiedResources = new HashSet<CopiedResource>();

        for (ResourceSelector selector : resources) {
            String resourceKind = selector.getResourceKind(); // may be null

            for (XNode ref : selector.selectResource(document)) {
                Attribute attr = null;
                Element element = null;
                String urlText = null;
                URL url = null;

                // A reference is either an attribute holding the URL or an element whose text
                // holds it. Nodes marked by extraction are skipped.
                if (ref instanceof Attribute) {
                    attr = (Attribute)ref;

                    if (isExtractionNode(attr.element)) {
                        continue;
                    }

                    urlText = attr.value;
                    url = attr.element.getBaseURL();

                    if (url == null) {
                        url = baseURL;
                    }
                } else if (ref instanceof Element) {
                    element = (Element)ref;

                    if (isExtractionNode(element)) {
                        continue;
                    }

                    String text = element.getText();

                    urlText = text;
                    url = element.getBaseURL();

                    if (url == null) {
                        url = baseURL;
                    }
                }

                // "???" is treated like an empty reference and only produces a warning.
                if (urlText != null) {
                    urlText = urlText.trim();
                    if (urlText.length() == 0 || urlText.equals("???")) {
                        urlText = null;
                    }
                }

                if (urlText == null) {
                    console.showMessage(
                        Msg.msg("missingResourceURL", ref),
                        Console.MessageType.WARNING);
                    continue;
                }
                
                // Convert urlText to a file or url.

                URL url2 = null;

                // A MalformedURLException is swallowed, and the reference is then reported as
                // invalid, just like a null result.
                try {
                    url2 = XMLCatalogs.resolveURI(urlText, url);
                } catch (MalformedURLException e) {}

                if (url2 == null) {
                    console.showMessage(
                        Msg.msg("invalidResourceURL", urlText, ref),
                        Console.MessageType.WARNING);
                    continue;
                }

                URL url2NoFragment = url2;
                String ref2 = url2.getRef();

                // p is where "#fragment" starts in urlText. Example: "img/a.svg#g1" (12 chars)
                // with ref "g1" gives p = 9 and urlText "img/a.svg". A bare "#g1" gives p = 0, a
                // same-document reference, which is skipped.
                if (ref2 != null) {
                    int p = urlText.length() - ref2.length() - 1;

                    if (p == 0) {
                        // That's a reference to an internal element.
                        // => No action.

                        continue;
                    } else {
                        urlText = urlText.substring(0, p);
                    }

                    // Matching and copying use the URL without fragment; the fragment is added
                    // back to both texts before the final comparison.
                    url2NoFragment = URLUtil.setFragment(url2, null);
                }

                // Select copy/reference action.

                ResourcesAction action = null;
                RegexMatch[] matches = null;

                // The first rule whose kinds cover the selector's kind and whose regex matches the
                // fragment-less text wins. Its capture groups are saved for $N substitution.
                for (int i = 0, len = actions.length; i < len; ++i) {
                    if (actions[i].appliesTo(resourceKind) && 
                        actions[i].matches(urlText)) {
                        action = actions[i];
                        matches = RegexMatch.getAll(action.matcher);
                        break;
                    }
                }

                if (action == null) {
                    // No action has been specified. Go on to next resources.

                    continue;
                }

                // Resolve.

                if (action.resolve) {
                    // resolve replaces the reference with the absolute URL, fragment included, and
                    // ignores copyTo and referenceAs.
                    String newRef = url2.toExternalForm();

                    if (attr != null) {
                        attr.element.putAttribute(attr.name, newRef);
                    } else {
                        element.setText(newRef);
                    }

                    continue;
                } else if (action.copyTo == null && action.referenceAs == null) {
                    // Nothing has to be done.

                    continue;
                }

                // Copy to.

                String newRef = null;

                // copyTo is macro- and $N-expanded and resolved against the working directory.
                // When it names a directory, the source's raw base name is appended to the
                // reference and its decoded form to the file. Example: copyTo "res" and source
                // ".../a%20b.png" give reference "res/a%20b.png" and file res/a b.png.
                if (action.copyTo != null) {
                    newRef = substitute(action.copyTo, names, value, values, matches);
                    File toFile = resolve(newRef, file);

                    if (toFile.isDirectory()) {
                        String baseName = 
                            URLUtil.getRawBaseName(url2NoFragment);

                        if (baseName == null) {
                            baseName = "";
                        }

                        newRef = newRef + "/" + baseName;
                        toFile = new File(toFile, URIComponent.decode(baseName));
                    }

                    // add returns false for a pair already seen, so copyFile runs once per
                    // source/target pair.
                    if (copiedResources.add(new CopiedResource(url2NoFragment, toFile))) {
                        copyFile(url2NoFragment, toFile, console);
                    }
                }

                // Reference as.

                if (action.referenceAs != null) {
                    // referenceAs, when set, replaces the copyTo path as the new reference. Its
                    // extension may be a brace list that selectImageExtension resolves.
                    String newURL = substitute(action.referenceAs, names, value, values, matches);

                    if (imageConversions == null) {
                        imageConversions = new HashMap<String,Boolean>();
                    }

                    newRef = selectImageExtension(
                        url2NoFragment, newURL, imageConversions);
                }

                // At least one of copyTo and referenceAs is set here, so newRef is not null.
                if (ref2 != null) {
                    newRef += '#';
                    newRef += ref2;

                    urlText += '#';
                    urlText += ref2;
                }

                // The node is written only when the reference text actually changes.
                if (!newRef.equals(urlText)) {
                    if (attr != null) {
                        attr.element.putAttribute(attr.name, newRef);
                    } else {
                        element.setText(newRef);
                    }
                }
            }
        }

        // Recycle.

        for (int i = 0, len = actions.length; i < len; ++i) {
            // Matchers are cleared so the shared action objects hold no compiled state between
            // calls.
            actions[i].matcher = null;
        }
    }

    private static boolean isExtractionNode(Element element)
    {
        // Tests with lookupProperty for the marker that extractObjects sets on the nodes it
        // inserts or changes.
        Object obj = element.lookupProperty(EXTRACTION_NODE_PROPERTY);
        return (obj != null);
    }

    // ---------------------------------------------------------------------

    private static String substitute(
        String s, String[] names, String value, String[] values, RegexMatch[] matches)
    {
        // Macro expansion comes first, then $N group references. "$$" is parked as a NUL character
        // so it yields a literal "$" and is not read as a group: "$$5" becomes "$5". "$N" becomes
        // matches[N].text, replaced from the highest index down, so "$12" is not consumed by "$1".
        s = substitute(s, names, value, values);

        if (s.indexOf('$') < 0) {
            return s;
        }

        // Replace "$$" by a single NUL character.

        s = StringUtil.replaceAll(s, "$$", "\0");

        // Replace "$N" by matches[N].text.

        for (int i = matches.length-1; i >= 0; --i) {
            s = StringUtil.replaceAll(s, "$"+i, matches[i].text);
        }

        // Replace the NUL character by "$".

        return s.replace('\0', '$');
    }

    private static String selectImageExtension(
        URL url2, String newURL, Map<String,Boolean> imageConversions)
    {
        // Only an extension written as a brace list, such as "pics/logo.{gif,png}", is handled;
        // any other newURL is returned unchanged.
        String ext = URIComponent.getExtension(newURL);
        if (ext == null || (ext = ext.trim()).length() == 0) {
            return newURL;
        }

        if (!ext.startsWith("{") || !ext.endsWith("}")) {
            return newURL;
        }

        ext = ext.substring(1, ext.length() - 1);

        String[] formats = StringList.EMPTY_LIST;
        // The list is split on commas, trimmed, lower-cased and de-duplicated in order; an empty
        // list means png.
        String[] words = StringUtil.split(ext, ',');
        for (int i = 0; i < words.length; ++i) {
            String str = words[i].trim().toLowerCase();

            if (str.length() > 0) {
                if (!StringList.contains(formats, str)) {
                    formats = StringList.append(formats, str);
                }
            }
        }

        if (formats.length == 0) {
            // Default format.

            formats = new String[] { "png" };
        }

        // The last format is the fallback. It is used when the list has a single entry, when the
        // source has no extension, or when no conversion test succeeds.
        String newExtension = formats[formats.length - 1];

        if (formats.length <= 1) {
            return URIComponent.setExtension(newURL, newExtension);
        }

        String srcExtension = URLUtil.getExtension(url2);
        if (srcExtension == null || (srcExtension = srcExtension.trim()).length() == 0) {
            return URIComponent.setExtension(newURL, newExtension);
        }

        // Picks the first listed format that differs from the source extension and that some
        // toolkit can convert to; a format equal to the source is skipped. Example: "{gif,png}"
        // with a .bmp source gives gif if bmp to gif is convertible, else png.
        for (int i = 0; i < formats.length; ++i) {
            String dstExtension = formats[i];

            if (dstExtension.equals(srcExtension)) {
                continue;
            }

            // Results are cached per "src dst" pair in the instance's map, so toolkits are probed
            // once per pair.
            String cacheKey = srcExtension + " " + dstExtension;
            Boolean result = imageConversions.get(cacheKey);

            if (result != null) {
                // The identity comparison holds because only the Boolean.TRUE and Boolean.FALSE
                // constants are stored in the map.
                if (result == Boolean.FALSE) {
                    continue;
                }
            } else {
                boolean b = canConvertImage(srcExtension, dstExtension);
                result = ((b) ? Boolean.TRUE : Boolean.FALSE);
                imageConversions.put(cacheKey, result);

                if (!b) {
                    continue;
                }
            }

            newExtension = dstExtension;
            break;
        }

        return URIComponent.setExtension(newURL, newExtension);
    }

    private static boolean canConvertImage(                                   
        String srcExtension, String destExtension)
    {
        // The two temp-dir files only carry the extensions, and this method does not create them.
        // It returns true when any toolkit offers a converter for that pair.
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        File fromFile = new File(tmpDir, "src." + srcExtension);
        File toFile = new File(tmpDir, "dst." + destExtension);

        ImageToolkit[] toolkits = ImageToolkits.getAll();

        for (ImageToolkit toolkit : toolkits) {
            if (toolkit.getImageConverter(fromFile, toFile) != null) {
                return true;
            }
        }

        return false;
    }
}
