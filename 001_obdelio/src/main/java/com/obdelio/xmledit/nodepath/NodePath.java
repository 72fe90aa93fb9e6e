package com.obdelio.xmledit.nodepath;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.URIListTransferable;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;

/**
* NodePath displays the root-to-node path for a given Node and 
* notifies {@link NodePathListener NodePathListener}s when one of 
* the nodes of this path is clicked.
* Element tags may be followed by details supplied by 
* {@link NodePathAttributes NodePathAttributes}; these details 
* are displayed in a special color.
* When dragging is enabled, a document icon is displayed left of 
* the path. This icon may be dragged in order to copy the URL of 
* the source document.
*/
public class NodePath extends JComponent
{
    /**
    * Indicates that an item is read-only.
    */
    protected static final byte STATE_READ_ONLY = 0x01;

    /**
    * Storage for node path items.
    * An item contains both the node and its corresponding tag.
    */
    protected static class Item
    {
	public Node node;
	public String tag;

	/**
	 * Offset of the details part within tag, or -1 if none.
	 */
	public int detailsCharOffset;

	/**
	 * Bit flags such as STATE_READ_ONLY.
	 */
	public byte state;

	/**
	 * Both are in path coordinates, before any shift for a narrow component.
	 */
	public int x, width;
    }

    //////////////////////////////////////////////////////////////////

    protected Node displayedNode;

    // Includes the document icon (if applicable) and the margins.
    // This is the size of the path, independent of the actual size
    // of this component.
    protected Dimension intrinsicSize;

    /**
    * Path items from the root element to the displayed node. 
    * Null until laid out or when no node is displayed.
    */
    protected Item[] items;

    /**
     * Always null or an element of items.
     */
    protected Item hoverItem;

    protected EventListenerList listenerList;

    // Outline color of the hovered tag.
    protected Color hoverColor;

    // Color of the details part of the tag but only if 
    // STATE_READ_ONLY is not set.
    protected Color detailsColor;

    // Color of entire tag if STATE_READ_ONLY is set. 
    protected Color readOnlyColor;

    // See setDragEnabled().
    protected boolean dragEnabled;
    
    protected static Icon docIcon;

    // Initialized by the constructor.
    protected static int SEPARATOR_SIZE;

    // Initialized by the constructor.
    protected static int MARGIN_WIDTH, MARGIN_HEIGHT;

    /**
    * Creates a blank NodePath.
    */
    public NodePath()
    {
	listenerList = new EventListenerList();
	setDoubleBuffered(true);

	setToolTipText(""); // So that getToolTipText() is called.

	// Default look
	this.setForeground(MultiLineJLabel.getLabelForeground());
	// setBackground also derives hoverColor, readOnlyColor and detailsColor, so they exist before
	// the first paint.
	this.setBackground(MultiLineJLabel.getLabelBackground());
	this.setFont(MultiLineJLabel.getLabelFont());

	// Shared static resources, initialized once.
	if (docIcon == null) {
	    docIcon = createDocumentIcon();
	    SEPARATOR_SIZE = AWTUtil.px(11);
	    MARGIN_WIDTH = MARGIN_HEIGHT = AWTUtil.px(4);
	}

	setTransferHandler(new TransferHandler() {
		@Override
		public int getSourceActions(JComponent c) {
		    // Without a source URL the component offers no drag action at all.
		    if (getDocumentURL() == null) {
			return TransferHandler.NONE;
		    } else {
			return TransferHandler.COPY;
		    }
		}
		
		@Override
		protected Transferable createTransferable(JComponent c) {
		    Transferable trans = null;
		    URL url;

		    // dragEnabled is checked again because the transfer handler can be invoked without
		    // going through mousePressed.
		    if (dragEnabled && (url=getDocumentURL()) != null) {
			trans = new URIListTransferable(url);
		    }

		    return trans;
		}
	    });

	addMouseListener(new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
		    if (documentClicked(e)) {
			// Exact equality means only a plain left press with no modifier key starts a drag.
			if (dragEnabled && e.getModifiers()==InputEvent.BUTTON1_MASK) {
			    getTransferHandler().exportAsDrag(NodePath.this, e, 
							      TransferHandler.COPY);
			} else if (e.isPopupTrigger()) {
			    showDocumentMenu(e);
			}
		    } else if (e.getClickCount() == 1 && displayedNode != null) {
			notifyListeners(e.getModifiers(), e.getPoint());
		    }
		}
		
		private boolean documentClicked(MouseEvent e) {
		    if (getDocumentURL() == null) {
			return false;
		    } else {
			int mx = translateMouseClick(e.getX());
			// The document area is everything left of the midpoint of the separator before the
			// first tag.
			return items != null && items.length > 0
			    && mx < items[0].x-SEPARATOR_SIZE/2;
		    }
		}

                @Override
		public void mouseReleased(MouseEvent e) {
                    if (documentClicked(e) && e.isPopupTrigger()) {
			showDocumentMenu(e);
		    }
                }

		public void mouseEntered(MouseEvent e) {
		    resetHoverItem();
		}
		
		public void mouseExited(MouseEvent e) {
		    resetHoverItem();
		}
	    });

	addMouseMotionListener(new MouseMotionAdapter() {
		public void mouseMoved(MouseEvent e) {
		    Item item = mouseXToItem(e.getX());

		    if (item != hoverItem) {
			resetHoverItem();
			if (item != null) {
			    hoverItem = item;
			    repaintTag(hoverItem, true);
			}
		    }
		}
	    });
    }

    protected Icon createDocumentIcon() {
	return new IconResource(NodePath.class, 
                        "document.png");
    }

    protected URL getDocumentURL() {
	Document doc = getDocument();
	return doc == null ? null : doc.getSourceURL();
    }

    protected Document getDocument() {
	Document doc = null;

	// The document is taken from the root-most item; null when nothing has been laid out.
	if (items != null && items.length > 0) {
	    doc = items[0].node.getDocument();
	}
	
	return doc;
    }
    
    protected Item mouseXToItem(int mx) {
	Item found = null;

	if (items != null) {
	    mx = translateMouseClick(mx);
	    for (int i=items.length-1; i >= 0; --i) {
		Item item = items[i];
		// Unlike mouseXToNode, this tests only the tag's own bounds, so no hover outline appears
		// over separators.
		if (mx >= item.x && mx <= item.x+item.width) {
		    found = item;
		    break;
		}
	    }
	}

	return found;
    }

    protected int translateMouseClick(int mx) {
	if (intrinsicSize == null) {
	    relayout();
	}
	
	int width = getWidth();

	if (intrinsicSize.width > width) {
	    // Converts a component x into the path's own coordinates, where item.x lives, by undoing
	    // the right alignment; e.g. intrinsic width 300, width 200 and mouse x 10 give 110.
	    mx += intrinsicSize.width - width;
	}

	return mx;
    }
    
    protected void resetHoverItem() {
	if (hoverItem != null) {
	    Item item = hoverItem;
	    hoverItem = null;
	    repaintTag(item, false);
	}
    }

    // Repaints a single tag, optionally with its hover outline.
    protected void repaintTag(Item item, boolean tagBackgroundIsSpecial) {
	// This Graphics is obtained here rather than passed in, so this method must dispose of it,
	// which the finally block does.
	Graphics g = getGraphics();

	try {
	    AWTUtil.setTextAntialiasing(g);

	    Font font = getFont();
	    g.setFont(font);

	    FontMetrics fm = g.getFontMetrics(font); 
	    int ascent = fm.getAscent();
	    int descent = fm.getDescent();

	    int x = item.x;
	    int width = getWidth();
	    if (intrinsicSize.width > width) {
		// Partially or completely invisible (hidden on the 
		// left of the screen)
		x -= intrinsicSize.width - width;
	    }

	    int fillX = x;
	    // The cleared box matches the box outlined by paintTag: it starts at MARGIN_HEIGHT and is
	    // ascent+descent high. This is what erases an old hover outline.
	    int fillY = MARGIN_HEIGHT;

	    int w = item.width;
	    int h = ascent + descent;

	    // Enlarge the cleared area on platforms having the thin 
	    // rectangle drawing bug.
	    if (AWTUtil.hasDrawThinRectBug()) {
		fillX--;
		fillY--;
		w += 2;
		h += 2;
	    }
	    
	    g.setColor(getBackground());
	    g.fillRect(fillX, fillY, w, h);

	    // Same baseline as paintItems, so the redrawn tag overlays the painted one exactly.
	    paintTag(g, item, x, MARGIN_HEIGHT+ascent,
		     getForeground(), tagBackgroundIsSpecial);
	} finally {
	    g.dispose();
	}
   }

   protected void notifyListeners(int modifiers, Point where) {
	Node node = mouseXToNode(where.x);
	if (node != null) {
	    fireNodeSelected(new NodePathEvent(this, modifiers, where, node));
	}
    }

    protected Node mouseXToNode(int mx) {
	Node found = null;

	if (items != null) {
	    mx = translateMouseClick(mx);

	    int half = SEPARATOR_SIZE/2;

	    for (int i=items.length-1; i >= 0; --i) {
		Item item = items[i];
		// The hit zone reaches half a separator on each side, so a click on a chevron selects a
		// neighbouring node. Where two zones touch, looping from the end favours the deeper item.
		if (mx >= item.x-half && mx <= item.x+item.width+half) {
		    found = item.node;
		    break;
		}
	    }
	}

	return found;
    }

    protected void fireNodeSelected(NodePathEvent e) {
	Object[] list = listenerList.getListenerList();

	// Note that list contains class-objects and class instances 
	// interleaved!

	for (int i=list.length-2; i >= 0; i -= 2) {
	    // The array holds (class, listener) pairs, so i steps by 2. Going backwards notifies the
	    // last added listener first.
	    if (list[i] == NodePathListener.class) {
		((NodePathListener)list[i+1]).nodeSelected(e);
	    }
	}
    }
    
    // Designed to be overridden.
    protected void showDocumentMenu(MouseEvent e) {
    }

    /**
    * Determines the tooltip string for the tag displayed for the 
    * given mouse event.
    * If dragging is enabled and the mouse event occurs over the 
    * document icon then this method returns the label used to 
    * designate the URL of the document (see {@link URLUtil#toLabel 
    * URLUtil.toLabel}).
    *
    * @return A tooltip string (HTML for tags) or NULL.
    */
    @Override
    public String getToolTipText(MouseEvent e)
    {
	String tooltip = null;

	int mx = e.getX();
	Node node = mouseXToNode(mx);

	if (node == null) {
	    if (dragEnabled && items != null && items.length > 0) {
		mx = translateMouseClick(mx);
		if (mx < items[0].x-SEPARATOR_SIZE/2) {
		    // Document icon
		    tooltip = getToolTipText(items[0].node.getDocument());
		}
	    }
	} else {
	    tooltip = getToolTipText(node);
	}

	return tooltip;
    }

    protected String getToolTipText(Document doc) {
	URL url = doc == null ? null : doc.getSourceURL();
	if (url == null) {
	    return null;
	} else {
	    return URLUtil.toLabel(url);
	}
    }

    protected String getToolTipText(Node node) {	
	StringBuilder tooltip = new StringBuilder();
	tooltip.append("<html>");
	tooltip.append("<b>");

	Element el = null;
	Node.Type type = node.getType();

	if (type == Node.Type.ELEMENT) {
	    el = (Element)node;
	    tooltip.append(el.getName().format(false, el));
	} else {
	    tooltip.append('#');
	    tooltip.append(type.toString());
	    if (type == Node.Type.PROCESSING_INSTRUCTION) {
		tooltip.append('(');
		ProcessingInstruction pi = (ProcessingInstruction)node;
		tooltip.append(pi.getTarget());
		tooltip.append(')');
	    }
	}

	tooltip.append("</b>");

	if (el != null) {
	    appendAttributes(el, tooltip);
	}

	return tooltip.toString();
    }

    /**
    * Constructs a tooltip string in HTML for the given {@link Element}.
    * 
    * @return A tooltip string in HTML or NULL if the given element
    * has no attributes.
    */
    public static final String getElementToolTip(Element el) {
	if (el.getAttributeCount() == 0) {
	    return null;
	}

	StringBuilder tooltip = new StringBuilder();
	tooltip.append("<html>");
	tooltip.append("<b>");
	tooltip.append(el.getName().format(false, el));
	tooltip.append("</b>");

	appendAttributes(el, tooltip);

	return tooltip.toString();
    }

    /**
    * Appends the attributes of the given element, if any, to the given 
    * buffer.
    */
    protected static final void appendAttributes(Element el,
        /*@out*/ StringBuilder tooltip)
    {
	int count = el.getAttributeCount();

	switch (count) {
	case 0:
	    break;

	// A single attribute is read directly, avoiding the array copy and the sort.
	case 1:
	    Iterator iter = el.getAttributes(false);
	    tooltip.append("<br>\n");
	    appendAttribute((Attribute)iter.next(), tooltip);
	    break;

	default:
	    Attribute[] atts = el.getAllAttributes();
	    Arrays.sort(atts, Attribute.COMPARE_BY_NAME);

	    // The count is taken from getAttributeCount, so getAllAttributes must return at least that
	    // many entries.
	    for (int i=0; i < count; ++i) {
		tooltip.append("<br>\n");
		appendAttribute(atts[i], tooltip);
	    }
	    break;
	}
    }

    protected static final void appendAttribute(Attribute att, 
        /*@out*/ StringBuilder tooltip)
    {
	tooltip.append("\u2022\u00A0"); // bullet + unbreakable space
	tooltip.append("<b>");
	tooltip.append(att.name.format(true, att.element));
	tooltip.append("</b>=");

	String value = att.value;
	int maxLength = 64*2;
	int len = value.length();
	if (len > maxLength) {
	    // Make it shorter 
	    int n = maxLength/2;
	    // With maxLength 128 and n=64, the result keeps the first 63 chars, an ellipsis and the
	    // last 64 chars, 128 chars in all.
	    value = value.substring(0, n-1) + "\u2026" + value.substring(len-n);
	}

	// Escape the value for XML.
	XMLText.quoteXML(value, tooltip);
    }

    //////////////////////////////////////////////////////////////////

    /**
    * Always returns <code>true</code>.
    */
    @Override
    public boolean isOpaque() {
	// paintComponent fills the whole bounds with the background, so nothing behind needs painting.
	return true;
    }

    /**
    * Ignored since NodePath always consider its border to be blank.
    */
    @Override
    public void setBorder(Border b) {
    }

    /**
    * Always returns <code>false</code>.
    */
    @Override
    public boolean isFocusable() {
	return false;
    }

    /**
    * Adds a {@link NodePathListener NodePathListener} for receiving 
    * {@link NodePathEvent NodePathEvent}s from this NodePath.
    *
    * @param l A NodePathListener used to listen to {@link 
    * NodePathEvent NodePathEvent}s from this NodePath.
    */
    public void addNodePathListener(NodePathListener l) {
	listenerList.add(NodePathListener.class, l);
    }

    /**
    * Removes a {@link NodePathListener NodePathListener} from 
    * the list of <code>NodePathListener</code>s registered with 
    * this NodePath.
    *
    * @param l A <code>NodePathListener</code> to be removed from 
    * the list of <code>NodePathListener</code>s registered with 
    * this <code>NodePath</code>.
    */
    public void removeNodePathListener(NodePathListener l) {
	listenerList.remove(NodePathListener.class, l);
    }

    /**
    * Sets the node "displayed" by this <code>NodePath</code>.
    *
    * @param node The node displayed by this <code>NodePath</code>.
    */
    public void setNode(Node node) {
	this.displayedNode = node;
	invalidate();
	repaint();
    }

    /**
    * Same as most JComponent's invalidate() except that more
    * internal fields are reset.
    */
    @Override
    public void invalidate() {
	// Dropping items and intrinsicSize forces a relayout on the next size query, paint or mouse
	// translation. hoverItem is dropped because it points into the old items.
	intrinsicSize = null;
	items = null;
	hoverItem = null;
	super.invalidate();
    }

    /**
    * Returns the node displayed by this <code>NodePath</code>.
    *
    * @return A node displayed by this <code>NodePath</code> 
    * or NULL.
    */
    public Node getNode() {
	return displayedNode;
    }

    /**
    * Sets the font. Invalidates and repaints this component. 
    */
    @Override
    public void setFont(Font font) {
	super.setFont(font);
	invalidate();
	repaint();
    }

    /**
    * Sets the background color and derives the other colors from it.
    * Repaints this component. 
    */
    @Override
    public void setBackground(Color bgColor) {
	super.setBackground(bgColor);
	
	// readOnlyColor is recomputed here, so a later setBackground overwrites any color given to
	// setReadOnlyColor.
	hoverColor = AWTUtil.editHSB(bgColor, -1, 0, -0.20f, true);
	readOnlyColor = AWTUtil.editHSB(hoverColor, 240, 0.30f, -0.20f, true);
	detailsColor = AWTUtil.editHSB(hoverColor, 290, 0.40f, -0.20f, true);
	
	repaint();
    }

    /**
    * Sets the foreground color. Repaints this component. 
    */
    @Override
    public void setForeground(Color fgColor) {
	super.setForeground(fgColor);
	repaint();
    }

    public void setReadOnlyColor(Color color) {
	readOnlyColor = color;
	repaint();
    }

    public Color getReadOnlyColor() {
	return readOnlyColor;
    }
    
    /**
    * Specifies whether the user may drag the path displayed by this 
    * NodePath. 
    * By default this is <b>false</b>.
    * If this property is turned on then a document icon 
    * is displayed left of the path. This icon may be "gripped" in 
    * order to initiate a drag operation. 
    */
    public void setDragEnabled(boolean value) {
	// Relayout happens only on a real change, because the icon adds width and may add height.
	if (value != dragEnabled) {
	    dragEnabled = value;
	    // The document icon changes the layout.
	    invalidate();
	    repaint();
	}
    }

    /**
    * Returns whether dragging is enabled. 
    *
    * @see #setDragEnabled setDragEnabled
    */
    public boolean isDragEnabled() {
	return dragEnabled;
    }

    /**
    * Equivalent to <code>getPreferredSize()</code>.
    */
    @Override
    public Dimension getMinimumSize() {
	// The path is never laid out smaller than its preferred size; a narrower actual size is
	// handled by clipping from the left.
	return getPreferredSize();
    }

    /**
    * Returns the intrinsic size of the path displayed by this NodePath.
    */
    @Override
    public Dimension getPreferredSize() {
	if (intrinsicSize == null) {
	    relayout();
	}

	return intrinsicSize;
    }
    
    protected void relayout() {
	intrinsicSize = new Dimension();
	// hoverItem would otherwise refer to an item of the replaced array.
	hoverItem = null;

	FontMetrics fm = getFontMetrics(getFont()); 
	intrinsicSize.height = fm.getAscent() + fm.getDescent();

	if (dragEnabled) {
	    // The document icon may be taller than the text.
	    intrinsicSize.height = Math.max(docIcon.getIconHeight(),
					    intrinsicSize.height);
	}

	Document doc;

	if (displayedNode != null && (doc=displayedNode.getDocument()) != null) {
	    NodePathAttributes natts = NodePathAttributes.get(doc);

	    // Traverse nodes to find nb of items
	    int n = 0;
	    for (Node node=displayedNode; node != null;
		 node=node.getParentElement()) {
		++n;
	    }

	    // Fill items
	    items = new Item[n];
	    // Walks up again and fills from the end, so items[0] is the outermost ancestor and the
	    // last item is the displayed node. Only that node can be a non-element, because the walk
	    // follows getParentElement.
	    for (Node node=displayedNode; node != null;
		 node=node.getParentElement()) {
		Item item = new Item();
		item.detailsCharOffset = -1;
		items[--n] = item;

		item.node = node;
		Node.Type type = node.getType();

		if (type == Node.Type.ELEMENT) {
		    Element el = (Element)node;
		    item.tag = el.getName().format(false, el);

		    String details;

		    if (natts != null && (details=natts.get(el)) != null) {
			item.detailsCharOffset = item.tag.length();
			item.tag += details;
		    }
			
		    final int MAX = 40;
		    if (item.tag.length() > MAX) {
			// Make it shorter 
			item.tag = item.tag.substring(0, MAX-1) + "\u2026";

			// The kept text is 39 chars plus an ellipsis, 40 in all. Details that started at
			// offset 40 or later are cut off entirely, so the whole tag is drawn as plain text.
			if (item.detailsCharOffset >= MAX) {
			    item.detailsCharOffset = -1;
			}
		    }
		} else {
		    StringBuilder tag = new StringBuilder();

		    tag.append('#');
		    tag.append(type.toString());
		    if (type == Node.Type.PROCESSING_INSTRUCTION) {
			tag.append('(');
			ProcessingInstruction pi = (ProcessingInstruction)node;
			tag.append(pi.getTarget());
			tag.append(')');
		    }

		    item.tag = tag.toString();
		}
	    }

	    // layoutItems already counts the left margin and the document icon, so only the right
	    // margin is added.
	    intrinsicSize.width = layoutItems(items, fm) + MARGIN_WIDTH;
	} else {
	    items = null;
	    // With no node, the width is the two margins only; the height still covers one text line,
	    // and the icon when dragging is on.
	    intrinsicSize.width = 2*MARGIN_WIDTH;
	}

	intrinsicSize.height += 2*MARGIN_HEIGHT;
    }

    protected int layoutItems(Item[] items, FontMetrics fm) {
	int x = MARGIN_WIDTH;

	if (dragEnabled) {
	    // The icon is followed by its own separator chevron.
	    x += docIcon.getIconWidth() + SEPARATOR_SIZE;
	}

	int n = items.length;

	if (n > 0) {
	    Document doc = items[0].node.getDocument();

	    // Read-only state, inherited from the document and the 
	    // ancestors.
	    Boolean readOnly = (Boolean) 
		doc.getProperty(Constants.READ_ONLY_PROPERTY);
		
	    for (int i=0; i < n; ++i) {
		Item item = items[i];
		if (i > 0) {
		    x += SEPARATOR_SIZE;
		}

		item.x = x;
		item.width = tagWidth(item, fm);
		x += item.width;

		// Check for read-only

		Boolean nodeLevelReadOnly = (Boolean) item.node.getProperty(
		    Constants.READ_ONLY_PROPERTY);

		// A non-null node-level value replaces the inherited one for this item and every later,
		// deeper item. A false here clears a true inherited from the document.
		if (nodeLevelReadOnly != null) {
		    // Also applies to the descendants.
		    readOnly = nodeLevelReadOnly;
		}

		if (readOnly != null && readOnly) {
		    items[i].state |= STATE_READ_ONLY;
		}
	    }
	}

	return x;
    }
    
    protected int tagWidth(Item item, FontMetrics fm) {
	return fm.stringWidth(item.tag);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
	if (intrinsicSize == null) {
	    relayout();
	}

	// dim is a reused field, so painting allocates no Dimension.
	getSize(dim);

	AWTUtil.setTextAntialiasing(g);
	AWTUtil.setLineAntialiasing(g, true);

	Color bg = getBackground();
	g.setColor(bg);
	g.fillRect(0, 0, dim.width, dim.height);

	if (items != null) {
	    Color hg = AWTUtil.toHighlightColor(bg);
	    Color sh = AWTUtil.toShadowColor(bg);
	    Color bd = AWTUtil.toBorderColor(bg);

	    int pw = intrinsicSize.width;
	    int ph = intrinsicSize.height;

	    // When the component is narrower than the path, lx goes negative so the path stays
	    // right-aligned and its left part is clipped; e.g. pw=300 and width 200 give lx=-100.
	    int lx = dim.width >= pw ? 0 : dim.width-pw;
	    int ty = 0;
	    int rx = lx + pw - 1;
	    int by = ty + ph - 1; 
	    int tty = ty;
	
	    // Outline
	    g.setColor(bd);
	    // The border lines stop one pixel short of each corner, which gives the outline cut
	    // corners.
	    g.drawLine(lx+1, ty, rx-1, ty);
	    g.drawLine(lx, ty+1, lx, by-1);
	    g.drawLine(rx, ty+1, rx, by-1);
	    g.drawLine(lx+1, by, rx-1, by);

	    g.setColor(hg);
	    g.drawLine(lx+2, tty+1, rx-2, tty+1);
	    g.drawLine(lx+1, tty+2, lx+1, by-2);

	    g.setColor(sh);
	    // Single-pixel shadow dots soften the four cut corners.
	    g.drawLine(lx+1, tty+1, lx+1, tty+1);
	    g.drawLine(lx+1, by-1, lx+1, by-1);
	    g.drawLine(rx-1, tty+1, rx-1, tty+1);
	    g.drawLine(rx-1, by-1, rx-1, by-1);

	    paintItems(g, dim, bg, hg, sh, bd);
	}
    }

    protected void paintItems(Graphics g, Dimension size, Color bg,
	Color hg, Color sh, Color bd)
    {
	Font font = getFont();
	g.setFont(font); 
	Color fg = getForeground();

	FontMetrics fm = g.getFontMetrics(font);
	int ascent = fm.getAscent();

	int y = MARGIN_HEIGHT + ascent;

	int n = items.length;
	int live = Math.min(intrinsicSize.width, size.width);

	// Tags are placed from the right edge leftwards. This yields the same x as item.x minus the
	// same clipping shift used by translateMouseClick and repaintTag, so hit-testing and painting
	// agree.
	int x = live - MARGIN_WIDTH;
	// Separators span the path height minus the top and bottom border lines.
	int sy = intrinsicSize.height - 2;

	for (int i=n-1; i >= 0; --i) {
	    Item item = items[i];
	    x -= item.width;
	    paintTag(g, item, x, y, fg, false);

	    if (i > 0) {
		x -= SEPARATOR_SIZE;
		paintSeparator(g, x, sy, bg, hg, sh, bd);
	    }
	}
	
	if (dragEnabled) {
	    x -= SEPARATOR_SIZE;
	    paintSeparator(g, x, sy, bg, hg, sh, bd);

	    x -= docIcon.getIconWidth();
	    // The icon is centered in the actual component height, not the intrinsic one.
	    int dy = (size.height-docIcon.getIconHeight()) / 2;
	    docIcon.paintIcon(this, g, x, dy);
	}
    }

    protected void paintTag(Graphics g, Item item,
	int x, int y, Color fg, boolean tagBackgroundIsSpecial)
    {
	if (tagBackgroundIsSpecial) {
	    FontMetrics fm = g.getFontMetrics(g.getFont()); 
	    int descent = fm.getDescent();
	    int ascent = fm.getAscent();

	    g.setColor(hoverColor);
	    g.drawRect(x, MARGIN_HEIGHT, item.width-1, ascent+descent-1);
	}

	if ((item.state & STATE_READ_ONLY) == 0) {
	    int len = item.detailsCharOffset;
	    
	    // An offset of -1, meaning no details, or 0 draws the whole tag in the foreground color.
	    if (len <= 0) {
		g.setColor(fg);
		g.drawString(item.tag, x, y);
	    } else {
		char[] chars = item.tag.toCharArray();
		g.setColor(fg);
		g.drawChars(chars, 0, len, x, y);

		FontMetrics fm = g.getFontMetrics(g.getFont());
		int dx = fm.charsWidth(chars, 0, len);
		
		g.setColor(detailsColor);
		g.drawChars(chars, len, chars.length-len, x+dx, y);
	    }
	} else {
	    g.setColor(readOnlyColor);
	    g.drawString(item.tag, x, y);
	}
    }

    protected void paintSeparator(Graphics g, int x, int y, 
        Color bg, Color hg, Color sh, Color bd)
    {
	int x0 = x;
	// The chevron is SEPARATOR_SIZE-3 wide; the highlight stroke drawn 1 px to its right still
	// fits within the separator gap.
	int x1 = x+SEPARATOR_SIZE-3;

	int y0 = 1;
	int y1 = y0 + y - 1;
	int my = y0 + y / 2;

	// Chevron pointing to the right.

	g.setColor(bd);
	g.drawLine(x0, y0, x1, my);
	g.drawLine(x1, my, x0, y1);

	g.setColor(hg);
	g.drawLine(x0+1, y0, x1+1, my);
	g.drawLine(x1+1, my, x0+1, y1);
    }

    protected Dimension dim = new Dimension();
}
