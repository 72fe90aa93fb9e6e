/*
 * An action that flips the boolean preference named by option, using defaultValue when the
 * preference is unset, and keeps its selected state equal to the stored value. After the
 * no-argument constructor, setOption must be called before doIt or applyPreferences.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.util.Preferences;

public class ToggleOptionAction extends AppAction
{
    protected String option;
    protected boolean defaultValue;

    public ToggleOptionAction(String option, boolean defaultValue)
    {
        this.option       = option;
        this.defaultValue = defaultValue;
    }

    public ToggleOptionAction()
    {
    }

    public void setOption(String option)
    {
        this.option = option;
    }

    public String getOption()
    {
        return option;
    }

    public void setDefaultValue(boolean defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public boolean getDefaultValue()
    {
        return defaultValue;
    }

    public void doIt() 
    {
        Preferences prefs = app.getPreferences();
        // With default false and nothing stored, the first call stores true and the second stores
        // false.
        boolean value = !prefs.getBoolean(option, defaultValue);

        prefs.putBoolean(option, value);
        setSelected(value);
    }

    public void updateEnabled()
    {
    }

    public void applyPreferences()
    {
        // Sets the selected state from the stored value without changing the preference.
        setSelected(app.getPreferences().getBoolean(option, defaultValue));
    }
}
