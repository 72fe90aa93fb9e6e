/*
 * Commits a value typed in the web view to the selected element, either as its text or as one
 * attribute. prepare parses the parameter and converts the value through the matching custom
 * part's formatter. It then flags a noop when nothing would change, and otherwise asks the element
 * editor whether the edit is allowed. doExecute applies the edit, describes the undo step and
 * reports both the parameter and that description. The fields carry the parsed edit from prepare
 * to doExecute, which resets all of them.
 */
package com.obdelio.xmleditsrv.cmd;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.cssext.form.ValueFormatter;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmleditsrv.webview.ValueEditorCP;
import com.obdelio.xmleditsrv.webview.WebCustomPart;
import com.obdelio.xmleditsrv.webview.WebElementView;

public final class CommitValue extends CommandBase {
	public CommitValue() {
		super(false, false);
	}

	@Override
	public boolean prepare(
		DocumentView view, String param, int x, int y)
	{
		attributeName = null;
		value = null;
		id = null;
		noop = false;

		selectedElement = view.getSelectedElement(false);
		if (selectedElement == null) {
			return false;
		}

		// Forms: an optional "[id]" prefix, then "name=value" sets an attribute, "name" alone
		// removes it, "=value" sets the text, and an empty rest sets the text to "".
		if (param == null) {
			param = "";
		}

		//----------------------------------

		if (param.startsWith("[")) {
			// The search starts at 1, so j is -1 when "]" is missing and 1 for "[]", which leaves
			// id null.
			int j = param.indexOf(']', /*from*/1);
			if (j < 1) {
				selectedElement = null;
				return false;
			}

			if (j > 1) {
				id = param.substring(1, j);
			}

			param = param.substring(j+1);
		}

		//----------------------------------

		int j = param.indexOf('=');
		if (j < 0) {
			if (param.length() > 0) {
				attributeName = Name.fromString(param);
				if (attributeName == null) {
					selectedElement = null;
					return false;
				}
			}
		} else {
			if (j > 0) {
				attributeName = Name.fromString(param.substring(0, j));
				if (attributeName == null) {
					selectedElement = null;
					return false;
				}
			}

			value = param.substring(j+1);
		}

		//----------------------------------

		if (value != null && id != null) {
			ValueFormatter valueFormatter =
				getValueFormatter(view, selectedElement, id);
			if (valueFormatter != null) {
				value = valueFormatter.unformatValue(value);
				if (value == null) {
					selectedElement = null;
					return false;
				}
			}
		}

		//----------------------------------

		if (attributeName == null) {
			if (value == null) {
				value = "";
			}

			// An unchanged text or attribute still succeeds, but as a noop, so doExecute writes
			// nothing and adds no undo description.
			if (value.equals(selectedElement.getText())) {
				noop = true;
				return true;
			}
		} else {
			if ((value == null && !selectedElement.hasAttribute(attributeName))
			    ||
			    (value != null && value.equals(
					selectedElement.getAttribute(attributeName)))) {
				noop = true;
				return true;
			}
		}

		//----------------------------------

		ElementEditor editor = view.getElementEditor();
		// prepare only checks the edit here; doExecute points the editor at the element again
		// before applying it.
		editor.editElement(selectedElement);

		if (attributeName == null) {
			if (!editor.canSetText(value)) {
				selectedElement = null;
				return false;
			}
		} else {
			if ((value == null && !editor.canRemoveAttribute(attributeName))
			    ||
			    (value != null && !editor.canPutAttribute(
					attributeName, value))) {
				selectedElement = null;
				attributeName = null;
				value = null;
				id = null;
				return false;
			}
		}

		return true;
	}

	/**
	 * Takes the first custom part in the element's web view with this id; if that part is not a
	 * ValueEditorCP the search stops and null is returned.
	 */
	private static ValueFormatter getValueFormatter(
		DocumentView view, Element element, String id)
	{
		ValueFormatter valueFormatter = null;

		NodeView nodeView = view.getNodeView(element);
		if (nodeView instanceof WebElementView) {
			WebCustomPart[] cps = ((WebElementView) nodeView).getCustomParts();
			if (cps != null) {
				for (WebCustomPart cp : cps) {
					if (id.equals(cp.id)) {
						if (cp instanceof ValueEditorCP) {
							valueFormatter = ((ValueEditorCP) cp).getValueFormatter();
						}
						break;
					}
				}
			}
		}

		return valueFormatter;
	}

	@Override
	public CommandResult doExecute(
		DocumentView view, String param, int x, int y)
	{
		String describeUndo = "noop";

		if (!noop) {
			ElementEditor editor = view.getElementEditor();
			editor.editElement(selectedElement);

			if (attributeName == null) {
				editor.setText(value);
				describeUndo = Msg.msg(
					"CV.changeElementValue",
					selectedElement.getName().format(false, selectedElement));
			} else {
				String fAttrName =
					attributeName.format(true, selectedElement);
				if (value == null) {
					editor.removeAttribute(attributeName);
					describeUndo = Msg.msg("CV.removeAttribute", fAttrName);
				} else {
					editor.putAttribute(attributeName, value);
					describeUndo = Msg.msg("CV.changeAttribute", fAttrName);
				}
			}

			view.describeUndo(describeUndo);
		}

		// The result carries "noop" only when nothing changed, plus the original parameter and the
		// undo text, which is "noop" in that case.
		CommandResult cr = CommandResult.success(
			(noop ? "noop" : null), new String[] { param, describeUndo });

		// Listeners are notified even for a noop.
		view.notifyContextChangeListeners();

		selectedElement = null;
		attributeName = null;
		value = null;
		id = null;
		noop = false;

		return cr;
	}

	private Element selectedElement;
	private String id;
	private Name attributeName;
	private String value; // may be null if attributeName != null
	private boolean noop;
}
