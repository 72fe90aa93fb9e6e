/*
 * Contract for a component attached to an App. initApp gives it the app and its id, the preference
 * and change notifications follow, and destroyApp ends its life with the app.
 */
package com.obdelio.xmleditapp.desktop;

public interface AppPart
{
    void initApp(App app, String id);
    App getApp();

    String getId();

    void applyPreferences();
    void flushPreferences();

    void namespacePrefixesChanged();
    void saveStateChanged();
    void validityStateChanged();
    void undoStateChanged();

    void editingContextChanged();
    boolean isEditingContextSensitive();
    void activeEditorChanged();

    void destroyApp();
}
