/*
 * Turns HTML or Markdown text into XML and pastes it near the caret or selection of an editable
 * document. The text comes from a "--html=" or "--text=" option in the command parameter, or else
 * from the clipboard. prepare picks the source and the node to paste near. doExecute then reads
 * the bracketed options, expands the templated engine arguments and runs the Engine conversion on
 * a worker thread, showing a progress dialog when the work is slow. It copies local image files
 * beside the document, rewrites their references and builds a Paste parameter with a mode word. An
 * inner Paste subclass inserts the result. The fields from, nearNode, afterList and prefixMap
 * carry state from prepare to doExecute, so prepare must succeed before doExecute is called.
 */
package com.obdelio.xmleditext.paste_from_word;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ClipboardHelper;
import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.guiutil.ThreadMonitorDialog2;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.util.LocaleUtil;
import com.obdelio.util.Log;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StoppableThread;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.ResourceSelector;
import com.obdelio.xml.xed.Templates;
import com.obdelio.xml.xpath.BooleanVariant;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.edit.Paste;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.base.AppBase;
import com.obdelio.xmleditapp.base.LoggingProgressMonitor;
import com.obdelio.xmleditapp.vdrive.dialog.FileTransfer;
import com.obdelio.xmleditext.paste_from_word.engine.Engine;
import com.obdelio.xmleditext.paste_from_word.engine.HTMLElements;

import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A command whose prepare stores the chosen source and anchor node in instance fields, so each
 * execution depends on the prepare call made just before it.
 */
public final class PasteFromWord
    extends CommandBase
{
    /**
     * Does the actual insertion, whose overrides wrap each paste and the lang cleanup that follows
     * it in one document edit.
     */
    private final Paste pasteCmd = new PasteCmd();

    // ---

    private final ArrayList<Name> afterList = new ArrayList<Name>();
    /**
     * Prefix bindings read from "[xmlns...]" options; parseParameter clears and refills them, and
     * they are used both to parse "[after ...]" names and to expand templates in evalEngineArgs.
     */
    private final PrefixHelper prefixMap = new PrefixHelper();
    /**
     * One of the FROM_* constants once prepare succeeds, or -1 when no source was found; doExecute
     * relies on the parameter sources having the two lowest values.
     */
    private int from;
    /**
     * Set by prepare to the selected node or the caret's text node; doExecute takes a local copy
     * and clears the field.
     */
    private Node nearNode;

    // ---

    private final class PasteCmd
        extends Paste
    {
        /**
         * Each doPaste override below brackets super.doPaste between Document.beginEdit and
         * endEdit, and calls simplifyLang before endEdit, so the removed attributes belong to the
         * same edit as the pasted nodes.
         */
        public PasteCmd()
        {}

        /**
         * Make the whole thing atomic.
         */
        @Override protected Node[] doPaste(
            TextEditor editor, TextLocation start, TextLocation end, String s)
        {
            // For a text range, the anchor is the nearest common ancestor of the two text nodes;
            // when that ancestor is not an element, the paste runs without grouping and without
            // lang cleanup.
            Element ancestor = null;

            Node node = start.getTextNode();
            node = node.findCommonAncestor(end.getTextNode());
            if (node != null && node.getType() == Node.Type.ELEMENT) {
                ancestor = (Element) node;
            }

            // ---

            Document doc = null;

            if (ancestor != null) {
                doc = ancestor.getDocument();
                doc.beginEdit();
            }

            // The pasted top-level nodes are returned so that simplifyLang can inspect them.
            Node[] pasted = super.doPaste(editor, start, end, s);

            if (ancestor != null) {
                simplifyLang(pasted, ancestor);
                doc.endEdit();
            }

            return pasted;
        }

        /* Make the whole thing atomic. */

        @Override protected Node[] doPaste(
            ElementEditor editor, Node left, Node right, String s)
        {
            // For element-level pastes, the edited element is always the anchor, so grouping and
            // lang cleanup happen on every call.
            Element ancestor = editor.getEditedElement();

            Document doc = ancestor.getDocument();
            doc.beginEdit();

            Node[] pasted = super.doPaste(editor, left, right, s);
            simplifyLang(pasted, ancestor);
            doc.endEdit();

            return pasted;
        }

        @Override protected Node[] doPaste(
            ElementEditor editor, TextNode text, int offset, String s)
        {
            Element ancestor = editor.getEditedElement();

            Document doc = ancestor.getDocument();
            doc.beginEdit();

            Node[] pasted = super.doPaste(editor, text, offset, s);
            simplifyLang(pasted, ancestor);
            doc.endEdit();

            return pasted;
        }

        @Override protected Node[] doPaste(
            ElementEditor editor, Node child, String s)
        {
            Element ancestor = editor.getEditedElement();

            Document doc = ancestor.getDocument();
            doc.beginEdit();

            Node[] pasted = super.doPaste(editor, child, s);
            simplifyLang(pasted, ancestor);
            doc.endEdit();

            return pasted;
        }
    }

    /**
     * Removes from each pasted top-level element the language attribute that the anchor already
     * implies after normalization. For example, if the anchor's lang is "en-US" and a pasted
     * element has "en", then "en-US".startsWith("en") holds and the attribute is removed.
     * Descendants of the pasted nodes are not visited, and nothing happens when the nodes are
     * empty or the anchor has no language.
     */
    private static void simplifyLang(Node[] nodes, Element ancestor)
    {
        if (nodes == null || nodes.length == 0 || ancestor == null) {
            return;
        }

        // Out-parameter that receives the attribute name, Name.LANG or Name.XML_LANG, under which
        // the anchor's language was found.
        Name[] nameRef = new Name[1];

        String lang = lookupLangAttr(ancestor, nameRef);

        if (lang == null || lang.length() == 0) {
            return;
        }

        // ---

        for (int i = 0; i < nodes.length; ++i) {
            Node node = nodes[i];

            if (node.getType() == Node.Type.ELEMENT) {
                Element element = (Element) node;

                // Only the attribute name found on the anchor is checked, so a pasted element that
                // carries the other language attribute keeps it.
                String elemLang = getLangAttr(element, nameRef[0]);

                if (elemLang != null &&
                    elemLang.length() > 0 &&
                    lang.startsWith(elemLang) // foo-Bar-YE startsWith foo-Bar
                ) {
                    element.removeAttribute(nameRef[0]);
                }
            }
        }
    }

    /**
     * Tries Name.LANG first and Name.XML_LANG only when LANG gives null; the value found first
     * wins, and its name is stored in nameRef[0]. When both give null, the result and nameRef[0]
     * are both null.
     */
    private static String lookupLangAttr(Element elem, Name[] nameRef)
    {
        String lang = null;

        // Reset first, so the caller never reads a name left over from an earlier call.
        nameRef[0] = null;

        lang = lookupLangAttr(elem, Name.LANG);

        if (lang != null) {
            nameRef[0] = Name.LANG;
        } else {
            lang = lookupLangAttr(elem, Name.XML_LANG);

            if (lang != null) {
                nameRef[0] = Name.XML_LANG;
            }
        }

        return lang;
    }

    /**
     * Uses Element.lookupAttribute, whereas getLangAttr uses getAttribute; both normalize any
     * non-null value through LocaleUtil.normalizeLang, so the values can be compared with
     * startsWith.
     */
    private static String lookupLangAttr(Element elem, Name name)
    {
        String lang = elem.lookupAttribute(name);

        if (lang != null) {
            lang = LocaleUtil.normalizeLang(lang);
        }

        return lang;
    }

    /**
     * Reads only the element's own attribute through getAttribute and normalizes it the same way
     * as lookupLangAttr, so both values compare consistently.
     */
    private static String getLangAttr(Element elem, Name name)
    {
        String lang = elem.getAttribute(name);

        if (lang != null) {
            lang = LocaleUtil.normalizeLang(lang);
        }

        return lang;
    }

    // ---

    public PasteFromWord()
    {
        super(false, true);
    }

    /**
     * Resets the state and rejects a missing or read-only document, then chooses the source. An
     * option in the parameter takes priority over the clipboard, and clipboard HTML takes priority
     * over a clipboard string. For example, "[after p] --text=# Title" selects FROM_TEXT_PARAM
     * whatever the clipboard holds. The result is true only when a source and a near node were
     * both found.
     */
    public boolean prepare(DocumentView view, String parameter,
        int x, int y)
    {
        this.from = -1;
        this.nearNode = null;

        // ---

        Document doc = view.getDocument();
        if (doc == null || !doc.isEditable()) {
            return false;
        }

        // ---

        if (parameter != null) {
            parameter = parameter.trim();

            // The options are searched anywhere in the trimmed string, and "--html=" is tested
            // first, so a parameter containing both uses HTML.
            if (parameter.indexOf("--html=") >= 0) {
                this.from = FROM_HTML_PARAM;
            } else if (parameter.indexOf("--text=") >= 0) {
                this.from = FROM_TEXT_PARAM;
            }
        }

        // The clipboard is consulted only when the parameter named no source.
        if (this.from < 0) {
            Clipboard clipboard = view.getXMLClipboard().clipboard;

            if (ClipboardHelper.hasHTML(clipboard)) {
                this.from = FROM_HTML_CLIP;
            } else if (ClipboardHelper.hasString(clipboard)) {
                this.from = FROM_TEXT_CLIP;
            }
        }

        // ---

        if (this.from < 0) {
            return false;
        }

        // ---

        this.nearNode = getNearNode(view);

        return (this.nearNode != null);
    }

    // The selected node if any, otherwise the text node containing the
    // caret.
    private static Node getNearNode(DocumentView view)
    {
        Node nearNode = null;

        // A node selection wins over the caret; the result is null when there is no mark manager
        // or neither mark exists.
        MarkManager markManager = view.getMarkManager();
        if (markManager != null) {
            NodeMark selection = markManager.getSelected();

            if (selection != null) {
                nearNode = selection.getNode();
            } else {
                TextLocation caret = markManager.getDot();

                if (caret != null) {
                    nearNode = caret.getTextNode();
                }
            }
        }

        return nearNode;
    }

    /**
     * Assumes prepare returned true, since nearNode is dereferenced without a check. The stages
     * are: HTML from the parameter, configuration override, option parsing and template expansion,
     * conversion, whitespace normalization, image copying, building the paste parameter, and
     * finally the inner Paste command.
     */
    public CommandResult doExecute(
        DocumentView view, String parameter, int x, int y)
    {
        String[] errorReason = new String[1];
        String html = null;

        // FROM_HTML_PARAM is 0 and FROM_TEXT_PARAM is 1, so this branch covers exactly the two
        // parameter sources; for the clipboard sources html stays null and getPastable fetches it.
        if (this.from <= FROM_TEXT_PARAM) {
            // A one-element array lets getHTMLFromParam hand back the parameter with the option
            // and its text cut off.
            String[] parameterRef = new String[] {parameter};

            html = getHTMLFromParam(this.from, parameterRef,
                    view.getCommandEnv(), errorReason);
            if (html == null) {
                String reason = "cannot extract HTML from string found after " +
                    ((this.from == FROM_TEXT_PARAM) ? "--text=" : "--html=");

                if (errorReason[0] != null) {
                    reason += ":\n" + errorReason[0];
                }

                return view.commandResultFailed(
                    Msg.msg("unusableParameter", parameter, reason));
            }

            // Only the text before "--html=" or "--text=" continues into option parsing.
            parameter = parameterRef[0];
        }

        // ---

        URL[] baseURL = new URL[1];

        // When the document's configuration defines the pasteFromWord parameter property, its
        // value replaces whatever parameter remains; a base URL for the engine may also be filled
        // in.
        parameter = getParameter(view, parameter, baseURL);

        Node nearNode = this.nearNode;
        // From here on only the local copy is used.
        this.nearNode = null;

        // True when the near node has no parent element, which is the case for the root element
        // itself.
        boolean atRoot = (nearNode.getParentElement() == null);

        String[] engineArgs;

        // An IllegalArgumentException from parseParameter, or a ParseException or EvalException
        // from template expansion, is caught here and turned into an "unusableParameter" failure.
        try {
            parameter = parseParameter(parameter);
            engineArgs = evalEngineArgs(parameter, nearNode, atRoot);
        } catch (Exception e) {
            String reason = ThrowableUtil.reason(e);
            return view.commandResultFailed(
                Msg.msg("unusableParameter", parameter, reason));
        }

        // ---

        Document imported = getPastable(view, this.from, html,
            engineArgs, baseURL[0], errorReason);
        // getPastable has already put the reason in errorReason[0], and in the interactive case
        // has shown it in an alert.
        if (imported == null) {
            return view.commandResultFailed(errorReason[0]);
        }

        // ---

        Object p = view.getDocument().getProperty(
            Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY);

        if (p != null) {
            imported.putProperty(Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY, p);
        }

        // Whitespace is normalized before images are collected and before serialization, so the
        // pasted text reflects the normalized tree.
        view.getElementEditor().getSpaceNormalizer().processSpace(imported);

        // False means the user canceled the folder choice, a destination URL could not be built,
        // or the copy reported an error, which copyImages has already shown.
        if (!copyImages(view, imported)) {
            return CommandResult.FAILED;
        }

        // ---

        String pastable = toPasteParameter(view, atRoot,
            imported.getRootElement());
        // Runs only for a paste below the root, because it may change the selection.
        if (!atRoot) {
            pastable = adjustPasteParameter(view, pastable);
        }

        // ---

        if (!this.pasteCmd.prepare(view, pastable, x, y)) {
            copyPastable(view, pastable);
            return view.commandResultFailed(Msg.msg("cannotPasteImportedHTML"));
        }

        this.pasteCmd.doExecute(view, pastable, x, y);
        return CommandResult.DONE;
    }

    // ---

    private static final int FROM_HTML_PARAM = 0;
    /**
     * Order matters: values up to FROM_TEXT_PARAM mean the text is embedded in the parameter, and
     * the higher values mean it is read from the clipboard.
     */
    private static final int FROM_TEXT_PARAM = 1;
    private static final int FROM_HTML_CLIP  = 2;
    private static final int FROM_TEXT_CLIP  = 3;

    /**
     * Splits the parameter at the option. For example, "[after div] --text=*hi*" yields "*hi*",
     * which is converted from Markdown, and parameterRef[0] becomes "[after div]". HTML text goes
     * through wrappedMarkdownToHTML: a non-null result replaces it, a null result with a reason
     * fails, and a null result without a reason keeps the original. Empty text after the option
     * gives null with a "noMarkdown" or "noHTML" reason, although parameterRef is still shortened.
     */
    private static String getHTMLFromParam(int from, String[] parameterRef,
        CommandEnv commandEnv, String[] errorReason)
    {
        String option = (from == FROM_TEXT_PARAM) ? "--text=" : "--html=";

        String parameter = parameterRef[0];
        String html = null;
        errorReason[0] = null;

        int index = parameter.indexOf(option);
        if (index >= 0) {
            // Everything after the option up to the end of the string is taken as the content, so
            // the option must come after any bracketed options.
            html = parameter.substring(index+option.length()).trim();
            if (html.length() == 0) {
                html = null;
                errorReason[0] = Msg.msg(
                    (from == FROM_TEXT_PARAM) ?  "noMarkdown" : "noHTML");
            }

            parameterRef[0] = parameter.substring(0, index).trim();

            if (html != null) {
                if (from == FROM_TEXT_PARAM) {
                    html = MarkdownSupport.markdownToHTML(html, commandEnv,
                            errorReason);
                } else {
                    String s = MarkdownSupport.wrappedMarkdownToHTML(html,
                            commandEnv, errorReason);
                    if (s != null) {
                        html = s;
                    } else if (errorReason[0] != null) {
                        html = null;
                    }
                }
            }
        }

        return html;
    }

    /**
     * Builds the property name from the document's configuration name, for example
     * "cfg.pasteFromWord.parameter", and replaces the parameter with a non-blank value of that
     * property. "cfg.pasteFromWord.parameter.base" supplies the base URL. A malformed base URL is
     * ignored, so baseURL[0] stays unset and the engine gets null.
     */
    private static String getParameter(DocumentView view,
        String parameter, URL[] baseURL)
    {
        Document doc = view.getDocument();

        if (doc != null) {
            String configurationName = (String) doc.getProperty(
                Constants.CONFIGURATION_NAME_PROPERTY);

            if (configurationName != null) {
                CommandEnv commandEnv = view.getCommandEnv();

                String name = configurationName + ".pasteFromWord.parameter";
                String s = commandEnv.getSystemProperty(name);

                String p;

                if (s != null && (p = s.trim()).length() > 0) {
                    parameter = p;
                }

                // The base property name extends the parameter property name, so both belong to
                // the same configuration.
                name = name + ".base";
                s = commandEnv.getSystemProperty(name);

                URL u;

                if (s != null && (p = s.trim()).length() > 0) {
                    try {
                        u = URLUtil.createURL(p);
                        baseURL[0] = u;
                    } catch (MalformedURLException e) {
                        // nop
                    }
                }
            }
        }

        return parameter;
    }

    // ---

    private String parseParameter(String parameter)
        throws IllegalArgumentException
    {
        // Reads the leading bracketed options, each of which may be preceded by whitespace, and
        // returns the text after the last ']' without trimming. For example, "[after p] -x" puts p
        // in afterList and returns " -x". Parsing stops at the first non-bracket text or an
        // unclosed '['. Both lists are cleared first, so options from an earlier run do not carry
        // over.
        this.afterList.clear();
        this.prefixMap.clear();

        // ---

        if (parameter != null) {
            // $self.pasteFromWord()
            // $self.pasteFromWord("")
            // $self.pasteFromWord("[xmlns.lll=NS1] ...")
            // $self.pasteFromWord("[xmlns.lll=NS1][xmlns.lll=NS2] ...")
            // $self.pasteFromWord("[xmlns.lll=NS1][xmlns.lll=NS1] ...")
            // $self.pasteFromWord("[xmlns.lll=NS1][xmlns.mmm=NS1] ...")
            // $self.pasteFromWord("[xmlns.lll=NS1][xmlns.lll=NS2][xmlns.mmm=NS2] ...")

            int cursor = 0; // 0-based index

            while (true) {
                int start = pfwOptionStart(parameter, cursor);
                if (start < 0) {
                    break;
                }

                // The closing bracket is the first ']' after the '[', so an option's text cannot
                // itself contain ']'.
                int end = parameter.indexOf(']', start+1); // 0-based
                if (end < 0) {
                    break;
                }

                cursor = end+1;

                String option = parameter.substring(start+1, end);

                // The text after the keyword "after" is split by StringUtil.split, and each piece
                // is parsed as a name right away, so an "[xmlns...]" option must come before any
                // "after" name that uses its prefix.
                if (option.startsWith("after")) {
                    for (String text : StringUtil.split(option.substring(5))) {
                        Name elem = Name.parse(text, true, this.prefixMap);
                        if (elem != null) {
                            this.afterList.add(elem);
                        } else {
                            throw new IllegalArgumentException(
                                Msg.msg("notAName", text));
                        }
                    }
                } else if (option.startsWith("xmlns")) {
                    // The whole option text, keyword included, is passed to the prefix helper.
                    this.prefixMap.add(option);
                } else {
                    throw new IllegalArgumentException(
                        Msg.msg("unknownOption", option));
                }
            }

            // cursor is still 0 when no option was consumed, and the parameter is then returned
            // unchanged.
            if (cursor > 0) {
                parameter = parameter.substring(cursor);
            }
        }

        return parameter;
    }

    /**
     * Skips whitespace from startCursor and returns the index of the first non-whitespace
     * character only if it is '['; otherwise, or when only whitespace remains, it returns -1.
     */
    private static int pfwOptionStart(String s, int startCursor)
    {
        int start = -1;

        int len = s.length();
        for (int i = startCursor; i < len; ++i) {
            char c = s.charAt(i);
            if (!Character.isWhitespace(c)) {
                if (c == '[') {
                    start = i;
                }
                break;
            }
        }

        return start;
    }

    /**
     * A null parameter gives an empty argument array. Template expansion runs only when the string
     * contains '{'; it then uses the near node as context, prefixMap for prefixes, and the
     * pasting-root variable bound to atRoot. The result is split into arguments with
     * StringUtil.splitArguments.
     */
    private String[] evalEngineArgs(String stuff, Node nearNode,
        boolean atRoot)
        throws ParseException, EvalException
    {
        String[] engineArgs;

        if (stuff == null) {
            engineArgs = StringUtil.EMPTY_LIST;
        } else {
            if (stuff.indexOf('{') >= 0) {
                ExprContextImpl exprContext = new ExprContextImpl();

                exprContext.setGlobalVariable(PASTING_ROOT_VAR,
                    new BooleanVariant(atRoot));

                stuff = Templates.expand(stuff, this.prefixMap, nearNode,
                            exprContext);
            }

            engineArgs = StringUtil.splitArguments(stuff);
        }

        return engineArgs;
    }

    /**
     * Variable name without a namespace, so templates can refer to it without a prefix.
     */
    private static final Name PASTING_ROOT_VAR =
        Name.get(Namespace.NONE, "pasting-root");

    // ---

    private static final long EPOCH;

    static {
        // A fixed instant in the local time zone; clear() zeroes every other field, including
        // milliseconds, so the value depends only on the time zone. createFileTransfer subtracts
        // it from the current time, which keeps the base-36 file suffixes short.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2013, 5, 1, 0, 0, 0); // 2013-06-01 00:00:00
        EPOCH = cal.getTimeInMillis();
    }

    /**
     * XHTML p element; code compares names with it by reference.
     */
    private static final Name P_ELEM = Name.get(Namespace.XHTML, "p");

    // ---

    private static final class Transfer
    {
        /**
         * One source image together with every node (attribute or element) that references it;
         * createFileTransfer fills in dstPath and dstURL, and applyTransfers writes dstPath back
         * into each node.
         */
        public final URL srcURL;
        public XNode[] nodes;

        public String dstPath;
        public URL dstURL;

        public Transfer(URL srcURL, XNode node)
        {
            this.srcURL = srcURL;
            this.nodes = new XNode[] {node};
        }

        public void addNode(XNode node)
        {
            this.nodes = ArrayUtil.append(this.nodes, node);
        }
    }

    /**
     * Returns true when there is nothing to do: no dialog parent, no resource selectors on the
     * document, or no "file:/" references in the imported tree. Otherwise it infers a default
     * folder, lets the user confirm it, copies the files with FileTransfer, and only after a
     * successful copy rewrites the references.
     */
    private static boolean copyImages(DocumentView view, Document imported)
    {
        Component owner = view.getDialogParent();
        if (owner == null) {
            return true;
        }

        // ---

        Document doc = view.getDocument();

        ResourceSelector[] rss = (ResourceSelector[])
            doc.getProperty(Constants.DOCUMENT_RESOURCES_PROPERTY);
        if (rss == null) {
            return true;
        }

        // ---

        HashMap<URL, Transfer> transfers = new HashMap<URL, Transfer>();
        collectImages(imported, rss, transfers);

        if (transfers.size() == 0) {
            return true;
        }

        // ---

        String ipath = imageFolderPath(doc, rss);
        URL docURL = doc.getSourceURL();

        ipath = chooseImageFolderPath(view, ipath, docURL);
        if (ipath == null) {
            return false;
        }

        // The chooser's result is either "." or a path ending in '/', so createFileTransfer can
        // append a file name directly.
        assert (".".equals(ipath) || ipath.endsWith("/"));

        // ---

        FileTransfer xfer = createFileTransfer(transfers, ipath, docURL);
        if (xfer == null) {
            return false;
        }

        String taskLabel = Msg.msg("pasteFromWordLabel");

        AppBase app = AppBase.getApp(view.getCommandEnv());
        if (app != null) {
            taskLabel = app.getAppLogName(taskLabel);
        }

        // A non-null result is an error message, which is shown to the user, and no references are
        // changed.
        String error = xfer.execute(owner, 1000, taskLabel);
        if (error != null) {
            Alert.showError(owner, error);
            return false;
        }

        // ---

        applyTransfers(transfers, imported);
        return true;
    }

    /**
     * Applies each selector to the imported document and reads an attribute's value or an
     * element's text, trimmed. Only values that start with "file:/" and parse as a URL are kept.
     * They are grouped by URL, so two img references to the same file give one Transfer with two
     * nodes and one copy.
     */
    private static void collectImages(Document document,
        ResourceSelector[] rss, Map<URL, Transfer> transfers)
    {
        for (ResourceSelector rs : rss) {
            XNode[] nodes = rs.selectResource(document);

            for (XNode node : nodes) {
                XNode rootNode = null;
                URL baseURL = null;
                String s = null;
                URL u;

                if (node instanceof Attribute) {
                    s = ((Attribute) node).value;
                } else if (node instanceof Element) {
                    s = ((Element) node).getText();
                }

                if (s != null && (s = s.trim()).startsWith("file:/")) {
                    u = null;
                    try {
                        u = URLUtil.createURL(s);
                    } catch (MalformedURLException e) {
                        u = null;
                    }

                    if (u != null) {
                        Transfer xfer = transfers.get(u);
                        if (xfer == null) {
                            xfer = new Transfer(u, node);
                            transfers.put(u, xfer);
                        } else {
                            xfer.addNode(node);
                        }
                    }
                }
            }
        }
    }

    /**
     * Infers the image folder from references already in the target document. The first value that
     * is not empty, "???" or a "#" fragment, that XMLCatalogs.resolveURI rejects, and that
     * resolves against its base URL is used. Its raw parent path is returned. The result falls
     * back to "." when no reference qualifies.
     */
    private static String imageFolderPath(Document doc, ResourceSelector[] rss)
    {
        URL docURL = doc.getSourceURL();

        for (ResourceSelector rs : rss) {
            XNode[] nodes = rs.selectResource(doc);

            for (XNode node : nodes) {
                XNode rootNode = null;
                URL baseURL = null;
                String s = null;

                if (node instanceof Attribute) {
                    Attribute attr = (Attribute) node;
                    s = attr.value;
                    // An attribute's base is its element's base URL, or the document's URL when
                    // that is null.
                    baseURL = attr.element.getBaseURL();
                    if (baseURL == null) {
                        baseURL = docURL;
                    }
                } else if (node instanceof Element) {
                    Element elem = (Element) node;
                    s = elem.getText();
                    baseURL = elem.getBaseURL();
                    if (baseURL == null) {
                        baseURL = docURL;
                    }
                }

                if (s != null) {
                    s = s.trim();
                    if (s.length() == 0 || s.equals("???")) {
                        s = null;
                    }
                }

                if (s != null && !s.startsWith("#")) {
                    // Only a string which cannot be resolved as a URI
                    // but can be resolved against the base URL gives
                    // the image folder.

                    boolean maybeFile = true;

                    try {
                        // Does STRING look like or map to a URI?
                        XMLCatalogs.resolveURI(s, null);
                        // A value that resolves as a URI is skipped, since it cannot name a path
                        // relative to the document.
                        maybeFile = false;
                    } catch (MalformedURLException e) {
                    }

                    if (maybeFile) {
                        try {
                            // Does STRING look like a relative URL?
                            URLUtil.createURL(baseURL, s);
                        } catch (MalformedURLException e) {
                            maybeFile = false;
                        }
                    }

                    if (maybeFile) {
                        String parent = URIComponent.getRawParentPath(s, true);
                        if (parent != null) {
                            return parent;
                        }
                    }
                }
            }
        }

        return ".";
    }

    /**
     * Passes the inferred folder to ImageFolderChooser as its starting value; a null result makes
     * copyImages stop and fail the command.
     */
    private static String chooseImageFolderPath(
        DocumentView view, String ipath, URL docURL)
    {
        Component owner = view.getDialogParent();

        ImageFolderChooser chooser = new ImageFolderChooser(owner);
        ipath = chooser.chooseFolder(ipath, docURL);

        return ipath;
    }

    /**
     * Each destination name is the source base name plus "_" plus the base-36 milliseconds elapsed
     * since EPOCH, plus the lowercased extension. For example, "Image1.PNG" 1,000,000 ms after
     * EPOCH becomes "Image1_lfls.png" of type image/png, and with ipath "media/" it becomes
     * "media/Image1_lfls.png", resolved against the document URL. All files in one call share the
     * same suffix.
     */
    private static FileTransfer createFileTransfer(
        Map<URL, Transfer> transfers, String ipath, URL docURL)
    {
        long time = System.currentTimeMillis();
        time -= EPOCH;

        String suffix = "_" + Long.toString(time, 36);

        int n = transfers.size();
        String[] types = new String[n];
        // Sources and destinations are interleaved as [src0, dst0, src1, dst1, ...], and types is
        // indexed by pair; both are filled in the same pass over the map, so they stay aligned
        // whatever order the HashMap uses.
        URL[] srcDst = new URL[n+n];
        n = 0;
        int sdi = 0;

        for (Transfer xfer : transfers.values()) {
            // --------------------------------------------------
            // Compute the URL of the new image resource relative
            // to the document URL.
            // --------------------------------------------------

            URL srcURL = xfer.srcURL;
            String filename = URLUtil.getRawBaseName(srcURL);
            String extension = URIComponent.getRawExtension(filename);

            if (extension != null) {
                filename = URIComponent.setRawExtension(filename, null);
            }

            filename = filename + suffix;

            String type;

            if (extension != null) {
                extension = extension.toLowerCase();

                filename += "." + extension;
                type = contentType(extension);
            } else {
                type = "application/octet-stream";
            }

            String path;

            if (".".equals(ipath)) {
                path = filename;
            } else {
                path = ipath + filename;
            }

            URL dstURL = null;

            try {
                dstURL = URLUtil.createURL(docURL, path);
            } catch (MalformedURLException e) {
                // One destination that cannot be built abandons the whole transfer.
                return null;
            }

            xfer.dstPath = path;
            xfer.dstURL = dstURL;

            srcDst[sdi++] = srcURL;
            srcDst[sdi++] = dstURL;
            types[n++] = type;
        }

        return new FileTransfer(srcDst, types, 0, FileTransfer.Label.COPY);
    }

    /**
     * Maps a lowercased extension to a MIME type, for example "jpeg" or "jpg" to image/jpeg; an
     * unknown extension gives application/octet-stream.
     */
    private static String contentType(String extension)
    {
        String s = null;

        if ("gif".equals(extension)) {
            s = "image/gif";

        } else if ("jpg".equals(extension) ||
                "jpeg".equals(extension)) {
            s = "image/jpeg";

        } else if ("png".equals(extension)) {
            s = "image/png";

        } else if ("wmf".equals(extension)) {
            s = "image/x-wmf";

        } else if ("emf".equals(extension)) {
            s = "image/x-emf";

        } else if ("tiff".equals(extension) ||
                "tif".equals(extension)) {
            s = "image/tiff";

        } else if ("bmp".equals(extension)) {
            s = "image/x-ms-bmp";

        } else if ("ico".equals(extension)) {
            s = "image/x-icon";

        } else if ("webp".equals(extension)) {
            s = "image/webp";

        } else {
            s = "application/octet-stream";
        }

        return s;
    }

    /**
     * Writes the relative dstPath, not the absolute dstURL, into every referencing node: through
     * putAttribute on the owning element for an attribute, and otherwise as the element's text.
     */
    private static void applyTransfers(Map<URL, Transfer> transfers,
        Document imported)
    {
        for (Transfer xfer : transfers.values()) {
            String path = xfer.dstPath;

            for (XNode node : xfer.nodes) {
                if (node instanceof Attribute) {
                    Attribute attr = (Attribute) node;
                    attr.element.putAttribute(attr.name, path);
                } else {
                    ((Element) node).setText(path);
                }
            }
        }
    }

    // ---

    private static String toPasteParameter(
        DocumentView view, boolean atRoot, Element root)
    {
        // The HTML name is compared by reference; an html root takes the XHTML path, and any other
        // root takes the generic XML path driven by processing-instruction markers.
        String parameter;

        if (root.getName() == Name.HTML) {
            parameter = toPasteXHTMLParameter(view, atRoot, root);
        } else {
            parameter = toPasteXMLParameter(view, atRoot, root);
        }

        return parameter;
    }

    // atRoot must be true if nearNode is the document's root element.
    private static String toPasteXHTMLParameter(
        DocumentView view, boolean atRoot, Element html)
    {
        // At the root it emits "to" plus the whole html element, with inline-wrapper classes
        // removed. Below the root, the child element at index 1 is treated as the body; if it is
        // missing, the whole html is serialized with no mode word. A body whose only child is a p
        // marked "role-inline-wrapper" gives "toOrInto" plus that p's children. Otherwise the
        // body's children give "toOrInto" when every child element is inline, and "toOrAdd" after
        // unmarking when any child is not.
        StringBuilder parameter = new StringBuilder();
        Node[] nodes = null;

        if (atRoot) {
            unmarkInlineWrapper(html);
            parameter.append("to ");
            nodes = new Node[] {html};
        } else {
            Element optBody = html.getChildElement(1);
            boolean hasInlines = true;

            if (optBody == null) {
                nodes = new Node[] {html};
            } else {
                if (optBody.getChildCount() == 1) {
                    Node node = optBody.getFirstChild();

                    if (node.getType() == Node.Type.ELEMENT) {
                        Element elem = (Element) node;

                        if (elem.getName() == P_ELEM && isInlineWrapper(elem)) {
                            parameter.append("toOrInto ");
                            nodes = elem.getChildren();
                        }
                    }
                }

                if (nodes == null) {
                    nodes = optBody.getChildren();
                    hasInlines = containsInlines(optBody);

                    if (hasInlines) {
                        parameter.append("toOrInto ");
                    } else {
                        unmarkInlineWrapper(html);
                        parameter.append("toOrAdd ");
                    }
                }

                // The chosen nodes are about to leave their parent, so the language they inherit
                // is copied onto them first.
                fixupLang(nodes);
            }
        }

        String s = formatNodes(view, nodes);
        parameter.append(s);

        return parameter.toString();
    }

    /**
     * Recursively removes the class attribute from p elements marked as inline wrappers; it does
     * not descend into any p element.
     */
    private static void unmarkInlineWrapper(Element node)
    {
        if (node.getName() == P_ELEM) {
            if (isInlineWrapper(node)) {
                node.removeAttribute(Name.CLASS);
            }
        } else {
            for (Node i = node.getFirstChild(); i != null; i = i.getNextSibling()) {
                if (i.getType() == Node.Type.ELEMENT) {
                    unmarkInlineWrapper((Element) i);
                }
            }
        }
    }

    /**
     * Requires the class attribute to equal "role-inline-wrapper" exactly; a class list with more
     * tokens does not count.
     */
    private static boolean isInlineWrapper(Element p)
    {
        boolean isInlineWrapper;

        String className = p.getAttribute(Name.CLASS);
        if (className != null) {
            isInlineWrapper = "role-inline-wrapper".equals(className);
        } else {
            isInlineWrapper = false;
        }

        return isInlineWrapper;
    }

    /**
     * Only element children are tested through HTMLElements.isInline; text and other nodes are
     * ignored, so a body with no element children counts as inline.
     */
    private static boolean containsInlines(Element parent)
    {
        boolean containsInlines = true;

        for (Node i = parent.getFirstChild(); i != null; i = i.getNextSibling())
        {
            if (i.getType() == Node.Type.ELEMENT) {
                if (!isInline((Element) i)) {
                    containsInlines = false;
                    break;
                }
            }
        }

        return containsInlines;
    }

    private static boolean isInline(Element elem)
    {
        return HTMLElements.isInline(elem.getName());
    }

    /**
     * Serializes with the target document's prefix preferences, so the pasted markup uses the
     * prefixes that document prefers.
     */
    private static String formatNodes(DocumentView view, Node[] nodes)
    {
        Document doc = view.getDocument();

        PrefixEntry[] prefixes = doc.getPrefixPreferences(true);

        return ClipboardFormat.format(nodes, nodes.length,
                prefixes, false);
    }

    // atRoot must be true if nearNode is the document's root element.
    private static String toPasteXMLParameter(
        DocumentView view, boolean atRoot, Element root)
    {
        // The engine marks the body between "pfw-begin-body" and "pfw-end-body" processing
        // instructions. A single collected element whose first child is a "pfw-inline-wrapper"
        // instruction gives "toOrInto" plus its children, with the marker removed. Any other
        // content gives "toOrAdd" plus all the collected nodes. When nothing is collected, or at
        // the root, it emits "to" plus the whole root.
        StringBuilder parameter = new StringBuilder();
        Node[] nodes = null;

        if (!atRoot) {
            ArrayList<Node> body = new ArrayList<Node>();

            // A malformed marker throws from collectBodyContent; the exception is ignored, and
            // whatever was collected before it is used.
            try {
                collectBodyContent(root, body);
            } catch (RuntimeException e) {
                // nop
            }

            int n = body.size();

            if (n > 0) {
                if (n == 1 && body.get(0).getType() == Node.Type.ELEMENT) {
                    Element inlineWrapper = (Element) body.get(0);
                    Node node = inlineWrapper.getFirstChild();
                    if (node != null &&
                            node.getType() == Node.Type.PROCESSING_INSTRUCTION)
                    {
                        ProcessingInstruction pi = (ProcessingInstruction) node;
                        if ("pfw-inline-wrapper".equals(pi.getTarget())) {
                            parameter.append("toOrInto ");
                            inlineWrapper.removeChild(node);
                            nodes = inlineWrapper.getChildren();
                        }
                    }
                }

                if (nodes == null) {
                    parameter.append("toOrAdd ");
                    nodes = new Node[n];
                    body.toArray(nodes);
                }
            }

            fixupLang(nodes);
        }

        if (nodes == null) {
            // Includes case where NEARNODE is root element
            atRoot = true;
        }

        // All remaining "pfw-" instructions are stripped only after the nodes were chosen, because
        // choosing them depends on those markers.
        removePIs(root);

        if (atRoot) {
            parameter.append("to ");
            nodes = new Node[] {root};
        }

        String s = formatNodes(view, nodes);
        parameter.append(s);

        return parameter.toString();
    }

    /**
     * Walks the tree depth-first. Each sibling is read before its node is handled, because
     * doCollectBodyContent advances past the body. After a body is collected, the walk resumes at
     * the end marker, which the switch then ignores. A second begin marker after content was
     * collected, or a missing end marker, throws a RuntimeException.
     */
    private static void collectBodyContent(Element root, List<Node> body)
        throws RuntimeException
    {
        for (Node node = root.getFirstChild(); node != null; ) {
            Node next = node.getNextSibling();

            switch (node.getType()) {
              case PROCESSING_INSTRUCTION:
                {
                    ProcessingInstruction pi = (ProcessingInstruction) node;
                    String target = pi.getTarget();

                    if ("pfw-begin-body".equals(target)) {
                        if (body.size() > 0) {
                            throw new RuntimeException(
                                "several <?pfw-begin-body?>");
                        }

                        next = doCollectBodyContent(next, body);
                        if (next == null) {
                            throw new RuntimeException(
                                "missing <?pfw-end-body?>");
                        }
                    }
                }
                break;
              case ELEMENT:
                collectBodyContent((Element) node, body);
                break;
              default:
                break;
            }

            node = next;
        }
    }

    /**
     * Adds the siblings that follow the begin marker until the "pfw-end-body" instruction, and
     * returns that instruction, or null when the siblings run out; the end marker must therefore
     * be a sibling of the begin marker.
     */
    private static Node doCollectBodyContent(Node node, List<Node> body)
    {
        while (node != null) {
            if (node.getType() == Node.Type.PROCESSING_INSTRUCTION) {
                ProcessingInstruction pi = (ProcessingInstruction) node;
                String target = pi.getTarget();

                if ("pfw-end-body".equals(target)) {
                    break;
                }
            }

            body.add(node);
            node = node.getNextSibling();
        }

        return node;
    }

    /**
     * Gives each top-level element an explicit language attribute, using the same attribute name
     * as the parent: its own normalized value, or the parent's inherited one. For example, a body
     * with lang="fr" and a p without lang gives p lang="fr". After the paste, simplifyLang removes
     * it again when the target already implies it.
     */
    private static void fixupLang(Node[] nodes)
    {
        if (nodes == null || nodes.length == 0) {
            return;
        }

        Element parent = nodes[0].getParentElement();
        if (parent == null) {
            return;
        }

        // ---

        Name[] nameRef = new Name[1];

        String parentLang = lookupLangAttr(parent, nameRef);

        if (parentLang == null || parentLang.length() == 0) {
            return;
        }

        // ---

        for (int i = 0; i < nodes.length; ++i) {
            Node node = nodes[i];

            if (node.getType() == Node.Type.ELEMENT) {
                Element element = (Element) node;

                String elemLang = getLangAttr(element, nameRef[0]);

                if (elemLang == null) {
                    elemLang = parentLang;
                }

                element.putAttribute(nameRef[0], elemLang);
            }
        }
    }

    /**
     * Recursively removes every processing instruction whose target starts with "pfw-"; the next
     * sibling is read before removal, so iteration continues past the removed node.
     */
    private static void removePIs(Element root)
    {
        for (Node node = root.getFirstChild(); node != null; ) {
            Node next = node.getNextSibling();

            switch (node.getType()) {
              case PROCESSING_INSTRUCTION:
                {
                    ProcessingInstruction pi = (ProcessingInstruction) node;
                    String target = pi.getTarget();

                    if (target.startsWith("pfw-")) {
                        root.removeChild(node);
                    }
                }
                break;
              case ELEMENT:
                removePIs((Element) node);
                break;
              default:
                break;
            }

            node = next;
        }
    }

    /**
     * Applies only to a "toOrAdd" parameter when "[after ...]" names were given and there is no
     * node selection, no mark, and a caret. Starting at the caret's element, the first
     * ancestor-or-self in afterList is selected, and "toOrAdd <p/>" becomes "add <p/>", since
     * substring(7) keeps the leading space. When no ancestor matches, the parameter is unchanged.
     */
    private String adjustPasteParameter(DocumentView view, String parameter)
        throws IllegalArgumentException
    {
        if (parameter != null && parameter.startsWith("toOrAdd") &&
                this.afterList.size() > 0)
        {
            MarkManager markManager = view.getMarkManager();

            if (markManager.getSelected() != null || markManager.getMark() != null) {
                // Not our business
                return parameter;
            }

            TextLocation caret = markManager.getDot();
            if (caret == null) {
                return parameter;
            }

            Element e = caret.getTextNode().getParentElement();

            while (e != null) {
                // contains compares names by reference (==), not with equals.
                if (contains(this.afterList, e.getName())) {
                    // model of interest
                    view.selectNode(e);
                    return "add" + parameter.substring(7);
                }

                e = e.getParentElement();
            }
        }

        return parameter;
    }

    private static boolean contains(List<Name> list, Name name)
    {
        for (Name n : list) {
            if (n == name) {
                return true;
            }
        }

        return false;
    }

    /**
     * Drops the mode word up to the first space, so "toOrAdd <p/>" puts "<p/>" on the view's XML
     * clipboard, and then notifies the context listeners.
     */
    private static void copyPastable(DocumentView view, String parameter)
    {
        int start = parameter.indexOf(' ');
        if (start >= 0) {
            parameter = parameter.substring(start+1).trim();
        }

        view.getXMLClipboard().set(parameter);
        view.notifyContextChangeListeners();
    }

    // ---

    // Converts the HTML into a document; on failure, error is set.
    private static final class ImportHTMLThread
        extends StoppableThread
    {
        /**
         * The fields are set before the thread runs; document and error are read after it ends.
         * getPastable calls run directly when there is no dialog parent, and start otherwise.
         * Engine decides its mode from the HTML itself. Any Exception becomes an "importHTMLError"
         * message with the joined arguments and the reason, and document then stays null.
         */
        public final String html;
        public final String[] engineArgs;
        public final URL baseURL;
        public final ProgressMonitor monitor;
        public Document document;
        public String error;

        public ImportHTMLThread(String html, String[] engineArgs,
            URL baseURL, ProgressMonitor monitor)
        {
            super("PasteFromWord.ImportHTMLThread");

            this.html = html;
            this.engineArgs = engineArgs;
            this.baseURL = baseURL;
            this.monitor = monitor;
        }

        public void run()
        {
            try {
                boolean microsoft = Engine.isHTMLFromMSWord(this.html);

                Engine engine = new Engine(microsoft);
                engine.configure(this.engineArgs, this.baseURL);
                this.document = engine.process(this.html, null, null,
                                    this.monitor);
            } catch (Exception e) {
                String params = StringUtil.joinArguments(this.engineArgs);
                String reason = ThrowableUtil.reason(e);

                this.error = Msg.msg("importHTMLError", params, reason);
            }
        }
    }

    /**
     * Progress callback for the engine thread. The dialog is created later on the calling side and
     * published through monitorDialogRef; until it appears, messages are only buffered and logged.
     * stepCount, step and message return false once the dialog reports a cancellation.
     */
    private static final class ImportHTMLMonitor
        implements ProgressMonitor
    {
        /**
         * Name of the log that start clears and message writes to.
         */
        public final String pfwLogName;
        public final AtomicReference<ThreadMonitorDialog> monitorDialogRef;

        /**
         * Cached once the reference yields a dialog, so later calls skip the atomic read.
         */
        private ThreadMonitorDialog threadMonitorDialog;
        private int stepCount;
        private int step;
        /**
         * Flat list in which each message is followed by its type, as [m0, t0, m1, t1, ...], so
         * pairs are read at even indexes.
         */
        private ArrayList<Object> messages;
        private boolean slowdown;

        public ImportHTMLMonitor(
            String pfwLogName,
            AtomicReference<ThreadMonitorDialog> monitorDialogRef)
        {
            this.pfwLogName = pfwLogName;
            this.monitorDialogRef = monitorDialogRef;
            this.messages = new ArrayList<Object>();
        }

        /**
         * Clears the log before a run, so it holds only this conversion's messages.
         */
        public void start()
        {
            Log.getLog(this.pfwLogName).clear();
        }

        public boolean stepCount(int count)
        {
            this.stepCount = count;

            boolean proceed = true;

            ThreadMonitorDialog tmdialog = getThreadMonitorDialog();
            if (tmdialog != null) {
                if (tmdialog.isCanceled()) {
                    proceed = false;
                }
            }

            return proceed;
        }

        /**
         * Returns null until monitorDialogRef has been set, and the cached dialog after that.
         */
        private ThreadMonitorDialog getThreadMonitorDialog()
        {
            if (this.threadMonitorDialog == null) {
                this.threadMonitorDialog = this.monitorDialogRef.get();
            }

            return this.threadMonitorDialog;
        }

        public boolean step(int index)
        {
            this.step = index;

            if (this.slowdown) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    // Ignored
                }
            }

            boolean proceed = true;

            ThreadMonitorDialog tmdialog = getThreadMonitorDialog();
            if (tmdialog != null) {
                // Progress is shown only once a positive step count is known, which avoids
                // dividing by zero in the dialog.
                if (this.stepCount > 0) {
                    tmdialog.setProgress(this.step, this.stepCount);
                }

                if (tmdialog.isCanceled()) {
                    proceed = false;
                }
            }

            return proceed;
        }

        public boolean message(String message, Console.MessageType type)
        {
            this.messages.add(message);
            this.messages.add(type);

            Log.Level level = ThreadMonitorDialog.toLogLevel(type);

            // Messages are logged whether or not a dialog exists yet.
            if (this.pfwLogName != null) {
                Log.getLog(pfwLogName).log(level, message);
            }

            // ---

            if (this.slowdown) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    // Ignored
                }
            }

            boolean proceed = true;

            // Must be tested before the dialog is fetched: the first time
            // the dialog is available, all pending messages are shown.
            boolean first = (this.threadMonitorDialog == null);
            ThreadMonitorDialog tmdialog = getThreadMonitorDialog();

            if (tmdialog != null) {
                if (first) {
                    // The replay includes the current message, which was added to the buffer
                    // above, so it is not appended a second time.
                    int n = messages.size();

                    if (n > 0) {
                        tmdialog.setMessage((String) messages.get(0),
                            ThreadMonitorDialog.toLogLevel(
                                (Console.MessageType) messages.get(1)));
                        for (int i = 2; i < n; i += 2) {
                            tmdialog.appendMessage((String) messages.get(i),
                                ThreadMonitorDialog.toLogLevel(
                                    (Console.MessageType) messages.get(i+1)));
                        }
                    }
                } else {
                    tmdialog.appendMessage(message, level);
                }

                if (tmdialog.isCanceled()) {
                    proceed = false;
                }
            }

            return proceed;
        }

        public void stop()
        {}
    }

    /**
     * On error, logs it at ERROR level, shows it in an alert and returns null; otherwise returns
     * the engine's document.
     */
    private static Document getImported(ImportHTMLThread engineThread,
        String pfwLogName, Component owner, String[] errorRef)
    {
        errorRef[0] = engineThread.error;

        if (errorRef[0] != null) {
            Log.getLog(pfwLogName).log(Log.Level.ERROR, errorRef[0]);
            Alert.showError(owner, errorRef[0]);
            return null;
        }

        return engineThread.document;
    }

    /**
     * Clipboard sources are fetched here: HTML directly, or a plain string converted as Markdown.
     * Clipboard HTML also goes through wrappedMarkdownToHTML under the same rules as the parameter
     * path. Without a dialog parent, the conversion runs synchronously with a logging monitor and
     * shows no alert.
     */
    private static Document getPastable(DocumentView view, int from,
        String html, String[] engineArgs, URL baseURL, String[] errorRef)
    {
        errorRef[0] = null;

        if (html == null) {
            Clipboard clipboard = view.getXMLClipboard().clipboard;
            if (from == FROM_HTML_CLIP) {
                html = ClipboardHelper.getHTML(clipboard);
                if (html == null) {
                    errorRef[0] = Msg.msg("noHTML");
                    return null;
                }
            } else { // from == FROM_TEXT_CLIP
                String markdown = ClipboardHelper.getString(clipboard);
                html = MarkdownSupport.markdownToHTML(markdown,
                        view.getCommandEnv(), errorRef);
                if (html == null) {
                    return null;
                }
            }
        }

        if (from == FROM_HTML_CLIP) {
            String s = MarkdownSupport.wrappedMarkdownToHTML(html,
                view.getCommandEnv(), errorRef);
            if (s != null) {
                html = s;
            } else if (errorRef[0] != null) {
                return null;
            }
        }

        // ---

        String label = Msg.msg("pasteFromWordLabel");
        // The log name is the label, refined by AppBase when the command runs inside an
        // application.
        String pfwLogName = label;
        Component owner = view.getDialogParent();

        if (owner == null) {
            Log log = Log.getLog(pfwLogName);
            LoggingProgressMonitor monitor = new LoggingProgressMonitor(log, null);

            ImportHTMLThread engineThread = new ImportHTMLThread(html, engineArgs, baseURL, monitor);
            // run is called instead of start, so the conversion happens on the current thread.
            engineThread.run();

            errorRef[0] = engineThread.error;
            if (errorRef[0] != null) {
                log.log(Log.Level.ERROR, errorRef[0]);
                return null;
            }

            return engineThread.document;
        }

        // ---

        AppBase app = AppBase.getApp(view.getCommandEnv());
        if (app != null) {
            pfwLogName = app.getAppLogName(pfwLogName);
        }

        // ---

        AtomicReference<ThreadMonitorDialog> monitorDialogRef =
            new AtomicReference<ThreadMonitorDialog>();

        ImportHTMLMonitor monitor = new ImportHTMLMonitor(pfwLogName, monitorDialogRef);

        ImportHTMLThread engineThread = new ImportHTMLThread(html, engineArgs,
                                            baseURL, monitor);
        engineThread.start();

        try {
            // Conversions that end within 500 ms never show a dialog; an interruption just falls
            // through to the isAlive check.
            engineThread.join(500);
        } catch (InterruptedException ie) {
            // Ignored.
        }

        if (!engineThread.isAlive()) {
            return getImported(engineThread, pfwLogName, owner, errorRef);
        }

        // ---

        String waitMessage = label + ". " + Msg.msg("wait");

        // Created only when the engine thread is still running after the wait.
        ThreadMonitorDialog dialog = new ThreadMonitorDialog2(owner,
                label, waitMessage,
                10, 80, true);

        dialog.setCancelMaxDuration(10000); // 10 sec

        // Published only now, so the worker's monitor starts driving the dialog and replays the
        // messages buffered so far.
        monitorDialogRef.set(dialog);

        // A false result from attachThread is recorded as a user cancellation, which getImported
        // then reports as the error.
        if (!dialog.attachThread(engineThread)) {
            engineThread.error = Msg.msg("canceledByUser");
        }

        return getImported(engineThread, pfwLogName, owner, errorRef);
    }
}
