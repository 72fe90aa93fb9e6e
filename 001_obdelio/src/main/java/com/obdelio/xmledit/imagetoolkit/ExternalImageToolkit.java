/*
 * Wraps external command-line programs as an image toolkit: each Converter pairs an input Format
 * and an output Format with a command template. The getImageRenderer methods pick a converter
 * whose input matches the image (by URL extension, by MIME type or magic number, or by the root
 * name of an SVG element) and whose output is png, jpg, jpeg or gif. They return an
 * ImageRendererWrapper, which writes the image to a temp file when needed, runs the command
 * through executeCommand to make a temp output file, and renders that file with the built-in
 * toolkit. getImageConverter instead matches both file extensions and runs the command directly on
 * the caller's files.
 */
package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.save.SaveDocument;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Implementation of {@link ImageToolkit ImageToolkit} based on external
 * programs.
 *
 */
public final class ExternalImageToolkit implements ImageToolkit
{
    public final String name;
    public final String description;

    /**
     * Kept in the order given, and every lookup walks it from the start: the first match wins,
     * except in getImageRenderer(byte[],String), where the last match wins.
     */
    public final Converter[] converters;
    /**
     * Possibly null; executeCommand derives the C and c substitutions from its parent directory.
     */
    public final URL configURL;

    /**
     * Describes one file format by its extensions, MIME types, magic-number signatures (where '?'
     * matches any byte) and XML root element names.
     */
    public static final class Format
    {
        public final String[] extensions;
        public final String[] mimeTypes;
        public final byte[][] magicNumbers;
        public final Name[]   rootNames;

        public Format(String[] extensions, String[] mimeTypes, 
                      byte[][] magicNumbers, Name[] rootNames)
        {
            // At least one extension is required because the data and SVG lookups take
            // extensions[0] as the suffix of the temp input file.
            if (extensions == null || extensions.length == 0) {
                throw new IllegalArgumentException(
                    "at least one extension must be specified");
            }

            // Null arrays become empty ones, so the matching loops can iterate over every field
            // without null checks.
            if (mimeTypes == null) {
                mimeTypes = StringUtil.EMPTY_LIST;
            }
            if (magicNumbers == null) {
                magicNumbers = new byte[0][];
            }
            if (rootNames == null) {
                rootNames = Name.EMPTY_LIST;
            }

            this.extensions   = extensions;
            this.mimeTypes    = mimeTypes;
            this.magicNumbers = magicNumbers;
            this.rootNames    = rootNames;
        }
    }

    /**
     * One external command that turns files of inputFormat into files of outputFormat.
     */
    public static final class Converter
    {
        public final Format inputFormat;
        public final Format outputFormat;
        public final String commandTemplate;

        public Converter(Format inputFormat, Format outputFormat, 
                         String commandTemplate)
        {
            this.inputFormat = inputFormat;
            this.outputFormat = outputFormat;
            this.commandTemplate = commandTemplate;
        }
    }

    public ExternalImageToolkit(String name, String description, 
                                Converter[] converters, URL configURL)
    {
        this.name = name;
        this.description = description;
        this.converters = converters;
        this.configURL = configURL;
    }

    ///////////////////////////////////////////////////////////////////////////
    // ImageToolkit
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public ImageRenderer getImageRenderer(URL source)
    {
        // A URL with no extension cannot be matched, and this method returns null rather than
        // throw.
        String inExtension = URLUtil.getExtension(source);
        // (getImageRenderer must not throw)
        if (inExtension == null) {
            return null;
        }

        Converter matchedConverter = null;
        String outExtension = null;

        // Converters are searched for sequentially i.e. in the order
        // in which they were specified.

        // OutExtension search MUST stop for the first supported
        // out-extension among PNG, JPG, GIF. AND NOT for the first
        // out-extension among the out-extensions a converter knows.

        loop:
        for (Converter converter : converters)
        {
            for (String extension : converter.inputFormat.extensions)
            {
                // Example: for a source ending in ".TIF" and a converter with input {"tif"} and
                // output {"ppm","png"}, "tif" matches case-insensitively, "ppm" is skipped and
                // "png" becomes outExtension.
                if (extension.equalsIgnoreCase(inExtension)) {
                    // Found a converter that converts inExtension to
                    // outExtension. Is this outExtension supported
                    // by the built-in toolkit?

                    for (String extension2 : converter.outputFormat.extensions)
                    {
                        if ("png".equalsIgnoreCase(extension2) ||
                            "jpg".equalsIgnoreCase(extension2) ||
                            "jpeg".equalsIgnoreCase(extension2) ||
                            "gif".equalsIgnoreCase(extension2)) {

                            matchedConverter = converter;
                            outExtension = extension2;
                            break loop;
                        }
                    }
                }
                // else continue
            }
        }

        if (matchedConverter == null) {
            return null;
        } else {
            return new ImageRendererWrapper(matchedConverter.commandTemplate,
                  configURL, inExtension, outExtension);
        }
    }

    @Override
    public ImageRenderer getImageRenderer(byte[] data, String contentType)
    {
        Converter matchedConverter = null;
        String inExtension = null;
        String outExtension = null;

        // The content type is reduced to its media type before comparison; a null contentType
        // leaves only the magic numbers to match.
        String media = (contentType == null) ? null :
                       URLUtil.contentTypeToMedia(contentType);

        // The last matching converter is the one used.
        for (Converter converter : converters)
        {
            boolean matches = false;

            if (media != null) {
                for (String type : converter.inputFormat.mimeTypes)
                {
                    if (type.equalsIgnoreCase(media)) {
                        matches = true;
                        break;
                    }
                }
            }

            // Magic numbers are tried only when no MIME type matched, and each is compared against
            // the start of data.
            if (!matches) {
                for (byte[] magicNumber : converter.inputFormat.magicNumbers)
                {
                    if (ImageToolkitUtil.match(magicNumber, data)) {
                        matches = true;
                        break;
                    }
                }
            }

            // The break below leaves only the extension loop, so a later converter that also
            // matches replaces this pick.
            if (matches) {
                for (String extension : converter.outputFormat.extensions)
                {
                    if ("png".equalsIgnoreCase(extension) ||
                        "jpg".equalsIgnoreCase(extension) ||
                        "jpeg".equalsIgnoreCase(extension) ||
                        "gif".equalsIgnoreCase(extension)) {

                        matchedConverter = converter;
                        // The input format's first extension names the temp file the data will be
                        // saved into.
                        inExtension = converter.inputFormat.extensions[0];
                        outExtension = extension;
                        break;
                    }
                }
            }
            // else continue
        }

        if (matchedConverter == null) {
            return null;
        } else {
            return new ImageRendererWrapper(matchedConverter.commandTemplate,
                  configURL, inExtension, outExtension);
        }
    }

    @Override
    public ImageRenderer getImageRenderer(Element svg)
    {
        Name root = svg.getName();

        Converter matchedConverter = null;
        String inExtension = null;
        String outExtension = null;

        loop:
        for (Converter converter : converters)
        {
            for (Name rootName : converter.inputFormat.rootNames)
            {
                // Names are compared by identity, so a match needs the very same Name instance as
                // the element's.
                if (rootName == root) {
                    for (String extension : converter.outputFormat.extensions)
                    {
                        if ("png".equalsIgnoreCase(extension) ||
                            "jpg".equalsIgnoreCase(extension) ||
                            "jpeg".equalsIgnoreCase(extension) ||
                            "gif".equalsIgnoreCase(extension)) {
    
                            matchedConverter = converter;
                            inExtension = converter.inputFormat.extensions[0];
                            outExtension = extension;
                            break loop;
                        }
                    }
                }
                // else continue
            }
        }

        if (matchedConverter == null) {
            return null;
        } else {
            return new ImageRendererWrapper(matchedConverter.commandTemplate,
                  configURL, inExtension, outExtension);
        }
    }

    @Override
    public ImageConverter getImageConverter(File infile, File outfile)
    {
        // Both files need an extension; either missing gives null.
        String inExtension = FileUtil.getExtension(infile.getPath());
        if (inExtension == null) {
            return null;
        }

        String outExtension = FileUtil.getExtension(outfile.getPath());
        if (outExtension == null) {
            return null;
        }

        Converter matchedConverter = null;

        loop:
        for (Converter converter : converters)
        {
            for (String extension : converter.inputFormat.extensions)
            {
                if (extension.equalsIgnoreCase(inExtension)) {

                    for (String extension2 : converter.outputFormat.extensions)
                    {
                        // Unlike the renderer lookups, the output may be any extension the
                        // converter lists, not just png, jpg, jpeg or gif.
                        if (extension2.equalsIgnoreCase(outExtension)) {
                            matchedConverter = converter;
                            break loop;
                        }
                    }
                }
                // else continue
            }
        }

        if (matchedConverter == null) {
            return null;
        } else {
            // Everything else is immutable.
            final String commandTemplate = matchedConverter.commandTemplate;

            return new ImageConverter() {

                @Override
                public void convertImage(File infile, File outfile, 
                                         String[] options, Console console)
                    throws Exception
                {
                    executeCommand(commandTemplate, configURL, infile, outfile, 
                                   options, console);
                }
            };
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private static final class ImageRendererWrapper
        extends ImageRendererAdapter
    {
        /**
         * The template, configURL and both extensions are fixed at construction; inFile, outFile,
         * outURL, renderer and inFileIsTemp are set anew by each public createImage and read by
         * the private createImage it ends with.
         */
        private String commandTemplate;
        private URL configURL;
        private String inExtension;
        private String outExtension;

        private File inFile;
        private File outFile;

        private URL outURL;
        private ImageRenderer renderer;

        private boolean inFileIsTemp;

        public ImageRendererWrapper(String commandTemplate, URL configURL,
                                    String inExtension, String outExtension)
        {
            this.commandTemplate = commandTemplate;
            this.configURL = configURL;
            // Lowercased because they become temp file suffixes, e.g. ".png".
            this.inExtension = inExtension.toLowerCase();
            this.outExtension = outExtension.toLowerCase();
        }

        // ImageRenderer implementation
        //---------------------------------------------------------------------

        @Override
        public Image createImage(URL url, double width, SizeType widthType, 
                                 double height, SizeType heightType, 
                                 boolean preserveAspectRatio, boolean hiQuality)
            throws Exception
        {
            // The output file and its renderer come first, so an unsupported output type fails
            // before any input is copied.
            createOutFile();

            inFileIsTemp = false;
            // When the URL maps to a local file, the command reads it in place; otherwise its
            // contents are copied into a temp file carrying the input extension.
            inFile = URLUtil.urlToFile(url);
            if (inFile == null) {
                String suffix = "." + inExtension;

                inFile = File.createTempFile("extimgtk", suffix).
                                                 getCanonicalFile();
                inFileIsTemp = true;

                try {
                    copyFile(url, inFile);
                } catch (Exception ex) {
                    // The private createImage, whose finally block normally deletes both files, is
                    // never reached on this path, so both are deleted here before rethrowing.
                    inFile.delete();
                    outFile.delete();
                    throw ex;
                }
            }

            return createImage(width, widthType, height, heightType, 
                               preserveAspectRatio, hiQuality);
        }

        /**
         * Creates an empty temp file with the output suffix for the command to fill, and fetches
         * the built-in renderer for its URL.
         */
        private void createOutFile()
            throws IOException, RuntimeException
        {
            String suffix = "." + outExtension;

            outFile = File.createTempFile("extimgtk", suffix).
                                          getCanonicalFile();
            outURL = FileUtil.fileToURL(outFile);

            ImageToolkit builtin = ImageToolkits.getBuiltin();
            renderer = builtin.getImageRenderer(outURL);
            // The output extension was chosen among png, jpg, jpeg and gif, so a missing built-in
            // renderer is reported as an internal error after the temp file is removed.
            if (renderer == null) {
                outFile.delete();

                throw new RuntimeException(
                    "internal error: built-in image toolkit does not have " +
                    "an ImageRenderer for '" + 
                    URLUtil.toDisplayForm(outURL) + "'");
            }
        }

        private void copyFile(URL url, File file)
            throws IOException
        {
            // The stream is closed in finally, even when the copy fails.
            InputStream input = URLUtil.openStreamNoCache(url);
            try {
                FileUtil.copyFile(input, file);
            } finally {
                input.close();
            }
        }

        /**
         * Runs the command with no options and no console, then renders the file it produced; on a
         * failing command, its output is carried only in the exception message.
         */
        private Image createImage(double width, SizeType widthType, 
                                  double height, SizeType heightType, 
                                  boolean preserveAspectRatio, boolean hiQuality)
            throws Exception
        {
            try {
                executeCommand(commandTemplate, configURL, inFile, outFile,
                               null, null);

                return renderer.createImage(outURL, width, widthType, 
                                            height, heightType, 
                                            preserveAspectRatio, hiQuality);
            } finally {
                // Only a temp input is deleted, so a caller's local file given by URL is left
                // untouched; the output file is always deleted, once rendered or on failure.
                if (inFileIsTemp) {
                    inFile.delete();
                }
                outFile.delete();
            }
        }

        @Override
        public Image createImage(byte[] data, String contentType, URL source,
                                 double width, SizeType widthType, 
                                 double height, SizeType heightType, 
                                 boolean preserveAspectRatio, boolean hiQuality)
            throws Exception
        {
            // Data always goes through a temp input file, named with the input format's first
            // extension.
            createOutFile();

            String suffix = "." + inExtension;

            inFile = File.createTempFile("extimgtk", suffix).
                                         getCanonicalFile();
            inFileIsTemp = true;

            try {
                FileUtil.saveBytes(data, inFile);
            } catch (Exception ex) {
                inFile.delete();
                outFile.delete();
                throw ex;
            }

            return createImage(width, widthType, height, heightType, 
                               preserveAspectRatio, hiQuality);
        }

        @Override
        public Image createImage(Element svg,
                                 double width, SizeType widthType, 
                                 double height, SizeType heightType, 
                                 boolean preserveAspectRatio, boolean hiQuality)
            throws Exception
        {
            createOutFile();

            String suffix = "." + inExtension;

            inFile = File.createTempFile("extimgtk", suffix).
                                         getCanonicalFile();
            inFileIsTemp = true;

            try {
                // The SVG element is serialized to the temp file so the external command can read
                // it.
                SaveDocument.save(svg, inFile);
            } catch (Exception ex) {
                inFile.delete();
                outFile.delete();
                throw ex;
            }

            return createImage(width, widthType, height, heightType, 
                               preserveAspectRatio, hiQuality);
        }
    }

    //-------------------------------------------------------------------------

    // url: the configuration URL, possibly null.
    // infile always points at an existing local file.
    private static final void executeCommand(
                               String commandTemplate, URL url,
                               File infile, File outfile,
                               String[] options, Console console)
        throws RuntimeException
    {
        String inFile = infile.getPath();
        String outFile = outfile.getPath();

        // Options come as name/value pairs; an empty value adds only the name. Example:
        // {"-quality","90","-strip",""} gives -quality "90" -strip.
        String options2 = "";
        if (options != null && options.length > 0) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < options.length; i += 2) {
                String name = options[i];
                String value = options[i+1];
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(name);

                if (value.length() > 0) {
                    sb.append(" \"");
                    sb.append(value);
                    sb.append('"');
                }
            }

            options2 = sb.toString();
        }

        // Both stay empty when there is no configuration URL; configFile is filled only when that
        // URL maps to a local file.
        String configFile = "";
        String configURL = "";

        if (url != null) {
            File file = URLUtil.urlToFile(url);
            if (file != null) {
                configFile = file.getParent();
            }

            // The configuration URL is replaced by its parent, and the C substitution likewise
            // uses the config file's parent directory.
            url = URLUtil.getParent(url);
            if (url != null) {
                configURL = dirToExternalForm(url);
            }
        }

        char[] opChars = { 'I', 'O', 'A', 'S', 'C', 'c' };
        String[] opReplacements = { 
            inFile, outFile, options2, File.separator, 
            configFile, configURL
        };

        String command = StringUtil.substituteVars(commandTemplate, 
                             opChars, opReplacements);

        // Filled by shellExec; the first entry is shown as an info message and the second as an
        // error.
        String[] messages = new String[2];
        int status = 0;

        try {
            status = SystemUtil.shellExec(command, messages);
        } catch (Exception ex) {
            // Launch failures are rethrown unchecked, with the full command text to help
            // diagnosis.
            throw new RuntimeException("cannot execute command \"" +
                 command + "\": " + ThrowableUtil.reason(ex));
        }

        if (console != null) {
            if (messages[0] != null && messages[0].length() > 0) {
                console.showMessage(messages[0], Console.MessageType.INFO);
            }

            if (messages[1] != null && messages[1].length() > 0) {
                console.showMessage(messages[1], Console.MessageType.ERROR);
            }
        } 

        if (status != 0) {
            // Nonzero exit status.
            StringBuilder sb = new StringBuilder();

            sb.append("command \"");
            sb.append(command);
            sb.append("\" exited abnormally (status = ");
            sb.append(status);
            sb.append(')');

            // With a console the messages were already shown above, so they are appended to the
            // exception text only when there is none.
            if (console == null) {
                if (messages[0] != null && messages[0].length() > 0) {
                    sb.append('\n');
                    sb.append(messages[0]);
                }

                if (messages[1] != null && messages[1].length() > 0) {
                    sb.append('\n');
                    sb.append(messages[1]);
                }
            }

            throw new RuntimeException(sb.toString());
        }
    }

    private static final String dirToExternalForm(URL url)
    {
        // Example: "file:/opt/tk/" becomes "file:/opt/tk", while a URL whose path is just "/"
        // keeps its slash.
        String s = url.toExternalForm();

        // Remove trailing '/' unless the path is "/"
        if (s.endsWith("/") && !"/".equals(url.getPath())) {
            return s.substring(0, s.length()-1);
        } else {
            return s;
        }
    }
}
