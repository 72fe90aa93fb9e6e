package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.SerialNumber;
import com.obdelio.xml.doc.SerialNumbers;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.include.Uninclude;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Command that switches element serial numbers ("on", "off", "toggle", "state") and document
 * revisions (the same names with the "revisions." prefix).
 */
public final class DiffSupport extends CommandBase
{
    public DiffSupport()
    {
        super(false, true);
    }
    
    /**
     * The "state" queries are allowed on any loaded document. Changes are allowed only when the
     * root element is editable. Unknown commands are disabled.
     */
    public boolean prepare(DocumentView docView, String command, 
        int x, int y)
    {
        Document doc = docView.getDocument();

        if (doc == null)
            return false;

        if ("state".equals(command) ||
            "revisions.state".equals(command))
        {
            return true;
        }
        else if (
            "on".equals(command) ||
            "off".equals(command) ||
            "toggle".equals(command) ||
            "revisions.on".equals(command) ||
            "revisions.off".equals(command) ||
            "revisions.toggle".equals(command))
        {
            return doc.getRootElement().isEditable();
        }

        return false;
    }

    /**
     * A "toggle" is first turned into "on" or "off" from the current state. The result carries the
     * new state. It is null when there is no document or the command is unknown.
     */
    public CommandResult doExecute(DocumentView docView, String command, 
        int x, int y)
    {
        String state = null;
        Document doc = docView.getDocument();

        if (doc != null)
        {
            if ("toggle".equals(command))
            {
                if (hasSerialNumbers(doc))
                    command = "off";
                else
                    command = "on";
            }
            else if ("revisions.toggle".equals(command))
            {
                if (hasRevisions(doc))
                    command = "revisions.off";
                else
                    command = "revisions.on";
            }

            if ("on".equals(command))
            {
                addSerialNumbers(doc);
                state = "on";
            }
            else if ("off".equals(command))
            {
                removeSerialNumbers(doc);
                state = "off";
            }
            else if ("state".equals(command))
            {
                state = hasSerialNumbers(doc) ? "on" : "off";
            }
            else if ("revisions.on".equals(command))
            {
                addRevisions(doc);
                state = "revisions.on";
            }
            else if ("revisions.off".equals(command))
            {
                removeRevisions(doc);
                state = "revisions.off";
            }
            else if ("revisions.state".equals(command))
            {
                state = hasRevisions(doc) ? "revisions.on" : "revisions.off";
            }
        }

        return CommandResult.done(state);
    }
    
    /**
     * Does nothing if a load step class is already set, so an existing one is kept. The three
     * class names are set together, so they always come as a set.
     */
    public static void installCustomLoadSaveDocument()
    {
        if (LoadDocument.getLoadDocumentStepClassName() == null)
        {
            LoadDocument.setLoadDocumentStepClassName(
                "com.obdelio.xmleditapp.cmd.diff."+
                "LoadDocumentStep");

            SaveDocument.setDocumentWriterClassName(
                "com.obdelio.xmleditapp.cmd.diff."+
                "DocumentWriter");

            SaveDocument.setDocumentIndenterClassName(
                "com.obdelio.xmleditapp.cmd.diff."+
                "DocumentIndenter");
        }
    }
    
    // ----------------------------------------------------------------------
    // Serial numbers.
    // ----------------------------------------------------------------------
    
    /**
     * An element's serial number is stored in a property named "__SN".
     * 
     * <ul><b>Requirements:</b>
     * <li> The value of this property must be a {@link SerialNumber}.
     * <li> This property is private. It should be neither modified nor 
     * read by using the regular Element and Attribute property methods. 
     * Use instead {@link #getSerialNumber getSerialNumber}, 
     * {@link #doAddSerialNumbers doAddSerialNumbers} and
     * {@link #doRemoveSerialNumbers doRemoveSerialNumbers}.
     * </ul>
     */
    public static final Name SERIAL_NUMBER_PROPERTY = 
        Name.get(Constants.PROPERTY_NAMESPACE, "__SN");
    
    /**
     * Gets the serial number of specified element.
     * 
     * @param elem the element (must not be null).
     * @return the serial number of specified element (null if 
     * the element has no serial number).
     */
    static public SerialNumber getSerialNumber(Element elem)
    {
        return (SerialNumber) elem.getProperty(SERIAL_NUMBER_PROPERTY);
    }

    /**
     * Determines whether the root element of specified document has 
     * serial numbers.
     * 
     * @param doc a document (must not be null).
     * @return <code>true</code> or <code>false</code>.
     */
    static public boolean hasSerialNumbers(Document doc)
    {
        // Only the root is checked, so descendants are assumed to follow the root.
        return doc.getRootElement().hasProperty(SERIAL_NUMBER_PROPERTY);
    }
    
    /**
     * Adds serial numbers to the root element of specified document 
     * and to its descendant elements.
     * 
     * @param doc the document (must not be null).
     * 
     * @see #doAddSerialNumbers
     */
    static public void addSerialNumbers(Document doc)
    {
        // The change event is sent only when at least one element got a new number.
        if (doAddSerialNumbers(doc))
            SendDocumentEvent.pendingChanges(doc);
    }

    /**
     * No event notification delivered. 
     * For internal use only.
     * 
     * @see #addSerialNumbers 
     */
    static public boolean doAddSerialNumbers(Document doc)
    {
        return doAddSerialNumbers(doc.getRootElement());
    }
    
    /**
     * For internal use only, obviously.
     */
    static public boolean doAddSerialNumbers(Element elem)
    {
        // Included or unincluded content is skipped along with its whole subtree, because the
        // recursion stops here.
        if (elem.getInclusion() != null ||
            elem.hasProperty(Uninclude.UNINCLUDED_PROPERTY))
        {
            // Not part of current document.
            return false;
        }
        
        boolean isDocModified = false;
        
        // An existing number is kept, so a repeated call only numbers elements added since the
        // last call.
        if (!elem.hasProperty(SERIAL_NUMBER_PROPERTY))
        {
            SerialNumber sn = SerialNumbers.next();
            elem.putProperty(SERIAL_NUMBER_PROPERTY, sn);
            isDocModified = true;
        }

        for (Node node = elem.getFirstChild(); 
             node != null; 
             node = node.getNextSibling())
        {
            if (node.getType() == Node.Type.ELEMENT &&
                doAddSerialNumbers((Element) node))
            {
                isDocModified = true;            
            }
        }
        
        return isDocModified;
    }

    /**
     * Removes the serial numbers from the root element of 
     * specified document and from its descendant elements.
     * 
     * @param doc the document (must not be null).
     * 
     * @see #doRemoveSerialNumbers
     */
    static public void removeSerialNumbers(Document doc)
    {
        if (doRemoveSerialNumbers(doc))
            SendDocumentEvent.pendingChanges(doc);
    }

    /**
     * No event notification delivered.
     * For internal use only.
     * 
     * @see #removeSerialNumbers 
     */
    static public boolean doRemoveSerialNumbers(Document doc)
    {
        Element elem = doc.getRootElement();
        
        // Only the root is tested. If the root has no number, descendants keep any numbers they
        // have.
        if (!elem.hasProperty(SERIAL_NUMBER_PROPERTY))
            return false;
        
        elem.removeProperties(
            new Name[] { SERIAL_NUMBER_PROPERTY }, 
            true); // recursive
        
        // Revisions are built on serial numbers, so removing the numbers drops the revisions as
        // well.
        doc.removeProperty(REVISIONS_PROPERTY);
        
        return true;
    }
    
    // ----------------------------------------------------------------------
    // Revisions.
    // ----------------------------------------------------------------------

    /**
     * A document's revisions are stored in a property named "revisions". 
     * 
     * <ul><b>Requirements:</b>
     * <li> The value of this property must be a {@link Revisions}.
     * <li> This property is private. It should be neither modified nor 
     * read by using the regular Document property methods. 
     * Use instead {@link #getRevisions getRevisions}, 
     * {@link #doAddRevisions doAddRevisions} and
     * {@link #doRemoveRevisions doRemoveRevisions}.
     * </ul>
     */
    public static final Name REVISIONS_PROPERTY = 
        Name.get(Constants.PROPERTY_NAMESPACE, "revisions");
    
    /**
     * Gets the revisions of specified document.
     * 
     * @param doc the document containing revisions (must 
     * not be null).
     * @return a {@link Revisions} (<code>null</code> if the document has 
     * no revisions).
     */
    static public Revisions getRevisions(Document doc)
    {
        return (Revisions) doc.getProperty(REVISIONS_PROPERTY);
    }
    
    /**
     * Determines whether specified document has revisions.
     * 
     * @param doc a document (must not be null).
     * @return <code>true</code> or <code>false</code>.
     */
    static public boolean hasRevisions(Document doc)
    {
        return doc.hasProperty(REVISIONS_PROPERTY);
    }
    
    /**
     * Adds serial numbers and revisions to specified document.
     * 
     * @param doc the document (must not be null).
     * 
     * @see #doAddRevisions
     */
    static public void addRevisions(Document doc)
    {
        if (doAddRevisions(doc))
            SendDocumentEvent.pendingChanges(doc);
    }

    /**
     * No event notification delivered. 
     * For internal use only.
     * 
     * @see #addRevisions 
     */
    static public boolean doAddRevisions(Document doc)
    {
        // Existing revisions are left as they are, and no event follows.
        if (doc.hasProperty(REVISIONS_PROPERTY))
            return false;

        // Serial numbers are added before the revisions because revisions require them. Its result
        // is ignored because the document changes anyway.
        doAddSerialNumbers(doc);
        
        doc.putProperty(REVISIONS_PROPERTY, new Revisions());
        return true;
    }

    /**
     * Removes the revisions from specified document.
     * 
     * @param doc the document (must not be null).
     * 
     * @see #doRemoveRevisions
     */
    static public void removeRevisions(Document doc)
    {
        if (doRemoveRevisions(doc))
            SendDocumentEvent.pendingChanges(doc);
    }

    /**
     * No event notification delivered.
     * For internal use only.
     * 
     * @see #removeRevisions 
     */
    static public boolean doRemoveRevisions(Document doc)
    {
        if (!doc.hasProperty(REVISIONS_PROPERTY))
            return false;

        doc.removeProperty(REVISIONS_PROPERTY);
        return true;
    }
}
