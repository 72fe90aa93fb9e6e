/*
 * Stand-in for the assembly processor's Relationship (the maker's assembly library is not on
 * Maven Central): a relationship of an assembly, its type, association text and instances.
 */
package com.obdelio.assembly;

public final class Relationship
{
    public String type;
    public String association;
    public Instance[] instances;
}
