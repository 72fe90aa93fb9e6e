/*
 * Quits the current application instance once the inherited canCloseAll check agrees. It runs from
 * the menu through exec(), or through QuitApplicationService, where force skips the check. Both
 * paths end in disposeApplication, which removes this instance from AppList, disposes it and its
 * frame, and exits the JVM when no instances remain. setIcon wraps resource icons in QuitIcon,
 * which picks between the quit icon and a close-application icon each time it is painted.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.guiutil.IconResource;
import com.obdelio.xmleditapp.desktop.AppList;
import com.obdelio.xmleditapp.desktop.QuitApplicationService;

import java.awt.Component;
import java.awt.Graphics;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFrame;

public class QuitAction
    extends CloseAllAction
    implements QuitApplicationService
{
    ////////////////////////////////////////////////////////////////////////
    // QuitAction
    ////////////////////////////////////////////////////////////////////////

    protected void exec()
    {
	if (!canCloseAll())
	    return;
	
	disposeApplication();
    }

    /**
     * Removal from AppList comes first, so the later getAppList returns only the other instances.
     * A null or empty list means this was the last one, and System.exit(0) ends the process.
     */
    protected void disposeApplication()
    {
	AppList.removeApp(app);
	app.dispose();

	JFrame host = app.getFrameHost();
	if (host != null) {
	    host.setVisible(false);
	    host.dispose();
	}

	List appList = AppList.getAppList(app);
	if (appList == null || appList.size() == 0)
	    System.exit(0);
    }

    ////////////////////////////////////////////////////////////////////////
    // updateEnabled
    ////////////////////////////////////////////////////////////////////////

    public void updateEnabled()
    {
	// Always enabled.
    }

    ////////////////////////////////////////////////////////////////////////
    // setIcon
    ////////////////////////////////////////////////////////////////////////
    
    // When several editors are running, the "Quit" menu item closes only
    // the current one. So, in that case, paint a "close application" icon
    // instead of the standard "Quit" icon.

    private final class QuitIcon
	implements Icon
    {
	private final Icon quitIcon;
	private final Icon closeAppIcon;

	private final int width;
	private final int height;

	/**
	 * The size comes only from the quit icon, so the close-application icon is painted at that
	 * same size.
	 */
	public QuitIcon(Icon quitIcon, Icon closeAppIcon)
	{
	    this.quitIcon = quitIcon;
	    this.closeAppIcon = closeAppIcon;
	    
	    width = quitIcon.getIconWidth();
	    height = quitIcon.getIconHeight();
	}

	////////////////////////////////////////////////////////////////////
	// Icon
	////////////////////////////////////////////////////////////////////
	
	public int getIconWidth()
	{
	    return width;
	}

	public int getIconHeight()
	{
	    return height;
	}
	
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
	    Icon icon = quitIcon;

	    // Checked on every paint, so the icon follows instances as they open and close. More than
	    // one running instance selects the close-application icon.
	    List appList = AppList.getAppList(app);
	    if (appList != null && appList.size() > 1)
		icon = closeAppIcon;

	    icon.paintIcon(c, g, x, y);
	}
    }

    public void setIcon(Icon originalIcon)
    {
	// Only IconResource icons are wrapped; other icons and null go to the superclass unchanged.
	if (originalIcon != null && 
	    originalIcon instanceof IconResource) {
	    IconResource closeAppIcon = new IconResource(QuitAction.class,
							 "closeApp.png");
	    originalIcon = new QuitIcon(originalIcon, closeAppIcon);
	}
	
	super.setIcon(originalIcon);
    }

    ////////////////////////////////////////////////////////////////////////
    // QuitApplicationService
    ////////////////////////////////////////////////////////////////////////

    public boolean quitApplication(boolean force)
    {
	// Returns false only when not forced and canCloseAll refused. Otherwise the application is
	// disposed and true is returned.
	if (!force && !canCloseAll())
	    return false;
	else {
	    disposeApplication();
	    return true;
	}
    }
}
