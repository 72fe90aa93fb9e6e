/*
 * Provides image rendering and format conversion using the javax.imageio plugins registered in the
 * running JVM. A reader is chosen by URL extension, by MIME type, or by sniffing the bytes. Each
 * returned renderer keeps one ImageReader and reuses it on every call: each call binds new input
 * with setInput and resets the reader afterwards. A converter is returned only if a reader exists
 * for the input suffix and a writer exists for the output suffix; the writer actually used is
 * picked again once the decoded image type is known. Extensions listed in the
 * XXE_JAVA_IMAGE_TOOLKIT_EXCLUDE system property are hidden from the suffix-based lookups and from
 * the description.
 */
package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.spi.ServiceRegistry;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;

public final class JavaImageToolkit implements ImageToolkit
{
   /**
    * Creates a new JavaImageToolkit.
    */
   public JavaImageToolkit()
   {
   }

   @Override
   public String getName()
   {
      return "Java";
   }

   @Override
   public String getDescription()
   {
      // A null description means initialize() has not run yet, so the first call that reaches here
      // builds it.
      if (description == null)
	 initialize();

      return description;
   }

   @Override
   public ImageRenderer getImageRenderer(URL imageURL)
   {
      if (description == null)
	 initialize();

      ImageRenderer imageRenderer = null;

      // A URL with no extension gets no renderer, and the method returns null.
      String suffix = URLUtil.getExtension(imageURL);
      if (suffix != null)
      {
	 suffix = suffix.toLowerCase();

	 // The reader is looked up once here and captured by both methods of the anonymous renderer,
	 // so the two methods share its state across calls.
	 ImageReader imageReader = getImageReader(suffix);
	 if (imageReader != null)
	 {
	    imageRenderer = new ImageRendererAdapter()
	    {
	       public Image createImage(URL imageURL, 
		  double width, SizeType widthType,
		  double height, SizeType heightType,
		  boolean preserveAspectRatio, boolean hiQuality)
		  throws Exception
	       {
		  BufferedImage image = null;

		  try
		  {
		     InputStream in = URLUtil.openStreamNoCache(imageURL);
		     try
		     {
			ImageInputStream iis = 
			    ImageIO.createImageInputStream(in);
			// ImageIO.createImageInputStream returns null when no registered stream provider
			// accepts the source, so this is turned into an explicit error.
			if (iis == null)
			{
			   throw new RuntimeException("cannot create an ImageInputStream out of a java.io.InputStream");
			}

			try
			{
			   ImageReadParam iparam = 
			      imageReader.getDefaultReadParam();

			   // Seek forward only, ignore metadata.
			   imageReader.setInput(iis, true, true);
			   // Only image index 0 is decoded, so a multi-image file yields its first image.
			   image = imageReader.read(0, iparam);
			}
			finally
			{
			   iis.close();
			}
		     }
		     finally
		     {
			in.close();
		     }
		  }
		  finally
		  {
		     // The reader is reset even when reading fails, so that it can be used again.
		     imageReader.reset();
		  }

		  // The image is decoded at its natural size, and the requested size types are applied
		  // afterwards.
		  return ImageToolkitUtil.scaleImage(image,
		     width, widthType, height, heightType,
		     preserveAspectRatio, hiQuality);
	       }

	       public int[] getImageSize(URL imageURL)
		  throws Exception
	       {
		  int width = 0, height = 0;

		  try
		  {
		     InputStream in = URLUtil.openStreamNoCache(imageURL);
		     try
		     {
			ImageInputStream iis = 
			    ImageIO.createImageInputStream(in);
			if (iis == null)
			{
			   throw new RuntimeException("cannot create an ImageInputStream out of a java.io.InputStream");
			}

			try
			{
			   imageReader.setInput(iis, true, true);
			   // getWidth and getHeight are used without calling read, so the size is obtained
			   // without decoding the whole image.
			   width = imageReader.getWidth(0);
			   height = imageReader.getHeight(0);
			}
			finally
			{
			   iis.close();
			}
		     }
		     finally
		     {
			in.close();
		     }
		  }
		  finally
		  {
		     imageReader.reset();
		  }

		  // The result is ordered {width, height}. It stays {0, 0} only if the reader reports
		  // those values, because a failure throws instead.
		  return new int[] {width, height};
	       }
	    };
	 }
      }

      return imageRenderer;
   }

   private ImageReader getImageReader(String suffix)
   {
      // An excluded suffix behaves exactly like an unsupported one. Otherwise the first reader
      // ImageIO offers for the suffix is used.
      if (excludedExtensions.contains(suffix))
	 return null;

      ImageReader imageReader = null;

      Iterator /*ImageReader*/ readers =
	  ImageIO.getImageReadersBySuffix(suffix);
      if (readers.hasNext()) 
	 imageReader = (ImageReader) readers.next();

      return imageReader;
   }

   @Override
   public ImageRenderer getImageRenderer(byte[] imageData, String mimeType)
   {
      if (description == null)
	 initialize();

      ImageReader imageReader = null;

      // The MIME type is tried first. Sniffing the bytes is the fallback, used when mimeType is
      // null or no reader matches it.
      if (mimeType != null)
      {
	 Iterator /*ImageReader*/ readers = 
	     ImageIO.getImageReadersByMIMEType(URLUtil.contentTypeToMedia(mimeType));
	 if (readers.hasNext()) 
	    imageReader = (ImageReader) readers.next();
      }

      if (imageReader == null)
      {
	 String[] types = ImageToolkitUtil.detectImageFormat(imageData);
	 // The first detected format name is treated as a suffix. Only this fallback passes through
	 // the exclusion list; the MIME lookup above does not.
	 if (types != null && types.length > 0)
	    imageReader = getImageReader(types[0]);
      }

      if (imageReader == null)
	 return null;

      // A final copy is needed because imageReader is reassigned above and so cannot be captured
      // by the anonymous class.
      final ImageReader i_imageReader = imageReader;

      return new ImageRendererAdapter()
      {
	 // The bytes passed here are decoded, not those given to getImageRenderer. mimeType and
	 // imageURL are not used.
	 public Image createImage(byte[] imageData, String mimeType,
	    URL imageURL, double width, SizeType widthType,
	    double height, SizeType heightType,
	    boolean preserveAspectRatio, boolean hiQuality)
	    throws Exception
	 {
	    BufferedImage image = null;

	    try
	    {
	       ByteArrayInputStream bais = 
		   new ByteArrayInputStream(imageData);
	       try
	       {
		  ImageInputStream iis = 
		      ImageIO.createImageInputStream(bais);
		  if (iis == null)
		  {
		     throw new RuntimeException("cannot create an ImageInputStream out of a java.io.InputStream");
		  }

		  try
		  {
		     ImageReadParam iparam = 
			 i_imageReader.getDefaultReadParam();

		     // Seek forward only, ignore metadata.
		     i_imageReader.setInput(iis, true, true);
		     image = i_imageReader.read(0, iparam);
		  }
		  finally
		  {
		     iis.close();
		  }
	       }
	       finally
	       {
		  bais.close();
	       }
	    }
	    finally
	    {
	       // Resetting in finally clears the bound input even after a failed read, so the shared
	       // reader stays usable for the next call.
	       i_imageReader.reset();
	    }

	    return ImageToolkitUtil.scaleImage(image,
	       width, widthType, height, heightType, 
	       preserveAspectRatio, hiQuality);
	 }

	 public int[] getImageSize(byte[] imageData, String mimeType,
	    URL imageURL)
	    throws Exception
	 {
	    int width = 0, height = 0;

	    try
	    {
	       ByteArrayInputStream bais = 
		   new ByteArrayInputStream(imageData);
	       try
	       {
		  ImageInputStream iis = 
		      ImageIO.createImageInputStream(bais);
		  if (iis == null)
		  {
		     throw new RuntimeException("cannot create an ImageInputStream out of a java.io.InputStream");
		  }

		  try
		  {
		     i_imageReader.setInput(iis, true, true);
		     width = i_imageReader.getWidth(0);
		     height = i_imageReader.getHeight(0); 
		  }
		  finally
		  {
		     iis.close();
		  }
	       }
	       finally
	       {
		  bais.close();
	       }
	    }
	    finally
	    {
	       i_imageReader.reset();
	    }

	    return new int[] {width, height};
	 }
      };
   }

   @Override
   public ImageRenderer getImageRenderer(Element element)
   {
      if (description == null)
	 initialize();

      // After initialization, this returns null for every element.
      return null;
   }

   @Override
   public ImageConverter getImageConverter(File inputFile, File outputFile)
   {
      if (description == null)
	 initialize();

      ImageConverter imageConverter = null;

      // Both files need an extension. For "scan.tif" to "scan.png", "tif" must have a reader and
      // "png" a writer, or null is returned.
      String inputSuffix = FileUtil.getExtension(inputFile.getPath());
      if (inputSuffix == null)
	 return imageConverter;

      String outputSuffix = FileUtil.getExtension(outputFile.getPath());
      if (outputSuffix == null)
	 return imageConverter;

      if (getImageReader(inputSuffix.toLowerCase()) == null)
	 return imageConverter;

      // This writer only tests whether the output suffix is supported; convertImage looks up its
      // own writer.
      if (getImageWriter(outputSuffix.toLowerCase()) == null)
	 return imageConverter;

      imageConverter = new ImageConverter() 
      {
	 public void convertImage(File inputFile, File outputFile,
	    String[] settings, Console console)
	    throws Exception /*IOException*/
	 {
	    // Read

	    BufferedImage image = ImageIO.read(inputFile);

	    // Write

	    ImageTypeSpecifier imageType =
		ImageTypeSpecifier.createFromRenderedImage(image);

	    // The writer must be able to encode this particular image type, so a format that is
	    // writable in general can still fail here for an incompatible image.
	    ImageWriter imageWriter = 
		getImageWriter(imageType, outputSuffix);
	    if (imageWriter == null)
	    {
	       throw new RuntimeException(
		  "don't know how to convert " +
		  "the image read from '" + inputFile + "' to " +
		  outputSuffix.toUpperCase());
	    }

	    // When writer.dispose() is called, the output stream, if any, 
	    // used to create writer is NOT closed.

	    try
	    {
	       // Delete only if we are going to write.
	       outputFile.delete();

	       // FileImageOutputStream opens the file for read-write without truncating it, so the
	       // delete above keeps bytes from a longer previous file from trailing the new image.
	       FileImageOutputStream outputImageStream =
		   new FileImageOutputStream(outputFile);
	       try
	       {
		  imageWriter.setOutput(outputImageStream);

		  // With no settings, iparam is null and write() uses the writer's defaults.
		  ImageWriteParam iparam = getImageWriteParam(
		     imageWriter, outputSuffix, settings);

		  // No metadata or thumbnails are written; only the pixels are.
		  IIOImage iioImage = new IIOImage(image, null, null);

		  imageWriter.write(null, iioImage, iparam);

		  outputImageStream.flush();
	       }
	       finally
	       {
		  outputImageStream.close();
	       }
	    }
	    finally
	    {
	       imageWriter.dispose();
	    }
	 }
      };

      return imageConverter;
   }

   /**
    * settings is a flat key/value array such as {"compression", "LZW", "quality", "0.5"}. It must
    * have even length, since settings[i + 1] is read for each key. Pairs are applied in order, and
    * the first invalid one throws.
    */
   private static ImageWriteParam getImageWriteParam(
      ImageWriter imageWriter, String suffix, String[] settings)
      throws RuntimeException
   {
      ImageWriteParam iparam = null;

      if (settings != null && settings.length > 0)
      {
	 iparam = imageWriter.getDefaultWriteParam();

	 for (int i = 0; i < settings.length; i += 2)
	 {
	    String key = settings[i];
	    String value = settings[i + 1];

	    if ("compression".equals(key))
	    {
	       String[] compressionTypes = null;

	       // compressionTypes is fetched only when the writer can compress, and a null list means
	       // no type can be named.
	       if (!iparam.canWriteCompressed() ||
		   (compressionTypes = iparam.getCompressionTypes()) == null)
	       {
		  throw new RuntimeException("parameter 'compression' is not supported for " + suffix.toUpperCase() + " files");
	       }

	       if (!StringList.contains(compressionTypes, value))
	       {
		  throw new RuntimeException("invalid value '" + value + 
		     "' for parameter 'compression': should be " +
		     StringUtil.join(" or ", compressionTypes));
	       }

	       // The mode must be MODE_EXPLICIT before setCompressionType or setCompressionQuality is
	       // accepted by ImageWriteParam.
	       iparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
	       iparam.setCompressionType(value);
	    }
	    else if ("quality".equals(key))
	    {
	       if (!iparam.canWriteCompressed())
	       {
		  throw new RuntimeException("parameter 'quality' is not supported for " + suffix.toUpperCase() + " files");
	       }

	       // -1 is a sentinel: an unparsable value such as "high" stays -1 and fails the range
	       // check, while "0.75" passes.
	       float quality = -1;
	       try
	       {
		  quality = Float.parseFloat(value);
	       }
	       catch (NumberFormatException ignored)
	       {
	       }

	       if (quality < 0 || quality > 1)
	       {
		  throw new RuntimeException("invalid value '" + value + 
		     "' for parameter 'quality': " +
		     "should be a float between 0 and 1");
	       }	      

	       iparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT); 
	       // When the writer offers several compression types, one must already be chosen before a
	       // quality is set. So the pair order {"compression", ..., "quality", ...} is required,
	       // and the reverse order throws here.
	       if (iparam.getCompressionTypes() != null && 
		   iparam.getCompressionType() == null)
	       {
		  throw new RuntimeException("parameter 'compression' must be specified before parameter 'quality'");	       
	       }

	       iparam.setCompressionQuality(quality);
	    }
	    else if ("progressive".equals(key))
	    {
	       if (!iparam.canWriteProgressive())
	       {
		  throw new RuntimeException("parameter 'progressive' is not supported for " + suffix.toUpperCase() + " files");
	       }

	       boolean progressive;

	       if ("true".equals(value))
		  progressive = true;
	       else if ("false".equals(value))
		  progressive = false;
	       else
	       {
		  throw new RuntimeException("invalid value '" + value + 
		     "' for parameter 'progressive': " +
		     "should be 'true' or 'false'");
	       }

	       // "true" hands control to the writer's default progressive behaviour; "false" turns
	       // progressive encoding off.
	       iparam.setProgressiveMode(
		  progressive ? ImageWriteParam.MODE_DEFAULT :
		  ImageWriteParam.MODE_DISABLED);
	    }
	    else
	    {
	       // Keys are matched case-sensitively, so "Quality" is rejected.
	       throw new RuntimeException("unknown parameter '" + key + 
		  "': should be" +
		  "'compression', 'quality' or 'progressive'");
	    }
	 }
      }

      return iparam;
   }

   /**
    * Returns a new writer instance, or null when none fits; the caller disposes it. A provider
    * qualifies only if it can encode imageType and lists the suffix in any letter case. An
    * IllegalArgumentException from the registry leaves spis null, which yields null.
    */
   private static ImageWriter getImageWriter(
      ImageTypeSpecifier imageType, String suffix)
      throws IOException
   {
      ImageWriter imageWriter = null;

      IIORegistry registry = IIORegistry.getDefaultInstance();

      Iterator /*ImageWriterSpi*/ spis = null;

      try
      {
	 spis = registry.getServiceProviders(ImageWriterSpi.class,
		   new ServiceRegistry.Filter() 
	    {
	       public boolean filter(Object provider)
	       {
		  ImageWriterSpi imageWriterSpi = (ImageWriterSpi) provider;

		  // The encode check comes first, so suffixes are compared only for providers that could
		  // actually write this image.
		  if (!imageWriterSpi.canEncodeImage(imageType))
		     return false;

		  String[] suffixes = imageWriterSpi.getFileSuffixes();
		  for (String s : suffixes)
		  {
		     if (s.equalsIgnoreCase(suffix))
			return true;
		  }

		  return false;
	       }
	    }, true);
      }
      catch (IllegalArgumentException ignored)
      {
      }

      if (spis != null && spis.hasNext())
      {
	 ImageWriterSpi imageWriterSpi = (ImageWriterSpi) spis.next();
	 imageWriter = imageWriterSpi.createWriterInstance();
      }

      return imageWriter;
   }

   /**
    * Mirrors getImageReader: excluded suffixes are refused, and otherwise the first writer ImageIO
    * offers is used. Callers pass a lowercased suffix.
    */
   private ImageWriter getImageWriter(String suffix)
   {
      if (excludedExtensions.contains(suffix))
	 return null;

      ImageWriter imageWriter = null;

      Iterator /*ImageWriter*/ writers =
	  ImageIO.getImageWritersBySuffix(suffix);
      if (writers.hasNext()) 
	 imageWriter = (ImageWriter) writers.next();

      return imageWriter;
   }

   // -----------------------------------------------------------------

   private void initialize()
   {
      // Builds text of the form "Built-in javax.imageio <java.version>.\nCan read: bmp, gif,
      // ....\nCan write: ....\n".
      IIORegistry registry = IIORegistry.getDefaultInstance();

      // A set is used because several providers can list the same suffix. Suffixes are lowercased
      // before insertion so that "JPG" and "jpg" collapse into one entry.
      HashSet /*String*/ immreaders = new HashSet();

      Iterator /*ImageReaderSpi*/ spis = null;
      try
      {
	 spis = registry.getServiceProviders(ImageReaderSpi.class, true);
      }
      catch (IllegalArgumentException e)
      {
      }

      if (spis != null)
      {
	 while (spis.hasNext())
	 {
	    ImageReaderSpi spi = (ImageReaderSpi) spis.next();
	    String[] suffixes = spi.getFileSuffixes();
	    for (String s : suffixes)
	    {
	       s = s.toLowerCase();
	       // Empty suffixes and excluded ones are dropped, so the description matches what the
	       // suffix lookups accept.
	       if (s.length() > 0 && !excludedExtensions.contains(s))
	       {
		  immreaders.add(s);
	       }
	    }
	 }
      }

      HashSet /*String*/ immwriters = new HashSet();

      spis = null;
      try
      {
	 spis = registry.getServiceProviders(ImageWriterSpi.class, true);
      }
      catch (IllegalArgumentException e)
      {
      }

      if (spis != null)
      {
	 while (spis.hasNext())
	 {
	    ImageWriterSpi spi = (ImageWriterSpi) spis.next();
	    String[] suffixes = spi.getFileSuffixes();
	    for (String s : suffixes)
	    {
	       s = s.toLowerCase();
	       if (s.length() > 0 && !excludedExtensions.contains(s))
	       {
		  immwriters.add(s);
	       }
	    }
	 }
      }

      StringBuilder sb = new StringBuilder();

      sb.append("Built-in javax.imageio ");
      
      String version = System.getProperty("java.version");
      if (version == null)
	 version = "java.version???";

      sb.append(version);
      sb.append(".\n");

      sb.append("Can read: ");
      String[] s1z = new String [immreaders.size()];
      immreaders.toArray(s1z);
      // HashSet order is arbitrary, so the arrays are sorted to give a stable listing.
      Arrays.sort(s1z);
      sb.append(StringUtil.join(", ", s1z));
      sb.append(".\n");

      sb.append("Can write: ");
      String[] s2z = new String [immwriters.size()];
      immwriters.toArray(s2z);
      Arrays.sort(s2z);
      sb.append(StringUtil.join(", ", s2z));
      sb.append(".\n");

      // This is assigned last, so description becomes non-null only once the whole text is built.
      description = sb.toString();
   }

   /**
    * Starts null and doubles as the flag that initialize() has not run yet.
    */
   private String description;

   /**
    * A Set of file extensions like "tif".
    *
    */
   private final HashSet<String> excludedExtensions = new HashSet<>();

   {
      // Read once per instance at construction. The value is split on ';', and each entry is
      // trimmed, stripped of one leading dot and lowercased, so ".TIF; jpeg" gives {"tif",
      // "jpeg"}. Empty entries are skipped.
      String s = System.getProperty("XXE_JAVA_IMAGE_TOOLKIT_EXCLUDE");
      if (s != null)
      {
	 String[] ss = StringUtil.split(s, ';');
	 for (String s1 : ss)
	 {
	    s1 = s1.trim();
	    if (s1.startsWith(".") == true)
	    {
	       s1 = s1.substring(1);
	    }

	    if (s1.length() > 0)
	       excludedExtensions.add(s1.toLowerCase());
	 }
      }
   }
}
