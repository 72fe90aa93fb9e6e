package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.util.Console;

import java.io.File;

/**
 * Converts the image at infile into outfile.
 *
 */
public interface ImageConverter
{
    /**
     * @param infile the image to be converted.
     * @param outfile the file to be created.
     * @param options command-dependent command-line options.
     */
    void convertImage(File infile, File outfile, String[] options,
                      Console console)
        throws Exception;
}
