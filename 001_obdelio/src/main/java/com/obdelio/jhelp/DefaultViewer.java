package com.obdelio.jhelp;

import java.awt.Component;
import java.net.URI;

/**
 * Displays a help page, typically using the Web browser of the user.
 */
public interface DefaultViewer {
    /**
     * Displays the page having the specified URI.
     *
     * @param parent the component which asked for help, may be null
     */
    void open(URI helpURI, Component parent);
}
