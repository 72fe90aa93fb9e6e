package com.obdelio.xmleditapp.vdrive;

/**
 * A named property of a file of a {@link Drive}. The reserved names are IS_DIRECTORY
 * (Boolean), IS_READ_ONLY (Boolean), LENGTH (Number), LAST_MODIFIED (Date or Number),
 * CONTENT_TYPE (String) and LOCKS (Lock[]). A drive gives other names its own meaning.
 */
public final class Property {
    /**
     * The names asked for when a folder is listed with all details.
     */
    public static final String[] LONG_LISTING = {
        "IS_DIRECTORY", "IS_READ_ONLY", "LENGTH", "LAST_MODIFIED", "CONTENT_TYPE", "LOCKS"
    };

    /**
     * The names asked for when only the kind, size and date of files are needed.
     */
    public static final String[] MEDIUM_LISTING = {
        "IS_DIRECTORY", "LENGTH", "LAST_MODIFIED"
    };

    public final String name;

    /**
     * May be null when the drive has no value for this name.
     */
    public final Object value;

    public Property(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
