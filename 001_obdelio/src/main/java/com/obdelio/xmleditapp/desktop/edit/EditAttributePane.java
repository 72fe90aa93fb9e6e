/*
 * Attribute editor pane that follows the active XML document view. editingContextChanged picks the
 * element to edit from the view's marks. Edits made in the pane are recorded as macro commands
 * while the view records, and they trigger a context-change notification. The changingContext flag
 * makes the pane ignore that self-caused notification. The remaining AppPane methods store label,
 * icon, help id and the app/id pair, or do nothing.
 */
package com.obdelio.xmleditapp.desktop.edit;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.attribute.AttributeEditor;
import com.obdelio.xmledit.cmd.attribute.AttributeEditorEvent;
import com.obdelio.xmledit.cmd.attribute.AttributeEditorListener;
import com.obdelio.xmledit.edit.ContextChangeEvent;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public final class EditAttributePane extends AttributeEditor implements AppPane
{
    private String label;
    private Icon icon;
    private String helpId;

    /**
     * Set by initApp. Both listeners and the context methods dereference it, so initApp must run
     * before any of them fire.
     */
    private App app;
    private String id;
    /**
     * True only while notifyContextChangeListeners is running.
     */
    private boolean changingContext;

    public EditAttributePane() {
	super(false);

	// Escape: reset the edited element and give the focus back to the
	// document view.
	registerKeyboardAction(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    if (getElement() != null)
			resetElement();

		    DocumentView view = app.getActiveXMLDocumentView();
		    if (view != null)
			view.requestFocus();
		}
	    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	addAttributeEditorListener(new AttributeEditorListener() {
		public void attributeEdited(AttributeEditorEvent e) {
		    DocumentView view = app.getActiveXMLDocumentView();

		    if (view != null) {
			String macro = null;
			// buf is non-null only while a macro is being recorded, so the command text is built
			// only then.
			StringBuilder buf = null;

			if (view.isRecordingMacro()) {
			    buf = new StringBuilder();
			}

			switch (e.type) {
			case CHANGED:
			    if (buf != null) {
				macro = "putAttribute";

				// For example, a changed attribute is recorded as "putAttribute" with the text
				// "[implicitElement] name value", where the value has gone through
				// StringUtil.quoteArgument.
				buf.append("[implicitElement] ");
				buf.append(e.attributeName.toString());
				buf.append(' ');
				buf.append(StringUtil.quoteArgument
					   (e.attributeNewValue));
			    }
			    notifyContextChangeListeners(view);
			    break;

			case REMOVED:
			    if (buf != null) {
				macro = "removeAttribute";

				buf.append("[implicitElement] ");
				buf.append(e.attributeName.toString());
			    }
			    notifyContextChangeListeners(view);
			    break;

			case FORCED_REMOVAL:
			    if (buf != null) {
				macro = "removeAttribute";

				// A forced removal records the same "removeAttribute" command with "[force]" in
				// front of the options.
				buf.append("[force][implicitElement] ");
				buf.append(e.attributeName.toString());
			    }
			    notifyContextChangeListeners(view);
			    break;
			}

			// macro stays null when not recording, or for any event type other than the three
			// handled above.
			if (macro != null)
			    view.recordCommand(macro, buf.toString());

			// When the form was used, move the focus to the XML
			// document.
			if (e.usingForm)
			    view.requestFocus();
		    }
		}
	    });
    }

    private void notifyContextChangeListeners(DocumentView view) {
	MarkManager marks = view.getMarkManager();

	// Prevents editingContextChanged() from reacting to our own
	// notification.
	changingContext = true;

	try {
	    marks.notifyContextChangeListeners();
	} finally {
	    changingContext = false;
	}
    }

    @Override
    protected void copyToClipboard(String s) {
	super.copyToClipboard(s);

	// Notifies the other context-sensitive parts after a copy. This pane's own
	// editingContextChanged skips the notification because changingContext is set.
	DocumentView docView = app.getActiveXMLDocumentView();
	if (docView != null)
	    notifyContextChangeListeners(docView);
    }

    //--------------------------------------------------------------------------
    // AppPane
    //--------------------------------------------------------------------------

    public void setLabel(String label) {
	this.label = label;
    }

    public String getLabel() {
	return label;
    }

    public void setIcon(Icon icon) {
	this.icon = icon;
    }

    public Icon getIcon() {
	return icon;
    }

    public void setHelpId(String helpId) {
	this.helpId = helpId;
    }

    public String getHelpId() {
	return helpId;
    }

    public void initApp(App app, String id) {
	this.app = app;
	this.id = id;
    }

    public App getApp() {
	return app;
    }

    public String getId() {
	return id;
    }

    public void applyPreferences() {
    }

    public void flushPreferences() {
    }

    public void activeEditorChanged() {
	// With no active XML view the document is null. setDocument is called only when the document
	// actually differs, and the element is then picked again.
	Document doc = null;
	DocumentView view = app.getActiveXMLDocumentView();

	if (view != null)
	    doc = view.getDocument();

	if (getDocument() != doc)
	    setDocument(doc);

	editingContextChanged();
    }

    public void editingContextChanged() {
	// Ignore the notifications caused by notifyContextChangeListeners().
	if (changingContext)
	    return;

	// A clipboard change leaves the marks as they were, so the element being edited is kept.
	if (app.getLastContextChangeReason() ==
	    ContextChangeEvent.Reason.CLIPBOARD_CHANGED) {
	    return;
	}

	Element element = null;
	DocumentView view = app.getActiveXMLDocumentView();

	if (view != null) {
	    MarkManager marks = view.getMarkManager();
	    NodeMark nodeMark1 = marks.getSelected();
	    NodeMark nodeMark2 = marks.getSelected2();

	    TextLocation dot = marks.getDot();
	    TextLocation mark = marks.getMark();

	    // With no node selection, the caret's parent element is used only if there is no text
	    // range (mark null, or on the same text node and offset). For example, a bare caret inside
	    // the text of a paragraph edits that paragraph. A single node mark is used only if it is
	    // an element, and a second node mark yields no element.
	    if (nodeMark1 == null) {
		if (dot != null) {
		    Node node = dot.getNode();

		    if (mark == null ||
			(mark.getTextNode() == node &&
			 mark.getOffset() == dot.getOffset())) {

			element = node.getParentElement();
		    }
		}
	    } else {
		Node node = nodeMark1.getNode();

		if (nodeMark2 == null) {
		    if (node.getType() == Node.Type.ELEMENT)
			element = (Element) node;
		}
	    }
	}

	// A null element, for example when there is no view or there is a text range, clears the pane.
	setElement(element);
    }

    @Override
    public boolean isEditingContextSensitive() {
	return true;
    }

    public void namespacePrefixesChanged() {
	// Namespace prefix changes reset the element being edited.
	resetElement();
    }

    public void validityStateChanged() {
    }

    public void saveStateChanged() {
    }

    public void undoStateChanged() {
    }

    public void destroyApp() {
    }
}
