package com.obdelio.xmleditapp.desktop;

/**
 * Implemented by classes which need to keep a reference to the
 * application instance (see App).
 */
public interface AppAware
{
    /**
     * The App passed here is what getApp returns afterwards.
     */
    void initApp( App app );

    App getApp();

    void destroyApp();
}
