/*
 * Adds abbreviated DITA fragments to the href choice list for same-document references, using "."
 * in place of the id of the topic that contains the element. After the inherited items are built,
 * a cached system property can turn the feature off and the enclosing topic id is looked up. Each
 * "#topic" or "#topic/id" item that names that topic is then followed by an abbreviated twin with
 * the same description and location.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.linktype.Anchors;

import java.net.URL;

/**
 * A specialized HrefChoicesFactory providing an <em>href</em> choice-table
 * with DITA anchors if appropriate.
 */
public final class HrefChoicesFactory
    extends com.obdelio.xmleditapp.linktype.HrefChoicesFactory
{
    /**
     * One-slot holder that also serves as the lock for the cached setting; it stays null until the
     * first call reads the property, and every instance then shares the value.
     */
    private static final Boolean[] autocompleteAbbreviatedFragment =
        new Boolean[1];

    public HrefChoicesFactory()
    {
    }

    protected SetAttribute.ListItem[] toItems(
        Anchors anchors, String docPath, URL documentURL, Element elem)
    {
        SetAttribute.ListItem[] items = 
            super.toItems(anchors, docPath, documentURL, elem);

        // Abbreviated fragments are only offered for same-document references, where docPath is
        // empty.
        if (docPath.length() > 0)
            return items;

        boolean doit = true;
           
        synchronized (autocompleteAbbreviatedFragment) {
            if (autocompleteAbbreviatedFragment[0] == null) {
                // Cache the system property.
                String value =
                    DocumentView.getCommandEnv(elem, true)
                        .getSystemProperty("dita.autocompleteAbbreviatedFragment"); 

                // Only the exact value "false" turns the feature off; an unset property or any
                // other value turns it on.
                autocompleteAbbreviatedFragment[0] = 
                    "false".equals(value) ? Boolean.FALSE : Boolean.TRUE;
            }
            doit = autocompleteAbbreviatedFragment[0].booleanValue();
        }   

        if (!doit)
            return items;
        
        String[] resolvedTopic = new String[1];
        if (elem != null)
            DITAHelp.lookupTopic(elem, resolvedTopic);

        // When no enclosing topic id is found, the inherited items are returned unchanged.
        if (resolvedTopic[0] == null)
            return items;
            
        if (items == null)
            return items;

        int nitems = items.length;
        if (nitems == 0)
            return items;

        // Each item adds at most one abbreviation, so twice the original length is always enough;
        // the unused slots are trimmed below.
        SetAttribute.ListItem[] newItems = new SetAttribute.ListItem[2 * nitems];

        int n = 0;
       
        for (SetAttribute.ListItem item : items) {
            String value = item.value;
            String abbrevValue = null;

            // Example with resolved topic "t1": "#t1" is followed by "#." and "#t1/p1" by "#./p1",
            // while "#t2/p1" gets nothing.
            if (value.startsWith("#")) {
                int slash = value.indexOf('/', 1);

                if (slash < 0) {
                    String id = value.substring(1);

                    if (XMLText.isName(id) &&
                        id.equals(resolvedTopic[0])) {

                        abbrevValue = "#.";
                    }
                } else {
                    String topic = value.substring(1, slash);
                    String id = value.substring(slash + 1);
       
                    if (XMLText.isName(topic) && XMLText.isName(id) &&
                        topic.equals(resolvedTopic[0])) {

                        abbrevValue = "#./" + id;
                    }
                }
            }

            // The original item is always kept, and its abbreviation goes right after it.
            newItems[n++] = item; 

            if (abbrevValue != null)
                newItems[n++] = new SetAttribute.ListItem(abbrevValue, 
                        item.description, item.location);
        }
       
        if (n != newItems.length) {
            newItems = ArrayUtil.trimToSize(newItems, n);
        }

        return newItems;
    }
}
