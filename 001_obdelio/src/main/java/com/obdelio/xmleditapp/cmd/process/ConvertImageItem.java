/*
 * Process-command step that converts a single image, a directory of images or a glob match into
 * another format. execute substitutes arguments and variables into the source, destination, skip
 * and format templates. listFiles turns them into input/output file pairs, and convertImage
 * handles each pair by a plain copy when the formats already match, or else through the first
 * image toolkit that offers a converter. A failure aborts the step unless lenient is set, in which
 * case it is shown on the console and the next pair is tried.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.imagetoolkit.ImageConverter;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

public final class ConvertImageItem extends ProcessCommandItem
{
    /**
     * Source template: a file, a directory whose files are all converted, or a glob pattern.
     */
    private final String from;
    /**
     * Extensions of source files to leave out, compared case-insensitively; null when none are
     * given.
     */
    private final String[] skip;
    private final String to;
    /**
     * format[0] is the output extension used when the destination is a directory, and the
     * remaining entries are fallback extensions; null when none are given.
     */
    private final String[] format;
    private final String[] parameters;
    /**
     * When true, a failed pair is reported and skipped instead of aborting the step.
     */
    private final boolean lenient;

    public ConvertImageItem(String from,
                            String[] skip,
                            String to,
                            String[] format,
                            String[] parameters,
                            boolean lenient)
    {
        // Empty arrays become null so execute only has to test for null.
        if (skip != null && skip.length == 0) {
            skip = null;
        }
        if (format != null && format.length == 0) {
            format = null;
        }

        this.from = from;
        this.skip = skip;
        this.to = to;
        this.format = format;
        this.parameters = parameters;
        this.lenient = lenient;
    }

    public ConvertImageItem copy()
    {
        return new ConvertImageItem(from, skip, to, format, parameters, lenient);
    }

    public String getFrom()
    {
        return from;
    }

    public String[] getSkip()
    {
        return skip;
    }

    public String getTo()
    {
        return to;
    }

    public String[] getFormat()
    {
        return format;
    }

    public String[] getParameters()
    {
        return parameters;
    }

    public boolean isLenient()
    {
        return lenient;
    }

    public String execute(
         Document document,
         File workingDir,
         String[] args,
         String allArgs,
         String[] variables,
         Console console)
         throws Exception
    {
        String srcPath = substitute(from, args, allArgs, variables);
        String dstPattern = substitute(to, args, allArgs, variables);
        String[] skipPatterns = null;
        if (skip != null) {
            skipPatterns = substitute(skip, args, allArgs, variables);
        }
        String[] outputPatterns = null;
        if (format != null) {
            outputPatterns = substitute(format, args, allArgs, variables);
        }

        File srcFile = resolve(srcPath, workingDir);
        File dstFile = resolve(dstPattern, workingDir);
        File[] inOutFiles = listFiles(srcFile, skipPatterns, dstFile,
            (outputPatterns == null) ? null : outputPatterns[0]);

        // Finding no file to convert is not an error; the step just does nothing.
        if (inOutFiles == null || inOutFiles.length == 0) {
            return null;
        }

        String[] conversionParams;
        if (parameters != null) {
            conversionParams = substituteParameters(parameters,
                    args, allArgs, variables, document);
        } else {
            conversionParams = new String[0];
        }

        String[] additionalExtensions = null;
        // Fallback extensions apply only with a destination directory; format {"png","gif"} gives
        // additionalExtensions {"gif"}.
        if (dstFile.isDirectory()) {
            if (outputPatterns != null && outputPatterns.length >= 2) {
                additionalExtensions = new String[outputPatterns.length - 1];
                System.arraycopy(outputPatterns, 1, additionalExtensions,
                    0, additionalExtensions.length);
            }
        }

        // inOutFiles holds pairs: each input at an even index, with its output right after it.
        for (int i = 0; i < inOutFiles.length; i += 2) {
            File inFile = inOutFiles[i];
            File outFile = inOutFiles[i+1];

            try {
                boolean done = convertImage(inFile, outFile, additionalExtensions,
                    conversionParams, console);

                // A false result is turned into an exception so the catch below reports it like
                // any other conversion error.
                if (!done) {
                    throw new RuntimeException(
                        Msg.msg("imageConverterNotAvailable"));
                }
            } catch (Exception e) {
                String error = Msg.msg("cannotConvertImage", inFile, outFile,
                    ThrowableUtil.reason(e));
                if (!lenient) {
                    throw new ProcessCommandItemException(error);
                }

                console.showMessage(error, Console.MessageType.ERROR);
            }
        }

        return null;
    }

    /**
     * Returns true after a copy or conversion, and false when no toolkit accepts the pair under
     * the output name or any fallback extension.
     */
    private static boolean convertImage(
        File inFile, File outFile,
        String[] additionalExtensions,
        String[] conversionParams,
        Console console)
        throws Exception
    {
        String inExtension = FileUtil.getExtension(inFile.getPath());
        if (inExtension == null) {
            inExtension = "";
        }
        String outExtension = FileUtil.getExtension(outFile.getPath());
        if (outExtension == null) {
            outExtension = "";
        }

        File destinationFile = null;
        // A matching extension (case-insensitive) means the file is copied, not converted; an
        // input already carrying a fallback extension is copied under that extension. For example
        // photo.gif to photo.png with fallback {"gif"} copies to photo.gif.
        if (inExtension.equalsIgnoreCase(outExtension)) {
            destinationFile = outFile;
        } else if (additionalExtensions != null) {
            for (int i = 0; i < additionalExtensions.length; ++i) {
                if (inExtension.equalsIgnoreCase(additionalExtensions[i])) {
                    String outPath = FileUtil.setExtension(outFile.getPath(), null);
                    destinationFile = new File(outPath + '.' + additionalExtensions[i]);
                    break;
                }
            }
        }
        if (destinationFile != null) {
            URL srcFileURL = FileUtil.fileToURL(inFile);
            copyFile(srcFileURL, destinationFile, console);
            return true;
        }

        // The first toolkit whose getImageConverter returns non-null is used.
        ImageToolkit[] implementations = ImageToolkits.getAll();
        ImageConverter ic = null;

        for (int i = 0; i < implementations.length; i++) {
            ImageConverter x = implementations[i].getImageConverter(
                inFile, outFile);
            if (x != null) {
                ic = x;
                break;
            }
        }

        // Otherwise each fallback extension is tried in turn on the output name until some toolkit
        // accepts, and outFile then names the file actually written.
        if (ic == null && additionalExtensions != null) {
            String outPath = FileUtil.setExtension(outFile.getPath(), null);
            loop:
            for (int x = 0; x < additionalExtensions.length; ++x) {
                outFile = new File(outPath + '.' + additionalExtensions[x]);

                for (int i = 0; i < implementations.length; i++) {
                    ImageConverter z = implementations[i].getImageConverter(inFile, outFile);
                    if (z != null) {
                        ic = z;
                        break loop;
                    }
                }
            }
        }

        if (ic == null) {
            return false;
        }

        console.showMessage(Msg.msg("convertingImage", inFile, outFile),
            Console.MessageType.INFO);
        ic.convertImage(inFile, outFile, conversionParams, console);

        return true;
    }

    /**
     * Returns null when no regular file is left after filtering; otherwise a flat array of
     * input/output pairs.
     */
    private static File[] listFiles(
        File srcFile,
        String[] skipExtensions,
        File dstFile,
        String dstExtension)
        throws ProcessCommandItemException
    {
        File[] files;
        if (srcFile.isDirectory()) {
            files = srcFile.listFiles();
            // File.listFiles returns null when the directory cannot be read, which is reported as
            // an error.
            if (files == null) {
                throw new ProcessCommandItemException(
                    Msg.msg("cannotListDir", srcFile));
            }
        } else if (srcFile.isFile()) {
            files = new File[] { srcFile };
        } else {
            // A path that is neither a directory nor a file is treated as a glob pattern.
            files = glob(srcFile);
        }

        ArrayList list = new ArrayList();
        for (int i = 0; i < files.length; ++i) {
            File file = files[i];
            if (file.isFile()) {
                if (skipExtensions != null) {
                    String ext = FileUtil.getExtension(file.getPath());
                    // Files without an extension are never skipped.
                    if (ext != null && ext.length() > 0) {
                        if (StringList.containsIgnoreCase(skipExtensions, ext)) {
                            continue;
                        }
                    }
                }

                list.add(file);
            }
        }
        File[] fa = new File[list.size()];
        list.toArray(fa);

        int n = fa.length;
        if (n == 0) {
            return null;
        }

        // Each output takes the input's base name plus dstExtension inside dstFile, so a.svg with
        // "png" becomes dstFile/a.png.
        if (dstFile.isDirectory()) {
            if (dstExtension == null) {
                throw new ProcessCommandItemException(
                    Msg.msg("imageFormatNotSpecified", dstFile));
            }

            File[] ina = new File[2*n];
            int j = 0;

            for (int i = 0; i < n; ++i) {
                File in = fa[i];
                String outName = FileUtil.setExtension(
                    in.getName(), null) + '.' + dstExtension;
                File out = new File(dstFile, outName);
                ina[j++] = in;
                ina[j++] = out;
            }

            return ina;
        } else {
            // A destination that is not a directory can take only one input.
            if (n > 1) {
                throw new ProcessCommandItemException(
                    Msg.msg("noDestinationDirForConvertedImages", n, dstFile));
            }

            return new File[] {
                fa[0], dstFile
            };
        }
    }
}
