package com.obdelio.xmleditext.xhtml.iframe;

/**
 * The attributes of an iframe that {@link IframeInfoEditor} edits. Immutable.
 */
public final class IframeInfo
{
    /**
     * The src attribute, as typed; null if not specified.
     */
    public final String src;

    /**
     * Width and height in pixels; -1 if not specified.
     */
    public final int width;
    public final int height;

    /**
     * The options of the sandbox attribute; null if there is no sandbox attribute, empty if it is
     * empty.
     */
    public final String[] sandbox;

    /**
     * Boolean.TRUE if the attribute is specified, null otherwise.
     */
    public final Boolean allowfullscreen;
    public final Boolean allowpaymentrequest;

    public IframeInfo(String src, int width, int height, String[] sandbox,
                      Boolean allowfullscreen, Boolean allowpaymentrequest)
    {
        this.src = src;
        this.width = width;
        this.height = height;
        this.sandbox = sandbox;
        this.allowfullscreen = allowfullscreen;
        this.allowpaymentrequest = allowpaymentrequest;
    }
}
