package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.edit.TextOffset;

/**
 * Represents the deletion, the insertion or the modification of some
 * content. 
 */
public final class ContentChange extends Change
{
    /** First node of the deleted or the modified original content. This 
        is a Node except when the Node is or contains a Text: in this case 
        it's a TextOffset. Null in case of an insertion. */
    public final Object originalFirst;
    /** Last node of the deleted or the modified original content. This 
        is a Node except when the Node is or contains a Text: in this case 
        it's a TextOffset. */
    public final Object originalLast;
    /** The node located at the insertion point in the original element,
        that is, the node before which the content is inserted. Null if
        the insertion is located at the end of the original element. */
    public final Object insertionBefore;
    
    /** First node of the inserted or the modified revised content. This 
        is a Node except when the Node is or contains a Text: in this case 
        it's a TextOffset. */
    public final Object revisedFirst;
    /** Last node of the inserted or the modified revised content. This 
        is a Node except when the Node is or contains a Text: in this case 
        it's a TextOffset. */
    public final Object revisedLast;
    /** The node located immediately after the deletion point in the
        revised element. Null if the deletion is located at the end of
        the revised element. */
    public final Object deletionBefore;
    
    /** Whether xml:space="preserve" should be used when printing this 
        change or not. */
    public final boolean preserveSpace;
    
    /**
     * For an insertion the original pair is null and insertionBefore may be set. For a deletion
     * the revised pair is null and deletionBefore may be set. For a modification both pairs are
     * set. Any position may be a Node, a TextOffset or, for the two "before" fields, null.
     */
    public ContentChange(Element originalElement, Object originalFirst, 
                         Object originalLast, Object insertionBefore, 
                         Element revisedElement, Object revisedFirst, 
                         Object revisedLast, Object deletionBefore,
                         boolean preserveSpace)
    {
        super(originalElement, revisedElement);
        
        this.originalFirst = originalFirst;
        this.originalLast = originalLast;
        this.insertionBefore = insertionBefore;
        
        this.revisedFirst = revisedFirst;
        this.revisedLast = revisedLast;
        this.deletionBefore = deletionBefore;

        this.preserveSpace = preserveSpace;
    }
    
    /**
     * Converts a TextOffset into the associated Text. Returns a
     * Node in any other case.
     */
    public static Node positionToNode(Object position)
    {
        Node node;
        
        // A null position gives null, and any Node, including a Text passed directly, is returned
        // as is.
        if (position == null ||
            !(position instanceof TextOffset)) {
            node = (Node) position;
        } else {
            // The character offset is dropped, so callers that need the text range must keep the
            // TextOffset itself.
            node = ((TextOffset) position).text;
        }
        
        return node;
    }
}
