package com.obdelio.xmleditapp.dndview;

import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xmleditapp.cmd.select.Drag;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The text dragged from a drag source. When this text is the XML made by the "drag" command,
 * that is, the copied selection marked with the URL of the document it comes from, it is also
 * offered as {@link #DRAGGED_XML_FLAVOR}; its plain text form is then the copied selection alone.
 */
public final class TextTransferable implements Transferable
{
    /**
     * The XML made by the "drag" command of an application of this kind.
     */
    public static final DataFlavor DRAGGED_XML_FLAVOR =
	new DataFlavor("application/x-obdelio-dragged-xml; class=java.lang.String", null);

    private static final String PI_START = "<?" + Drag.PI_TARGET + " ";

    private final String text;
    private final String plainText;

    public TextTransferable(String text)
    {
	this.text = text;
	this.plainText = draggedXMLToText(text, null);
    }

    /**
     * Returns the selection copied in the XML made by the "drag" command, and stores in url[0]
     * (when url is not null) the location of the document it comes from. Returns null if xml was
     * not made by this command.
     */
    public static String draggedXMLToText(String xml, URL[] url)
    {
	if (xml == null || !xml.startsWith("<?xml "))
	    return null;

	int start = xml.indexOf(PI_START);
	int end = (start < 0) ? -1 : xml.indexOf("?>", start);
	if (end < 0)
	    return null;

	if (url != null) {
	    try {
		url[0] = URLUtil.createURL(
		    xml.substring(start + PI_START.length(), end).trim());
	    } catch (MalformedURLException ignored) {
		url[0] = null;
	    }
	}

	String copy = xml.substring(0, start) + xml.substring(end + 2);

	// Text, as opposed to nodes, was copied in a clipboard envelope.
	String open = "<__clp__:" + ClipboardFormat.ENVELOPE_NAME.localPart +
	    " xmlns:__clp__=\"" + ClipboardFormat.CLIPBOARD_NAMESPACE.uri + "\">";
	String close = "</__clp__:" + ClipboardFormat.ENVELOPE_NAME.localPart + ">";
	int openIndex = copy.indexOf(open);
	if (openIndex >= 0 && copy.endsWith(close) &&
	    copy.substring(0, openIndex).equals("<?xml version=\"1.0\"?>")) {
	    copy = XMLText.unescapeXML(
		copy.substring(openIndex + open.length(),
			       copy.length() - close.length()));
	}

	return copy;
    }

    public DataFlavor[] getTransferDataFlavors()
    {
	if (plainText == null)
	    return new DataFlavor[] { DataFlavor.stringFlavor };
	else
	    return new DataFlavor[] { DRAGGED_XML_FLAVOR, DataFlavor.stringFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
	return DataFlavor.stringFlavor.equals(flavor) ||
	    (plainText != null && DRAGGED_XML_FLAVOR.equals(flavor));
    }

    public Object getTransferData(DataFlavor flavor)
	throws UnsupportedFlavorException
    {
	if (DataFlavor.stringFlavor.equals(flavor))
	    return (plainText != null) ? plainText : text;
	if (plainText != null && DRAGGED_XML_FLAVOR.equals(flavor))
	    return text;
	throw new UnsupportedFlavorException(flavor);
    }
}
