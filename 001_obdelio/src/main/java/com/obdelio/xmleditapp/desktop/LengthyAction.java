/*
 * Runs an action in steps. init decides whether to proceed. Then the wait cursor is turned on and
 * exec runs from a one-shot 250 ms Swing timer on the event thread, letting the wait cursor appear
 * first. The cursor is restored, and finish runs afterwards.
 */
package com.obdelio.xmleditapp.desktop;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public abstract class LengthyAction extends AppAction
{
    @Override
    public void doIt()
    {
        if( !init() ) {
            return;
        }

        final LengthyAction act = this;

        app.waitCursor(true);

        Timer timer = new Timer(250, new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    // finally restores the cursor even if exec throws; finish runs only when exec
                    // returns normally.
                    try {
                        act.exec();
                    } finally {
                        act.app.waitCursor(false);
                    }

                    act.finish();
                }
            });

        timer.setRepeats(false);
        timer.start();
    }

    protected abstract boolean init();

    protected abstract void exec();

    protected void finish()
    {
    }
}
