package com.obdelio.xmleditapp.validatehook;

import com.obdelio.xml.name.Name;

public interface Constants {
    /**
     * Document property holding the ValidateHook[] of the document.
     */
    static final Name VALIDATE_HOOKS_PROPERTY =
        Name.get(com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "validateHooks");
}
