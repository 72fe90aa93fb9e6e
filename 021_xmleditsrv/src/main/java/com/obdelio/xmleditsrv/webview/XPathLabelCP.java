/*
 * Keeps a label's text equal to a string XPath expression evaluated on its owner element. The
 * static add builds the part, attaches it to the view and registers it with the manager under that
 * element. After that, documentChanged evaluates the expression again and reports each change as a
 * text patch.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmledit.styled.CustomViewManager;

final class XPathLabelCP extends WebCustomPart
    implements CustomViewManager.XPathLabel
{
    private final StringExpr xpath;
    private String text;

    public static XPathLabelCP add(StringExpr xpath, WebCustomizableView view,
	WebCustomViewManager customViewManager)
    {
	XPathLabelCP part = new XPathLabelCP(xpath,
	    view.getElement(), customViewManager);
	view.addCustomPart(part);
	customViewManager.add(part, part.ownerElement);

	return part;
    }

    public XPathLabelCP(StringExpr xpath, Element ownerElement,
	WebCustomViewManager customViewManager)
    {
        super(ownerElement, customViewManager);
	this.xpath = xpath;
	this.text = "";
    }

    public String getText()
    {
	return text;
    }

    public void customViewAdded()
    {}

    public void documentChanged(ExprContext context)
    {
	String changedText = "";

	// On an evaluation failure the result stays empty, so the label is cleared.
	try {
	    changedText = xpath.eval(ownerElement, context);
	} catch (EvalException ee) {
	    // Ignore
	}

	// Only a changed result sends a patch; since text starts empty, an empty first result sends
	// none.
	if (!changedText.equals(text)) {
	    text = changedText;
	    customViewManager.addDocumentViewEvent(
		DocumentViewEvent.ChangeType.PATCH_TEXT,
		"id", id, "text", text);
	}
    }
}
