/*
 * Copies editing preferences between the stored Preferences and static settings of the document
 * pane, auto-completion and copy-as-inclusion: applyPreferences reads five keys into them, and
 * flushPreferences writes the two XInclude flags back.
 */
package com.obdelio.xmleditapp.desktop.edit;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.util.Preferences;
import com.obdelio.xmledit.cmd.include.CopyAsInclusion;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmleditapp.desktop.AppPartBase;

public final class EditOptionsPart extends AppPartBase {
  public EditOptionsPart() {}

  @Override public void applyPreferences() {
    Preferences prefs = app.getPreferences();
    CommandEnv commandEnv = app.getCommandEnv();

    DocumentPane.setActiveInputMethodClient(
      prefs.getBoolean("activeInputMethodClient", false));

    // Any stored value other than "none" or "auto", including the default "manual", selects MANUAL
    // append mode.
    String appendMode = prefs.getString("appendSuggestionMode", "manual");
    AutoCompletion.AppendMode m;

    if ("none".equals(appendMode)) {
      m = AutoCompletion.AppendMode.NONE;
    } else if ("auto".equals(appendMode)) {
      m = AutoCompletion.AppendMode.AUTO;
    } else {
      m = AutoCompletion.AppendMode.MANUAL;
    }

    AutoCompletion.setDefaultAppendMode(m);

    AutoCompletion.setPreferMinimalChoices(
      prefs.getBoolean("onlyShowSuggestions", false));

    // Both XInclude flags are set on the application's CommandEnv, the same environment
    // flushPreferences later reads them from.
    CopyAsInclusion.setAllowAdvancedXInclude(commandEnv,
      prefs.getBoolean("allowAdvancedXInclude", false));

    CopyAsInclusion.setWarnAboutAdvancedXInclude(commandEnv,
      prefs.getBoolean("warnAboutAdvancedXInclude", false));
  }

  /**
   * Only the two XInclude flags are saved here; the input-method and suggestion settings are read
   * in applyPreferences but not written back.
   */
  @Override public void flushPreferences() {
    Preferences prefs = app.getPreferences();
    CommandEnv commandEnv = app.getCommandEnv();

    prefs.putBoolean("allowAdvancedXInclude",
      CopyAsInclusion.getAllowAdvancedXInclude(commandEnv));

    prefs.putBoolean("warnAboutAdvancedXInclude",
      CopyAsInclusion.getWarnAboutAdvancedXInclude(commandEnv));
  }
}
