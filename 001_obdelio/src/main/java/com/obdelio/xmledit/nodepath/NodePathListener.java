/*
 * Listeners receive NodePathEvent objects through nodeSelected.
 */
package com.obdelio.xmledit.nodepath;

import java.util.EventListener;

public interface NodePathListener
    extends EventListener
{
    void nodeSelected(NodePathEvent ev);
}
