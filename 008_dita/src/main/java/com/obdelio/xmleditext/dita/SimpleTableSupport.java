package com.obdelio.xmleditext.dita;

import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.table.GenericTableSpec;

import java.awt.Color;

/**
  Extension implementing support for DITA's simpletable element.

  The arguments passed to this class are:
  <ul>
  <li>the property name of the table specification
  <li>optionally followed by the word "bold"
  <li>optionally followed by a header background color.
  </ul>

  @see SimpleTableEditorFactory
  @see SimpleTableEdit
*/
public class SimpleTableSupport
{
	public SimpleTableSupport(String[] args, ViewFactoryBase viewFactory)
	{
		DocumentView docView = viewFactory.getDocumentView();
		CommandEnv env = docView.getCommandEnv();

		String[] err = new String[1];

		GenericTableSpec tableSpec = null;
		boolean bold = false;
		Color headerBackground = null;

		switch (args.length)
		{
		// Cases fall through, so three arguments read the color, then "bold", then the spec. Any
		// other argument count leaves tableSpec null and reports an error.
		case 3:
			headerBackground = StyleValue.parseColor(args[2]);
		case 2:
			// Any second word other than "bold" leaves bold off.
			bold = args[1].equals("bold");
		case 1:
			tableSpec = GenericTableSpec.parse(args[0], err, env);
			break;
		}

		if (tableSpec == null)
		{
			// Used when parse failed without giving a message, or when no argument was passed.
			if (err[0] == null)
			{
				err[0] = "@extension com.obdelio.xmleditext.dita.SimpleTableSupport"
					+ " must be passed a property name";
			}

			env.reportError("Cannot properly style simpletables: " + err[0]);
		}
		else
		{
			viewFactory.addIntrinsicStyleSpecs(new SimpleCellStyleSpecs(
					tableSpec, bold, headerBackground, viewFactory), true);
		}
	}
}
