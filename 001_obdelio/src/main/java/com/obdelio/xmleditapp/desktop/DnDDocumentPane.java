/*
 * Pane of a drag-and-drop editor in which a mouse press makes the owning editor the active one.
 * Presses on the pane itself are caught in processEvent. Embedded component wrappers receive their
 * own events, so one shared MouseAdapter is attached to each wrapped component and all its
 * descendants when the wrapper is added, and detached when it is removed.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.gadget.ComponentWrapper;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/** 
 * Pane used for viewing an XML document.
 */
public class DnDDocumentPane
    extends com.obdelio.xmleditapp.dndview.DnDDocumentPane
{
    protected final DnDEditor parentEditor;
    protected final App app;

    /**
     * A single instance is kept so that removeMouseListeners removes exactly the listener that was
     * added.
     */
    private final MouseAdapter mousePressed;

    public DnDDocumentPane(CommandEnv env, DnDEditor parentEditor)
    {
        super(env);

        this.parentEditor = parentEditor;
        this.app = parentEditor.getApp();

        mousePressed = new MouseAdapter() {
                public void mousePressed(MouseEvent ev) {
                    if (app.getActiveEditor() != parentEditor) {
                        app.changeActiveEditor(parentEditor);
                    }
                }
            };
    }

    protected void processEvent(AWTEvent ev)
    {
        // A mouse press makes the parent editor the active one.
        if (ev.getID() == MouseEvent.MOUSE_PRESSED &&
            app.getActiveEditor() != parentEditor) {
            // The check is made before the event reaches the superclass, so the editor is already
            // active when the press is handled.
            app.changeActiveEditor(parentEditor);
        }

        super.processEvent(ev);
    }

    protected void addComponentWrapper(ComponentWrapper cw)
    {
        super.addComponentWrapper(cw);
        // Only components present at this moment receive the listener; children added to the
        // wrapper later do not.
        addMouseListeners(cw.getComponent(), mousePressed);
    }

    protected void removeComponentWrapper(ComponentWrapper cw)
    {
        // Listeners are detached while the component is still present, before the superclass
        // removes the wrapper.
        removeMouseListeners(cw.getComponent(), mousePressed);
        super.removeComponentWrapper(cw);
    }

    private static final void addMouseListeners(Component comp, 
                                                MouseListener mouseListener)
    {
        comp.addMouseListener(mouseListener);

        if (comp instanceof Container) {
            final Component[] kids = ((Container) comp).getComponents();
            for (int i = 0; i < kids.length; ++i) {
                addMouseListeners(kids[i], mouseListener);
            }
        }
    }

    private static final void removeMouseListeners(Component comp, 
                                                   MouseListener mouseListener)
    {
        comp.removeMouseListener(mouseListener);

        if (comp instanceof Container) {
            final Component[] kids = ((Container) comp).getComponents();
            for (int i = 0; i < kids.length; ++i) {
                removeMouseListeners(kids[i], mouseListener);
            }
        }
    }
}
