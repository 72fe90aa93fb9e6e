package com.obdelio.xmledit.gadget;

import java.awt.Component;

/**
Renderer of ComponentImages.
*/
public interface ComponentImageRenderer
{
    /**
    Returns a template Component.
    */
    Component getTemplate();
    
    /**
    Returns the template Component used to layout and render the
    specified ComponentImage when it is passive.
    
    @param image The ComponentImage concerned by this layouting.
    */
    Component getTemplate(ComponentImage image);
    
    /**
    Creates and returns Component which will represent the associated
    ComponentImage when it is active.
    
    @param image The ComponentImage related to this creation.
    */
    Component createComponent(ComponentImage image);
    
    /**
    Commits Component used by a ComponentImage.
    
    @param comp The active Component.
    @param complete is true if some actions more costly than usual should
    be performed.

    @return Returns false when value of the Component entered by the user could
    not be successfully committed, true otherwise. Commit failing implies no
    passivation.
    */
    boolean commit(ComponentImage image, Component comp, boolean complete);
}
