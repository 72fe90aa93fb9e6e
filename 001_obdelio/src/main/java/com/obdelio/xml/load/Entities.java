package com.obdelio.xml.load;

import java.util.LinkedHashMap;

/**
 * The general entities declared by the document type of a document. Stored in
 * Constants.ENTITIES_PROPERTY.
 */
public final class Entities
{
    private final LinkedHashMap<String, EntityDecl> decls =
        new LinkedHashMap<String, EntityDecl>();
    private CharEntities charEntities;

    public Entities()
    {
    }

    /**
     * The first declaration of an entity is the one which counts.
     */
    public void add(EntityDecl decl)
    {
        if (!decls.containsKey(decl.name)) {
            decls.put(decl.name, decl);
            charEntities = null;
        }
    }

    public EntityDecl get(String name)
    {
        return decls.get(name);
    }

    public EntityDecl[] getAll()
    {
        return decls.values().toArray(new EntityDecl[decls.size()]);
    }

    public int size()
    {
        return decls.size();
    }

    /**
     * Returns the internal entities whose replacement text is a single character.
     */
    public CharEntities getCharEntities()
    {
        if (charEntities == null) {
            CharEntities chars = new CharEntities();
            for (EntityDecl decl : decls.values()) {
                if (decl.value != null && decl.value.length() == 1) {
                    chars.add(decl.name, decl.value.charAt(0));
                }
            }
            charEntities = chars;
        }
        return charEntities;
    }
}
