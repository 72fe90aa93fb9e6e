package com.obdelio.xmleditapp.config;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * The key names of the code attribute of &lt;keyPressed&gt;: the names of the
 * java.awt.event.KeyEvent VK_ constants without "VK_", e.g. "F1", "ENTER", "A".
 */
final class KeyCode
{
    private static final HashMap<String, Integer> nameToCode = new HashMap<String, Integer>();
    private static final HashMap<Integer, String> codeToName = new HashMap<Integer, String>();

    static {
        for (Field field : KeyEvent.class.getFields()) {
            int modifiers = field.getModifiers();
            String name = field.getName();

            if (name.startsWith("VK_") && Modifier.isStatic(modifiers) &&
                field.getType() == Integer.TYPE) {
                try {
                    int code = field.getInt(null);
                    name = name.substring(3);

                    nameToCode.put(name, code);
                    codeToName.putIfAbsent(code, name);
                } catch (IllegalAccessException ignored) {
                }
            }
        }
    }

    private KeyCode()
    {
    }

    /**
     * Returns -1 for an unknown name.
     */
    public static int keyNameToCode(String name)
    {
        Integer code = nameToCode.get(name);
        return (code == null) ? -1 : code;
    }

    /**
     * Returns the name of code, or its decimal value if it has no name.
     */
    public static String keyCodeToName(int code)
    {
        String name = codeToName.get(code);
        return (name == null) ? Integer.toString(code) : name;
    }
}
