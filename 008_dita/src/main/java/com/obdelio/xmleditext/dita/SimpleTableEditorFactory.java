/*
 * Builds a GenericTableEditorFactory backed by a new SimpleTableEditor for the given spec, and
 * also stores that spec in the inherited tableSpec field.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.xmleditapp.cmd.table.GenericTableEditorFactory;
import com.obdelio.xmleditapp.cmd.table.GenericTableSpec;

/**
  Factory for creating SimpleTableEditors.

  @see SimpleTableEditor
  @see SimpleTableEdit
*/
public final class SimpleTableEditorFactory
	extends GenericTableEditorFactory
{
	public SimpleTableEditorFactory(GenericTableSpec tableSpec)
	{
		super(new SimpleTableEditor(tableSpec));

		super.tableSpec = tableSpec;
	}
}
