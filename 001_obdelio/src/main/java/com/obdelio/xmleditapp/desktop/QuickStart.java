/*
 * Entry point that starts the desktop App class by name, with its startup specification built by
 * QuickScanFiles, so that a cached scan from an earlier run can be reused.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.xmleditapp.base.Start;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the application, reusing information about the application built
 * during a previous run.
 */
public final class QuickStart extends Start {
    public static void main(String[] args) {
        new QuickStart().start(false, "com.obdelio.xmleditapp.desktop.App", args);
    }

    //--------------------------------------------------------------------------

    @Override
    protected Map<String, Object> createAppSpecs() {
        HashMap<String, Object> appSpecs = new HashMap<String, Object>();
        new QuickScanFiles().scanFiles(appSpecs);
        return appSpecs;
    }
}
