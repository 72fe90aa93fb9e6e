package com.obdelio.xmleditsrv.server;

/**
 * Raw bytes with their MIME type. The constructor stores the array itself, not a copy.
 */
final class Blob
{
    public final byte[] data;

    public final String type;
    // MIME Type, eg "text/markdown", "text/plain; charset=utf-8" or
    // "image/png".

    public Blob(byte[] data, String type)
    {
        this.data = data;
        this.type = type;
    }
}
