/*
 * Shows the shared DocumentCache as a fixed-size icon whose translucent green fill rises with
 * size/capacity, and shows a busy icon and tool tip while a document loads. The constructor
 * registers it as a cache listener and destroyApp unregisters it. Cache events may arrive on any
 * thread, so the size is read at once and icon changes are applied on the event dispatch thread.
 * saveStateChanged evicts the active document's location once it no longer needs saving. Event
 * logging needs the App from initApp.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.Log;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppTool;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A {@link DocumentCache} in the form of a tool.
 */
public class DocumentCacheTool
    extends JComponent implements AppTool, DocumentCache.Listener
{
    /**
     * Constructor.
     */
    public DocumentCacheTool()
    {
	// Size and capacity are snapshots, updated on every cache event and read by the tool tip and
	// the fill.
	cache = DocumentCache.getCache();
	cache.addListener(this);

	cacheSize = cache.getSize();
	cacheCapacity = cache.getCapacity();
	idleIcon = ImageResource.get(DocumentCacheTool.class, "docCache.png");
	busyIcon = ImageResource.get(DocumentCacheTool.class, "cachingDoc.png");

	iconSize = new Dimension(ImageResource.getImageWidth(idleIcon),
				 ImageResource.getImageHeight(idleIcon));

	this.icon = idleIcon;

	// toolTip is later compared by reference with idleToolTip to tell the idle state apart;
	// busyToolTip keeps the literal "{docURL}" token for substitution per load.
	toolTip = idleToolTip = Msg.msg("documentCache");
	busyToolTip = Msg.msg("cachingDocument", "{docURL}");
	setToolTipText(toolTip);
    }

    /**
     * Sets the current value of the boolean flag "log events" of this
     * document cache.
     *
     * @param b the value to set
     */
    public void setLogEvents(boolean b)
    {
	if (b != logEvents) {
	    logEvents = b;
	    applyLogEvents();
	}
    }

    private void applyLogEvents()
    {
	if (logEvents) {
	    // The log needs the app's log name, so setLogEvents(true) before initApp defers creation
	    // until initApp calls this again.
	    if (eventsLog == null && app != null) {
		eventsLog = Log.getLog(app.getAppLogName(Msg.msg("documentCache")));
	    }
	} else {
	    if (eventsLog != null) {
		eventsLog.clear();
		eventsLog = null;
	    }
	}
    }

    /**
     * Returns the current value of the boolean flag "log events" of
     * this document cache.
     *
     * @return the current value
     */
    public boolean getLogEvents()
    {
	return logEvents;
    }

    @Override
    public String getToolTipText(MouseEvent ev)
    {
	// Built on each hover, so the idle tip shows current counts, e.g. the idle text followed by "
	// 3/10".
	if (toolTip == idleToolTip) {
	    StringBuilder buf = new StringBuilder(idleToolTip);
	    buf.append(' ');
	    buf.append(cacheSize);	
	    buf.append('/');
	    buf.append(cacheCapacity);

	    return buf.toString();
	} else {
	    return toolTip;
	}
    }

    @Override
    public Dimension getPreferredSize()
    {
	Insets insets = getInsets();
	return new Dimension(iconSize.width + insets.left  + insets.right, 
			     iconSize.height + insets.top + insets.bottom);
    }

    @Override
    public Dimension getMinimumSize()
    {
	return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() 
    {
	return getPreferredSize();
    }	

    @Override
    public void paintComponent(Graphics g)
    {
	super.paintComponent(g);

	Insets insets = getInsets();
	int x0 = insets.left;
	int y0 = insets.top;
	// x1 and y1 are content width and height, not coordinates; e.g. width 30, insets 2 on each
	// side and a 16-pixel icon give x0 = 2 + (26 - 16) / 2 = 7.
	int x1 = getWidth() - insets.left - insets.right;
	int y1 = getHeight() - insets.top - insets.bottom;

	x0 += (x1 - iconSize.width) / 2;
	y0 += (y1 - iconSize.height) / 2;

	ImageResource.drawImage(g, icon, x0, y0);

	if (icon == idleIcon) {
	    if (cacheSize > 0 && cacheCapacity > 0) {
		// Integer division, e.g. size 3, capacity 10 and a 16-pixel icon fill 48 / 10 = 4 pixels
		// from the bottom; a result of 0 draws nothing.
		int h = cacheSize * iconSize.height / cacheCapacity;
		if (h > 0) {
		    g.setColor(new Color(0, 255, 0, 100));
		    g.fillRect(x0, y0 + iconSize.height - h, iconSize.width, h);
		}
	    }
	}
    }

    @Override
    public void documentCacheEvent(final DocumentCache.Event ev)
    {
	cacheSize = cache.getSize();
	cacheCapacity = cache.getCapacity();

	if (eventsLog != null) {
	    ev.log(eventsLog);
	}

	// Type and URL are captured in finals so a queued runnable still sees the values of this
	// event.
	final DocumentCache.EventType type = ev.getType();
	final URL docURL = ev.getURL();

	if (SwingUtilities.isEventDispatchThread()) {
	    documentCacheEvent(type, docURL);
	} else {
	    SwingUtilities.invokeLater(new Runnable() {
		    @Override
		    public void run() {
			documentCacheEvent(type, docURL);
		    }
		});
	}
    }

    private void documentCacheEvent(DocumentCache.EventType type, URL docURL)
    {
	// Load start and end swap icon and tool tip; every other event only repaints to update the
	// fill.
	switch (type) {
	case LOADING_DOCUMENT:
	    setLoadingDocument(docURL);
	    break;
	case LOADED_DOCUMENT:
	    setLoadingDocument(null);
	    break;
	default:
	    repaint();
	    break;
	}
    }

    private void setLoadingDocument(URL docURL)
    {
	if (docURL != null) {
	    icon = busyIcon;
	    toolTip = StringUtil.replaceAll(busyToolTip, "{docURL}", 
					    URLUtil.toLabel(docURL));
	} else {
	    icon = idleIcon;
	    toolTip = idleToolTip;
	}

	// Immediate repaint.
	paintImmediately(0, 0, getWidth(), getHeight());
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void setHelpId(String id)
    {
	helpId = id;
    }

    @Override
    public String getHelpId()
    {
	return helpId;
    }

    @Override
    public void initApp(App app, String id)
    {
	this.app = app;
	this.id = id;

	applyLogEvents();
    }

    @Override
    public App getApp()
    {
	return app;
    }

    @Override
    public String getId()
    {
	return id;
    }

    @Override
    public void saveStateChanged()
    {
	// Uses the active document, so initApp must have set app first.
	saveStateChanged(app.getActiveOpenedDocument());
    }

    @Override
    public void applyPreferences()
    {
    }

    @Override
    public void flushPreferences()
    {
    }

    @Override
    public void namespacePrefixesChanged()
    {
    }

    @Override
    public void validityStateChanged()
    {
    }

    @Override
    public void undoStateChanged()
    {
    }

    @Override
    public void editingContextChanged()
    {
    }

    @Override
    public boolean isEditingContextSensitive()
    {
	return false;
    }

    @Override
    public void activeEditorChanged()
    {
    }

    @Override
    public void destroyApp()
    {
	cache.removeListener(this);
    }

    /**
     * Removes the location of opened from this document cache once opened
     * no longer needs to be saved.
     */
    public void saveStateChanged(OpenedDocument opened)
    {
	if (opened != null) {
	    // Eviction happens only once no save is needed, and only for a document that has a
	    // location.
	    if (!opened.isSaveNeeded()) {
		// Invalidate cached document.
		URL url = opened.getLocation();
		if (url != null) {
		    cache.remove(url);
		}
	    }
	}
    }

    public void namespacePrefixesChanged(OpenedDocument opened)
    {
    }
    
    public void validityStateChanged(OpenedDocument opened)
    {
    }

    public void undoStateChanged(OpenedDocument opened)
    {
    }

    public void editingContextChanged(OpenedDocument opened)
    {
    }

    ///////////////////////////////////////////////////////////////////////////

    private final DocumentCache cache;
    private int cacheSize;
    private int cacheCapacity;

    private Image idleIcon;
    private Image busyIcon;
    private Dimension iconSize;
    private Image icon;

    private String idleToolTip;
    private String busyToolTip;
    private String toolTip;

    private boolean logEvents;
    private Log eventsLog;

    private String helpId;
    private App app;
    private String id;
}
// local variables:
// mode: java
// end:
