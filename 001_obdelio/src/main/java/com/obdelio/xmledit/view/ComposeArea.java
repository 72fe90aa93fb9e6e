/*
 * Handles input method composition for a document view. Committed characters go into the document
 * through the view, and the still-uncommitted text is drawn in a shaded box near the caret.
 * refresh() builds the text layout and the box rectangle, and paint() draws from them. The class
 * also answers the input method's questions about screen location, hit offsets and committed or
 * selected text, using the dot and mark of the view's mark manager. Document and mark listeners
 * are registered on the first input method callback. Any later document edit or mark move not
 * caused by its own insertion ends the composition.
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.ElementNameEvent;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xmledit.edit.MarkChangeEvent;
import com.obdelio.xmledit.edit.MarkChangeListener;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ComposeArea
implements InputMethodListener,
	InputMethodRequests,
	DocumentListener,
	MarkChangeListener
{
	protected DocumentView docView;
	protected Document document;
	/**
	 * True while document and mark listeners are still waiting to be registered; the first input
	 * method callback clears it and registers them.
	 */
	protected boolean registerListeners;

	protected Font composeFont;
	protected AttributedString composedText;
	protected TextHitInfo caretPos;
	/**
	 * Rebuilt by refresh(); it is non-null whenever area is non-null, which paint(),
	 * getTextLocation() and getLocationOffset() rely on.
	 */
	protected TextLayout composedTextLayout;
	/**
	 * Compose box in view coordinates, shadow included; null means no box is shown.
	 */
	protected Rectangle area;
	/**
	 * True only while committed text is being inserted, so the document and mark events that
	 * insertion fires do not cancel the composition.
	 */
	protected boolean insertingText;
	protected boolean batchEditing;
	/**
	 * Cancel request recorded during a batch edit and carried out in editCompleted().
	 */
	protected boolean cancelCompose;
	/**
	 * Set when the composition is being ended; text delivered meanwhile is dropped until the
	 * delayed null event clears it.
	 */
	protected boolean cancelingCompose;

	/**
	 * Margin between the border and the text on every side; PADx2 is added to both width and
	 * height.
	 */
	protected final static int PAD = 5;
	protected final static int PADx2 = PAD*2;
	/**
	 * Offset of the drop shadow; area is enlarged by this much in each direction.
	 */
	protected final static int SHADOW = 3;

	protected final static Color COMPOSE_BACKGROUND = 
		new Color(0xFF, 0xFF, 0xE0);
	protected final static Color COMPOSE_SHADOW = 
		new Color(0x80, 0x80, 0x80, 128);
	protected final static Color COMPOSE_FOREGROUND = Color.black;
	protected final static Color COMPOSE_BORDER = Color.gray;
	protected final static Color COMPOSE_CARET = Color.red;


	public ComposeArea(DocumentView docView)
	{
		this.docView = docView;
		setDocument(docView.getDocument());
	}

	public DocumentView getDocumentView()
	{
		return docView;
	}

	public void setDocument(Document doc)
	{
		// If registration was still pending, nothing was added yet, so clearing the flag is
		// enough; otherwise the listeners are removed.
		if (document != null) {
			docView.getGadgetPanel().removeInputMethodListener(this);

			if (registerListeners) {
				registerListeners = false;
			} else {
				unregisterListeners();
			}
			document = null;
		}

		if (doc != null) {
			document = doc;
			// Document and mark listeners are not added here but on the next input method
			// callback.
			registerListeners = true;
			docView.getGadgetPanel().addInputMethodListener(this);
		}
	}

	protected void unregisterListeners()
	{
		docView.getMarkManager().removeMarkChangeListener(this);
		document.removeDocumentListener(this);
	}

	protected void registerListeners()
	{
		document.addDocumentListener(this, false);
		docView.getMarkManager().addMarkChangeListener(this);
	}

	public Document getDocument()
	{
		return document;
	}

	public void paint(Graphics g)
	{
		// Nothing is drawn without a box, including when refresh() had no Graphics to build the
		// layout.
		if (area == null) {
			return;
		}

		Graphics2D g2 = (Graphics2D) g;
		g2.setFont(getComposeFont());
		PaintUtil.configureTextRendering(g2);

		int x = area.x;
		int y = area.y;
		// The body leaves room for the shadow strip on the right and bottom.
		int width = area.width - SHADOW;
		int height = area.height - SHADOW;
		
		g2.setColor(COMPOSE_SHADOW);
		g2.fillRect(x + SHADOW, y + SHADOW, width, height);
		
		g2.setColor(COMPOSE_BACKGROUND);
		g2.fillRect(x, y, width, height);

		g2.setColor(COMPOSE_BORDER);
		g2.drawRect(x, y, width - 1, height - 1);

		double tx = (x + PAD);
		// Moves the origin to the text baseline, which is the top margin plus the layout ascent.
		double ty = (y + PAD + composedTextLayout.getAscent());

		g2.translate(tx, ty);

		g2.setColor(COMPOSE_FOREGROUND);
		composedTextLayout.draw(g2, 0f, 0f);
		
		if (caretPos != null) {
			Shape caretShape = composedTextLayout.getCaretShape(caretPos);
			g2.setColor(COMPOSE_CARET);
			g2.fill(caretShape);
			g2.draw(caretShape);
		}
		
		// Undoes the translation so the caller's Graphics is left as it was.
		g2.translate(-tx, -ty);
	}
	
	protected Font getComposeFont()
	{
		if (composeFont == null) {
			// Computed once and reused by paint(), refresh() and the FONT attribute of composed
			// text.
			composeFont = docView.getGadgetPanel().getFont();
			// A "Serif" font, sized after the gadget panel font.
			composeFont = new Font("Serif", Font.PLAIN, 
				AWTUtil.pxFontSize(composeFont, 4));
		}

		return composeFont;
	}

	public void inputMethodTextChanged(InputMethodEvent event)
	{
		if (registerListeners) {
			registerListeners = false;
			registerListeners();
		}

		// A null event comes only from the cancel timer and resets every compose field.
		if (event == null) {
			cancelingCompose = false;
			composedText = null;
			caretPos = null;
		} else {
			AttributedCharacterIterator text = event.getText();

			// While a cancel is in progress, incoming text is ignored and the box is cleared.
			if (text != null && !cancelingCompose) {
				int textBegin = text.getBeginIndex();
				int textEnd = text.getEndIndex();
				int textLength = textEnd - textBegin;

				int committedCount = event.getCommittedCharacterCount();

				// The leading committed characters are inserted into the
				// document; the remaining uncommitted characters are shown
				// in the compose area.

				int uncommittedCount = textLength - committedCount;
				// For example, with text "abcd" and a committed count of 2, "ab" is inserted into
				// the document and "cd" stays in the box.
				if (uncommittedCount > 0) {
					composedText = new AttributedString(text, 
						textBegin + committedCount, textEnd);
					composedText.addAttribute(
						TextAttribute.FONT, getComposeFont());
				} else {
					composedText = null;
				}

				// Committed characters are dropped when the view is not editable or cannot insert
				// at the caret.
				if (committedCount > 0 && docView.isEditable() &&
				    docView.canInsertString()
				) {
					StringBuilder sb = new StringBuilder();
					char c = text.first();
					for (int i = 0; i < committedCount; ++i) {
						sb.append(c);
						c = text.next();
					}

					// The finally block resets the flag even if insertString throws.
					insertingText = true;
					try {
						docView.insertString(sb.toString(),
							docView.getOverwriteMode());
					} finally {
						insertingText = false;
					}
				}
			} else {
				composedText = null;
			}

			caretPos = event.getCaret();
		}

		refresh();
	}

	protected void refresh()
	{
		// Both fields are cleared first, so any early exit leaves no box.
		composedTextLayout = null;

		Rectangle old = area;
		area = null; 

		if (composedText != null) {
			int x = -1;
			int y = -1;
			int w = 0;
			int h = 0;

			Rectangle visibleRect = docView.getVisibleRectangle();
			Rectangle caretRect = docView.getCaretBounds();
			// Places the box just below and to the right of the caret, falls back to the top-left
			// of the visible rectangle, and otherwise starts at (-1, -1).
			if (caretRect != null && caretRect.height > 0) {
				x = caretRect.x + caretRect.width + 1;
				y = caretRect.y + caretRect.height + 1;
			} else if (visibleRect != null &&
				   visibleRect.width > 0 && visibleRect.height > 0) {
				x = visibleRect.x;
				y = visibleRect.y;
			}


			// The TextLayout is built here and reused by paint().

			Graphics g = docView.getGraphics();
			// Without a Graphics there is no font render context, so area stays null and only the
			// old box gets repainted.
			if (g != null) {
				try {
					Graphics2D g2 = (Graphics2D) g;
					g2.setFont(getComposeFont());
					PaintUtil.configureTextRendering(g2);

					composedTextLayout = new TextLayout(
						composedText.getIterator(), 
						g2.getFontRenderContext());
				} finally {
					g.dispose();
				}

				Rectangle2D bounds = composedTextLayout.getBounds();
				// For example, a bounds width of 3.2 becomes 4, is raised to 10, and becomes 20
				// with margins and 23 once the shadow is added.
				w = (int) Math.ceil(bounds.getWidth());
				// Minimum width.
				if (w < 10) {
					w = 10;
				}
				h = (int) Math.ceil(composedTextLayout.getAscent() +
					composedTextLayout.getDescent());
				
				// Add margins.
				w += PADx2;
				h += PADx2;

				// Make sure that the compose area stays inside visibleRect
				// whenever possible.

				if (visibleRect != null &&
				    visibleRect.width > 0 && visibleRect.height > 0) {
					if (x < visibleRect.x) {
						x = visibleRect.x;
					}
					if (y < visibleRect.y) {
						y = visibleRect.y;
					}
					
					// The right and bottom checks run after the left and top checks, so a box
					// larger than the visible rectangle ends up aligned to its right or bottom
					// edge. For example, with visible x 0, width 200, w 30 and caret x 190, x
					// becomes 170.
					if (x + w > visibleRect.x + visibleRect.width) {
						x = visibleRect.x + visibleRect.width - w;
					}
					if (y + h > visibleRect.y + visibleRect.height) {
						y = visibleRect.y + visibleRect.height - h;
					}
				}

				// Clamping used w and h without the shadow, so the shadow can extend SHADOW pixels
				// past the visible edge.
				area = new Rectangle(x, y, w + SHADOW, h + SHADOW);
			}
		}

		Rectangle r = null;

		if (area == null) {
			if (old == null) {
				r = null;
			} else {
				r = old;
			}	
		} else {
			if (old == null) {
				r = area;
			} else {
				// Repainting the union erases the old box and draws the new one in a single
				// request.
				r = old.union(area);
			}
		}

		if (r != null) {
			docView.repaint(r.x, r.y, r.width, r.height, false);
		}
	}

	public void caretPositionChanged(InputMethodEvent event)
	{
		if (registerListeners) {
			registerListeners = false;
			registerListeners();
		}

		// Only the caret changes, so the existing layout and area are repainted without a rebuild.
		caretPos = event.getCaret();
		repaint();
	}

	protected void repaint()
	{
		if (area != null) {
			docView.repaint(area.x, area.y, area.width, area.height, false);
		}
	}

	/**
	 * Returns a screen rectangle. Inside the box, the caret shape is offset by the box origin, the
	 * margin and the ascent. For horizontal text the result has zero width and caret height.
	 * Otherwise it falls back to the view caret, or the visible rectangle with height 10.
	 */
	public Rectangle getTextLocation(TextHitInfo offset)
	{
		int x = -1;
		int y = -1;
		int w = 0;
		int h = 0;
		
		if (area != null && offset != null) {
			Shape shape = composedTextLayout.getCaretShape(offset);
			Rectangle rect = shape.getBounds();

			x = rect.x;
			y = rect.y;
			if (composedTextLayout.isVertical()) {
				w = rect.width;
			} else {
				h = rect.height;
			}

			x += area.x + PAD;
			y += area.y + PAD + (int) Math.rint(composedTextLayout.getAscent());
		} else {
			Rectangle caretRect = docView.getCaretBounds();
			if (caretRect != null && caretRect.height > 0) {
				x = caretRect.x;
				y = caretRect.y;
				h = caretRect.height;
			} else {
				Rectangle visibleRect = docView.getVisibleRectangle();
				if (visibleRect != null &&
				    visibleRect.width > 0 && visibleRect.height > 0) {
					x = visibleRect.x;
					y = visibleRect.y;
					h = 10; // Put something, anything!
				}
			}
		}

		point.x = x;
		point.y = y;
		// The gadget-to-panel-to-screen order matches the reverse conversion in
		// getLocationOffset().
		docView.gadgetToPanel(point);
		SwingUtilities.convertPointToScreen(point, docView.getGadgetPanel());

		return new Rectangle(point.x, point.y, w, h);
	}

	/**
	 * Converts screen coordinates back to layout coordinates and hit-tests only inside area,
	 * shadow included; points outside return null.
	 */
	public TextHitInfo getLocationOffset(int x, int y)
	{
		if (area == null) {
			return null;
		}

		point.x = x;
		point.y = y;
		SwingUtilities.convertPointFromScreen(point, docView.getGadgetPanel());
		docView.panelToGadget(point);

		if (point.x >= area.x && point.x < area.x + area.width &&
                    point.y >= area.y && point.y < area.y + area.height) {
			point.x -= area.x + PAD;
			point.y -= area.y + PAD + 
				(int) Math.rint(composedTextLayout.getAscent());
			return composedTextLayout.hitTestChar(point.x, point.y);
		}

		return null;
	}

	/**
	 * The offset is relative to the dot's text node, not to the whole document, as are
	 * getCommittedText() and getCommittedTextLength().
	 */
	public int getInsertPositionOffset()
	{
		int n = 0;

		MarkManager markManager = docView.getMarkManager();
		if (markManager != null) {
			TextLocation dot = markManager.getDot();
			if (dot != null) {
				n = dot.getOffset();
			}
		}

		return n;
	}

	public AttributedCharacterIterator getCommittedText(
		int beginOffset, int endOffset, 
		AttributedCharacterIterator.Attribute []attributes)
	{
		String text = "";

		MarkManager markManager = docView.getMarkManager();
		if (markManager != null) {
			TextLocation dot = markManager.getDot();
			if (dot != null) {
				text = dot.getTextNode().getText();
			}
		}

		// The begin and end offsets must lie within the dot node's text, or
		// AttributedString.getIterator throws IllegalArgumentException.
		return new AttributedString(text).getIterator(attributes,
			beginOffset, endOffset);
	}

	public int getCommittedTextLength()
	{
		int length = 0;

		MarkManager markManager = docView.getMarkManager();
		if (markManager != null) {
			TextLocation dot = markManager.getDot();
			if (dot != null) {
				length = dot.getTextNode().getTextLength();
			}
		}

		return length;
	}

	public AttributedCharacterIterator cancelLatestCommittedText(
		AttributedCharacterIterator.Attribute []attributes)
	{
		// Returning null means the latest committed text cannot be cancelled.
		return null;
	}

	public AttributedCharacterIterator getSelectedText(
		AttributedCharacterIterator.Attribute []attributes)
	{
		String text = "";

		MarkManager markManager = docView.getMarkManager();
		if (markManager != null) {
			if (markManager.getSelected() == null) {
				// If there is a non-contiguous selection, consider that nothing
				// is selected.

				TextLocation dot = markManager.getDot();
				TextLocation mark = markManager.getMark();
				if (dot != null && mark != null) {
					TextNode textNode1 = mark.getTextNode();
					int offset1 = mark.getOffset();
					TextNode textNode2 = dot.getTextNode();
					int offset2 = dot.getOffset();

					// Text is returned only when mark and dot share one text node. For example,
					// mark 7 and dot 3 are swapped and give substring(3, 7).
					if (textNode1 == textNode2 && offset1 != offset2) {
						if (offset1 > offset2) {
							int offset = offset2;
							offset2 = offset1;
							offset1 = offset;
						}
						text = textNode2.getText().substring(offset1, offset2);
					}
				}
			}
		}

		return new AttributedString(text).getIterator();
	}

	/**
	 * Scratch point overwritten by both coordinate conversions on every call.
	 */
	private Point point = new Point();

	// --------------------------------------------------------------------
	// DocumentListener
	// --------------------------------------------------------------------

	public void editStarted(EditEvent e, int index)
	{
		// Starting a batch edit clears any cancel left over from an earlier one.
		batchEditing = true;
		cancelCompose = false;
	}

	public void editCompleted(EditEvent e, int index)
	{
		batchEditing = false;

		if (cancelCompose) {
			cancelCompose = false;
			cancelCompose();
		}
	}

	public void treeChanged(TreeEvent e, int index)
	{
		// Every change callback funnels into documentChanged(); only eventHappened is ignored.
		documentChanged();
	}

	public void attributeChanged(AttributeEvent e, int index)
	{
		documentChanged();
	}

	public void processingInstructionChanged(ProcessingInstructionEvent e, 
		int index)
	{
		documentChanged();
	}

	public void elementNameChanged(ElementNameEvent e, int index)
	{
		documentChanged();
	}

	public void textChanged(TextEvent e, int index)
	{
		documentChanged();
	}

	public void inclusionUpdated(InclusionUpdatedEvent e, int index)
	{
		documentChanged();
	}

	public void eventHappened(DocumentEvent e, int index)
	{
	}

	/**
	 * Cancels only when a box is shown and the change did not come from its own insertion; inside
	 * a batch edit the cancel waits for editCompleted().
	 */
	protected void documentChanged()
	{
		if (area != null) {
			if (!insertingText) {
				if (batchEditing) {
					cancelCompose = true;
				} else {
					cancelCompose();
				}
			}
		}
	}

	protected void cancelCompose()
	{
		if (area != null) {
			// The flag is set before endComposition so any text the input method delivers while
			// finishing is discarded.
			cancelingCompose = true;
			docView.getGadgetPanel().getInputContext().endComposition();

			// Reset the compose state a little later, once the composition
			// has ended.
			Timer timer = new Timer(100, new ActionListener() {
				public void actionPerformed(ActionEvent ev)
				{
					inputMethodTextChanged(null);
				}
			});
			// The single-shot Swing timer fires on the event thread about 100 ms later and calls
			// inputMethodTextChanged(null), which clears the state and repaints the old box away.
			timer.setRepeats(false);
			timer.start();
		}
	}


	// --------------------------------------------------------------------
	// MarkChangeListener
	// --------------------------------------------------------------------

	public void markChanged(MarkChangeEvent e)
	{
		// Unlike document changes, a mark move cancels at once, even during a batch edit.
		if (area != null) {
			if (!insertingText) {
				cancelCompose();
			}
		}
	}
}
