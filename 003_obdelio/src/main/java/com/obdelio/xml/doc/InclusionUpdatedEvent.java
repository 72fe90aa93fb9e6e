/*
 * Describes the replacement of an inclusion's children: it records the source tree, the inclusion,
 * and the old and new child arrays. The no-argument constructor together with initialize lets an
 * instance be filled in after construction. getBeforeChild derives where the new children sit from
 * the live sibling links.
 */
package com.obdelio.xml.doc;

public final class InclusionUpdatedEvent extends DocumentEvent
{
   public InclusionUpdatedEvent()
   {
   }

   public InclusionUpdatedEvent(Object source, Inclusion inclusion,
                                Node[] oldChildren, Node[] newChildren)
   {
      initialize(source, inclusion, oldChildren, newChildren);
   }

   /**
    * Null arrays are replaced by a shared empty array, so the getters and getBeforeChild never see
    * null. Non-null arrays are stored as given.
    */
   public void initialize(Object source, Inclusion inclusion,
                          Node[] oldChildren, Node[] newChildren)
   {
      super.initialize(source, Type.INCLUSION_UPDATED);

      this.inclusion = inclusion;

      if (oldChildren == null)
         oldChildren = NO_NODES;
      this.oldChildren = oldChildren;

      if (newChildren == null)
         newChildren = NO_NODES;
      this.newChildren = newChildren;
   }

   public Tree getTreeSource()
   {
      return (Tree) source;
   }

   /**
    * Returns null when the source is of another type, while getTreeSource casts unconditionally.
    */
   public Element getElementSource()
   {
      return (source instanceof Element ? (Element) source : null);
   }

   public Document getDocumentSource()
   {
      return (source instanceof Document ? (Document) source : null);
   }

   public Inclusion getInclusion()
   {
      return inclusion;
   }

   public Node[] getOldChildren()
   {
      return oldChildren;
   }

   public Node[] getNewChildren()
   {
      return newChildren;
   }

   /**
    * Reads the current next sibling of the last new child. With new children [X, Y] and Y followed
    * by Z, the result is Z. It is null when there are no new children or Y is last.
    */
   public Node getBeforeChild()
   {
      int i = newChildren.length-1;
      return (i >= 0 ? newChildren[i].getNextSibling() : null);
   }

   public String toString()
   {
      StringBuilder buf = new StringBuilder();

      buf.append(getClass().getName());

      buf.append("[source=");
      buf.append(source);

      // Empty arrays are omitted, giving for example
      // "…InclusionUpdatedEvent[source=s,newChildren=x y]".
      if (oldChildren != null && oldChildren.length > 0)
      {
         buf.append(",oldChildren=");

         for (int i = 0; i < oldChildren.length; ++i)
         {
            if (i > 0)
               buf.append(' ');

            buf.append(oldChildren[i]);
         }
      }

      if (newChildren != null && newChildren.length > 0)
      {
         buf.append(",newChildren=");

         for (int i = 0; i < newChildren.length; ++i)
         {
            if (i > 0)
               buf.append(' ');

            buf.append(newChildren[i]);
         }
      }

      buf.append(']');

      return buf.toString();
   }

   // -----------------------------------------------------------------

   private Inclusion inclusion;

   private Node[] oldChildren;

   private Node[] newChildren;

   private static final Node[] NO_NODES = new Node[0];
}
