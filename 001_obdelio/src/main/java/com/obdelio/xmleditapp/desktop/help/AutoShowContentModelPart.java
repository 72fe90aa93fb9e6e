package com.obdelio.xmleditapp.desktop.help;

import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.help.ShowContentModel;
import com.obdelio.xmledit.cmd.help.ShowContentModelFrame;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPartBase;

import java.awt.Frame;

/**
 * Implements the automatic update, <em>together with the caret</em> (i.e.
 * while the user moves the caret through the XML document) of the {@link
 * com.obdelio.xmledit.cmd.help.ShowContentModel "Show Content Model"} dialog.
 */
public final class AutoShowContentModelPart
extends AppPartBase
{
    /**
     * Create AutoShowContentModelPart.
     */
    public AutoShowContentModelPart()
    {
        super();
    }

    // public initApp(App)
    //-------------------------------------------------------------------------

    private Preferences preferences;
    /**
     * This one-element array is shared with the ShowContentModel command, so a frame the command
     * creates later appears here in slot 0. Slot 0 is null until then.
     */
    private ShowContentModelFrame[] frameHandle;

    /**
     * Initializes this part so that it can be used later.
     * 
     * <p>Invokes {@link AppPartBase#initApp AppPartBase.initApp}{@code (app, id)}.
     */
    public void initApp(App app,
                        String id)
    {
        super.initApp(app, id);

        this.preferences = app.getPreferences();

        // Get ShowContentModel's frame handle.
        {
            Command cmd = app.getCommandEnv().getCommandRegistry().
                getCommand("showContentModel");
            if (cmd != null && cmd instanceof ShowContentModel) {
                ShowContentModel scm = (ShowContentModel) cmd;
                scm.setPreferences(this.preferences);
                this.frameHandle = scm.getFrameHandle();
            }

            // Without a usable command, this private array keeps slot 0 null, and
            // editingContextChanged() always returns early.
            if (this.frameHandle == null)
                this.frameHandle = new ShowContentModelFrame[1];
        }
    }

    // public isEditingContextSensitive(), editingContextChanged(),
    // activeEditorChanged()
    //-------------------------------------------------------------------------

    /**
     * Returns true.
     */
    public boolean isEditingContextSensitive()
    {
        return true;
    }

    public void editingContextChanged()
    {
        // The frame is refreshed only when it exists and the "autoShowContentModel" preference is
        // true (default false). It must also be showing and not iconified.
        ShowContentModelFrame frame = this.frameHandle[0];
        if (frame == null ||
            !preferences.getBoolean("autoShowContentModel", false) ||
            !frame.isShowing() ||
            frame.getState() == Frame.ICONIFIED) {
            return;
        }

        DocumentView docView = app.getActiveXMLDocumentView();
        if (docView != null && ShowContentModel.canShowContentModel(docView)) {

            Element element = ShowContentModel.getTargetElement(docView);
            if (element != null)
                frame.showContentModel(element);
        }
    }

    public void activeEditorChanged()
    {
        // Switching editors counts as a context change, so the frame follows the newly active
        // document.
        editingContextChanged();
    }
}
