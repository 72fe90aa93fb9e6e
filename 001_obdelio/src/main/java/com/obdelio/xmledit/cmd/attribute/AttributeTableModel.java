/*
 * Shows the attributes of one selected element as a two-column Swing table model and keeps it
 * current by listening to that element's document. setDocument registers the listener and gives
 * the shared ElementEditor the document's command environment and document type. setElement then
 * points the editor at an element, and compileModel rebuilds the row arrays from the editor's
 * structure info plus the attributes it could still add. Document events that arrive between
 * editStarted and editCompleted only set bits in pendingActions, which are applied once the edit
 * completes; other events rebuild or clear the model at once.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ElementNameEvent;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AnyAttributeType;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.StructureInfo;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

class AttributeTableModel extends AbstractTableModel
	implements DocumentListener
{
	public AttributeTableModel() 
	{
	    // Starting with the shared empty array lets getRowCount and getAllInfo work before any
	    // element is set.
	    allInfo = rowInfo = NO_INFO;
		addList = new ArrayList<Field>();
		labelEntries = new HashMap<String, LabelEntry>();
		infoList = new ArrayList<AttributeInfo>();
		// This one-slot array lets the static compileAttributes hand back the named-attribute
		// count alongside its return value.
		namedItemCount = new int[1];

		// Until a document is attached, the editor uses the shared environment's clipboard.
		commandEnv = CommandEnv.getSharedInstance();
		elementEditor = new ElementEditor(commandEnv.getXMLClipboard(), 
			null, null);
	}

	public void setEditable(boolean b)
	{
		this.editable = b;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setDocument(Document doc) 
	{
		// Detaching clears the element, returns the editor to the shared environment and drops the
		// deferred edit state, so nothing pending from the old document is applied later.
		if( document != null ) {
			setElement(null);

			commandEnv = CommandEnv.getSharedInstance();
			elementEditor.setXMLClipboard(commandEnv.getXMLClipboard());
			elementEditor.setDocumentType(null);
			
			document.removeDocumentListener(this);
			document = null;
			editSequence = false;
			pendingActions = 0;
		}

		if( doc != null ) {
			document = doc;
			document.addDocumentListener(this, false);

			// Each document has its own environment, and its clipboard replaces the one the editor
			// had.
			commandEnv = DocumentView.getCommandEnv(document, true);			
			elementEditor.setXMLClipboard(commandEnv.getXMLClipboard());

			DocumentType docType = (DocumentType)document.getProperty(
				Constants.DOCUMENT_TYPE_PROPERTY);
			elementEditor.setDocumentType(docType);
		}
	}

	public Document getDocument() 
	{
		return document;
	}

	public CommandEnv getCommandEnv()
	{
		return commandEnv;
	}

	public ElementEditor getElementEditor()
	{
		return elementEditor;
	}

	public void setElement(Element elem)
	{
		// Clearing an already empty selection does nothing, so no refresh is fired; setting the
		// same non-null element again still rebuilds.
		if( elem == null && this.element == null )
			return;

		// Deferred actions belong to the previous element, so they are dropped.
		editSequence = false;
		pendingActions = 0;
		element = elem;

		elementEditor.setEditedElement(element);
		compileModel();
		fireTableDataChanged();
	}

	public void resetElement() 
	{
		// The selection stays the same; the editor re-reads the current element and the rows are
		// rebuilt.
		elementEditor.resetEditedElement();
		compileModel();
		fireTableDataChanged();
	}

	public Element getElement() 
	{
		return element;
	}

	public AttributeInfo[] getAllInfo()
	{
		return allInfo;
	}

	public int getNamedInfoCount()
	{
		return namedInfoCount;
	}

	public AttributeInfo[] getRowInfo()
	{
		return rowInfo;
	}

	/**
	 * Fills allInfo with every attribute in sorted order, namedInfoCount with how many of those
	 * have a name, and rowInfo with the rows the table shows.
	 */
	private void compileModel()
	{
		allInfo = rowInfo = NO_INFO;
		namedInfoCount = 0;

		if( element == null ) {
			return;
		}

		int count = compileAttributes(element, elementEditor,
			addList, labelEntries, infoList, namedItemCount);
		// allInfo is copied here, so the removals below shrink only rowInfo.
		allInfo = infoList.toArray(NO_INFO);
		namedInfoCount = namedItemCount[0];

		// Remove unspecified & invisible attributes from infoList.

		AttributeVisibility visibility = AttributeVisibility.
			getAttributeVisibility(element);

		// Without a visibility property, the rows are the first namedInfoCount entries of the
		// sorted list.
		if( visibility == null ) {
			rowInfo = new AttributeInfo[namedInfoCount];
			System.arraycopy(allInfo, 0, rowInfo, 0, namedInfoCount);
		} else {
			// The loop walks backwards so that remove(i) never shifts an entry not yet visited.
			// Rows with a value or with no name are kept; the others stay only if the visibility
			// rules show them for this element.
			for( int i = count-1; i >= 0; --i ) {
				AttributeInfo info = infoList.get(i);

				if( info.value != null ) {
					// Must be visible.
				} else if( info.name == null ) {
					// Must be visible.
				} else if( visibility.isVisible(info.name, element) ) {
					// Must be visible.
				} else {
					infoList.remove(i);
				}
			}

			rowInfo = infoList.toArray(NO_INFO);			
		}
	}

	// ------------------------------------------------------------------------
	// Static methods and classes
	// ------------------------------------------------------------------------

	private static int compileAttributes(Element element, ElementEditor ee, 
		List<Field> addList, Map<String, LabelEntry> labels, 
		List<AttributeInfo> infoList, int[] namedItemCount)
	{
		// These are the model's reused buffers, so anything left from the previous element is
		// cleared first.
		addList.clear();
		labels.clear();
		infoList.clear();
		namedItemCount[0] = 0;

		// Names and fields are parallel arrays, and only the first attributeFieldCount entries are
		// read.
		StructureInfo info = ee.getEditedElementStructureInfo();
		Name[] names = info.structure.attributeNames;
		Field[] fields = info.structure.attributeFields;
		int count = info.structure.attributeFieldCount;
		ElementType elementType = info.elementType;
		
		for( int i = 0; i < count; ++i ) {
			Name name = names[i];
			Field field = fields[i];

			String value = element.getAttribute(name);

			AttributeType type = elementType.getAttributeType(field, name);
			// An attribute with no declared type falls back to AnyAttributeType, so every named
			// row has a type.
			if( type == null ) {
				type = AnyAttributeType.INSTANCE;
			}

			boolean required = elementType.isRequiredAttribute(field);

			String label = name.format(true, element);
			LabelEntry le = new LabelEntry(label);
			// Starting the count at 1 makes a later addable field with the same label get a
			// numeric suffix.
			le.count = 1;
			labels.put(label, le);

			infoList.add(new AttributeInfo(label, field, name, 
				type, required, value));
			++namedItemCount[0];
		}

		// canAddAttribute fills addList with the fields that can still be added; their rows get a
		// null value.
		if( ee.canAddAttribute(addList) ) {
			int addCount = addList.size();
			
			for( int i = 0; i < addCount; ++i ) {
				Field field = addList.get(i);
				Name name = field.getFieldName();

				// A wildcard field has no name, so its type stays null; isCellEditable then
				// refuses to edit that row.
				AttributeType type = null;
				if( name != null ) {
					type = elementType.getAttributeType(field, name);
					if( type == null ) {
						type = AnyAttributeType.INSTANCE;
					}
				}

				boolean required = elementType.isRequiredAttribute(field);
				String label = field.getFieldLabel(true, element);
				if( label == null ) {
					if( name != null ) {
						label = name.format(true, element);
					} else {
						label = Msg.msg("AE.wildcard");						
					}
				}
				// For example, with an existing "id" attribute, an addable field labelled "id"
				// becomes "id-2".
				label = checkLabel(labels, label);

				infoList.add(new AttributeInfo(label, field, name, 
					type, required, null));
				// Only named addable fields count toward namedItemCount, matching the prefix
				// copied in compileModel.
				if( name != null ) {
					++namedItemCount[0];
				}
			}
		}

		int infoCount = infoList.size();
		
		if( infoCount > 1 ) {
			Collections.sort(infoList);
		}

		return infoCount;
	}

	private static String checkLabel(Map<String, LabelEntry> labels, 
		String label)
	{
		// A label seen for the first time gets an entry with count 0, which rises to 1 and leaves
		// the label unchanged. If "id" already has count 1, the count rises to 2 and "id-2" is
		// returned; the next match gives "id-3".
		LabelEntry le = labels.get(label);

		if( le == null ) {
			le = new LabelEntry(label);
			labels.put(label, le);
		}

		le.count += 1;
		if( le.count > 1 ) {
			label = label + '-' + Integer.toString(le.count);
		}

		return label;
	}
	
	// Computes the attribute info of an element using fresh buffers.
	static AttributeInfo[] compileAttributes(Element element, ElementEditor ee)
	{
		// These fresh buffers leave the model's own buffers untouched, and the named count is
		// thrown away.
		ArrayList<Field> addList = new ArrayList<Field>();
		HashMap<String, LabelEntry> labels = new HashMap<String, LabelEntry>();
		ArrayList<AttributeInfo> infoList = new ArrayList<AttributeInfo>();

		compileAttributes(element, ee, addList, labels, infoList, new int[1]);

		return infoList.toArray(NO_INFO);
	}

	// ---------------------------------------------------------------------
	// javax.swing.table.TableModel
	// ---------------------------------------------------------------------

	public int getColumnCount()
	{
		// Both columns show the same AttributeInfo; column 0 is never editable.
		return 2;
	}

	public int getRowCount()
	{
		return rowInfo.length;
	}

	public boolean isCellEditable(int row, int col)
	{
		if( col == 0 ) {
			return false;
		} else if( !editable ) {
			return false;
		} else {
			ElementEditor ee = elementEditor;

			// The editor decides whether the element may be edited at all; after that, only the
			// row's data type decides.
			if( ee.canEditElement() ) {
				AttributeInfo info = rowInfo[row];

				DataType dt = info.type == null ? null :
					info.type.getAttributeDataType();
				// Binary-typed values are not edited in a cell, nor wildcard entries, which have
				// no name and no type.
				if( dt == null || dt instanceof Base64BinaryType ||
					dt instanceof HexBinaryType ) {
					return false;
				}

				return true;
			} else {
				return false;
			}
		}
	}

	public Object getValueAt(int row, int col)
	{
		// A row outside the range gives null instead of throwing.
		return 0 <= row && row < rowInfo.length ?
			rowInfo[row] : null;
	}

	public void setValueAt(Object value, int row, int col)
	{
		// The cell editor hands back an AttributeInfo rather than a string. Writing it fires an
		// attribute event, and attributeChanged then rebuilds the rows.
		AttributeInfo info = (AttributeInfo)value;

		// A value that is this exact "CANCELED_VALUE" string instance leaves the element
		// unchanged.
		if( info.value != "CANCELED_VALUE" ) {
			element.putAttribute(info.name, info.value);
		}
	}

	// ---------------------------------------------------------------------
	// DocumentListener
	// ---------------------------------------------------------------------

	public void eventHappened(DocumentEvent event, int index)
	{}
	
	public void editStarted(EditEvent event, int index) 
	{
		if( element == null ) {
			return;
		}

		// From here until editCompleted, changes are only recorded as bits in pendingActions.
		editSequence = true;
		pendingActions = 0;
	}

	public void editCompleted(EditEvent event, int index)
	{
		if( element == null ) {
			return;
		}

		// Unsetting wins over resetting, since once the element is gone there is nothing to
		// reload.
		if( (pendingActions & UNSET_ELEMENT) != 0 ) {
			setElement(null);
		} else if( (pendingActions & RESET_ELEMENT) != 0 ) {
			resetElement();
		}

		editSequence = false;
		pendingActions = 0;
	}

	public void treeChanged(TreeEvent event, int index)
	{
		if( element == null ) {
			return;
		}

		switch( event.getType() ) {
		case CHILD_ADDED :
			// Adding a node that is not an element is ignored.
			if( event.getNewChild().getType() != Node.Type.ELEMENT ) {
				return;
			}

			if( editSequence ) {
				pendingActions |= RESET_ELEMENT;
			} else {
				resetElement();
			}
			break;
		case CHILD_REMOVED :
		case CHILD_REPLACED :
		{
			Node oldNode = event.getOldChild();
			Node newNode = event.getNewChild();

			// The event is ignored only when neither the old nor the new child is an element.
			if( oldNode.getType() != Node.Type.ELEMENT &&
				(newNode == null || 
				 newNode.getType() != Node.Type.ELEMENT) ) {
				return;
			}

			// If the selected element lies under the removed or replaced node, the selection is
			// dropped; otherwise it is reloaded.
			if( element.isDescendantOf(oldNode) ) {
				if( editSequence ) {
					pendingActions |= UNSET_ELEMENT;
				} else {
					setElement(null);
				}
			} else {
				if( editSequence ) {
					pendingActions |= RESET_ELEMENT;
				} else {
					resetElement();
				}
			}
		}
			break;
		default:
			break;
		}
	}

	public void inclusionUpdated(InclusionUpdatedEvent event, int index)
	{
		if( element == null ) {
			return;
		}

		Node[] oldNodes = event.getOldChildren();

		// Outside an edit, the method returns once the element is unset, because element is then
		// null; inside an edit it keeps recording.
		for( int i = 0; i < oldNodes.length; ++i ) {
			Node oldNode = oldNodes[i];

			if( oldNode.getType() == Node.Type.ELEMENT ) {
				if( element.isDescendantOf(oldNode) ) {
					if( editSequence ) {
						pendingActions |= UNSET_ELEMENT;
					} else {
						setElement(null);
						return;
					}
				} else {
					if( editSequence ) {
						pendingActions |= RESET_ELEMENT;
					} else {
						resetElement();
					}
				}
			}
		}
	}

	public void textChanged(TextEvent event, int index)
	{}

	public void attributeChanged(AttributeEvent event, int index)
	{
		if( element == null ) {
			return;
		}

		// Any attribute change reloads the model, whichever element the event concerns.
		if( editSequence ) {
			pendingActions |= RESET_ELEMENT;
		} else {
			resetElement();
		}
	}

	public void elementNameChanged(ElementNameEvent event, int index)
	{
		if( element == null ) {
			return;
		}

		if( editSequence ) {
			pendingActions |= RESET_ELEMENT;
		} else {
			resetElement();
		}
	}

	public void processingInstructionChanged(ProcessingInstructionEvent event,
		int index)
	{}

	// ------------------------------------------------------------------------
	// Private
	// ------------------------------------------------------------------------

	private static final AttributeInfo NO_INFO[] = new AttributeInfo[0];

	/**
	 * These bit flags are OR-ed together in pendingActions and tested by editCompleted.
	 */
	private static final int RESET_ELEMENT = 0000001;
	private static final int UNSET_ELEMENT = 0000002;

	/**
	 * Counts how many rows share a label, so duplicates can be given a suffix.
	 */
	private static final class LabelEntry 
	{
		public LabelEntry(String label) 
		{
			this.label = label;
			count = 0;
		}

		public String label;
		public int count;
	}

	// ------------------------------------------------------------------------
	// Private Data 
	// ------------------------------------------------------------------------

	// true by default.
	private boolean editable = true;
	
	private Document document;
	private CommandEnv commandEnv;
	private ElementEditor elementEditor;

	private Element element;

	/**
	 * allInfo keeps rows that are hidden; rowInfo holds only the rows shown.
	 */
	private AttributeInfo allInfo[] /* NO_INFO */;
	private int namedInfoCount;
	private AttributeInfo rowInfo[] /* NO_INFO */;

	/**
	 * True between editStarted and editCompleted.
	 */
	private boolean editSequence;
	private int pendingActions;

	// Buffers reused by compileModel.
	private ArrayList<Field> addList;
	/**
	 * Maps each label to its entry, and is rebuilt on every compile.
	 */
	private HashMap<String, LabelEntry> labelEntries;
	private ArrayList<AttributeInfo> infoList;
	private int[] namedItemCount;	
}
