/*
 * Renders an XHTML radio input as a Swing radio button by reusing the check-box renderer, with
 * fixed value settings and a toggle listener that adds group behaviour. When the user selects the
 * button, the parent listener updates the element first. This listener then reads the element's
 * group name and form owner. It schedules a later pass over the whole document that removes
 * "checked" from each other editable radio input with the same name and owner. That pass wraps its
 * removals in one beginEdit/endEdit pair, opened only when the first removal happens.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cssext.form.CheckBoxRenderer;
import com.obdelio.xmledit.cssext.form.ValueEditorVP;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 The &lt;input type="radio"&gt; renderer.
*/
public final class RadioButtonRenderer extends CheckBoxRenderer
{
    private static final Name FORM_ELEM = Name.get(Namespace.XHTML, "form");
    private static final Name INPUT_ELEM = Name.get(Namespace.XHTML, "input");
    private static final Name FORM_ATTR = Name.get("form");
    private static final Name NAME_ATTR = Name.get("name");
    private static final Name TYPE_ATTR = Name.get("type");
    private static final Name CHECKED_ATTR = Name.get("checked");

    public RadioButtonRenderer()
    {
	super("radio-button");
    }

    public void setParameters(
	StyleValue[] parameters, Style style, StyledViewFactory viewFactory,
	Element element, Name attribute)
    {
	super.setParameters(parameters, style, viewFactory, element, attribute);
	// These run after the super call, so the fixed radio values replace any that the parent set
	// from the style parameters.
	label = null;
	uncheckedValue = null;
	checkedValue = "checked";
	allowEmptyCheckedValue = true;
	removeValue = true;
    }

    public boolean equals(Object object)
    {
	// Equality holds only with another radio renderer and is then decided by the inherited
	// check-box comparison.
	if (object != null && object instanceof RadioButtonRenderer)
	    return sameCheckBoxRenderer((RadioButtonRenderer) object);
	else
	    return false;
    }

    protected JToggleButton doCreateToggleButton(String text)
    {
	if (text == null)
	    return new JRadioButton();
	else
	    return new JRadioButton(text);
    }

    protected ActionListener createOnToggleState(ValueEditorVP editor,
	JToggleButton toggleButton)
    {
	return new OnToggleState2(editor, toggleButton);
    }

    protected class OnToggleState2 extends CheckBoxRenderer.OnToggleState
    {
	public OnToggleState2(ValueEditorVP editor, JToggleButton toggleButton)
	{
	    super(editor, toggleButton);
	}

	public void actionPerformed(ActionEvent event)
	{
	    super.actionPerformed(event);

	    // Group handling runs only when the button ends up selected; clearing a radio button never
	    // changes its siblings.
	    if (toggleButton.isSelected()) {
		Element radioElement = editor.getElementView().getElement();

		Document doc = radioElement.getDocument();
		String radioGroupName = getIdAttribute(radioElement, NAME_ATTR);

		// Without a document or a non-blank name attribute the button has no group, so no other
		// button is touched.
		if (doc != null && radioGroupName != null) {
		    // A null owner means no form; the later identity comparison then matches only buttons
		    // that also have no form.
		    Element radioFormOwner =
			findFormOwner(radioElement, doc);
		    uncheckOtherButtons(
			radioElement, radioGroupName, radioFormOwner, doc);
		}
	    }
	}
    }

    /**
     Returns the trimmed attribute value, or null if absent or blank.
    */
    private static String getIdAttribute(Element element, Name name)
    {
	String id = element.getAttribute(name);

	// Example: " a " gives "a", and "   " gives null, so a blank name counts as no group.
	if (id != null) {
	    id = id.trim();

	    if (id.length() == 0)
		id = null;
	}

	return id;
    }

    private static Element findFormOwner(Element element, Document doc)
    {
	Element form = null;

	String id = getIdAttribute(element, FORM_ATTR);
	// An explicit form attribute takes precedence; if its id matches no form element, the result
	// is null with no fallback to an ancestor.
	if (id == null) {
	    // No form attribute: the nearest ancestor form element.
	    for (Element ancestor = element.getParentElement();
		ancestor != null; ancestor = ancestor.getParentElement()) {

		if (ancestor.getName() == FORM_ELEM) {
		    form = ancestor;
		    break;
		}
	    }
	} else {
	    // Reference by id.
	    form = findFormById(doc.getRootElement(), id);
	}

	return form;
    }

    private static Element findFormById(Element root, String id)
    {
	// Depth-first pre-order search, so the first matching form in document order wins.
	if (root.getName() == FORM_ELEM &&
	    id.equals(getIdAttribute(root, Name.ID))) {

	    return root;
	}

	for (Node child = root.getFirstChild(); child != null;
	    child = child.getNextSibling()) {

	    if (child.getType() == Node.Type.ELEMENT) {
		Element form =
		    findFormById((Element) child, id);
		if (form != null)
		    return form;
	    }
	}

	return null;
    }

    private static void uncheckOtherButtons(
	final Element radioElement, final String radioGroupName,
	final Element radioFormOwner, final Document doc)
    {
	// Update the document model later, outside the handling of the
	// current action event.

	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		// A one-element array lets every recursive call share and update the change count.
		int nchanges[] = new int[1];

		uncheckOtherButtons(
		    doc.getRootElement(), radioElement, radioGroupName,
		    radioFormOwner, doc, nchanges);

		// Closes the edit only if the recursion opened it by making at least one change.
		if (nchanges[0] > 0)
		    doc.endEdit();
	    }
	});
    }

    private static void uncheckOtherButtons(
	Element element, Element radioElement, String radioGroupName,
	Element radioFormOwner, Document doc, int[] nchanges)
    {
	// Input elements are tested but never descended into; every other element is searched through
	// its element children.
	if (element.getName() == INPUT_ELEM) {
	    // The name match ignores case and uses the trimmed value; the form owner is compared by
	    // identity, so both-null matches.
	    if (element != radioElement &&
		"radio".equals(
		    element.getNmtokenAttribute(TYPE_ATTR, null)) &&
		radioGroupName.equalsIgnoreCase(
		    getIdAttribute(element, NAME_ATTR)) &&
		radioFormOwner == findFormOwner(element, doc) &&
		element.hasAttribute(CHECKED_ATTR) &&
		element.isEditable()) {
		
		// The counter is incremented for each removal, but beginEdit is called only before the
		// first one.
		if (nchanges[0]++ == 0)
		    doc.beginEdit();
		element.removeAttribute(CHECKED_ATTR);
	    }
	} else {
	    for (Node child = element.getFirstChild(); child != null;
		child = child.getNextSibling()) {

		if (child.getType() == Node.Type.ELEMENT) {
		    uncheckOtherButtons(
			(Element) child, radioElement, radioGroupName,
			radioFormOwner, doc, nchanges);
		}
	    }
	}
    }
}
