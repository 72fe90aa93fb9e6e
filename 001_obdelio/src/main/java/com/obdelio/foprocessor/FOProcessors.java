package com.obdelio.foprocessor;

import java.util.LinkedHashMap;

/**
 * The registry of {@link FOProcessor}s, found by name.
 */
public final class FOProcessors {
    private static final LinkedHashMap<String, FOProcessor> processors =
        new LinkedHashMap<String, FOProcessor>();

    private FOProcessors() {}

    /**
     * Registers processor, replacing the processor having the same name, if any.
     */
    public static synchronized void register(FOProcessor processor) {
        processors.put(processor.getName(), processor);
    }

    /**
     * Returns the processor having this name, or null.
     */
    public static synchronized FOProcessor get(String name) {
        return processors.get(name);
    }

    public static synchronized FOProcessor[] getAll() {
        return processors.values().toArray(new FOProcessor[processors.size()]);
    }

    public static synchronized String[] getAllNames() {
        return processors.keySet().toArray(new String[processors.size()]);
    }

    /**
     * Sets system property XSL_FO_PROCESSORS, read by the style sheets and add-ons, to the
     * space-separated names of the registered processors, followed by "FOP", which configurations
     * use as their fallback. When preferFOP is true, it is "FOP" alone.
     */
    public static synchronized void setSystemProperties(boolean preferFOP) {
        StringBuilder buf = new StringBuilder();
        if (!preferFOP) {
            for (String name : processors.keySet()) {
                if (!"FOP".equals(name)) {
                    buf.append(name);
                    buf.append(' ');
                }
            }
        }
        buf.append("FOP");
        System.setProperty("XSL_FO_PROCESSORS", buf.toString());
    }
}
