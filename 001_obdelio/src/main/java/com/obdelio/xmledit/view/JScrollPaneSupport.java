/*
 * Ties a DocumentPane to its JScrollPane. The constructor listens for viewport resizes and changes
 * and replaces the scroll pane's home, end, up and down actions. When width tracking is on, a
 * resize re-lays out the view to the viewport width. When dot visibility is on and there is no
 * mark or selection, each viewport change schedules run to scroll the dot into view. Scrolling to
 * the top or bottom moves the dot to the document's begin or end.
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JScrollPaneSupport 
    extends ComponentAdapter implements ChangeListener, Runnable
{
    private DocumentView docView;

    private JViewport viewport;
    /**
     * Both flags start true.
     */
    private boolean tracksViewportWidth;
    private boolean ensureDotIsVisible;

    /**
     * True only while run executes, so viewport changes caused by ensureDotIsVisible do not queue
     * another run.
     */
    private boolean makingSureDotIsVisible;
    /**
     * Reused buffer for viewport sizes.
     */
    private Dimension dim;

    public JScrollPaneSupport(DocumentPane docPane, final JScrollPane scroll)
    {
	docView = docPane.getDocumentView();

	this.dim = new Dimension();

	// View port and associated events.
	this.viewport = scroll.getViewport();

	this.tracksViewportWidth = true;
	this.ensureDotIsVisible = true;
	this.makingSureDotIsVisible = false;

	DialogUtil.configureScrollPane(scroll);

	this.viewport.addComponentListener(this);
	this.viewport.addChangeListener(this);

	customizeScrollActions(docPane, scroll);
    }

    private void customizeScrollActions(final DocumentPane docPane, 
					JScrollPane scroll)
    {
	ActionMap parent = scroll.getActionMap();

	// Each action is replaced only if the scroll pane's map already has that key.
	Action a = parent.get("scrollHome");
	if (a != null) {
	    parent.put("scrollHome", new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
		    docView.makeRectangleVisible(0, 0, 1, 1);
		    moveDot(true);
		}
	    });
	}

	a = parent.get("scrollEnd");
	if (a != null) {
	    parent.put("scrollEnd", new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
		    docView.makeRectangleVisible(docView.width - 1, 
						 docView.height - 1, 
						 1, 1);
		    moveDot(false);
		}
	    });
	}

	final Action scrollUp = parent.get("scrollUp");
	if (scrollUp != null) {
	    parent.put("scrollUp", new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
		    // The original action scrolls first, then the new position is checked.
		    scrollUp.actionPerformed(e);
		    
		    Point viewPos = viewport.getViewPosition();
		    if (viewPos.y <= 0) {
			moveDot(true);
		    }
		}
	    });
	}

	final Action scrollDown = parent.get("scrollDown");
	if (scrollDown != null) {
	    parent.put("scrollDown", new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
		    scrollDown.actionPerformed(e);

		    Point viewPos = viewport.getViewPosition();
		    viewport.getSize(dim);
		    // Bottom is reached when the view y is at least pane height minus viewport height; a
		    // 1000-pixel pane in a 300-pixel viewport reaches it at y 700.
		    if (viewPos.y >= docPane.getHeight() - dim.height) {
			moveDot(false);
		    }
		}
	    });
	}
    }

    /**
     * @param atBegin true: move to document begin, false move to document 
     * end.
     */
    private void moveDot(boolean atBegin)
    {
	// The dot moves only in the master view and only with no mark, no selection and a non-null
	// dot.
	if (docView.isMasterView()) {

	    MarkManager markManager = docView.getMarkManager();

	    if (markManager != null && 
		markManager.getMark() == null && 
		markManager.getSelected() == null) {

		TextLocation dot = markManager.getDot();
		if (dot != null) {
		    if (atBegin) {
			dot.moveToDocumentBegin();
		    } else {
			dot.moveToDocumentEnd();
		    }
		}
	    }
	}
    }

    public DocumentView getDocumentView()
    {
	return docView;
    }

    public JViewport getViewport()
    {
	return viewport;
    }

    public void setViewportWidthTracked(boolean onOff)
    {
	tracksViewportWidth = onOff;
    }

    public boolean isViewportWidthTracked()
    {
	return tracksViewportWidth;
    }

	public void setDotAlwaysVisible(boolean onOff)
	{
	ensureDotIsVisible = onOff;
    }

	public boolean isDotAlwaysVisible()
	{
	return ensureDotIsVisible;
    }

    // ---------------------------------------------------------------------
    // Component listener
    // ---------------------------------------------------------------------

    public void componentResized(ComponentEvent e) 
    {
	if (tracksViewportWidth) {

	    viewport.getSize(dim); // full, with border
	    int w = dim.width;
	    // One pixel is subtracted, so 800 becomes 799; a width of 0 or 1 passes unchanged, and -1
	    // is passed as the height.
	    if (w > 1) --w;

	    docView.layout(w, -1);
	    docView.repaint(true);
	}
    }

    // ---------------------------------------------------------------------
    // ChangeListener
    // ---------------------------------------------------------------------

    public void stateChanged(ChangeEvent e) 
    {
	if (ensureDotIsVisible &&
	    !makingSureDotIsVisible &&
	    docView.isMasterView()) {

	    MarkManager markManager = docView.getMarkManager();

	    if (markManager != null && 
		markManager.getMark() == null && 
		markManager.getSelected() == null) {

		// Deferred so the dot is brought into view after the viewport has finished its current
		// change.
		SwingUtilities.invokeLater(this);
	    }
	}
    }

    // ---------------------------------------------------------------------
    // Runnable
    // ---------------------------------------------------------------------

    public void run()
    {
	makingSureDotIsVisible = true;
	try {
		docView.ensureDotIsVisible();
	} finally {
	    makingSureDotIsVisible = false;
	}	
    }
}
