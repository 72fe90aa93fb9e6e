/*
 * Stand-in for the assembly processor's Linking (the maker's assembly library is not on Maven
 * Central): how a resource instance of a relationship takes part in the links it generates.
 */
package com.obdelio.assembly;

public enum Linking
{
    NORMAL,
    SOURCE_ONLY,
    TARGET_ONLY,
    NONE
}
