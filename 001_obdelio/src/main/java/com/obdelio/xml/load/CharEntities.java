package com.obdelio.xml.load;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Properties;

/**
 * Entities which each stand for a single character.
 */
public final class CharEntities
{
    /**
     * One character entity.
     */
    public static final class Entry
    {
        public final String name;
        public final char character;

        public Entry(String name, char character)
        {
            this.name = name;
            this.character = character;
        }

        public String getName()
        {
            return name;
        }

        public char getCharacter()
        {
            return character;
        }

        /**
         * Example: "reg (U+00AE)".
         */
        public String toString()
        {
            return String.format("%s (U+%04X)", name, (int) character);
        }
    }

    public static final Comparator<Entry> COMPARE_BY_ENTITY_NAME = new Comparator<Entry>() {
        public int compare(Entry e1, Entry e2)
        {
            return e1.name.compareTo(e2.name);
        }
    };

    private final HashMap<String, Entry> byName = new HashMap<String, Entry>();
    private final HashMap<Character, String> byChar = new HashMap<Character, String>();
    private final ArrayList<Entry> entries = new ArrayList<Entry>();

    public CharEntities()
    {
    }

    /**
     * Adds an entity. The first name added for a character is the one used to save it.
     */
    public synchronized void add(String name, char character)
    {
        if (byName.containsKey(name)) {
            return;
        }
        Entry entry = new Entry(name, character);
        byName.put(name, entry);
        entries.add(entry);
        if (!byChar.containsKey(character)) {
            byChar.put(character, name);
        }
    }

    public synchronized int size()
    {
        return entries.size();
    }

    public synchronized Entry[] getAll()
    {
        return entries.toArray(new Entry[entries.size()]);
    }

    /**
     * Returns the character of the named entity, -1 if there is no such entity.
     */
    public synchronized int getChar(String name)
    {
        Entry entry = byName.get(name);
        return (entry == null) ? -1 : entry.character;
    }

    /**
     * Returns the name of an entity standing for c, null if there is none.
     */
    public synchronized String getEntityName(char c)
    {
        return byChar.get(c);
    }

    /**
     * Loads into charEntities the "name=code" lines (code: decimal or "0x" hexadecimal) of the
     * file at url.
     */
    public static void load(URL url, CharEntities charEntities)
        throws IOException
    {
        Properties props = new Properties();
        InputStream in = url.openStream();
        try {
            props.load(in);
        } finally {
            in.close();
        }

        ArrayList<String> names = new ArrayList<String>(props.stringPropertyNames());
        java.util.Collections.sort(names);
        for (String name : names) {
            String value = props.getProperty(name).trim();
            int code;
            try {
                code = value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16)
                                              : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new IOException(Msg.msg("badCharEntity", name, value));
            }
            charEntities.add(name, (char) code);
        }
    }

    private static CharEntities htmlInstance;

    /**
     * The entities of HTML 4.
     */
    public static synchronized CharEntities getHTMLInstance()
    {
        if (htmlInstance == null) {
            CharEntities entities = new CharEntities();
            try {
                load(CharEntities.class.getResource("html_chars.properties"), entities);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            htmlInstance = entities;
        }
        return htmlInstance;
    }

    /**
     * The character entities offered for DocBook documents: those of HTML 4, which DocBook's
     * ISO entity sets include.
     */
    public static CharEntities getDocBookInstance()
    {
        return getHTMLInstance();
    }
}
