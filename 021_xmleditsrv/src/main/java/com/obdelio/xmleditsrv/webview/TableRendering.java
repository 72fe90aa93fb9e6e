/*
 * Renders a table element's children as HTML: a header element that holds leading nav children,
 * followed by an inner table whose columns get a generated colgroup. eraseElement walks the child
 * views through a state machine that opens and closes header, table and tbody, and wraps stray
 * children in tbody, tr and td wrappers. It writes into a temporary buffer and records the end
 * offset of the table opening tag. insertColgroup then gathers the rows between the first and last
 * table children and places their cells in a grid of GridItem slots, honouring row spans, column
 * spans and start columns. From that grid it derives per-column widths, inserts the colgroup at
 * the recorded offset, adds a fixed-layout style to the table tag, and inserts empty td fillers
 * before cells that skip columns.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.util.Log;
import com.obdelio.util.StringList;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.view.NodeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rendering of a table: an optional <code>header</code> child group
    followed by an HTML <code>table</code> having a generated
    <code>colgroup</code>.
*/
final class TableRendering extends HTMLRendering
{
    // ----------------------------------------------------------------------
    // Inner classes
    // ----------------------------------------------------------------------

    // CellItem and GridItem are used to compute the widths of the
    // columns of the generated <table>:
    //
    // + Rows and cells are laid out in a grid
    //   (GridItem[nr. of rows][nr. of columns]). Because of column
    //   spans, row spans and start columns, some grid items are mere
    //   placeholders.
    //
    // + The width of each column is then derived from the fixed,
    //   percent and proportional widths specified by its cells.

    private static final class CellItem
    {
	/**
	 * The cell's view; placeCells reads its model to get the UID used when it must insert a filler
	 * td.
	 */
	public final WebView webView;
	public int rowSpan = 1;
	public int columnSpan = 1;
	/**
	 * -1 means no start column; placeCells compares it to the current column, so any value at or
	 * below that column leaves the cell where it falls.
	 */
	public int startColumn = -1;

	public int widthSpec1 = -1; // > 0 means specified
	public boolean widthSpec1IsPercent = false;
	/**
	 * Proportional width: a value above 0 is a weight, and 0 marks a minimum-width column, but
	 * only when widthSpec1 is not positive (see computeColumnWidths).
	 */
	public int widthSpec2 = -1;

	// Column where the cell has been placed in the grid.
	public int column = -1;

	/**
	 * A view that is not a WebCell keeps the defaults, so it acts as a one-column, one-row cell
	 * with no width.
	 */
	public CellItem(WebView webView)
	{
	    this.webView = webView;

	    if (webView instanceof WebCell) {
		WebCell webCell = (WebCell) webView;

		rowSpan = webCell.getRowSpan();
		columnSpan = webCell.getColumnSpan();
		startColumn = webCell.getStartColumn();

		widthSpec1 = webCell.getWidthSpec1();
		widthSpec1IsPercent = webCell.isWidthSpec1Percent();
		widthSpec2 = webCell.getWidthSpec2();
	    }
	}
    }

    /**
     * One slot per row and column of the grid; its widths are this column's share of the owning
     * cell's width, filled in by computeColumnWidths.
     */
    private static final class GridItem
    {
	// -1 means no width.
	public int propWidth = -1;
	public int percentWidth = -1;
	public int fixedWidth = -1; // in pixels

	// null for placeholder items.
	public CellItem cell;

	public GridItem()
	{
	    this(null);
	}

	public GridItem(CellItem cell)
	{
 	    this.cell = cell;
	}
    }

    // ----------------------------------------------------------------------
    // Instance fields
    // ----------------------------------------------------------------------

    boolean resizableColumns = false;
    /**
     * When not null, becomes the quoted class attribute of the generated table tag.
     */
    String innerTableStyleName = null;

    private static final String THEAD = "tbody[header]";

    // ----------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------

    public TableRendering()
    {
    }

    // ----------------------------------------------------------------------
    // Overrides HTMLRendering
    // ----------------------------------------------------------------------

    @Override
    protected void eraseElement
	(NodeView parentView, Element parentElement,
	 int viewID, boolean childrenVisible,
	 StringBuilder buffer, List<String> removeClasses)
    {
	// With no children at all, nothing is appended, not even the header or table.
	Node child = parentElement.getFirstChild();
	if (child == null) {
	    return;
	}

	// -----

	if (! childrenVisible) {
	    // Hidden children yield only an empty slot, and their existing renderings are discarded
	    // instead of building a table.
	    buffer.append("<slot></slot>");

	    discardChildRenderings
		(parentElement, viewID, removeClasses);
	    return;
	}

	// -----

	// Render into a temporary buffer because insertColgroup()
	// inserts at offsets relative to the start of this buffer.
	StringBuilder target = buffer;
	buffer = new StringBuilder();

	// State 0: initial
	// State 1: opened a <header>.
	// State 2: closed the <header>, no <table> yet.
	// State 3: saw a <tbody[header]>.
	// State 4: inside a <tbody> containing <tr>'s.
	// State 5: saw a <tbody>.
	// State 6: ended <table> and skipping the remaining children.
	int state = 0;
	// Set when the current child opened wrapper tags, so they are closed right after its rendering
	// and then reset.
	String rowWrapperTag = null;

	// Offset in the temporary buffer just past the '>' of the table opening tag; insertColgroup
	// inserts there and rewrites the character before it.
	int tableOpeningTagEndIndex = -1;
	// First and last children rendered while in states 3 to 5, which bound the rows scanned for
	// column widths. A child that moves the state to 6, and any child after it, is not recorded.
	Node firstChildWebView = null;
	Node lastChildWebView = null;
	// Written as the data-cg attribute of every group tag and of the table tag.
	String parentUID = getNodeUID(parentElement);

	while (child != null) {
	    NodeView childView = (NodeView)
		child.getDocumentListenerData(viewID);

	    // Children without a view for this viewID are skipped entirely, both for state changes and
	    // for rendering.
	    if (childView != null) {
		String childViewTag =
		    ((WebView) childView).getViewTag();

		switch (state) {
		case 0: // initial

		    // In state 0, a child with any other tag changes nothing and is rendered before the
		    // header. A tbody[header] child gets an empty header and sits directly inside the
		    // table with no tbody around it.
		    if ("nav".equals(childViewTag)) {
			state = 1;

			startChildGroupTag("header", parentUID, buffer);
		    } else if ("tbody[header]".equals(childViewTag)) {
			state = 3;

			startChildGroupTag("header", parentUID, buffer);
			buffer.append("</header>");

			tableOpeningTagEndIndex = startTableTag
			    (parentView, parentElement, parentUID,
			     viewID, buffer, removeClasses);
		    } else if ("tr".equals(childViewTag) ||
			       "td".equals(childViewTag)) {
			state = 4;

			startChildGroupTag("header", parentUID, buffer);
			buffer.append("</header>");

			tableOpeningTagEndIndex = startTableTag
			    (parentView, parentElement, parentUID,
			     viewID, buffer, removeClasses);

			startChildGroupTag("tbody", parentUID, buffer);

			if (! "tr".equals(childViewTag)) {
			    rowWrapperTag =
				startRowsWrapperTag(childView, childViewTag,
						    "tr", parentUID, buffer);
			}
		    } else if ("tbody".equals(childViewTag)) {
			state = 5;

			startChildGroupTag("header", parentUID, buffer);
			buffer.append("</header>");

			tableOpeningTagEndIndex = startTableTag
			    (parentView, parentElement, parentUID,
			     viewID, buffer, removeClasses);

			startChildGroupTag("tbody", parentUID, buffer);
			buffer.append("</tbody>");
		    }
		    break;

		// A non-nav child stays inside the header only if a later nav comes before any table
		// content. Otherwise the header closes and the child is handled as in state 2.
		case 1: // opened a <header>
		    if (!"nav".equals(childViewTag)) {
			if (wrapInColumn(childViewTag, child, viewID)) {
			    // Keep state 1.
			} else {
			    state = 2;

			    buffer.append("</header>");

			    if ("tbody[header]".equals(childViewTag)) {
				state = 3;

				tableOpeningTagEndIndex = startTableTag
				    (parentView, parentElement, parentUID,
				     viewID, buffer, removeClasses);

			    } else if ("tr".equals(childViewTag) ||
				       "td".equals(childViewTag)) {
				state = 4;

				tableOpeningTagEndIndex = startTableTag
				    (parentView, parentElement, parentUID,
				     viewID, buffer, removeClasses);

				startChildGroupTag
				    ("tbody", parentUID, buffer);

				if (! "tr".equals(childViewTag)) {
				    rowWrapperTag =
					startRowsWrapperTag(childView, childViewTag,
							    "tr", parentUID, buffer);
				}

			    } else if ("tbody".equals(childViewTag)) {
				state = 5;

				tableOpeningTagEndIndex = startTableTag
				    (parentView, parentElement, parentUID,
				     viewID, buffer, removeClasses);

				startChildGroupTag
				    ("tbody", parentUID, buffer);
				buffer.append("</tbody>");
			    }
			}
		    }
		    break;

		// Children with other tags keep state 2 and are rendered between the header and the table.
		case 2: // closed the <header>, no <table> yet
		    if ("tbody[header]".equals(childViewTag)) {
			state = 3;

			tableOpeningTagEndIndex = startTableTag
			    (parentView, parentElement, parentUID,
			     viewID, buffer, removeClasses);

		    } else if ("tr".equals(childViewTag) ||
			       "td".equals(childViewTag)) {
			state = 4;

			tableOpeningTagEndIndex = startTableTag
			    (parentView, parentElement, parentUID,
			     viewID, buffer, removeClasses);

			startChildGroupTag("tbody", parentUID, buffer);

			if (! "tr".equals(childViewTag)) {
			    rowWrapperTag =
				startRowsWrapperTag(childView, childViewTag,
						    "tr", parentUID, buffer);
			}
		    } else if ("tbody".equals(childViewTag)) {
			state = 5;

			tableOpeningTagEndIndex = startTableTag
			    (parentView, parentElement, parentUID,
			     viewID, buffer, removeClasses);

			startChildGroupTag("tbody", parentUID, buffer);
			buffer.append("</tbody>");
		    }
		    break;

		// After header row groups, a child that a later tr or td follows is wrapped in tr and td
		// inside a new tbody. A child that only a later row group follows is wrapped in tbody, tr
		// and td. Any other tag closes the table, leaving an empty tbody.
		case 3: // after a <tbody[header]>
		    if ("tbody[header]".equals(childViewTag)) {
			// That's ok, keep existing state.
		    } else if ("tr".equals(childViewTag) ||
			       "td".equals(childViewTag)) {
			state = 4;

			startChildGroupTag("tbody", parentUID, buffer);

			if (! "tr".equals(childViewTag)) {
			    rowWrapperTag =
				startRowsWrapperTag(childView, childViewTag,
						    "tr", parentUID, buffer);
			}

		    } else if (wrapInRow(childViewTag, child, viewID)) {
			state = 4;

			startChildGroupTag("tbody", parentUID, buffer);

			if (! "tr".equals(childViewTag)) {
			    rowWrapperTag =
				startRowsWrapperTag(childView, childViewTag,
						    "tr", parentUID, buffer);
			}

		    } else if ("tbody".equals(childViewTag)) {
			state = 5;

			startChildGroupTag("tbody", parentUID, buffer);
			buffer.append("</tbody>");
		    } else if (wrapInRowGroup(childViewTag, child, viewID)) {
			state = 5;

			startChildGroupTag("tbody", parentUID, buffer);
			buffer.append("</tbody>");

			if (! "tbody".equals(childViewTag)) {
			    rowWrapperTag =
				startRowsWrapperTag(childView, childViewTag,
						    "tbody", parentUID, buffer);
			}

		    } else {
			// Anything else ends the table.
			startChildGroupTag("tbody", parentUID, buffer);

			buffer.append("</tbody>");
			buffer.append("</table>");

			state = 6;
		    }
		    break;

		// A td, or a child that a later tr or td follows, gets its own tr (and td) wrapper while
		// the current tbody stays open. A row-group tag closes the tbody and moves to state 5.
		case 4: // inside a <tbody> containing <tr>'s
		    if ("tr".equals(childViewTag)) {
			// That's ok, keep existing state.
		    } else if ("td".equals(childViewTag) ||
			       wrapInRow(childViewTag, child, viewID)) {
			// Keep state 4!
			rowWrapperTag =
			    startRowsWrapperTag(childView, childViewTag,
						"tr", parentUID, buffer);
		    } else if ("tbody".equals(childViewTag) ||
			       "tbody[header]".equals(childViewTag) ||
			       wrapInRowGroup(childViewTag, child, viewID)) {
			state = 5;

			buffer.append("</tbody>");

			if (! "tbody".equals(childViewTag)) {
			    rowWrapperTag =
				startRowsWrapperTag(childView, childViewTag,
						    "tbody", parentUID, buffer);				
			}

		    } else {
			// Anything else ends the table.
			buffer.append("</tbody>");
			buffer.append("</table>");

			state = 6;
		    }
		    break;

		// Here every tr, td, header row group or row-group-wrapped child is wrapped under its own
		// tbody: a tr gets only tbody, a td gets tbody and tr, and other tags get tbody, tr and
		// td. A tbody[header] instead loses its header role and gets no wrapper.
		case 5: // <tbody>
		    if ("tbody".equals(childViewTag)) {
			// That's ok, keep existing state.
		    } else if ("tr".equals(childViewTag) ||
			       "td".equals(childViewTag) ||
			       "tbody[header]".equals(childViewTag) ||
			       wrapInRowGroup(childViewTag, child, viewID)) {
			// Keep state 5!
			rowWrapperTag =
			    startRowsWrapperTag(childView, childViewTag,
						"tbody", parentUID, buffer);
		    } else {
			// Anything else ends the table.
			buffer.append("</table>");

			state = 6;
		    }
		    break;
		} // end switch (state)

		// Rendered in every state, so in state 6 later children follow the closing table tag with
		// no wrapping.
		eraseRendering(childView, child, viewID,
			       childrenVisible, buffer, removeClasses);

		// Wrappers are closed only after the child's own rendering, so the child ends up inside
		// them.
		if (rowWrapperTag != null) {
		    endRowsWrapperTag(childViewTag, rowWrapperTag, buffer);
		    rowWrapperTag = null;
		}

		switch (state) {
		case 3:
		case 4:
		case 5:
		    if (firstChildWebView == null) {
			firstChildWebView = child;
		    }

		    lastChildWebView = child;
		    break;
		}

	    } // end if (childView != null)

	    child = child.getNextSibling();
	} // end while

	// Fall-through closes whatever is still open. For example, a table whose children all lack
	// views ends in state 0 and yields an empty header and a table holding one empty tbody, so a
	// table tag, and thus a valid insertion offset, always exists here.
	switch (state) {
	case 0: // initial
	    startChildGroupTag("header", parentUID, buffer);
	    // Fall thru
	case 1: // <header> still open at end of parentElement.
	    buffer.append("</header>");
	    // Fall thru
	case 2: // no <table> yet at end of parentElement.
	    tableOpeningTagEndIndex = startTableTag
		(parentView, parentElement, parentUID,
		 viewID, buffer, removeClasses);
	    // Fall thru
	case 3: // no <tbody> yet at end of parentElement.
	    startChildGroupTag("tbody", parentUID, buffer);
	    // Fall thru
	case 4: // <tbody> still open at end of parentElement.
	    buffer.append("</tbody>");
	    // Fall thru
	case 5: // <table> still open at end of parentElement.
	    buffer.append("</table>");
	    break;
	default:
	    break;
	}

	// Must run before the copy below, because its offsets are relative to the temporary buffer.
	// With no table children, no rows are collected, the column count is 0, and an empty colgroup
	// is inserted.
	insertColgroup(firstChildWebView, lastChildWebView, viewID,
		       tableOpeningTagEndIndex, buffer);

	// The finished markup is appended to the caller's buffer only after all insertions are done.
	target.append(buffer);
    }

    /**
     * Opens a group tag tied to the table by data-cg; callers close it themselves, sometimes right
     * away to leave an empty group.
     */
    private static void startChildGroupTag
	(String htmlTag, String parentTableUID, StringBuilder buffer)
    {
	buffer.append('<');
	buffer.append(htmlTag);
	buffer.append(" data-cg=\"");
	buffer.append(parentTableUID);
	buffer.append("\">");
    }

    /**
     * Returns the buffer length right after the closing '>', which eraseElement keeps as the
     * colgroup insertion offset.
     */
    private int startTableTag
	(NodeView tableView, Element tableElement,
	 String tableUID, int viewID,
	 StringBuilder buffer, List<String> removeClasses)
    {
	buffer.append("<table data-cg=\"");
	buffer.append(tableUID);
	buffer.append('"');

	if (innerTableStyleName != null) {
	    buffer.append(" class=");
	    XMLText.quoteXML(innerTableStyleName, buffer);
	}

	if (! resizableColumns) {
	    // Written only when resizing is off; when it is on, the attribute is omitted.
	    buffer.append(" data-resizable-columns=\"false\"");
	}

	buffer.append('>');

	return buffer.length();
    }

    /**
     * Opens just enough wrappers for the child to become valid content of wrapperTag. Under
     * "tbody", a tr gets tbody, a td gets tbody and tr, and other tags get tbody, tr and td. Under
     * "tr", a td gets tr and other tags get tr and td. The returned tag, null for a tbody[header],
     * tells the caller whether and how to close.
     */
    private static String startRowsWrapperTag
	(NodeView rowView, String viewTag,
	 String wrapperTag,
	 String tableUID, StringBuilder buffer)
    {
	if ("tbody".equals(wrapperTag)) {
	    if ("tbody[header]".equals(viewTag)) {
		((WebRowGroup) rowView).setHeaderRole(false);
		wrapperTag = null;
	    } else {
		startChildWrapperTag("tbody", tableUID, buffer);

		if (! "tr".equals(viewTag)) {
		    startChildWrapperTag("tr", tableUID, buffer);

		    if (! "td".equals(viewTag)) {
			startChildWrapperTag("td", tableUID, buffer);
		    }
		}
	    }
	} else { // "tr".equals(wrapperTag)
	    startChildWrapperTag("tr", tableUID, buffer);

	    if (! "td".equals(viewTag)) {
		startChildWrapperTag("td", tableUID, buffer);
	    }
	}

	return wrapperTag;
    }

    /**
     * Mirrors startRowsWrapperTag in reverse order and relies on the same viewTag to close the
     * same depth.
     */
    private static void endRowsWrapperTag
	(String viewTag, String wrapperTag, StringBuilder buffer)
    {
	if ("tbody".equals(wrapperTag)) {
	    if (! "tr".equals(viewTag)) {
		if (! "td".equals(viewTag)) {
		    endChildWrapperTag("td", buffer);
		}

		endChildWrapperTag("tr", buffer);
	    }

	    endChildWrapperTag("tbody", buffer);
	} else { // "tr".equals(wrapperTag)
	    if (! "td".equals(viewTag)) {
		endChildWrapperTag("td", buffer);
	    }

	    endChildWrapperTag("tr", buffer);
	}
    }

    /**
     * True only for a non-table tag whose next sibling with a view among nav, tbody[header], tr,
     * td and tbody is a nav. Siblings with other tags are passed over in that search.
     */
    private static boolean wrapInColumn
	(String viewTag, Node webView, int viewID)
    {
	return (! ("tr".equals(viewTag) || "td".equals(viewTag)))
	    && (! ("tbody".equals(viewTag) || "tbody[header]".equals(viewTag)))

	    && "nav".equals
		(followedBy(webView, viewID, "nav",
			    "tbody[header]", "tr", "td", "tbody"));
    }

    /**
     * Row groups never qualify. Any other tag, tr and td included, qualifies if the next sibling
     * with a table tag is a tr or td.
     */
    private static boolean wrapInRow
	(String viewTag, Node webView, int viewID)
    {
	if ("tbody".equals(viewTag) || "tbody[header]".equals(viewTag)) {
	    return false;
	}

	String nextViewTag = followedBy
	    (webView, viewID, "tr", "td", "tbody", "tbody[header]");
	return "tr".equals(nextViewTag) || "td".equals(nextViewTag);
    }

    /**
     * Weaker than wrapInRow: any later table tag qualifies, so callers test it after wrapInRow.
     */
    private static boolean wrapInRowGroup
	(String viewTag, Node webView, int viewID)
    {
	String nextViewTag = followedBy
	    (webView, viewID, "tr", "td", "tbody", "tbody[header]");
	return (nextViewTag != null);
    }

    /**
     * Starts at the next sibling and skips siblings with no view or a tag outside the list.
     * Returns the first matching tag, or null when none follows.
     */
    private static String followedBy
	(Node webView, int viewID, String... followingViewTags)
    {
	webView = webView.getNextSibling();

	while (webView != null) {
	    NodeView view = (NodeView)
		webView.getDocumentListenerData(viewID);

	    if (view != null) {
		String viewTag = ((WebView) view).getViewTag();
		if (StringList.contains(followingViewTags, viewTag)) {
		    return viewTag;
		}
	    }

	    webView = webView.getNextSibling();
	}

	return null;
    }

    // ----------------------------------------------------------------------
    // <table>'s <colgroup>
    // ----------------------------------------------------------------------

    private static void insertColgroup
	(Node firstChildWebView, Node lastChildWebView,
	 int viewID, int insertAt, StringBuilder buffer)
    {
	// Rows come only from the table children between firstChildWebView and lastChildWebView,
	// inclusive.
	List<CellItem[]> rows = new ArrayList<CellItem[]>();
	collectRows(firstChildWebView, lastChildWebView, viewID,
		    new ArrayList<CellItem>(), rows);

	CellItem[][] cellsInRows = new CellItem[rows.size()][];
	rows.toArray(cellsInRows);

	rows = null;

	Map<String,Integer> uidColspans = null;

	// An upper bound used only to size the grid; placeCells returns the real width, which replaces
	// it.
	int nrOfColumns = estimateColumnCount(cellsInRows);
 	// Maps the UID of each cell whose start column skips columns to the number of columns skipped.
 	uidColspans = new HashMap<String,Integer>();

	GridItem[][] grid = new GridItem[cellsInRows.length][nrOfColumns];
	nrOfColumns =
	    placeCells(cellsInRows, uidColspans, grid);

	int[] fixedWidths = new int[nrOfColumns]; // in pixels
	int[] percentWidths = new int[nrOfColumns];
	int[] propWidths = new int[nrOfColumns];
	computeColumnWidths(cellsInRows, grid,
			    fixedWidths, percentWidths, propWidths);

	// -----

	boolean percentOfTable = true;

	StringBuilder colgroupBuffer = new StringBuilder("<colgroup>");

	// Only when every column has a fixed pixel width are pixel cols used, and the table is not
	// stretched to 100%.
	if ((countColumnWidths(fixedWidths) == nrOfColumns)) {

	    percentOfTable = false;

	    for (int column = 0; column < nrOfColumns; ++column) {
		appendCol(Integer.toString(fixedWidths[column]) + "px",
			  null, colgroupBuffer);
	    }

	} else {
	    // Half an equal share; with 4 columns it is 12.5 percent.
	    final double MIN_PERCENT_WIDTH = 0.5 * (100.0/nrOfColumns);

	    // Try to come up with percentages.
	    double remainingWidth = 100;
	    int nrOfProportionalColumns = 0;
	    int denominator = 0;

	    // Each column's reserved share comes off the remaining 100 percent. For 3 columns with
	    // 40%, 100px and no width, the reserve is 16.67, so 100 - 40 - 16.67 = 43.33 is left for
	    // the third column, now weighted 1.
	    for (int column = 0; column < nrOfColumns; ++column) {
		if (percentWidths[column] > 0) {
		    remainingWidth -= percentWidths[column];

		    // A percent width takes precedence over a
		    // proportional width.
		    propWidths[column] = -1;
		} else if (propWidths[column] >= 0) {
		    // A zero proportional width reserves the minimum share and later yields only a 1em
		    // min-width. It is not counted as a proportional column.
		    if (propWidths[column] == 0) { // 0 is a special value!
			remainingWidth -= MIN_PERCENT_WIDTH;

			// Ignore any fixed width.
			fixedWidths[column] = -1;
		    } else { // > 0
			// Keep the proportional width.
		    }
		} else if (fixedWidths[column] > 0) {
		    // In a mixed table a fixed column reserves the minimum share but still renders its
		    // pixel width.
		    remainingWidth -= MIN_PERCENT_WIDTH;

		} else { // no width at all
		    propWidths[column] = 1; // treat as proportional width 1
		}

		if (propWidths[column] > 0) {
		    nrOfProportionalColumns += 1;
		    denominator += propWidths[column];
		}
	    }

	    // + If too little width remains, proportional columns get
	    //   no width.
	    //
	    // + Otherwise, divide the remaining width among such columns.

	    if (remainingWidth < nrOfProportionalColumns *MIN_PERCENT_WIDTH) {
		// For example, percents of 60 and 30 plus one unsized column out of 3 leave 10, below
		// 16.67, so the unsized column gets no width style at all.
		remainingWidth = 0;
	    }

	    for (int column = 0; column < nrOfColumns; ++column) {
		String width = null;
		String minWidth = null;

		// A percent column keeps any fixed width as its min-width.
		if (percentWidths[column] > 0) {
		    width = Integer.toString(percentWidths[column]) + "%";

		    if (fixedWidths[column] > 0) {
			minWidth = Integer.toString(fixedWidths[column]) + "px";
		    }
		} else if (propWidths[column] > 0) { // divide up remaining width
		    if (remainingWidth > 0) {

			// Rounded per column, so the rendered percents need not add up to exactly 100; in the
			// 3-column example, 1 * 43.33 / 1 gives 43%.
			int percentWidth = (int) Math.rint
			    (propWidths[column] * remainingWidth / denominator);
			width = Integer.toString(percentWidth) + "%";
		    }

		    if (fixedWidths[column] > 0) {
			minWidth = Integer.toString(fixedWidths[column]) + "px";
		    }
		} else if (propWidths[column] == 0) { // 0 is a special value!
		    minWidth = "1em";
		} else if (fixedWidths[column] > 0) {
		    width = Integer.toString(fixedWidths[column]) + "px";
		}

		appendCol(width, minWidth, colgroupBuffer);
	    }
	}

	colgroupBuffer.append("</colgroup>");
	// The colgroup goes right after the table opening tag, at the offset recorded by
	// startTableTag.
	buffer.insert(insertAt, colgroupBuffer);

	// The character before insertAt is the table tag's '>'. It is replaced after the colgroup
	// insertion, which sits at or after insertAt, so insertAt-1 still points at it.
	buffer.deleteCharAt(insertAt-1);
	buffer.insert(insertAt-1, " style=\"table-layout: fixed;"
		      + (percentOfTable ? " width: 100%;" : "") + "\">");

	// Each search runs over the current buffer, so earlier filler insertions do not spoil later
	// lookups. A cell with a start column of 3 placed after column 1 gets a filler of <td
	// colspan="2"></td> just before its tag.
	if (uidColspans.size() > 0) {
	    for (Map.Entry<String,Integer> entry : uidColspans.entrySet()) {
		String cellUID = entry.getKey();
		int columnSpan = entry.getValue();

		int cellIndex = buffer.indexOf(" data-we=\"" + cellUID + "\"");
		if (cellIndex >= 0) {
		    // Move to previous '<'.
		    cellIndex = lastIndexOfTD(buffer, cellIndex);
		}

		if (cellIndex < 0) {
		    // Fallback when no data-we attribute with this UID lies inside a td tag: look for the
		    // id attribute instead.
		    cellIndex = buffer.indexOf(" id=\"" + cellUID + "\"");
		    if (cellIndex >= 0) {
			// Move to previous '<'.
			cellIndex = lastIndexOfTD(buffer, cellIndex);
		    }
		}

		// A cell that cannot be found is logged and skipped, and the remaining cells are still
		// processed.
		if (cellIndex < 0) {
		    Log.getLog("webview").error
			("TableRendering: did not find '<td' having"
			 + " UID=" + cellUID);
		    continue;
		}

		// Empty cell filling the columns skipped before this cell.
		String emptyTd = "<td";

		if (columnSpan > 1) {
		    emptyTd += " colspan=\"" + Integer.toString(columnSpan) + "\"";
		}

		emptyTd += "></td>";

		buffer.insert(cellIndex, emptyTd);
	    }
	}
    }

    // Returns the index of the "<td" which starts the tag containing
    // cellIndex, or -1 if this tag is not a td.
    private static int lastIndexOfTD(StringBuilder buffer, int cellIndex)
    {
	// Takes the nearest '<' at or before cellIndex. The length check keeps substring within bounds
	// when the '<' sits near the end.
	int ltIndex = buffer.lastIndexOf("<", cellIndex);
	if (ltIndex >= 0 && ltIndex+3 <= buffer.length()) {
	    String tagName = buffer.substring(ltIndex, ltIndex+3);
	    if ("<td".equals(tagName)) {
		return ltIndex;
	    }
	}

	return -1;
    }

    private static void collectRows
	(Node firstChildWebView, Node lastChildWebView,
	 int viewID, List<CellItem> cellBuffer,
	 List<CellItem[]> accumulator)
    {
	// Walks the siblings from first to last inclusive, so children outside the table span are
	// ignored.
	Node child = firstChildWebView;
	while (child != null) {
	    collectRows(child, viewID, cellBuffer, accumulator);

	    if (child == lastChildWebView) {
		break;
	    }

	    child = child.getNextSibling();
	}
    }

    private static void collectRows
	(Element parentElement,
	 int viewID, List<CellItem> cellBuffer,
	 List<CellItem[]> accumulator)
    {
	Node child = parentElement.getFirstChild();
	while (child != null) {
	    collectRows(child, viewID, cellBuffer, accumulator);
	    child = child.getNextSibling();
	}
    }

    /**
     * Row groups are flattened: their rows join the table's single row list. A tr becomes one row
     * of its viewed children, and any other view becomes a one-cell row.
     */
    private static void collectRows
	(Node child,
	 int viewID, List<CellItem> cellBuffer,
	 List<CellItem[]> accumulator)
    {
	NodeView childView = (NodeView)
	    child.getDocumentListenerData(viewID);
	if (childView == null) {
	   return;
	}

	String childViewTag = ((WebView) childView).getViewTag();

	if ("tbody".equals(childViewTag) || "tbody[header]".equals(childViewTag)) {
	    collectRows(((Element) child), viewID, cellBuffer, accumulator); 
	} else if ("tr".equals(childViewTag)) {
	    // The shared list is cleared per row and copied into a new array, so rows do not share
	    // storage.
	    cellBuffer.clear();
	    collectCells(((Element) child), viewID, cellBuffer);
	    CellItem[] cellItems = new CellItem[cellBuffer.size()];
	    cellBuffer.toArray(cellItems);
	    accumulator.add(cellItems);
	} else {
	    // Any other view forms a row containing a single cell.
	    CellItem cellItem = new CellItem
		((WebView) childView);
	    CellItem[] cellItems = new CellItem[] {
		cellItem
	    };
	    accumulator.add(cellItems);
	}
    }

    private static void collectCells
	(Element rowElement, int viewID, List<CellItem> cellItems)
    {
	// Every viewed child becomes a cell, even a non-WebCell one, which then counts as a single
	// column.
	Node child = rowElement.getFirstChild();
	while (child != null) {
	    NodeView childView = (NodeView)
		child.getDocumentListenerData(viewID);

	    if (childView != null) {
		CellItem cellItem = new CellItem
		    ((WebView) childView);

		cellItems.add(cellItem);
	    }

	    child = child.getNextSibling();
	}
    }

    /**
     * Takes the widest row, counting spans and jumps to start columns, then adds the column spans
     * of every row-spanning cell as slack for cells pushed right. Rows [A spanning 2 rows, B] and
     * [C, D] estimate 2 + 1 = 3, which matches the placed width of 3.
     */
    private static int estimateColumnCount(CellItem[][] cellsInRows)
    {
	int nrOfColumns = 0;
	int rowSpanColumnsCount = 0;

	for (CellItem[] cellsInRow : cellsInRows) {
	    int columnCount = 0;

	    for (CellItem cellItem : cellsInRow) {
		if (cellItem.startColumn > columnCount) {
		    // The cell skips some columns.
		    columnCount = cellItem.startColumn;
		}

		columnCount += cellItem.columnSpan;

		if (cellItem.rowSpan > 1) {
		    rowSpanColumnsCount += cellItem.columnSpan;
		}
	    }

	    if (columnCount > nrOfColumns) {
		nrOfColumns = columnCount;
	    }
	}

	nrOfColumns += rowSpanColumnsCount;

	return nrOfColumns;
    }

    private static int placeCells
	(CellItem[][] cellsInRows,
	 Map<String,Integer> uidColspans,
	 GridItem[][] grid)
    {
	int gridWidth = 0;

	for (int row = 0, nrOfRows = cellsInRows.length;
	     row < nrOfRows; ++row) {

	    CellItem[] cellsInRow = cellsInRows[row];
	    GridItem[] gridLine = grid[row];
	    int column = 0;

	    for (CellItem cellItem : cellsInRow) {
		// Skips slots already taken by placeholders from row spans in earlier rows.
		while (gridLine[column] != null) {
		    ++column;
		}

		// Marks as placeholders the columnSpan slots starting at the cell's column in each
		// following spanned row, so the loop above skips them when placing cells of those rows.
		// Spans past the last row are clipped by toRow.
		if (cellItem.rowSpan > 1) {
		    int toRow = Math.min(cellsInRows.length, row+cellItem.rowSpan);

		    for (int i = row+1; i < toRow; ++i) {
			GridItem[] grid2 = grid[i];

			for (int j = 0; j < cellItem.columnSpan; ++j) {
			    // max(column, startColumn) is the slot the cell lands in when its start column
			    // lies ahead, because the skip below moves it there.
			    grid2[Math.max(column, cellItem.startColumn)+j] = new GridItem();
			}
		    }
		}

		// A start column at or behind the current column is ignored, so the cell stays where it
		// falls.
		if (column < cellItem.startColumn) {
		    uidColspans.put(getNodeUID(((NodeView) cellItem.webView).getModel()),
				    cellItem.startColumn - column);

		    while (column < cellItem.startColumn) {
			gridLine[column++] = new GridItem();
		    }
		}

		// Records the column the cell landed in.
		cellItem.column = column;
		gridLine[column++] = new GridItem(cellItem);

		for (int k = 1; k < cellItem.columnSpan; ++k) {
		    gridLine[column++] = new GridItem();
		}
	    }

	    if (column > gridWidth) {
		gridWidth = column;
	    }
	}

	// Pads short rows with placeholders up to the widest row, so computeColumnWidths finds no null
	// slot.
	for (int row = 0, nrOfRows = cellsInRows.length;
	     row < nrOfRows; ++row) {

	    GridItem[] gridLine = grid[row];

	    for (int column = 0; column < gridWidth; ++column) {
		if (gridLine[column] == null) {
		    gridLine[column] = new GridItem();
		}
	    }
	}

	return gridWidth;
    }

    private static void computeColumnWidths
	(CellItem[][] cellsInRows, 
	 GridItem[][] grid,
	 int[] fixedWidths, int[] percentWidths, int[] propWidths)
    {
	// Each column takes the largest fixed, percent and proportional width among its slots. Columns
	// run left to right, so spanned slots are filled from their cell before their own column is
	// scanned.
	for (int column = 0, width = fixedWidths.length; column < width; ++column) {
	    int fixedWidth = -1; // in pixels
	    int percentWidth = -1;
	    int propWidth = -1;

	    for (int row = 0, height = cellsInRows.length; row < height; ++row) {
		GridItem gridItem = grid[row][column];

		if (gridItem.cell != null) {
		    CellItem cellItem = gridItem.cell;

		    if (cellItem.widthSpec1 > 0) {
			if (cellItem.widthSpec1IsPercent) {
			    // A cell's width is split evenly across its span, at least 1. A 50 percent cell
			    // spanning 2 columns gives each column 25, and 5px over 2 gives each 2.
			    gridItem.percentWidth =
				Math.max(1, cellItem.widthSpec1/cellItem.columnSpan);
			} else {
			    gridItem.fixedWidth =
			        Math.max(1, cellItem.widthSpec1/cellItem.columnSpan);
 			}
		    } else {
			gridItem.percentWidth = -1;
			gridItem.fixedWidth = -1;
		    }

		    if (cellItem.widthSpec2 > 0) {
			gridItem.propWidth =
			    Math.max(1, cellItem.widthSpec2/cellItem.columnSpan);
		    } else if (cellItem.widthSpec2 == 0 && cellItem.widthSpec1 <= 0) {
			gridItem.propWidth = 0; // 0 is a special value!
		    } else {
			gridItem.propWidth = -1;
		    }

		    // Spanned columns get the same widths.
		    for (int k = 1; k<cellItem.columnSpan; ++k) {
			GridItem spannedItem = grid[row][column+k];

			spannedItem.fixedWidth = gridItem.fixedWidth;
			spannedItem.percentWidth = gridItem.percentWidth;
			spannedItem.propWidth = gridItem.propWidth;
		    }
		}

		// Placeholders keep -1 unless filled from a spanning cell, so empty slots never raise the
		// column's maximum.
		if (gridItem.fixedWidth > fixedWidth) {
		    fixedWidth = gridItem.fixedWidth;
		}

		if (gridItem.percentWidth > percentWidth) {
		    percentWidth = gridItem.percentWidth;
		}

		if (gridItem.propWidth > propWidth) {
		    propWidth = gridItem.propWidth;
		}
	    }

	    fixedWidths[column] = fixedWidth;
	    percentWidths[column] = percentWidth;
	    propWidths[column] = propWidth;
	}
    }

    /**
     * Counts positive widths; insertColgroup compares the count with the column count to detect an
     * all-fixed table.
     */
    private static int countColumnWidths(int[] widths)
    {
	int nrOfWidths = 0;

	for (int width : widths) {
	    if (width > 0) {
		++nrOfWidths;
	    }
	}

	return nrOfWidths;
    }

    private static void appendCol
	(String width, String minWidth, StringBuilder buffer)
    {
	buffer.append("<col");

	// With neither width given, a bare col tag is written.
	if (width != null || minWidth != null) {
	    buffer.append(" style=\"");

	    if (width != null) {
		buffer.append("width: ");
		buffer.append(width);
		buffer.append(';');
	    }

	    if (minWidth != null) {
		buffer.append("min-width: ");
		buffer.append(minWidth);
		buffer.append(';');
	    }

	    buffer.append('"');
	}
	buffer.append(" />");
    }
}
