/*
 * Document pane whose root gadget is a WebDocumentView. getWebDocumentView casts root back to that
 * type, relying on createRootGadget having built it.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.view.DocumentPane;

public class WebDocumentPane extends DocumentPane
{
    public WebDocumentPane(CommandEnv env)
    {
        super(env);
    }

    @Override
    protected RootGadget createRootGadget()
    {
        return new WebDocumentView(this);
    }

    public WebDocumentView getWebDocumentView()
    {
        return (WebDocumentView) root;
    }
}
