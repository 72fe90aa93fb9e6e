/*
 * Describes one cache setting of an app: a preference key, a label and, depending on the
 * constructor, a boolean state, a bounded integer capacity or neither. The get and set methods
 * read and write the Preferences under that key and throw UnsupportedOperationException when that
 * kind of value was not configured. Subclasses implement clear and may override apply. The two
 * message methods build localized text from the label.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.util.Preferences;

/**
 * The base class for clear-the-application-cache preference associated to
 * an App.
 */
public abstract class CachePreference
{
    public final App app;
    public final String key;
    public final String label;
    /**
     * Each constructor sets at most one of hasState and hasCapacity to true.
     */
    public final boolean hasState;
    public final boolean defaultState;
    public final boolean hasCapacity;
    public final int minCapacity;
    public final int maxCapacity;
    public final int defaultCapacity;

    /**
     * Label-only form: state and capacity calls throw, so only clear, apply and the messages are
     * usable.
     */
    protected CachePreference(App app, String key, String label)
    {
	this.app = app;
	this.key = key;
	this.label = label;

	this.hasState = false;
	this.defaultState = false;

	this.hasCapacity = false;
	this.minCapacity = 0;
	this.maxCapacity = 0;
	this.defaultCapacity = 0;
    }

    protected CachePreference(App app, String key, String label, boolean state)
    {
	this.app = app;
	this.key = key;
	this.label = label;

	this.hasState = true;
	this.defaultState = state;

	this.hasCapacity = false;
	this.minCapacity = 0;
	this.maxCapacity = 0;
	this.defaultCapacity = 0;
    }

    /**
     * The bounds and the default are stored as given; nothing checks min <= default <= max.
     */
    protected CachePreference(App app, String key, String label,
			      int minCapacity, int maxCapacity, int defaultCapacity)
    {
	this.app = app;
	this.key = key;
	this.label = label;

	this.hasCapacity = true;
	this.minCapacity = minCapacity;
	this.maxCapacity = maxCapacity;
	this.defaultCapacity = defaultCapacity;

	this.hasState = false;
	this.defaultState = false;
    }

    /////////////////////////////////////////////////////////////////////////

    public boolean getState(Preferences preferences)
    {
	// defaultState is passed as the fallback for the read.
	if (hasState)
	    return preferences.getBoolean(key, defaultState);
	else
	    throw new UnsupportedOperationException();
    }

    public void setState(boolean state, Preferences preferences)
    {
	if (hasState)
	    preferences.putBoolean(key, state);
	else
	    throw new UnsupportedOperationException();
    }

    public int getCapacity(Preferences preferences)
    {
	// minCapacity, maxCapacity and defaultCapacity are all handed to the read.
	if (hasCapacity)
	    return preferences.getInt(key, minCapacity, maxCapacity, defaultCapacity);
	else
	    throw new UnsupportedOperationException();
    }

    public void setCapacity(int capacity, Preferences preferences)
    {
	if (hasCapacity)
	{
	    // Inclusive bounds: with min 0 and max 100, 100 is stored and 101 throws
	    // IllegalArgumentException("capacity=101").
	    if (capacity >= minCapacity && capacity <= maxCapacity)
	    	preferences.putInt(key, capacity);
	    else
	    	throw new IllegalArgumentException("capacity=" + capacity);
	}
	else
	    throw new UnsupportedOperationException();
    }

    /**
     * Subclasses clear the cache and return a boolean; the two methods below word each outcome.
     */
    public abstract boolean clear();

    /**
     * Localized message reporting that the cache has been cleared.
     */
    public String clearedMessage()
    {
	// The label is the message argument, so each cache is named in its own message.
	return Msg.msg("cacheCleared", label);
    }

    /**
     * Localized message reporting that the cache could not be cleared.
     */
    public String cannotClearMessage()
    {
	return Msg.msg("cannotClearCache", label);
    }

    /**
     * Hook that receives the preferences; it does nothing by default.
     */
    public void apply(Preferences preferences)
    {}
}
