package com.obdelio.xml.validate;

/**
 * The unparsed entities declared for a document, checked by ENTITY and ENTITIES data types.
 */
public interface UnparsedEntities
{
    boolean isUnparsedEntity(String name);
}
