/*
 * Contract for tools placed on a toolbar: each can return a copy of itself and is initialized from
 * a button spec, the configuration, a ToolPosition and the command environment.
 */
package com.obdelio.xmleditapp.desktop.toolbar;

import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ToolBarInfo;
import com.obdelio.xmleditapp.desktop.AppTool;

public interface ToolBarTool extends AppTool
{
    ToolBarTool copyTool();

    void initTool(ToolBarInfo.ButtonSpec spec, Configuration config,
		 ToolPosition position, CommandEnv env);
}
