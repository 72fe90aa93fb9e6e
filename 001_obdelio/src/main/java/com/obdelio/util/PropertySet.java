package com.obdelio.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of named properties, typically attached to an object by the code
 * using it. Names and values are arbitrary objects; a null value is not
 * stored.
 */
public class PropertySet {
    private LinkedHashMap<Object, Object> properties;

    /**
     * Adds all the properties of another set to this one.
     */
    public void putProperties(PropertySet other) {
        Iterator<Object[]> iter = other.getProperties();
        while (iter.hasNext()) {
            Object[] entry = iter.next();
            putProperty(entry[0], entry[1]);
        }
    }

    /**
     * Sets a property; a null value removes it.
     *
     * @return the previous value of the property; null if none
     */
    public Object putProperty(Object name, Object value) {
        if (value == null) {
            return removeProperty(name);
        }
        synchronized (this) {
            if (properties == null) {
                properties = new LinkedHashMap<Object, Object>();
            }
            return properties.put(name, value);
        }
    }

    /**
     * Removes a property.
     *
     * @return the previous value of the property; null if none
     */
    public synchronized Object removeProperty(Object name) {
        return (properties == null)? null : properties.remove(name);
    }

    /**
     * Removes all the properties.
     */
    public synchronized void removeAllProperties() {
        properties = null;
    }

    /**
     * Returns true if the property is set.
     */
    public synchronized boolean hasProperty(Object name) {
        return properties != null && properties.containsKey(name);
    }

    /**
     * Returns the value of a property; null if it is not set.
     */
    public synchronized Object getProperty(Object name) {
        return (properties == null)? null : properties.get(name);
    }

    /**
     * Returns the number of properties.
     */
    public synchronized int getPropertyCount() {
        return (properties == null)? 0 : properties.size();
    }

    /**
     * Returns an iterator over a snapshot of the properties, each being a
     * <code>{name, value}</code> pair, in the order they were first set.
     */
    public synchronized Iterator<Object[]> getProperties() {
        ArrayList<Object[]> list = new ArrayList<Object[]>();
        if (properties != null) {
            for (Map.Entry<Object, Object> e : properties.entrySet()) {
                list.add(new Object[] { e.getKey(), e.getValue() });
            }
        }
        return list.iterator();
    }
}
