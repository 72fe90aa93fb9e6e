/*
 * Exposes Batik through the editor's image toolkit interface. Renderers turn SVG or
 * gzip-compressed SVG, read from a URL, a byte array or an in-memory svg element, into an AWT
 * image or a pixel size, and converters write an SVG file as PNG or JPEG. Every path builds a
 * transcoder set up by initTranscoder, wraps the source in a TranscoderInput and calls transcode.
 * The two inner transcoder classes then return the image or the size they captured, and nothing is
 * read from the output stream. Warnings and errors come back to this object, which sends them to
 * the console stored for the running conversion or to standard error.
 */
package com.obdelio.xmleditext.batik_imagetoolkit;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmledit.imagetoolkit.ImageConverter;
import com.obdelio.xmledit.imagetoolkit.ImageRenderer;
import com.obdelio.xmledit.imagetoolkit.ImageRendererAdapter;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkitUtil;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.apache.batik.anim.dom.SVG12DOMImplementation;
import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.anim.dom.SVGOMDocument;
import org.apache.batik.transcoder.ErrorHandler;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * An ImageToolkit which uses Batik to render SVG and SVGZ images and to
 * convert them to PNG or JPEG.
 * <p>SVG: Scalable Vector Graphics</p>
 * <p>SVGZ: SVG compressed using gzip</p>
 */
public class BatikImageToolkit implements ImageToolkit, ErrorHandler {
    /**
     * Holds the console of the conversion running on the current thread so that warning and error
     * can report to it. It is set only by convertImage and removed in its finally block; while it
     * is empty, as during every renderer call, messages go to standard error.
     */
    private final ThreadLocal<Console> currentConsole = new ThreadLocal<>();

    /**
     * Batik parses SVG files with the JDK's SAX parser: by default it would take the one a jar on
     * the class path registers, Saxon 6's, which refuses the features Batik sets.
     */
    private static final String XML_PARSER = "com.sun.org.apache.xerces.internal.parsers.SAXParser";

    public String getName() {
        return "Batik";
    }

    public String getDescription() {
        return "Batik 1.19 is a toolkit for Java[tm] applications or applets that" +
            " want to use images in the Scalable Vector Graphics (SVG) format" +
            " for various purposes, such as viewing, generation or manipulation.\n" +
            "See https://xmlgraphics.apache.org/batik/.\n" +
            "Can read: SVG, SVGZ (SVG compressed using gzip).\n" +
            "Can write: JPEG, PNG.";
    }

    /**
     * The renderer is chosen by URL extension alone, compared ignoring case: "svg" or "SVG" reads
     * the stream as is, "svgz" gunzips it first, and a missing, empty or other extension such as
     * "png" yields null.
     */
    public ImageRenderer getImageRenderer(URL url) {
        final boolean gunzip;

        String ext = URLUtil.getExtension(url);
        if (ext == null || ext.length() == 0)
            return null;

        if (ext.equalsIgnoreCase("svg"))
            gunzip = false;
        else if (ext.equalsIgnoreCase("svgz"))
            gunzip = true;
        else
            return null;

        // The gunzip flag chosen here is captured by both methods of the anonymous renderer.
        return new ImageRendererAdapter() {
            public Image createImage(URL url,
                                     double specWidth, SizeType specWidthType,
                                     double specHeight, SizeType specHeightType,
                                     boolean specPreserveAspect,
                                     boolean hiQuality) throws Exception {
                // A new transcoder is made on each call because it carries the requested size and
                // keeps the resulting image in its own field.
                ImageScalingTranscoder transcoder =
                    new ImageScalingTranscoder(specWidth, specWidthType,
                                               specHeight, specHeightType,
                                               specPreserveAspect);

                // If decompress fails it closes this stream itself, because the try block that
                // would close it has not started yet.
                InputStream in = URLUtil.openStreamNoCache(url);
                if (gunzip) {
                    in = decompress(in);
                }
                try {
                    TranscoderInput input = new TranscoderInput(in);
                    // The URI lets Batik resolve relative references in the SVG, such as linked
                    // images, against the document's own location.
                    input.setURI(url.toExternalForm());

                    // The output stream stays empty, since ImageScalingTranscoder.writeImage keeps
                    // the image instead of encoding it; it exists only because transcode requires
                    // an output.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    transcoder.transcode(input, new TranscoderOutput(out));
                } finally {
                    in.close();
                }

                // Null if transcode returned without ever calling writeImage.
                return transcoder.getScaledImage();
            }

            // Same stream handling as createImage, but the transcoder only records the document's
            // size and renders nothing.
            public int[] getImageSize(URL url) throws Exception {
                ImageSizeCapture transcoder = new ImageSizeCapture();

                InputStream in = URLUtil.openStreamNoCache(url);
                if (gunzip) {
                    in = decompress(in);
                }
                try {
                    TranscoderInput input = new TranscoderInput(in);
                    input.setURI(url.toExternalForm());

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    transcoder.transcode(input, new TranscoderOutput(out));
                } finally {
                    in.close();
                }

                // The pair is width then height, each rounded to the nearest whole pixel.
                return transcoder.getImageSize();
            }
        };
    }

    /**
     * Shared set-up for every transcoder made here: this object becomes its error handler, and the
     * SVG is parsed without DTD validation by the parser named in XML_PARSER.
     */
    private void initTranscoder(SVGAbstractTranscoder transcoder) {
        transcoder.setErrorHandler(this);
        transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_XML_PARSER_VALIDATING,
                                      Boolean.FALSE);
        transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_XML_PARSER_CLASSNAME, XML_PARSER);
    }

    /**
     * The media type taken from contentType must be exactly "image/svg+xml"; a null content type
     * or any other media type yields null.
     */
    public ImageRenderer getImageRenderer(byte[] data, String contentType) {
        if (contentType == null ||
            !"image/svg+xml".equals(URLUtil.contentTypeToMedia(contentType))) {
            return null;
        }

        return new ImageRendererAdapter() {
            public Image createImage(byte[] data,
                                     String contentType,
                                     URL base,
                                     double specWidth, SizeType specWidthType,
                                     double specHeight, SizeType specHeightType,
                                     boolean specPreserveAspect,
                                     boolean hiQuality) throws Exception {
                ImageScalingTranscoder transcoder =
                    new ImageScalingTranscoder(specWidth, specWidthType,
                                               specHeight, specHeightType,
                                               specPreserveAspect);

                // The bytes are read directly, with no gunzip step, so this path expects
                // uncompressed SVG.
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                TranscoderInput input = new TranscoderInput(in);
                // Without a base URL the input has no URI, and relative references in the SVG have
                // no location to resolve against.
                if (base != null)
                    input.setURI(base.toExternalForm());

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                transcoder.transcode(input, new TranscoderOutput(out));

                return transcoder.getScaledImage();
            }

            public int[] getImageSize(byte[] data,
                                      String contentType,
                                      URL base) throws Exception {
                ImageSizeCapture transcoder = new ImageSizeCapture();

                ByteArrayInputStream in = new ByteArrayInputStream(data);
                TranscoderInput input = new TranscoderInput(in);
                if (base != null)
                    input.setURI(base.toExternalForm());

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                transcoder.transcode(input, new TranscoderOutput(out));

                return transcoder.getImageSize();
            }
        };
    }

    /**
     * The <code>svg</code> element.
     */
    private static final Name SVG_ELEM = Name.get(Namespace.SVG, "svg");

    /**
     * A renderer is offered only for an element whose name is the SVG-namespace svg.
     */
    public ImageRenderer getImageRenderer(final Element svg) {
        // The comparison is by reference to SVG_ELEM, not by equals.
        if (svg.getName() != SVG_ELEM) {
            return null;
        }

        // The methods render the element passed to them, which is not necessarily the svg element
        // checked above.
        return new ImageRendererAdapter() {
            public Image createImage(Element image,
                                     double specWidth, SizeType specWidthType,
                                     double specHeight, SizeType specHeightType,
                                     boolean specPreserveAspect,
                                     boolean hiQuality) throws Exception {
                ImageScalingTranscoder transcoder =
                    new ImageScalingTranscoder(specWidth, specWidthType,
                                               specHeight, specHeightType,
                                               specPreserveAspect);

                // The editor's element tree cannot be given to Batik directly, so it is first
                // copied into a Batik SVG DOM document.
                Document doc = BatikImageToolkit.toW3CDOMDocument(image);

                TranscoderInput input = new TranscoderInput(doc);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                transcoder.transcode(input, new TranscoderOutput(out));

                return transcoder.getScaledImage();
            }

            public int[] getImageSize(Element image) throws Exception {
                ImageSizeCapture transcoder = new ImageSizeCapture();

                Document doc = BatikImageToolkit.toW3CDOMDocument(image);

                TranscoderInput input = new TranscoderInput(doc);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                transcoder.transcode(input, new TranscoderOutput(out));

                return transcoder.getImageSize();
            }
        };
    }

    /**
     * The <code>version</code> attribute.
     */
    private static final Name VERSION_ATTR = Name.get(Namespace.NONE, "version");

    /**
     * Builds a Batik DOM document whose root and every descendant mirror svg, so a TranscoderInput
     * can take a Document in place of a stream.
     */
    private static final Document toW3CDOMDocument(final Element svg) {
        DOMImplementation impl;

        // Only a version attribute of exactly "1.2" selects the SVG 1.2 DOM implementation; when
        // it is missing or has any other value the default SVG implementation is used.
        if ("1.2".equals(svg.getAttribute(VERSION_ATTR))) {
            impl = SVG12DOMImplementation.getDOMImplementation();
        } else {
            impl = SVGDOMImplementation.getDOMImplementation();
        }

        // One resolver serves the whole copy; qName points it at the relevant element before each
        // name is formatted.
        NsToPrefixesImpl resolver = new NsToPrefixesImpl();

        // This creates the W3C DOM document and its root element, but not
        // the children of the root element.
        Document doc = impl.createDocument(nsURI(svg), qName(svg, resolver), null);

        // The base URL is set on the Batik document so that relative references resolve as they
        // would for a file. The cast relies on both implementations producing an SVGOMDocument.
        URL base = svg.getBaseURL();
        if (base != null) {
            ((SVGOMDocument) doc).setURLObject(base);
        }

        org.w3c.dom.Element copy = doc.getDocumentElement();

        toW3CDOM(doc, svg, resolver, copy);

        return doc;
    }

    /**
     * Copies the attributes and then the children of original onto copy, descending depth first
     * into child elements. Each new node is created by doc and appended in document order.
     */
    private static final void toW3CDOM(Document doc,
                                       Element original,
                                       NsToPrefixesImpl resolver,
                                       org.w3c.dom.Element copy) {
        // Process attributes.

        for (Iterator iter = original.getAttributes(); iter.hasNext(); ) {
            // Each attribute is set with its namespace URI and a prefixed name formatted against
            // the element that carries it.
            Attribute a = (Attribute) iter.next();
            copy.setAttributeNS(nsURI(a.name, original), qName(a.name, original, resolver), a.value);
        }

        // Process children of original.

        for (Node n = original.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Text, comments, processing instructions and elements are copied; any other node type
            // is dropped by the default case.
            switch (n.getType()) {
            case TEXT:
                copy.appendChild(doc.createTextNode(((Text) n).getText()));
                break;
            case COMMENT:
                copy.appendChild(doc.createComment(((Comment) n).getText()));
                break;
            case PROCESSING_INSTRUCTION:
                {
                    ProcessingInstruction pi = (ProcessingInstruction) n;
                    copy.appendChild(doc.createProcessingInstruction(pi.getTarget(), pi.getText()));
                }
                break;
            case ELEMENT:
                {
                    Element elem = (Element) n;
                    // The child is attached before recursion so that its own children are built
                    // under a node already in the tree.
                    org.w3c.dom.Element child = doc.createElementNS(nsURI(elem), qName(elem, resolver));
                    copy.appendChild(child);
                    toW3CDOM(doc, elem, resolver, child);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Maps the element's namespace to the URI that W3C DOM create methods expect.
     */
    private static final String nsURI(Element elem) {
        Namespace ns = elem.getNamespace();
        // No namespace is represented by a null namespace URI in W3C DOM.
        return (ns == Namespace.NONE) ? null : ns.uri;
    }

    /**
     * Formats the element's name with prefixes found from the element itself, by pointing the
     * shared resolver at it first.
     */
    private static final String qName(Element elem, NsToPrefixesImpl resolver) {
        resolver.delegate = elem;
        return elem.getName().format(false, resolver);
    }

    /**
     * The parent argument is not used; only the name's own namespace decides the URI.
     */
    private static final String nsURI(Name name, Element parent) {
        Namespace ns = name.namespace;
        // No namespace is represented by a null namespace URI in W3C DOM.
        return (ns == Namespace.NONE) ? null : ns.uri;
    }

    /**
     * Attribute names are resolved against their owning element and formatted with the flag set to
     * true, unlike element names.
     */
    private static final String qName(Name name, Element parent,
            NsToPrefixesImpl resolver) {
        resolver.delegate = parent;
        return name.format(true, resolver);
    }

    /**
     * Both files are judged by extension only. The input must be svg or svgz and the output png,
     * jpg or jpeg, ignoring case; for example "map.svgz" to "map.JPG" gives a gunzipping JPEG
     * converter, and anything else returns null.
     */
    public ImageConverter getImageConverter(File input, File output) {
        final boolean gunzip;

        String ext = FileUtil.getExtension(input.getPath());
        if (ext == null || ext.length() == 0)
            return null;

        if (ext.equalsIgnoreCase("svg"))
            gunzip = false;
        else if (ext.equalsIgnoreCase("svgz"))
            gunzip = true;
        else
            return null;

        // One transcoder is created per converter, so hints added by convertImage stay on it for
        // later calls made through the same converter.
        final ImageTranscoder transcoder;

        ext = FileUtil.getExtension(output.getPath());
        if (ext == null || ext.length() == 0)
            return null;

        if (ext.equalsIgnoreCase("png"))
            transcoder = new PNGTranscoder();
        else if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"))
            transcoder = new JPEGTranscoder();
        else
            return null;

        // Done once here rather than in convertImage, so the error handler and parser hints are in
        // place before any conversion.
        initTranscoder(transcoder);

        return new ImageConverter() {
            public void convertImage(File input, File output,
                                     String[] params,
                                     Console console) throws Exception {
                // Defaults are added before the parameters are read, so a matching parameter
                // replaces them: transparent areas become white, and JPEG quality starts at 0.8.
                transcoder.addTranscodingHint(ImageTranscoder.KEY_FORCE_TRANSPARENT_WHITE,
                                              Boolean.TRUE);
                if (transcoder instanceof JPEGTranscoder) {
                    transcoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY,
                                                  new Float(0.8));
                }

                // params holds alternating names and values, for example {"background", "#ffffff",
                // "quality", "0.9"}; each pair is checked and applied in order, and the first bad
                // pair throws before any file is opened.
                if (params != null && params.length > 0) {
                    for (int i = 0; i < params.length; i += 2) {
                        String k = params[i];
                        String v = params[i + 1];

                        if ("background".equals(k)) {
                            // A null color from StyleValue.parseColor means the value is not valid
                            // CSS color syntax.
                            Color c = StyleValue.parseColor(v);
                            if (c == null) {
                                throw new RuntimeException("'" + v + "'" +
                                    " invalid value for parameter" +
                                    " 'background': should be a color specified" +
                                    " using CSS syntax");
                            }

                            transcoder.addTranscodingHint(ImageTranscoder.KEY_BACKGROUND_COLOR,
                                                          c);
                        } else if ("forceTransparentWhite".equals(k)) {
                            // Only the exact lower-case "true" turns the hint on; "TRUE", "yes" or
                            // any other text turns it off.
                            Boolean b = "true".equals(v) ? Boolean.TRUE : Boolean.FALSE;
                            transcoder.addTranscodingHint(ImageTranscoder.KEY_FORCE_TRANSPARENT_WHITE,
                                                          b);
                        } else if ("quality".equals(k) && transcoder instanceof JPEGTranscoder) {
                            // A value that is not a number becomes -1 so it fails the same range
                            // check as an out-of-range one: "abc" and "1.5" are both rejected,
                            // while "0" and "1" are accepted.
                            float f;
                            try {
                                f = Float.parseFloat(v);
                            } catch (NumberFormatException ignored) {
                                f = -1.0F;
                            }
                            if (f < 0.0F || f > 1.0F) {
                                throw new RuntimeException("'" + v + "'" +
                                    " invalid value for parameter" +
                                    " 'quality': should be a float between 0" +
                                    " and 1");
                            }

                            transcoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY,
                                                          f);
                        } else if ("indexed".equals(k) && transcoder instanceof PNGTranscoder) {
                            // A value that is not an integer becomes -1 and fails the check below;
                            // only the bit depths 1, 2, 4 and 8 pass.
                            int i2;
                            try {
                                i2 = Integer.parseInt(v);
                            } catch (NumberFormatException ignored) {
                                i2 = -1;
                            }
                            if (i2 != 1 && i2 != 2 && i2 != 4 && i2 != 8) {
                                throw new RuntimeException("'" + v + "'" +
                                    " invalid value for parameter" +
                                    " 'indexed': should be 1, 2, 4, or 8");
                            }

                            transcoder.addTranscodingHint(PNGTranscoder.KEY_INDEXED,
                                                          Integer.valueOf(i2));
                        } else {
                            // Reached for any other name, and also for quality on a PNG or indexed
                            // on a JPEG, because those branches test the transcoder type too.
                            throw new RuntimeException("unknown parameter '" + k + "':" +
                                " should be background, quality (JPEG only)" +
                                " or indexed (PNG only)");
                        }
                    }
                }

                // If decompress fails it closes this file stream itself, since the try below has
                // not been entered yet.
                InputStream in = new FileInputStream(input);
                if (gunzip) {
                    in = decompress(in);
                }
                try {
                    TranscoderInput tinput = new TranscoderInput(in);
                    // The file's URL becomes the document URI so relative references resolve
                    // against the file's folder.
                    tinput.setURI(FileUtil.fileToURL(input).toExternalForm());

                    OutputStream out = new FileOutputStream(output);
                    // The console is set only after the output file is open, so warning and error
                    // see it only while transcode runs; the outer finally removes it even when
                    // opening the output or transcoding fails.
                    currentConsole.set(console);
                    try {
                        TranscoderOutput toutput = new TranscoderOutput(out);
                        transcoder.transcode(tinput, toutput);
                        out.flush();
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                    currentConsole.remove();
                }
            }
        };
    }

    // Implementation of ErrorHandler --------------------------------------

    public void warning(TranscoderException ex) throws TranscoderException {
        // Warnings never stop transcoding; they are only reported, to the current thread's console
        // if one is set and otherwise to standard error.
        String message = "SVG transcoder warning: " + ThrowableUtil.reason(ex);
        Console console = currentConsole.get();
        if (console == null) {
            System.err.println(message);
        } else {
            console.showMessage(message, Console.MessageType.WARNING);
        }
    }

    /**
     * Errors are reported like warnings and do not throw, so transcoding continues after them.
     */
    public void error(TranscoderException ex) throws TranscoderException {
        String message = "SVG transcoder error: " + ThrowableUtil.reason(ex);
        Console console = currentConsole.get();
        if (console == null) {
            System.err.println(message);
        } else {
            console.showMessage(message, Console.MessageType.ERROR);
        }
    }

    /**
     * Rethrowing makes a fatal error end transcode with this exception, which reaches the caller
     * of createImage, getImageSize or convertImage.
     */
    public void fatalError(TranscoderException ex) throws TranscoderException {
        throw ex;
    }

    /**
     * Returns a gzip-decompressing stream reading in; in is closed when that fails.
     */
    private static final InputStream decompress(InputStream in) throws IOException {
        // The GZIPInputStream constructor reads the gzip header, so an empty or non-gzip stream
        // fails here with an IOException.
        try {
            return new GZIPInputStream(in);
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    // ---------------------------------------------------------------------

    private final class ImageSizeCapture extends SVGAbstractTranscoder {
        /**
         * A transcoder that only records the document's size. The base class works out the size
         * and passes it to setImageSize, and getImageSize reads it back after transcode.
         */
        public ImageSizeCapture() {
            initTranscoder(this);
        }

        /**
         * Keeps the intrinsic size unchanged, with no scaling to a requested size.
         */
        protected void setImageSize(float width, float height) {
            this.width = width;
            this.height = height;
        }

        public int[] getImageSize() {
            // Adding 0.5 before truncation rounds to the nearest pixel: a width of 99.6 becomes
            // 100 and 99.4 becomes 99.
            int w = (int) (width + 0.5);
            int h = (int) (height + 0.5);

            return new int[]{ w, h };
        }
    }

    private final class ImageScalingTranscoder extends ImageTranscoder {
        private final double specWidth;
        private final double specHeight;
        private final SizeType specWidthType;
        private final SizeType specHeightType;
        private final boolean specPreserveAspect;
        /**
         * Set by writeImage during transcode; it stays null until then.
         */
        private BufferedImage scaledImage;

        public ImageScalingTranscoder(double specWidth, SizeType specWidthType,
                                      double specHeight, SizeType specHeightType,
                                      boolean specPreserveAspect) {
            this.specWidth = specWidth;
            this.specHeight = specHeight;
            this.specWidthType = specWidthType;
            this.specHeightType = specHeightType;
            this.specPreserveAspect = specPreserveAspect;

            initTranscoder(this);
        }

        /**
         * Replaces the document's size with the one computed from the requested width, height,
         * their size types and the aspect flag, so the image is rendered at that size. When
         * computeScaledSize returns null, the document's own size is kept.
         */
        protected void setImageSize(float width, float height) {
            double[] dim = ImageToolkitUtil.computeScaledSize(width, height,
                                                              specWidth, specWidthType,
                                                              specHeight, specHeightType,
                                                              specPreserveAspect);
            if (dim == null) {
                this.width = width;
                this.height = height;
            } else {
                this.width = (float) dim[0];
                this.height = (float) dim[1];
            }
        }

        /**
         * An ARGB buffer keeps the alpha channel, so transparent parts of the SVG stay transparent
         * in the returned image.
         */
        public BufferedImage createImage(int width, int height) {
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }

        /**
         * The rendered image is kept for getScaledImage instead of being encoded into output,
         * which is never written.
         */
        public void writeImage(BufferedImage img, TranscoderOutput output)
                throws TranscoderException {
            this.scaledImage = img;
        }

        public BufferedImage getScaledImage() {
            return scaledImage;
        }
    }

    private static final class NsToPrefixesImpl implements NamespaceToPrefixes {
        public Element delegate;
        /**
         * Finds prefixes for a namespace on the element set in delegate: first
         * namespaceToPrefixes, then lookupPrefixes when that returns null. delegate must be set
         * before each use, which qName does.
         */
        public String[] namespaceToPrefixes(Namespace namespace) {
            String[] prefixes = delegate.namespaceToPrefixes(namespace);
            if (prefixes == null) {
                prefixes = delegate.lookupPrefixes(namespace);
            }
            return prefixes;
        }
    };
}
