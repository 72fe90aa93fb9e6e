/*
 * Lets a nested BeanProperty hand itself to its parent loader.
 */
package com.obdelio.xmleditapp.desktop.gui;

interface BeanPropertyList {

    public void addBeanProperty(BeanProperty prop);
}
