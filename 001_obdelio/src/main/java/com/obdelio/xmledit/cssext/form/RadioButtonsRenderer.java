/*
 * Shows a string value as a panel of toggle buttons, one per item: radio buttons sharing a
 * ButtonGroup in single mode, check boxes in multiple mode. setParameters fills the items and the
 * layout and selection options, which createButtons then turns into a GridLayout panel, cached by
 * getTemplate or built anew with click listeners by doCreateComponent. setValue and getValue
 * convert between the string and the checked buttons, so a multiple value is split into tokens and
 * joined again. Buttons are looked up by index, so panel child i must always be the button for
 * item i.
 */
package com.obdelio.xmledit.cssext.form;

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
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

/**
 * Corresponds to value editor factory "radio-buttons". Shows a form value as a grid of radio
 * buttons, or of check boxes in multiple mode, where the value is the checked item values joined
 * by the separator.
 */
public final class RadioButtonsRenderer extends ValueEditorRenderer
{
    // Generic stuff /////////////////////////////////////////////////////////

    public RadioButtonsRenderer()
    {
	super("radio-buttons");
    }

    // XMLEditParameters properties //////////////////////////////////////////

    public ListItem[] items = new ListItem[0];
    /** 0 or less means unspecified. */
    public int columns = 0;
    public int rows = 0;
    public boolean multiple = false;
    public char separator = 0;

    /**
     * Items come from FormUtil. The other parameters are keyword/value pairs, and the scan stops
     * at the first key that is not an identifier.
     */
    public void setParameters(StyleValue[] values, Style style, 
			      StyledViewFactory svf,
			      Element host, Name attrName)
    {
	super.setParameters(values, style, svf, host, attrName);

	// Items are read from the whole value list by FormUtil; a null result becomes an empty array,
	// so later loops over items.length never meet null.
	items = FormUtil.parametersToItems(values, style, svf, host, attrName);
	if (items == null)
	    items = new ListItem[0];

	// Rounding down to an even count keeps values[i+1] in bounds; with 5 values n is 4 and the
	// fifth value is never read as a key.
	int n = (values.length/2)*2;

	for (int i = 0; i < n; i += 2) {
	    StyleValue key = values[i];
	    if (key.type != StyleValue.Type.IDENTIFIER)
		break;

	    StyleValue value = values[i+1];

	    String keyname = key.string;
	    if ("columns".equals(keyname)) {
		columns = value.intValue(host, 0);
	    } else if ("rows".equals(keyname)) {
		rows = value.intValue(host, 0);
	    } else if ("selection".equals(keyname)) {
		// Any other selection keyword leaves single mode.
		multiple = "multiple".equals(value.stringValue(host));
	    } else if ("separator".equals(keyname)) {
		String sep = value.stringValue(host);
		// Only the first character of the string is kept; an empty string leaves the separator at
		// 0, which means no explicit separator.
		if (sep != null && sep.length() > 0)
		    separator = sep.charAt(0);
	    }
	}
    }

    // equals() and hashCode() ///////////////////////////////////////////////

    public int hashCode()
    {
	int result = super.hashCode();

	for (int i = 0; i < items.length; ++i)
	    result ^= items[i].hashCode();

	result ^= columns;
	// Shifting rows keeps columns=2,rows=0 (hash part 2) apart from columns=0,rows=2 (hash part
	// 512).
	result ^= (rows << 8);
	result ^= (multiple ? 1 : 0);
	result ^= separator;

	return result;
    }

    public boolean equals(Object other)
    {
	if (other == null || !(other instanceof RadioButtonsRenderer))
	    return false;

	return sameRadioButtonsRenderer((RadioButtonsRenderer) other);
    }

    protected boolean sameRadioButtonsRenderer(RadioButtonsRenderer other)
    {
	if (!sameValueEditorRenderer(other))
	    return false;

	// Lengths are compared first so the loop below never indexes past the end of other.items.
	if (columns != other.columns ||
	    rows != other.rows ||
	    multiple != other.multiple ||
	    separator != other.separator ||
	    items.length != other.items.length)
	    return false;

	for (int i = 0; i < items.length; ++i) {
	    if (!items[i].equals(other.items[i]))
		return false;
	}

	return true;
    }

    // Template //////////////////////////////////////////////////////////////

    private JPanel template = null;

    public Component getTemplate()
    {
	// The template is built once and shared; its buttons get no listeners, unlike those of
	// doCreateComponent.
	if (template == null)
	    template = createButtons();

	return template;
    }

    /**
     * rows wins over columns; with neither, the buttons are stacked in one column.
     */
    private JPanel createButtons()
    {
	GridLayout layout;
	// Example: 5 items with columns=2 give GridLayout(0, 2), that is 3 rows with the last one half
	// full.
	if (rows > 0)
	    layout = new GridLayout(rows, 0);
	else if (columns > 0)
	    layout = new GridLayout(0, columns);
	else
	    layout = new GridLayout(0, 1);

	JPanel panel = new JPanel(layout);
	// No group in multiple mode, so check boxes toggle on their own.
	ButtonGroup group = multiple ? null : new ButtonGroup();

	for (int i = 0; i < items.length; ++i) {
	    String label = items[i].toString();
	    JToggleButton button;
	    if (multiple) {
		button = new JCheckBox(label);
	    } else {
		button = new JRadioButton(label);
		group.add(button);
	    }
	    panel.add(button);
	}

	// Stored on the panel so setValue can find the group and clear it; the value is null in
	// multiple mode.
	panel.putClientProperty("buttonGroup", group);
	return panel;
    }

    /**
     * The number of rows of the grid, used for the baselines.
     */
    private int getRowCount()
    {
	int n = items.length;
	// An empty list still counts as one row so the baselines have a line to measure.
	if (n == 0)
	    return 1;
	if (rows > 0)
	    return rows;
	if (columns > 0)
	    return (n + columns - 1)/columns;
	return n;
    }

    private static final JToggleButton getButton(Component component, int i)
    {
	// Assumes the panel holds only the buttons, added in item order by createButtons.
	return (JToggleButton) ((JPanel) component).getComponent(i);
    }

    // Interactive ///////////////////////////////////////////////////////////

    protected Component doCreateComponent(ValueEditorVP p)
    {
	final ValueEditorVP vp = p;
	final JPanel panel = createButtons();

	// Commits on every click. In single mode clicking the checked button again changes
	// nothing and commits nothing.
	ActionListener listener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    JToggleButton button = (JToggleButton) e.getSource();
		    if (!multiple && !button.isSelected())
			return;

		    // Marks the value as needing a commit before committing it; in multiple mode
		    // unchecking a box commits too.
		    setCommitNeeded(vp, panel, true);
		    commit(vp, panel, true);
		}
	    };

	// Only the live component gets the listener; the template stays inert.
	for (int i = 0; i < items.length; ++i)
	    getButton(panel, i).addActionListener(listener);

	return panel;
    }

    /**
     * Returns false and checks nothing when a token of value matches no item; null checks
     * nothing and returns false too.
     */
    protected boolean setValue(ValueEditorVP vp, Component component, 
			       String value)
    {
	JPanel panel = (JPanel) component;
	ButtonGroup group = (ButtonGroup) panel.getClientProperty("buttonGroup");

	// Inside a ButtonGroup, setSelected(false) leaves the selected radio button selected, so the
	// group has to be cleared first.
	if (group != null)
	    group.clearSelection();
	for (int i = 0; i < items.length; ++i)
	    getButton(panel, i).setSelected(false);

	// At this point every button is already unchecked.
	if (value == null || items.length == 0)
	    return false;

	if (!multiple) {
	    for (int i = 0; i < items.length; ++i) {
		if (value.equals(items[i].value)) {
		    getButton(panel, i).setSelected(true);
		    return true;
		}
	    }
	    return false;
	}

	String[] values;
	// Without a separator the value is split by XMLText.splitList, else on that one character.
	if (separator == 0)
	    values = XMLText.splitList(value);
	else
	    values = StringUtil.split(value, separator);

	// Matches are gathered before any button is touched, so one unknown token leaves all buttons
	// unchecked; with items a, b, c the value "a x" returns false and checks nothing. A repeated
	// token just checks the same item again.
	boolean[] checked = new boolean[items.length];
	for (int i = 0; i < values.length; ++i) {
	    int found = -1;
	    for (int j = 0; j < items.length; ++j) {
		if (values[i].equals(items[j].value)) {
		    found = j;
		    break;
		}
	    }
	    if (found < 0)
		return false;
	    checked[found] = true;
	}

	for (int i = 0; i < items.length; ++i)
	    getButton(panel, i).setSelected(checked[i]);
	return true;
    }

    protected String getValue(ValueEditorVP vp, Component component)
    {
	if (multiple) {
	    // Joins with a space when no separator is set; with a and c checked and separator ',' the
	    // result is "a,c".
	    char separator = (this.separator == 0) ? ' ' : this.separator;
	    StringBuilder sb = new StringBuilder();

	    for (int i = 0; i < items.length; ++i) {
		if (getButton(component, i).isSelected()) {
		    if (sb.length() > 0)
			sb.append(separator);
		    sb.append(items[i].value);
		}
	    }
	    // No checked box gives an empty string, whereas single mode returns null when no radio
	    // button is checked.
	    return sb.toString();
	} else {
	    for (int i = 0; i < items.length; ++i) {
		if (getButton(component, i).isSelected())
		    return items[i].value;
	    }
	    return null;
	}
    }

    protected void showError(ValueEditorVP vp, Component component)
    {
	super.showError(vp, component);
	// Revert to the value of the document.
	configure(vp, component);
    }

    protected void setFont(ValueEditorVP vp, Component component, Font font)
    {
	component.setFont(font);
	for (int i = 0; i < items.length; ++i)
	    getButton(component, i).setFont(font);
    }

    protected void setForeground(ValueEditorVP vp, Component component, 
				 Color color)
    {
	for (int i = 0; i < items.length; ++i) {
	    JToggleButton button = getButton(component, i);
	    // A null color gives each button its own stock foreground.
	    button.setForeground((color == null)? 
				 getStockColor(button, true) : color);
	}
    }

    protected void setBackground(ValueEditorVP vp, Component component, 
				 Color color)
    {
	// The same color goes to the panel and each button so they match.
	if (color == null)
	    color = getStockColor(component, false);
	component.setBackground(color);
	for (int i = 0; i < items.length; ++i)
	    getButton(component, i).setBackground(color);
    }

    protected boolean setTransparent(ValueEditorVP vp, Component component, 
				     boolean transparent)
    {
	((JPanel) component).setOpaque(!transparent);
	for (int i = 0; i < items.length; ++i)
	    getButton(component, i).setOpaque(!transparent);
	// Returns the requested state, since both the panel and its buttons honor it.
	return transparent;
    }

    public int getFirstBaseLine(ComponentImageBox box)
    {
	// The row count lets FormUtil place the baseline on the first or the last row of the grid.
	return FormUtil.getBaseLine((ValueEditorVP) box, getRowCount(), false);
    }

    public int getLastBaseLine(ComponentImageBox box)
    {
	return FormUtil.getBaseLine((ValueEditorVP) box, getRowCount(), true);
    }
}
