/*
 * Callback receiving AttributeEditorEvents that describe finished attribute edits.
 */
package com.obdelio.xmledit.cmd.attribute;

import java.util.EventListener;

public interface AttributeEditorListener extends EventListener {
    public void attributeEdited(AttributeEditorEvent event);
}
