/*
 * Adds intrinsic styling to the cells of simple tables. Cells in the key column can get bold text
 * and a header background, and every cell can get a percentage width taken from the table's
 * relcolwidth attribute. findStyleSpec fills only the first slot of the given array and returns 1
 * when it styled the cell. The constructor tells the view factory that each table-body element
 * name depends on its relcolwidth and keycol attributes.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleSpecsBase;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmleditapp.cmd.table.GenericTableSpec;

import java.awt.Color;
import java.util.StringTokenizer;

/** A StyleSpecs class supporting DITA's simpletable element. */
public class SimpleCellStyleSpecs
	extends StyleSpecsBase
{
	private static final Name RELCOLWIDTH = Name.get("relcolwidth");

	private static final Name KEYCOL = Name.get("keycol");

	private GenericTableSpec tableSpec;
	private StyleValue boldValue;
	private StyleValue headerBackgroundValue;
	/**
	 * A single percentage value reused for every cell; its number is overwritten on each styled
	 * cell.
	 */
	private StyleValue widthValue;

	public SimpleCellStyleSpecs(GenericTableSpec tableSpec,
		boolean bold, Color headerBackground, ViewFactoryBase viewFactory)
	{
		this.widthValue = StyleValue.createPercentage(1.0);
		this.tableSpec = tableSpec;

		if (bold)
			this.boldValue = StyleValue.createIdentifier(StyleValue.Keyword.BOLD);
		if (headerBackground != null)
			this.headerBackgroundValue = StyleValue.createColor(headerBackground);

		Name[] tableBodyNames = tableSpec.getTableBodyNames();
		for (Name name : tableBodyNames)
		{
			String tableBody = name.localPart;

			viewFactory.addDependency(Namespace.NONE, tableBody,
				Namespace.NONE, RELCOLWIDTH.localPart);
			viewFactory.addDependency(Namespace.NONE, tableBody,
				Namespace.NONE, KEYCOL.localPart);
		}
	}

	public int findStyleSpec(Element element, StyleSpec[] styleSpecArray)
	{
		if (tableSpec.isCell(element))
		{
			return addCellStyle(element, styleSpecArray[0]) ? 1 : 0;
		}
		else
		{
			return 0;
		}
	}

	private boolean addCellStyle(Element cell, StyleSpec result)
	{
		Element table = findTable(cell);
		if (table == null)
			return false;

		int[] relcolwidth = parseRelcolwidth(table);
		// keycol is accepted in the range 1 to Integer.MAX_VALUE, with -1 passed as the fallback.
		int keycol = table.getIntAttribute(KEYCOL, 1, Integer.MAX_VALUE, -1);

		// With neither attribute usable there is nothing to add, so findStyleSpec returns 0.
		if (relcolwidth == null && keycol <= 0)
			return false;

		Element row = cell.getParentElement();
		// column is 0-based among the row's child elements, while keycol is 1-based, hence the 1 +
		// column test below.
		int column = row.indexOfChildElement(cell);

		if (keycol > 0 && 1 + column == keycol)
		{
			if (boldValue != null)
				result.fontWeight = boldValue;
			if (headerBackgroundValue != null)
				result.backgroundColor = headerBackgroundValue;
		}

		if (relcolwidth != null)
		{
			widthValue.number = relcolwidth[column];
			result.width = widthValue;
		}

		return true;
	}

	/**
	 * Walks up from the cell to the nearest table-body ancestor, or to the element itself; returns
	 * null when there is none.
	 */
	private Element findTable(Element element0)
	{
		Element element = element0;
		while (element != null)
		{
			if (tableSpec.isTableBody(element))
				break;

			element = element.getParentElement();
		}

		return element;
	}

	/**
	 * Parses tokens such as "2*" or "2", dropping a trailing star, and keeps at most as many
	 * widths as the table has columns. A zero, negative or non-numeric token discards the whole
	 * attribute, and so does an empty value. The widths are then scaled so they add up to about 95
	 * percent.
	 */
	private int[] parseRelcolwidth(Element table)
	{
		String value = table.getAttribute(RELCOLWIDTH);
		if (value == null)
			return null;

		int nColumns = countColumns(table);
		if (nColumns <= 0)
			return null;

		int[] relcolwidth = new int[nColumns];
		// Despite its name, this holds the smallest width seen so far; Integer.MAX_VALUE means
		// that no valid token was read.
		int maxRelcolwidth = Integer.MAX_VALUE;
		int maxColumns = 0;

		StringTokenizer st = new StringTokenizer(value);
		while (st.hasMoreTokens())
		{
			int num;
			String tok = st.nextToken();

			if (tok.endsWith("*"))
				tok = tok.substring(0, tok.length() - 1);
			try
			{
				num = Integer.parseInt(tok);
			}
			catch (NumberFormatException ex)
			{
				num = -1;
			}

			if (num <= 0)
			{
				maxRelcolwidth = Integer.MAX_VALUE;
				break;
			}

			// Tokens beyond the widest row's cell count are ignored.
			if (maxColumns == nColumns)
				break;

			relcolwidth[maxColumns++] = num;
			if (num < maxRelcolwidth)
				maxRelcolwidth = num;
		}

		if (maxRelcolwidth == Integer.MAX_VALUE)
			return null;

		// Columns without a specified width get the smallest specified one.
		for (int i = maxColumns; i < nColumns; ++i)
			relcolwidth[i] = maxRelcolwidth;

		// Make sum as close to 95% as possible.

		int sum0 = 0;
		// Example: with "1* 2*" and three columns the widths are [1, 2, 1] and sum0 is 4; columns
		// 1 and 2 become 95*2/4 = 47 and 95*1/4 = 23.
		for (int i = 0; i < nColumns; ++i)
			sum0 += relcolwidth[i];

		int sum = 0;
		for (int i = 1; i < nColumns; ++i)
		{
			relcolwidth[i] = relcolwidth[i] * 95 / sum0;
			if (relcolwidth[i] <= 0)
				relcolwidth[i] = 1;

			sum += relcolwidth[i];
		}

		// Column 0 takes the rounding remainder, 95 - 70 = 25 in the example above. The clamps to
		// 1 can push the total above 95 when there are many narrow columns.
		relcolwidth[0] = 95 - sum;
		if (relcolwidth[0] <= 0)
			relcolwidth[0] = 1;

		return relcolwidth;
	}

	/**
	 * Returns the cell count of the widest row among the table's direct row children, or 0 when
	 * there are none, which makes parseRelcolwidth give up.
	 */
	private int countColumns(Element table)
	{
		int count = 0;

		for (Node child = table.getFirstChild(); child != null;
		     child = child.getNextSibling())
		{
			if (child instanceof Element)
			{
				Element row = (Element) child;
				if (!tableSpec.isRow(row))
					continue;

				int nCells = 0;
				for (Node gchild = row.getFirstChild(); gchild != null;
				     gchild = gchild.getNextSibling())
				{
					if (gchild instanceof Element)
					{
						if (tableSpec.isCell((Element) gchild))
							++nCells;
					}
				}

				if (nCells > count)
					count = nCells;
			}
		}

		return count;
	}
}
