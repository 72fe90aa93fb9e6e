/*
 * Builds the Swing editor for an XHTML select element. It shows a scrollable list when "multiple"
 * is present or the size attribute is above 1, and a drop-down combo otherwise. Both read option
 * elements, directly under the select or inside optgroups, into Option wrappers that keep their
 * element. Both write user choices back through applySelection, which adds or removes each
 * option's "selected" attribute. In elementChanged, a null change set or any change other than an
 * option's "selected" attribute rereads the options, while selection-only changes just reselect
 * from the existing wrappers. A selecting flag suppresses the listeners while these updates fire
 * their own selection events.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cssext.ComponentUtil;
import com.obdelio.xmledit.gadget.ComponentWrapper;
import com.obdelio.xmledit.gadget.WrappedComponent;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.TextLines;
import com.obdelio.xmledit.styledview.ComponentFactory;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Select implements ComponentFactory
{
    private static final Name OPTION_ELEM = Name.get(Namespace.XHTML, "option");
    private static final Name OPTGROUP_ELEM = Name.get(Namespace.XHTML, "optgroup");
    private static final Name MULTIPLE_ATTR = Name.get("multiple");
    private static final Name SIZE_ATTR = Name.get("size");
    private static final Name LABEL_ATTR = Name.get("label");
    private static final Name VALUE_ATTR = Name.get("value");
    private static final Name SELECTED_ATTR = Name.get("selected");
    private static final Name DISABLED_ATTR = Name.get("disabled");

    /**
     Text: label attribute, element's content or value attribute.
     Disabled: disabled attribute or optgroup disabled attribute.
     Selected: selected attribute.
    */
    private static final class Option
    {
	public final Element element;

	public Option(Element element)
	{
	    this.element = element;
	}

	/**
	 * Selection depends only on the attribute being present, whatever its value.
	 */
	public boolean isSelected()
	{
	    return element.hasAttribute(SELECTED_ATTR);
	}

	public boolean isDisabled()
	{
	    if (element.hasAttribute(DISABLED_ATTR))
		return true;

	    // Only the direct parent is checked, which covers an enclosing optgroup; a disabled select
	    // is handled by disabling the whole component in refresh.
	    Element parent = element.getParentElement();
	    if (parent != null && parent.hasAttribute(DISABLED_ATTR))
		return true;

	    return false;
	}

	public String toString()
	{
	    // A label attribute wins even when empty; the content is used only if non-empty, then the
	    // value, then "???". Example: an empty option with value "a" shows "a".
	    String text = element.getAttribute(LABEL_ATTR);

	    if (text == null) {
		text = element.getText();

		if (text == null || text.length() == 0) {
		    text = element.getAttribute(VALUE_ATTR);

		    if (text == null)
			text = "???";
		}
	    }

	    return XMLText.collapseWhiteSpace(text);
	}
    }

    public Component createComponent(
	Element element, Style style, StyleValue[] parameters,
	StyledViewFactory viewFactory, boolean[] stretchable)
    {
	JComponent component;

	boolean multiple = element.hasAttribute(MULTIPLE_ATTR);

	// The same attributes decide the list's selection mode and row count in List.
	if (multiple ||
	    element.getIntAttribute(SIZE_ATTR, 1, Integer.MAX_VALUE, 1) > 1) {

	    List list = new List(element);
	    component = list;
	    // The style goes to the inner JList rather than to the scroll pane around it.
	    ComponentUtil.applyStyle(list.list, false, style);
	} else {
	    Combo combo = new Combo(element);
	    component = combo;
	    ComponentUtil.applyStyle(combo, false, style);
	}

	// When a "size" or "multiple" or "disabled" attribute is added,
	// modified or removed, we must refresh our JComponent.
	viewFactory.
	    addDependency(Namespace.XHTML, "select", Namespace.NONE, "size");
	viewFactory.
	    addDependency(Namespace.XHTML, "select", Namespace.NONE, "multiple");
	viewFactory.
	    addDependency(Namespace.XHTML, "select", Namespace.NONE, "disabled");

	// The cast holds because both Combo and List implement SimpleElementEditor.
	viewFactory.getCustomViewManager().
	    add((CustomViewManager.SimpleElementEditor) component, element);

	ComponentUtil.addFocusGainedListener(
	    component, element, viewFactory);

	return component;
    }

    private static final class Combo
	extends JComboBox<Option>
	implements WrappedComponent, TextLines,
		   CustomViewManager.SimpleElementEditor
    {
	public final Element element;

	private ComponentWrapper componentWrapper;
	private boolean selecting;

	public Combo(Element element)
	{
	    super();
	    this.element = element;

	    setEditable(false);
	    setRenderer(new Renderer());

	    addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent event) {
			// Set while elementChanged updates the model, so the update is not written back to the
			// document.
			if (selecting)
			    return;

			ComboBoxModel comboModel = getModel();
			Object selected = comboModel.getSelectedItem();

			// A combo yields at most one option; an empty list removes "selected" from every
			// option.
			ArrayList<Option> selectedOptions = new ArrayList<Option>();
			if (selected != null)
			    selectedOptions.add((Option) selected);

			applySelection(
			    comboModel, selectedOptions, element.getDocument());
		    }
		});
	}

	/// IMPLEMENTS SimpleElementEditor interface
	/// --------------------------------------------------------------------

	public void customViewAdded()
	{
	    // A null change set always makes needRefresh true, so the first display builds the model.
	    elementChanged(null);
	}

	public void customViewRemoved()
	{
	}

	public void commitChanges()
	{
	}

	public void elementChanged(DocumentEvent[] changes)
	{
	    selecting = true;

	    if (Select.needRefresh(changes)) {
		refresh();
	    } else {
		// Simply update the selected item.
		setSelectedOption(
		    getOptions(getModel()));
	    }

	    selecting = false;
	}

	private void refresh()
	{
	    Option options[] = getOptions(element);

	    // If no option is selected, setSelectedOption leaves the item that the new model selects
	    // by default.
	    setModel(new DefaultComboBoxModel<Option>(options));
	    setSelectedOption(options);

	    setEnabled(! element.hasAttribute(DISABLED_ATTR));

	    if (componentWrapper != null)
		componentWrapper.refresh();
	}

	private void setSelectedOption(Option options[])
	{
	    // The first selected option wins, and later ones are ignored by the combo.
	    for (Option option : options) {
		if (option.isSelected()) {
		    setSelectedItem(option);
		    break;
		}
	    }
	}

	/// IMPLEMENTS WrappedComponent interface
	/// --------------------------------------------------------------------

	public void setComponentWrapper(ComponentWrapper componentWrapper)
	{
	    this.componentWrapper = componentWrapper;
	}

	public ComponentWrapper getComponentWrapper()
	{
	    return componentWrapper;
	}

	/// IMPLEMENTS TextLines interface
	/// --------------------------------------------------------------------

	public int getFirstBaseLine()
	{
	    return ComponentUtil.getBaseLine(this);
	}

	public int getLastBaseLine()
	{
	    // A combo shows a single line, so its first and last baselines are the same.
	    return getFirstBaseLine();
	}
    }

    private static final class Renderer extends DefaultListCellRenderer
    {
	/// OVERRIDES DefaultListCellRenderer
	/// --------------------------------------------------------------------

	public Component getListCellRendererComponent(
	    JList<?> list, Object value, int index, boolean isSelected,
	    boolean cellHasFocus)
	{
	    // The superclass sets the cell text from value.toString(), that is, from the Option's
	    // text.
	    super.getListCellRendererComponent(
		list, value, index, isSelected, cellHasFocus);

	    if (value != null && value instanceof Option) {
		setEnabled(! ((Option) value).isDisabled());
	    }
	    return this;
	}
    }

    private static final Option[] getOptions(Element element)
    {
	ArrayList<Option> options = new ArrayList<Option>();
	getOptions(element, options);
	// NO_OPTIONS serves only as the array type for toArray.
	return options.toArray(NO_OPTIONS);
    }

    private static final void getOptions(
	Element element, ArrayList<Option> options)
    {
	for (Node child = element.getFirstChild(); child != null;
	    child = child.getNextSibling()) {

	    if (child.getType() != Node.Type.ELEMENT)
		continue;

	    element = (Element) child;
	    Name name = element.getName();

	    // Optgroups are searched recursively, including nested ones; other elements and their
	    // descendants are skipped.
	    if (name == OPTION_ELEM) {
		options.add(new Option(element));
	    } else if (name == OPTGROUP_ELEM) {
		getOptions(element, options);
	    }
	}
    }

    private static final Option[] NO_OPTIONS =
	new Option[0];

    private static final boolean needRefresh(DocumentEvent[] changes)
    {
	// Example: null or any event other than a "selected" attribute change on an option gives true;
	// an empty array, or only such events, gives false.
	if (changes == null)
	    return true;

	for (DocumentEvent change : changes) {
	    if (change instanceof AttributeEvent) {
		AttributeEvent attrChange = (AttributeEvent) change;
		Element element;

		if (attrChange.getName() == SELECTED_ATTR &&
		    (element = attrChange.getElementSource()) != null &&
		    element.getName() == OPTION_ELEM) {

		    continue;
		}
	    }

	    // Any change other than the "selected" attribute of an option.

	    return true;
	}

	return false;
    }

    /**
     * Reuses the wrappers already in the model, so a selection-only update rereads no elements.
     */
    private static final Option[] getOptions(ListModel<Option> listModel)
    {
	int count = listModel.getSize();
	Option[] options = new Option[count];
	for (int i = 0; i < count; ++i)
	    options[i] = listModel.getElementAt(i);

	return options;
    }

    private static final void applySelection(
	ListModel<Option> listModel, java.util.List<Option> selected, Document doc)
    {
	boolean modified = false;

	final int count = listModel.getSize();
	for (int i = 0; i < count; ++i) {
	    Option option = listModel.getElementAt(i);

	    boolean isSelected = option.isSelected();
	    boolean wantSelected = false;
	    for (Option o : selected) {
		// Options are matched by identity, so the selection must hold the same Option objects as
		// the model.
		if (o == option) {
		    wantSelected = true;
		    break;
		}
	    }

	    // Only options whose state differs are changed. Example: A selected, B not, and a
	    // selection of [B] removes the attribute from A and adds it to B in one edit.
	    if (wantSelected && ! isSelected) {
		// True only before the first change, so beginEdit runs once and endEdit closes it after
		// the loop.
		if ((modified == false) == true) {
		    doc.beginEdit();
		    modified = true;
		}

		ComponentUtil.putAttribute(
		    option.element, SELECTED_ATTR, "selected");
	    } else if (! wantSelected && isSelected) {
		if ((modified == false) == true) {
		    doc.beginEdit();
		    modified = true;
		}

		ComponentUtil.removeAttribute(
		    option.element, SELECTED_ATTR);
	    }
	}

	if (modified)
	    doc.endEdit();
    }

    private static final class List
	extends JScrollPane
	implements WrappedComponent, TextLines,
		   CustomViewManager.SimpleElementEditor
    {
	public final Element element;
	public final JList<Option> list;

	private ComponentWrapper componentWrapper;
	private boolean selecting;

	public List(Element element)
	{
	    super();
	    this.element = element;

	    DialogUtil.configureScrollPane(this);

	    list = new JList<Option>();
	    // Initial settings; refresh reapplies them when the attributes change.
	    list.setSelectionMode(getSelectionMode(element));
	    list.setVisibleRowCount(getVisibleRowCount(element));
	    list.setCellRenderer(new Renderer());

	    list.addListSelectionListener(new ListSelectionListener() {
		    public void valueChanged(ListSelectionEvent event) {
			if (selecting)
			    return;

			// The full current selection is written back, which suits both single and multiple
			// modes.
			applySelection(
			    list.getModel(), list.getSelectedValuesList(),
			    element.getDocument());
		    }
		});

	    getViewport().setView(list);
	}

	private static int getSelectionMode(Element element)
	{
	    if (element.hasAttribute(MULTIPLE_ATTR))
		return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
	    else
		return ListSelectionModel.SINGLE_SELECTION;
	}

	private static int getVisibleRowCount(Element element)
	{
	    return element.getIntAttribute(SIZE_ATTR, 2, Integer.MAX_VALUE, 5);
	}

	/// IMPLEMENTS SimpleElementEditor interface
	/// --------------------------------------------------------------------

	public void customViewAdded()
	{
	    elementChanged(null);
	}

	public void customViewRemoved()
	{
	}

	public void commitChanges()
	{
	}

	public void elementChanged(DocumentEvent[] changes)
	{
	    selecting = true;

	    if (Select.needRefresh(changes)) {
		refresh();
	    } else {
		// Simply update the selection.
		setSelectedOptions(
		    getOptions(list.getModel()));
	    }

	    selecting = false;
	}

	private void refresh()
	{
	    Option options[] = getOptions(element);

	    // Replaces the model with fresh wrappers for the current option elements.
	    list.setListData(options);

	    int selMode = getSelectionMode(element);
	    // Mode and row count are set only when they differ from the current ones.
	    if (selMode != list.getSelectionMode())
		list.setSelectionMode(selMode);

	    setSelectedOptions(options);

	    int visibleRows = getVisibleRowCount(element);
	    if (visibleRows != list.getVisibleRowCount())
		list.setVisibleRowCount(visibleRows);

	    list.setEnabled(! element.hasAttribute(DISABLED_ATTR));

	    if (componentWrapper != null)
		componentWrapper.refresh();
	}

	private void setSelectedOptions(Option options[])
	{
	    ListSelectionModel selModel = list.getSelectionModel();
	    // Clearing and re-adding fire selection events, which the selecting flag keeps from
	    // reaching applySelection.
	    selModel.clearSelection();

	    for (int i = 0; i < options.length; ++i) {
		if (options[i].isSelected())
		    selModel.addSelectionInterval(i, i);
	    }
	}

	/// IMPLEMENTS WrappedComponent interface
	/// --------------------------------------------------------------------

	public void setComponentWrapper(ComponentWrapper componentWrapper)
	{
	    this.componentWrapper = componentWrapper;
	}

	public ComponentWrapper getComponentWrapper()
	{
	    return componentWrapper;
	}

	/// IMPLEMENTS TextLines interface
	/// --------------------------------------------------------------------

	public int getFirstBaseLine()
	{
	    // The baselines depend on the visible row count; the last argument picks the first or last
	    // row.
	    return ComponentUtil.getBaseLine(this, list.getVisibleRowCount(), false);
	}

	public int getLastBaseLine()
	{
	    return ComponentUtil.getBaseLine(this, list.getVisibleRowCount(), true);
	}
    }
}
