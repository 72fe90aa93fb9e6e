package com.obdelio.xmledit.edit;

import com.obdelio.guiutil.ClipboardHelper;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A clipboard featuring enhanced capabilities vs the system clipboard.
 * In a nutshell, methods set, get, startCaching, stopCaching,
 * addPropertyChangeListener and getNodes are the most often used:
 *
 * <ul>
 *
 * <li>
 * Whereas the system clipboard only handles transferable, this
 * class understands XML text and can deliver it as nodes, that is,
 * instances of Node class.
 * </li>
 *
 * <li>
 * It detects when its "XML content" belongs to another application
 * (lostOwnership callback) and frees its copy of the clipboard
 * content.
 * </li>
 *
 * <li>
 * It fires a PropertyChangeEvent, whenever a change to its "XML content"
 * has been detected.
 * </li>
 *
 * <li>
 * Class XMLClipboard implement a simple cache. Its main purpose is to
 * minimize the cost of most often called method getNodes.
 * </li>
 *
 * </ul>
 */
public final class XMLClipboard implements ClipboardOwner 
{
    /**
     * Info holding the pertinent information about what's stored in
     * an XMLClipboard at a given time. Info instances are used by
     * XMLClipboard internally and are part of the event sent
     * to its PropertyChangeListeners.
     * @see XMLClipboard
     * @see XMLClipboard#getInfo
     * @see XMLClipboard#addPropertyChangeListener
     */
    public static final class Info
    {
        /**
         * The "XML content" currently present in the clipboard.
         * Can be null, for example when the system clipboard content
         * is an image.
         */
	public String content;
        
        /**
         * True when content is a text starting with "&lt;?xml ".
         */
        public boolean isXMLContent;
        
        /**
         * True when content has been copied to the system clipboard
         * by us. False when our copy belongs to another application
         * which previously copied it to the system clipboard.
         */
	public boolean ownsContent;

        /**
         * May be null. Tree version of "XML content".
         */
	public Node[] parsedContent;
        
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("content=\n---\n");
            // Compared by identity, not text. An Info filled by getInfo can hold the sentinel,
            // while one delivered by an event has it turned into null.
            if (content == NO_USABLE_CONTENT)
                builder.append("(no usable content)");
            else
                builder.append(content);
            builder.append("\n---\nisXMLContent="); 
            builder.append(isXMLContent);
            builder.append(" ownsContent="); 
            builder.append(ownsContent);
            builder.append(" parsedContent="); 
            if (isPlainText(parsedContent))
                builder.append("(plain text)");
            else
                builder.append(parsedContent);
            return builder.toString();
        }
    }

    /**
     * Detects the fact that a tree of nodes is actually just
     * wrapped plain text. The trick used here is to
     * check whether a flag has been attached to the single Text
     * node of the tree.
     * @param nodes a tree of nodes. May be null.
     * @return true when the tree of nodes is plain text; false
     *   otherwise.
     * @see #wrapPlainText
     * @see #getPlainText
     */
    public static boolean isPlainText(Node nodes[])
    {
        if (nodes == null || nodes.length != 1)
            return false;

        Node node = nodes[0];

        // The property tells wrapped plain text apart from parsed XML that happens to be a single
        // Text node.
        return node.getType() == Node.Type.TEXT &&
            node.hasProperty(PLAIN_TEXT_PROP_NAME);
    }
    
    public static String getPlainText(Node nodes[])
    {
        if (!isPlainText(nodes))
            return null;

        return ((Text)nodes[0]).getText();
    }
    
    public static Node[] wrapPlainText(String s)
    {
        // The sentinel must never become visible text.
        assert s != null && s != NO_USABLE_CONTENT;

        Text text = new Text(s);
        text.putProperty(PLAIN_TEXT_PROP_NAME, Boolean.TRUE); 
        return new Node[] { text };
    }

    // -----------------------------------------------------------------------

    private static final 
    String NO_USABLE_CONTENT = "NO_USABLE_CONTENT";

    /**
     * The namespace comes from the class name, for example
     * "java:com.obdelio.xmledit.edit.XMLClipboard", so the flag cannot clash with other node
     * properties. This must stay declared above PLAIN_TEXT_NODES: static initializers run in
     * textual order, and wrapPlainText reads this field.
     */
    private static final Name PLAIN_TEXT_PROP_NAME =
        Name.get(Namespace.get("java:" + XMLClipboard.class.getName()),
                 "plainText");

    /**
     * An array of one plain text node.
     * @see #isPlainText
     */
    public static final Node[] PLAIN_TEXT_NODES = wrapPlainText("#text");

    /**
     * Name of the property of the PropertyChangeEvent fired when the
     * "XML content" of this XMLClipboard changes.
     * @see #getInfo
     */
    public static final String XML_CLIPBOARD_CONTENT_PROPERTY =
        "XML_CLIPBOARD_CONTENT";

    // Pairs: flavor to look for, whether its data is XML.
    // From most to less preferred.
    private static final Object[] FLAVOR_TESTS =
    {
        XMLTransferable.APPLICATION_XML_FLAVOR, Boolean.TRUE,
        XMLTransferable.TEXT_XML_FLAVOR, Boolean.TRUE,
        DataFlavor.stringFlavor, Boolean.FALSE
    };

    // -----------------------------------------------------------------------

    /**
     * Associated clipboard.
     */
    public final Clipboard clipboard;

    /**
     * Previous "XML content" when it has been changed.
     */ 
    private Info oldInfo;

    /**
     * Last (new) value for "XML content" when it has been changed.
     */ 
    private Info newInfo;

    /**
     * The property change event fired when the "XML content" is changed.
     */ 
    private PropertyChangeEvent event;

    /**
     * Listeners.
     */
    private PropertyChangeListener[] listeners;

    /** 
     * Caching allowed if > 0.
     */
    private int caching;

    /**
     * "XML content" cache. Can be null, or NO_USABLE_CONTENT or XML
     * or plain text.
     */
    private String content;

    /**
     * True when content is a text starting with "&lt;?xml ".
     */
    private boolean isXMLContent;

    /**
     * True when content has been copied to the system clipboard by us.
     * False when our copy belongs to another application which previously
     * copied it to the system clipboard.
     */
    private boolean ownsContent;

    /**
     * Cached tree version of "XML content". Can be null.
     */
    private Node[] parsedContent;

    // ----------------------------------------------------------------------
    // Initialization
    // ----------------------------------------------------------------------

    public XMLClipboard(Clipboard clipboard)
    {
        // A null clipboard falls back to the system clipboard, so the field is never null.
        this.clipboard = 
            (clipboard != null) ? clipboard : ClipboardHelper.getSystemClipboard();

        // The event is built once around these two Info objects. Later changes overwrite their
        // fields instead of replacing them, so the event always carries the current pair.
        // Listeners must read it during the callback and not keep it.
        oldInfo = new Info();
        newInfo = new Info();
        event = new PropertyChangeEvent(this, 
                                        XML_CLIPBOARD_CONTENT_PROPERTY,
                                        oldInfo, newInfo);

        listeners = new PropertyChangeListener[0];
    }

    // ----------------------------------------------------------------------
    // Set and get
    // ----------------------------------------------------------------------

    /**
     * Copies an "XML content" to the clipboard. If content starts with
     * "&lt;?xml ", it is copied as XML. If it starts with the HTML marker,
     * the marker is removed and the rest is copied as HTML. Otherwise,
     * content is copied as plain text.
     * @param content "XML content" to be copied. When null, this
     *   XMLClipboard is emptied.
     * @return true unless an error occured while copying content to
     *   the system clipboard.
     */
    public boolean set(String content)
    {
        if (content == null)
            return unset("unset");

        // Snapshot the previous state before overwriting it, so listeners see the before and
        // after.
        oldInfo.content      = this.content;
        oldInfo.isXMLContent = isXMLContent;
        oldInfo.ownsContent  = ownsContent;
        oldInfo.parsedContent = parsedContent;

        // Only this exact prefix, including the trailing space, marks XML.
        isXMLContent = content.startsWith("<?xml ");

        boolean htmlContent = false;

        if (!isXMLContent)
        {
            // HTML content is plain text with a 4-character
            // marker prepended.
            htmlContent = content.startsWith("\uefed\uefec\uefeb\uefea");
            // Strip the 4-character marker so only the HTML text reaches the clipboard.
            if (htmlContent)
                content = content.substring(4);
        }

        this.content = content;
        ownsContent  = true;
        // Forces getNodes to parse the new content again.
        parsedContent = null;

        Transferable transferable;
        
	if (isXMLContent)
            transferable = new XMLTransferable(content);
        else if (htmlContent)
            transferable = new HTMLStringTransferable(content);
        else
            // Plain text.
            transferable = new StringSelection(content);

        boolean res = false;
        
        try
        {
            // Passing this as owner makes lostOwnership fire when another application later takes
            // the clipboard.
            clipboard.setContents(transferable, this);
            res = true;
        } 
        catch (Exception exception)
        {
            // IllegalStateException can be thrown by setContents().

            ClipboardHelper.reportError("cannot copy data to system clipboard",
                                        exception);
            // On failure the cache is emptied (parsedContent is already null), but listeners are
            // still notified below.
            this.content  = null;
            isXMLContent = false;
            ownsContent  = false;
        }

        notifyListeners("set");

        return res;
    }

    /*
     * Empties this XMLClipboard iff it caches anything.
     */ 
    private boolean unset(String reason)
    {
        // Nothing happens and no event fires when nothing is cached. The sentinel is non-null, so
        // it does get cleared.
        if (content != null)
        {
            oldInfo.content      = content;
            oldInfo.isXMLContent = isXMLContent;
            oldInfo.ownsContent  = ownsContent;
            oldInfo.parsedContent = parsedContent;

            content      = null;
            isXMLContent = false;
            ownsContent  = false;
            parsedContent = null;

            notifyListeners(reason);
        }

        return true;
    }

    /**
     * Retrieves an "XML content" from the clipboard. The cached content is
     * returned when it is owned by this XMLClipboard or when caching > 0;
     * otherwise the system clipboard is queried. When caching > 0, the
     * programmer who called startCaching is responsible for calling
     * stopCaching when fresh clipboard content is needed.
     * @return retrieved "XML content". Can be null (when no usable content is
     *    present in the clipboard, for example when the system clipboard
     *    content is an image).
     */
    public String get()
    {
        if (content != null)
        {
            // Owned content cannot differ from the system clipboard until lostOwnership clears it,
            // so it is never re-read. A cached sentinel under caching also returns null without
            // querying again.
            if (ownsContent || caching > 0)
                return (content == NO_USABLE_CONTENT) ? null : content;
        }

        // Without caching, every call on foreign content queries the system clipboard and fires an
        // event.
        query();
 
        return (content == NO_USABLE_CONTENT) ? null : content;
    }

    /**
     * Reads the content of the system clipboard and caches it.
     */
    private void query()
    {
        // Saved before the query overwrites the cache, so listeners get the old values.
        oldInfo.content      = content;
        oldInfo.isXMLContent = isXMLContent;
        oldInfo.ownsContent  = ownsContent;
        oldInfo.parsedContent = parsedContent;

        Transferable transferable = null;

        try
        {
            transferable = clipboard.getContents(this);
        }
        catch (Exception exception)
        {
            // A failure is reported and then handled like an empty clipboard.
            ClipboardHelper.reportError("cannot get data from system clipboard",
                                        exception);
        }

        DataFlavor[] flavors;
        DataFlavor   flavor;
        Boolean      flagOrString;
        String       s = null;
        boolean      xml = false;

        if (transferable != null)
        {
            flavors = transferable.getTransferDataFlavors();

            // FLAVOR_TESTS is read as pairs, in order of preference. The first flavor that is
            // advertised and readable wins.
            for (int i = 0; i < FLAVOR_TESTS.length; i += 2)
            {
                flavor = (DataFlavor)FLAVOR_TESTS[i];
                flagOrString = (Boolean)FLAVOR_TESTS[i+1];

                try
                {
                    if (ArrayUtil.indexOf(flavors, flavor) >= 0)
                    {
                        // A failed read or a non-String result throws, is caught below, and the
                        // next flavor is tried.
                        s = (String)transferable.getTransferData(flavor);
                        
                        xml = flagOrString.booleanValue();
                        break;
                    }
                } 
                catch (Exception ignored)
                {
                    // Try next flavor.
                }
            }
        }

        if (s == null)
        {
            // The sentinel, unlike null, marks "queried, nothing usable". This lets get return it
            // from the cache instead of querying again.
            s = NO_USABLE_CONTENT;
            xml = false;
        }

        content      = s;
        isXMLContent = xml;
        ownsContent  = false;
        parsedContent = null;

        notifyListeners("query");
    }

    /**
     * @see #get
     */
    public void startCaching()
    {
        // Calls nest: each startCaching must be balanced by one stopCaching.
        ++caching;
    }

    /**
     * @see #get
     */
    public void stopCaching()
    {
        // Extra stopCaching calls are ignored, so the counter never goes negative.
        if (caching > 0)
        {
            --caching;

            // When the last caching scope ends, foreign content is dropped so the next get reads
            // fresh data.
            if (caching == 0 && !ownsContent)
                unset("stopCaching");
        }
    }

    /**
     * @see #addPropertyChangeListener
     */
    public Info getInfo(Info info)
    {
        // Passing an Info in lets callers reuse it. The content copied here may be the raw
        // sentinel.
        if (info == null)
            info = new Info();

        info.content      = content;
        info.isXMLContent = isXMLContent;
        info.ownsContent  = ownsContent;
        info.parsedContent = parsedContent;

        return info;
    }
 
    // -----------------------------------------------------------------------
    // PropertyChangeListeners
    // -----------------------------------------------------------------------

    /**
     * Adds given PropertyChangeListener to this XMLClipboard.
     * @param listener a PropertyChangeListener.
     * @see #getInfo
     */
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        // Removing first keeps each listener registered once; adding it again moves it to the end.
        removePropertyChangeListener(listener);
        listeners = ArrayUtil.append(listeners, listener);
    }

    /**
     * Removes given PropertyChangeListener from this XMLClipboard.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        int i = ArrayUtil.find(listeners, listener);
        if (i >= 0)
            listeners = ArrayUtil.removeAt(listeners, i);
    }

    /**
     * Returns all PropertyChangeListeners registered with this object.
     */
    public PropertyChangeListener[] getPropertyChangeListeners()
    {
        return listeners;
    }

    /**
     * Notifies all registered PropertyChangeListeners.
     */
    private void notifyListeners(String reason)
    {
        newInfo.content      = content;
        newInfo.isXMLContent = isXMLContent;
        newInfo.ownsContent  = ownsContent;
        newInfo.parsedContent = parsedContent;

        // NO_USABLE_CONTENT is reported to listeners as null.

        if (oldInfo.content == NO_USABLE_CONTENT)
            oldInfo.content  = null;
        if (newInfo.content == NO_USABLE_CONTENT)
            newInfo.content  = null;

        // The loop uses the array captured here, so listeners added or removed during notification
        // do not change this round.
        PropertyChangeListener[] listeners = this.listeners;
        for (PropertyChangeListener listener : listeners)
            listener.propertyChange(event);
    }

    // ---------------------------------------------------------------------
    // ClipboardOwner implementation.
    // ---------------------------------------------------------------------
    
     /**
      * Empties this XMLClipboard once it has lost ownership of the
      * clipboard.
      */
    public void lostOwnership(Clipboard ignored, Transferable contents)
    {
        unset("lostOwnership");
    }

    // ---------------------------------------------------------------------
    // Cache
    // ---------------------------------------------------------------------

    /**
     * Returns a tree of nodes representing the "XML content" present in
     * the clipboard. For the current content of this XMLClipboard, the
     * tree is cached and returned as is, not copied.
     *
     * @param content When not null, content is used as input instead
     *   of retrieving "XML content" from clipboard.
     * @return "XML content" present in the clipboard represented as a
     *   tree of nodes. A single plain text node when the "XML content"
     *   is plain text or is XML which cannot be parsed. May be null.
     */
    public Node[] getNodes(String content)
    {
        Node[] nodes = null;

        // After this call, content is the same instance as this.content, which makes the identity
        // test below succeed.
        if (content == null)
            content = get();

        if (content != null)
        {
            // Implementation note:
            // - (content == this.content) iff content is
            //   the _current_ content of this XMLClipboard.

            if (content == this.content)
            {
                if (parsedContent == null)
                {
                    Node nodes2[];

                    if (isXMLContent)
                    {
			// A parse failure is cached as plain text too, so parsing is not retried for the same
			// content.
			nodes2 = ClipboardFormat.parse(this.content);
                        if (nodes2 == null)
                            // Cannot be parsed.

                            nodes2 = wrapPlainText(this.content);
                    }
                    else
                        nodes2 = wrapPlainText(this.content);

                    parsedContent = nodes2;
                }

                // The cached array is shared between callers.
                nodes = parsedContent;
            }
            else
            {
                // A string other than the current content is parsed on every call and never
                // cached.
                nodes = ClipboardFormat.parse(content);
                if (nodes == null)
                    // Cannot be parsed.

                    nodes = wrapPlainText(content);
            }
        }

        return nodes;
    }

    /**
     * Same as getNodes, except that a new tree of nodes is always
     * returned and nothing is cached.
     *
     * @param content When not null, content is used as input instead
     *   of retrieving "XML content" from clipboard.
     * @return "XML content" present in the clipboard represented as a
     *   tree of nodes. A single plain text node when the "XML content"
     *   is plain text or is XML which cannot be parsed. May be null.
     */
    public Node[] copyNodes(String content)
    {
        Node[] nodes = null;

        if (content == null)
            content = get();

        if (content != null)
        {
            // Implementation note:
            // - (content == this.content) iff content is
            //   the _current_ content of this XMLClipboard.

            if (content == this.content)
            {
                // Parses again every time, so callers may modify the result without affecting the
                // cache.
                if (isXMLContent)
                {
                    nodes = ClipboardFormat.parse(this.content);
                    if (nodes == null)
                        // Cannot be parsed.

                        nodes = wrapPlainText(this.content);
                }
                else
                    nodes = wrapPlainText(this.content);
            }
            else
            {
                nodes = ClipboardFormat.parse(content);
                if (nodes == null)
                    // Cannot be parsed.

                    nodes = wrapPlainText(content);
            }
        }

        return nodes;
    }

    // ----------------------------------------------------------------------
    // Global or shared XMLClipboard
    // ----------------------------------------------------------------------
    
    private static final 
    XMLClipboard[] sharedInstance =  new XMLClipboard[1];

    /**
     * Sets the global or shared XMLClipboard.
     * @param clipboard XMLClipboard to be used. Can be null.
     * @see #getSharedInstance()
     */
    public static final void setSharedInstance(XMLClipboard clipboard)
    {
	// The final one-element array serves as both the holder and the lock, because the field itself
	// never changes.
	synchronized (sharedInstance)
	{
	    sharedInstance[0] = clipboard;
	}
    }

    /**
     * Returns the global or shared XMLClipboard.
     * If the global XMLClipboard is null, one is created with
     * ClipboardHelper.getSystemClipboard() as the underlying 
     * clipboard.
     * @see #setSharedInstance(XMLClipboard)
     */
    public static final XMLClipboard getSharedInstance()
    {
	synchronized (sharedInstance)
	{
	    // Lazy creation happens under the lock, so concurrent first calls get the same instance.
	    // After setSharedInstance(null), the next call creates a new one.
	    if (sharedInstance[0] == null)
		sharedInstance[0] = 
		    new XMLClipboard(ClipboardHelper.getSystemClipboard());

	    return sharedInstance[0];
	}
    }
}
