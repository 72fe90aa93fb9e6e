package com.obdelio.xml.validate;

import java.io.File;
import java.nio.file.Files;

/**
 * What the schema tests share: writing their files and listing diagnostics.
 */
public final class ValidationHelper
{
    private ValidationHelper()
    {
    }

    /**
     * Writes text, in UTF-8, to the file name of dir and returns that file.
     */
    public static File write(File dir, String name, String text)
        throws Exception
    {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * Returns a line "element severity message" for each diagnostic.
     */
    public static String messages(Diagnostic[] diagnostics)
    {
        StringBuilder buffer = new StringBuilder();
        for (Diagnostic d : diagnostics) {
            buffer.append(d.getDiagnosedElement().getLocalName()).append(' ');
            buffer.append(d.getDiagnosticSeverity()).append(' ');
            buffer.append(d.getDiagnosticMessage()).append('\n');
        }
        return buffer.toString();
    }
}
