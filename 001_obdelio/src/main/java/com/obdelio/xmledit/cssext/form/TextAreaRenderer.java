/*
 * Renders a multi-line text editor for an element or attribute value: a JTextArea inside a
 * JScrollPane, sized by rows and columns and wrapped by line, by word or not at all. setParameters
 * reads the name/value pairs, and getTemplate caches one scroll pane. doCreateComponent builds a
 * fresh one for each editor and wires its commit triggers: focus loss, Ctrl+Enter (Meta+Enter on
 * macOS) and Escape. The scroll pane is the gadget everywhere, so each accessor digs the text area
 * out of its viewport. The "settingValue" client property on the scroll pane stops programmatic
 * text changes from being treated as user edits.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 An implementation of the ObdeLio form elements/attributes text area
 style extension.
 <p>
 Don't use this class directly. Use instead {@link TextArea} (which
 implements the <code>obdelio:text-area</code> style extension).
*/
public final class TextAreaRenderer extends ValueEditorRenderer
{
	/**
	 * NONE keeps each line on one row with a horizontal scroll bar; LINE breaks at any character;
	 * WORD breaks at word boundaries.
	 */
	public static enum Wrap
	{
		NONE,
		LINE,
		WORD
	}

	/**
	 * -1 until set; any value <= 0 gives a 40-column area, and TextArea lets such an editor
	 * stretch horizontally.
	 */
	public int columns;
	public int rows;
	public Wrap wrap;

	private JTextArea template;
	private JScrollPane templateScroller;

	// ---

	public TextAreaRenderer()
	{
		super("text-area");

		// Initial value of last parameters.
		columns = -1;
		// Three rows unless a positive 'rows' is given.
		rows = 3;
		wrap = Wrap.NONE;

		template = null;
		templateScroller = null;
	}

	public void setParameters(
		StyleValue[] value, Style resolvedStyle, StyledViewFactory factory,
		Element element, Name attributeName)
	{
		super.setParameters(
			value, resolvedStyle, factory,
			element, attributeName);

		// Drops a trailing unpaired value: 7 values give 3 pairs.
		int length = value.length / 2 * 2;

		for (int i = 0; i < length; i += 2) {
			StyleValue p = value[i];

			if (p.type != StyleValue.Type.IDENTIFIER) {
				// Parsing stops here but the parameters already read are kept.
				break; // From for loop.
			}

			String pname = p.string;
			p = value[i+1];

			if ("columns".equals(pname)) {
				// Kept even when zero or negative; createTextArea and TextArea read <= 0 as not
				// given.
				columns = p.intValue(element, -1);
			} else if ("rows".equals(pname)) {
				rows = p.intValue(element, -1);
				if (rows <= 0) {
					rows = 3;
				}
			} else if ("wrap".equals(pname)) {
				String ident = p.stringValue(element);
				// An unknown keyword keeps the current wrap, NONE by default.
				if ("none".equals(ident)) {
					wrap = Wrap.NONE;
				} else if ("line".equals(ident)) {
					wrap = Wrap.LINE;
				} else if ("word".equals(ident)) {
					wrap = Wrap.WORD;
				}
			}
		}
	}

	public int hashCode()
	{
		// XORs the same fields that sameTextAreaRenderer compares, so equal renderers hash
		// equally.
		return super.hashCode() ^ columns ^ rows ^ wrap.hashCode();
	}

	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof TextAreaRenderer)) {
			return false;
		}

		return sameTextAreaRenderer((TextAreaRenderer) obj);
	}

	protected boolean sameTextAreaRenderer(TextAreaRenderer other)
	{
		return sameValueEditorRenderer(other) &&
			columns == other.columns &&
			rows == other.rows &&
			wrap == other.wrap;
	}

	// --- Component creation

	@Override
	public Component getTemplate()
	{
		// Built on first use; the text area is kept as well, but callers get the scroll pane.
		if (template == null) {
			template = createTextArea();
			templateScroller = DialogUtil.createScrollPane(template);
			configureScroller(templateScroller, template);
		}

		return templateScroller;
	}

	private JTextArea createTextArea()
	{
		// The text starts empty; 40 columns is used when no positive column count was given.
		JTextArea template = new JTextArea("", rows, columns > 0 ? columns : 40);

		switch (wrap) {
		case LINE:
			template.setLineWrap(true);
			template.setWrapStyleWord(false);
			break;
		case WORD:
			template.setLineWrap(true);
			template.setWrapStyleWord(true);
			break;
		default:
			template.setLineWrap(false);
			template.setWrapStyleWord(false);
		}

		return template;
	}

	private void configureScroller(JScrollPane scroller, JTextArea gadget)
	{
		// A wrapping area never needs a horizontal scroll bar. A non-wrapping one always shows
		// one, and it is kept out of focus traversal.
		if (gadget.getLineWrap()) {
			// Note: wordWrap does not affect scrollbar display.
			scroller.setHorizontalScrollBarPolicy(
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		} else {
			scroller.setHorizontalScrollBarPolicy(
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
			scroller.getHorizontalScrollBar().setFocusable(false);
		}

		scroller.setVerticalScrollBarPolicy(
			ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		// Scroll bars are not focusable, so Tab moves between editors and not onto the bars.
		scroller.getVerticalScrollBar().setFocusable(false);
	}

	@Override
	protected Component doCreateComponent(final ValueEditorVP editor)
	{
		// Each editor gets its own text area and scroll pane, so the listeners below act on that
		// editor only.
		final JTextArea gadget = createTextArea();
		final JScrollPane scroller = DialogUtil.createScrollPane(gadget);
		configureScroller(scroller, gadget);

		// When the user modifies the text of the JTextArea, mark it as
		// "commit needed".

		gadget.getDocument().addDocumentListener(
			new DocumentListener() {
				public void insertUpdate(DocumentEvent e)
				{
					needCommit();
				}

				public void removeUpdate(DocumentEvent e)
				{
					needCommit();
				}

				private void needCommit()
				{
					if (!Boolean.TRUE.equals(scroller.getClientProperty("settingValue"))) {
						// Only the first edit after a commit notifies the document of pending
						// changes; later keystrokes find the flag already set.
						if (!isCommitNeeded(editor, scroller)) {
							setCommitNeeded(editor, scroller, true);

							SendDocumentEvent.pendingChanges(
								editor.getView().getModel().getDocument());
						}
					}
				}

				// Attribute changes are ignored; only inserted or removed text counts as an edit.
				public void changedUpdate(DocumentEvent e)
				{}
			});

		// Starts the guard flag FALSE, so the first user edit is seen.
		scroller.putClientProperty("settingValue", Boolean.FALSE);

		// Editor loses_focus => commit.
		// Pressing Ctrl+ENTER (Meta+ENTER on Mac) in the text area => commit.
		// Pressing ESCAPE in the text area => restore original value.

		gadget.addFocusListener(
			new FocusAdapter() {
				public void focusLost(FocusEvent e)
				{
					if (isCommitNeeded(editor, scroller)) {
						editor.autoCommit(e);
					}
				}
			});

		int modifier;
		if (SystemUtil.IS_MAC_OS) {
			modifier = KeyEvent.META_DOWN_MASK;
		} else {
			modifier = KeyEvent.CTRL_DOWN_MASK;
		}

		// A child keymap whose parent is the area's current keymap, so the bindings below apply to
		// this area alone and leave the shared keymap untouched.
		Keymap keymap = JTextComponent.addKeymap(null, gadget.getKeymap());

		keymap.addActionForKeyStroke(
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, modifier),
			new AbstractAction() {
				public void actionPerformed(ActionEvent e)
				{
					// Commits only when there is an uncommitted edit, so pressing the keys again
					// does nothing.
					if (isCommitNeeded(editor, scroller)) {
						commit(editor, scroller, true);
					}
				}
			});

		keymap.addActionForKeyStroke(
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			new AbstractAction() {
				public void actionPerformed(ActionEvent e)
				{
					// Runs only when there is an uncommitted edit; otherwise Escape does nothing
					// here.
					if (isCommitNeeded(editor, scroller)) {
						configure(editor, scroller);
					}
				}
			});

		gadget.setKeymap(keymap);

		return scroller;
	}

	// ---

	protected boolean setValue(ValueEditorVP editor, Component gadget,
		String value)
	{
		// The gadget is a JScrollPane containing a JTextArea.

		JScrollPane scroller = (JScrollPane) gadget;
		// Raised so the document listener ignores the setText below; it is lowered again before
		// the return.
		scroller.putClientProperty("settingValue", Boolean.TRUE);

		JTextArea gadgetTextComponent = (JTextArea) scroller.getViewport().getView();

		// A null value shows an empty area and returns false.
		gadgetTextComponent.setText((value == null) ? "" : value);
		// Shows the start of the text rather than leaving the caret at the end after setText.
		gadgetTextComponent.setCaretPosition(0);

		scroller.putClientProperty("settingValue", Boolean.FALSE);
		return value != null;
	}

	protected String getValue(ValueEditorVP editor, Component gadget)
	{
		// Returns the text exactly as typed, with no trimming.
		return ((JTextArea) ((JScrollPane)
				gadget).getViewport().getView()).getText();
	}

	protected void showError(ValueEditorVP editor, Component gadget)
	{
		JTextArea gadgetTextArea = (JTextArea) ((JScrollPane)
			gadget).getViewport().getView();

		// Beeps, selects all text and takes focus so the user can retype; unlike SpinnerRenderer,
		// it neither calls super.showError nor reconfigures.
		gadgetTextArea.getToolkit().beep();
		gadgetTextArea.selectAll();
		gadgetTextArea.requestFocus();
	}

	// ---

	protected void setFont(ValueEditorVP editor, Component gadget, Font font)
	{
		getTextArea(gadget).setFont(font);
	}

	protected void setForeground(ValueEditorVP editor, Component gadget, Color color)
	{
		JTextArea gadgetTextArea = getTextArea(gadget);

		if (color == null) { // Use stock color.
			color = getStockColor(gadgetTextArea, true);
		}

		gadgetTextArea.setForeground(color);
	}

	protected void setBackground(ValueEditorVP editor, Component gadget, Color color)
	{
		JTextArea gadgetTextArea = getTextArea(gadget);

		if (color == null) { // Use stock color.
			color = getStockColor(gadgetTextArea, false);
		}

		gadgetTextArea.setBackground(color);
	}

	private static final JTextArea getTextArea(Component gadget)
	{
		// The view of the scroll pane's viewport is always the JTextArea from createTextArea.
		return (JTextArea) ((JScrollPane) gadget).getViewport().getView();
	}

	// ---

	public int getFirstBaseLine(ComponentImageBox imageBox)
	{
		// Passes rows so FormUtil can place the first baseline (false) and the last baseline
		// (true) of a multi-row box.
		return FormUtil.getBaseLine((ValueEditorVP) imageBox, rows, false);
	}

	public int getLastBaseLine(ComponentImageBox imageBox)
	{
		return FormUtil.getBaseLine((ValueEditorVP) imageBox, rows, true);
	}

}
