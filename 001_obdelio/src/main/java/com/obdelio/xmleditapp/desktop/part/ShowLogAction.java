/*
 * Shows the status log in a dialog, filtered by the brace-delimited prefix of the log name, which
 * is worked out once in initApp.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.guiutil.ShowLog;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;

// Implementation of showLog.
public final class ShowLogAction
    extends AppAction
{
    private String[] filters;

    public ShowLogAction()
    {
    }

    @Override
    public void initApp(App app, String id)
    {
        super.initApp(app, id);

        String statusLogName = app.getStatusLogName();
        
        int i;
        String username;

        // Takes the text between a leading '{' and the last '}'. For example, "{abc}status" gives
        // "abc", and "{}x" gives "". A name without that shape gives "".
        if (statusLogName.startsWith("{") && 
            (i = statusLogName.lastIndexOf('}')) >= 1) {
            username = statusLogName.substring(1, i);
        } else {
            username = "";
        }

        // The extracted text becomes the first filter. The array is built once and reused by every
        // doIt.
        filters = new String[] {username, null, "", null};
    }

    @Override
    public void doIt()
    {
        ShowLog.showLog(app.getFrameHost(), app.getStatusLogName(), filters,
                        5000);
    }

    @Override
    public void updateEnabled()
    {
    }
}
