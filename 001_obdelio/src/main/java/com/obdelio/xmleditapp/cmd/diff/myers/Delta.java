package com.obdelio.xmleditapp.cmd.diff.myers;

/**
 * One hunk of an edit script: a run of items inserted into, deleted from
 * or replaced in the original sequence.
 */
public final class Delta
{
    public enum Type
    {
        INSERT,
        DELETE,
        CHANGE
    }

    public final Type type;
    /** Index of the first original item concerned; for an insertion, the
        index of the item before which the revised items are inserted. */
    public final int originalOffset;
    /** Number of original items deleted or replaced; 0 for an insertion. */
    public final int originalLength;
    /** Index of the first revised item concerned; for a deletion, the
        index of the revised item which follows the deletion point. */
    public final int revisedOffset;
    /** Number of revised items inserted; 0 for a deletion. */
    public final int revisedLength;

    public Delta(Type type, int originalOffset, int originalLength,
                 int revisedOffset, int revisedLength)
    {
        this.type = type;
        this.originalOffset = originalOffset;
        this.originalLength = originalLength;
        this.revisedOffset = revisedOffset;
        this.revisedLength = revisedLength;
    }

    public String toString()
    {
        return type + " " + originalOffset + "," + originalLength + " " +
            revisedOffset + "," + revisedLength;
    }
}
