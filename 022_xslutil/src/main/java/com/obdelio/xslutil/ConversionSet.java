/*
 * A collection of Conversion objects keyed by name, with an optional version number; every access
 * to the map is synchronized on the map itself. save writes the set as a conversions XML document,
 * in name order, with conversions separated by blank lines. mergeUserConversions lays a user set
 * over a system set, where an empty conversion deletes one by name and version-less user sets are
 * handled as legacy. saveUserConversions does the reverse, writing only the user's differences
 * from the system set to a temporary file that then replaces the user file.
 */
package com.obdelio.xslutil;

import com.obdelio.util.VersionNumber;
import com.obdelio.util.XMLText;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;

public final class ConversionSet
    {
  public ConversionSet()
    {
    nameToConversion = new HashMap<String, Conversion>();
    }
  
  public void setVersion(VersionNumber version)
    {
    this.version = version;
    }

  public VersionNumber getVersion()
    {
    return version;
    }

  /**
   * The key is conversion.name, so a conversion with the same name replaces the old one, which is
   * returned; null is returned if there was none.
   */
  public Conversion put(Conversion conversion)
    {
    synchronized (nameToConversion)
        {
        return nameToConversion.put(conversion.name, conversion);
        }
    }

  public void putAll(ConversionSet other)
    {
    synchronized (nameToConversion)
        {
        // put synchronizes on the same map again, which is allowed because Java monitors are
        // reentrant.
        for (Conversion conversion : other.nameToConversion.values())
            {
            put(conversion);
            }
        }
    }

  public Conversion remove(String name)
    {
    synchronized (nameToConversion)
        {
        return nameToConversion.remove(name);
        }
    }

  public boolean contains(String name)
    {
    synchronized (nameToConversion)
        {
        return nameToConversion.containsKey(name);
        }
    }

  public Conversion get(String name)
    {
    synchronized (nameToConversion)
        {
        return nameToConversion.get(name);
        }
    }

  public Conversion[] getAll()
    {
    synchronized (nameToConversion)
        {
        // The copy is made under the lock and then sorted with Conversion's natural ordering, so
        // callers get a stable order regardless of the hash map.
        Conversion[] result = new Conversion[nameToConversion.size()];
        nameToConversion.values().toArray(result);

        if (result.length > 1)
            {
            Arrays.sort(result);
            }

        return result;
        }
    }

  public String[] getNames()
    {
    synchronized (nameToConversion)
        {
        String[] result = new String[nameToConversion.size()];
        nameToConversion.keySet().toArray(result);

        if (result.length > 1)
            {
            Arrays.sort(result);
            }

        return result;
        }
    }

  public void save(File file) throws IOException
    {
    // The UTF-8 writer matches the encoding declared by save(Writer), and the finally block closes
    // the file even if writing fails.
    BufferedWriter out = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));

    try
        {
        save(out);
        }
    finally
        {
        out.close();
        }
    }

  public void save(Writer out) throws IOException
    {
    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

    final String XSLU_CONVERSION_NAMESPACE = 
            "http://www.obdelio.com/xslutil/schema/conversion";
    
    out.write("<conversions xmlns=\"");
    out.write(XSLU_CONVERSION_NAMESPACE);
    out.write("\"");
    
    // The version attribute is written only when a version is set; a document written without one
    // is treated as legacy by mergeUserConversions.
    if (version != null)
        {
        out.write("\n  version=");
        out.write(XMLText.quoteXML(version.toString()));
        }
    out.write(">\n");

    String configURI = getConfigURI();

    Conversion[] conversions = getAll();
    for (int i = 0; i < conversions.length; i++)
        {
        if (i > 0)
            {
            out.write('\n');
            }

        conversions[i].save(out, configURI);
        }

    out.write("</conversions>\n");
    out.flush();
    }

  /* Returns the URI which "xslutil-config:" resolves to, or null. */
  public static String getConfigURI()
    {
    String uri = XMLCatalogs.resolveURI("xslutil-config:any");
    if (uri != null)
        {
        if (uri.endsWith("any"))
            {
            uri = uri.substring(0, uri.length() - 3);
            }
        }

    return uri;
    }

  public static ConversionSet mergeUserConversions(ConversionSet user,
                                                   ConversionSet system)
    {
    // The result stores the same Conversion objects as system and user, not copies.
    // saveUserConversions depends on this, because it uses object identity to find unchanged
    // system entries.
    ConversionSet result = new ConversionSet();
    
    /* Copy all conversions from system. */
    synchronized (system.nameToConversion)
        {
        for (Conversion conversion : system.nameToConversion.values())
            {
            result.put(conversion);
            }
        
        boolean legacyUserConfig = (user.version == null);
        
        /* Apply the user's conversions: an empty conversion deletes the
           conversion having the same name, except in legacy files which
           add only the conversions not already found in system. */
        synchronized (user.nameToConversion)
            {
            for (Conversion conversion : user.nameToConversion.values())
                {
                if (legacyUserConfig)
                    {
                    // A legacy user entry is kept only if it is not empty, its name is not in
                    // system and its name is not a known legacy name.
                    if (! conversion.isEmpty() &&
                        ! system.contains(conversion.name) &&
                        ! legacyConversionNames.contains(conversion.name))
                        {
                        result.put(conversion);
                        }
                    }
                else
                    {
                    if (conversion.isEmpty())
                        {
                        result.remove(conversion.name);
                        }
                    else
                        {
                        result.put(conversion);
                        }
                    }
                }
            }
        }
    
    return result;
    }

  public static void saveUserConversions(ConversionSet user,
                                         ConversionSet system,
                                         File userConfig) throws IOException
    {
    // Writes to a temporary file in the same directory, then renames it over the user file, so a
    // failure while writing leaves the old file in place. The old file is deleted first because
    // File.renameTo can fail when the target exists.
    File tmpConfig = File.createTempFile("xslu", 
                                         ".tmp", userConfig.getParentFile());
    
    BufferedWriter out = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(tmpConfig), "UTF-8"));
    try
        {
        final String XSLU_CONVERSION_NAMESPACE = 
                "http://www.obdelio.com/xslutil/schema/conversion";

        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        
        out.write("<conversions xmlns=\"");
        out.write(XSLU_CONVERSION_NAMESPACE);
        out.write("\"\n  version=");
        // The product version is always written, so the saved file is never read back as a legacy
        // configuration.
        out.write(XMLText.quoteXML(Product.getVersionString()));
        out.write(">\n");
        
        saveUserConversions(user, system, out);

        out.write("</conversions>\n");
        out.flush();
        }
    finally
        {
        out.close();
        }
    
    if (userConfig.exists())
        {
        userConfig.delete();
        }
    if (! tmpConfig.renameTo(userConfig))
        {
        throw new IOException("cannot rename " + tmpConfig + " to " + userConfig);
        }
    }
  
  /* Saves only the differences between user and system. */
  private static void saveUserConversions(ConversionSet user,
                                          ConversionSet system,
                                          Writer out) throws IOException
    {
    int count= 0;
    String configURI = getConfigURI();

    // The identity map matches objects, not equal values, so a user conversion with a system name
    // is still compared with equals below.
    IdentityHashMap<Conversion, Conversion> systemConversions =
            new IdentityHashMap<Conversion, Conversion>();
    synchronized (user.nameToConversion)
        {
        synchronized (system.nameToConversion)
            {
            /* Save deletions as empty conversions. */
            for (Conversion conversion : system.nameToConversion.values())
                {
                systemConversions.put(conversion, conversion);

                if (! user.contains(conversion.name))
                    {
                    if (count > 0)
                        {
                        out.write('\n');
                        }

                    Conversion empty = new Conversion(conversion.name);
                    empty.save(out, configURI);
                    ++count;
                    }
                }

            /* Save additions and modifications. */

            for (Conversion conversion: user.nameToConversion.values())
                {
                if (! systemConversions.containsKey(conversion))
                    {
                    Conversion conversion2 = system.get(conversion.name);
                    if (conversion2 != null)
                        {
                        if (! conversion.equals(conversion2))
                            {
                            conversion2 = null;
                            }
                        }

                    if (conversion2 == null)
                        {
                        if (count > 0)
                            {
                            out.write('\n');
                            }

                        conversion.save(out, configURI);
                        ++count;
                        }
                    }
                }
            }
        }
    }

    /* Conversions which are not merged from a user configuration having no
       version. */
    private static final String[] LEGACY_CONVERSION_NAMES = {
        "db5ToDocx",
        "db5ToDocx_notoc",
        "db5ToEclipseHelp",
        "db5ToHTML",
        "db5ToHTML1",
        "db5ToHTML1_notoc",
        "db5ToHTMLHelp",
        "db5ToJavaHelp",
        "db5ToODT",
        "db5ToODT_notoc",
        "db5ToPDF",
        "db5ToPDF_notoc",
        "db5ToPDF_xep",
        "db5ToPDF_xep_notoc",
        "db5ToRTF",
        "db5ToRTF_notoc",
        "db5ToWML",
        "db5ToWML_notoc",
        "dbToDocx",
        "dbToDocx_notoc",
        "dbToEclipseHelp",
        "dbToHTML",
        "dbToHTML1",
        "dbToHTML1_notoc",
        "dbToHTMLHelp",
        "dbToJavaHelp",
        "dbToODT",
        "dbToODT_notoc",
        "dbToPDF",
        "dbToPDF_notoc",
        "dbToPDF_xep",
        "dbToPDF_xep_notoc",
        "dbToRTF",
        "dbToRTF_notoc",
        "dbToWML",
        "dbToWML_notoc",
        "slidesToDocx",
        "slidesToHTML", 
        "slidesToODT",
        "slidesToPDF",
        "slidesToPDF_xep",
        "slidesToRTF",
        "slidesToWML",
        "xhtmlToDocx",
        "xhtmlToODT",
        "xhtmlToPDF",
        "xhtmlToPDF_xep",
        "xhtmlToRTF",
        "xhtmlToWML",
    };
  /**
   * Built from LEGACY_CONVERSION_NAMES at class load for name lookups during the legacy merge.
   */
  private static HashSet<String> legacyConversionNames;
    static
        {
        legacyConversionNames = new HashSet<String>();
        
        for (int i = 0; i < LEGACY_CONVERSION_NAMES.length; i++)
            {
            legacyConversionNames.add(LEGACY_CONVERSION_NAMES[i]);
            }
        }

  /**
   * Null marks a legacy configuration in mergeUserConversions.
   */
  private VersionNumber version;
  /**
   * Each key equals the name of the conversion stored under it, because put uses conversion.name
   * as the key.
   */
  private HashMap<String, Conversion> nameToConversion;
    }
