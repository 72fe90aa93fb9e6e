/*
 * Keeps one shared list of App instances and stores it as a client property under PROP_NAME on
 * every app in it, so any member can reach the same list. addApp creates the list the first time,
 * with the given app as its first element, and then appends other apps. The list also listens to
 * the keyboard focus manager's "focusedWindow" property and moves the app whose frame host gained
 * focus to the end of the list. getFocusedApp therefore returns the last element. Apps are matched
 * by identity (==) throughout.
 */
package com.obdelio.xmleditapp.desktop;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

// Essentially an extension of List<App>.
public final class AppList
{
    /**
     * Key under which each member app holds the shared list through putProperty/getProperty.
     */
    public static final String PROP_NAME = 
	"com.obdelio.xmleditapp.desktop.AppList.appList";

    /**
     * A LinkedList, so a focused app can be moved to the end with an iterator remove plus addLast;
     * it is also its own focus listener.
     */
    private final static class AppListImpl extends LinkedList<App>
        implements PropertyChangeListener
    {
	public void observeFocusedWindow()
	{
	    // Registers this list with the focus manager once, even though addApp calls this for every
	    // newly added app.
	    if (!focusedWindowObserved)
	    {
		focusedWindowObserved = true;

		KeyboardFocusManager manager = 
		    KeyboardFocusManager.getCurrentKeyboardFocusManager();

		manager.addPropertyChangeListener(
		    "focusedWindow", this);
	    }
	}

        /////////////////////////////////////////////////////////////////

	public void propertyChange(PropertyChangeEvent event)
	{
	    // Note: "focusedWindow" can be null: see
	    // KeyboardFocusManager.

	    Window focusedWindow = (Window) event.getNewValue();

            // The new value is null when focus leaves the application's windows; the order is then
            // left unchanged.
            if (focusedWindow != null)
            {
                int nb = size();

                // With zero or one app there is nothing to reorder.
                if (nb > 1)
                {
                    // Iterate backward since we expect more recently
                    // focused apps to be at the end of the list.
                    for (Iterator<App> i = descendingIterator(); i.hasNext();)
                    {
                        App app = i.next();

                        // Matches the app by the identity of its frame host window.
                        if (app.getFrameHost() == focusedWindow)
                        {
                            // Example: with [A,B,C] and B's frame focused, the iterator visits C
                            // then B, removes B and appends it, giving [A,C,B]; if C is focused,
                            // nothing moves.
                            if (app != getLast())
                            {
                                // Removal goes through the iterator, and the loop breaks right
                                // after addLast, so the iterator is never used after the list
                                // changes behind it.
                                i.remove();
                                // "focused app" is the app at the end
                                // of the list.
                                addLast(app);
                            }

                            break;
                        }
                    }
                }
            }
	}

        /////////////////////////////////////////////////////////////////

	private boolean focusedWindowObserved;
    };

    /////////////////////////////////////////////////////////////////////////

    private AppList()
    {}

    public static List<App> getAppList(App app)
    {
	// Returns null for an app that was never passed to addApp.
	return (List<App>) app.getProperty(PROP_NAME);
    }

    public static void addApp(App app, App addedApp)
    {
	List<App> appList = (List<App>) app.getProperty(PROP_NAME);

	// The first call for an app builds the list with that app in it and attaches the list to that
	// app.
	if (appList == null)
	{
            appList = new AppListImpl();
	    appList.add(app);

	    app.putProperty(PROP_NAME, appList);
	}

	if (addedApp != null)
	{
	    // An app that is already in the list is ignored, so duplicates are never added.
	    int at = indexOfApp(appList, addedApp);

	    if (at < 0)
	    {
		appList.add(addedApp);
		// The added app gets the same list object, so getAppList and removeApp work from any
		// member.
		addedApp.putProperty(PROP_NAME, appList);

                // Focus tracking starts only once a second app joins; a list holding a single app
                // never registers a listener.
                AppListImpl appListImpl = (AppListImpl) appList;
		appListImpl.observeFocusedWindow();
	    }
	}
    }

    public static void removeApp(App removedApp)
    {
	// Only the list changes here; the removed app keeps its PROP_NAME property.
	List<App> appList =
	    (List<App>) removedApp.getProperty(PROP_NAME);

	if (appList != null)
	{
	    int at = indexOfApp(appList, removedApp);

	    if (at >= 0)
		appList.remove(at);
	}
    }

    public static App getFocusedApp(List<App> appList)
    {
	// A null or empty list gives null.
	int nb = (appList == null) ? 0 : appList.size();

	// "focused app" is the app at the end of the list.
	return (nb > 0) ? appList.get(nb - 1) : null;
    }

    /////////////////////////////////////////////////////////////////////////

    private static int indexOfApp(List<App> appList, App app)
    {
	// Identity scan, so equal but distinct apps are not confused; returns -1 when the app is
	// absent.
	for (int i = 0, nb = appList.size(); i < nb; i++)
	{
	    App elem = appList.get(i);

	    if (elem == app)
		return i;
	}

	return -1;
    }
}
