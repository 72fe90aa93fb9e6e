package com.obdelio.guiutil;

import com.obdelio.util.Log;
import com.obdelio.util.Preferences;
import javax.swing.UIManager;

/**
 * Applies the look and feel and the display scaling chosen in the user
 * preferences. Must be called before any window is created.
 */
public final class InitLAF
{
    private InitLAF() {}

    /**
     * Reads preferences "displayScaling" (a percentage, -1 means the system
     * scaling) and "lookAndFeelClassName" ("-" means the default look and
     * feel, "system" the look and feel of the platform, else a class name,
     * possibly followed by "[...]"). Errors are reported in the log named
     * <code>logName</code>.
     */
    public static void init(Preferences prefs, String logName)
    {
        AWTUtil.setDisplayScaling(
            prefs.getInt("displayScaling", 100, 400, -1));

        String className =
            prefs.getString("lookAndFeelClassName", "-").trim();
        int bracket = className.indexOf('[');
        if (className.endsWith("]") && bracket > 0) {
            className = className.substring(0, bracket);
        }
        if (className.length() == 0 || "-".equals(className)) {
            return;
        }
        if ("system".equals(className)) {
            className = UIManager.getSystemLookAndFeelClassName();
        }

        try {
            UIManager.setLookAndFeel(className);
        } catch (Exception e) {
            Log.getLog(logName).warning(
                Msg.msg("cannotSetLAF", className, e.toString()));
        }
    }
}
