package com.obdelio.xml.validate;

/**
 * Takes any name for an unparsed entity: used when only the syntax of a value is checked.
 */
public final class UncheckedUnparsedEntities implements UnparsedEntities
{
    public static final UncheckedUnparsedEntities INSTANCE = new UncheckedUnparsedEntities();

    public boolean isUnparsedEntity(String name)
    {
        return true;
    }
}
