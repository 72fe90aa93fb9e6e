package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Two-way map between file extensions and MIME types, loaded from a list file. Load errors are
 * printed to stderr, and the lookups then return null.
 */
public final class MIMETypes
{
   public MIMETypes(URL url)
   {
      // A null URL means the default list, resolved through the XML catalogs. A failure to resolve
      // or load is reported and never thrown.
      if (url == null)
      {
	 try
	 {
	    url = XMLCatalogs.resolveURI(MIME_TYPES_LIST_LOCATION, null);
	 }
	 catch (MalformedURLException ignored)
	 {
	    reportError("Cannot resolve '" + MIME_TYPES_LIST_LOCATION + 
	       "': " + ThrowableUtil.reason(ignored));
	 }
      }

      if (url != null)
      {
	 try
	 {
	    loadFromFile(url, extToType, typeToExts);
	 }
	 catch (IOException ignored)
	 {
	    reportError(
	       "Cannot load '" + url + "': " + ThrowableUtil.reason(ignored));
	 }
      }
   }

   private static void reportError(String message)
   {
      System.err.println("*** MIME types error: " + message);
   }

   /**
    * Returns the MIME type for a file extension.
    *
    * @param ext a file extension like "jpg" or a filename
    * like "logo.jpg". Note: the filename is NOT necessarily
    * the name of a file which exists on disk.
    *
    * @return a MIME type like "image/gif". Null when either
    * <code>ext</code> is null or not found.
    */
   public String getMIMETypeForExtension(String ext)
   {
      if (ext == null || (ext = ext.trim()).length() == 0)
	 return null;

      String name = ext;

      // Everything after the last dot is kept, for example "logo.JPG" gives "jpg". "logo." gives
      // an empty name, which is never found.
      int i = name.lastIndexOf('.');
      if (i >= 0)
	 name = name.substring(i + 1);

      name = name.toLowerCase();

      return extToType.get(name);
   }

   /**
    * Returns file extensions for a MIME type.
    *
    * @param simpleType a MIME media type like "image/jpeg".
    *
    * @return an array of extensions like "jpg", "jpeg", "jpe".
    * Null when either <code>simpleType</code> is null or
    * not found.
    */
   public String[] getExtensionsForMIMEType(String simpleType)
   {
      if (simpleType == null || (simpleType = simpleType.trim()).length() == 0)
	 return null;

      // Parameters are dropped, for example "image/svg+xml; charset=UTF-8" gives "image/svg+xml".
      int i = simpleType.indexOf(';');
      if (i >= 0)
	 simpleType = simpleType.substring(0, i).trim();

      String name = simpleType.toLowerCase();

      // The map's own array is returned, not a copy.
      return typeToExts.get(name);
   }

   private static void loadFromFile(URL url, 
      Map<String, String> extensionToType,
      Map<String, String[]> typeToExtensions)
      throws IOException
   {
      // Load the entire file into memory.

      String content = URLUtil.loadString(url, "UTF-8");
      String[] lines = StringUtil.split(content, '\n');
      for (int i = 0, len = lines.length; i < len; ++i)
      {
	 String line = lines[i].trim();

	 // Empty or comment.
	 if (line.length() == 0 || line.charAt(0) == '#')
	    continue;

	 // The line format is "type word ext ...". The second word is skipped, and at least one
	 // extension is required.
	 String[] words = StringUtil.split(line);
	 if (words.length < 3) 
	 {
	    reportError("'" + url + "', line " + (1 + i) + 
	       ": syntax error");
	    continue;
	 }

	 String type = words[0].toLowerCase();

	 // Strip the "zip!" prefix.
	 if (type.startsWith("zip!"))
	    type = type.substring(4);

	 String[] extensions = ArrayUtil.subArray(words, 2);

	 for (int j = 0, len2 = extensions.length; j < len2; ++j)
	 {
	    String extension = extensions [j].toLowerCase();
	    // The leading dot is dropped only when something remains, so "." stays as it is.
	    if (extension.length() >= 2 && extension.charAt(0) == '.')
	       extension = extension.substring(1);
	    extensions [j] = extension;

	    // When an extension or type appears on several lines, the later line wins.
	    extensionToType.put(extension, type);
	 }

	 typeToExtensions.put(type, extensions);
      }
   }

   private final HashMap<String, String> extToType =
       new HashMap<>();

   private final HashMap<String, String[]> typeToExts =
       new HashMap<>();

   public static final String MIME_TYPES_LIST_LOCATION =
      "xxe-config:common/mime_types/mime_types.list";

   public static final MIMETypes getInstance()
   {
      // The lock is the final holder array. The single instance is created lazily from the default
      // list.
      synchronized (INSTANCE)
      {
	 if (INSTANCE [0] == null)
	    INSTANCE [0] = new MIMETypes(null);
	 return INSTANCE [0];
      }
   }

   private static final MIMETypes[] INSTANCE = new MIMETypes [1];
}
