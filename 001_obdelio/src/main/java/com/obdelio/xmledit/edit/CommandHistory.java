package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandEntry;

/**
 * Container for the CommandEntry's produced by
 * the various {@link Command}'s executed so far.
 */

public final class CommandHistory
{
    /**
     * Default capacity of a CommandHistory.
     */
    public static final int DEFAULT_CAPACITY = 20;
    
    /**
     * Slots 0 to entryCount-1 hold entries from oldest to newest. Slots past entryCount are
     * unused.
     */
    private CommandEntry[] entries;
    private int entryCount;
    
    /**
     * Constructs an empty CommandHistory whose capacity is
     * {@link #DEFAULT_CAPACITY}.
     */
    public CommandHistory()
    {
        entries = new CommandEntry[DEFAULT_CAPACITY];
        entryCount = 0;
    }
    
    /**
     * Sets the capacity of this CommandHistory. The capacity specifies the 
     * maximum number of CommandEntry's which are retained in a CommandHistory.
     * If the number of CommandEntry's which are currently contained in this
     * CommandHistory is greater than the specified capacity, then only the
     * last <code>capacity</code> number of CommandEntry's are retained in this
     * CommandHistory.
     * 
     * <p>If the specified capacity is &le; 0, it is set to {@link #DEFAULT_CAPACITY}.
     * 
     * @param capacity the number of CommandEntry's of this CommandHistory.
     */
    public void setCapacity(int capacity)
    {
        if (capacity <= 0) {
            capacity = DEFAULT_CAPACITY;
        }
        
        CommandEntry[] newEntries = new CommandEntry[capacity];
        int start = 0;
        
        if (entryCount > 0) {
            // Keeps the newest entries. For example, with 25 entries and capacity 20, start is 5
            // and entries 5 to 24 are kept.
            if (entryCount > capacity) {
                start = entryCount - capacity;
                entryCount = capacity;
            }
            System.arraycopy(entries, start, newEntries, 0, entryCount);
        }
        
        // A new array is always allocated, even when the capacity is unchanged.
        this.entries = newEntries;
    }
    
    /**
     * Returns the capacity of this CommandHistory.
     * @see #setCapacity
     */
    public int getCapacity()
    {
        return entries.length;
    }
    
    /**
     * Returns the number of CommandEntry's which are currently contained
     * in this CommandHistory.
     */
    public int getEntryCount()
    {
        return entryCount;
    }

    /**
     * Returns the <i>index<sup>th</sup></i> CommandEntry
     * which is currently contained in this CommandHistory.
     * 
     * @throws ArrayIndexOutOfBoundsException if
     * <code>index &lt; 0 || index >= {@link #getEntryCount()}</code>.
     */
    public CommandEntry getEntry(int index)
    {
        if (index < 0 || index >= entryCount) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return entries[index];
    }
    
    /**
     * Returns all the CommandEntry's which are currently contained in this
     * CommandHistory.
     * @param reverseOrder if <code>true</code>, the list is sorted in
     * reverse order. I.e. from the last CommandEntry to the first.
     */
    public CommandEntry[] getEntries(boolean reverseOrder)
    {
        CommandEntry[] list = new CommandEntry[entryCount];
        
        if (reverseOrder) {
            // Walks from the newest entry back to the oldest.
            for (int i = 0, j = entryCount - 1; j >= 0; ++i, --j) {
                list[i] = entries[j];
            }
        } else {
            System.arraycopy(entries, 0, list, 0, entryCount);
        }
        
        return list;
    }
    
    /**
     * Registers an executed command with this CommandHistory.
     * 
     * <p>If an equal CommandEntry is already contained in this
     * CommandHistory, it is removed first. If this CommandHistory is full,
     * its oldest CommandEntry is discarded.
     */
    public void addEntry(Command command, String bundleName, String commandArgument)
    {
        CommandEntry newEntry = new CommandEntry(command, bundleName, commandArgument);
        
        // Removing an equal entry first moves a repeated command to the newest position instead of
        // storing it twice. This depends on CommandEntry.equals.
        removeEntry(newEntry);
        
        // When full, the oldest entry at index 0 is dropped by shifting the rest left. With
        // capacity 20, entries 1 to 19 move to 0 to 18 and the new entry goes to 19.
        if (entryCount == entries.length) {
            entryCount -= 1;
            System.arraycopy(entries, 1, entries, 0, entryCount);
        }
        entries[entryCount++] = newEntry;
    }

    private void removeEntry(CommandEntry entry)
    {
        int index = -1;
        for (int i = 0; i < entryCount; ++i) {
            if (entry.equals(entries[i])) {
                index = i;
                break;
            }
        }
        
        if (index < 0) {
            return;
        }
        
        int start = index + 1;
        int count = entryCount - start;
        if (count > 0) {
            System.arraycopy(entries, start, entries, index, count);
        }
        entryCount -= 1;
    }
    
    /**
     * Removes all the CommandEntry's which are currently contained in this
     * CommandHistory.
     */
    public void clearEntries()
    {
        // Clearing the references lets the discarded entries be garbage collected. Capacity is
        // unchanged.
        for (int i = entryCount - 1; i >= 0; --i) {
            entries[i] = null;
        }
        entryCount = 0;
    }
}
