/*
 * Stand-in for RenderX XEP's FOTarget (XEP is not on Maven Central): the output stream, the
 * output format ("PDF", "PostScript", ...) and the format's options of one FormatterImpl run.
 */
package com.renderx.xep;

import java.io.OutputStream;
import java.util.Properties;

public class FOTarget
{
    final OutputStream out;
    final String format;
    final Properties properties;

    public FOTarget(OutputStream out, String format, Properties properties)
    {
        this.out = out;
        this.format = format;
        this.properties = properties;
    }
}
