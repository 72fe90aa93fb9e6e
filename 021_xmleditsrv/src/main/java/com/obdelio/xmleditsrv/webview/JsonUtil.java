/*
 * Writes any value into a nanojson writer, with or without a key, by testing in order for null,
 * CommandResult, JsonWriteable, and anything else, which goes to the writer directly.
 */
package com.obdelio.xmleditsrv.webview;

import com.grack.nanojson.JsonStringWriter;
import com.obdelio.xmledit.control.CommandResult;

public final class JsonUtil
{
    private JsonUtil()
    {
    }

    public static void writeObject(String key, Object any, JsonStringWriter writer)
    {
        if (any == null)
        {
            writer.nul(key);
        }
        else if (any instanceof CommandResult)
        {
            // CommandResult is tested before JsonWriteable, so it always takes the array form
            // below.
            writeCommandResult(key, (CommandResult) any, writer);
        }
        else if (any instanceof JsonWriteable)
        {
            ((JsonWriteable) any).writeTo(writer, key);
        }
        else
        {
            writer.value(key, any);
        }
    }

    public static void writeObject(Object any, JsonStringWriter writer)
    {
        if (any == null)
        {
            writer.nul();
        }
        else if (any instanceof CommandResult)
        {
            writeCommandResult(null, (CommandResult) any, writer);
        }
        else if (any instanceof JsonWriteable)
        {
            ((JsonWriteable) any).writeTo(writer, null);
        }
        else
        {
            writer.value(any);
        }
    }

    /**
     * Writes a two-element array holding the status ordinal, then the value's toString or null;
     * for example, status ordinal 0 with value 5 becomes [0,"5"].
     */
    private static void writeCommandResult(String key, CommandResult result, JsonStringWriter writer)
    {
        if (key == null)
        {
            writer.array();
        }
        else
        {
            writer.array(key);
        }
        
        writer.value(result.status.ordinal());
        
        if (result.value == null)
        {
            writer.nul();
        }
        else
        {
            writer.value(result.value.toString());
        }
        
        writer.end(); // result
    }
}
