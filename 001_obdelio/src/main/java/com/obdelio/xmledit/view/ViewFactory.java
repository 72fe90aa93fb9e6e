package com.obdelio.xmledit.view;

import com.obdelio.util.PropertySet;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TreeEvent;

/**
 * The base class of all ViewFactory's.
 * A ViewFactory instance creates NodeView instances on request.
 * By plugging a ViewFactory in a DocumentView one is able to change the
 * visual appearance of the DocumentView. E.g. in order to display some
 * specific XML nodes differently from the default rendering.
 */
public abstract class ViewFactory extends PropertySet
{
    /**
     * @see #attributeChanged
     */
    public enum Effect
    {
        /**
         * This ViewFactory wants to ignore some UpdateEvent.
         */
        SKIP,

        /**
         * This ViewFactory can update its existing NodeView's in place.
         */
        REFRESH,

        /**
         * This ViewFactory wants to rebuild a complete subtree of
         * NodeView's if requested by DocumentView via a call to
         * createElementView(Element, ElementView).
         */
        REBUILD
    };

    /**
     * Set only by the constructor and never reassigned in this class; getDocumentView returns it
     * as given.
     */
    protected DocumentView docView;

    /**
     * Stays null until setDocument is called, because the constructor does not set it, so subclass
     * constructors cannot rely on it.
     */
    protected Document doc;

    /**
     * Constructor.
     * @param docView A DocumentView instance.
     */
    protected ViewFactory(DocumentView docView)
    {
        // Stored without a check, so a null DocumentView is kept as is.
        this.docView = docView;
    }

    /**
     * Returns the DocumentView associated with this ViewFactory.
     */
    public DocumentView getDocumentView()
    {
        return docView;
    }

    /**
     * Sets the document being edited by this ViewFactory.
     */
    public void setDocument(Document doc)
    {
        // Only replaces the reference. Views already created for a previous document are not
        // touched, and null is accepted.
        this.doc = doc;
    }

    /**
     * Returns the document being edited by this ViewFactory.
     */
    public Document getDocument()
    {
        return doc;
    }

    /**
     * Called by DocumentView before asking this ViewFactory to create a new
     * subtree of NodeView's hanging from node.
     * @param node The Node.
     * @see #createElementView
     */
    public void beginRebuildView(Node node)
    {
    }

    /**
     * Called by DocumentView in reaction to beginRebuildView, once the
     * subtree of NodeView's hanging from node has been rebuilt.
     * @param node The Node.
     * @see #createElementView
     */
    public void endRebuildView(Node node)
    {
    }

    /**
     * Called by DocumentView in order to know how to react to
     * AttributeEvent's. The default implementation returns
     * Effect.REBUILD which specifies that when an attribute changes all the
     * subtree of nodes hanging from the element representing the node hosting
     * the attribute must be rebuilt.
     * @param event The AttributeEvent.
     * @param listenerIndex The position of the DocumentView among the document's listeners with
     * data (see Node.getDocumentListenerData).
     * @return The Effect on this ViewFactory's NodeView's.
     */
    public Effect attributeChanged(AttributeEvent event, int listenerIndex)
    {
        // A rebuild assumes nothing about which views depend on the attribute. A subclass
        // returning REFRESH or SKIP must keep its own NodeView's current.
        return Effect.REBUILD;
    }

    /**
     * Called by DocumentView in order to know how to react to
     * TreeEvent's. The default implementation returns <i>false</i> which
     * specifies that when a result of a tree modification, this ViewFactory
     * does not create/remove NodeView's.
     * @param event The TreeEvent.
     * @param listenerIndex The position of the DocumentView among the document's listeners with
     * data (see Node.getDocumentListenerData).
     * @return <i>true</i> if this ViewFactory creates/removes NodeView's.
     */
    public boolean treeChanged(TreeEvent event, int listenerIndex)
    {
        // Both arguments are ignored. A factory whose set of NodeView's follows the tree structure
        // has to override this to return true.
        return false;
    }

    /**
     * Creates a new ElementView.
     * @param element The model Element of the new ElementView.
     * @param parent The parent of the new ElementView.
     */
    public abstract ElementView
    createElementView(Element element, ElementView parent);

    /**
     * Creates a new TextNodeView representing a Text.
     * @param text The model Text of the new TextNodeView.
     * @param parent The parent of the new TextNodeView.
     */
    public abstract TextNodeView
    createTextView(Text text, ElementView parent);

    /**
     * Creates a new TextNodeView representing a Comment.
     * @param comment The model Comment of the new TextNodeView.
     * @param parent The parent of the new TextNodeView.
     */
    public abstract TextNodeView
    createCommentView(Comment comment, ElementView parent);

    /**
     * Creates a new TextNodeView representing a ProcessingInstruction.
     * @param pi The model ProcessingInstruction of the new TextNodeView.
     * @param parent The parent of the new TextNodeView.
     */
    public abstract TextNodeView
    createProcessingInstructionView(ProcessingInstruction pi,
                                    ElementView parent);
}
