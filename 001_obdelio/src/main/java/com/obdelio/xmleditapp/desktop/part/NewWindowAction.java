/*
 * Opens a new application window. Enablement is fixed once in initApp from whether the app can
 * open windows.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;

public class NewWindowAction 
    extends AppAction
{
    public NewWindowAction()
    {
    }

    @Override
    public void doIt()
    {
        app.openNewWindow();
    }

    /**
     * Left empty so the state set in initApp is never recomputed.
     */
    @Override
    public void updateEnabled()
    {
    }

    @Override
    public void initApp(App app, String id)
    {
        super.initApp(app, id);
        setEnabled(app.canOpenNewWindow());
    }
}
