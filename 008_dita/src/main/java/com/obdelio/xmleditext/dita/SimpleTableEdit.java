package com.obdelio.xmleditext.dita;

import com.obdelio.xmleditapp.cmd.table.GenericTableEdit;
import com.obdelio.xmleditapp.cmd.table.GenericTableSpec;
import com.obdelio.xmleditapp.cmd.table.TableEditorFactory;

/**
  Implement table editing for simple tables a la HTML.
*/
public final class SimpleTableEdit
	extends GenericTableEdit
{
	/**
	 * Makes the generic table commands use SimpleTableEditor's header row rules.
	 */
	protected TableEditorFactory createTableEditorFactory(GenericTableSpec tableSpec)
	{
		return new SimpleTableEditorFactory(tableSpec);
	}
}
