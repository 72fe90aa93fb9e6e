/*
 * Keeps a process-wide registry of named parameter groups. Each group is a flat array of
 * alternating name and value strings, and every access locks the registry map. expand resolves
 * lists in which a null value means "include the group named by this key": it recurses through
 * nested groups, applies optional group-prefixed overrides, and returns a flat name/value array.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.StringList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ParameterGroups {
    /**
     * Replaces any existing group of that name, storing the given array itself.
     */
    public static void register(String name, String[] pars) {
        synchronized (ParameterGroups.registry) {
            registry.put(name, pars);
        }
    }

    public static String[] unregister(String name) {
        synchronized (ParameterGroups.registry) {
            return registry.remove(name);
        }
    }

    public static void unregisterAll() {
        synchronized (ParameterGroups.registry) {
            registry.clear();
        }
    }

    public static String[] get(String name) {
        synchronized (ParameterGroups.registry) {
            return registry.get(name);
        }
    }

    /**
     * Appends name/value pairs to a group, creating it when absent. A group is stored only if the
     * resulting list is non-empty.
     */
    public static void add(String name, String ... pars) {
        synchronized (registry) {
            String[] list = registry.get(name);
            if (list == null) {
                list = StringList.EMPTY_LIST;
            }

            // An odd trailing element is ignored, so a length of 5 gives n=4 and two pairs are
            // appended.
            int n = pars.length / 2 * 2;

            for (int i = 0; i < n; i += 2) {
                list = StringList.append(list, pars[i]);
                list = StringList.append(list, pars[i + 1]);
            }

            if (list.length > 0) {
                registry.put(name, list);
            }
        }
    }

    public static String[] expand(String[] pars) {
        return expand(pars, null);
    }

    /**
     * When every value is non-null, a plain copy comes back in input order. Otherwise the result
     * is built in a HashMap, so its order is unspecified and a duplicate name keeps the last value
     * put.
     */
    public static String[] expand(String[] pars, String param_group) {
        boolean expand = false;

        if (pars != null) {
            for (int i = 0; i < pars.length; i += 2) {
                // Values are read at i + 1, so pars is expected to hold complete pairs.
                if (pars[i + 1] == null) {
                    expand = true;
                    break;
                }
            }
        }

        if (!expand) {
            return pars.clone();
        }

        HashMap result = new HashMap();
        HashMap visited = new HashMap();
        expand(pars, param_group, visited, result);

        String[] map = new String[2 * result.size()];

        int n = 0;
        Set keys = result.entrySet();
        for (Iterator i = keys.iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            map[n] = (String) entry.getKey();
            map[n + 1] = (String) entry.getValue();
            n += 2;
        }

        return map;
    }

    private static void expand(String[] pars, String param_group,
        HashMap visited, HashMap result)
    {
        synchronized (registry) {
            for (int i = 0; i < pars.length; i += 2) {
                String key = pars[i];
                String value = pars[i + 1];

                if (value != null) {
                    result.put(key, value);
                } else {
                    // visited stops cycles: if group A includes (B, null) and B includes (A,
                    // null), each group is expanded once.
                    if (visited.containsKey(key)) {
                        continue;
                    }

                    visited.put(key, key);

                    // Get locks the registry again, which is allowed because Java monitors are
                    // reentrant.
                    String[] pg = get(key);
                    if (pg != null) {
                        expand(pg, param_group, visited, result);
                    }

                    // With param_group "pdf." and key "common", the group "pdf.common" is also
                    // read. Only its non-null values are copied, so it nests no further, and they
                    // overwrite values from the plain group.
                    if (param_group != null) {
                        pg = get(param_group + key);

                        if (pg != null) {
                            for (int j = 0; j < pg.length; j += 2) {
                                key = pg[j];
                                value = pg[j + 1];
                                if (value != null) {
                                    result.put(key, value);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------

    private ParameterGroups() {
    }

    /**
     * Maps group names to their flat name/value arrays.
     */
    private static final HashMap<String, String[]> registry =
        new HashMap<String, String[]>();
}
