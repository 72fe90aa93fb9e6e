/*
 * Stand-in for the assembly processor's Instance (the maker's assembly library is not on Maven
 * Central): a resource taking part in a relationship, with its linking (null when not set).
 */
package com.obdelio.assembly;

public final class Instance
{
    public final Linking linking;
    public final String resourceId;

    public Instance(Linking linking, String resourceId)
    {
        this.linking = linking;
        this.resourceId = resourceId;
    }
}
