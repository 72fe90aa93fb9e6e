package com.obdelio.xmleditapp.vdrive;

import java.util.Date;

/**
 * The properties of the file or folder found at a path of a {@link Drive}.
 */
public final class PropertyList implements FileInfo {
    public static final PropertyList[] NO_PROPERTY_LISTS = new PropertyList[0];

    /**
     * The drive path, for example "/a/b.xml".
     */
    public final String path;

    public final Property[] properties;

    public PropertyList(String path, Property[] properties) {
        this.path = path;
        this.properties = properties;
    }

    /**
     * A list of the named properties, all without a value.
     */
    public PropertyList(String path, String[] names) {
        this(path, new Property[names.length]);
        for (int i = 0; i < names.length; ++i) {
            properties[i] = new Property(names[i], null);
        }
    }

    /**
     * Returns the value of the named property, or null when it is absent or has no value.
     */
    public Object get(String name) {
        for (Property p : properties) {
            if (p.name.equals(name)) {
                return p.value;
            }
        }
        return null;
    }

    /**
     * Returns the last part of the path.
     */
    public String getName() {
        return PathUtil.getName(path);
    }

    public String getPath() {
        return path;
    }

    public boolean exists() {
        return true;
    }

    public boolean isDirectory() {
        return Boolean.TRUE.equals(get("IS_DIRECTORY"));
    }

    public boolean isFile() {
        return !isDirectory();
    }

    public boolean isReadOnly() {
        return Boolean.TRUE.equals(get("IS_READ_ONLY"));
    }

    public long getLength() {
        Object value = get("LENGTH");
        return (value instanceof Number) ? ((Number) value).longValue() : -1L;
    }

    public String getContentType() {
        Object value = get("CONTENT_TYPE");
        return (value instanceof String) ? (String) value : null;
    }

    public long getLastModified() {
        Object value = get("LAST_MODIFIED");
        if (value instanceof Date) {
            return ((Date) value).getTime();
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return -1L;
    }

    /**
     * Returns null when the date of the last change is unknown.
     */
    public Date getLastModifiedDate() {
        long time = getLastModified();
        return (time < 0) ? null : new Date(time);
    }

    public Lock[] getLocks() {
        Object value = get("LOCKS");
        return (value instanceof Lock[]) ? (Lock[]) value : null;
    }

    /**
     * Returns the first of the locks, or null.
     */
    public Lock getLock() {
        Lock[] locks = getLocks();
        return (locks == null || locks.length == 0) ? null : locks[0];
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(path);
        for (Property p : properties) {
            buf.append(' ');
            buf.append(p);
        }
        return buf.toString();
    }
}
