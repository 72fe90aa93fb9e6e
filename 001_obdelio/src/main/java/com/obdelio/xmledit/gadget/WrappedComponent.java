package com.obdelio.xmledit.gadget;

/**
 * Implemented by components which may be given a ComponentWrapper.
 */
public interface WrappedComponent
{
    /**
     * Sets the ComponentWrapper of this component.
     */
    public void setComponentWrapper(ComponentWrapper wrapper);

    /**
     * Gets the ComponentWrapper of this component.
     */    
    public ComponentWrapper getComponentWrapper();
}
