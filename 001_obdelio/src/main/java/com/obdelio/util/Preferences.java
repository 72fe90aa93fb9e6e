package com.obdelio.util;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.print.Paper;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.function.Function;

/**
 * The user preferences: named values kept as strings in a
 * {@link Properties} object, typically loaded from and saved to the
 * <code>preferences.properties</code> file of the user preferences
 * directory ({@link SystemUtil#userPreferencesDir()}).
 * <p>A getter returns its default value when the preference is not set or
 * cannot be parsed. A string array is stored as its items, each followed
 * by a newline, backslashes and newlines in an item being escaped.
 */
public class Preferences {
    /**
     * The preferences as strings.
     */
    public final Properties properties;

    private File file;
    private String header;

    private static Preferences userPreferences;

    /**
     * Creates empty preferences.
     */
    public Preferences() {
        this(new Properties());
    }

    /**
     * Creates preferences backed by the given properties.
     */
    public Preferences(Properties properties) {
        this.properties = properties;
    }

    /**
     * Creates preferences loaded from a file, if it exists, and which
     * {@link #save()} saves to this file.
     *
     * @param file the file; may be null, then nothing is loaded nor saved
     * @param header comment written at the top of the saved file
     */
    public Preferences(File file, String header) {
        this();
        this.file = file;
        this.header = header;
        if (file != null && file.isFile()) {
            load(file);
        }
    }

    /**
     * Returns the preferences of the user, as set by
     * {@link #setUserPreferences}; never null.
     */
    public static synchronized Preferences getUserPreferences() {
        if (userPreferences == null) {
            userPreferences = new Preferences();
        }
        return userPreferences;
    }

    /**
     * Sets the preferences returned by {@link #getUserPreferences}.
     */
    public static synchronized void setUserPreferences(Preferences prefs) {
        userPreferences = prefs;
    }

    // -----------------------------------------------------------------------
    // Load and save
    // -----------------------------------------------------------------------

    /**
     * Adds the preferences read from a properties file to these ones.
     *
     * @return false if the file cannot be read
     */
    public boolean load(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return load(in);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Adds the preferences read from a properties URL to these ones.
     *
     * @return false if the URL cannot be read
     */
    public boolean load(URL url) {
        try (InputStream in = URLUtil.openStreamNoCache(url)) {
            return load(in);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean load(InputStream in)
        throws IOException {
        Properties loaded = new Properties();
        loaded.load(in);
        synchronized (properties) {
            properties.putAll(loaded);
        }
        return true;
    }

    /**
     * Saves the preferences to the file given to the constructor, if any.
     *
     * @return false if they cannot be saved
     */
    public boolean save() {
        return (file != null) && save(file, header);
    }

    /**
     * Saves the preferences to a properties file.
     *
     * @param header comment written at the top of the file; may be null
     * @return false if the file cannot be written
     */
    public boolean save(File file, String header) {
        try (OutputStream out = new FileOutputStream(file)) {
            synchronized (properties) {
                properties.store(out, header);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Adds all the preferences of <code>other</code> to these ones.
     */
    public void putAll(Preferences other) {
        Properties copy;
        synchronized (other.properties) {
            copy = (Properties) other.properties.clone();
        }
        synchronized (properties) {
            properties.putAll(copy);
        }
    }

    /**
     * Removes a preference.
     */
    public void remove(String name) {
        properties.remove(name);
    }

    // -----------------------------------------------------------------------
    // String, boolean and numbers
    // -----------------------------------------------------------------------

    /**
     * Returns a string preference.
     */
    public String getString(String name, String defaultValue) {
        String value = properties.getProperty(name);
        return (value == null)? defaultValue : value;
    }

    /**
     * Sets a string preference; null removes it.
     */
    public void putString(String name, String value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.setProperty(name, value);
        }
    }

    /**
     * Returns a boolean preference ("true" or "false").
     */
    public boolean getBoolean(String name, boolean defaultValue) {
        String value = properties.getProperty(name);
        if ("true".equals(value)) {
            return true;
        } else if ("false".equals(value)) {
            return false;
        }
        return defaultValue;
    }

    public void putBoolean(String name, boolean value) {
        properties.setProperty(name, value? "true" : "false");
    }

    /**
     * Returns an int preference.
     */
    public int getInt(String name, int defaultValue) {
        return getInt(name, Integer.MIN_VALUE, Integer.MAX_VALUE, defaultValue);
    }

    /**
     * Returns an int preference, clamped to <code>[min, max]</code>.
     */
    public int getInt(String name, int min, int max, int defaultValue) {
        return parse(name, defaultValue,
                     s -> Math.max(min, Math.min(max, Integer.parseInt(s))));
    }

    public void putInt(String name, int value) {
        properties.setProperty(name, Integer.toString(value));
    }

    /**
     * Returns a long preference.
     */
    public long getLong(String name, long defaultValue) {
        return parse(name, defaultValue, Long::parseLong);
    }

    public void putLong(String name, long value) {
        properties.setProperty(name, Long.toString(value));
    }

    /**
     * Returns a double preference.
     */
    public double getDouble(String name, double defaultValue) {
        return getDouble(name, -Double.MAX_VALUE, Double.MAX_VALUE,
                         defaultValue);
    }

    /**
     * Returns a double preference, clamped to <code>[min, max]</code>.
     */
    public double getDouble(String name, double min, double max,
                            double defaultValue) {
        return parse(name, defaultValue, s -> {
            double d = Double.parseDouble(s);
            return Double.isNaN(d)? defaultValue : Math.max(min, Math.min(max, d));
        });
    }

    public void putDouble(String name, double value) {
        properties.setProperty(name, Double.toString(value));
    }

    /**
     * Returns preference <code>name</code>, trimmed, as converted by
     * <code>parse</code>; <code>defaultValue</code> if it is not set or
     * is not a number.
     */
    private <T> T parse(String name, T defaultValue, Function<String, T> parse) {
        String value = properties.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return parse.apply(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // -----------------------------------------------------------------------
    // Arrays
    // -----------------------------------------------------------------------

    /**
     * Returns a string array preference.
     */
    public String[] getStrings(String name, String[] defaultValue) {
        String value = properties.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        ArrayList<String> list = new ArrayList<String>();
        StringBuilder item = new StringBuilder();
        int length = value.length();
        for (int i = 0; i < length; ++i) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < length) {
                c = value.charAt(++i);
                item.append((c == 'n')? '\n' : c);
            } else if (c == '\n') {
                list.add(item.toString());
                item.setLength(0);
            } else {
                item.append(c);
            }
        }
        if (item.length() > 0) {
            list.add(item.toString());
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Sets a string array preference; null removes it.
     */
    public void putStrings(String name, String[] value) {
        if (value == null) {
            properties.remove(name);
            return;
        }
        StringBuilder buffer = new StringBuilder();
        for (String item : value) {
            int length = item.length();
            for (int i = 0; i < length; ++i) {
                char c = item.charAt(i);
                if (c == '\\') {
                    buffer.append("\\\\");
                } else if (c == '\n') {
                    buffer.append("\\n");
                } else {
                    buffer.append(c);
                }
            }
            buffer.append('\n');
        }
        properties.setProperty(name, buffer.toString());
    }

    /**
     * Returns an int array preference (ints separated by spaces).
     */
    public int[] getInts(String name, int[] defaultValue) {
        String value = properties.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        if (value.length() == 0) {
            return new int[0];
        }
        String[] items = value.split("\\s+");
        int[] ints = new int[items.length];
        try {
            for (int i = 0; i < items.length; ++i) {
                ints[i] = Integer.parseInt(items[i]);
            }
        } catch (NumberFormatException e) {
            return defaultValue;
        }
        return ints;
    }

    /**
     * Sets an int array preference; null removes it.
     */
    public void putInts(String name, int[] value) {
        if (value == null) {
            properties.remove(name);
            return;
        }
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < value.length; ++i) {
            if (i > 0) {
                buffer.append(' ');
            }
            buffer.append(value[i]);
        }
        properties.setProperty(name, buffer.toString());
    }

    // -----------------------------------------------------------------------
    // URLs
    // -----------------------------------------------------------------------

    /**
     * Returns a URL preference.
     */
    public URL getURL(String name, URL defaultValue) {
        return toURL(properties.getProperty(name), defaultValue);
    }

    /**
     * Returns value as a URL; defaultValue if value is null or malformed.
     */
    private static URL toURL(String value, URL defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return URLUtil.newURL(value);
        } catch (MalformedURLException e) {
            return defaultValue;
        }
    }

    /**
     * Sets a URL preference; null removes it.
     */
    public void putURL(String name, URL value) {
        putString(name, (value == null)? null : value.toExternalForm());
    }

    /**
     * Returns a URL array preference. Malformed URLs are skipped.
     */
    public URL[] getURLs(String name, URL[] defaultValue) {
        String[] strings = getStrings(name, null);
        if (strings == null) {
            return defaultValue;
        }
        ArrayList<URL> list = new ArrayList<URL>();
        for (String s : strings) {
            try {
                list.add(URLUtil.newURL(s));
            } catch (MalformedURLException ignored) {
            }
        }
        return list.toArray(URLUtil.EMPTY_LIST);
    }

    /**
     * Sets a URL array preference; null removes it.
     */
    public void putURLs(String name, URL[] value) {
        if (value == null) {
            properties.remove(name);
            return;
        }
        String[] strings = new String[value.length];
        for (int i = 0; i < value.length; ++i) {
            strings[i] = value[i].toExternalForm();
        }
        putStrings(name, strings);
    }

    /**
     * Returns the value associated with a URL in the map preference
     * <code>name</code>.
     */
    public String doGetURLEntry(String name, URL key, String defaultValue) {
        String[] entries = getStrings(name, null);
        if (entries != null) {
            String keyString = key.toExternalForm();
            for (int i = 0; i + 1 < entries.length; i += 2) {
                if (entries[i].equals(keyString)) {
                    return entries[i+1];
                }
            }
        }
        return defaultValue;
    }

    /**
     * Associates a value with a URL in the map preference
     * <code>name</code>. The most recently put entry comes first; the
     * oldest entries are dropped beyond <code>maxEntries</code>. A null
     * value removes the entry.
     */
    public void doPutURLEntry(String name, URL key, String value,
                              int maxEntries) {
        String keyString = key.toExternalForm();
        ArrayList<String> list = new ArrayList<String>();
        if (value != null) {
            list.add(keyString);
            list.add(value);
        }
        String[] entries = getStrings(name, null);
        if (entries != null) {
            for (int i = 0; i + 1 < entries.length; i += 2) {
                if (!entries[i].equals(keyString) &&
                    list.size() < 2 * maxEntries) {
                    list.add(entries[i]);
                    list.add(entries[i+1]);
                }
            }
        }
        putStrings(name, list.toArray(new String[list.size()]));
    }

    /**
     * Returns the URL associated with a URL in the map preference
     * <code>name</code>.
     */
    public URL getURLEntry(String name, URL key, URL defaultValue) {
        return toURL(doGetURLEntry(name, key, null), defaultValue);
    }

    /**
     * Associates a URL with a URL in the map preference <code>name</code>
     * (see {@link #doPutURLEntry}).
     */
    public void putURLEntry(String name, URL key, URL value, int maxEntries) {
        doPutURLEntry(name, key, (value == null)? null : value.toExternalForm(),
                      maxEntries);
    }

    // -----------------------------------------------------------------------
    // AWT objects
    // -----------------------------------------------------------------------

    /**
     * Returns a color preference ("#RRGGBB").
     */
    public Color getColor(String name, Color defaultValue) {
        return parse(name, defaultValue, Color::decode);
    }

    public void putColor(String name, Color value) {
        properties.setProperty(name,
            String.format("#%06X", value.getRGB() & 0xFFFFFF));
    }

    /**
     * Returns a rectangle preference ("x y width height").
     */
    public Rectangle getRectangle(String name, Rectangle defaultValue) {
        int[] ints = getInts(name, null);
        if (ints == null || ints.length != 4) {
            return defaultValue;
        }
        return new Rectangle(ints[0], ints[1], ints[2], ints[3]);
    }

    public void putRectangle(String name, Rectangle value) {
        putInts(name, new int[] { value.x, value.y, value.width,
                                  value.height });
    }

    /**
     * Returns a paper preference ("width height x y imageableWidth
     * imageableHeight", in points).
     */
    public Paper getPaper(String name, Paper defaultValue) {
        String value = properties.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        String[] items = value.trim().split("\\s+");
        if (items.length != 6) {
            return defaultValue;
        }
        double[] d = new double[6];
        try {
            for (int i = 0; i < 6; ++i) {
                d[i] = Double.parseDouble(items[i]);
            }
        } catch (NumberFormatException e) {
            return defaultValue;
        }
        return newPaper(d[0], d[1], d[2], d[3], d[4], d[5]);
    }

    public void putPaper(String name, Paper value) {
        properties.setProperty(name,
            value.getWidth() + " " + value.getHeight() + " " +
            value.getImageableX() + " " + value.getImageableY() + " " +
            value.getImageableWidth() + " " + value.getImageableHeight());
    }

    /**
     * Creates a paper having the given size and imageable area, in
     * points.
     */
    public static Paper newPaper(double width, double height,
                                 double x, double y,
                                 double imageableWidth,
                                 double imageableHeight) {
        Paper paper = new Paper();
        paper.setSize(width, height);
        paper.setImageableArea(x, y, imageableWidth, imageableHeight);
        return paper;
    }
}
