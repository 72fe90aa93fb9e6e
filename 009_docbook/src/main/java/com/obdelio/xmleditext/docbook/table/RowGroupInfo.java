/*
 * Builds a model of one CALS row group (THEAD, TFOOT or TBODY): the colspecs and spanspecs that
 * apply to it, and the grid position and span of each ENTRY or ENTRYTBL in it. The public compute
 * finds the row group and table group with findTableGroup. The private compute then collects
 * colspecs, collects spanspecs only when the row group has no colspecs of its own, and walks the
 * rows, with a SpanHelper supplying each cell's row and next free column. computeAll does this for
 * every row group of a table group and can report problems as semantic warnings. Colspec and
 * spanspec objects are pooled and reused across clear(); column numbers are stored zero-based and
 * shown one-based in messages.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xmleditapp.cmd.table.SpanHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**\
     * Information about ROW GROUP (THEAD, TFOOT or TBODY).
     * 
     */
    final class RowGroupInfo
    {
	public Element rowGroup;
	public Element tableGroup;
	public boolean rowGroupHasColSpecs;

	/**
	 * Pooled array: only the first colSpecCount entries are valid, and the slots after them hold
	 * preallocated objects for reuse.
	 */
	public ColSpecInfo colSpecList[];
	public int colSpecCount;

	/**
	 * Pooled like colSpecList; only the first spanSpecCount entries are valid.
	 */
	public SpanSpecInfo spanSpecList[];
	public int spanSpecCount;

	/**\
         * List of cells contained in row group.
         */
	public ArrayList<CellInfo> cells;

	/**
	 * Scratch pair for findTableGroup: [0] is the table group, [1] the row group.
	 */
	private Element[] groupPair;
	private SpanHelper spanHelper;
	/**
	 * Reused as the target for cells whose CellInfo is not kept, so walking a row group without
	 * collecting allocates nothing per cell.
	 */
	private CellInfo tmpInfo;
	/**
	 * Name set reused by emptyUniqueNames for duplicate-name checks within one pass. It is null
	 * until a pass first runs with a problems list.
	 */
	private HashSet<String> uniqueNames; // Transient.

	public RowGroupInfo()
	{
	    rowGroup = null;
	    tableGroup = null;
	    rowGroupHasColSpecs = false;

	    colSpecList = new ColSpecInfo[0];
	    colSpecCount = 0;

	    spanSpecList = new SpanSpecInfo[0];
	    spanSpecCount = 0;

	    cells = new ArrayList<>();

	    groupPair = new Element[2];

	    spanHelper = new SpanHelper();
	    tmpInfo = new CellInfo();

	    uniqueNames = null;
	}

	/**\
         * Clears and recomputes data for the ROW GROUP containing given cell.
         * Cell information is returned into 'info'. Returns false if no
         * enclosing ROW GROUP of a TGROUP or ENTRYTBL is found.
         */
	public boolean compute(Element rowGroupOrOneOfItsCells, CellInfo info)
	{
	    // info.element is set so the private compute can recognise this element as its stop cell.
	    // If the element is the row group itself, no cell matches, so every row is walked and info
	    // keeps only its cleared state.
	    info.clear();
	    info.element = rowGroupOrOneOfItsCells;
	    clear();

	    if (!findTableGroup(rowGroupOrOneOfItsCells, groupPair))
		return false;

	    tableGroup = groupPair[0];
	    rowGroup = groupPair[1];

	    // With null cells, each cell before the stop cell goes through tmpInfo only to advance
	    // spanHelper. With null problems, no diagnostics are produced.
	    compute(info, null, null);
	    return true;
	}

	/**\
         * Clears all the information collected by this object.
         */
	public void clear()
	{
	    rowGroup = null;
	    tableGroup = null;
	    rowGroupHasColSpecs = false;

	    for (int i = 0; i < colSpecCount; ++i)
		colSpecList[i].clear();
	    colSpecCount = 0;

	    for (int i = 0; i < spanSpecCount; ++i)
		spanSpecList[i].clear();
	    spanSpecCount = 0;

	    cells.clear();

	    groupPair[1] = groupPair[0] = null;
	    spanHelper.reset();
	    tmpInfo.clear();
	}

	/**
	 * Returns the {table group, row group} pair, or null when the element is not inside a row
	 * group of a TGROUP or ENTRYTBL.
	 */
	public static Element[] findTableGroup(Element rowGroupOrOneOfItsCells)
	{
	    Element[] group = new Element[2];

	    if (findTableGroup(rowGroupOrOneOfItsCells, group)) {
		return group;
	    }

	    return null;
	}

	/**\
         * Finds the enclosing ROW GROUP and its TGROUP (or ENTRYTBL).
         * On success, group[0] is the table group and group[1] the row group.
         */
	public static boolean findTableGroup(Element rowGroupOrOneOfItsCells, Element[] group)
	{
	    group[0] = null;
	    group[1] = null;

	    Element rowGroup = null;
	    {
		Element el = rowGroupOrOneOfItsCells; 

		// The search starts at the parent, so the element itself is never tested, and the nearest
		// TBODY, THEAD or TFOOT strictly above it is taken.
		for (Element parent = el.getParentElement();
		     parent != null;
		     el = parent, parent = el.getParentElement()) {

		    String localName = parent.getLocalName();

		    if (localName.equals("tbody")
			|| localName.equals("thead")
			|| localName.equals("tfoot")) {
			rowGroup = parent;
			break;
		    }
		}

		if (rowGroup == null)
		    return false;
	    }

	    // The row group found must be a direct child of a TGROUP or ENTRYTBL; otherwise the result
	    // is false and both slots stay null.
	    Element tableGroup = rowGroup.getParentElement();
	    if (tableGroup == null)
		return false;

	    {
		String localName = tableGroup.getLocalName();
		if (!("tgroup".equals(localName) || "entrytbl".equals(localName)))
		    return false;
	    }

	    group[0] = tableGroup;
	    group[1] = rowGroup;
	    return true;
	}

	/**\
         * Computes information for each ROW GROUP of given table group.
         */
	public static RowGroupInfo[] computeAll(Element tableGroup, List<DiagnosticImpl> problems)
	{
	    // A slot stays null when the table group has no such child. If the same kind of row group
	    // appears twice, the later one replaces the earlier.
	    RowGroupInfo[] groups = new RowGroupInfo[3];
	    // Groups are ordered like this:
	    // THEAD, TFOOT, TBODY.

	    for (Node node = tableGroup.getFirstChild();
		 node != null; node = node.getNextSibling()) {
		if (!(node instanceof Element))
		    continue;

		Element el = (Element) node;
		String localName = el.getLocalName();

		if ("thead".equals(localName)) {
		    RowGroupInfo group = new RowGroupInfo();
		    groups[0] = group;

		    group.tableGroup = tableGroup;
		    group.rowGroup = el;

		    // The fields are set directly rather than through findTableGroup. A null stop cell
		    // makes the walk cover every cell and store each one in group.cells.
		    group.compute(null, group.cells, problems);
		} else if ("tfoot".equals(localName)) {
		    RowGroupInfo group = new RowGroupInfo();
		    groups[1] = group;

		    group.tableGroup = tableGroup;
		    group.rowGroup = el;

		    group.compute(null, group.cells, problems);
		} else if ("tbody".equals(localName)) {
		    RowGroupInfo group = new RowGroupInfo();
		    groups[2] = group;

		    group.tableGroup = tableGroup;
		    group.rowGroup = el;

		    group.compute(null, group.cells, problems); 
		}
	    }

	    return groups;
	}

	/**\
         * Finds the COLSPEC having given column number.
         */
	public ColSpecInfo getColSpec(int number)
	{
	    for (int i = 0; i < colSpecCount; ++i) {
		// Compares the zero-based stored number and returns the first match; colspecs with equal
		// numbers cannot arise, since each number is above the previous one.
		if (colSpecList[i].number == number)
		    return colSpecList[i];
	    }

	    return null;
	}

	/**\
         * Finds the COLSPEC having given name.
         */
	public ColSpecInfo getColSpec(String name)
	{
	    for (int i = 0; i < colSpecCount; ++i) {
		// name must not be null; callers pass trimmed, non-empty strings.
		if (name.equals(colSpecList[i].name))
		    return colSpecList[i];
	    }

	    return null;
	}

	/**\
         * Finds the SPANSPEC having given name.
         */
	public SpanSpecInfo getSpanSpec(String name)
	{
	    for (int i = 0; i < spanSpecCount; ++i) {
		if (name.equals(spanSpecList[i].name))
		    return spanSpecList[i];
	    }

	    return null;
	}

	/**\
         * Finds CellInfo for given cell element.
         */
	public CellInfo getCell(Element cell)
	{
	    return findCell(cells, cell);
	}

	/**\
         * Finds CellInfo for given cell element in given list.
         */
	public static CellInfo findCell(ArrayList<CellInfo> cells, Element cell)
	{
	    // Matches by identity, not equals, so only the very element recorded in a CellInfo is
	    // found.
	    for (int i = 0, n = cells.size(); i < n; ++i) {
		CellInfo cellInfo = cells.get(i);
		if (cellInfo.element == cell)
		    return cellInfo;
	    }

	    return null;
	}

	/**\
         * Returns how many columns this ROW GROUP uses.
         */
	public int getColumnCount()
	{
	    int n = 0;

	    for (int i = 0, cellCount = cells.size(); i < cellCount; ++i) {
		CellInfo cellInfo = cells.get(i);

		// column + columnSpan is one past the last zero-based column covered. A cell at column 2
		// spanning 3 gives 5, which is a count of five columns. An empty row group gives 0.
		int lastColumn = cellInfo.column + cellInfo.columnSpan;
		if (lastColumn > n)
		    n = lastColumn;
	    }

	    return n;
	}

	/**\
         * Returns how many columns this TGROUP uses.
         */
	public static int getColumnCount(Element tableGroup, List<DiagnosticImpl> problems)
	{
	    // Recomputes every row group on each call and appends any problems found along the way.
	    RowGroupInfo[] rowGroups = RowGroupInfo.computeAll(tableGroup, problems);

	    int n = 0;

	    // RowGroupInfo[]'s ordering: THEAD, TFOOT, TBODY.
	    for (int i = 0; i < 3; ++i) {
		RowGroupInfo rowGroup = rowGroups[i];
		if (rowGroup != null) {
		    int k = rowGroup.getColumnCount();

		    if (k > n)
			n = k;
		}
	    }

	    return n;
	}

	/**\
         * Collects ROW GROUP information.
         *
         * @param stopCell if not null, look for cell information for THIS
         * cell ONLY and stop there. Cell information is returned into
         * 'stopCell'.
         * @param cells receives cell information for all the cells contained
         * in ROW GROUP; may be null.
         */
	private void compute(CellInfo stopCell, ArrayList<CellInfo> cells, List<DiagnosticImpl> problems)
	{
	    // Colspecs must be collected before spanspecs because addSpanSpec resolves namest and
	    // nameend through getColSpec.
	    boolean rowGroupIsTBODY = rowGroup.getLocalName().equals("tbody");

	    collectColSpecs(rowGroupIsTBODY, problems);
	    if (!rowGroupHasColSpecs) {
		// SPANSPECs are only used when the ROW GROUP has no COLSPECs
		// of its own.
		collectSpanSpecs(rowGroupIsTBODY, problems);
	    }

	    for (Node node = rowGroup.getFirstChild();
		 node != null; node = node.getNextSibling()) {
		if (!(node instanceof Element))
		    continue;
		Element row = (Element) node;
		if (!row.getLocalName().equals("row"))
		    continue;

		// addRow is called before the row's cells, so getNextRow() - 1 is the index of the current
		// row.
		spanHelper.addRow();

		for (Node node2 = row.getFirstChild();
		     node2 != null; node2 = node2.getNextSibling()) {
		    if (!(node2 instanceof Element))
			continue;
		    Element el2 = (Element) node2;

		    // The stop cell is matched before the element-name check, so it is described whatever
		    // its name. It is placed at the next free column but not registered with spanHelper,
		    // and the rest of the row group is skipped.
		    if (stopCell != null && el2 == stopCell.element) {
			getCellInfo(el2, spanHelper.getNextRow() - 1, 
				    spanHelper.getNextColumn(), stopCell, problems);
			return; // Early exit !!!
		    }

		    String localName = el2.getLocalName();
		    // Other row children are ignored and take up no column.
		    if (localName.equals("entry") || localName.equals("entrytbl")) {
			addCell(el2, spanHelper, cells, problems);
		    }
		}
	    }
	}

	private void collectColSpecs(boolean rowGroupIsTBODY, List<DiagnosticImpl> problems)
	{
	    // THEAD and TFOOT first try their own colspec children; TBODY never has any of its own.
	    if (!rowGroupIsTBODY)
		doCollectColSpecs(rowGroup, problems);

	    // Set before the fallback, so it is true only when colspecs come from the row group
	    // itself, and it then turns off spanspec collection.
	    rowGroupHasColSpecs = colSpecCount > 0;
	    if (rowGroupHasColSpecs)
		return;

	    // THEADs and TFOOTs valid colspecs: those inside ROWGROUP.
	    // TBODY's valid colspecs: those outside ROWGROUP.
	    doCollectColSpecs(tableGroup, rowGroupIsTBODY? problems : null);
	}

	private void doCollectColSpecs(Element tableGroup, List<DiagnosticImpl> problems)
	{
	    // Null when problems is null, so duplicate colname values are checked only while
	    // reporting.
	    HashSet<String> uniqueNames = emptyUniqueNames(problems);
	    int previousColumn = 0;

	    for (Node node = tableGroup.getFirstChild();
		 node != null; node = node.getNextSibling()) {
		if (!(node instanceof Element))
		    continue;
		Element el = (Element) node;

		String localName = el.getLocalName();
		if (localName.equals("colspec")) {
		    ColSpecInfo colSpec = addColSpec(el, previousColumn, problems);
		    // previousColumn becomes the zero-based number plus one, which addColSpec turns into
		    // the next one-based default. Colnum 3 is stored as 2, so the next colspec without
		    // colnum gets one-based 4, stored as 3.
		    previousColumn = colSpec.number + 1;

		    if (uniqueNames != null && colSpec.name != null 
			&& !uniqueNames.add(colSpec.name))
			reportError(el, 
				    Msg.msg("duplicateNameAttr", colSpec.name,
					    "colname"), problems);
		}
	    }
	}

	/**
	 * Clears and returns the shared set. A second call in the same collectColSpecs happens only
	 * when the first pass found no colspecs, so no names are lost.
	 */
	private HashSet<String> emptyUniqueNames(List<DiagnosticImpl> problems)
	{
	    if (problems == null)
		return null;

	    if (uniqueNames == null) {
		uniqueNames = new HashSet<>();
	    } else {
		uniqueNames.clear();
	    }

	    return uniqueNames;
	}

	/**
	 * Every problem is a SEMANTIC_WARNING; with a null list the report is dropped.
	 */
	private static void reportError(Element el, String msg, List<DiagnosticImpl> problems)
	{
	    if (problems != null) {
		problems.add(new DiagnosticImpl(el, msg, 
					Diagnostic.Severity.SEMANTIC_WARNING));
	    }
	}

	private ColSpecInfo addColSpec(Element colSpecEl, int previousColumn, List<DiagnosticImpl> problems)
	{
	    ColSpecInfo colSpec = allocColSpec();

	    colSpec.element = colSpecEl;

	    // The default one-based column is the one right after the previous colspec, giving 1 for
	    // the first colspec.
	    colSpec.number = 1 + previousColumn;
	    if (colSpecEl.hasAttribute(TableAttributeName.COLNUM)) {
		int n = colSpecEl.getIntAttribute(TableAttributeName.COLNUM, 
						  1 + previousColumn, Integer.MAX_VALUE, -1);
		// Any result below the default, including the -1 fallback given to getIntAttribute, is
		// reported and the default is kept, so numbers always increase.
		if (n >= 1 + previousColumn) {
		    colSpec.number = n;
		} else {
		    reportError(colSpecEl, 
				Msg.msg("invalidIntAttr", 
					colSpecEl.getAttribute(TableAttributeName.COLNUM),
					"colnum", 1 + previousColumn),
				problems);
		}
	    }
	    // Converts to the zero-based numbering used everywhere else in this class.
	    colSpec.number -= 1;

	    // A colname that is missing or only whitespace leaves the colspec unnamed, and
	    // getColSpec(String) cannot find it.
	    colSpec.name = colSpecEl.getAttribute(TableAttributeName.COLNAME);
	    if (colSpec.name != null) {
		colSpec.name = colSpec.name.trim();
		if (colSpec.name.length() == 0)
		    colSpec.name = null;
	    }
	    colSpec.align = colSpecEl.getAttribute(TableAttributeName.ALIGN);
	    colSpec.width = colSpecEl.getAttribute(TableAttributeName.COLWIDTH);
	    colSpec.rowSep = colSpecEl.getAttribute(TableAttributeName.ROWSEP);
	    colSpec.colSep = colSpecEl.getAttribute(TableAttributeName.COLSEP);

	    // The pooled slot is committed only here; a colspec is always added, even when its colnum
	    // was rejected.
	    ++colSpecCount;
	    return colSpec;
	}

	private ColSpecInfo allocColSpec()
	{
	    // Capacity goes 0, 10, 20, 40 and so on. Existing objects are kept and only new slots get
	    // fresh ones, so clear() can reuse them all.
	    if (colSpecCount == colSpecList.length) {
		int n = Math.max(10, 2*colSpecList.length);

		ColSpecInfo[] a = new ColSpecInfo[n]; 

		System.arraycopy(colSpecList, 0, a, 0, colSpecList.length);

		for (int i = colSpecList.length; i < n; ++i) {
		    a[i] = new ColSpecInfo(); 
		}

		colSpecList = a;
	    }

	    // Returns the slot without claiming it; the caller commits it by incrementing the count.
	    return colSpecList[colSpecCount];
	}

	/**\
         * Collects all SPANSPEC information (except stylesheet attributes).
         */
	private void collectSpanSpecs(boolean rowGroupIsTBODY, List<DiagnosticImpl> problems)
	{
	    // Problems are only reported while processing TBODY.
	    if (!rowGroupIsTBODY)
		problems = null;
	    // For THEAD and TFOOT, problems is null here, so the set is null too and neither
	    // duplicates nor invalid spanspecs are reported.
	    HashSet<String> uniqueNames = emptyUniqueNames(problems);

	    // SPANSPECs go all over THEAD, TFOOT and TBODY.
	    for (Node node = tableGroup.getFirstChild();
		 node != null; node = node.getNextSibling()) {
		if (!(node instanceof Element))
		    continue;
		Element el = (Element) node;

		String localName = el.getLocalName();
		if (localName.equals("spanspec")) {
		    // A null result means the spanspec was invalid; it is neither counted nor checked for
		    // a duplicate name.
		    SpanSpecInfo spanSpec = addSpanSpec(el, problems);

		    if (uniqueNames != null && spanSpec != null 
			&& !uniqueNames.add(spanSpec.name))
			reportError(el, 
				    Msg.msg("duplicateNameAttr", spanSpec.name,
					    "spanname"), problems);
		}
	    }
	}

	private SpanSpecInfo addSpanSpec(Element spanSpecEl, List<DiagnosticImpl> problems)
	{
	    // The slot is claimed only at the increment below. Each early return leaves it uncounted,
	    // so the next spanspec overwrites it.
	    SpanSpecInfo spanSpec = allocSpanSpec();

	    spanSpec.element = spanSpecEl;
	    spanSpec.name = spanSpecEl.getAttribute(TableAttributeName.SPANNAME);

	    if (spanSpec.name == null 
		|| (spanSpec.name = spanSpec.name.trim()).length() == 0) {
		reportError(spanSpecEl, 
			    Msg.msg("missingAttr", "spanname"),
			    problems);
		return null;
	    }

	    String s = spanSpecEl.getAttribute(TableAttributeName.NAMEST);

	    if (s == null || (s = s.trim()).length() == 0) {
		reportError(spanSpecEl, 
			    Msg.msg("missingAttr", "namest"),
			    problems);
		return null;
	    }

	    // Only colspecs already collected for this row group can be referenced.
	    spanSpec.startColSpec = getColSpec(s);

	    if (spanSpec.startColSpec == null) {
		reportError(spanSpecEl, 
			    Msg.msg("invalidRefAttr", "namest",
				    "colspec", s), 
			    problems);
		return null;
	    }

	    s = spanSpecEl.getAttribute(TableAttributeName.NAMEEND);
	    if (s == null || (s = s.trim()).length() == 0) {
		reportError(spanSpecEl, 
			    Msg.msg("missingAttr", "nameend"),
			    problems);
		return null;
	    }

	    spanSpec.endColSpec = getColSpec(s);
	    if (spanSpec.endColSpec == null) {
		reportError(spanSpecEl, 
			    Msg.msg("invalidRefAttr", "nameend",
				    "colspec", s), problems);
		return null;
	    }

	    // A span whose end column lies before its start column is rejected. For example,
	    // zero-based 2 to 0 is reported as 3 and 1. Equal columns give a one-column span.
	    if (spanSpec.endColSpec.number < spanSpec.startColSpec.number) {
		reportError(spanSpecEl, 
			    Msg.msg("invalidColumnSpan",
				    (1 + spanSpec.startColSpec.number), (1 + spanSpec.endColSpec.number)), 
			    problems);
		return null;
	    }

	    spanSpec.align = spanSpecEl.getAttribute(TableAttributeName.ALIGN);
	    spanSpec.rowSep = spanSpecEl.getAttribute(TableAttributeName.ROWSEP);
	    spanSpec.colSep = spanSpecEl.getAttribute(TableAttributeName.COLSEP);

	    ++spanSpecCount;
	    return spanSpec;
	}

	private SpanSpecInfo allocSpanSpec()
	{
	    if (spanSpecCount == spanSpecList.length) {
		int n = Math.max(10, 2*spanSpecList.length);

		SpanSpecInfo[] a = new SpanSpecInfo[n]; 

		System.arraycopy(spanSpecList, 0, a, 0, spanSpecList.length);

		for (int i = spanSpecList.length; i < n; ++i) {
		    a[i] = new SpanSpecInfo(); 
		}

		spanSpecList = a;
	    }

	    return spanSpecList[spanSpecCount];
	}

	/**\
         * Collects CellInfo information for given cell and register cell 
         * location with SpanHelper.
         */
	private void addCell(Element cellElement, SpanHelper spanHelper,
			     ArrayList<CellInfo> cells, List<DiagnosticImpl> problems)
	{
	    CellInfo cellInfo;
	    // When cells are not collected, tmpInfo is enough, because the result is needed only to
	    // advance spanHelper.
	    boolean collect = cells != null;
	    if (collect) {
		cellInfo = new CellInfo();
	    } else {
		cellInfo = tmpInfo;
	    }

	    getCellInfo(cellElement, 
			spanHelper.getNextRow() - 1, 
			spanHelper.getNextColumn(), 
			cellInfo, problems);

	    // Registers the cell at its resolved column, which may lie to the right of the expected
	    // one, with its row and column spans.
	    spanHelper.addCell(cellInfo.rowSpan, cellInfo.columnSpan, 
			       cellInfo.column);
	    if (collect)
		cells.add(cellInfo);
	}

	/**\
         * Collects CellInfo information for given cell. Does NOT register
         * cell location with SpanHelper.
         */
	private void getCellInfo(Element cellElement, int row, int column,
				 CellInfo cellInfo, List<DiagnosticImpl> problems)
	{
	    doGetCellInfo(cellElement, row, column, cellInfo, problems);

	    // ENTRYTBL ignores morerows.
	    if ("entrytbl".equals(cellElement.getLocalName())) {
		// A "nested cell" never spans more than one row.
		cellInfo.rowSpan = 1;
	    } else {
		int moreRows = getMoreRows(cellElement, problems);
		cellInfo.rowSpan = 1 + moreRows;
	    }

	    // For example, a cell at zero-based column 1 whose endColSpec is column 3 spans 3 columns.
	    // A missing endColSpec, from an error or from no colspec at that column, gives a span of
	    // 1.
	    if (cellInfo.endColSpec != null) {
		cellInfo.columnSpan = cellInfo.endColSpec.number - cellInfo.column + 1;
	    } else {
		cellInfo.columnSpan = 1;
	    }
	}

	private void doGetCellInfo(Element cellElement, int row, int column,
				   CellInfo cellInfo, List<DiagnosticImpl> problems)
	{
	    // The attributes are tried in order: spanname first, then namest with an optional nameend,
	    // then colname, and otherwise the cell's position alone.
	    cellInfo.element = cellElement;

	    cellInfo.row = row;
	    cellInfo.column = column;
	    cellInfo.expectedColumn = column;

	    cellInfo.startColSpec = null;
	    cellInfo.endColSpec = null;
	    cellInfo.spanSpec = null;

	    String spanName = cellElement.getAttribute(TableAttributeName.SPANNAME);
	    if (spanName != null && (spanName = spanName.trim()).length() > 0) {
		cellInfo.spanSpec = getSpanSpec(spanName);

		if (cellInfo.spanSpec == null) {
		    reportError(cellElement, 
				Msg.msg("invalidRefAttr", "spanname",
					"spanspec", spanName), problems);
		    return;
		}

		// A span cannot start left of the next free column. The spanspec is then dropped and the
		// cell keeps its position with no colspecs, because the return below skips the positional
		// lookup.
		if (cellInfo.spanSpec.startColSpec.number < column) {
		    reportError(cellElement, 
				Msg.msg("unusableStartColumn", "spanname",
					(1 + cellInfo.spanSpec.startColSpec.number),
					(1 + column)), problems);
		    cellInfo.spanSpec = null;
		} else {
		    cellInfo.startColSpec = cellInfo.spanSpec.startColSpec;
		    cellInfo.endColSpec = cellInfo.spanSpec.endColSpec;
		    cellInfo.column = cellInfo.startColSpec.number;
		}

		return;
	    }

	    String startName = cellElement.getAttribute(TableAttributeName.NAMEST);
	    if (startName != null && (startName = startName.trim()).length() > 0) {
		cellInfo.startColSpec = getColSpec(startName);

		if (cellInfo.startColSpec == null) {
		    reportError(cellElement, 
				Msg.msg("invalidRefAttr", "namest",
					"colspec", startName), problems);
		    return;
		}

		// nameend is optional; without it, the end is set equal to the start near the end of this
		// method, giving a one-column cell.
		String endName = cellElement.getAttribute(TableAttributeName.NAMEEND);
		if (endName != null && (endName = endName.trim()).length() > 0) {
		    cellInfo.endColSpec = getColSpec(endName);

		    if (cellInfo.endColSpec == null) {
			reportError(cellElement, 
				    Msg.msg("invalidRefAttr", "nameend",
					    "colspec", endName), 
				    problems);
			cellInfo.startColSpec = null;
			return;
		    }

		    if (cellInfo.endColSpec.number < cellInfo.startColSpec.number) {
			reportError(cellElement, 
				    Msg.msg("invalidColumnSpan",
					    (1 + cellInfo.startColSpec.number), (1 + cellInfo.endColSpec.number)), 
				    problems);
			cellInfo.endColSpec = null;
			cellInfo.startColSpec = null;
			return;
		    }
		}
	    } else {
		String name = cellElement.getAttribute(TableAttributeName.COLNAME);
		if (name != null && (name = name.trim()).length() > 0) {
		    cellInfo.startColSpec = getColSpec(name);

		    if (cellInfo.startColSpec == null) {
			reportError(cellElement, 
				    Msg.msg("invalidRefAttr", "colname",
					    "colspec", name), problems);
			return;
		    }
		}
	    }

	    if (cellInfo.startColSpec != null) {
		// For example, a namest at zero-based 1 when the next free column is 2 is reported as 2
		// against 3. The cell keeps its position and loses both colspecs.
		if (cellInfo.startColSpec.number < column) {
		    reportError(cellElement, 
				Msg.msg("unusableStartColumn", 
					cellElement.hasAttribute(TableAttributeName.NAMEST)
					? "namest" : "colname",
					(1 + cellInfo.startColSpec.number),
					(1 + column)),
				problems);
		    cellInfo.startColSpec = null;
		    cellInfo.endColSpec = null;
		    return;
		} else {
		    cellInfo.column = cellInfo.startColSpec.number;
		}
	    } else {
		// Most common case: no column name or column span.
		cellInfo.startColSpec = getColSpec(column);
	    }

	    // Without an explicit end, the cell ends where it starts, so getCellInfo computes a span
	    // of 1.
	    if (cellInfo.endColSpec == null) {
		cellInfo.endColSpec = cellInfo.startColSpec;
	    }
	}

	private int getMoreRows(Element cellElement, List<DiagnosticImpl> problems)
	{
	    // A missing morerows means the cell occupies only its own row.
	    if (!cellElement.hasAttribute(TableAttributeName.MOREROWS)) {
		return 0;
	    }

	    final int minValue = 0;
	    int n = cellElement.getIntAttribute(TableAttributeName.MOREROWS,
						minValue, Integer.MAX_VALUE, -1);
	    // An unusable value, including the -1 fallback, is reported and treated as 0.
	    if (n < 0) {
		reportError(cellElement, 
			    Msg.msg("invalidIntAttr", 
				    cellElement.getAttribute(TableAttributeName.MOREROWS),
				    "morerows", minValue), problems);
		n = minValue;
	    }

	    return n;
	}
    }
