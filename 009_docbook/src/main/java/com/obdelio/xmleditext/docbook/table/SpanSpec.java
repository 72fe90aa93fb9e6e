/*
 * Holds one CALS spanspec as a table component under a parent: the span's name, the names of its
 * first and last columns, and their indexes, all set by the constructor and read through getters.
 * It performs no lookup or check, so it never verifies that the names and indexes agree.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmleditapp.cmd.table.TableComponent;

/**\
     * Corresponds to a SPANSPEC (of a CALS table).
     *
     */
    class SpanSpec extends TableComponent
    {
	protected String spanName;
	protected String startName;
	protected String lastName;
	protected int startIndex;
	protected int lastIndex;

	public SpanSpec(TableComponent parent, Element spanSpecElement,
			String spanName, String startName, String lastName,
			int startIndex, int lastIndex)
	{
	    super(parent, spanSpecElement);

	    this.spanName = spanName;
	    this.startName = startName;
	    this.lastName = lastName;
	    this.startIndex = startIndex;
	    this.lastIndex = lastIndex;
	}

	public String getName()
	{
	    return spanName;
	}

	public String getStartName()
	{
	    return startName;
	}

	public String getLastName()
	{
	    return lastName;
	}

	public int getStartIndex()
	{
	    return startIndex;
	}

	public int getLastIndex()
	{
	    return lastIndex;
	}
    }
