/*
 * Keeps a lock-guarded, ordered registry of image toolkits and routes image creation, sizing,
 * format detection and conversion to the first toolkit in that order that accepts the input. The
 * registry array is kept sorted by CompareToolkits, so JavaImageToolkit instances are tried first,
 * external toolkits last, and each lookup loop stops at the first non-null renderer or converter.
 * URLs with a non-blank fragment are loaded as XML and resolved to the element with that ID. Raw
 * bytes that no toolkit accepts directly are written to a temporary file, rendered through the URL
 * path, then deleted. Registering or unregistering clears the extension-to-toolkit cache so it is
 * rebuilt against the new order.
 */
package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.xml.sax.SAXParseException;

/**
 * Utility class.
 */
public final class ImageToolkits
{
    /**
     * Never instantiated; all state and behaviour are static.
     */
    private ImageToolkits()
    {
    }
    
    public static void register(ImageToolkit toolkit)
    {
        // LOCK guards both toolkits and extToToolkit, and every public method takes it, so lookups
        // never see the array while it is being replaced or sorted.
        synchronized (LOCK) {
            String name = toolkit.getName();
            int sz = toolkits.length;
            
            // Toolkits are unique by name: a toolkit whose name is already registered replaces the
            // old entry instead of being appended.
            for (int i = 0; i < sz; ++i) {
                if (toolkits[i].getName().equals(name)) {
                    toolkits[i] = toolkit;
                    // The replacement may fall into a different weight class than the entry it
                    // replaced, so the order is rebuilt; the cached extension lookups may now
                    // point at the old toolkit and are dropped.
                    Arrays.sort(toolkits, COMPARE_TOOLKITS);
                    extToToolkit = null;
                    return;
                }
            }
            
            // Appending builds a new array one slot larger rather than growing the current one in
            // place.
            ImageToolkit[] array = new ImageToolkit[sz + 1];
            System.arraycopy(toolkits, 0, array, 0, sz);
            array[sz] = toolkit;
            toolkits = array;
            
            Arrays.sort(toolkits, COMPARE_TOOLKITS);
            extToToolkit = null;
        }
    }
    
    public static ImageToolkit getBuiltin()
    {
    	synchronized (LOCK) {
    	    // After sorting, index 0 holds the lowest-weight toolkit; the array is never empty
    	    // while a JavaImageToolkit has not been replaced by name.
    	    return toolkits[0];
    	}
    }
    
    public static ImageToolkit[] getAll()
    {
    	synchronized (LOCK) {
    	    // Returns the registry's own array object, not a copy.
    	    return toolkits;
    	}
    }
    
    public static void unregisterAllExternal()
    {
        synchronized (LOCK) {
            // Non-external toolkits are copied in their current sorted order, so no re-sort is
            // needed afterwards.
            ImageToolkit[] array = new ImageToolkit[toolkits.length];
            int nbarray = 0;
            
            for (int i = 0; i < toolkits.length; ++i) {
                if (!(toolkits[i] instanceof ExternalImageToolkit)) {
                    array[nbarray++] = toolkits[i];
                }
            }
            
            // When some entries were dropped, the array is trimmed to the kept count; otherwise
            // the full-length copy is used as is.
            if (nbarray != array.length) {
                toolkits = new ImageToolkit[nbarray];
                System.arraycopy(array, 0, toolkits, 0, nbarray);
            } else {
                toolkits = array;
            }
            
            extToToolkit = null;
        }
    }
    
    public static String[] detectImageFormat(byte[] bytes)
    {
    	synchronized (LOCK) {
    	    // Built-in signature detection is tried first; external converters' input formats are
    	    // consulted only when it returns null.
    	    String[] formats =
    	        ImageToolkitUtil.detectImageFormat(bytes);
    	    if (formats != null) {
    	        return formats;
    	    }
    	    
    	    for (ImageToolkit toolkit : toolkits) {
    	        if (toolkit instanceof ExternalImageToolkit) {
    	            ExternalImageToolkit.Converter[] converters = 
    	                ((ExternalImageToolkit) toolkit).converters;
    	            
    	            for (ExternalImageToolkit.Converter converter : converters) {
    	                ExternalImageToolkit.Format format = converter.inputFormat;
    	                // Each input format may declare several signatures; the first one matching
    	                // the bytes returns that format's extensions, so toolkit and converter
    	                // order decide ties.
    	                byte[][] _magicNumbers = format.magicNumbers;
    	                
    	                for (byte[] _magicNumber : _magicNumbers) {
    	                    if (ImageToolkitUtil.match(_magicNumber, bytes)) {
    	                        return format.extensions;
    	                    }
    	                }
    	            }
    	        }
    	    }
    	    
    	    // Reached only when nothing matched, so this is always null.
    	    return formats;
    	}
    }

    public static java.awt.Image createImage(
        URL url) throws Exception
    {
        // Sizes of 0 with SizeType.NONE and both flags false ask the renderer for the image as is.
        return createImage(
            url, 0, SizeType.NONE, 
            0, SizeType.NONE, false, false);
    }
    
    public static java.awt.Image createImage(
        URL url, double w, SizeType wType, double h, SizeType hType, 
        boolean preserveAspect, boolean hiQuality) 
        throws Exception
    {
    	synchronized (LOCK) {
    	    // Single-slot array used as an out-parameter, because getURLRenderer returns the
    	    // resolved element and reports the renderer separately.
    	    ImageRenderer[] rendererRef = {null};
    	    
    	    // Data URLs carry their bytes inline, so they go through the byte-based overload with
    	    // the URL's content type and no base URL.
    	    if (URLUtil.isDataURL(url)) {
    	        return createImage(
    	            URLUtil.loadBytes(url), DataURLUtil.getContentType(url), null,
                    w, wType, h, hType, 
    	            preserveAspect, hiQuality); 
    	    }
    
    	    Element element = getURLRenderer(url, rendererRef);
    	    // No toolkit accepted the URL or its fragment target, so there is nothing to render.
    	    if (rendererRef[0] == null) {
    	        return null;
    	    }
    	    
    	    // A null element means the whole URL was matched; the caller's original URL is passed,
    	    // not the fragment-stripped copy made inside getURLRenderer.
    	    if (element == null) {
    	        ImageRenderer renderer = rendererRef[0];
    	        return renderer.createImage(
    	            url, w, wType, h, hType, preserveAspect, hiQuality);
    	    } else {
                ImageRenderer renderer = rendererRef[0];
                return renderer.createImage(
                    element, w, wType, h, hType, preserveAspect, hiQuality);
    	    }
    	}
    }
    
    private static Element getURLRenderer(
        URL url, ImageRenderer[] rendererRef) throws Exception
    {
        // Cleared first so every return path leaves either a renderer or null in the slot.
        rendererRef[0] = null;
        
        String frag = URLUtil.getFragment(url);
        if (frag != null) {
            // The fragment names an element, so it is removed before the document itself is
            // loaded.
            url = URLUtil.setFragment(url, null);
            
            frag = frag.trim();
            // A fragment that is only whitespace is treated as absent: the fragment-free URL falls
            // through to findURLRenderer.
            if (frag.length() > 0) {
                Element element = loadElement(url, frag);

                ImageRenderer renderer = findElementRenderer(element);
                rendererRef[0] = renderer;
                
                // With a non-blank fragment there is no fallback to URL renderers; if no toolkit
                // accepts the element, the slot stays null and the caller returns null.
                return renderer == null ? null : element;
            }
        }
        
        ImageRenderer renderer = findURLRenderer(url);
        if (renderer != null) {
            rendererRef[0] = renderer;
        }
        
        return null;
    }

    private static ImageRenderer findElementRenderer(
        Element element) throws Exception
    {
        ImageRenderer rendererCandidate = null;
        
        // Iterates in registry order, so the first toolkit that returns a renderer wins even if a
        // later one could also handle the element.
        for (ImageToolkit toolkit : toolkits) {
            ImageRenderer renderer = toolkit.getImageRenderer(element);
            if (renderer != null) {
                rendererCandidate = renderer;
                break;
            }
        }
        
        return rendererCandidate;
    }
    
    private static ImageRenderer findURLRenderer(
        URL url) throws Exception
    {
        ImageRenderer rendererCandidate = null;

        for (ImageToolkit toolkit : toolkits) {
            ImageRenderer renderer = toolkit.getImageRenderer(url);
            if (renderer != null) {
                rendererCandidate = renderer;
                break;
            }
        }
        
        return rendererCandidate;
    }

    private static Element loadElement(URL url, String id) throws Exception
    {
        Document doc;
        
        // Any load failure is rethrown as a plain Exception whose message names the URL and the
        // reason; parse errors get the loader's own formatted text.
        try { 
            doc = new DocumentLoader().load(url);
        } catch (Exception e) {
            String reason;
            if (e instanceof SAXParseException) {
                reason = DocumentLoader.format((SAXParseException) e);
            } else {
                reason = ThrowableUtil.reason(e);
            }
        
            throw new Exception(
                "cannot load \"" + URLUtil.toLabel(url) + "\": " + reason);
        }

        // A missing ID is an error rather than a null result, so createImage and getImageSize
        // propagate it to their caller.
        Element element = findElementById(doc.getRootElement(), id);
        if (element == null) {
            throw new Exception(
                "did not find element with ID \"" + id + 
                "\" in \"" + URLUtil.toLabel(url) + "\"");
        }
        
        return element;
    }

    private static Element findElementById(Element element, String id)                
    {
        // xml:id takes precedence: when it is present, the plain id attribute is not checked even
        // if xml:id does not match.
        String elementID = element.getAttribute(Name.XML_ID);
        if (elementID == null) {
            elementID = element.getAttribute(Name.ID);
        }
        
        if (elementID != null) {
            // Attribute values are trimmed before comparison, matching the trimmed fragment, so an
            // id of " fig1 " matches fragment "fig1".
            elementID = elementID.trim();
            if (elementID.equals(id)) {
                return element;
            }
        }
        
        // Depth-first pre-order search; the first matching element in document order is returned
        // and its subtree is not searched further.
        for(Node node = element.getFirstChild(); 
            node != null; node = node.getNextSibling()) {
            if(node.getType() == Node.Type.ELEMENT) {
                Element elem = findElementById((Element) node, id);
                if(elem != null) {
                    return elem;
                }
            }
        }
        
        return null;
    }
    
    public static java.awt.Image createImage(
        byte[] bytes, String mediaType, URL baseURL) throws Exception
    {
        return createImage(
            bytes, mediaType, baseURL, 
            0, SizeType.NONE, 0, SizeType.NONE, false, false);
    }
    
    public static java.awt.Image createImage(
        byte[] bytes, String mediaType, URL baseURL, 
        double w, SizeType wType, double h, SizeType hType, 
        boolean preserveAspect, boolean hiQuality) 
        throws Exception
    {
    	synchronized (LOCK) {
    	    // Toolkits that accept raw bytes are preferred; the temporary-file route is used only
    	    // when none does.
    	    ImageRenderer renderer = findByteRenderer(bytes, mediaType);
    	    if (renderer != null) {
                return renderer.createImage(
                    bytes, mediaType, baseURL,
                    w, wType, h, hType, preserveAspect, hiQuality);
    	    }

    	    ImageRenderer[] rendererRef = {null};
    	    // On success the returned file already holds the bytes and rendererRef holds the
    	    // renderer chosen for its URL.
    	    File file = getFileRenderer(bytes, mediaType, rendererRef);
    	    if (file == null) {
    	        return null;
    	    }

    	    // Writes the temporary file path to standard error each time this fallback is used.
    	    System.err.println(
    	        "ImageToolkits.createImage(byte[]) from '" + file  + "'");

    	    URL url = FileUtil.fileToURL(file);
            try {
                renderer = rendererRef[0];
                return renderer.createImage(
                    url, w, wType, h, hType, preserveAspect, hiQuality);
            } finally {
                try {
                    file.delete();
                } catch (Exception ignored) {
                }
            }
    	}
    }

    private static ImageRenderer findByteRenderer(
        byte[] bytes, String mediaType) 
    {
        ImageRenderer rendererCandidate = null;
        
        for (ImageToolkit toolkit : toolkits) {
            ImageRenderer renderer = toolkit.getImageRenderer(bytes, mediaType);
            if (renderer != null) {
                rendererCandidate = renderer;
                break;
            }
        }
        
        return rendererCandidate;
    }

    private static File getFileRenderer(
        byte[] bytes, String mediaType, ImageRenderer[] rendererRef)
        throws Exception
    {
        rendererRef[0] = null;
        
        String[] extensions = null;
        
        // Extensions come from the media type when one is given; byte-signature detection is tried
        // only when that lookup yields null, so an empty array from the MIME lookup ends in null
        // without detection.
        if (mediaType != null) {
            extensions = 
	            MIMETypes.getInstance().getExtensionsForMIMEType(mediaType);
        }
	    
	    if (extensions == null) {
	        extensions = 
	            ImageToolkitUtil.detectImageFormat(bytes);
	    }
	    
	    if (extensions == null || extensions.length == 0) {
	        return null;
	    }
                             
        File file;
                                
        try {
            // The first extension becomes the temp file suffix; for example extensions {"png"}
            // give a file named like img123.png.
            file = 
                File.createTempFile("img", "." + extensions[0]).
                    getCanonicalFile();
        } catch (IOException e) {
            return null;
        }
        
        ImageRenderer renderer = null;
        URL url = FileUtil.fileToURL(file);
        if (url != null) {
            // The renderer is chosen from the file's URL before any bytes are written, so the
            // choice cannot depend on the file's contents.
            renderer = findURLRenderer(url);
        }
                                
        if (renderer == null) {
            // Every failure path deletes the temp file itself, so a null return never leaves a
            // file behind for the caller to clean up.
            file.delete();
            return null;
        }
        
        rendererRef[0] = renderer;
        
        try {
            FileUtil.saveBytes(bytes, file);
        } catch (IOException e) {
            file.delete();
            rendererRef[0] = null;
            return null;
        }
        
        return file;
    }

    public static java.awt.Image createImage(
        Element element) throws Exception 
    {
        return createImage(
            element, 0, SizeType.NONE, 0, SizeType.NONE, false, false);
    }
    
    public static java.awt.Image createImage(
        Element element, double w, SizeType wType, double h, SizeType hType, 
        boolean preserveAspect, boolean hiQuality) 
        throws Exception
    {
	    synchronized (LOCK) {
	        // The element is used directly, with no document loading or ID lookup; null comes back
	        // when no toolkit accepts it.
	        ImageRenderer renderer = findElementRenderer(element);
	        return renderer == null ?
	            null :
        	    renderer.createImage(
        	        element, w, wType, h, hType, preserveAspect, hiQuality);
        }
    }

    public static int[] getImageSize(URL url) throws Exception 
    {
	    synchronized (LOCK) {
	        ImageRenderer[] rendererRef = {null};
	        
    	    // Same dispatch as the URL overload of createImage: data URLs go through the byte
    	    // path, fragments through the element path.
    	    if (URLUtil.isDataURL(url)) {
    	        return getImageSize(
    	            URLUtil.loadBytes(url), DataURLUtil.getContentType(url), null); 
    	    }
    	    
    	    Element element = getURLRenderer(url, rendererRef);
    	    if (rendererRef[0] == null) {
    	        return null;
    	    }
    	    
    	    if (element == null) {
    	        ImageRenderer renderer = rendererRef[0];
    	        return renderer.getImageSize(url);
    	    } else {
                ImageRenderer renderer = rendererRef[0];
                return renderer.getImageSize(element);
    	    }
    	}
    }
    
    public static int[] getImageSize(
        byte[] bytes, String mediaType, URL baseURL) throws Exception 
    {
	    synchronized (LOCK) {
	        // Mirrors the byte overload of createImage, including the temporary-file fallback and
	        // its deletion.
	        ImageRenderer renderer = findByteRenderer(bytes, mediaType);
	        if (renderer != null) {
	            return renderer.getImageSize(bytes, mediaType, baseURL);
	        }
	        
	        ImageRenderer[] rendererRef = {null};
    	    File file = getFileRenderer(bytes, mediaType, rendererRef);
	        if (file == null) {
    	        return null;
    	    }
	        
	        URL url = FileUtil.fileToURL(file);
            try {
                renderer = rendererRef[0];
                return renderer.getImageSize(url);
            } finally {
                try {
                    file.delete();
                } catch (Exception ignored) {
                }
            }
	    }
    }
    
    public static int[] getImageSize(Element element) throws Exception 
    {
        synchronized (LOCK) {
            ImageRenderer renderer = findElementRenderer(element);
            return renderer == null ?
                null :
                renderer.getImageSize(element);
        }
    }
    
    public static boolean convertImage(
        File imageIn, File imageOut, String[] params, Console console)
        throws Exception
    {
        synchronized (LOCK) {
            ImageConverter converter = null;
            
            // The first toolkit offering a converter for this input and output pair does the work;
            // later toolkits are not tried.
            for (ImageToolkit toolkit : toolkits) {
                ImageConverter conv =
                    toolkit.getImageConverter(imageIn, imageOut); 
                
                if (conv != null) {
                    converter = conv;
                    break;
                }
            }
            
            if (converter == null) {
                // False means no converter was found; a converter that fails throws instead of
                // returning false.
                return false;
            }
            
            converter.convertImage(imageIn, imageOut, params, console);
            return true;
        }
    }
    
    public static ImageToolkit getToolkitForExtension(String ext)
    {
        synchronized (LOCK) {
            if (extToToolkit == null) {
                extToToolkit = new HashMap<String,Object>();
            }
            
            // Accepts either a bare extension or a file name: "photo.JPG" becomes "jpg" and
            // "a.tar.gz" becomes "gz".
            int i = ext.lastIndexOf('.');
            if (i >= 0) {
                ext = ext.substring(i + 1);
            }
            
            ext = ext.toLowerCase();
            
            Object boxedToolkit = extToToolkit.get(ext);
            if (boxedToolkit == null) {
                // Boolean.FALSE marks a miss, so extensions that no toolkit handles are cached too
                // and not probed again until the registry changes.
                boxedToolkit = Boolean.FALSE; // Not found.
                
                // A dummy file name with this extension is turned into a URL and offered to each
                // toolkit, the same way URLs are matched in findURLRenderer.
                File file = new File("any." + ext);
                URL url = FileUtil.fileToURL(file);
                
                if (url != null) {
                    for (ImageToolkit toolkit : toolkits) {
                        ImageRenderer renderer = toolkit.getImageRenderer(url);
                        if (renderer != null) {
                            boxedToolkit = toolkit;
                            break;
                        }
                    }
                }
                
                extToToolkit.put(ext, boxedToolkit);
            }
            
            // Hides the miss marker, returning null for uncached misses and cached ones alike.
            return (boxedToolkit instanceof ImageToolkit) ?
                ((ImageToolkit) boxedToolkit) :
                null;
        }
    }
    
    ////
    
    private static final class CompareToolkits 
        implements Comparator<ImageToolkit>
    {
        /**
         * Orders by weight, then by name, so toolkits of the same kind are tried alphabetically;
         * weights 0 to 2 keep the subtraction free of overflow.
         */
        public int compare(ImageToolkit t0, ImageToolkit t1) 
        {
            int w0 = weight(t0);
            int w1 = weight(t1);
    
            if (w0 == w1) {
                return t0.getName().compareTo(t1.getName());
            } else {
                return w0 - w1;
            }
        }
    
        /**
         * JavaImageToolkit weighs 0, ExternalImageToolkit 2 and every other toolkit 1, which puts
         * external toolkits last in every lookup.
         */
        private static int weight(ImageToolkit toolkit) {
            if (toolkit instanceof JavaImageToolkit) {
                return 0;
            } else if (toolkit instanceof ExternalImageToolkit) {
                return 2;
            } else {
                return 1;
            }
        }
    }

    private static final CompareToolkits COMPARE_TOOLKITS = 
        new CompareToolkits();
    private static final Object LOCK = new Object();
    /**
     * Starts with one JavaImageToolkit; register and unregisterAllExternal replace this field
     * rather than resizing it.
     */
    private static ImageToolkit[] toolkits = {new JavaImageToolkit()};
    /**
     * Built lazily by getToolkitForExtension and set to null on each registry change; values are
     * either an ImageToolkit or Boolean.FALSE.
     */
    private static HashMap<String,Object> extToToolkit;
}
