/*
 * Memoizes decoded images and image sizes for the asynchronous image loader. getImage keys on
 * every argument that affects its result and calls ImageToolkits.createImage only on a miss, while
 * getImageSize keys on the URL alone. Neither map is synchronized. In the shown code the instance
 * is created in AsyncImageLoader.add, then used and cleared by the single loader thread, which
 * empties it whenever its queue runs dry.
 */
package com.obdelio.xmledit.cssext;

import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.imagetoolkit.SizeType;

import java.awt.Image;
import java.net.URL;
import java.util.HashMap;

final
class AsyncImageCache
{
   public AsyncImageCache()
   {}

   public void
   clear()
   {
      imageEntries.clear();
      sizeEntries.clear();
   }

   public Image
   getImage(URL url, double width, SizeType widthType,
            double height, SizeType heightType,
            boolean preserveAspectRatio, boolean smooth) 
      throws Exception
   {
      Entry entry = new Entry(url, width, widthType, height, heightType,
                              preserveAspectRatio, smooth);
      // If createImage throws, the exception propagates and nothing is stored, so the next request
      // for the same entry tries again.
      Image image = imageEntries.get(entry);
      if (image == null) {
         image = ImageToolkits.createImage(url, width, widthType, 
                                           height, heightType,
                                           preserveAspectRatio, smooth);
         imageEntries.put(entry, image);
      }
      return image;
   }

   public int[]
   getImageSize(URL url) 
      throws Exception
   {
      // The cached array itself is returned, so every caller asking about one URL shares the same
      // array.
      int[] info = sizeEntries.get(url);
      if (info == null) {
         info = ImageToolkits.getImageSize(url);
         sizeEntries.put(url, info);
      }
      return info;
   }

   // ---

   private static final 
   class Entry 
   {
      public final URL url;
      public final double width;
      public final SizeType widthType;
      public final double height;
      public final SizeType heightType;
      public final boolean preserveAspectRatio;
      public final boolean smooth;
      
      public Entry(URL url, double width, SizeType widthType, 
                   double height, SizeType heightType, 
                   boolean preserveAspectRatio, boolean smooth)
      {
         this.url = url;
         this.width = width;
         this.widthType = widthType;
         this.height = height;
         this.heightType = heightType;
         this.preserveAspectRatio = preserveAspectRatio;
         this.smooth = smooth;
      }

      @Override
      public int 
      hashCode()
      {
         // Widths and heights are truncated to int here, so 10.2 and 10.7 hash alike but stay
         // unequal in equals, which compares the exact doubles; url and both size types must be
         // non-null for either method.
         return (url.hashCode() ^ 
                 (int) width ^ widthType.ordinal() ^
                 (int) height ^ heightType.ordinal() ^
                 (preserveAspectRatio ? 1 : 0) ^
                 (smooth ? 1 : 0));
      }

      @Override
      public boolean 
      equals(Object obj)
      {
         if (obj == null || !(obj instanceof Entry)) {
            return false;
         }
         
         Entry entry = (Entry) obj;

         // Comparing ordinals is the same as comparing the enum constants themselves.
         return (url.equals(entry.url) && 
                 width == entry.width && 
                 widthType.ordinal() == entry.widthType.ordinal() &&
                 height == entry.height && 
                 heightType.ordinal() == entry.heightType.ordinal() &&
                 preserveAspectRatio == entry.preserveAspectRatio &&
                 smooth == entry.smooth);
      }
      
   }

   // ---

   private HashMap<Entry, Image> imageEntries = new HashMap<Entry, Image>();
   /**
    * Keyed by URL only, since getImageSize takes no other argument.
    */
   private HashMap<URL, int[]> sizeEntries = new HashMap<URL, int[]>();
}
