package com.obdelio.xmledit.cssext;

import java.net.URL;

/**
  Whether images should be loaded asynchronously.

  If set to YES (resp. NO), images will (resp. won't) be loaded 
  asynchronously. If set to REMOTE_IMAGES_ONLY, only images not specified 
  using file URLs are loaded asynchronously. Images specified using data 
  URLs are never loaded asynchronously.
*/
public
enum AsyncImageLoading
{
   NO,

   YES,
   
   REMOTE_IMAGES_ONLY;

   /**
      null is taken as a synonym for REMOTE_IMAGES_ONLY.
    */
   public static final void
   setPreference(AsyncImageLoading preference)
   {
      if (preference == null) {
         preference = REMOTE_IMAGES_ONLY;
      }

      AsyncImageLoading.preference = preference;
   }

   public static final AsyncImageLoading
   getPreference()
   {
      return preference;
   }

   /**
    * A data URL always gives false, whatever the preference. A file URL gives false only under
    * REMOTE_IMAGES_ONLY or NO. url must not be null.
    */
   public static final boolean
   isPreferredFor(URL url)
   {
      String protocol = url.getProtocol();
      
      if ("data".equals(protocol)) {
         return false;
      } 

      switch (preference) {
      case REMOTE_IMAGES_ONLY:
         return !"file".equals(protocol);
      case YES:
         return true;
      default:
         return false;
      }
   }

   // ---
   
   private static AsyncImageLoading preference = REMOTE_IMAGES_ONLY;
}
