package com.obdelio.xmledit.imagetoolkit;

/**
 * Used to specify how an image should be scaled. Meaningful only if the image is resizable.
 * 
 * <P> By default, an image is <B>NOT</B> resized. I.e. its sizes are equals to those 
 * returned by getImageSize().
 *
 */
public enum SizeType
{
   /**
    * Scale is calculated as follows:
    * <UL>
    * <LI>in SVG, use width, height and viewBox.
    * <LI>in bitmapped format (TIFF, JPEG, PNG, etc.), use width and height. 
    * Usually, these values are dots or pixels.
    * </UL>
    */
   NONE,
   /**
    * Absolute value.
    */
   PIXEL,
   /**
    * Percentage of the image sizes.
    */
   PERCENT,
   /**
    * The limit of the image height or width. 
    * The width or height of the image is set to the value corresponding to 
    * this specified value and the other one is scaled accordingly.
    */
   FIT,
   /**
    * The absolute limit of the image height or width. 
    * First, the width and height of the image are set to the value 
    * corresponding to this specified value. Then, image width and height are 
    * adjusted to satisfy the aspect ratio. The final image size may 
    * be less or greater than specified values depending on the image aspect
    * ratio and the node aspect ratio.
    */
   MAX;
}
