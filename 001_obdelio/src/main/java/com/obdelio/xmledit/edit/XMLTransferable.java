package com.obdelio.xmledit.edit;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * A Transferable associated with an "XML content":
 * <ul>
 * <li>
 *  First choice is a DataFlavor whose MIME type is "application/xml"
 *  and whose representation class is String.
 * </li>
 * <li>
 *  Second choice is a DataFlavor whose MIME type is "text/xml" and
 *  whose representation class is String.
 * </li>
 * <li>
 *  Third choice is a DataFlavor with an almost unique
 *  "application/x-xe-...+xml" MIME type and whose representation
 *  class is String.
 * </li>
 * </ul>
 */
public final class XMLTransferable implements Transferable, ClipboardOwner 
{
    // MIME type: application/xml, representation class: String.
    public static final DataFlavor APPLICATION_XML_FLAVOR = 
	new DataFlavor("application/xml; class=java.lang.String", null);

    // MIME type: text/xml, representation class: String.
    public static final DataFlavor TEXT_XML_FLAVOR = 
	new DataFlavor("text/xml; class=java.lang.String", null);

    public final String xmlString;

    private final DataFlavor[] dataFlavors;

    // ----------------------------------------------------------------------
    
    public XMLTransferable(String xmlString)
    {
	// Matches the "<?xml " test XMLClipboard.set uses to pick this class.
	assert xmlString != null &&
	    xmlString.startsWith("<?xml ");

	this.xmlString = xmlString;

	// The static array is cloned so that replacing index 2 stays private to this instance.
	dataFlavors = DATA_FLAVORS.clone();

        // Data flavor with an almost unique subtype, replacing the
        // placeholder in last position.

	StringBuilder builder = new StringBuilder("application/x-xe-");
	// The identity hash is written in base 36, for example 255 gives "73" and the type
	// "application/x-xe-73+xml". Hash codes can repeat, so the type is only almost unique.
	builder.append(Integer.toString(System.identityHashCode(this), 36));
	builder.append("+xml; class=java.lang.String");
	dataFlavors[2] = new DataFlavor(builder.toString(), null);
    }

    // ----------------------------------------------------------------------
    // Transferable implementation
    // ----------------------------------------------------------------------

    public DataFlavor[] getTransferDataFlavors()
    {
	// A copy, so callers cannot alter the flavors this instance accepts.
	return dataFlavors.clone();
    }

    public boolean isDataFlavorSupported(DataFlavor dataFlavor)
    {
	for (DataFlavor dataFlavor2 : dataFlavors)
	{
	    if (dataFlavor.equals(dataFlavor2))
		return true;
	}

	return false;
    }

    public Object getTransferData(DataFlavor dataFlavor)
	throws UnsupportedFlavorException
    {
	// Every supported flavor yields the same string.
	for (DataFlavor dataFlavor2 : dataFlavors)
	{
	    if (dataFlavor.equals(dataFlavor2))
		return xmlString;
	}

	throw new UnsupportedFlavorException(dataFlavor);
    }

    // ---------------------------------------------------------------------
    // ClipboardOwner implementation.
    // ---------------------------------------------------------------------
    
     /**
      * Does nothing.
      */
    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {
    }

    // ----------------------------------------------------------------------
    // Clean data
    // ----------------------------------------------------------------------

    // from most to less preferred
    private static final DataFlavor[] DATA_FLAVORS =
    {
	APPLICATION_XML_FLAVOR, TEXT_XML_FLAVOR, TEXT_XML_FLAVOR 
    };
}
