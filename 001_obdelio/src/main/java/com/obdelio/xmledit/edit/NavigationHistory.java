package com.obdelio.xmledit.edit;

import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.xinclude.XIncludeScheme;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Records the document locations visited by the user, allowing to go back
 * and forward between them.
 */
public final class NavigationHistory
{
    /**
     * Used when no capacity has been set, and whenever setCapacity receives zero or a negative
     * value.
     */
    public static final int DEFAULT_CAPACITY = 10;

    /**
     * A document location. Either node is set (text null, offset 0), or text and offset are set
     * (node null).
     */
    public static final class Location
    {
        public final Node node;

        public final TextNode text;

        public final int offset;

        private Location(Mark mark)
        {
            // A text location keeps its text node and offset. Any other mark is reduced to its
            // node.
            if(mark.getType() == Mark.Type.TEXT_LOCATION) {
                TextLocation loc = (TextLocation)mark;
                node = null;

                text = loc.getTextNode();
                offset = loc.getOffset();
            } else {
                node = mark.getNode();

                text = null;
                offset = 0;
            }
        }

        private Location(Node node)
        {
            this.node = node;

            text = null;
            offset = 0;
        }

        /**
         * Nodes are compared by identity, not by content. Two nodes with equal content are
         * different locations.
         */
        public boolean equals(Object obj)
        {
            if(obj == null || !(obj instanceof Location)) {
                return false;
            }

            Location loc = (Location)obj;

            return node == loc.node && text == loc.text && offset == loc.offset;
        }
    }

   /**
    * An entry of a navigation-history. Its public fields are immutable.
    *
    * @see NavigationHistory
    */
    public static final class Entry
    {
        /**
         * previous and next make the entries a doubly linked list. history is the head, which is
         * the oldest entry.
         */
        private Entry previous;

        private Entry next;

        /**
         * Document-URL.
         */
        public final URL documentURL;

        /**
         * ID of the Mark recording the location of this entry.
         */
        public final String markId;

        /**
         * XPointer of the element containing the location. May be NULL.
         */
        public final String xpointer;

        /**
         * Short description of the document-location.
         *
         * @see #toHTMLLabel
         */
        public final String description;

        /**
         * True for the entry recording the location left when navigating
         * through the history.
         */
        public final boolean isHome;

        private Entry(URL documentURL, String markId, String xpointer,
            String description, boolean isHome)
        {
            this.documentURL = documentURL;
            this.markId      = markId;
            this.xpointer    = xpointer;

            this.description = description;
            this.isHome      = isHome;
        }

        /**
         * Appends an HTML string label describing this entry.
         *
         * @param activeForeground If false, the URL is rendered in gray.
         */
        public void toHTMLLabel(boolean activeForeground, StringBuilder buf)
        {
            if(description != null) {
                buf.append("<span");

                if(isHome) {
                    buf.append(" style=\"font-style: italic;\"");
                }

                buf.append('>');
                XMLText.escapeXML(description, buf);
                buf.append("</span><br>\n");
            }

            buf.append("<tt style=\"font-size: 90%");

            if(!activeForeground) {
                buf.append("; color: gray");
            }

            buf.append(";\">");
            buf.append(URLUtil.toShortLabel(documentURL, 40));
            buf.append("</tt>");
        }

        /**
         * Returns a string describing this entry (e.g., for debugging
         * purposes).
         */
        public String toString()
        {
            StringBuilder buf = new StringBuilder();

            buf.append("NavigationHistory.Entry[documentURL=");
            buf.append(documentURL);

            buf.append(",markId=");
            buf.append(markId);

            if(xpointer != null) {
                buf.append(",xpointer=");
                buf.append(xpointer);
            }

            if(description != null) {
                buf.append(",description=");
                buf.append(description);
            }

            buf.append(']');
            return buf.toString();
        }
    }

   /**
    * Notified when the navigation-history has changed.
    * <p>A navigation-history is a linked-list of
    * {@link NavigationHistory.Entry}.
    *
    * @see NavigationHistory#addListener
    * @see NavigationHistory#removeListener
    */
    public interface Listener
    {
      /**
       * Invoked when the navigation-history has changed.
       *
       * @see NavigationHistory#getCurrentEntry
       */
        void navigationHistoryChanged();
    }

    /**
     * Every add or remove builds a new array and never changes the old one in place.
     * notifyListeners therefore loops over a stable array even if a listener adds or removes
     * listeners.
     */
    private Listener[] listeners = new Listener[0];

    private int capacity = DEFAULT_CAPACITY;

    /**
     * Gives each non-home entry a unique mark ID. It only grows, so IDs are never reused within
     * this history.
     */
    private long markCounter;

    /**
     * Weak references keep the history from holding documents alive. Once a document is collected,
     * its entries can no longer be resolved to a location.
     */
    private HashMap<URL, WeakReference<Document>> documentMap;

    /**
     * Head of the list, the oldest entry. Null when the history is empty.
     */
    private Entry history;

    /**
     * The entry selected by goBack, goForward or go. Null means we are not browsing, as after add
     * or after returning to the home entry.
     */
    private Entry current;

    /**
     * Every home entry uses this fixed ID. discardEntry never removes a mark with this ID.
     */
    private static final String HOME_MARK_ID = "navigation._home";

    public NavigationHistory()
    {
        documentMap = new HashMap<URL, WeakReference<Document>>();
    }

    /**
     *
     * @param listener Identical listeners are NOT registered.
     *
     * @see #removeListener
     */
    public void addListener(Listener listener)
    {
        // Duplicates are detected by identity (==), not by equals.
        if(indexOfListener(listener) >= 0) {
            return;
        }

        final int length = listeners.length;
        Listener[] tmp = new Listener[length + 1];

        if(length > 0) {
            System.arraycopy(listeners, 0, tmp, 0, length);
        }

        tmp[length] = listener;
        listeners   = tmp;
    }

    /**
     * @see #addListener
     */
    public void removeListener(Listener listener)
    {
        final int index = indexOfListener(listener);

        if(index < 0) {
            return;
        }

        final int length = listeners.length;
        Listener[] tmp = new Listener[length - 1];

        if(index > 0) {
            System.arraycopy(listeners, 0, tmp, 0, index);
        }

        // Number of elements after index. Example: length 3 and index 1 copy element 0, then copy
        // element 2 into slot 1.
        int tmpLength = length - (index + 1);

        if(tmpLength > 0) {
            System.arraycopy(listeners, index+1, tmp, index, tmpLength);
        }

        listeners = tmp;
    }

    private int indexOfListener(Listener listener)
    {
        for(int i = 0; i < listeners.length; ++i) {
            if(listeners[i] == listener) {
                return i;
            }
        }

        return -1;
    }

    private void notifyListeners()
    {
        for(Listener l : listeners) {
            l.navigationHistoryChanged();
        }
    }

    /**
     * Maximun number of entries in the navigation-history. Changing it
     * clears the history.
     *
     * @param capacity <=0 means {@link #DEFAULT_CAPACITY}
     */
    public void setCapacity(int capacity)
    {
        if(capacity <= 0) {
            capacity = DEFAULT_CAPACITY;
        }

        // Setting the current capacity again does not clear the history.
        if(capacity != this.capacity) {
            this.capacity = capacity;
            clear();
        }
    }

    /**
     * @see #setCapacity
     */
    public int getCapacity()
    {
        return capacity;
    }

    /**
     * Clears the history and notifies all listeners.
     */
    public void clear()
    {
        Entry entry = history;
        // next is read after discardEntry, which does not touch the links.
        while(entry != null) {
            discardEntry(entry);
            entry = entry.next;
        }

        current = null;
        history = null;
        notifyListeners();
    }

    /**
     * Removes the Mark of documentURL/markId from the Document associated
     * with this entry.
     */
    private void discardEntry(Entry entry)
    {
        Document doc = getDocument(entry.documentURL);

        // The home mark stays in the document. Only numbered navigation marks are removed.
        if(HOME_MARK_ID.equals(entry.markId)) {
            return;
        }

        if(doc != null) {
            MarkManager manager = (MarkManager)doc.getProperty(
                Constants.MARK_MANAGER_PROPERTY);

            if(manager != null) {
                manager.remove(entry.markId);
            }
        }
    }

    /**
     * Returns the Document registered for url, or NULL if there is none or
     * if it has been garbage collected.
     */
    private Document getDocument(URL url)
    {
        Document doc = null;

        WeakReference ref = documentMap.get(url);
        if(ref != null) {
            doc = (Document)ref.get();
            if(doc == null) {
                //Document has been discarded by the GC.
                documentMap.remove(url);
            }
        }

        return doc;
    }

    /**
     * Registers doc under url using a weak reference.
     */
    private void putDocument(URL url, Document doc)
    {
        documentMap.put(url, new WeakReference<Document>(doc));
    }

    public int getSize()
    {
        int size = 0;
        Entry entry = history;

        while(entry != null) {
            ++size;
            entry = entry.next;
        }

        return size;
    }

    /**
     * Returns the currently selected navigation-history entry. May return
     * NULL.
     *
     * @see #goBack
     * @see #goForward
     */
    public Entry getCurrentEntry()
    {
        return current;
    }

    /**
     * Returns -1 when there is no current entry, that is, when we are not browsing.
     */
    public int getCurrentIndex()
    {
        int selectedIndex = -1;

        if(current != null) {
            Entry entry = history;

            while(entry != null) {
                ++selectedIndex;
                if(entry == current) {
                    break;
                }
                entry = entry.next;
            }
        }

        return selectedIndex;
    }

    /**
     * Returns the index-th element of the navigation-history (an index of 0
     * corresponds to the oldest element in the history). May return NULL.
     *
     * @param index Must be in the range [0 .. size-1].
     */
    public Entry getEntry(int index)
    {
        // An index out of range, negative included, yields null instead of throwing.
        int i     = 0;
        Entry res = null;
        Entry e   = history;

        while(e != null) {
            if(i++ == index) {
                res = e;
                break;
            }

            e = e.next;
        }

        return res;
    }

    /**
     * Returns an array containing the entries of the history.
     *
     * @return Array the oldest history entry <=> array[0].
     */
    public Entry[] getAllEntries()
    {
        Entry[] entries = new Entry[getSize()];
        int i           = 0;
        Entry entry     = history;

        while(entry != null) {
            entries[i++] = entry;
            entry        = entry.next;
        }

        return entries;
    }

    /**
     * Returns the location of the dot if it is inside the selection (or if
     * there is no selection), else the selected node, else the root element.
     */
    public static Location locationFromMarks(MarkManager manager)
    {
        NodeMark selected    = manager.getSelected();

        TextLocation dot     = manager.getDot();
        boolean isDotInRange = false;

        // The dot counts only if it lies inside the selected range. A dot with no selection is
        // kept as it is.
        if(dot != null && selected != null) {
            final TextNode dotText = dot.getTextNode();
            Node from              = selected.getNode();
            NodeMark selected2     = manager.getSelected2();

            Node to = (selected2 == null) ? from : selected2.getNode();
            // from and to must be in document order, or the sibling walk below would never reach
            // 'to'.
            if(EditUtil.checkRange(from.getParent(), from, to) ==
               EditUtil.RangeStatus.REVERSED) {
                Node tmp = from;
                from = to;
                to   = tmp;
            }

            // 'to' is checked separately below.
            for(Node i = from; i != to; i = i.getNextSibling()) {
                if(dotText.isDescendantOf(i)) {
                    isDotInRange = true;
                    break;
                }
            }

            if(!isDotInRange) {
                if(dotText.isDescendantOf(to)) {
                    isDotInRange = true;
                }
            }

            if(!isDotInRange) {
                dot = null;
            }
        }

        // Order of preference: a dot in range, then the selection, then the root element.
        Mark mark = (dot != null) ? dot : selected;
        if(mark == null) {
            return new Location(manager.getDocument().getRootElement());
        } else {
            return new Location(mark);
        }
    }

    /**
     * Adds an entry for location at the end of the navigation-history and
     * notifies all listeners. A trailing "home" entry and all entries
     * following the "current" entry are discarded first. The oldest entries
     * are discarded when the capacity of the history is exceeded. No entry
     * is added if location is the same as the one of the last entry or if
     * no entry can be created for it.
     *
     * @return the added entry or NULL.
     *
     * @see #addListener
     * @see #setCapacity
     */
    public Entry add(Location location)
    {
        Entry lastEntry = getLastEntry();

        // A home entry only holds the position left while browsing. A new add drops it before
        // anything else.
        if(lastEntry != null && lastEntry.isHome) {//special "home" entry
            Entry entry = lastEntry;

            lastEntry = lastEntry.previous;
            if(lastEntry != null) {
                lastEntry.next = null;
            }

            discardEntry(entry);

            if(lastEntry == null) {
                history = null;
            }

            if(current == entry) {
                current = null;
            }
        }

        // While browsing, the new entry goes right after the current one, and the entries after it
        // are dropped.
        if(current != null) {
            lastEntry = current;
        }

        //Discard all entries located "after" current (lastEntry).

        current = null;
        if(lastEntry != null) {
            Entry entry  = lastEntry.next;
            lastEntry.next = null;

            while(entry != null) {
                discardEntry(entry);
                entry = entry.next;
            }
        }

        Entry newEntry = null;

        // Consecutive duplicates are not recorded. If the last entry's mark can't be resolved,
        // isSameLocation is false and a new entry is added.
        if(lastEntry == null || !isSameLocation(lastEntry, location)) {
            newEntry = createEntry(location, false);
        }

        if(newEntry != null) {
            if(lastEntry == null) {
                history = newEntry;
            } else {
                lastEntry.next   = newEntry;
                newEntry.previous = lastEntry;

                // Example: capacity 10 and 11 entries give diff 1. Entry 1 becomes the head and
                // entry 0 is discarded.
                int size = getSize();
                int diff = size - capacity;

                if(diff > 0) {
                    //Discard "oldest" (first) entries.

                    Entry entry = getEntry(diff);

                    Entry e = entry.previous;
                    entry.previous = null;
                    history = entry;

                    while(e != null) {
                        discardEntry(e);
                        e = e.previous;
                    }
                }
            }
        }

        // Listeners are notified even when no entry was added.
        notifyListeners();
        return newEntry;
    }

    /**
     * Returns the last enry in the history. O(n) (where n is the current
     * number of entries).
     */
    private Entry getLastEntry()
    {
        Entry entry     = null;
        Entry candidate = history;

        while(candidate != null) {
            entry     = candidate;
            candidate = candidate.next;
        }

        return entry;
    }

    /**
     * Returns true if the Mark of entry is at location.
     */
    private boolean isSameLocation(Entry entry, Location location)
    {
        // An entry that can't be resolved gives null, which never equals location.
        return location.equals(locationFromEntry(entry));
    }

    private Location locationFromEntry(Entry entry)
    {
        Document doc = getDocument(entry.documentURL);

        if(doc != null) {
            MarkManager manager = (MarkManager)doc.getProperty(
                Constants.MARK_MANAGER_PROPERTY);

            if(manager != null) {
                Mark mark = manager.get(entry.markId);
                if(mark != null) {
                    return new Location(mark);
                }
            }
        }

        return null;
    }

    /**
     * Creates an entry recording location by means of a Mark. Returns NULL
     * if the document has no source URL or no MarkManager.
     */
    private Entry createEntry(Location location, boolean isHome)
    {
        Document doc;
        if(location.text != null) {
            doc = location.text.getDocument();
        } else {
            doc = location.node.getDocument();
        }

        URL documentURL = null;
        if(doc != null) {
            documentURL = doc.getSourceURL();
        }

        // Only a document with a source URL and a MarkManager can be recorded. Otherwise null is
        // returned before any mark is set.
        if(documentURL == null) {
            return null;
        }

        MarkManager manager = (MarkManager)doc.getProperty(
            Constants.MARK_MANAGER_PROPERTY);

        if(manager == null) {
            return null;
        }

        String markId;
        if(isHome) {
            markId = HOME_MARK_ID;
        } else {
            // IDs in base 36: navigation.0, navigation.1, ... navigation.9, navigation.a, and so
            // on.
            markId = "navigation." + Long.toString(markCounter++, 36);
        }

        // The entry keeps only the mark ID. Its position is read back from the mark later
        // (locationFromEntry, selectMark).
        if(location.text != null) {
            manager.set(markId, location.text, location.offset);
        } else {
            manager.set(markId, location.node);
        }

        // The XPointer points to the nearest element. A text location or a non-element node uses
        // its parent element, which may be null, and then the XPointer is null.
        Element element;
        if(location.text != null) {
            element = location.text.getParentElement();
        } else if(location.node.getType() == Node.Type.ELEMENT) {
            element = (Element)location.node;
        } else {
            element = location.node.getParentElement();
        }

        String elementXPointer = null;
        if(element != null) {
            elementXPointer = XIncludeScheme.computeXPointer(element, element);
        }

        String description;

        if(location.text != null) {
            description = getDescription(location.text, location.offset);
        } else {
            description = getDescription(location.node);
        }

        // Collapsing whitespace can leave an empty string. A description that is only the down
        // arrow means there was no text around the offset. Both cases use the fallback below.
        if(description != null) {
            description = XMLText.collapseWhiteSpace(description);
            switch(description.length()) {
              case 0:
                description = null;
                break;
              case 1:
                if(description.charAt(0) == '\u2193') {
                    description = null;
                }
                break;
            }
        }

        if(description == null) {
            description = getFallbackDescription(location.text != null ?
                location.text : location.node);
        }

        // The document is registered only once the entry is sure to be created, so getDocument can
        // find it later by URL.
        putDocument(documentURL, doc);

        return new Entry(documentURL, markId, elementXPointer,
            description, isHome);
    }

    /**
     * Describes node by its kind. An element gives its start tag with attributes, such as <p
     * class="x">. Text and comment give '#' plus the type name. A PI gives its target. Any other
     * type gives null.
     */
    private static String getFallbackDescription(Node node)
    {
        String desc = null;

        Node.Type type = node.getType();
        switch(type) {
          case ELEMENT:
            {
                Element element = (Element)node;
                StringBuilder buf = new StringBuilder();

                buf.append('<');
                buf.append(element.getName().format(false, element));

                Iterator i = element.getAttributes();
                while(i.hasNext()) {
                    Attribute attr = (Attribute)i.next();

                    buf.append(' ');
                    buf.append(attr.name.format(true, element));
                    buf.append('=');
                    XMLText.quoteXML(attr.value, buf);
                }

                buf.append('>');

                desc = buf.toString();
            }
            break;

          case TEXT:
          case COMMENT:
            desc = "#" + type.toString();
            break;

          case PROCESSING_INSTRUCTION:
            {
                ProcessingInstruction pi = (ProcessingInstruction)node;
                desc = "#processing-instruction(" + pi.getTarget() + ")";
            }
            break;
        }

        return desc;
    }

    /**
     * An element description is at most 40 characters: one of 41 or more is cut to 39 characters
     * plus an ellipsis.
     */
    private static String getDescription(Node node)
    {
        String desc = null;

        switch(node.getType()) {
          case TEXT:
          case COMMENT:
          case PROCESSING_INSTRUCTION:
            desc = getDescription((TextNode)node, -1/*textOffset*/);
            break;

          case ELEMENT:
            {
                Element element = (Element)node;
                desc = element.getDescription(41);

                if(desc != null && desc.length() >= 41) {
                    desc = desc.substring(0, 39) + '\u2026';
                }
            }
            break;
        }

        return desc;
    }

    /**
     * Describes node using its text and the text of the text nodes
     * preceding and following it.
     */
    private static String getDescription(TextNode node, int textOffset)
    {
        TextNode previous = (TextNode)Traversal.traverseBefore(node,
            Traversal.textNodeFinder);

        TextNode next = (TextNode)Traversal.traverseAfter(node,
            Traversal.textNodeFinder);

        String text;

        if(previous == null && next == null) {
            text = node.getText();
        } else {
            StringBuilder buf = new StringBuilder();

            if(previous != null) {
                buf.append(previous.getText());
                buf.append(' ');

                // The offset is shifted so it stays on the same character in the joined text. A
                // previous text of 5 characters and an offset of 2 give 5 + 1 + 2 = 8. A negative
                // offset (no dot) stays negative.
                if(textOffset >= 0) {
                    textOffset += previous.getTextLength() + 1/*' '*/;
                }
            }

            buf.append(node.getText());

            if(next != null) {
                buf.append(' ');
                buf.append(next.getText());
            }

            text = buf.toString();
        }

        return getDescription(text, textOffset);
    }

    /**
     * Extracts a short substring from text, at most 40 characters long. If
     * textOffset is not negative, the substring surrounds textOffset, which
     * is marked by a down arrow.
     *
     * @return Non NULL.
     */
    private static String getDescription(String text, int textOffset)
    {
        // With no offset, the start of the text is kept, 40 characters at most (39 plus an
        // ellipsis).
        if(textOffset < 0) {
            if(text.length() > 40) {
                text = text.substring(0, 39) + '\u2026';
            }
        } else {
            StringBuilder buf = new StringBuilder();

            int length = text.length();
            int before = textOffset;
            int after  = (length - textOffset);

            // The shorter side keeps up to 20 characters and the other side takes the rest of 40.
            // Example: length 100 and offset 30 give before 20, after 20. Offset 5 gives before 5,
            // after 35.
            if(before <= after) {
                if(before > 20) {
                    before = 20;
                }
                after = Math.min(after, 40 - before);
            } else {
                if(after > 20) {
                    after = 20;
                }
                before = Math.min(before, 40 - after);
            }

            // An ellipsis marks text cut off before the arrow, and likewise after it.
            if(textOffset > 0) {
                int z = (textOffset - before);
                if(z > 0) {
                    buf.append('\u2026');
                }

                buf.append(text.substring(z, textOffset));
            }
            buf.append('\u2193');

            if(textOffset < length) {
                int z = (textOffset + after);
                buf.append(text.substring(textOffset, z));
                if(z < length) {
                    buf.append('\u2026');
                }
            }

            text = buf.toString();
        }

        return text;
    }

    /**
     * @see #goBack
     */
    public boolean canGoBack()
    {
        // With no current entry, goBack selects the last entry, so any entry is enough.
        if(current == null) {
            return (history != null);
        } else {
            return (current.previous != null);
        }
    }

    /**
     * @see #goForward
     */
    public boolean canGoForward()
    {
        return (current != null && current.next != null);
    }

    /**
     * location is the position being left. go may record it as a home entry.
     */
    public Entry goBack(Location location)
    {
        if(current == null) {
            if(history == null) {
                return null;
            } else {
                Entry entry = getLastEntry();
                go(entry, location);
                return entry;
            }
        } else {
            if(current.previous == null) {
                return null;
            } else {
                Entry entry = current.previous;
                go(entry, location);
                return entry;
            }
        }
    }

    public Entry goForward(Location location)
    {
        if(current == null || current.next == null) {
            return null;
        } else {
            Entry entry = current.next;
            go(entry, location);
            return entry;
        }
    }

    /**
     * Makes current the "current" entry and notifies all listeners.
     * <p>
     * Going to a "home" entry discards it and leaves no "current" entry.
     * Otherwise, unless the history already ends with a "home" entry or
     * location is the one of the last entry, a "home" entry recording
     * location is appended to the history.
     */
    public void go(Entry current, Location location)
    {
        // Reaching the home entry means going back to the starting point. The entry is removed and
        // we are no longer browsing.
        if(current.isHome) {
            this.current = null;

            Entry previous = current.previous;
            if(previous != null) {
                previous.next = null;
            }

            discardEntry(current);

            if(previous == null) {
                history = null;
            }
        } else {
            this.current = current;

            // lastEntry can't be null here, because current is in the list. At most one home entry
            // is appended, and none if it would repeat the last entry. This append doesn't check
            // capacity, so while browsing the list can hold capacity + 1 entries.
            Entry lastEntry = getLastEntry();
            if(!lastEntry.isHome && !isSameLocation(lastEntry, location)) {
                Entry newEntry = createEntry(location, true/*isHome*/);
                if(newEntry != null) {
                    lastEntry.next = newEntry;
                    newEntry.previous = lastEntry;
                }
            }
        }

        notifyListeners();
    }

    /**
     * More-or-less a "select" for the Mark whose ID is markId.
     *
     * @return the selected node or the text node containing the dot. May
     * return NULL if no such Mark.
     */
    public static Node selectMark(MarkManager manager, String markId)
    {
        Mark mark = manager.get(markId);

        if(mark == null) {
            return null;
        }

        TextNode textNode = null;
        int offset = -1;
        Node node = null;

        if(mark.getType() == Mark.Type.TEXT_LOCATION) {
            TextLocation loc = (TextLocation)mark;

            textNode = loc.getTextNode();
            offset   = loc.getOffset();
        } else {
            node = mark.getNode();
        }

        // Every mark change below happens between beginMark and endMark.
        manager.beginMark();

        // MARK and SELECTED2 are always removed, so the result is a single-node selection or a dot
        // with no selection.
        manager.remove("MARK");

        manager.remove("SELECTED2");

        if(textNode != null) {
            manager.remove("SELECTED");

            // A text mark moves the dot and clears the selection. The text node is what gets
            // returned.
            manager.set("DOT", textNode, offset, true);
            node = textNode;
        } else {
            manager.set("SELECTED", node);
            ensureDotIsInside(manager, node);
        }

        manager.endMark();

        return node;
    }

    /**
     * Moves the dot to the first text node of node if the dot is outside
     * node.
     */
    public static void ensureDotIsInside(MarkManager manager, Node node)
    {
        TextLocation dot = manager.getDot();

        // With no dot, nothing is done. If node contains no text node, the dot stays where it is.
        if(dot != null) {
            if(!node.isAncestorOf(dot.getTextNode())) {
                TextNode textNode = (TextNode)Traversal.traverse(node,
                    Traversal.textNodeFinder);

                if(textNode != null) {
                    manager.set("DOT", textNode, 0, true);
                }
            }
        }
    }
}
