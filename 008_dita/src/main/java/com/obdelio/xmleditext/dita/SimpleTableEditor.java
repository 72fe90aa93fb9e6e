package com.obdelio.xmleditext.dita;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmleditapp.cmd.table.GenericTableEditor;
import com.obdelio.xmleditapp.cmd.table.GenericTableSpec;
import com.obdelio.xmleditapp.cmd.table.Role;

/**
  Support for editing simple tables.

  @see SimpleTableEditorFactory
  @see SimpleTableEdit
*/
public final class SimpleTableEditor
	extends GenericTableEditor
{
	public SimpleTableEditor(GenericTableSpec tableSpec)
	{
		super(tableSpec);
	}

	public boolean canInsertRow(boolean before, Element selected)
	{
		if (!super.canInsertRow(before, selected))
			return false;

		// Beyond the generic checks, a row may not be inserted on either side of a header row.
		return !isHeadRowSelected(selected);
	}

	public boolean canPasteRow(boolean before, Element selected, String pastable)
	{
		if (!super.canPasteRow(before, selected, pastable))
			return false;

		// The same header row rule applies to pasting rows.
		return !isHeadRowSelected(selected);
	}

	/**
	  Returns true if the role of the nearest row containing (or being)
	  the specified element is Role.HEADER.
	*/
	private boolean isHeadRowSelected(Element cell)
	{
		// The nearest ancestor having a row role decides, so any cell inside a header row counts.
		for (Element e = cell; e != null; e = e.getParentElement())
		{
			Role role = tableSpec.getRowRole(e);
			if (role != null)
				return role == Role.HEADER;
		}

		return false;
	}
}
