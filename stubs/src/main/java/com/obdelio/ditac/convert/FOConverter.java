/*
 * Stand-in for the DITA converter's FOConverter (the maker's DITA library is not on Maven
 * Central): an XSL-FO processor that the converter may hand its FO output to.
 */
package com.obdelio.ditac.convert;

import com.obdelio.util.Console;

import java.io.File;

public interface FOConverter
{
    String getProcessorName();

    Format getTargetFormat();

    void convertFO(File fo, File outFile, Console console)
        throws Exception;
}
