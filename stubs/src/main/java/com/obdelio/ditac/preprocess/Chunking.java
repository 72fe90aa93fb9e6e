/*
 * Stand-in for the DITA converter's Chunking (the maker's DITA library is not on Maven Central):
 * how the topics of a map are split into output files, with its command-line forms.
 */
package com.obdelio.ditac.preprocess;

public enum Chunking
{
    AUTO("auto"),
    SINGLE("single"),
    NONE("none");

    private final String form;

    private Chunking(String form)
    {
        this.form = form;
    }

    @Override
    public String toString()
    {
        return form;
    }

    /**
     * Returns null for an unknown form.
     */
    public static Chunking fromString(String s)
    {
        for (Chunking value : values()) {
            if (value.form.equals(s)) {
                return value;
            }
        }
        return null;
    }

    public static String joinStringForms(String separator)
    {
        StringBuilder buf = new StringBuilder();
        for (Chunking value : values()) {
            if (buf.length() > 0) {
                buf.append(separator);
            }
            buf.append(value.form);
        }
        return buf.toString();
    }
}
