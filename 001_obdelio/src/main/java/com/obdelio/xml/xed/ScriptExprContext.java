package com.obdelio.xml.xed;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.xpath.ExprContextImpl;

/**
 * The expression context of a script run on a document: it holds the global variables that the
 * caller passes to the script (set before the run) and that the script sets (read after it).
 */
public class ScriptExprContext extends ExprContextImpl implements ScriptingSupport
{
    private final Document document;

    public ScriptExprContext(Document document)
    {
        this.document = document;
    }

    /**
     * The document the script is run on.
     */
    public Document getDocument()
    {
        return document;
    }
}
