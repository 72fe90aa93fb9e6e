/*
 * Callback that receives ContextChangeEvent notifications.
 */
package com.obdelio.xmledit.edit;

public interface ContextChangeListener
{
    void contextChanged(ContextChangeEvent event);
}
