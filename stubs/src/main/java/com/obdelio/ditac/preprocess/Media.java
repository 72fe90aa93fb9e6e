/*
 * Stand-in for the DITA converter's Media (the maker's DITA library is not on Maven Central):
 * the output medium that conditional processing targets, with its command-line forms.
 */
package com.obdelio.ditac.preprocess;

public enum Media
{
    SCREEN("screen"),
    PRINT("print");

    private final String form;

    private Media(String form)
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
    public static Media fromString(String s)
    {
        for (Media value : values()) {
            if (value.form.equals(s)) {
                return value;
            }
        }
        return null;
    }

    public static String joinStringForms(String separator)
    {
        StringBuilder buf = new StringBuilder();
        for (Media value : values()) {
            if (buf.length() > 0) {
                buf.append(separator);
            }
            buf.append(value.form);
        }
        return buf.toString();
    }
}
