package com.obdelio.xmleditapp.desktop.help;

import com.obdelio.jhelp.JHelp;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;

import javax.swing.JFrame;

/**
 * Displays an application help topic. 
 * 
 * <p>For details about help topics, see {@link com.obdelio.jhelp help}.
 */
public class HelpAction
extends AppAction
{
    /**
     * When this is null, doIt() shows the help contents instead of a topic.
     */
    private String helpId;

    /**
     * Create HelpAction.
     */
    public HelpAction()
    {
        super();
    }

    // public initApp(App)
    //-----------------------------------------------------------------------

    /**
     * Set this action's {@link #setEnabled(boolean) enabled} state equal to
     * {@link com.obdelio.jhelp.JHelp#hasHelpTopics
     * JHelp.hasHelpTopics()}.
     *
     * <p>Invokes {@link AppAction#initApp AppAction.initApp}{@code (app)}.
     */
    public void initApp(App app,
                        String id)
    {
        super.initApp(app, id);

        // Enabled state is decided once here. updateEnabled() does nothing, so it is never
        // re-evaluated afterwards.
        setEnabled(JHelp.hasHelpTopics());
    }

    // public setHelpId(String), getHelpId()
    //-----------------------------------------------------------------------

    /**
     * Associates a help topic with this action.
     *
     * @param helpId the help topic identifier (corresponds to the
     * <code>target</code> attribute of a <code>&lt;helpTopic&gt;</code>
     * element) or null.
     */
    public void setHelpId(String helpId)
    {
        this.helpId = helpId;
    }

    /**
     * Gets the help topic identifier associated with this action
     * by a previous call to {@link #setHelpId setHelpId}({@code helpId}).
     *
     * @return the help topic id or null.
     */
    public String getHelpId()
    {
        return this.helpId;
    }

    // public doIt()
    //-----------------------------------------------------------------------
    
    /**
     * Displays the help topic associated with this action, or the <em>help
     * contents</em> if no help topic is associated with this action.
     *
     * @see com.obdelio.jhelp JHelp          
     */
    public void doIt()
    {
        JFrame frameHost = app.getFrameHost();
        if (this.helpId != null)
            JHelp.showHelpTopic(this.helpId, frameHost);
        else
            JHelp.pickHelpTopic(frameHost);
    }

    // updateEnabled() (declared by AppAction)
    //-------------------------------------------------------------------------

    public void updateEnabled()
    {
    }
}
