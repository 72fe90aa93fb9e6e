package com.obdelio.xmleditsrv.server;

import java.util.concurrent.ExecutorService;

/**
 * An executor and the XML editor it works for.
 */
final class RunEditor {
    public ExecutorService executor;
    public XMLEditorPeer editor;

    /**
     * Clears both references only; the executor is not shut down.
     */
    public void reset() {
        executor = null;
        editor = null;
    }
}
