/*
 * Pastes an element built from a template by combining two commands: the inherited FormatTextAs
 * logic receives everything after the first word of the parameter, and an internal Paste command
 * receives that first word followed by the serialized element. prepare serializes a fresh copy of
 * the template only to check that Paste would accept the result, caching that text per template
 * instance. doExecute pastes the text returned as the value of the inherited doExecute.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.xmledit.cmd.edit.Paste;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.view.DocumentView;

import java.util.IdentityHashMap;

public final class PasteAs extends FormatTextAs
{
    private final Paste 
        pasteCmd = new Paste();
    /**
     * Keyed by identity, so each template instance is serialized once per command instance and the
     * text is reused on later prepare calls.
     */
    private final IdentityHashMap<ElementTemplate,String> 
        templateToPastable = new IdentityHashMap<ElementTemplate,String>();

    public PasteAs()
    {
    }

    public boolean prepare(DocumentView view, String param, 
                           int x, int y)
    {
        if (! super.prepare(view, formatParameter(param), 
                            x, y))
            return false;

        // A successful super.prepare is expected to have set the inherited elementTemplate field.
        assert elementTemplate != null;

        String pastable = templateToPastable.get(elementTemplate);
        if (pastable == null) {
            pastable = FormatTextAs.toString(elementTemplate.copyElement());
            templateToPastable.put(elementTemplate, pastable);
        } 

        return pasteCmd.prepare(view, pasteParameter(param, pastable), 
                                x, y);
    }

    /**
     * Drops the first space-delimited word, so "after X Y" gives "X Y"; a parameter with no inner
     * space, or null, gives the empty string.
     */
    private static String formatParameter(String param)
    {
        if (param != null) {
            param = param.trim();
            int pos = param.indexOf(' ');
            if (pos > 0)
                param = param.substring(pos + 1).trim();
            else
                param = "";
        } else
            param = "";

        return param;
    }

    /**
     * Keeps the first word and replaces the rest with pastable, so "after X Y" gives "after "
     * followed by pastable; with no inner space or null it gives the empty string.
     */
    private static String pasteParameter(String param, String pastable)
    {
        if (param != null) {
            param = param.trim();
            int pos = param.indexOf(' ');
            if (pos > 0) {
                StringBuilder buf = new StringBuilder();
                buf.append(param.substring(0, pos));
                buf.append(' ');
                buf.append(pastable);
                param = buf.toString();
            } else
                param = "";
        } else
            param = "";

        return param;
    }

    public CommandResult doExecute(DocumentView view, String param, 
                                   int x, int y)
    {
        CommandResult result = super.doExecute(view, formatParameter(param), 
                                               x, y);
        if (! CommandResult.isDone(result))
            // Stopped or canceled.
            return new CommandResult(result.status, result.value, null);
        
        // On success the inherited command returns the serialized element as its value; this text,
        // not the one cached by prepare, is what gets pasted.
        String pastable = (String) result.value;
        param = pasteParameter(param, pastable);

        if (! pasteCmd.prepare(view, param, x, y))
            return view.commandResultFailed(Msg.msg("PAA.cannotExecute",
                                                    "paste " + param));
        
        // The Paste result is not inspected; DONE is reported once Paste has prepared
        // successfully.
        pasteCmd.doExecute(view, param, x, y);
        
        return CommandResult.DONE;
    }
}
