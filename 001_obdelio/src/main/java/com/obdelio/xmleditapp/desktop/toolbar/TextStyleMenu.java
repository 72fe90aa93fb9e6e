/*
 * Provides a toolbar button that opens a text-style menu, leaving the menu's construction and
 * popup state to a TextStyleMenuImpl created with the button. initTool passes the button spec
 * through impl.initItems, builds the menu from the spec it returns, then takes the icon and
 * tooltip from that same spec. The popup side, customization id and App live in impl, while the
 * help id and tool id are kept here. Most TextStyleTool notifications do nothing, and
 * isEditingContextSensitive reports false.
 */
package com.obdelio.xmleditapp.desktop.toolbar;

import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ToolBarInfo;
import com.obdelio.xmleditapp.desktop.App;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

public final class TextStyleMenu
    extends JButton
    implements TextStyleTool
{
    private TextStyleMenuImpl impl;
    private String helpId;
    private String id;

    public TextStyleMenu()
    {
        super();
        impl = new TextStyleMenuImpl(this);
    }

    @Override
    public TextStyleMenu copyTool()
    {
        // A copy carries only the popup side and customization id; the help id, tool id, App and
        // menu contents are not copied and must be set again through setHelpId, initApp and
        // initTool.
        TextStyleMenu copy = new TextStyleMenu();
        copy.setPopupAtLeft(this.getPopupAtLeft());
        copy.setCustomizationId(this.getCustomizationId());
        return copy;
    }

    public void setPopupAtLeft(boolean left)
    {
        this.impl.popupAtLeft = left;
    }

    public boolean getPopupAtLeft()
    {
        return impl.popupAtLeft;
    }

    public void setCustomizationId(String id)
    {
        this.impl.customizationId = id;
    }

    public String getCustomizationId()
    {
        return impl.customizationId;
    }

    //--------------------------------------------------------------------------
    // TextStyleTool
    //--------------------------------------------------------------------------

    @Override
    public void initTool(ToolBarInfo.ButtonSpec spec, Configuration conf,
        ToolPosition position, CommandEnv commandEnv)
    {
        // The spec returned by initItems replaces the caller's for the rest of this method, so the
        // menu, icon and tooltip all come from it.
        spec = impl.initItems(spec, conf, commandEnv);
        impl.initMenu(spec, this);

        setIcon(spec.icon);
        setToolTipText(spec.toolTip);
    }

    @Override
    public void toggleActionFailed(ActionEvent event)
    {
        // Nothing to do.
    }

    @Override
    public void menuCustomized()
    {
        // Nothing to do.
    }

    @Override
    public void setHelpId(String helpId)
    {
        this.helpId = helpId;
    }

    @Override
    public String getHelpId()
    {
        return helpId;
    }

    /**
     * The App reference is stored in impl and getApp reads it back from there, while id stays in
     * this object for getId.
     */
    @Override
    public void initApp(App app, String id)
    {
        impl.app = app;
        this.id = id;
    }

    @Override
    public App getApp()
    {
        return impl.app;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public void editingContextChanged()
    {
        // Nothing to do.
    }

    @Override
    public void applyPreferences()
    {
        // Nothing to do.
    }

    @Override
    public void flushPreferences()
    {
        // Nothing to do.
    }

    @Override
    public void validityStateChanged()
    {
        // Nothing to do.
    }

    @Override
    public void activeEditorChanged()
    {
        // Nothing to do.
    }

    @Override
    public void namespacePrefixesChanged()
    {
        // Nothing to do.
    }

    @Override
    public void saveStateChanged()
    {
        // Nothing to do.
    }

    @Override
    public void undoStateChanged()
    {
        // Nothing to do.
    }

    @Override
    public boolean isEditingContextSensitive()
    {
        return false;
    }

    @Override
    public void destroyApp()
    {
        // Nothing to do.
    }
}
