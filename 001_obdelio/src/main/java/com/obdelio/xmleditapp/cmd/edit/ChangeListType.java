/*
 * Implements a command that switches the list element around the selection to another list type,
 * by converting the element or rewriting one of its attributes. The parameter string holds list
 * element names, a '¶' separator, then a list-type spec; parseParameter splits it into names and a
 * ListType and caches the result. prepare must run before doExecute: it resets and then fills the
 * list, listType and inSelectedState fields, finding the innermost selected-or-ancestor element
 * named in the list names. doExecute passes that state to editList, which converts the element
 * through the ElementEditor and then rewrites the attribute inside one edit and one mark group.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.control.SelectedState;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChangeListType extends CommandBase implements SelectedState
{
    /**
     * Parsed list-type spec: either an element name alone, or five arguments giving element name,
     * attribute name, detect pattern, remove pattern and prepend text.
     */
    public static class ListType
    {
	public Name elementName;
	public Name attributeName;

	// TRUE if an "elementName" lacking attribute "attributeName"
	// also matches (attribute name suffixed with '?').
	public boolean optionalAttribute;

	// TRUE if the attribute name is prefixed with '+'. The list must
	// then already be an "elementName" and its attribute is updated
	// whether or not it is in the selected state.
	public boolean otherAttribute;

	/**
	 * Each matcher is built once on an empty string and reset with the value to test on every use.
	 */
	public Matcher detect;
	public boolean antiPattern;

	public Matcher remove;
	public String prepend;

	public boolean parse(String value)
	{
	    if (value == null)
		return false;

	    String[] parts = StringUtil.splitArguments(value);
	    int n = parts.length;
	    // With a single part only elementName is set; attributeName stays null, so matches then
	    // checks the element name alone.
	    if (n != 1 && n != 5)
		return false;

	    if (n == 5)
	    {
		prepend = parts[4].trim();

		String remove = parts[3].trim();
		// An empty remove pattern falls back to one matching the whole value, so the old value is
		// removed before prepending.
		if (remove.length() == 0)
		    remove = "^.*$";

		this.remove = createMatcher(remove);
		if (this.remove == null)
		    return false;

		String detect = parts[2].trim();
		// "!{x}" sets antiPattern and leaves "x" as the detect pattern, so matches returns true
		// when "x" is not found.
		if (detect.startsWith("!{") && detect.endsWith("}"))
		{
		    antiPattern = true;
		    detect = detect.substring(2, detect.length()-1);
		}
		if (detect.length() == 0)
		    detect = ".*"; // to have something to parse
		this.detect = createMatcher(detect);
		if (this.detect == null)
		    return false;

		String attributeName = parts[1].trim();
		// The '?' suffix is checked first, so when a name carries it the '+' prefix is not
		// stripped.
		if (attributeName.endsWith("?"))
		{
		    attributeName = attributeName.substring(0,
			attributeName.length()-1);
		    optionalAttribute = true;
		}
		else if (attributeName.startsWith("+"))
		{
		    attributeName = attributeName.substring(1);
		    otherAttribute = true;
		}
		this.attributeName = createName(attributeName);
		if (this.attributeName == null)
		    return false;
	    }

	    elementName = createName(parts[0].trim());
	    if (elementName == null)
		return false;

	    return true;
	}

	private static Matcher createMatcher(String pattern)
	{
	    Matcher matcher = null;

	    try
	    {
		Pattern p = Pattern.compile(pattern);
		matcher = p.matcher("");
	    }
	    catch (Exception e)
	    {
		System.err.println(ListType.class.getName() +
		    ": ERROR: '" + pattern + "', not a Pattern: " +
		    ThrowableUtil.reason(e));
	    }

	    return matcher;
	}

	private static Name createName(String qName)
	{
	    Name name = Name.fromString(qName);
	    if (name == null)
	    {
		System.err.println(ListType.class.getName() +
		    ": ERROR: '" + qName + "', not a Name");
	    }
	    return name;
	}

	/**
	 * Matches when the element name is elementName and, if an attribute is configured, its value
	 * passes the detect test (negated for antiPattern); an absent attribute matches only when
	 * optionalAttribute is set.
	 */
	public boolean matches(Element e)
	{
	    if (elementName != null && e.getName() == elementName)
	    {
		if (attributeName == null)
		    return true;

		String value = e.getAttribute(attributeName);
		if (value != null)
		{
		    detect.reset(value);
		    boolean match = detect.find();
		    return ((antiPattern) ? !match : match);
		}

		return optionalAttribute;
	    }

	    return false;
	}
    }

    /**
     * Keyed by the full parameter string; parses that fail are not stored and are redone on each
     * call.
     */
    private HashMap<String, Object[]> parsedParameters;

    private Name[] listNames;
    private ListType listType;
    private Element list;
    private boolean inSelectedState;

    public ChangeListType()
    {
	super(true, true);

	parsedParameters = new HashMap<String, Object[]>();
    }

    public boolean prepare(DocumentView view, String parameters,
	int x, int y)
    {
	// Cleared first so a prepare that fails leaves no state from an earlier call.
	listNames = null;
	listType = null;
	list = null;
	inSelectedState = false;

	Object[] parsed = parseParameter(parameters);
	if (parsed == null)
	    return false;

	listNames = (Name[]) parsed[0];
	listType = (ListType) parsed[1];

	// Find the closest element, the selected one or one of its
	// ancestors, having a name equal to any of listNames.

	Element element = view.getSelectedElement(true);
	if (element == null)
	    return false;

	list = lookupList(element, listNames);
    	if (list == null)
	    return false;

	// Compute inSelectedState.

	inSelectedState = listType.matches(list);
	// With '+' the command runs in either selected state, but only on a list already named
	// elementName; otherwise a list already in the selected state disables the command.
	if (listType.otherAttribute)
	{
	    if (list.getName() != listType.elementName)
	    {
		list = null;
		return false;
	    }
	}
	else if (inSelectedState)
	{
	    list = null;
	    return false;
	}

	// Make sure, list is editable.

	Element parent = list.getParentElement();

	// A list without an editable parent is rejected, since conversion edits the list through its
	// parent.
	if (parent == null || !parent.isEditable())
	{
	    list = null;
	    return false;
	}

	return true;
    }

    private Object[] parseParameter(String parameters)
    {
	if (parameters == null)
	    return null;

	Object[] parsed = parsedParameters.get(parameters);
	if (parsed == null)
	{
	    // The separator must be found after index 0; for "a b¶c", listNames becomes [a, b] and the
	    // ListType holds only elementName c.
	    int i = parameters.indexOf('\u00B6');	    
	    if (i <= 0)
		return null;

	    String[] tokens = XMLText.splitList(parameters.substring(0, i));
	    int num = tokens.length;
	    if (num == 0)
		return null;

	    Name[] listNames = new Name[num];
	    for (int j = 0; j < num; ++j)
	    {
	   	listNames[j] = Name.fromString(tokens[j]);
		if (listNames[j] == null)
		    return null;
	    }

	    ListType listType = new ListType();
	    if (!listType.parse(parameters.substring(i+1)))
		return null;

	    parsed = new Object[] { listNames, listType };
	    parsedParameters.put(parameters, parsed);
	}

	return parsed;
    }

    /**
     * Walks from the given element toward the root, returning the first element whose name equals
     * any list name.
     */
    private static Element lookupList(Element element, Name[] listNames)
    {
	while (element != null)
	{
	    Name elementName = element.getName();
	    for (Name listName : listNames)
	    {
		if (listName == elementName)
		    return element;
	    }

	    element = element.getParentElement();
	}

	return null;
    }

    public boolean inSelectedState()
    {
	return inSelectedState;
    }

    public CommandResult doExecute(DocumentView view, String parameters,
	int x, int y)
    {
	// editList returns null when there is nothing to do; only FALSE maps to FAILED, so null counts
	// as DONE.
	Boolean modified = editList(view, list, listType, inSelectedState);

	list = null;

	return (modified == Boolean.FALSE) ?
	    CommandResult.FAILED : CommandResult.DONE;
    }

    public static Boolean editList(DocumentView view, Element list,
	ListType listType, boolean inSelectedState)
    {
	// prepend is true only when converting with a required attribute, or for a '+' attribute when
	// the list is not in the selected state.
	boolean prepend = false;
	if (listType.otherAttribute)
	{
	    if (inSelectedState)
		// Only remove content of attributeName.
		prepend = false;
	    else
	    {
		// Convert "list" to "listType.elementName" and prepend.
		prepend = true;
	    }
	}
	else if (inSelectedState)
	{
	    // Returns null before any mark or edit group is opened.
	    return null;
	}
	else if (listType.optionalAttribute)
	{
	    // Convert "list" to "listType.elementName".
	    prepend = false;
	}
	else
	{
	    // Convert "list" to "listType.elementName" and prepend.
	    prepend = true;
	}

	MarkManager marks = view.getMarkManager();
	Document doc = view.getDocument();
	ElementEditor editor = view.getElementEditor();

	Boolean modified = Boolean.FALSE;

	// Paired with endEdit and endMark below; no return lies between them, so the two groups are
	// always closed.
	marks.beginMark();
	doc.beginEdit();

	Element newList = null;

	if (list.getName() == listType.elementName)
	    newList = list;
	else
	{
	    Element parent = list.getParentElement();
	    if (parent != null)
	    {
		editor.setEditedElement(parent);

		Field field = null;
		ArrayList<Field> fields = new ArrayList<Field>();
		// Conversion happens only when exactly one offered field has the target name; two such
		// fields leave field null.
		if (editor.canConvert(list, fields))
		{
		    for (Field f : fields)
		    {
		    	if (f.getFieldName() == listType.elementName)
		    	{
			    if (field == null)
				field = f;
			    else
			    {
				// Oops, we found two fields with
				// the same name. Can't be sure
				// which field is to be used.
				field = null;
				break;
			    }
		    	}
		    }
		}

		// If we don't find exactly one field for
		// listType.elementName we do nothing.
		if (field != null)
		{
		    newList = editor.convert(list, field, listType.elementName);
		    modified = Boolean.TRUE;
		}
	    }
	}

	if (newList != null && listType.attributeName != null)
	{
	    // Update content of "List.attributeName".

	    Name attributeName = listType.attributeName;

	    String oldValue = newList.getAttribute(attributeName);
	    if (oldValue == null)
	    	oldValue = "";

	    String newValue = oldValue;
	    // The remove pattern is applied only to a non-empty value.
	    if (newValue.length() > 0)
	    {
		listType.remove.reset(newValue);
		newValue = listType.remove.replaceAll("");
	    }

	    // For example, with prepend "square" and a value reduced to "x", newValue becomes "square
	    // x" before whitespace collapsing.
	    if (prepend && listType.prepend.length() > 0)
		newValue = listType.prepend + " " + newValue;

	    newValue = XMLText.collapseWhiteSpace(newValue);

	    // The attribute is touched only when the value changed; an empty result removes it instead
	    // of storing "".
	    if (!newValue.equals(oldValue))
	    {
		editor.setEditedElement(newList);

		if (newValue.length() > 0)
		{
		    if (editor.canPutAttribute(attributeName, newValue))
		    {
			editor.putAttribute(attributeName, newValue);
			modified = Boolean.TRUE;
		    }
		}
		else
		{
		    if (editor.canRemoveAttribute(attributeName))
		    {
			editor.removeAttribute(attributeName);
			modified = Boolean.TRUE;
		    }
		}
	    }
	}

	doc.endEdit();

	// An undo description is set only when the document was actually changed.
	if (modified == Boolean.TRUE)
	    view.describeUndo(Msg.msg("changeListType"));

	// Selects the converted element, or the original list when no conversion took place.
	view.selectNode((newList == null) ? list : newList);
	marks.endMark();

	return modified;
    }
}
