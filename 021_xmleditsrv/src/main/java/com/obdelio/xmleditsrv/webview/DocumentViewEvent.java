/*
 * Collects changes for the document view in a reusable array and writes them as a JSON array with
 * one object per change. Each object holds the change type's ordinal plus the change's name-value
 * pairs. Change slots are allocated ahead and reused after clear.
 */
package com.obdelio.xmleditsrv.webview;

import com.grack.nanojson.JsonStringWriter;

/*
 * A list of changes to be applied onto the document view.
 */
public final class DocumentViewEvent implements JsonWriteable
{
    /**
     * Only the ordinal goes into the JSON, so reordering or inserting constants changes the
     * numbers the receiving side sees.
     */
    public enum ChangeType
    {
        INSERT_TEXT,
        DELETE_TEXT,
        REPLACE_TEXT,
        REPLACE_VIEW,
        INSERT_VIEW,
        REMOVE_VIEW,
        PATCH_TEXT,     // id, text
        UPDATE_CUSTOM_PART
    }
    
    public static final class Change
    {
        public ChangeType changeType;
        
        // Name-Value pairs.
        public Object[] keyValuePairs;
    }

    
    private Change[] changeList;
    private int changeCount;

    public DocumentViewEvent()
    {
        changeList = new Change[10];

        for (int i = 0; i < changeList.length; ++i)
        {
            changeList[i] = new Change();
        }
        
        changeCount = 0;
    }

    public boolean isEmpty()
    {
        return changeCount == 0;
    }
    
    public int getChangeCount()
    {
        return changeCount;
    }

    /**
     * Nulls the used slots so their values can be freed, but keeps the Change objects for reuse.
     */
    public void clear()
    {
        if (changeCount > 0)
        {
            for (int i = 0; i < changeCount; ++i)
            {
                final Change change = changeList[i];
                change.changeType = null;
                change.keyValuePairs = null;
            }

            changeCount = 0;
        }
    }

    public void add(ChangeType changeType, Object... keyValuePairs)
    {
        // Grows when the next slot would be the last one: with 10 slots and 9 changes, 9 + 1 >=
        // 10, so the array doubles to 20 and the new slots get fresh Change objects.
        if (changeCount + 1 >= changeList.length)
        {
            Change[] newList = new Change[Math.max(2*changeList.length, changeCount+1)];
            System.arraycopy(changeList, 0, newList, 0, changeList.length);

            for (int i = changeList.length; i < newList.length; ++i)
            {
                newList[i] = new Change();
            }

            changeList = newList;
        }
        
        final Change change = changeList[changeCount++];
        change.changeType = changeType;
        // The varargs array is stored as given, not copied.
        change.keyValuePairs = keyValuePairs;
    }
    
    @Override
    public void writeTo(JsonStringWriter writer, String key)
    {
        if (key == null)
        {
            writer.array();
        }
        else
        {
            writer.array(key);
        }

        for (int i = 0; i < changeCount; ++i)
        {
            Change change = changeList[i];

            writer.object();

            writer.value("changeType", change.changeType.ordinal());
            
            Object[] keyValuePairs = change.keyValuePairs;
            for (int j = 0, len = keyValuePairs.length; j < len; j += 2)
            {
                // Pairs are read two at a time: even entries must be String keys, and the array
                // must have an even length.
                JsonUtil.writeObject((String) keyValuePairs[j], keyValuePairs[j+1], writer);
            }

            writer.end(); // object
        }

        writer.end(); // changes
    }
}
