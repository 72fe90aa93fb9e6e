package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xmledit.view.DocumentView;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * This abstract class allows to control the visibility of somehow "named" items
 * inside categories theselves organized inside an editing context.
 *
 * <p>Named items can be Document elements, Document attributes, XHTML style
 * classes and so on.
 */
public abstract class NamedItemVisibility
{
    /**
     * A visible or hidden named item.
     */
    public static final class NamedItem implements Comparable<NamedItem>
    {
	/** Item name. */
	public final Name name;

	/**
	 * Contexts inside which the item is visible.
	 *
	 * <p>This array can be null. In that case the item is <b>never</b>
	 * visible, period.
	 *
	 * <p>This array can contain one or more elements whose semantics depends
	 * on the <code>NamedItemVisibility</code> in which this
	 * <code>Category</code> appears.
	 */
	public final Name[] visibleInside;

	/**
	 * Parses a NamedItem definition.
	 *
	 * @param definition contains ABC or ABC!X1|X2...
	 *
	 * @return the parsed NamedItem definition or null in case of an
	 * error.
	 */
	public static NamedItem parse(String definition,
				      PrefixToNamespace prefixToNamespace)
	{
	    Name item = null;
	    Name[] visibleInside = null;

	    // A '!' at index 0 or as the last character is not a separator. The whole string is parsed
	    // as one name and visibleInside stays null.
	    int bang = definition.indexOf('!');
	    if (bang <= 0 || bang+1 >= definition.length()) {
		item = Name.parse(definition, true, prefixToNamespace);
	    } else {
		item = Name.parse(definition.substring(0, bang),
				  true, prefixToNamespace);

		// "ABC!X1|X2" gives two contexts. A single context that fails to parse rejects the whole
		// definition.
		String[] s = StringUtil.split(definition.substring(bang+1), '|');
		int n = s.length;
		if (n > 0) {
		    visibleInside = new Name[n];
		    for (int i = 0; i < n; i++) {
			if ((visibleInside[i] =
			     Name.parse(s[i], true, prefixToNamespace)) == null) {
			    return null;
			}
		    }
		}
	    }

	    if (item == null) {
		return null;
	    }

	    return new NamedItem(item, visibleInside);
	}

	private NamedItem(Name name, Name[] visibleInside)
	{
	    this.name = name;
	    this.visibleInside = visibleInside;
	}

	public String format(NamespaceToPrefixes namespaceToPrefixes)
	{
	    StringBuilder buf = new StringBuilder();

	    buf.append(name.format(true, namespaceToPrefixes));

	    // The '!' part is written only when contexts exist, giving the ABC!X1|X2 shape that parse
	    // reads.
	    if (visibleInside != null) {
		buf.append('!');
		for (int i = 0; i < visibleInside.length; i++) {
		    if (i > 0) {
			buf.append('|');
		    }

		    Name x = visibleInside[i];
		    buf.append(x.format(true, namespaceToPrefixes));
		}
	    }

	    return buf.toString();
	}

	/**
	 * Ordered by name only; visibleInside is ignored.
	 */
	public int compareTo(NamedItem namedItem2)
	{
	    return name.compareTo(namedItem2.name);
	}
    }
	
    /** NamedItem array of length 0. */
    public final static NamedItem[] NO_NAMED_ITEM = new NamedItem[0];

    /**
     * Category:  a group of "named" items.
     */
    public static final class Category implements Comparable<Category>
    {
	/** Category selector.  Should be lowercase. */
	public final String name; // ex:  "elements"

	/** Translated label or name itself when no translation available. */
	private String label; // ex:  "Elements"

	/** NamedItem array of length 0 when there's no item. */ 
	public final NamedItem[] namedItems;

	/**
	 * Restored by loadFromPreferences. saveToPreferences compares it with the current state to
	 * decide whether anything is stored.
	 */
	public final boolean defaultVisibility;

	/** Whether items of this category should be visible. */
	private boolean visible;

	/** Null when not associated to a NamedItemVisibility. */
	private NamedItemVisibility container;
	
	public Category(String name, String label, NamedItem[] namedItems,
			boolean defaultVisibility)
	{
	    assert(name != null && name.length() > 0);
	    assert(namedItems != null && namedItems.length >= 0);

	    this.name = name;
	    setLabel(label);
	    this.namedItems = namedItems;
	    this.defaultVisibility = defaultVisibility;
	    this.visible = defaultVisibility;	    
	}

	/**
	 * Sets the name's translation.
	 */
	public void setLabel(String label)
	{
	    if (label == null) {
		label = name;
	    }

	    this.label = label;
	}

	/**
	 * Gets the name's translation.
	 */
	public String getLabel()
	{
	    return label;
	}

	/**
	 * Sets whether items in this category should be visible.
	 * @param node node that guided this change.
	 */
	public void setVisible(boolean visible, Node node)
	{
	    // Only a real change clears the cache and writes preferences. node is used only to find
	    // the user preferences.
	    if (visible != this.visible) {
		this.visible = visible;
		if (container != null) {
		    container.clearHiddenNamedItems();
		    container.saveToPreferences(node);
		}
	    }
	}
	
	/**
	 * Gets whether items in this category should be visible.
	 */
	public boolean isVisible()
	{
	    return visible;
	}
	
	/**
	 * Equality, hashing and ordering use the name alone; label, items and visibility are ignored.
	 */
	public int hashCode()
	{
	    return name.hashCode();
	}
    
	public boolean equals(Object object2)
	{
	    if (object2 == null || (object2 instanceof Category) == false) {
		return false;
	    }
	    
	    return name.equals(((Category)object2).name);
	}
    
	public int compareTo(Category category2)
	{
	    return name.compareTo(category2.name);	
	}	
    }

    /** Empty array of length 0. */
    public final static Category[] NO_CATEGORIES = new Category[0];

    /**
     * This array cannot be modified once associated to a
     * NamedItemVisibility.
     */
    public final Category[] categories;

    /**
     * Contains items that are not visible.
     *
     * <p>Computed from the status of categories.  
     *
     * <p>BEWARE. Must synchronize on this array before accessing its
     * element. 
     */
    private final IdentityHashMap<Name, NamedItem>[] hiddenItems;

    /**
     * Should ideally be set before first accessing hiddenItems.
     */
    protected String preferencesKey;

    /**
     * Creates a NamedItemVisibility.
     *
     * @param categories what to display or hide.  This array can be empty
     * (length 0) but not null.
     */
    protected NamedItemVisibility(Category[] categories)
    {
	this.categories = categories;
	for (Category category : categories) {
	    // Each category is bound to this instance. A Category passed to two instances reports
	    // changes only to the last one.
	    category.container = this;
	}
	
	// A one-element array serves both as the lock and as the holder of the cached map.
	hiddenItems = new IdentityHashMap[1]; // arrays do not like generics
	
	preferencesKey = null; 
    }

    /**
     * Makes the map of hidden named items inaccessible until a future
     * invocation of getHiddenNamedItems.
     */
    protected void clearHiddenNamedItems()
    {
	synchronized (hiddenItems) {
	    hiddenItems[0] = null;
	}
    }

    /**
     * Computes and caches the list of hidden named items.
     */
    protected Map<Name, NamedItem> getHiddenNamedItems()
    {
	synchronized (hiddenItems) {
	    // Rebuilt lazily after any clear. Keys compare by identity, so isVisible finds an item
	    // only when given the very Name object stored here. If a name appears in two hidden
	    // categories, the later category's item wins.
	    if (hiddenItems[0] == null) {
		IdentityHashMap<Name, NamedItem> map = 
		    new IdentityHashMap<Name, NamedItem>();

		for (Category category : categories) {
		    if (!category.visible) {
			for (NamedItem x : category.namedItems) {
			    map.put(x.name, x);
			}
		    }
		}
	
		hiddenItems[0] = map;
	    }
	
	    return hiddenItems[0];
	}
    }

    /**
     * Creates a copy of <b>this</b>.
     *
     * @return the newly created copy or null if unable to copy
     * <b>this</b>. 
     */
    public NamedItemVisibility copy()
    {
	// The new categories share namedItems arrays with the originals. Their current visibility
	// becomes the copy's default visibility.
	Category[] newCategories = this.categories.clone();
	for (int i = 0; i < newCategories.length; i++) {
	    Category category2 = this.categories[i];
	    newCategories[i] = 
		new Category(category2.name,
			     category2.label,
			     category2.namedItems,
			     category2.visible);
	}

	NamedItemVisibility copy = null;
	try {
	    // Needs a public constructor taking Category[]. Without one, or on any other exception,
	    // copy returns null.
	    copy = getClass()
		.getConstructor(Category[].class)
		.newInstance(new Object[] {newCategories});

	    copy.preferencesKey = this.preferencesKey;
	    copy.clearHiddenNamedItems();
	} catch (Exception e) {
	}

	return copy;
    }

    /**
     * Tells whether the specified <b>name</b> is visible inside the specified
     * <b>element</b>.
     */
    public boolean isVisible(Name name, Element element)
    {
	// Not hidden means visible. Hidden without contexts means never visible. Otherwise the
	// subclass decides.
	NamedItem item = getHiddenNamedItems().get(name);
	if (item == null) {
	    return true;
	}

	if (item.visibleInside == null) {
	    return false;
	}
  
	return testIsVisible(item, element);
    }

    /**
     * Tests whether the specified <b>item</b> is visible inside the specified
     * <b>element</b>.
     *
     * <p>Extending classes must override this method.
     */
    protected abstract boolean testIsVisible(NamedItem item, Element element);

    /**
     * Sets preferences's key used to store user preferences (categories).
     */
    public void setPreferencesKey(String preferencesKey) 
    {
	if (!ObjectUtil.equals(preferencesKey, this.preferencesKey)) {
	    this.preferencesKey = preferencesKey;
	    clearHiddenNamedItems(); // do this AFTER setting
	}
    }

    public String getPreferencesKey()
    {
	return preferencesKey;
    }

    private void loadFromPreferences(Node node)
    {
	loadFromPreferences(getPreferences(node));
    }

    private static  final Preferences getPreferences(Node node)
    {
	return DocumentView.getCommandEnv(node, true).getUserPreferences();
    }

    /**
     * Loads the visibility of each category from the specified user
     * preferences.
     */
    public void loadFromPreferences(Preferences userPreferences) 
    {
	String[] prefs = null;
	if (preferencesKey != null && userPreferences != null) {
	    prefs = userPreferences.getStrings(preferencesKey, null);
	}

	// Reset to defaults first, so categories absent from preferences revert instead of keeping
	// their previous state. Fields are written directly, so nothing is saved back.
	for (Category category : categories) {
	    category.visible = category.defaultVisibility;
	}

	if (prefs != null) {
	    // Preferences hold name/value pairs and a trailing odd entry is ignored: 5 strings give 2
	    // pairs. Unknown names are skipped, and any value but "true" means hidden.
	    int len = (prefs.length / 2) * 2;
	    for (int i = 0; i < len; i += 2) {
		String name = prefs[i];
		Boolean visible = Boolean.valueOf("true".equals(prefs[i+1]));

		for (Category category : categories) {
		    if (name.equals(category.name)) {
			category.visible = visible;
			break;
		    }
		}
	    }
	}

	clearHiddenNamedItems();
    }

    private void saveToPreferences(Node node) 
    {
	saveToPreferences(getPreferences(node));
    }

    /**
     * Saves the visibility of each category to the specified user preferences.
     */
    private void saveToPreferences(Preferences userPreferences)
    {
	if (preferencesKey == null || userPreferences == null) {
	    return;
	}

	// Layout is [name0, "true"|"false", name1, ...], the pairs read by loadFromPreferences.
	String[] prefs = new String[2*categories.length];

	boolean isAnyNotDefault = false;
	for (int i = 0; i < categories.length; i++) {
	    Category category = categories[i];

	    prefs[2*i] = category.name;
	    prefs[2*i+1] = (category.visible ? "true" : "false");

	    if (category.visible != category.defaultVisibility) {
		isAnyNotDefault = true;
	    }
	}

	// When every category matches its default the key is removed, so preferences hold only
	// non-default states.
	if (!isAnyNotDefault) {
	    userPreferences.remove(preferencesKey);
	} else {
	    userPreferences.putStrings(preferencesKey, prefs);
	}
    }
}
