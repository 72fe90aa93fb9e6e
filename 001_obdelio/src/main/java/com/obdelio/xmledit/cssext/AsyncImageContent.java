/*
 * An ImageContent that stands in for an image while the image is built off the Swing thread. Until
 * initContent runs, every ImageContent method delegates to a placeholder: either the content
 * already held by an earlier AsyncImageContent passed in, or a shared "working.png" image. The
 * loader thread calls initContent, which builds the real content with the builder, swaps it in
 * under the object's lock and queues a viewport refresh on the event dispatch thread. The
 * delegating methods synchronize on that same lock, so a caller sees either the placeholder or the
 * built content.
 */
package com.obdelio.xmledit.cssext;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.styledgadget.ImageContentImpl;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.SwingUtilities;

/**
  See AsyncImageLoader. 
*/
final
class AsyncImageContent implements ImageContent
{
   public AsyncImageContent(ImageContentBuilder builder, ImageContent content)
   {
      this.builder = builder;
      this.content = null;

      // Reusing the earlier content keeps showing the previously loaded image while this one is
      // built.
      if (content != null && content instanceof AsyncImageContent) {
         this.content = ((AsyncImageContent) content).content; 
      }

      if (this.content == null) {
         // Show "working.png" until image is loaded.

         if (workingPlaceholder == null) {
            // Created on first need and then shared by every instance.
            workingPlaceholder = new ImageContentImpl
               (ImageResource.get(AsyncImageContent.class, "working.png"), 
                Role.PLACEHOLDER);
         }

         this.content = workingPlaceholder;
      }
   }

   // by AsyncImageLoader
   void
   initContent(AsyncImageCache imageCache)
   {
      // Runs on the loader thread; the shared cache lets several contents for the same URL and
      // size reuse one decoded image.
      builder.imageCache = imageCache;

      // Locals are taken before the builder is cleared, and the build runs outside the lock, so
      // painting callers are not blocked while the image decodes.
      final ImageContent _content = builder.build();
      final ImageViewportVP imageViewport = builder.imageViewport;
     
      // The builder is no longer needed.
      builder = null;

      synchronized (this) {
         // From now on, all ImageContent methods delegate to the built
         // content.
         this.content = _content;

         // Ask the ImageViewportVP to refresh its view.
         SwingUtilities.invokeLater
            (new Runnable() { 
                  public void run() {
                     // When the task runs after the viewport has lost its root, the refresh is
                     // skipped.
                     if (imageViewport.getRoot() != null) {
                        imageViewport.refresh();
                     }
                  } 
               });
      }
   }

   // ~~~

   public synchronized Role
   getRole()
   {
      return content.getRole();
   }

   public synchronized Image
   getImageView()
   {
      return content.getImageView();
   }

   public synchronized int
   getContentWidth()
   {
      return content.getContentWidth();
   }

   public synchronized int
   getContentHeight()
   {
      return content.getContentHeight();
   }

   public synchronized String
   getImageDescription()
   {
      return content.getImageDescription();
   }

   public synchronized void 
   paintContent(Graphics g, int x, int y)
   {
      content.paintContent(g, x, y);
   }

   public void 
   dispose()
   {
      // Only drops a pending build from the loader queue; content that is already built stays in
      // place.
      AsyncImageLoader.remove(this);
   }

   @Override
   public boolean 
   equals(Object obj)
   {
      // Identity equality, so removing from the loader queue takes out this exact object and no
      // other.
      return (this == obj);
   }

   @Override
   public String 
   toString()
   {
      StringBuilder sb = new StringBuilder();

      sb.append("AsyncImageContent.");
      sb.append(Integer.toHexString(System.identityHashCode(this)));

      // Read into a local because initContent clears builder from the loader thread; once it is
      // cleared, the label shows only the identity hash.
      ImageContentBuilder b = builder;
      if (b != null) {
         sb.append("[imageURL=");
         sb.append(URLUtil.toLabel(b.imageURL));
         sb.append(", mode=");
         sb.append(b.mode);
         sb.append(']');
      }

      return sb.toString();
   }

   // ---

   /** null once the content has been built. */
   private ImageContentBuilder builder;

   private ImageContent content;

   private static ImageContentImpl workingPlaceholder;
}
