/*
 * Serves one web client's editing session over a web socket. Each public request method runs a
 * private do-method, catches any exception and replies once through sendResult with the request
 * id. State changes are pushed separately as named events through sendEvent, and both kinds of
 * message are dropped while no socket is set. One EditedDocument at a time is shown in a
 * WebDocumentView. Opening or creating a document first closes the current one, refusing when it
 * needs saving, then installs the new one with its style sheet and contextual commands, validates
 * it and sends the snapshot events. Resource and directory requests pass through the per-client
 * FileAccess permission checks.
 */
package com.obdelio.xmleditsrv.server;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;
import com.obdelio.guiutil.ClipboardHelper;
import com.obdelio.netutil.AuthenticatorList;
import com.obdelio.netutil.AuthenticatorModule;
import com.obdelio.netutil.NetDefaults;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.edit.Repeat;
import com.obdelio.xmledit.cmd.edit.Undo;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.control.SelectedState;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.nodepath.NodePathAttributes;
import com.obdelio.xmledit.stylesheet.StyleParser;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmleditapp.base.MIMETypes;
import com.obdelio.xmleditapp.base.SavedDocument;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.TemplateInfo;
import com.obdelio.xmleditapp.validatehook.Reason;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.Property;
import com.obdelio.xmleditapp.vdrive.PropertyList;
import com.obdelio.xmleditsrv.webview.DocumentMarksEvent;
import com.obdelio.xmleditsrv.webview.DocumentNodes;
import com.obdelio.xmleditsrv.webview.DocumentViewEvent;
import com.obdelio.xmleditsrv.webview.WebDocumentPane;
import com.obdelio.xmleditsrv.webview.WebDocumentView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.xml.sax.InputSource;

/**
 * Receives view and mark change callbacks from the WebDocumentView as its listener and turns them
 * into client events, except while sync() runs. Uses DEFAULT_CONTEXTUAL_COMMANDS, which is not
 * declared in this class.
 */
final class XMLEditorPeer 
    implements WebDocumentView.Listener, ClientSideConstants {

    /**
     * One slot of the contextual command list sent to the client. It holds the command name, an
     * optional parameter, the resolved command or null when the registry has no usable command of
     * that name, and whether that command reports a selected state.
     */
    private static final class ContextualCommand {
        public final String name;
        public final String parameter;
        /**
         * Null keeps the slot so that positions stay aligned with the name list sent in
         * documentOpened; commandStates then reports the slot as disabled.
         */
        public final CommandBase command;
        public final boolean hasSelectedState;
	    
        public ContextualCommand(String name, String parameter, 
                                 CommandBase command,
                                 boolean hasSelectedState) {
            this.name = name;
            this.parameter = parameter;
            this.command = command;
            this.hasSelectedState = hasSelectedState;
        }
    }

    private final XXEServer server;
    /**
     * Starts as the server's FileAccess and is replaced by the copy returned from
     * applyClientProperties. Every permission check and the root listing read this field, so the
     * replacement affects all later requests of this peer.
     */
    private FileAccess fileAccess;
    private final CommandEnv commandEnv;
    private final WebDocumentView docView;
    private XXEWebSocket webSocket;
    /**
     * Set by the first initClientProperties call. Later calls are answered FALSE and change
     * nothing.
     */
    private boolean hasClientProps;

    private EditedDocument editedDoc;
    /**
     * The clipboard node array last reported to the client. clipboardUpdate compares the current
     * array against it by identity and sends an update only when they differ.
     */
    private Node[] clipboardNodes;
    /**
     * Rebuilt for each installed document and set to null when a document is removed.
     * commandStates and contextualCommandArray walk it in the same order, so index i in both
     * messages refers to the same command.
     */
    private ContextualCommand[] contextualCommands;

    /**
     * Both template caches are filled on first use and then reused, so configurations reported by
     * the server after that first call are not seen by this peer.
     */
    private TemplateInfo.Entry[] allTemplateEntries;
    private JsonArray allDocumentTemplates;
    /**
     * templateSystemId is built once, and templateCounter is appended to it so each template read
     * from supplied content gets a distinct system id.
     */
    private String templateSystemId;
    private int templateCounter;

    // Set to true during sync() so that no documentViewChanged or
    // documentMarksChanged event is sent while syncing.
    private boolean syncing;

    /**
     * Values of executeCommand's numeric mode. Test only prepares the command, helper calls
     * doExecute, and normal calls execute.
     */
    private static final int EXECUTE_TEST = 0;
    private static final int EXECUTE_HELPER = 1;
    private static final int EXECUTE_NORMAL = 2;

    /**
     * Joins a command name and its parameter into one string, so pairs can be de-duplicated in a
     * set. newContextualCommands later splits each string at the first occurrence of this
     * character.
     */
    private static final char CMD_STRING_SEPAR = '\uf876';

    // Constructors
    // --------------------------------------------------------------------

    public XMLEditorPeer(XXEServer server, int serialNumber) {
        // The web socket is attached later through setWebSocket. Until then sendResult, sendEvent
        // and invokeLater do nothing, so events raised during construction are lost.
        this.server = server;
        fileAccess = server.getFileAccess();
        // The peer's command environment wraps the server's shared one. System properties,
        // preferences, the command registry and the navigation history used below are all read
        // through this wrapper.
        commandEnv = new PerClientCmdEnv(this, server.getCommandEnv());
        commandEnv.putProperty("com.obdelio.xmleditsrv.webview.WebViewFactory.xmlEditorSerialNumber", serialNumber);

        // The pane is only used to obtain its view. The view reports document and mark changes
        // back to this peer through the Listener methods.
        WebDocumentPane docPane = new WebDocumentPane(commandEnv);
        docView = docPane.getWebDocumentView();
        docView.setListener(this);
        docView.setShowingSelectionData("showing");
    }

    // Accessors
    // --------------------------------------------------------------------

    public CommandEnv getCommandEnv() {
        return commandEnv;
    }

    public void setWebSocket(XXEWebSocket webSocket) {
        this.webSocket = webSocket;
    }

    public XXEWebSocket getWebSocket() {
        return webSocket;
    }

    /**
     * Replies to one request by id with either a result or an exception. Nothing is sent while no
     * web socket is attached.
     */
    public void sendResult(int id, Object result, Exception exception) {
        if (webSocket != null)
            webSocket.sendResult(id, result, exception);
    }

    /**
     * Pushes an unsolicited event. The first name/value pair is followed by further pairs in
     * arguments, as in editingContextChanged, which passes three pairs.
     */
    public void sendEvent(String type, String name, Object value,
                          Object... arguments) {
        if (webSocket != null)
            webSocket.sendEvent(type, name, value, arguments);
    }

    public void invokeLater(Runnable runnable) {
        if (webSocket != null)
            webSocket.invokeLater(runnable);
    }

    /**
     * Closes with confirm set, so unsaved changes are discarded, and sends no documentClosed
     * event. Any exception is swallowed so disposal cannot fail.
     */
    public void dispose() {
        try {
            doCloseDocument(true);
        } catch (Exception ignored) {}
    }

    // Events
    // --------------------------------------------------------------------

    public void namespacePrefixesChanged() {
        // The new prefix list is sent first. The whole view is then rebuilt from the root element
        // so names are shown with the new prefixes, and finally command states and the node path
        // are refreshed.
        sendEvent("namespacePrefixesChanged", 
                  "nsPrefixes", getNSPrefixes(docView.getDocument()));

        docView.rebuildView(docView.getDocument().getRootElement());
        editingContextChanged();
    }

    /**
     * Builds [[prefix, namespace URI], ...] from the document's prefix preferences, sorted by
     * PrefixEntry's natural order. Returns an empty array when the document has none, and skips
     * the sort for a single entry.
     */
    private static JsonArray getNSPrefixes(Document doc) {
        JsonArray prefixes = new JsonArray();
        PrefixEntry[] prefPrefixes = doc.getPrefixPreferences(true);
        if (prefPrefixes != null) {
            if (prefPrefixes.length > 1)
                Arrays.sort(prefPrefixes);

            JsonArray nsPrefix;
            for (PrefixEntry e : prefPrefixes) {
                nsPrefix = new JsonArray();
                nsPrefix.add(e.prefix);
                nsPrefix.add(e.namespace.uri);
                prefixes.add(nsPrefix);
            }
        }
        return prefixes;
    }

    public void readOnlyStateChanged() {
        // readOnly is sent as a Boolean object so the JSON carries true or false.
        sendEvent("readOnlyStateChanged", "readOnly", 
                  editedDoc.isReadOnly() ? Boolean.TRUE : Boolean.FALSE);

        // Any open element editor is cleared before the rebuild, so no editor stays bound to the
        // document state that just changed.
        docView.getElementEditor().setEditedElement(null);
        docView.rebuildView(docView.getDocument().getRootElement());
        editingContextChanged();
    }

    public void saveStateChanged() {
        sendEvent("saveStateChanged", "saveNeeded", 
                  editedDoc.isSaveNeeded() ? Boolean.TRUE : Boolean.FALSE);
    }

    public void undoStateChanged() {
        sendEvent("undoStateChanged", "commandStates", commandStates(true));
    }

    /**
     * Encodes each contextual command as a string. The first character is '1' when prepare
     * succeeds, else '0'. The second is '1' or '0' for a SelectedState command, '-' otherwise. For
     * an enabled undo, redo or repeat, the description follows. Example: an enabled undo described
     * as "Insert" yields "1-Insert", and a slot with no command yields "0-".
     */
    private JsonArray commandStates(boolean forUndoStateChanged) {
        JsonArray commandStates = new JsonArray();
        StringBuilder commandState = new StringBuilder();

        char enabled, selected;
        // Only the first two slots are recomputed after an undo change. newContextualCommands puts
        // the default commands first in every list, so these are the first two defaults.
        int size = forUndoStateChanged ? 
            // Only the first two contextual commands.
            2 : contextualCommands.length;

        for (int i = 0; i < size; ++i) {
            ContextualCommand control = contextualCommands[i];
            enabled = '0';
            selected = '-';

            String undoRedoDescription = null;

            if (control.command != null) {
                // Enabled means prepare succeeds on the current view with the stored parameter.
                // prepare runs again on every call, so states follow the current selection.
                if (control.command.prepare(docView, control.parameter, -1, -1)) {
                    enabled = '1';

                    String commandName = control.name;
                    if ("undo".equals(commandName)) {
                        undoRedoDescription = Undo.getUndoDescription(docView, 
                                                                      false);
                    } else if ("redo".equals(commandName)) {
                        undoRedoDescription = Undo.getUndoDescription(docView, 
                                                                      true);
                    } else if ("repeat".equals(commandName)) {
                        undoRedoDescription = Repeat.getRepeatDescription(docView);
                    }
                }

                // The selected state is read even when prepare failed, so a disabled toggle can
                // still show as selected.
                if (control.hasSelectedState) {
                    selected = ((SelectedState) control.command).inSelectedState() ? '1' : '0';
		        }
            }

            // One builder is reused for all slots, so it is emptied before each one.
            commandState.setLength(0);
            commandState.append(enabled);
            commandState.append(selected);
            if (undoRedoDescription != null)
                commandState.append(undoRedoDescription);

            commandStates.add(commandState.toString());
        }

        return commandStates;
    }

    public void editingContextChanged() {
        // Command states, node path and clipboard update travel in one event. clipboardUpdate is
        // null unless the clipboard changed since the previous event.
        sendEvent("editingContextChanged", 
                  "commandStates", commandStates(false), 
                  "nodePathItems", nodePathItems(),
                  "clipboardUpdate", clipboardUpdate());
    }

    /**
     * Returns a flat array with three strings per node, ordered from the topmost ancestor down to
     * the current node: the node's UID, a label and a flags string. The current node is the
     * selected node when there is one. Otherwise it is the caret's text node, and then its parent
     * element is flagged as selected. The array is empty without a mark manager or a current node.
     */
    private JsonArray nodePathItems() {
        JsonArray items = new JsonArray();

        Node middle = null, selected = null;

        Document doc = editedDoc.getDocument();
        MarkManager markManager =
            (MarkManager) doc.getProperty(Constants.MARK_MANAGER_PROPERTY);
        if (markManager == null)
            return items; // Empty.

        NodeMark selectedMark = markManager.getSelected();
        TextLocation dot = markManager.getDot();
        if (selectedMark == null) {
            if (dot != null) {
                middle = dot.getNode();
                selected = middle.getParentElement();
            }
        } else {
            middle = selected = selectedMark.getNode();
        }
        if (middle == null)
            return items; // Empty.

        // Ancestors are counted first so the array can be filled from the end, putting the topmost
        // node at index 0. Example: a caret in a text node inside p inside body gives [body, p,
        // text].
        int count = 0;
        for (Node node = middle; node != null;  node = node.getParentElement())
            ++count;

        Node[] nodes = new Node[count];
        for (Node node = middle; node != null;  node = node.getParentElement()) {
            --count;
            nodes[count] = node;
        }

        // Inherited down the path unless overridden by a node.
        Boolean topROProperty =
            (Boolean) doc.getProperty(com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY);
        // May be null. When present, it supplies extra attribute text appended to element labels
        // after a space.
        NodePathAttributes pathAttributes = NodePathAttributes.get(doc);

        for (Node node : nodes) {
            items.add((String) node.getProperty(DocumentNodes.NODE_UID_PROPERTY));

            Element elem = null;
            String label = null;

            Node.Type nodeType = node.getType();
            if (nodeType == Node.Type.ELEMENT) { 
                elem = (Element) node;
                label = elem.getName().format(false, elem);
                String attText;
                if (pathAttributes != null &&
                    (attText = pathAttributes.get(elem)) != null)
                    label += ' ' + attText;
            } else {
                // Non-element nodes are labelled '#' plus their type text. A processing
                // instruction also gets its target in parentheses, for example '#' + type text +
                // "(x)" for target x.
                StringBuilder sb = new StringBuilder();
                sb.append('#');
                sb.append(nodeType.toString());
                if (nodeType == Node.Type.PROCESSING_INSTRUCTION) {
                    ProcessingInstruction pi = (ProcessingInstruction) node;
                    sb.append('(');
                    sb.append(pi.getTarget());
                    sb.append(')');
                }
                label = sb.toString();
            }
            items.add(label);

            // The flags string holds "sel" for the selected node and "ro" when the effective
            // read-only value is true, joined by a comma. For elements, each attribute follows as
            // a newline, its name, a newline and its escaped value. Example: a selected read-only
            // element with href="u" gives "sel,ro\nhref\nu".
            StringBuilder flags = new StringBuilder();
            if (node == selected) 
                flags.append("sel");

            Boolean nodeROProperty =
                (Boolean) node.getProperty(com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY);
            // topROProperty is carried into the next iteration, so a node's own value replaces the
            // inherited one for that node and every node below it in the path.
            if (nodeROProperty != null)
                topROProperty = nodeROProperty;

            if (topROProperty != null && topROProperty) {
                if (flags.length() > 0) 
                    flags.append(',');
                flags.append("ro");
            }
            if (elem != null) {
                int n = elem.getAttributeCount();
                // With one attribute no array or sort is needed. With several, they are sorted by
                // name so the client sees a fixed order.
                switch (n) {
                    case 0:
                        break;
                    case 1: {
                        Attribute att =
                            elem.getAttributes(false).next();
                        appendAttribute(att, flags);
                        break;
                    }
                    default: {
                        Attribute[] atts = elem.getAllAttributes();
                        Arrays.sort(atts, Attribute.COMPARE_BY_NAME);
                        for (int i = 0; i < n; ++i) {
                            Attribute att = atts[i];
                            appendAttribute(att, flags);
                        }
                        break;
                    }
                }
            }
            items.add(flags.toString());
        }

        return items;
    }

    private static final void appendAttribute(Attribute att,
                                              StringBuilder flags) {
        // Attribute name and value are each preceded by a new line.
        flags.append('\n');
        // Names are formatted with their prefix resolved against the owning element.
        flags.append(att.name.format(true, att.element));
        flags.append('\n');

        String value = att.value;
        // Newlines in the value become a visible arrow character. Values longer than 128
        // characters keep their first 63 and last 64 characters with an ellipsis between them, 128
        // in all. Example: a 200-character value keeps characters 0 to 62, an ellipsis, then
        // characters 136 to 199. Escaping comes after shortening, so the escaped text can be
        // longer than 128.
        if (value.indexOf('\n') >= 0)
            value = value.replace('\n', '↵');
        int length = value.length();
        if (length > 128) {
            value = value.substring(0, 63) +
                '…' +
                value.substring(length - 64);
        }
        XMLText.escapeXML(value, flags);
    }

    /**
     * Returns null when the clipboard node array is the same object as last time. Otherwise it
     * returns an object that is empty when the clipboard is now empty, or that holds source, label
     * and inclusion. The label is "#text" for plain text, the node's short label for one node, and
     * the count in brackets otherwise, such as "[3]" for three nodes.
     */
    private JsonObject clipboardUpdate() {
        // Typically returns null but not always.
        JsonObject update = null;

        // clipboardNodes is the same array as the current clipboard nodes
        // if the clipboard has not changed since the last call.

        XMLClipboard xmlClipboard = docView.getXMLClipboard();
        String xmlFragment = xmlClipboard.get();
        Node[] nodes = (xmlFragment == null) ? null :
            xmlClipboard.getNodes(xmlFragment);

        if (nodes != clipboardNodes) {
            update = new JsonObject();
            if (nodes != null) {
                update.put("source", xmlFragment);

                String label;
                if (XMLClipboard.isPlainText(nodes)) {
                    label = "#text";
                } else if (nodes.length == 1) {
                    label = nodes[0].getShortLabel();
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append('[');
                    sb.append(Integer.toString(nodes.length));
                    sb.append(']');
                    label = sb.toString();
                }
                update.put("label", label);

                update.put("inclusion", isInclusion(nodes) ? 
                           Boolean.TRUE : Boolean.FALSE);
            }
            // Remembered even when null, so an emptied clipboard is reported once as an empty
            // object and then no more.
            clipboardNodes = nodes;
        }

        return update;
    }

    /**
     * True only when every node has an inclusion. A null array gives false, while an empty array
     * passes the loop and gives true.
     */
    private static final boolean isInclusion(Node[] nodes) {
        if (nodes == null)
            return false;

        for (Node node : nodes) {
            if (node.getInclusion() == null)
                return false;
        }
        return true;
    }

    @Override
    public void documentViewChanged(DocumentViewEvent changes) {
        if (!syncing)
            sendEvent("documentViewChanged", "changes", changes);
    }

    /**
     * Mark changes are forwarded with the reason object supplied by the view. Like view changes,
     * they are held back while syncing is set.
     */
    @Override
    public void documentMarksChanged(DocumentMarksEvent changes, Object reason) {
        if (!syncing) {
            sendEvent("documentMarksChanged", 
                      "changes", changes, 
                      "reason", reason);
        }
    }

    /**
     * The reply is TRUE when the properties were applied, FALSE on any call after the first, or
     * the exception thrown while applying them.
     */
    public void initClientProperties(int requestId, String clientProperties) {
        Object result = null;
        Exception exception = null;

        try {
            result = doInitClientProperties(clientProperties);
        } catch (Exception e) {
            exception = e;
        }
        sendResult(requestId, result, exception);
    }

    /**
     * Parses "key=value;key=value", unescaping both sides with StringUtil.unescape and trimming
     * only the key. Items without '=', with '=' first, or with a blank key are skipped. Example:
     * "a=1;=2;b" keeps only a=1.
     */
    private Object doInitClientProperties(String clientProperties) {
        if (hasClientProps) 
            return Boolean.FALSE;

        hasClientProps = true;

        if (clientProperties != null) {
            HashMap<String,String> map = new HashMap<String,String>();

            for (String s : StringUtil.split(clientProperties, ';')) {
                int equal = s.indexOf('=');
                if (equal > 0) {
                    String k = s.substring(0, equal).trim();
                    if (k.length() > 0) {
                        k = StringUtil.unescape(k);
                        String v = StringUtil.unescape(s.substring(equal+1));

                        // Set the system property unless already set.
                        if (commandEnv.getSystemProperty(k) == null)
                            commandEnv.setSystemProperty(k, v);

                        map.put(k, v);
                    }
                }
            }
            // Only a non-empty map replaces fileAccess and reaches the authenticators. A string
            // with no usable pair leaves the server's FileAccess in place.
            if (map.size() > 0) {
                fileAccess = fileAccess.applyClientProperties(map);
                setPerClientAuthenticators(map);
            }
        }
        return Boolean.TRUE;
    }

    /**
     * When the authenticator from NetDefaults is an AuthenticatorList, every
     * FileAccessAuthenticator module in it receives these properties. Other authenticators and
     * other modules are left untouched.
     */
    private static void setPerClientAuthenticators(Map<String,String> props) {
        Authenticator a = NetDefaults.getAuthenticator();
        if (a != null && a instanceof AuthenticatorList) {
            AuthenticatorModule[] all = ((AuthenticatorList) a).getAll();
            if (all != null) {
                for (AuthenticatorModule m : all) {
                    if (m instanceof FileAccessAuthenticator)
                        ((FileAccessAuthenticator) m).setClientProperties(props);
                }
            }
        }
    }

    public void listDocumentTemplates(int requestId) {
        // The JSON tree is built once from the cached entries and reused for every later listing.
        if (allDocumentTemplates == null) {
            TemplateInfo.Entry[] entries = getAllTemplateEntries();
            allDocumentTemplates = getAllDocumentTemplates(entries);
        }

        sendResult(requestId, allDocumentTemplates, null);
    }

    /**
     * Gathers the entries of all configurations into a map keyed by the entry itself, so equal
     * entries keep only the one put last. The survivors are sorted by their natural order, and
     * getAllDocumentTemplates depends on that order to group entries of one category together.
     */
    private TemplateInfo.Entry[] getAllTemplateEntries() {
        if (allTemplateEntries == null) {
            HashMap<TemplateInfo.Entry,TemplateInfo.Entry> map =
                new HashMap<TemplateInfo.Entry,TemplateInfo.Entry>();

            Configuration[] configs = server.getAllConfigurations();
            if (configs == null) 
                configs = Configuration.EMPTY_LIST;

            getAllTemplateEntries(configs, map);

            ArrayList<TemplateInfo.Entry> list = new ArrayList<TemplateInfo.Entry>();
            list.addAll(map.values());

            Collections.sort(list);
            allTemplateEntries =
                list.toArray(TemplateInfo.NO_ENTRIES);
        }
        return allTemplateEntries;
    }

    /**
     * Builds a tree whose top-level array holds category branches. Each branch is an array with
     * its "+name" in slot 0, followed by sub-branches and template names. Entries with the same
     * category as the previous one reuse the branch found for it. Example: sorted entries A/B:x
     * and A/B:y give [["+A",["+B","x","y"]]].
     */
    private static JsonArray getAllDocumentTemplates(TemplateInfo.Entry[] entries) {
        JsonArray allTemplates = new JsonArray();
        JsonArray array = allTemplates;
        String[] category = null;

        for (TemplateInfo.Entry entry : entries) {
            String label = entry.name;
            // Entries marked as detail get one marker character appended.
            // collapseAlternateCategories counts and strips that marker afterwards.
            if (entry.detail == Boolean.TRUE)
                label = label + "\ue123";

            // Categories are compared by content. category starts null and every entry coming from
            // getAllTemplateEntries has a category, so the first entry always looks up its branch.
            if (!Arrays.equals(entry.category, category)) {    
                array = addBranch(entry.category, 0, entry.category.length, 
                                  allTemplates);
                category = entry.category;
            }
            array.add(label);
        }

        collapseAlternateCategories(allTemplates);
        return allTemplates;
    }

    private static void getAllTemplateEntries(Configuration[] configs, 
                                              Map<TemplateInfo.Entry, TemplateInfo.Entry> map) {
        for (Configuration config : configs) {
            // Each configuration's template information is read while holding that configuration's
            // lock.
            synchronized(config) {
                String category = config.getName();
                boolean isAlternate = config.isAlternate();

                TemplateInfo info = (TemplateInfo) config.get("template");
                if (info != null) {
                    TemplateInfo.Entry[] entries = info.getEntries();
                    for (TemplateInfo.Entry entry : entries) {
                        // Entries from an alternate configuration, or without a category, are
                        // copied rather than changed in place. The copy takes the configuration
                        // name as its single category when it had none, and copies from alternate
                        // configurations are marked detail TRUE.
                        if (isAlternate || entry.category == null) {
                            String[] cat = entry.category;
                            if (cat == null)
                                cat = new String[] { category };

                            entry = new TemplateInfo.Entry(entry.name, entry.location, cat, entry.order);
                            if (isAlternate)
                                entry.detail = Boolean.TRUE;
                        }
                        map.put(entry, entry);
                    }
                }
            }
        }
    }

    /**
     * Returns the branch for category[branch] to category[endBranch-1] under array, creating any
     * missing levels. Slot 0 of a branch holds its "+" name, which is not an array and is skipped
     * by the search; the top-level array has no name, so the search starts at 0. Example:
     * {"A","B"} with branch 0 and endBranch 2 finds or adds "+A", then "+B" inside it.
     */
    private static JsonArray addBranch(String[] category,
                                       int branch, int endBranch,
                                       JsonArray array) {
        // The "+" prefix sets category names apart from template names in the same array.
        // collapseAlternateCategories may turn it into "-".
        String categoryName = '+' + category[branch];

        for (int i = 0, n = array.size();  i < n;   ++i) {
            JsonArray subArray = array.getArray(i);
            String name;
            if (subArray != null && 
                (name = subArray.getString(0)) != null &&
                name.equals(categoryName)) {
                ++branch;
                if (branch == endBranch)
                    return subArray;

                return addBranch(category, branch, endBranch, subArray);
            }
        }

        // When no branch has this name, a new one is appended after the existing items, so
        // categories keep the order in which they are first met.
        JsonArray subArray = new JsonArray();
        subArray.add(categoryName);
        array.add(subArray);

        ++branch;
        if (branch == endBranch)
            return subArray;

        return addBranch(category, branch, endBranch, subArray);
    }

    /**
     * Walks the tree recursively. In each array it strips the marker from marked template names.
     * For a named branch, if more names carried the marker than not, its "+" prefix becomes "-".
     * Example: branch "+C" holding marked x and y and plain z ends as "-C" with x, y, z.
     * Sub-branches are not counted.
     */
    private static void collapseAlternateCategories(JsonArray allTemplates) {
        int allIndex = 0;
        int allCount = (allTemplates == null) ? 0 : allTemplates.size();
        if (allCount == 0)
            return;

        // The top-level array has an array in slot 0, so getString returns null there. Scanning
        // then starts at 0, and the top level is never renamed.
        String categoryName = allTemplates.getString(0);
        if (categoryName != null)
            ++allIndex;

        int noAlternate = 0;
        int alternate = 0;

        while (allIndex < allCount) {
            String name = allTemplates.getString(allIndex);
            if (name == null) {
                JsonArray array = allTemplates.getArray(allIndex);
                collapseAlternateCategories(array);
            } else if (name.endsWith("\ue123")) {
                ++alternate;
                allTemplates.set(allIndex,
                    name.substring(0, name.length() - 1));
            } else {
                ++noAlternate;
            }
            ++allIndex;
        }

        if (categoryName != null && alternate > noAlternate)
            allTemplates.set(0, '-' + categoryName.substring(1));
    }

    /**
     * The six creation requests differ in two ways. The template comes from text, from blob bytes,
     * or from a named template in a category. The target location is mapped by parseURI (document)
     * or parsed by parseURL (file). Here the string argument is read as the template's XML text
     * through a StringReader, not fetched.
     */
    public void newDocumentFromTemplate(int requestId, String templateURL, 
                                        String documentURI) {
        InputSource inputSource = newInputSource(templateURL);
        newDoc(requestId, inputSource, null, null, documentURI, false);
    }

    public void newDocumentFromTemplateB(int requestId, Blob templateB, 
                                         String documentURI) {
        // The template arrives as raw bytes, so the parser detects their encoding.
        InputSource inputSource = newInputSource(templateB);
        newDoc(requestId, inputSource, null, null, documentURI, false);
    }

    public void newDocument(int requestId, String category, String template, 
                            String documentURI) {
        newDoc(requestId, null, category, template, documentURI, false);
    }

    public void newFileFromTemplate(int requestId, String templateURL,
                                    String fileURL) {
        InputSource inputSource = newInputSource(templateURL);
        newDoc(requestId, inputSource, null, null, fileURL, true);
    }

    public void newFileFromTemplateB(int requestId, Blob templateB, 
                                     String fileURL) {
        InputSource inputSource = newInputSource(templateB);
        newDoc(requestId, inputSource, null, null, fileURL, true);
    }

    public void newFile(int requestId, String category, String template, 
                        String fileURL) {
        newDoc(requestId, null, category, template, fileURL, true);
    }

    /**
     * On success, the created, validated and editing-context events are sent in that order, before
     * the reply. On failure, only the reply with the exception goes out.
     */
    private void newDoc(int requestId, 
                        InputSource inputSource, 
                        String category, String template, 
                        String location,
                        boolean newFile) {
        Object result = null;
        Exception exception = null;

        try {
            newDoc(inputSource, category, template, location, newFile);
            result = Boolean.TRUE;
        } catch (Exception e) {
            exception = e;
        }

        if (result == Boolean.TRUE) {
            documentCreated();
            documentValidated();
            editingContextChanged();
        }
        sendResult(requestId, result, exception);
    }

    /**
     * Closing the current document comes first. If it throws because the document needs saving,
     * nothing else changes. Without an input source, the template is looked up by category and
     * name, and a null category becomes the localized "unspecified" label in parentheses.
     */
    private void newDoc(InputSource inputSource,
                        String category, String template, 
                        String location,
                        boolean newFile) throws Exception {
        closeCurrentDocument();

        URL templateURL = null;
        if (inputSource == null) {
            if (category == null)
                category = '(' + Msg.msg("unspecified") + ')';
            templateURL = findTemplate(category, template, 
                                       getAllTemplateEntries());
        } else {
            // Content supplied by the client has no location of its own, so it gets a fresh system
            // id under the temporary directory.
            inputSource.setSystemId(templateSystemId());
        }

        URL url;
        // A new document gets a csri location from parseURI, and a new file gets a real URL from
        // parseURL.
        if (!newFile)
            url = parseURI(location);
        else 
            url = parseURL(location);

        EditedDocument editedDoc = new EditedDocument(this);

        // The error message names the category and template when the template was looked up, and
        // is generic when the content was supplied.
        if (!editedDoc.newDoc(inputSource, templateURL, url)) {
            String message;
            if (inputSource == null) { // Use templateURL.
                message = Msg.msg("cannotCreateDocFromTemplate", category, template); 
            } else {
                message = Msg.msg("cannotCreateDocFromSource");
            }
            throw new RuntimeException(message);
        }

        // The document is installed before validation, and validation uses Reason.NEW. Its
        // diagnostics are sent later by documentValidated in the caller.
        setEditedDocument(editedDoc);
        doValidateDocument(Reason.NEW, null);
    }

    /**
     * Builds a prefix once: a file URL in java.io.tmpdir named from the localized word for
     * template, an underscore, this peer's identity hash in base 36 and a dash. Each call then
     * appends the counter and ".xml". Example: with prefix ".../template_k3f-", the first call
     * yields "...-0.xml" and the second "...-1.xml".
     */
    private String templateSystemId() {
        if (templateSystemId == null) { 
            File tmpdir = new File(commandEnv.getSystemProperty("java.io.tmpdir"));

            String prefix = Msg.msg("template") + '_' + 
                Integer.toString(System.identityHashCode(this), 36) + '-';

            URL tmp = FileUtil.fileToURL(new File(tmpdir, prefix));

            templateSystemId = tmp.toExternalForm();
        }
        return templateSystemId + Integer.toString(templateCounter++) + ".xml";
    }

    // Returns the URL of the template or throws an exception.
    private URL findTemplate(String category, String template, 
                             TemplateInfo.Entry[] allTemplates)
        throws RuntimeException {
        assert category != null;

        // First pass: without a template name, the first entry in the category wins. With a name,
        // the name must match case-insensitively and the category exactly.
        for (TemplateInfo.Entry entry : allTemplates) {
            // We must have an exact match: name and category.

            if (template == null) {
                if (hasCategory(entry, category))
                    return entry.location.url;
            } else if (template.equalsIgnoreCase(entry.name) &&
                       hasCategory(entry, category)) {
                return entry.location.url;
            }
        }

        URL url = null;
        String error = null;
        boolean isAmbiguous = false;

        if (template != null) {
            // Not found with an exact match. Find file name in template system 
            // id. (If not found then give up.)

            for (TemplateInfo.Entry entry : allTemplates) {
                // Entry name is ignored.

                String fileName = URIComponent.getBaseName(entry.location.systemId);
                String baseName = URIComponent.setExtension(fileName, null);
                if ((template.equalsIgnoreCase(fileName) ||
                     template.equalsIgnoreCase(baseName)) &&
                    // Category must match though.
                    hasCategory(entry, category)) {

                    // A second match in the category makes the request ambiguous. The first URL is
                    // discarded, the search stops, and documentTemplateNotFound3 is reported.
                    if (url != null || isAmbiguous) {
                        // Ambiguous.
                        error = Msg.msg("documentTemplateNotFound3", template);
                        url = null;
                        isAmbiguous = true;
                        break;
                    }
                    url = entry.location.url;
                }
            }
        }

        // No match at all. The message names either the requested template or the localized
        // placeholder for the first template, together with the category.
        if (url == null && !isAmbiguous) {
            assert error == null;

            String label;
            if (template == null) {
                label = '(' + Msg.msg("firstDocumentTemplate") + ')';
            } else {
                label = template;
            }
            error = Msg.msg("documentTemplateNotFound", label, category); 
        }

        if (error != null)
            throw new RuntimeException(error);

        return url; 
    }

    /**
     * Category paths are compared as their parts joined with '/', ignoring case. The regionMatches
     * test on the first part rejects most entries before any joining. Example: entry
     * {"Books","Novel"} matches "books/novel" but not "books". Entries must have at least one
     * category part.
     */
    private static final boolean hasCategory(TemplateInfo.Entry entry, 
                                          String category) {
        String[] categories = entry.category;
        if (category.regionMatches(true, 0, categories[0], 0, 
                                   categories[0].length())) {
            // The beginning of "category" matched category top. Now make sure
            // we really have an exact match.

            String tmp = StringUtil.join('/', categories);
            return category.equalsIgnoreCase(tmp);
        } else {
            return false;
        }
    }

    private void documentCreated() {
        documentOpened("documentCreated");
    }

    /**
     * urlContent is parsed as the document text. urlOrURI only names the document and is mapped
     * through parseURI.
     */
    public void openDocument(int requestId, String urlContent, String urlOrURI, 
                             boolean readOnly) {
        InputSource inputSource = newInputSource(urlContent);
        openDoc(requestId, inputSource, urlOrURI, readOnly);
    }

    private static InputSource newInputSource(String s) {
        return new InputSource(new StringReader(s));
    }

    /**
     * The document arrives as raw bytes, so the parser detects their encoding.
     */
    public void openDocumentB(int requestId, Blob urlContent, String urlOrURI, 
                              boolean readOnly) {
        InputSource inputSource = newInputSource(urlContent);
        openDoc(requestId, inputSource, urlOrURI, readOnly);
    }

    private static InputSource newInputSource(Blob urlB) {
        return new InputSource(new ByteArrayInputStream(urlB.data));
    }

    /**
     * No content is supplied, so the document is read from the URL itself after the permission
     * checks.
     */
    public void openFile(int requestId, String url, boolean readOnly) {
        openDoc(requestId, null, url, readOnly);
    }

    /**
     * On success, the opened, validated and editing-context events are sent in that order, before
     * the reply.
     */
    private void openDoc(int requestId, InputSource inputSource, String url,
                         boolean readOnly) {
        Object result = null;
        Exception exception = null;

        try {
            openDoc(inputSource, url, readOnly);
            result = Boolean.TRUE;
        } catch (Exception e) {
            exception = e;
        }

        if (result == Boolean.TRUE) {
            documentOpened();
            documentValidated();
            editingContextChanged();
        }
        sendResult(requestId, result, exception); 

    }

    /**
     * With supplied content, the location is mapped by parseURI into a csri URL and used only as
     * the system id. Without content, the URL is parsed, read permission is checked, and the
     * document is opened read-only when the write bit is missing.
     */
    private void openDoc(InputSource inputSource, String url, boolean readOnly) 
        throws Exception {
        closeCurrentDocument();

        URL systemId;
        if (inputSource != null) {
            systemId = parseURI(url);
            inputSource.setSystemId(systemId.toExternalForm());
        } else {
            systemId = parseURL(url);

            // Time to check read permissions.
            checkReadPermission(systemId.toExternalForm());
            // A file that may not be written, e.g. in a read-only root, opens read-only.
            if ((fileAccess.getPermissions(systemId.toExternalForm()) & FileAccess.MAY_WRITE) == 0)
                readOnly = true;
        }

        EditedDocument editedDoc = new EditedDocument(this);

        if (!editedDoc.openDoc(inputSource, systemId, readOnly)) {
            throw new RuntimeException(Msg.msg("cannotOpenDoc", url));
        }

        setEditedDocument(editedDoc);
        doValidateDocument(Reason.OPEN, null);
    }

    /**
     * A zero permission set is treated as an unknown location, except for file:/ URLs, which
     * instead fail the read-bit test. Example: an unlisted http URL raises
     * UnsupportedOperationException, while an unlisted file:/ URL raises SecurityException.
     */
    private void checkReadPermission(String url)
        throws UnsupportedOperationException, SecurityException {
        int flags = fileAccess.getPermissions(url);
        if (flags == 0 && !url.startsWith("file:/")) {
            // Unknown location, not file: URL.
            throw new UnsupportedOperationException(Msg.msg("unknownLocation", url));
        }
        if ((flags & 1) == 0) {
            throw new SecurityException(Msg.msg("readPermissionDenied", url));
        }
    }

    public void closeCurrentDocument() throws Exception {
        // A null result means nothing was open, so no event is sent.
        Boolean closed = doCloseDocument(false);
        if (closed == Boolean.TRUE) {
            // editedDoc == null.
            documentClosed(); // editedDoc == null.
        } else if (closed == Boolean.FALSE) {
            assert (editedDoc != null);
            throw new RuntimeException(Msg.msg("willNotAutoCloseModifiedDoc", editedDoc.getLabel()));
        }
    }

    private URL parseURI(String uri) throws RuntimeException {
        // Blank input becomes the localized "untitled" name, URI-encoded, plus ".xml". This
        // relative URI is then resolved against the base below.
        if (uri == null || (uri = uri.trim()).length() == 0) 
            uri = URIComponent.encode(Msg.msg("untitled")) + ".xml";

        URI location = null;


        try {
            location = new URI(uri);
        } catch (URISyntaxException e) {
            throw new RuntimeException(Msg.msg("badURI", uri, ThrowableUtil.reason(e)));
        }

        // A URI without a scheme is resolved against a fixed file: base, so a relative name such
        // as "a/b.xml" gains the file scheme and the base's path in front of it.
        if (location.getScheme() == null) {
            // No scheme.

            final String baseURI = 
                "file:///%3F/%3F/%3F/%3F/%3F/%3F/%3F/%3F/%3F/%3F/";

            URI base = null;

            try {
                base = new URI(baseURI);
                location = base.resolve(location);
            } catch (URISyntaxException e) {
                // The message shows the base as the constructor call when the base itself failed
                // to parse, and as its text otherwise.
                String uriString = base == null ? ("new URI(\"" + baseURI + "\")") :
                    base.toASCIIString();
                throw new RuntimeException(Msg.msg("cannotResolveURI", location, uriString, ThrowableUtil.reason(e)));
            }
        }

        try {
            // Replace the scheme with "csri", keeping the original scheme
            // (and user info) in the user info part.

            String scheme = "(" + location.getScheme() + ")";
            String userInfo = null, host = "no-authority", path;
            int port = -1;
            String query = null, fragment = null;

            // Opaque URIs such as "mailto:x" have no authority. Their scheme-specific part becomes
            // the path after a leading slash, and the host is "opaque-uri".
            if (location.isOpaque()) {
                host = "opaque-uri";
                path = '/' + location.getSchemeSpecificPart();
                fragment = location.getFragment();
            } else {
                host = location.getHost();
                if (host == null || host.length() == 0) {
                    host = "no-authority";
                } else {
                    userInfo = location.getUserInfo();
                    // User info and port are kept only when a host is present. Without a host, the
                    // port stays -1.
                    if (userInfo != null && userInfo.length() > 0) 
                        scheme += userInfo;

                    port = location.getPort();
                }
                path = location.getPath();
                query = location.getQuery();
                fragment = location.getFragment();
            }
            // Because the original scheme is kept in the user-info slot, two URIs that differ only
            // in scheme map to different csri URLs.
            return new URI("csri", scheme, host, port, path, query, fragment).
                toURL();
        } catch (Exception e) {
            throw new RuntimeException(Msg.msg("unsupportedURI", location, ThrowableUtil.reason(e)));
        }
    }

    private URL parseURL(String url) throws RuntimeException {
        if (url == null || (url = url.trim()).length() == 0) {
            // Default location: untitled.xml in the user's home directory.
            File file = new File(commandEnv.getSystemProperty("user.home"));
            return FileUtil.fileToURL(new File(file, Msg.msg("untitled") + ".xml"));
        }

        // A string that parses as a URI is normalized, which removes "." and ".." segments:
        // "file:/a/b/../c.xml" becomes "file:/a/c.xml". Other strings go to createURL unchanged.
        try {
            url = new URI(url).normalize().toString();
        } catch (URISyntaxException ignored) {
            // Keep the string as is.
        }

        URL u = null;
        try {
            u = URLUtil.createURL(url);
        } catch (MalformedURLException ignored) {};

        // A MalformedURLException from createURL and a null result both end here as notAnURL.
        if (u == null)
            throw new RuntimeException(Msg.msg("notAnURL", url));

        return u;
    }

    /**
     * Works in two halves. First the old document is detached from the view and closed, its
     * contextual commands are dropped and the navigation history is cleared. Then the new document
     * gets its style sheet, its commands and the view. Null performs only the first half. The
     * field is set last, so if style sheet loading throws, editedDoc stays null.
     */
    private void setEditedDocument(EditedDocument editedDoc)
        throws RuntimeException {
        if (this.editedDoc != null) {
            docView.setDocument(null);
            this.editedDoc.close();
            this.editedDoc = null;

            contextualCommands = null;

            NavigationHistory hist = commandEnv.getNavigationHistory();
            if (hist != null)
                hist.clear();
        }

        if (editedDoc != null) {
            // If more than one style sheet, use the top one.
            StyleSheetInfo sheetInfo;

            StyleSheetInfo[] sheetInfos = editedDoc.getStyleSheetInfo();
            // prefersNoCSS drops the style sheet even when the document declares one. Only the
            // first declared sheet is ever loaded.
            if (sheetInfos == null || 
                sheetInfos.length == 0 || 
                editedDoc.prefersNoCSS())
                sheetInfo = null;
            else
                sheetInfo = sheetInfos[0];

            StyleSheet sheet = null;
            if (sheetInfo != null)
                sheet = loadStyleSheet(sheetInfo, commandEnv);

            docView.getWebViewFactory().setStyleSheet(sheet);

            // The commands are built before the view receives the document.
            contextualCommands = newContextualCommands(editedDoc);
            docView.setDocument(editedDoc.getDocument());

            this.editedDoc = editedDoc;

            // The element editor and the text editor receive the same creation options from the
            // document.
            int createInstanceOptions = editedDoc.getCreateInstanceOptions();
            docView.getElementEditor().setCreateInstanceOptions(createInstanceOptions);
            docView.getTextEditor().setCreateInstanceOptions(createInstanceOptions);
        }
    }

    /**
     * Loads the inline content when present, and otherwise reads from the URL. A null sheet or any
     * exception becomes a RuntimeException carrying the detailed reason. Parser warnings do not
     * fail the load: they are joined one per line under a heading and reported once through the
     * environment.
     */
    private static StyleSheet loadStyleSheet(StyleSheetInfo sheetInfo,
                                             CommandEnv env)
        throws RuntimeException {
        StyleSheetLoader.useDefaultBuiltInRules();
        StyleSheetLoader loader = new StyleSheetLoader();

        StyleSheet sheet = null;
        String errorDetail = null;
        try {
            if (sheetInfo.content == null)
                sheet = loader.load(sheetInfo.url, null);
            else
                sheet = loader.load(sheetInfo.content, sheetInfo.url, null);
        } catch (Exception e) {
            errorDetail = ThrowableUtil.detailedReason(e);
        }
        if (sheet == null) {
            throw new RuntimeException(Msg.msg("cannotLoadStyleSheet", 
                URLUtil.toLabel(sheetInfo.url), errorDetail));
        }

        StyleParser.Warning[] warnings = loader.getWarnings();
        if (warnings.length > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(Msg.msg("styleSheetHasErrors", 
                              URLUtil.toLabel(sheetInfo.url)));
            for (StyleParser.Warning warning : warnings) {
                sb.append('\n');
                StyleParser.Warning.toString(warning.url, 
                                             warning.lineNumber,
                                             warning.columnNumber, 
                                             warning.message, 
                                             sb);
            }
            env.reportWarning(sb.toString());
        }
        return sheet;
    }

    /**
     * Both the default list and the document's list are flat name/parameter pairs, with the name
     * at even indexes and a possibly null parameter at odd ones. When the document has commands,
     * the pairs are merged into one ordered set so a repeated pair keeps its first position, then
     * split back. Unknown names keep their slot with a null command after a console warning.
     */
    private ContextualCommand[] newContextualCommands(EditedDocument editedDoc) {
        String[] contextualCommands = editedDoc.getContextualCommands();
        String[] controls;
        if (contextualCommands == null || contextualCommands.length == 0) {
            controls = DEFAULT_CONTEXTUAL_COMMANDS;
        } else {
            LinkedHashSet<String> set = new LinkedHashSet<String>();

            // Default contextual commands first, then the document's ones,
            // without duplicates.
            uniqueContextualCommands(DEFAULT_CONTEXTUAL_COMMANDS, set);
            uniqueContextualCommands(contextualCommands, set);

            String[] array = set.toArray(StringUtil.EMPTY_LIST);
            controls = new String[2*array.length];
            int j = 0;

            for (String item : array) {
                String name = item;
                String parameter = null;

                int separ = item.indexOf(CMD_STRING_SEPAR);
                // Items are split at the first separator when it is neither first nor last. An
                // item without a separator, which is how a null parameter was stored, keeps a null
                // parameter.
                if (separ > 0 && separ+1 < item.length()) {
                    name = item.substring(0, separ);
                    parameter = item.substring(separ+1);
                }

                controls[j++] = name;
                controls[j++] = parameter;
            }                
        }

        CommandRegistry registry = commandEnv.getCommandRegistry();
        int n = controls.length;
        // Every pair gets one slot, so j always equals i/2 and the order matches the pair list.
        ContextualCommand[] commands = new ContextualCommand[n/2];
        int j = 0;

        for (int i = 0; i < n; i += 2) {
            String name = controls[i];
            String parameter = controls[i+1];

            Command command = registry.getCommand(name);
            boolean hasSelectedState = false;
            if (command == null || 
                !(command instanceof CommandBase)) {
                // A warning for unknown command should always
                // be produced.
                commandEnv.getConsole().
                    showMessage(Msg.msg("unknownCommand", name),
                                Console.MessageType.WARNING);
                command = null;
            } else {
                hasSelectedState = (command instanceof SelectedState);
            }

            commands[j++] = new ContextualCommand(name, parameter, 
                                                  (CommandBase) command,
                                                  hasSelectedState);
        }

        return commands;
    }

    /**
     * Requires an even-length array of name/parameter pairs. A null parameter adds the bare name,
     * otherwise the name, the separator and the parameter.
     */
    private static void uniqueContextualCommands(String[] controls, 
                                                 Set<String> set) {
        int n = controls.length;
        for (int i = 0; i < n; i += 2) {
            String name = controls[i];
            String parameter = controls[i+1];

            String item = name;
            if (parameter != null) 
                item += CMD_STRING_SEPAR + parameter;

            set.add(item);
        }
    }

    private void documentOpened() {
        documentOpened("documentOpened");
    }

    /**
     * Sends a full snapshot for the created, opened and recovered events. It holds the UID, the
     * location, the prefixes, the state flags, the rendered view and styles, the marks and the
     * contextual command pairs. When a configuration applies, it also holds the configuration name
     * plus any bindings, tool sets and extension modules.
     */
    private void documentOpened(String eventName) {
        assert (editedDoc != null);

        HashMap<String,Object> result = new HashMap<String,Object>();
        Document doc = editedDoc.getDocument();

        // Add the document UID.
        result.put("uid", doc.getProperty(DocumentNodes.NODE_UID_PROPERTY));

        result.put("url", editedDoc.getLocation().toExternalForm());
        result.put("nsPrefixes", getNSPrefixes(doc));
        result.put("readOnly", editedDoc.isReadOnly() ? 
            Boolean.TRUE : Boolean.FALSE);
        result.put("saveNeeded", editedDoc.isSaveNeeded() ? 
            Boolean.TRUE : Boolean.FALSE);
        result.put("saveAsNeeded", editedDoc.isSaveAsNeeded() ? 
            Boolean.TRUE : Boolean.FALSE);

        // diffSupport is 1 when the document has serial numbers and 2 when it also has revisions.
        // It is absent otherwise.
        if (DiffSupport.hasSerialNumbers(doc))
            result.put("diffSupport", 
                DiffSupport.hasRevisions(doc) ? 2 : 1);

        // getHTMLRendering fills both slots: index 0 with the view HTML and index 1 with the
        // styles.
        String[] rendering = new String[2];
        docView.getHTMLRendering(rendering);

        // HTML means view+styles.
        result.put("view", rendering[0]);
        result.put("styles", rendering[1]);

        result.put("marks", markArray(doc));        

        result.put("contextualCmds", contextualCommandArray(contextualCommands));

        Configuration config = editedDoc.getConfiguration();
        if (config != null) {
            result.put("configName", config.getName());

            Bindings bindings = editedDoc.getBindings();
            if (bindings != null)
                result.put("bindings", bindings);

            ToolSetItem[] toolSets = editedDoc.getToolSets();
            if (toolSets != null)
                result.put("toolSets", toolSets);

            String[] extensionModules = editedDoc.getExtensionModules();
            if (extensionModules != null)
                result.put("extensionModules", extensionModules);
        }

        sendEvent(eventName, null, result);
    }

    /**
     * Lists the marks that exist in a fixed order: dot, mark, selected, selected2. Each entry
     * carries the mark id and node UID. Text marks also carry the offset.
     */
    private static JsonArray markArray(Document doc) {
        JsonArray result = new JsonArray();

        MarkManager markManager =
            (MarkManager) doc.getProperty(Constants.MARK_MANAGER_PROPERTY);
        if (markManager != null) {
            TextLocation dot = markManager.getDot();
            if (dot != null)
                addMark(dot, result);
            TextLocation mark = markManager.getMark();
            if (mark != null)
                addMark(mark, result);

            NodeMark selected = markManager.getSelected();
            if (selected != null)
                addMark(selected, result);

            NodeMark selected2 = markManager.getSelected2();
            if (selected2 != null)
                addMark(selected2, result);
        }
        return result;
    }

    /**
     * Node marks carry no offset. The overload is chosen by the static type of the mark.
     */
    private static void addMark(NodeMark mark, JsonArray result) {
        JsonObject jsonMark = new JsonObject();
        Node n = mark.getNode();
        jsonMark.put("mark", mark.getId());
        jsonMark.put("uid", (String) n.getProperty(DocumentNodes.NODE_UID_PROPERTY));

        result.add(jsonMark);
    }

    private static void addMark(TextLocation mark, JsonArray result) {
        JsonObject jsonMark = new JsonObject();
        Node n = mark.getNode();
        int offset = mark.getOffset(); 
    
        jsonMark.put("mark", mark.getId());
        jsonMark.put("uid", (String) n.getProperty(DocumentNodes.NODE_UID_PROPERTY));
        jsonMark.put("offset", offset);

        result.add(jsonMark);
    }

    /**
     * Flattens the commands to name, parameter pairs, with a null parameter when absent, in the
     * slot order commandStates also uses.
     */
    private static JsonArray contextualCommandArray(ContextualCommand[] controls) {
        JsonArray commands = new JsonArray();
        for (ContextualCommand control : controls) {
            commands.add(control.name);
            commands.add((control.parameter != null) ? control.parameter : null);
        }
        return commands;
    }

    public String getDocumentUID() {
        return (editedDoc == null) ? null :
            (String) editedDoc.getDocument().getProperty(DocumentNodes.NODE_UID_PROPERTY);
    }

    /**
     * Re-sends the current document's state. doRecoverDocument changes nothing and only asserts
     * that the UID matches, so with assertions disabled no check is made. Then the recovered,
     * validated and editing-context events follow.
     */
    public void recoverDocument(int requestId, String uid) {
        Object result = null;
        Exception exception = null;
        try {
            doRecoverDocument(uid);
            result = Boolean.TRUE;
        } catch (Exception e) {
            exception = e;
        }
        if (result == Boolean.TRUE) {
            documentRecovered();
            documentValidated();
            editingContextChanged();
        }
        sendResult(requestId, result, exception); 
    }

    private void doRecoverDocument(String uid) {
        assert uid != null;
        assert uid.equals(getDocumentUID());
    }

    private void documentRecovered() {
        documentOpened("documentRecovered");
    }

    /**
     * Replies with diagnostics, or with null when there is no document or it cannot be validated.
     * The documentValidated event is sent only when validation ran.
     */
    public void validateDocument(int requestId) {
        Diagnostics diagnostics = null;
        Exception exception = null;
        try {
            diagnostics = doValidateDocument(Reason.CHECK, null);
        } catch (Exception e) {
            exception = e;
        }
        if (diagnostics != null)
            documentValidated();

        sendResult(requestId, diagnostics, exception); 
    }

    /**
     * saveURL is the target URL for SAVE_AS and null for the other reasons in these callers.
     */
    private Diagnostics doValidateDocument(Reason reason, URL saveURL) {
        if (editedDoc != null && editedDoc.canCheckValidity()) {
            Diagnostic[] dgs = editedDoc.checkValidity(reason, saveURL);
            return new Diagnostics(dgs);
        } else {
            return null;
        }
    }

    /**
     * Sends the diagnostics stored by the last checkValidity run. Does nothing for documents that
     * cannot be validated.
     */
    private void documentValidated() {
        assert (editedDoc != null);

        if (!editedDoc.canCheckValidity())
            return;

        Diagnostic[] dgs = editedDoc.getDiagnostics();
        sendEvent("documentValidated", 
                  "diagnostics", new Diagnostics(dgs));
    }

    /**
     * Replies TRUE when the document was written, and FALSE when nothing needed saving or save
     * returned false. Events are sent only on TRUE.
     */
    public void saveDocument(int requestId) {
        Boolean saved = null;
        Exception exception = null;
        try {
            saved = doSaveDocument() ? Boolean.TRUE : Boolean.FALSE;
        } catch (Exception e) {
            exception = e;
        }

        if (saved == Boolean.TRUE) {
            documentValidated();
            documentSaved();
        }

        sendResult(requestId, saved, exception); 
    }

    private boolean doSaveDocument() throws Exception {
        // In-memory documents skip the permission check. Validation with Reason.SAVE runs first,
        // and its returned diagnostics are not inspected here.
        if (editedDoc != null && editedDoc.isSaveNeeded()) {
            if (!editedDoc.inMemoryDocument()) {
                // Time to check write permissions.
                checkWritePermission(editedDoc.getLocation().toExternalForm());
            }

            doValidateDocument(Reason.SAVE, null);
            return editedDoc.save();
        } else {
            return false;
        }
    }

    /**
     * Same rules as checkReadPermission but with the write bit. An unlisted file:/ URL therefore
     * raises SecurityException, and an unlisted URL of another scheme raises
     * UnsupportedOperationException.
     */
    private void checkWritePermission(String url) 
        throws UnsupportedOperationException, SecurityException {
        int flags = fileAccess.getPermissions(url);
        if (flags == 0 && !url.startsWith("file:/")) {
            // Unknown location, not file: URL.
            throw new UnsupportedOperationException(Msg.msg("unknownLocation", url));
        }
        if ((flags & 2) == 0) {
            throw new SecurityException(Msg.msg("writePermissionDenied", url));
        }
    }

    private void documentSaved() {
        assert (editedDoc != null);
        sendEvent("documentSaved", null, null);
    }

    public void saveDocumentAs(int requestId, String url) {
        Boolean saved = null;
        Exception exception = null;

        try {
            saved = doSaveDocumentAs(url) ? Boolean.TRUE : Boolean.FALSE;
        } catch (Exception e) {
            exception = e;
        }

        if (saved == Boolean.TRUE) {
            documentValidated();
            documentSavedAs();
        }
        sendResult(requestId, saved, exception); 
    }

    /**
     * The target is parsed according to the document's current kind. An in-memory document gets a
     * csri location from parseURI. A file document gets a URL from parseURL plus a write check.
     * Validation receives the new URL before saveAs runs.
     */
    private boolean doSaveDocumentAs(String uri) throws Exception {
        if (editedDoc != null) {
            URL url;
            if (editedDoc.inMemoryDocument()) {
                url = parseURI(uri);
            } else {
                url = parseURL(uri);

                // Time to check write permissions.
                checkWritePermission(url.toExternalForm());
            }

            doValidateDocument(Reason.SAVE_AS, url);
            return editedDoc.saveAs(url);
        } else {
            return false;
        }
    }

    /**
     * Sends the new location and the read-only flag after a successful save under a new name.
     */
    private void documentSavedAs() {
        assert (editedDoc != null);
        
        HashMap<String,Object> result = new HashMap<String,Object>();
        result.put("url", editedDoc.getLocation().toExternalForm());
        result.put("readOnly", editedDoc.isReadOnly() ? 
                   Boolean.TRUE : Boolean.FALSE);
        sendEvent("documentSavedAs", null, result);
    }

    // Sends the document serialized as a string.
    public void getDocument(int requestId, JsonObject options) {
        String resultString = null;
        Exception exception = null;

        try {
            resultString = doGetDocument(options);
        } catch (Exception e) {
            exception = e;
        }

        sendResult(requestId, resultString, exception);
    }

    /**
     * Starts from the save options derived from the user preferences and, under its lock, the
     * configuration. Client overrides follow: an indent below 0 becomes -1, a maxLineLength of 0
     * or less becomes 78, and missing keys keep the derived values. Example: {indent:-5,
     * maxLineLength:0} gives indent -1 and line length 78.
     */
    private String doGetDocument(JsonObject options) throws IOException {
        if (editedDoc == null) 
            return null;

        SaveOptions saveOptions;

        Preferences clientPrefs = commandEnv.getUserPreferences();
        Configuration config = editedDoc.getConfiguration();
        if (config == null) {
            saveOptions = SavedDocument.getSaveOptions(clientPrefs, null);
        } else {
            synchronized(config) {
                saveOptions = SavedDocument.getSaveOptions(clientPrefs, config);
            }
        }

        if (options != null) {
            int n;

            // Integer.MIN_VALUE is the marker for an absent key, so that exact value cannot be
            // requested.
            n = options.getInt("indent", Integer.MIN_VALUE);
            if (n != Integer.MIN_VALUE) {
                if (n < 0)
                    n = -1;
                saveOptions.indent = n;
            }

            n = options.getInt("maxLineLength", Integer.MIN_VALUE);
            if (n != Integer.MIN_VALUE) {
                if (n <= 0)
                    n = 78;
                saveOptions.maxLineLength = n;
            }

            saveOptions.addOpenLines =
                options.getBoolean("addOpenLines", saveOptions.addOpenLines);
            saveOptions.favorInteroperability =
                options.getBoolean("favorInteroperability", saveOptions.favorInteroperability);
        }

        StringWriter writer = new StringWriter();
        SaveDocument.save(editedDoc.getDocument(), writer, saveOptions);

        return writer.toString();
    }

    /**
     * With confirm true, the document closes even with unsaved changes. The reply is null when
     * nothing was open, and FALSE when saving is needed and confirm is false.
     */
    public void closeDocument(int requestId, boolean confirm) {
        Boolean closed = null;
        Exception exception = null;

        try {
            closed = doCloseDocument(confirm);
        } catch (Exception e) {
            exception = e;
        }

        if (closed == Boolean.TRUE) 
            documentClosed();
        sendResult(requestId, closed, exception);
    }

    // Returns
    //  null: editedDoc == null so it has been closed already.
    //  TRUE: Document closed.
    //  FALSE: Document has been modified (save needed): do not close.
    private Boolean doCloseDocument(boolean confirm) {
        if (editedDoc == null) {
            return null;
        } else if (confirm || !editedDoc.isSaveNeeded()) {
            setEditedDocument(null);
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    public void documentClosed() {
        assert (editedDoc == null);
        sendEvent("documentClosed", null, null);
    }

    public void sync(int requestId, String uid, String text, double o) {
        // The offset arrives as a JSON number and is truncated toward zero.
        int offset = (int) o;

        Object result = null;
        Exception exception = null;

        // syncing covers the whole doSync call and is reset in finally, so the view and mark
        // events caused by this edit are not sent to the client.
        syncing = true;
        try {
            result = doSync(uid, text, offset);
        } catch (Exception e) {
            exception = e;
        } finally {
            syncing = false;
        }

        sendResult(requestId, result, exception);
    }

    /**
     * Applies the client's text to the text node with this UID, then moves the caret to offset,
     * all inside one beginMark/endMark pair. An offset outside [0, length] is clamped so the caret
     * is still set, and then reported as an internal error. Example: offset 12 on a 10-character
     * node puts the caret at 10 and throws "offset=12 outside [0,10]".
     */
    private Object doSync(String uid, String text, int offset) throws Exception 
    {
        if (docView == null) {
            throw new RuntimeException(Msg.msg("internalError", "null document view"));
        }

        String error = null;

        MarkManager markManager = docView.getMarkManager();

        // endMark runs in finally, so every beginMark is paired with an endMark even when an edit
        // throws.
        markManager.beginMark();

        try {
            Node node = docView.getNodeByUID(uid);
            if (node == null || !(node instanceof TextNode)) {
                error = "uid=" + uid + " is not a text node";
            } else {
                TextNode textNode = (TextNode) node;

                // A null text only moves the caret.
                if (text != null) {
                    if (textNode.isEditable()) {
                        setTextNodeChars(textNode, text, offset);
                    } else {
                        // Unexpected, i.e., broken invariant.
                        error = "uid=" + uid + " is a non-editable text node"; 
                    }
                }

                // Clamp the caret offset to the text node.
                int textLength = textNode.getTextLength();
                // Integer.MIN_VALUE means the offset was in range. Otherwise the variable holds
                // the rejected offset for the message.
                int fatal = Integer.MIN_VALUE;
                if (offset < 0) {
                    fatal = offset;
                    offset = 0;
                } else if (offset > textLength) {
                    fatal = offset;
                    offset = textLength;
                }

                markManager.set("DOT", textNode, offset, true);

                if (fatal != Integer.MIN_VALUE)
                    error = "offset=" + Integer.toString(fatal) + " outside [0," + Integer.toString(textLength) + "]"; 
            }
        } finally {
            markManager.endMark();
        }

        if (error != null) {
            throw new RuntimeException(Msg.msg("internalError", "cannot sync: " + error));
        }
        return Boolean.TRUE;
    }

    // offset is the caret position in newText after the change. It is used
    // to apply the change incrementally when possible.
    private static void setTextNodeChars(TextNode node, String newText, int offset) {
        // Compares the old and new text to turn the change into a single insert or delete just
        // before the caret. Any other change, or a caret outside the new text, replaces the whole
        // text.
        int newLen = newText.length();

        if (offset < 0 || offset > newLen) {
            node.setText(newText);
        } else {
            String oldText = node.getText();
            int oldLen = oldText.length();
            int incr = newLen - oldLen;

            // Insert example: old "abc", new "abXc", caret 3. incr is 1, so offset becomes 2. The
            // prefixes "ab" and the suffixes "c" match, so "X" is inserted at 2.
            if (incr > 0) {
                // Try an incremental insert of the incr characters
                // preceding offset.
                offset = offset - incr;
                if (offset >= 0 && offset <= oldLen &&
                    oldText.substring(0, offset).equals(newText.substring(0, offset)) &&
                    oldText.substring(offset).equals(newText.substring(offset+incr))) {
                    node.insertText(offset, newText.substring(offset, offset+incr));
                    return;
                }
            } else if (incr < 0) {
                // Try an incremental delete of -incr characters at offset.
                incr = -incr;
                // Delete example: old "abcd", new "ad", caret 1. incr is 2, the prefixes "a"
                // match, and the old text from 3 ("d") equals the new text from 1, so two
                // characters are deleted at 1.
                if (offset+incr >= 0 && offset+incr <= oldLen &&
                    oldText.substring(0, offset).equals(newText.substring(0, offset)) &&
                    oldText.substring(offset+incr).equals(newText.substring(offset))) {
                    node.deleteText(offset, incr);
                    return;
                }
            }

            // Equal lengths, or a change not adjacent to the caret, fall back to replacing the
            // whole text.
            node.setText(newText);
        }
    }

    public void setMarks(int requestId, JsonObject params) {
        Object result = null;
        Exception exception = null;

        // The client's reason string is set on the view only while doSetMarks runs, and cleared in
        // finally.
        docView.setMarksChangedData(params.getString("reason", null));
        try {
            result = doSetMarks(params);
        } catch (Exception e) {
            exception = e;
        } finally {
            docView.setMarksChangedData(null);
        }

        sendResult(requestId, result, exception);
    }

    /**
     * Each of mark, selected2, selected and dot is optional. An absent key leaves that mark alone,
     * an empty string removes it, and any other value is looked up as a UID. Text marks also need
     * a text node and a non-negative offset, otherwise that mark is skipped without error. Dot is
     * set last.
     */
    private Object doSetMarks(JsonObject params) throws Exception {
        if (docView == null) {
            throw new RuntimeException(Msg.msg("internalError", "null document view"));
        }

        MarkManager markManager = docView.getMarkManager();

        markManager.beginMark();
        try {
            int offset;
            Node node;

            String nodeUIDs = params.getString("mark");
            if (nodeUIDs != null) {
                if (nodeUIDs.length() == 0) {
                    markManager.remove("MARK");
                } else {
                    node = docView.getNodeByUID(nodeUIDs);
                    offset = params.getInt("markOffset", -1);
                    if (node != null && (node instanceof TextNode) && offset >= 0)
                        markManager.set("MARK", (TextNode) node, offset, false);
                }
            }

            nodeUIDs = params.getString("selected2");
            if (nodeUIDs != null) {
                if (nodeUIDs.length() == 0) {
                    markManager.remove("SELECTED2");
                } else {
                    node = docView.getNodeByUID(nodeUIDs);
                    if (node != null)
                        markManager.set("SELECTED2", node);
                }
            }

            nodeUIDs = params.getString("selected");
            if (nodeUIDs != null) {
                if (nodeUIDs.length() == 0) {
                    markManager.remove("SELECTED");
                } else {
                    node = docView.getNodeByUID(nodeUIDs);
                    if (node != null)
                        markManager.set("SELECTED", node);
                }
            }

            nodeUIDs = params.getString("dot");
            if (nodeUIDs != null) {
                if (nodeUIDs.length() == 0) {
                    markManager.remove("DOT");
                } else {
                    node = docView.getNodeByUID(nodeUIDs);
                    offset = params.getInt("dotOffset", -1);
                    if (node != null && (node instanceof TextNode) && offset >= 0)
                        markManager.set("DOT", (TextNode) node, offset, true);
                }
            }
        } finally {
            markManager.endMark();
        }
        return Boolean.TRUE;
    }

    public void setClipboard(int requestId, String xc) {
        Object result = null;
        Exception exception = null;

        try {
            result = doSetClipboard(xc);
        } catch (Exception e) {
            exception = e;
        }

        sendResult(requestId, result, exception);
    }

    /**
     * Replies FALSE when the clipboard rejects the text, and TRUE after listeners are told of the
     * change.
     */
    private Object doSetClipboard(String xc) {
        if (!docView.getXMLClipboard().set(xc))
            return Boolean.FALSE;

        // The clipboard changed: notify the editing context listeners.
        docView.notifyContextChangeListeners();
        return Boolean.TRUE;
    }

    public void setPrimarySelection(int requestId, String s) {
        Object result = null;
        Exception exception = null;

        try {
            result = doSetPrimarySelection(s);
        } catch (Exception e) {
            exception = e;
        }

        sendResult(requestId, result, exception);
    }

    /**
     * Puts the string on the environment's system selection and replies with whether
     * ClipboardHelper succeeded.
     */
    private Object doSetPrimarySelection(String s) {
        boolean set = ClipboardHelper.setSelection(commandEnv.getSystemSelection(), s);
        return set ? Boolean.TRUE : Boolean.FALSE;
    }

    public void executeCommand(int requestId, double n, 
                               String command, String parameter) {
        Object result = null;
        Exception exception = null;

        try {
            result = doExecuteCommand(n, command, parameter);
        } catch (Exception e) {
            exception = e;
        }

        sendResult(requestId, result, exception);
    }

    /**
     * The mode n arrives as a JSON number and is compared with the EXECUTE_ constants. Test
     * returns whether prepare succeeds. Helper and normal return the CommandResult, or null when
     * the command is unknown or not prepared. Any n other than 0 or 1 runs execute.
     */
    private Object doExecuteCommand(double n, 
                                    String commandName, String parameter) 
        throws Exception {
        if (docView == null) {
            throw new RuntimeException(Msg.msg("internalError", "null document view"));
        }

        boolean prepared = false;

        Command command = commandEnv.getCommandRegistry().getCommand(commandName);
        if (command != null && (command instanceof CommandBase)) {
            CommandBase cmd = (CommandBase) command;

            prepared = cmd.prepare(docView, parameter, -1, -1);
            if (n == EXECUTE_TEST) {
                return prepared ? Boolean.TRUE : Boolean.FALSE;
            } else {
                CommandResult cmdRes = null;
                if (prepared) {
                    if (n == EXECUTE_HELPER)
                        cmdRes = cmd.doExecute(docView, parameter, -1, -1);
                    else // EXECUTE_NORMAL.
                        cmdRes = cmd.execute(docView, parameter, -1, -1);
                }
                return cmdRes;
            }
        } else {
            return (n == EXECUTE_TEST) ? Boolean.FALSE : null;
        }
    }

    public void loadResource(int requestId, String url) {
        Object result = null;
        Exception exception = null;
        try {
            result = doLoadResource(url);
        } catch (Exception e) {
            exception = e;
        }
        sendResult(requestId, result, exception);
    }

    /**
     * An unknown non-file location yields null instead of failing, but a known location without
     * the read bit throws. The MIME type is guessed from the URL's extension. With a type, the
     * bytes are wrapped in a Blob; without one, the raw bytes are returned.
     */
    private Object doLoadResource(String url) throws Exception {
        URL uri;
        try {
            uri = URLUtil.createURL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(Msg.msg("notAnURL", url));
        }
        try {
            checkReadPermission(uri.toExternalForm());
        } catch (UnsupportedOperationException e) {
            return null;
        }

        byte[] bytes = URLUtil.loadBytes(uri);
        MIMETypes mimeTypes = MIMETypes.getMIMETypes(server);
        String mimeType = mimeTypes.getMIMETypeForExtension(url);
        if (mimeType == null)
            return bytes;
        else
            return new Blob(bytes, mimeType);
    }

    /**
     * Text is stored as UTF-8 bytes with a text/plain type that names that charset.
     */
    public void storeResource(int requestId, String s, String url) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        storeResource(requestId, bytes, "text/plain;charset=UTF-8", url);
    }

    public void storeResourceB(int requestId, Blob blob, String url) {
        storeResource(requestId, blob.data, blob.type, url);
    }

    private void storeResource(int requestId, byte[] bytes, String mimeType,
                               String uri) {
        Object result = null;
        Exception exception = null;

        try {
            result = doStoreResource(bytes, mimeType, uri);
        } catch (Exception e) {
            exception = e;
        }

        sendResult(requestId, result, exception);
    }

    /**
     * An unknown non-file location yields FALSE without writing. An existing local file is
     * rewritten with FileUtil only when its content differs, and is then reported TRUE. Other
     * targets are written through the drive for the URI, with parent directories created except
     * for the root.
     */
    private Object doStoreResource(byte[] bytes, String mimeType, String uri)
        throws Exception {
        URI url;
        try {
            url = new URI(uri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(Msg.msg("badURI", uri, ThrowableUtil.reason(e)));
        }
        try {
            checkWritePermission(url.toASCIIString());
        } catch (UnsupportedOperationException e) {
            // Unknown location: quiet failure.
            return Boolean.FALSE; 
        }
        
        File file = null;
        if ("file".equals(url.getScheme())) {
            try {
                file = new File(url);
            } catch (Exception ignored) {
                // No file.
            }
        }
        
        // If the file already exists, write it only if its content differs.
        if (file != null && file.isFile()) {
            Boolean sameContent = null;
            // Different lengths settle the comparison without reading the file. They also make
            // sure sameBytes only runs on equal lengths.
            if (file.length() != bytes.length) {
                sameContent = Boolean.FALSE;
            } else {
                try {
                    sameContent = sameBytes(file, bytes) ?
                        Boolean.TRUE : Boolean.FALSE;
                } catch (IOException ignored) {
                    // Inconclusive. Use the drive below.
                }
            }
            
            if (sameContent != null) {
                if (sameContent == Boolean.FALSE)
                    FileUtil.saveBytes(bytes, file);
                return Boolean.TRUE;
            }
        }
        
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                
        String[] name = new String[1];
        // Drives.get returns the drive and fills name[0] with the path inside it. A null path
        // means the URI cannot be used.
        Drive drive = Drives.get(url, name);
        String path = name[0];
        if (path == null)
            throw new IllegalArgumentException(Msg.msg("unusableURI", url));
        
        String parentPath = PathUtil.getParent(path);
        if (parentPath != null && !"/".equals(parentPath))
            drive.mkdirs(parentPath);
        
        OutputStream os = drive.openOutputStream(path, mimeType);
        try {
            FileUtil.copyFile(bais, os);
        } finally {
            // An exception from close is ignored once the copy has finished or failed.
            try {
                os.close();
            } catch (IOException ignored) {}
        }

        return Boolean.TRUE;
    }

    /**
     * Reads the file in 64 KiB chunks and compares each chunk with the same range of the array. A
     * file longer than the array fails as soon as a chunk would pass its end.
     */
    private static boolean sameBytes(File file, byte[] bytes)
        throws IOException {
        boolean sameContent = true;
        int length = bytes.length;
        int offset = 0;
        
        FileInputStream fis = new FileInputStream(file);
        try {
            int bufferLength = 64 * 1024;
            byte[] buffer = new byte[bufferLength];
            int n;
            while ((n = fis.read(buffer)) != -1) {
                if (offset + n > length ||
                    !Arrays.equals(buffer, 0, n,
                                   bytes, offset, offset+n)) {
                    sameContent = false;
                    break;
                }
                
                offset += n;
            }
        } finally {
            fis.close();
        }
        
        return sameContent;
    }
    
    public void listRootDirectories(int requestId) {
        Object result = null;
        Exception exception = null;
        try {
            result = doListRootDirectories();
        } catch (Exception e) {
            exception = e;
        }
        sendResult(requestId, result, exception);
    }

    /**
     * Returns one object per FileAccess entry, holding its label, its ASCII URI and its read-only
     * flag, in entry order. The per-client fileAccess is used when one was set.
     */
    private Object doListRootDirectories() throws Exception {
        JsonArray result = new JsonArray();

        for (FileAccess.Entry entry : fileAccess.entries) {
            JsonObject object = new JsonObject();
            object.put("label", entry.label);
            object.put("uri", entry.uri.toASCIIString());
            object.put("readonly", entry.readonly);
            result.add(object);
        }

        return result;
    }

    public void listFiles(int requestId, String uri) {
        Object result = null;
        Exception exception = null;
        try {
            result = doListFiles(uri);
        } catch (Exception e) {
            exception = e;
        }
        sendResult(requestId, result, exception);
    }

    /**
     * The first listed item describes the path itself. A plain file returns its own info object, a
     * directory returns an array of its children's info, and an empty listing returns an empty
     * object.
     */
    private Object doListFiles(String uri) throws Exception {
        URI url;
        try {
            url = new URI(uri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(Msg.msg("badURI", uri, ThrowableUtil.reason(e)));
        }
        checkReadPermission(url.toASCIIString());

        String[] name = new String[1];
        Drive drive = Drives.get(url, name);
        String path = name[0];
        if (path == null)
            throw new IllegalArgumentException(Msg.msg("unusableURI", url));

        PropertyList[] list = 
            drive.getProperties(path, Property.MEDIUM_LISTING, true);
        int count = list.length;
        if (count == 0)
            return new JsonObject();

        JsonObject jsonFile = toFileInfo(list[0]);
        Object directory = jsonFile.get("directory");
        if (!Boolean.TRUE.equals(directory))
            return jsonFile;

        JsonArray result = new JsonArray();
        for (int i = 1; i < count; ++i) 
            result.add(toFileInfo(list[i]));
        return result;
    }

    /**
     * Each item becomes an object with the name, the directory flag, the length and the
     * last-modified value taken from the drive's property list.
     */
    private static JsonObject toFileInfo(PropertyList list) {
        JsonObject object = new JsonObject();
        object.put("name", list.getName());
        object.put("directory", list.isDirectory());
        object.put("size", list.getLength());
        object.put("date", list.getLastModified());
        return object;
    }

    public void createDirectory(int requestId, String uri) {
        Object result = null;
        Exception exception = null;
        try {
            result = doCreateDirectory(uri);
        } catch (Exception e) {
            exception = e;
        }
        sendResult(requestId, result, exception);
    }

    /**
     * Needs write permission. The result of mkdirs is returned as TRUE or FALSE.
     */
    private Object doCreateDirectory(String uri) throws Exception {
        URI url;
        try {
            url = new URI(uri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(Msg.msg("badURI", uri, ThrowableUtil.reason(e)));
        }
        checkWritePermission(url.toASCIIString());

        String[] name = new String[1];
        Drive drive = Drives.get(url, name);
        String path = name[0];
        if (path == null)
            throw new IllegalArgumentException(Msg.msg("unusableURI", url));
        
        return drive.mkdirs(path) ? Boolean.TRUE : Boolean.FALSE;
    }
}
