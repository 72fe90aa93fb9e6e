/*
 * Renders a form control as a Swing list inside a scroll pane, used to edit an attribute value by
 * picking one item or several. setParameters fills the item array and the rows, selection-mode and
 * separator settings from key/value style parameters. createList and configureScroller then size
 * the list and its scroll bars from those settings, both for the shared template and for each
 * interactive component. setValue pushes an attribute value into the selection while the scroll
 * pane's settingValue client property is TRUE, so the listener added in doCreateComponent does not
 * commit it back; user selections go the other way through getValue and commit.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ListRenderer extends ValueEditorRenderer
{
    // Generic stuff /////////////////////////////////////////////////////////

    public ListRenderer()
    {
        super("list");
    }

    // XMLEditParameters properties //////////////////////////////////////////

    public ListItem[] items = new ListItem[0];
    /**
     * Rows to show; zero or less lets getVisibleRowCount pick a count from the number of items.
     */
    public int rows = -1;
    public boolean multiple = false;
    /**
     * Zero means multiple values are split as XML whitespace lists and joined with a space;
     * otherwise this character both splits and joins them.
     */
    public char separator = 0;

    public void setParameters(StyleValue[] values, Style style, 
			      StyledViewFactory svf,
			      Element host, Name attrName)
    {
	super.setParameters(values, style, svf, host, attrName);

	// Items come from the same parameter array; a null result becomes an empty array, so later
	// loops and the JList never see null.
	items = FormUtil.parametersToItems(values, style, svf, host, attrName);
	if (items == null)
	    items = new ListItem[0];

	// Parameters are read as key/value pairs and an odd trailing value is dropped: 5 values give n
	// = 4 and the pairs (0,1) and (2,3).
	int n = (values.length/2)*2;

	for (int i = 0; i < n; i += 2) {
	    StyleValue key = values[i];
	    // Scanning stops at the first key that is not an identifier, so any pairs after it are
	    // ignored.
	    if (key.type != StyleValue.Type.IDENTIFIER)
		break;

	    StyleValue value = values[i+1];

	    String keyname = key.string;
	    if ("rows".equals(keyname)) {
		rows = value.intValue(host, -1);
	    } else if ("selection".equals(keyname)) {
		String mode = value.stringValue(host);
		// Any selection value other than "multiple" gives single selection.
		multiple = "multiple".equals(mode);
	    } else if ("separator".equals(keyname)) {
		String sep = value.stringValue(host);
		// Only the first character of the separator string is kept; a null or empty string keeps
		// the previous separator.
		if (sep != null && sep.length() > 0)
		    separator = sep.charAt(0);
	    }
	}
    }

    // equals() and hashCode() ///////////////////////////////////////////////

    public int hashCode()
    {
	// Mixes in the same fields that sameListRenderer compares, so equal renderers get equal hash
	// codes.
	int result = super.hashCode();

	for (int i = 0; i < items.length; ++i)
	    result ^= items[i].hashCode();

	result ^= rows;
	result ^= (multiple ? 1 : 0);
	result ^= separator;

	return result;
    }

    public boolean equals(Object other)
    {
	if (other == null || !(other instanceof ListRenderer))
	    return false;

	return sameListRenderer((ListRenderer) other);
    }

    protected boolean sameListRenderer(ListRenderer other)
    {
	if (!sameValueEditorRenderer(other))
	    return false;

	if (rows != other.rows ||
	    multiple != other.multiple ||
	    separator != other.separator)
	    return false;

	if (items.length != other.items.length)
	    return false;
	// Items must match position by position, not just as a set.
	for (int i = 0; i < items.length; ++i) {
	    if (!items[i].equals(other.items[i]))
		return false;
	}

	return true;
    }

    // Template //////////////////////////////////////////////////////////////

    private JList<ListItem> template = null;
    private JScrollPane templateScroller = null;

    public Component getTemplate()
    {
	// Built once and then reused, so the template reflects the items and settings present at the
	// first call.
	if (template == null) {
	    template = createList();
	    templateScroller = DialogUtil.createScrollPane(template);
	    configureScroller(templateScroller, template);
	}

	return templateScroller;
    }

    private JList<ListItem> createList()
    {
	JList<ListItem> list = new JList<ListItem>(items);
	list.setSelectionMode(multiple ? 
			      ListSelectionModel.MULTIPLE_INTERVAL_SELECTION :
			      ListSelectionModel.SINGLE_SELECTION);

	// The prototype width is the longest item label plus one, at least 6 and at most MAX_COLUMNS
	// characters: items "red" and "green" give 5+1 = 6 x's, and a 70-char item gives 71, capped to
	// 60.
	int maxWidth = 5; 
	for (int i = 0; i < items.length; ++i) {
	    int w = items[i].toString().length();
	    if (w > maxWidth)
		maxWidth = w;
	}
	maxWidth += 1;

	if (maxWidth > MAX_COLUMNS)
	    maxWidth = MAX_COLUMNS;

	StringBuilder sb = new StringBuilder();
	for (; maxWidth > 0; --maxWidth)
	    sb.append('x');
	// With a prototype cell, JList sizes every cell from this string of x's instead of measuring
	// each item.
	list.setPrototypeCellValue(new ListItem(sb.toString()));

	list.setVisibleRowCount(getVisibleRowCount());

	return list;
    }

    private int getVisibleRowCount()
    {
	// Does not take (component.dimension < items-need-dimension) into
	// account.

	int rowCount = rows;
	// Automatic count, worked through: no items give 3, 4 items give 4, and 25 items give 10.
	if (rows <= 0) {
	    if (items.length == 0)
		rowCount = 3;
	    else if (items.length > 10)
		rowCount = 10;
	    else
		rowCount = items.length;
	}

	return rowCount;
    }

    private void configureScroller(JScrollPane scroller, JList<ListItem> list)
    {
	// Reads back the width chosen in createList, so the list's prototype cell value must already
	// be set.
	int maxWidth = list.getPrototypeCellValue().toString().length();
	// The horizontal bar appears only when the width was capped at MAX_COLUMNS, that
	// is, when the longest item has at least 59 chars.
	if (maxWidth < MAX_COLUMNS) {
	    scroller.setHorizontalScrollBarPolicy(
		      ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	} else {
	    scroller.setHorizontalScrollBarPolicy(
		      ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
	    // Scroll bars are taken out of the focus cycle, so keyboard focus goes to the list itself.
	    scroller.getHorizontalScrollBar().setFocusable(false);
	}

	// The vertical bar shows whenever the items outnumber the visible rows: rows 2 with 5 items
	// gives ALWAYS.
	if (items.length <= list.getVisibleRowCount()) {
	    scroller.setVerticalScrollBarPolicy(
		      ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
	} else {
	    scroller.setVerticalScrollBarPolicy(
		      ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
	    scroller.getVerticalScrollBar().setFocusable(false);
	}
    }

    // Interactive ///////////////////////////////////////////////////////////

    protected Component doCreateComponent(ValueEditorVP p)
    {
	final ValueEditorVP vp = p;

	// Simply set commitNeeded and call commit() on every selection
	// change.

	final JList<ListItem> list = createList();
	final JScrollPane scroller = DialogUtil.createScrollPane(list);
	configureScroller(scroller, list);
	list.addListSelectionListener(new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
		    // Selections made by setValue are ignored here, because setValue sets this property to
		    // TRUE around its changes.
		    if (Boolean.TRUE.equals(
			scroller.getClientProperty("settingValue")))
			return;
		    // Waits until an adjustment such as a drag ends, so only the final selection is
		    // committed.
		    if (e.getValueIsAdjusting())
			return;

		    // In single mode an emptied selection is not committed, so clearing the list never
		    // writes a null value.
		    if (!multiple && list.getSelectedValue() == null)
			return;

		    setCommitNeeded(vp, scroller, true);
		    commit(vp, scroller, true);
		}
	    });

	// Sets the flag the listener checks before any setValue call.
	scroller.putClientProperty("settingValue", Boolean.FALSE);

	return scroller;
    }

    protected boolean setValue(ValueEditorVP vp, Component component, 
			       String value)
    {
	JScrollPane scroller = (JScrollPane) component;
	@SuppressWarnings("unchecked")
	JList<ListItem> list = (JList<ListItem>) scroller.getViewport().getView();

	boolean valueFound = false;

	// With no items nothing changes and the method returns false.
	if (items.length > 0) {
	    // Prevent spurious calls to valueChanged.
	    scroller.putClientProperty("settingValue", Boolean.TRUE);

	    // A null value clears the selection and reports not found.
	    if (value == null) {
		list.clearSelection();
		list.ensureIndexIsVisible(0);
	    } else if (!multiple) {
		int index = -1;
		for (int i = 0; i < items.length; ++i) {
		    if (value.equals(items[i].value)) {
			index = i;
			valueFound = true;
			break;
		    }
		}
		// An unmatched value clears the selection and scrolls back to the top.
		if (index < 0) {
		    list.clearSelection();
		    list.ensureIndexIsVisible(0);
		} else {
		    list.setSelectedIndex(index);
		    list.ensureIndexIsVisible(index);
		}
	    } else {
		String[] values;
		// Tokens are split the same way getValue joins them.
		if (separator == 0)
		    values = XMLText.splitList(value);
		else
		    values = StringUtil.split(value, separator);

		int[] indices = new int[values.length];
		int nindices = 0;

		for (int i = 0; i < values.length; ++i) {
		    String v = values[i];
		    // Each token selects the first item with that value; an index already taken is not
		    // added again.
		    for (int j = 0; j < items.length; ++j) {
			if (v.equals(items[j].value)) {
			    boolean newindex = true;
			    for (int k = 0; k < nindices; ++k) {
				if (indices[k] == j) {
				    newindex = false;
				    break;
				}
			    }
			    if (newindex)
				indices[nindices++] = j;

			    break;
			}
		    }
		}

		list.clearSelection();

		// Found only if every token matched a distinct item: "a b" with both present is found, but
		// "a x" or a repeated "a a" is not, and then nothing is selected. When found, indices is
		// full, so no stray zero slots reach setSelectedIndices. Zero tokens count as found, with
		// an empty selection.
		valueFound = nindices == values.length;
		if (valueFound && nindices > 0) {
		    list.setSelectedIndices(indices);
		    list.ensureIndexIsVisible(indices[nindices-1]);
		} else {
		    list.ensureIndexIsVisible(0);
		}
	    }

	    // Reset so that later user selections commit again.
	    scroller.putClientProperty("settingValue", Boolean.FALSE);
	}

	return valueFound;
    }

    protected String getValue(ValueEditorVP vp, Component component)
    {
	JScrollPane scroller = (JScrollPane) component;
	@SuppressWarnings("unchecked")
	JList<ListItem> list = (JList<ListItem>) scroller.getViewport().getView();

	// Joins the selected item values in list order; an empty selection gives an empty string, not
	// null.
	if (multiple) {
	    java.util.List<ListItem> selection = list.getSelectedValuesList();
	    int nitems = selection.size();
	    char separator = (this.separator == 0) ? ' ' : this.separator;

	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < nitems; ++i) {
		ListItem item = selection.get(i);
		if (i > 0)
		    sb.append(separator);
		sb.append(item.value);
	    }

	    return sb.toString();
	} else {
	    ListItem item = list.getSelectedValue();
	    // Single mode returns null when nothing is selected.
	    return item == null ? null : item.value;
	}
    }

    protected void showError(ValueEditorVP vp, Component component)
    {
	JScrollPane scroller = (JScrollPane) component;
	@SuppressWarnings("unchecked")
	JList<ListItem> list = (JList<ListItem>) scroller.getViewport().getView();

	// Beeps, moves focus to the list, then reapplies the component's configuration through
	// configure.
	list.getToolkit().beep();
	list.requestFocus();
	configure(vp, component);
    }

    protected void setFont(ValueEditorVP vp, Component component, Font font)
    {
	getList(component).setFont(font);
    }

    protected void setForeground(ValueEditorVP vp, Component component, 
				 Color color)
    {
	JList<ListItem> list = getList(component);

	// A null colour restores the list's stock foreground rather than leaving it unset.
	if (color == null)
	    color = getStockColor(list, true);
	list.setForeground(color);
    }

    protected void setBackground(ValueEditorVP vp, Component component, 
				 Color color)
    {
	JList<ListItem> list = getList(component);

	if (color == null)
	    color = getStockColor(list, false);
	list.setBackground(color);
    }

    /**
     * Relies on each component here being a scroll pane whose viewport view is a JList from
     * createList.
     */
    private static final JList<ListItem> getList(Component component)
    {
	@SuppressWarnings("unchecked")
	JList<ListItem> list = 
	    (JList<ListItem>) ((JScrollPane) component).getViewport().getView();
	return list;
    }

    public int getFirstBaseLine(ComponentImageBox box)
    {
	// The baseline uses the same row count the list is sized to; the last argument picks the first
	// (false) or last (true) baseline.
	return FormUtil.getBaseLine((ValueEditorVP) box, 
				    getVisibleRowCount(), false);
    }

    public int getLastBaseLine(ComponentImageBox box)
    {
	return FormUtil.getBaseLine((ValueEditorVP) box, 
				    getVisibleRowCount(), true);
    }

    /**
     * Maximum prototype width in characters; configureScroller also tests against it.
     */
    private final static int MAX_COLUMNS =  60;
}
