/*
 * Renders MathML, read as plain XML or as an OpenDocument formula, into images and converts MathML
 * files to other formats through the JEuclid library, behind the editor's ImageToolkit interface.
 * The constructor queries the JEuclid converter registry once for the output extensions it
 * supports; these drive both the description text and the output check in getImageConverter. The
 * getImageRenderer overloads choose a MathMLImageRenderer from a URL extension, a content type or
 * an element name. Each renderer entry point turns its input into a stream and funnels it into one
 * private createImage that parses, lays out at a base font size and then rescales. The converter
 * applies name/value option pairs to a layout context before writing the output file.
 */
package com.obdelio.xmleditext.jeuclid_imagetoolkit;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xmledit.imagetoolkit.ImageConverter;
import com.obdelio.xmledit.imagetoolkit.ImageRenderer;
import com.obdelio.xmledit.imagetoolkit.ImageRendererAdapter;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkitUtil;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.sourceforge.jeuclid.MathMLParserSupport;
import net.sourceforge.jeuclid.MutableLayoutContext;
import net.sourceforge.jeuclid.context.Display;
import net.sourceforge.jeuclid.context.LayoutContextImpl;
import net.sourceforge.jeuclid.context.Parameter;
import net.sourceforge.jeuclid.converter.Converter;
import net.sourceforge.jeuclid.converter.ConverterRegistry;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * An ImageToolkit implementation based on JEuclid.
 */
public class JEuclidImageToolkit implements ImageToolkit
{
    /**
     * Name passed to the constructor, or the literal default from the no-argument constructor;
     * returned unchanged by getName.
     */
    private final String toolkitName;

    // Sorted in alphabetical order.
    private String[] outFileExtensions;
    /**
     * Built once by the constructor, including the list of writable extensions, so it reflects the
     * registry as it stood at construction time.
     */
    private String description;

    /**
     * Base MathML font size used for every first render; the renderer derives its rescaled sizes
     * from it, e.g. a requested scale of 1.5 gives 27.
     */
    private static final float DEFAULT_MATHSIZE = 18.0f;

    /**
     * Compared by reference in getImageRenderer(Element), so only an element whose Name object is
     * this constant gets a renderer.
     */
    private static final Name MATH = Name.get(Namespace.MATHML, "math");

    /**
     * Prefix preferences for serializing an element: MathML is made the default namespace, with no
     * prefix, and XLink is bound to "xlink".
     */
    private static final PrefixEntry[] PREFIX_ENTRIES = new PrefixEntry[] {
            new PrefixEntry("", Namespace.MATHML),
            new PrefixEntry("xlink", Namespace.XLINK)
    };

    // ImageToolkit API implementation ----------------------------------------

    public JEuclidImageToolkit()
    {
        // Delegates so that the description and extension list are built in exactly one place.
        this("JEuclid");
    }

    public JEuclidImageToolkit(String name)
    {
        this.toolkitName = name;

        StringBuilder buf = new StringBuilder();
        buf.append("JEuclid 3.1.9 is a complete MathML rendering solution, consisting of:\n");
        buf.append("  - A MathViewer application.\n");
        buf.append("  - Command line converters from MathML to other formats.\n");
        buf.append("  - An ant task for automated conversion.\n");
        buf.append("  - Display components for AWT and Swing.\n");
        buf.append("  - A component for Apache Cocoon.\n");
        buf.append("  - A plug-in for Apache FOP.\n");
        buf.append("See https://jeuclid.sourceforge.net/.\n");

        buf.append("Can read: mml, odf.\n");

        buf.append("Can write: ");

        // The set's size fixes the array length before copying, so the array holds every extension
        // in the set exactly once.
        Set<String> outMimeTypes = ConverterRegistry.getInstance().
            getAvailableExtensions();

        outFileExtensions = new String[outMimeTypes.size()];
        outMimeTypes.toArray(outFileExtensions);
        // Sorting makes the "Can write" list alphabetical; the lookup in getImageConverter is a
        // linear scan and does not need the order.
        Arrays.sort(outFileExtensions);

        buf.append(StringUtil.join(", ", outFileExtensions));
        buf.append(".\n");

        this.description = buf.toString();
    }

    @Override
    public String getName()
    {
        return toolkitName;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public ImageRenderer getImageRenderer(URL inURL)
    {
        // A URL with no extension gets no renderer; otherwise the match is case-insensitive, so
        // "FORMULA.MML" is accepted.
        String ext = URLUtil.getExtension(inURL);

        if (ext == null)
            return null;

        ext = ext.toLowerCase();

        if ("mml".equals(ext) || "odf".equals(ext))
            return new MathMLImageRenderer("odf".equals(ext));

        return null;
    }

    @Override
    public ImageRenderer getImageRenderer(byte[] data, String contentType)
    {
        if (contentType == null)
            return null;

        // The content type is first reduced by URLUtil.contentTypeToMedia, so the comparisons
        // below run on its result, such as "text/mathml" for a type that carries a charset
        // parameter.
        String media = URLUtil.contentTypeToMedia(contentType);

        boolean odf = false;

        if ("application/mathml+xml".equals(media) ||
            "text/mathml".equals(media))
            odf = false;
        else if ("application/vnd.oasis.opendocument.formula".equals(media))
            odf = true;
        else
            return null;

        return new MathMLImageRenderer(odf);
    }

    @Override
    public ImageRenderer getImageRenderer(Element math)
    {
        // Reference comparison against MATH; an element with any other name makes this method
        // return null. A matched element is later serialized as plain XML, hence the false flag.
        if (math.getName() != MATH)
            return null;

        return new MathMLImageRenderer(false);
    }

    // ----------------------------------------
    
    private static final
    class MathMLImageRenderer extends ImageRendererAdapter
    {
        /**
         * Fixed at construction; only the private createImage reads it, to choose between the ODF
         * and XML parsers.
         */
        private boolean isODF;

        public MathMLImageRenderer(boolean isODF)
        {
            this.isODF = isODF;
        }

        @Override
        public Image createImage(URL url, double width, SizeType widthType,
                                 double height, SizeType heightType,
                                 boolean keepAspectRatio,
                                 boolean hiQuality)
            throws IOException, SAXException
        {
            Document document = null;
            // The stream is opened without caching so an edited file is read afresh; the finally
            // block closes it even when parsing or rendering throws.
            InputStream input = URLUtil.openStreamNoCache(url);

            try {
                return createImage(input, width, widthType,
                                   height, heightType, keepAspectRatio);
            } finally {
                input.close();
            }
        }

        @Override
        public Image createImage(byte[] data, String contentType, URL baseURL,
                                 double width, SizeType widthType,
                                 double height, SizeType heightType,
                                 boolean keepAspectRatio,
                                 boolean hiQuality)
            throws IOException, SAXException
        {
            Document document = null;
            // Wraps the caller's bytes directly; contentType and baseURL play no part here, since
            // the parser choice was already fixed by isODF.
            InputStream input = new ByteArrayInputStream(data);

            try {
                return createImage(input, width, widthType,
                                   height, heightType, keepAspectRatio);
            } finally {
                input.close();
            }
        }

        @Override
        public Image createImage(Element math,
                                 double width, SizeType widthType,
                                 double height, SizeType heightType,
                                 boolean keepAspectRatio,
                                 boolean hiQuality)
            throws IOException, SAXException
        {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            //------------------------------------------------------------------
            // Serialize math.

            OutputStreamWriter w = new OutputStreamWriter(output, "UTF-8");

            DocumentWriter dw = new DocumentWriter(w);
            dw.setPrefixPreferences(PREFIX_ENTRIES);
            // Turned off before writing; the element is serialized through DocumentWriter with the
            // prefix preferences above rather than in its source form.
            dw.setPreserveInclusions(false);

            try {
                w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                dw.write(math);
                // The flush must come before close so that any text still buffered reaches the
                // byte array; closing a ByteArrayOutputStream does not stop toByteArray from
                // working.
                dw.flush();
            } finally {
                w.close();
            }

            //------------------------------------------------------------------

            byte[] data = output.toByteArray();
            InputStream input = new ByteArrayInputStream(data);

            try {
                return createImage(input, width, widthType,
                                   height, heightType, keepAspectRatio);
            } finally {
                input.close();
            }
        }

        /**
         * Parses the stream, renders once at DEFAULT_MATHSIZE to learn the natural size, and, if a
         * target size was requested, renders again at a font size scaled to the target height. The
         * image is then padded or cropped, centered, to the exact rounded-up target.
         */
        private BufferedImage
        createImage(InputStream input,
                    double width, SizeType widthType,
                    double height, SizeType heightType,
                    boolean keepAspectRatio)
            throws IOException, SAXException
        {
            Document doc = null;

            if (isODF)
                doc = MathMLParserSupport.parseInputStreamODF(input);
            else
                doc = MathMLParserSupport.parseInputStreamXML(input);

            // A fresh context copied from JEuclid's defaults, so the parameter changes below do
            // not reach the shared default context.
            MutableLayoutContext ctx = new LayoutContextImpl(
                LayoutContextImpl.getDefaultLayoutContext());

            ctx.setParameter(Parameter.ANTIALIAS, Boolean.TRUE);

            ctx.setParameter(Parameter.MATHSIZE, DEFAULT_MATHSIZE);

            BufferedImage bufImg = Converter.getInstance().render(doc, ctx);

            int prefW = bufImg.getWidth();
            int prefH = bufImg.getHeight();

            double[] scaledSize = null;

            // When both size types are NONE no scaling is computed and the natural render is
            // returned unchanged, which is what getImageSize relies on.
            if (widthType != SizeType.NONE || heightType != SizeType.NONE) {
                scaledSize = ImageToolkitUtil.computeScaledSize(prefW, prefH,
                                                                width, widthType,
                                                                height, heightType,
                                                                true);
            }

            if (scaledSize != null) {
                // The scale is derived from height alone: a 40-pixel-high render with a target
                // height of 60 gives 1.5.
                double scale = scaledSize[1] / prefH;

                // Re-render only when the scale differs from 1 by more than 1%.
                if (scale < 0.99 || scale > 1.01) {
                    ctx.setParameter(Parameter.MATHSIZE,
                                     (float) (DEFAULT_MATHSIZE * scale));
                    bufImg = Converter.getInstance().render(doc, ctx);

                    prefW = bufImg.getWidth();
                    prefH = bufImg.getHeight();

                    // Rounding up keeps fractional targets from losing a pixel: a target of 99.2
                    // by 59.6 becomes 100 by 60.
                    int scaledW = (int) Math.ceil(scaledSize[0]);
                    int scaledH = (int) Math.ceil(scaledSize[1]);

                    // A larger font does not give exactly proportional dimensions, so the second
                    // render is placed on a canvas of the exact target size.
                    if (scaledW != prefW || scaledH != prefH) {
                        BufferedImage mungedImg = new BufferedImage(
                            scaledW, scaledH, BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g = mungedImg.createGraphics();
                        g.setColor(StyleValue.TRANSPARENT_WHITE);
                        // The canvas is first filled with StyleValue.TRANSPARENT_WHITE on an ARGB
                        // image, so any padding takes that color.
                        g.fillRect(0, 0, scaledW, scaledH);
                        // Centering: for a 96-pixel-wide render on a 100-pixel canvas the offset
                        // is 2, giving 2 pixels of margin on each side; a render larger than the
                        // canvas gets a negative offset and is cropped evenly.
                        g.drawImage(bufImg,
                                    (scaledW - prefW) / 2, (scaledH - prefH) / 2,
                                    null);
                        g.dispose();

                        bufImg = mungedImg;
                    }
                }
            }

            return bufImg;
        }

        /**
         * Returns width as result[0] and height as result[1].
         */
        @Override
        public int[] getImageSize(URL url)
            throws Exception
        {
            // With SizeType.NONE for both dimensions the result is the natural size at
            // DEFAULT_MATHSIZE; the whole formula is rendered just to measure it.
            Image img = createImage(url, 0, SizeType.NONE, 0, SizeType.NONE,
                                    true, true);
            return new int[] {
                img.getWidth(null), img.getHeight(null)
            };
        }

        /**
         * Returns width as result[0] and height as result[1].
         */
        @Override
        public int[] getImageSize(Element math)
            throws Exception
        {
            // Same measuring approach as the URL variant, but the element is serialized to XML
            // first.
            Image img = createImage(math, 0, SizeType.NONE, 0, SizeType.NONE,
                                    true, true);
            return new int[] {
                img.getWidth(null), img.getHeight(null)
            };
        }

    }

    @Override
    public ImageConverter getImageConverter(File inFile, File outFile)
    {
        // The input is accepted only by a case-insensitive .mml or .odf file name suffix.
        String lc = inFile.getName().toLowerCase();

        if (lc.endsWith(".mml") || lc.endsWith(".odf"))
            ; // OK.
        else
            return null;

        String ext = FileUtil.getExtension(outFile);

        if (ext == null)
            return null;

        ext = ext.toLowerCase();

        int i;

        // The scan leaves i equal to the array length when no extension matches, which the next
        // check turns into null.
        for (i = 0; i < outFileExtensions.length; i++) {
            if (outFileExtensions[i].equals(ext))
                break;
        }

        if (i >= outFileExtensions.length)
            return null;

        // The registry may have no MIME type for an extension it listed; in that case no converter
        // is offered.
        String outMimeType = ConverterRegistry.getInstance().
            getMimeTypeForSuffix(ext);

        if (outMimeType == null)
            return null;

        return new ImageConverter() {
                public void convertImage(File inFile, File outFile,
                                         String[] options,
                                         Console console)
                    throws IOException
                {
                    // Each conversion starts from a new copy of the defaults, with antialiasing on
                    // and DEFAULT_MATHSIZE, so options from one call do not carry into the next.
                    MutableLayoutContext ctx = new LayoutContextImpl(
                        LayoutContextImpl.getDefaultLayoutContext());

                    ctx.setParameter(Parameter.ANTIALIAS, Boolean.TRUE);

                    ctx.setParameter(Parameter.MATHSIZE, DEFAULT_MATHSIZE);

                    if (options != null) {
                        // The options are read as alternating name and value entries: index j is
                        // the name and j + 1 the value.
                        for (int j = 0; j < options.length; j += 2) {
                            String name = options[j];
                            String value = options[j + 1];

                            Parameter parameter = null;

                            try {
                                // Enum valueOf throws IllegalArgumentException for an unknown
                                // name; the pair is then reported and skipped.
                                parameter = Parameter.valueOf(name);
                            } catch (RuntimeException ignored) {
                                console.showMessage(
                                    "JEuclid: '" + name + "', " +
                                    "unknown parameter",
                                    Console.MessageType.WARNING);
                                continue;
                            }

                            try {
                                Object parameterValue = null;

                                // Each case parses the value into the type that parameter takes; a
                                // parse failure throws a RuntimeException that the outer catch
                                // reports, leaving that parameter at its earlier value.
                                switch(parameter) {
                                case ANTIALIAS:
                                case DEBUG:
                                case MFRAC_KEEP_SCRIPTLEVEL:
                                    parameterValue = Boolean.valueOf(value);
                                    break;

                                case ANTIALIAS_MINSIZE:
                                case SCRIPTMINSIZE:
                                case SCRIPTSIZEMULTIPLIER:
                                    parameterValue = parsePositiveFloat(value);
                                    break;

                                case MATHCOLOR:
                                    parameterValue = parseColor(value);
                                    break;

                                case MATHBACKGROUND:
                                    // "transparent" is mapped to a null background value; any
                                    // other string must parse as a color.
                                    if ("transparent".equals(value))
                                        parameterValue = null;
                                    else
                                        parameterValue = parseColor(value);
                                    break;

                                case SCRIPTLEVEL:
                                    parameterValue = Integer.valueOf(value);
                                    break;

                                case MATHSIZE:
                                    float fontSize = Float.parseFloat(value);
                                    // The font size is clamped to the range 6 to 144, so "200"
                                    // becomes 144 and "3" becomes 6.
                                    if (fontSize < 6)
                                        fontSize = 6;
                                    else if (fontSize > 144)
                                        fontSize = 144;
                                    parameterValue = Float.valueOf(fontSize);
                                    break;

                                case DISPLAY:
                                    // Must exactly match a Display enum constant name; case is not
                                    // folded.
                                    parameterValue = Display.valueOf(value);
                                    break;

                                case FONTS_SERIF:
                                case FONTS_SANSSERIF:
                                case FONTS_MONOSPACED:
                                case FONTS_FRAKTUR:
                                case FONTS_DOUBLESTRUCK:
                                case FONTS_SCRIPT:
                                    parameterValue = parseFontList(value);
                                    break;

                                default:
                                    console.showMessage(
                                        "JEuclid: '" + name + "', " +
                                        "unknown parameter",
                                        Console.MessageType.WARNING);
                                    break;
                                }

                                ctx.setParameter(parameter, parameterValue);

                            } catch (RuntimeException ignored) {
                                console.showMessage(
                                    "JEuclid: '" + value + "', " +
                                    "invalid parameter value",
                                    Console.MessageType.WARNING);
                            }
                        }
                    }

                    // The output MIME type was resolved from the outFile given to
                    // getImageConverter; the files passed to this method are the ones actually
                    // read and written.
                    Converter.getInstance().convert(inFile, outFile, outMimeType,
                                                    ctx);
                }
            };
    }

    //--------------------------------------------------------------------------

    private static final
    Float parsePositiveFloat(String value)
        throws NumberFormatException, IllegalArgumentException
    {
        Float v = Float.valueOf(value);

        // Zero and negative values are rejected, so a size option of "0" or "-1" produces the
        // invalid value warning.
        if (v <= 0)
            throw new IllegalArgumentException();

        return v;
    }

    private static final
    Color parseColor(String value)
        throws IllegalArgumentException
    {
        Color color = StyleValue.parseColor(value);

        // StyleValue.parseColor signals failure with null; converting that to an exception routes
        // it to the converter's warning path.
        if (color == null)
            throw new IllegalArgumentException();

        return color;
    }

    private static final
    List<String> parseFontList(String value)
        throws IllegalArgumentException
    {
        List<String> fontList = new ArrayList<String>();

        // Splits on commas, trims each name and drops empty entries, so " Times, ,Serif " yields
        // [Times, Serif]; a list left empty is rejected.
        String[] fontNames = StringUtil.split(value, ',');

        for (int i = 0; i < fontNames.length; i++) {
            String s = fontNames[i].trim();

            if (s.length() > 0)
                fontList.add(s);
        }

        if (fontList.size() == 0)
            throw new IllegalArgumentException();

        return fontList;
    }
}
