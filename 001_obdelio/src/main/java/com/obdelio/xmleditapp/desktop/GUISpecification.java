/*
 * Contract for a GUI description that is loaded from a URL, merged with more, then laid out into a
 * frame, each step returning GUIError objects.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.TabbedSplitPane;

import java.net.URL;

import javax.swing.JFrame;

public interface GUISpecification
{
    public GUIError[] load(URL url);

    public GUIError[] merge(URL url);

    public GUIError[] layout(JFrame frame, TabbedSplitPane tabbedPane, App app,
        GUILayout guiLayout);
}
