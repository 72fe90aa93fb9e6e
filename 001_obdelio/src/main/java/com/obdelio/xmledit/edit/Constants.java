/*
 * Declares the keys of editor-level document properties: directionality finder, style sheet info,
 * the prefers-no-CSS flag, element templates, mark manager, undo manager and command history. Each
 * key is a Name built with Name.get in the document layer's property namespace, with its own local
 * name.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.name.Name;

public interface Constants 
{
    Name DIRECTIONALITY_FINDER_PROPERTY = Name.get(
        com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "directionalityFinder");

    Name STYLE_SHEET_INFO_PROPERTY = Name.get(
        com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "styleSheetInfo");

    Name PREFERS_NO_CSS_PROPERTY = Name.get(
        com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "prefersNoCSS");
    
    Name ELEMENT_TEMPLATES_PROPERTY = Name.get(
        com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "elementTemplates");
    
    Name MARK_MANAGER_PROPERTY = Name.get(
        com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "markManager");

    Name UNDO_MANAGER_PROPERTY = Name.get(
        com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "undoManager");
    
    Name COMMAND_HISTORY_PROPERTY = Name.get(
        com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "commandHistory");
}
