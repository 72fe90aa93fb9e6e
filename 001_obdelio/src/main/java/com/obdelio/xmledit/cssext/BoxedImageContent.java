/*
 * Placeholder image content drawn as a light gray double border around a centered block holding an
 * optional thumbnail and one or two gray labels. The constructor fixes the box size, either from a
 * requested box or from the image's own size, and builds the labels: the label from info, and a
 * second line with the size of a local file, the pixel size and any scaling. layoutContent copies
 * the box size into the inherited width and height. paintContent drops the second label, shortens
 * the first to its extension, or drops the thumbnail or the labels until the block fits, and shows
 * a stock icon when no thumbnail is drawn.
 */
package com.obdelio.xmledit.cssext;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.styled.StockImage;
import com.obdelio.xmledit.styledgadget.ImageContent;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;

/**
  A placeholder drawn as a box, showing a thumbnail and/or labels 
  describing the image when they fit.
*/
final
class BoxedImageContent extends ImageContentBase
{
   /**
      Info can be null when boxSize is not null.
    */
   public BoxedImageContent(double[] boxSize, 
                            ImageContentInfo info, ImageViewportVP vp)
   {
      super(vp);

      // Zero means not yet computed; the gap is taken from AWTUtil.px(2) when the first box is
      // built.
      if (THUMBNAIL_LABEL_GAP == 0) {
         THUMBNAIL_LABEL_GAP = AWTUtil.px(2);
      }
 
      int w, h;

      // Without a requested box, info must be non-null and the image's own size becomes the box
      // size.
      if (boxSize == null) {
         w = info.width;
         h = info.height;
      } else {
         // Rounded and clamped to at least 1 pixel, so a requested box of 0.4 by 12.6 becomes 1 by
         // 13.
         w = (int) Math.rint(boxSize[0]);
         if (w <= 0) {
            w = 1;
         }
         h = (int) Math.rint(boxSize[1]);
         if (h <= 0) {
            h = 1;
         }
      }

      boxW = w;
      boxH = h;

      if (info != null) {
         thumbnail = info.thumbnail;
         imageLabel1 = info.label;
         
         StringBuilder sb = new StringBuilder();

         if (info.url != null) {
            File file = URLUtil.urlToFile(info.url);

            // The file size is shown only when the URL maps to an existing regular file.
            if (file != null && file.isFile()) {
               sb.append(FileUtil.formatFileSize(file.length()));
               sb.append(' ');
            }
         }

         // With no requested box both stay 0, and appendSizeInfo prints the bare pixel size.
         double refWidth = 0.0;
         double refHeight = 0.0;
         if (boxSize != null) {
            refWidth = boxSize[0]; // scaled by display scaling
            refHeight = boxSize[1];
         }

         appendSizeInfo(info.width, info.height, 
                        refWidth, refHeight,
                        sb);

         imageLabel2 = sb.toString();
      } else {
         thumbnail = null;
         imageLabel1 = imageLabel2 = null;
      }

      // Sets width and height now so they are valid before the first paint.
      layoutContent();
   }
   
   /**
      Appends a string of the form "200x300 Image scaled to 75x75 (25%)".

      refWidth and refHeight are scaled by display scaling (e.g., refWidth =
      200 and refHeight = 300 when the actual values are refWidth =
      66.666667 and refHeight = 100 at 300%.
    */
   static void
   appendSizeInfo(int imageWidth, int imageHeight,
                  double refWidth, double refHeight,
                  StringBuilder str)
   {
      str.append(Integer.toString(imageWidth));
      str.append('x');
      str.append(Integer.toString(imageHeight));

      // Scaling is shown only with a positive reference box; display scaling above 100 is divided
      // back out, while at 100 or below the reference is used as is.
      if (refWidth > 0.0 && refHeight > 0.0) {
         final int scale = AWTUtil.getDisplayScaling();
         int width, height;
         
         if (scale > 100) {
            width = (int) Math.rint(refWidth * 100.0 / scale);
            height = (int) Math.rint(refHeight * 100.0 / scale);
         } else {
            width = (int) Math.rint(refWidth);
            height = (int) Math.rint(refHeight);
         }

         // Example: a 400x300 image in a 300x225 reference box at 150% scaling gives 200x150, so
         // the scaled-to text and "200x150" are appended, and since both axes give 50 the text
         // ends with " (50%)".
         if (width != imageWidth || height != imageHeight) {
            str.append(' ');
            str.append(Msg.msg("BIC.imageScaledTo"));
            str.append(' ');
            str.append(Integer.toString(width));
            str.append('x');
            str.append(Integer.toString(height));

            // Show a percentage only when both axes are scaled alike.
            width = (int) Math.rint(width * 100.0 / imageWidth);
            height = (int) Math.rint(height * 100.0 / imageHeight);
            // A difference of one point is tolerated to absorb rounding.
            if (Math.abs(width - height) <= 1) {
               str.append(" (");
               str.append(Integer.toString(width));
               str.append("%)");
            }
         }
      }
   }

   // ~~~

   @Override
   public ImageContent.Role 
   getRole() 
   {
      return ImageContent.Role.PLACEHOLDER;
   }

   @Override
   protected void 
   layoutContent() 
   {
      width = boxW;
      height = boxH;
   }
   
   @Override
   public void 
   paintContent(Graphics g0, int x, int y) 
   {
      // The child graphics is clipped to the box and translated so its top-left corner is (0,0);
      // the finally block disposes it.
      Graphics2D g = (Graphics2D) g0.create(x, y, width, height);

      try {
         // Content size is the box minus 2 pixels of padding on each side.
         final int pad = 2;
         final int gap = THUMBNAIL_LABEL_GAP;
         java.awt.Image image = thumbnail;
         String label1 = imageLabel1;
         String label2 = imageLabel2; // can be null
         boolean drawStock = true;

         // Without padding.
         int content_width = width - 2 * pad;
         // Without padding.
         int content_height = height - 2 * pad;

         // Boxes 5 pixels or less on either axis get only the border and, if it fits, the stock
         // icon.
         if (content_width > 1 && content_height > 1) {
            int thumbnailW = 0;
            int thumbnailH = 0;
            if (image != null) {
               thumbnailW = image.getWidth(null);
               thumbnailH = image.getHeight(null);
            }

            Font font = null;
            FontMetrics fm = null;
            int labelW = 0;
            int labelH = 0;
            if (label1 != null) {
               // smaller font
               font = getFont(Font.PLAIN, -2);
               fm = g.getFontMetrics(font);

               int w1 = fm.stringWidth(label1);
               int h1 = fm.getAscent() + fm.getDescent();

               labelW = w1;
               labelH = h1;

               if (label2 != null) {
                  labelW = Math.max(labelW, fm.stringWidth(label2));
                  // The first line counts ascent plus descent, and each added line adds a full
                  // line height.
                  labelH += fm.getHeight();

                  if (labelW > content_width || labelH > content_height) {
                     // Try with just one line.
                     label2 = null;
                     labelW = w1;
                     labelH = h1;
                  }
               }

               // Labels ending in "]" are kept as they are; otherwise the extension replaces the
               // label, and its fit is decided by the block test below.
               if ((labelW > content_width || labelH > content_height) &&
                   !label1.endsWith("]")) {
                  // Fall back to the extension in upper case.
                  String ext = URIComponent.getExtension(label1);
                  if (ext != null && ext.length() > 0) {
                     label1 = ext.toUpperCase();

                     labelW = fm.stringWidth(label1);
                     labelH = fm.getAscent() + fm.getDescent();
                  }
               }
            }

            /*
             * Layout: vertically centered block made up of the thumbnail 
             * (if any) followed by the labels (if any). All of them 
             * horizontally centered.
             */

            int blockW = Math.max(thumbnailW, labelW);
            int blockH = thumbnailH + labelH;
            
            if (image != null && label1 != null) {
               // The gap is added only when both a thumbnail and a label are present.
               blockH += gap;
               
               // If the thumbnail+labels does not fit in the available 
               // area, then try the thumbnail alone, else the labels alone.
               if (blockW > content_width || blockH > content_height) {
                  // The thumbnail alone is preferred over the labels alone; if neither fits, the
                  // block stays too big and nothing is drawn inside the border.
                  if (thumbnailW <= content_width && 
                      thumbnailH <= content_height) {
                     label1 = label2 = null;
                     labelW = 0;
                     labelH = 0;
                     blockW = thumbnailW;
                     blockH = thumbnailH;
                  } else if (labelW <= content_width && 
                             labelH <= content_height) {
                     image = null;
                     thumbnailW = thumbnailH = 0;
                     blockW = labelW;
                     blockH = labelH;
                  }
               }
            }

            if (blockW <= content_width && blockH <= content_height) {
               // Position the block.
               int y0 = pad + (content_height - blockH) / 2;

               if (image != null) {
                  g.drawImage(image, pad + (content_width - thumbnailW) / 2,
                              y0, null);

                  // Only a drawn thumbnail suppresses the stock icon; labels alone do not.
                  drawStock = false;
               }

               if (label1 != null) {
                  int x0 = pad + (content_width - 
                                  fm.stringWidth(label1)) / 2;

                  // Baseline of the first label, moved below the thumbnail and the gap when a
                  // thumbnail is drawn.
                  int baseline = y0 + fm.getAscent();
                  if (image != null) {
                     baseline += thumbnailH + gap;
                  }

                  g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                                     RenderingHints.VALUE_ANTIALIAS_ON);
                  g.setFont(font);
                  g.setColor(Color.gray);

                  g.drawString(label1, x0, baseline);

                  if (label2 != null) {
                     x0 = pad + (content_width - 
                                 fm.stringWidth(label2)) / 2;

                     g.drawString(label2, x0, baseline + fm.getHeight());
                  }
               }
            }
         }

         // The outer border needs 2 pixels per axis and the inner one 4, so small boxes still get
         // what fits.
         if (width >= 2 && height >= 2) {
            g.setColor(Color.lightGray);
            g.drawRect(0, 0, width - 1, height - 1);

            if (width >= 4 && height >= 4) {
               g.drawRect(1, 1, width - 3, height - 3);
            }
         }

         if (drawStock) {
            final java.awt.Image stockImage = StockImage.get("image-small");

            int iw = ImageResource.getImageWidth(stockImage);
            int ih = ImageResource.getImageHeight(stockImage);

            // The stock icon goes in the top-left corner only when it is strictly smaller than the
            // content area.
            if (iw < content_width && ih < content_height) {
               ImageResource.drawImage(g, stockImage, 0, 0);
            }
         }
      } finally {
         g.dispose();
      }
   }

   @Override
   public void 
   dispose() 
   {}

   // ~~~

   public final int boxW;
   /**
    * At least 1 when a box was requested; otherwise taken from the image size in info.
    */
   public final int boxH;

   /** May be null. */
   public final java.awt.Image thumbnail;

   public final String imageLabel1;
   /**
    * Null, together with imageLabel1, only when no info was given.
    */
   public final String imageLabel2; // size

   private static int THUMBNAIL_LABEL_GAP;
}
