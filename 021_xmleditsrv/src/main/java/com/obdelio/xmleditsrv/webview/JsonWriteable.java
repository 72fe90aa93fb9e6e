package com.obdelio.xmleditsrv.webview;

import com.grack.nanojson.JsonStringWriter;

/**
 * JsonUtil.writeObject delegates to this for implementing objects.
 */
public interface JsonWriteable
{
    /*
     * Writes this object as a JSON value, unnamed if 'key' is null,
     * otherwise under 'key'.
     */
    public abstract void writeTo(JsonStringWriter writer, String key);
}
