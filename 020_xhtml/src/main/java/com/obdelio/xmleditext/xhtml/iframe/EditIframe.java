/*
 * prepare finds and stores the iframe, so it must run before doExecute. doExecute and the helpers
 * all read that stored field. doExecute copies the iframe's attributes into an IframeInfo, lets
 * the dialog edit it, and then writes each value back: a null value removes its attribute.
 */
package com.obdelio.xmleditext.xhtml.iframe;

import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Edits in an {@link IframeInfoEditor} the attributes of the iframe element which is, or
 * contains, the selection.
 */
public final class EditIframe extends CommandBase
{
    /**
     * Set by prepare and null when no iframe was found. doExecute runs only after prepare returned
     * true.
     */
    private Element iframe;

    public EditIframe()
    {
        super(false, false);
    }

    public boolean prepare(DocumentView view, String param, int x, int y)
    {
        iframe = null;
        // Matches by local name only, so an iframe in any namespace counts. The walk stops at the
        // first match, which is the innermost one.
        for (Element e = view.getSelectedElement(true); e != null; e = e.getParentElement()) {
            if ("iframe".equals(e.getLocalName())) {
                iframe = e;
                break;
            }
        }
        return (iframe != null);
    }

    public CommandResult doExecute(DocumentView view, String param, int x, int y)
    {
        // Without a dialog parent the command stops and leaves the iframe unchanged.
        if (view.getDialogParent() == null) {
            return CommandResult.STOPPED;
        }

        String sandbox = iframe.getAttribute(name("sandbox"));
        // size falls back to -1, the value IframeInfo uses for an unspecified width or height.
        IframeInfo info = new IframeInfo(iframe.getAttribute(name("src")),
                                         size("width"), size("height"),
                                         (sandbox == null) ? null : XMLText.splitList(sandbox),
                                         flag("allowfullscreen"), flag("allowpaymentrequest"));
        info = new IframeInfoEditor(view.getDialogParent(), Msg.msg("editIframe"),
                                    view.getDocument().getSourceURL(), false)
            .editInfo(info, null);
        // A null result means the dialog was dismissed without a change to apply.
        if (info == null) {
            return CommandResult.CANCELED;
        }

        // All six attribute changes happen between beginEdit and endEdit. A width of 640 is
        // written as "640", while 0 or -1 removes the attribute.
        iframe.getDocument().beginEdit();
        set("src", info.src);
        set("width", (info.width > 0) ? Integer.toString(info.width) : null);
        set("height", (info.height > 0) ? Integer.toString(info.height) : null);
        set("sandbox", (info.sandbox == null) ? null : StringUtil.join(' ', info.sandbox));
        set("allowfullscreen", (info.allowfullscreen == null) ? null : "allowfullscreen");
        set("allowpaymentrequest",
            (info.allowpaymentrequest == null) ? null : "allowpaymentrequest");
        iframe.getDocument().endEdit();
        return CommandResult.DONE;
    }

    private static Name name(String localName)
    {
        return Name.get(Namespace.NONE, localName);
    }

    private int size(String localName)
    {
        return iframe.getIntAttribute(name(localName), 1, Integer.MAX_VALUE, -1);
    }

    /**
     * Boolean.TRUE if the attribute is specified, null otherwise.
     */
    private Boolean flag(String localName)
    {
        return iframe.hasAttribute(name(localName)) ? Boolean.TRUE : null;
    }

    /**
     * A non-null value replaces the attribute. Null removes it only when it is present, so an
     * absent attribute stays absent.
     */
    private void set(String localName, String value)
    {
        if (value != null) {
            iframe.putAttribute(name(localName), value);
        } else if (flag(localName) != null) {
            iframe.removeAttribute(name(localName));
        }
    }
}
