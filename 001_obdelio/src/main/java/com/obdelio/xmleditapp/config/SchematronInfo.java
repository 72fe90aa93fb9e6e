/*
 * An InfoAlias whose constructor passes the fixed name "validateHook" to its base class.
 */
package com.obdelio.xmleditapp.config;

public final class SchematronInfo extends InfoAlias {
    public SchematronInfo() {
        super("validateHook");
    }
}
