package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
   Parsed "blockList" value.
*/
public final class BlockList
{
    /**
     * Bit flags for the flags argument of findBlock; they can be combined with '|'.
     */
    public static final int SELECT = 1;
    public static final int PREFER_TOP_BLOCK = 2;
    public static final int PREFER_START = 4;

    public static final class Entry
    {
	public final Name name;

	// null if none
	public final Name parentName;

	// mutually exclusive with isHeading
	public final boolean isParagraph;

	public final boolean isHeading;

	public Entry(Name name, Name parentName,
	    boolean isParagraph, boolean isHeading)
	{
	    assert !isParagraph || !isHeading;

	    this.name = name;
	    this.parentName = parentName;
	    this.isParagraph = isParagraph;
	    this.isHeading = isHeading;
	}

	/**
	 * Parses "[parent/]name[=paragraph|=heading]" and returns null if either name cannot be
	 * parsed. Example: "ul/li=paragraph" gives parent "ul", name "li" and isParagraph. The suffix
	 * is stripped before the name is looked at.
	 */
	public static Entry fromString(String s)
	{
	    boolean isParagraph = false;
	    boolean isHeading = false;
	    if (s.endsWith("=paragraph"))
	    {
		isParagraph = true;
		s = s.substring(0, s.length()-"=paragraph".length());
	    }
	    else if (s.endsWith("=heading"))
	    {
		isHeading = true;
		s = s.substring(0, s.length()-"=heading".length());
	    }

	    int first = s.startsWith("{") ? s.indexOf('}') : -1;
	    if (first < 0)
		first = 0;

	    int last = s.lastIndexOf('{');
	    if (last < 0)
		last = s.length();

	    int slash = -1;
	    String parentString = null;
	    String nameString = null;

	    // The last '{' comes before the first '}' only when the string holds a single braced name
	    // and no parent part, so the whole string is the name.
	    if (last < first)
		nameString = s;
	    else
	    {
		// In order to let a namespace URI contain a slash, the
		// separator is searched for after the closing curly bracket
		// of a leading namespace if any and before the last opening one.
		slash = s.indexOf('/', first);
		// The test is slash > first, not slash >= first. With no braces, a leading '/' is
		// therefore not taken as a separator.
		if (slash > first && slash < last)
		{
		    parentString = s.substring(0, slash);
		    nameString = s.substring(slash+1);
		}
		else
		    nameString = s;
	    }

	    Name name = Name.fromString(nameString);
	    if (name == null)
		return null;

	    Name parentName = null;
	    if (parentString != null)
	    {
	    	parentName = Name.fromString(parentString);
		if (parentName == null)
		    return null;
	    }

	    return new Entry(name, parentName, isParagraph, isHeading);
	}

	@Override
	public String toString()
	{
	    StringBuilder builder = new StringBuilder();
	    toString(builder);
	    return builder.toString();
	}

	public void toString(StringBuilder builder)
	{
	    if (parentName != null)
	    {
		builder.append(parentName.toString());
		builder.append('/');	
	    }
	    builder.append(name.toString());

	    if (isParagraph)
	    	builder.append("=paragraph");
	    else if (isHeading)
	    	builder.append("=heading");
	}
    }

    public enum Position
    {
	START, END, OTHER
    }

    private static final class Ancestor
    {
	// never null
	public final Element element;

	// If TRUE, this element is a blockList block
	public final boolean isBlock;

	// The position of the element that originated the hierarchy
	// that contains this Ancestor.
	public final Position position;

	public Ancestor(Element element, boolean isBlock, Position position)
	{
	    this.element = element;
	    this.isBlock = isBlock;
	    this.position = position;
	}
    }

    private static final Name BLOCK_LIST_PROPERTY =
	Name.get(Constants.PROPERTY_NAMESPACE, "blockList");

    public static Element findBlock(DocumentView view, Position[] position,
	int flags)
    {
	Element block = null;

	BlockList blockList = getBlockList(view.getDocument());
	if (blockList != null)
	    block = blockList.doFindBlock(view, position, flags);

	return block;
    }

    // Returns null if the document has no blockList.
    public static BlockList getBlockList(Document document)
    {
	if (document == null)
	    return null;

	BlockList blockList =
	    (BlockList) document.getProperty(BLOCK_LIST_PROPERTY);
	// The result is cached only when a value was found. When there is no configuration name or no
	// property, the lookup is repeated on every call.
	if (blockList == null)
	{
	    String configName = (String)
		document.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
	    if (configName == null)
		return null;

	    CommandEnv env = DocumentView.getCommandEnv(document, true);

	    // The property key is the configuration name, a space, then "blockList".
	    String value = env.getSystemProperty(configName + " blockList");
	    if (value == null)
		return null;

	    blockList = parseBlockList(value, env);

	    // Attach blockList to document for faster access next time.
	    document.putProperty(BLOCK_LIST_PROPERTY, blockList);
	}

	return blockList;		
    }

    /**
     * Invalid parts are reported, each time with the whole text, and then skipped. The valid parts
     * still make up the list, which may end up empty.
     */
    private static BlockList parseBlockList(String text, CommandEnv env)
    {
	String[] parts = StringUtil.split(text);
	Entry[] entries = new Entry[parts.length];

	int n = 0;

	for (String part : parts)
	{
	    Entry entry = Entry.fromString(part);

	    if (entry == null)
		env.reportError("'" + text + "', invalid block specification");
	    else
		entries[n++] = entry;
	}

	if (n != entries.length)
	    entries = ArrayUtil.trimToSize(entries, n);

	return new BlockList(entries);
    }


    private final Entry[] entries;

    private final Entry paragraphEntry;

    private BlockList(Entry[] entries)
    {
	this.entries = entries;

	Entry paragraphEntry = null;
	// Only the first "=paragraph" entry is kept.
	for (Entry entry : entries)
	{
	    if (entry.isParagraph)
	    {
		paragraphEntry = entry;
		break;
	    }
	}
	this.paragraphEntry = paragraphEntry;
    }

    public Entry[] getEntries()
    {
	return entries;
    }

    // null if none
    public Entry getParagraphEntry()
    {
	return paragraphEntry;
    }

    public boolean isHeading(Element element)
    {
	Name name = element.getName();
	Element parent = element.getParentElement();
	// A parentless element is matched against Name.NOT_A_NAME, so an entry with a parent name
	// never matches the root element.
	Name parentName = (parent == null) ? Name.NOT_A_NAME : parent.getName();

	for (Entry entry : entries)
	{
	    // Names are compared with ==, so entry names must be the same Name instances the document
	    // uses.
	    if (entry.isHeading && name == entry.name &&
		(entry.parentName == null || entry.parentName == parentName))
		return true;
	}

	return false;
    }

    @Override
    public String toString()
    {
	StringBuilder builder = new StringBuilder();

	for (int i = 0; i < entries.length; ++i)
	{
	    if (i > 0)
		builder.append('\n');

	    entries[i].toString(builder);
	}

	return builder.toString();
    }

    /**
       Returns the block containing the dot or the selected block.
       Returns null if there is a mark or a second selected node.

       @param view must not be null

       @param position on exit: an array of length 1 receiving the position
       of the returned block. May be null.

       @param flags a bitmask of SELECT, PREFER_TOP_BLOCK, and PREFER_START.
    */
    private Element doFindBlock(DocumentView view, Position[] position, int flags)
    {
	// position[0] is cleared first, so callers see null after every early return.
	if (position != null)
	    position[0] = null;

	// Retrieve insertion point.

	MarkManager marks = view.getMarkManager();
	// Nothing is returned while a range mark or a second selected node exists.
	if (marks == null || marks.getMark() != null ||
	    marks.getSelected2() != null)
	    return null;

	TextLocation dot = marks.getDot();
	if (dot == null)
	    return null;

	Element block = null;

	// Compute ancestor hierarchy under the cursor.
	// The first element of this hierarchy is the parent of the
	// text node containing the dot.
	// These ancestors bear information about their position,
	// which may be needed to find the topmost block etc.

	Ancestor[] ancestors =
	    getHierarchy(dot.getTextNode(), dot.getOffset(), flags);
	int n = ancestors.length;

	if (n == 0)
	    return null;

	NodeMark selected = marks.getSelected();
	if (selected != null)
	{
	    // The selected element must be a block.

	    Node start = selected.getNode();
	    // The selected node counts only if it lies on the dot's ancestor chain and is itself a
	    // block.
	    for (Ancestor ancestor : ancestors)
	    {
		if (ancestor.element == start && ancestor.isBlock)
		{
		    if (position != null)
			position[0] = ancestor.position;

		    return ancestor.element;
		}
	    }
	    return null;
	}

	// Takes the innermost block, then climbs while the next ancestors are also blocks and stops at
	// the first non-block. Example: for [p(block), li(block), ul, div(block)], li is returned and
	// div is not.
	if ((flags & PREFER_TOP_BLOCK) != 0)
	{
	    // Topmost block.

	    for (int i = 0; i < n; ++i)
	    {
		Ancestor ancestor = ancestors[i];

		if (ancestor.isBlock)
		{
		    // This is a block. Now find the topmost block
		    // among its consecutive block ancestors.

		    Ancestor ancestor2 = ancestor;
		    for (int j = i+1; j < n; ++j)
		    {
			Ancestor ancestor3 = ancestors[j];
			if (ancestor3.isBlock)
			    ancestor2 = ancestor3;
			else
			    break;
		    }

		    if (position != null)
			position[0] = ancestor2.position;

		    block = ancestor2.element;
		    break;
		}
	    }
	}
	else
	{
	    // Closest block.

	    for (int i = 0; i < n; ++i)
	    {
		Ancestor ancestor = ancestors[i];

		if (ancestor.isBlock)
		{
		    // This is a block. Now find the topmost block
		    // that fulfills the same "requirements", if any.

		    Ancestor ancestor2 = ancestor;
		    for (int j = i+1; j < n; ++j)
		    {
			Ancestor ancestor3 = ancestors[j];

			// Climbing continues only while the current block is an only child, or while both it
			// and its parent block are at START. The position recorded is the one of the last
			// block kept.
			if (ancestor3.isBlock &&
			    ((ancestor2.element.getPreviousSibling() == null &&
			      ancestor2.element.getNextSibling() == null) ||
			     (ancestor2.position == Position.START &&
			      ancestor3.position == Position.START)))
			    // A block fulfills the "requirements" if it
			    // is the single child of its parent or if both
			    // blocks are at the START position.
			    ancestor2 = ancestor3;
			else
			    break;
		    }

		    if (position != null)
			position[0] = ancestor2.position;

		    block = ancestor2.element;
		    break;
		}
	    }
	}

	// The "SELECTED" mark is set only when a block was found and SELECT is requested.
	if (block != null && (flags & SELECT) != 0)
	    marks.set("SELECTED", block);

	return block;
    }

    // Returns an array of "ancestor" elements containing the specified
    // textNode and offset. This array is ordered from innermost to outermost
    // ancestor. Or, equivalently, the first element of this array is the
    // parent of textNode while the last element is the root element.
    private Ancestor[] getHierarchy(TextNode tn, int offset, int flags)
    {
	Element element, parent;

	int n = 0;
	element = tn.getParentElement();
    	while (element != null)
	{
	    ++n;
	    element = element.getParentElement();
	}

    	Ancestor[] ancestors = new Ancestor[n];

    	n = 0;
    	int length = tn.getTextLength();
    	Position position;
    	// For a non-empty text node, the offset alone decides the position. For an empty one, its
    	// siblings decide. When it has no siblings, PREFER_START chooses START over END.
    	if (length > 0)
    	{
    	    if (offset == length)
    		position = Position.END;
    	    else if (offset == 0)
    		position = Position.START;
    	    else
    		position = Position.OTHER;
    	}
    	else
    	{
    	    if (tn.getPreviousSibling() == null)
    	    {
    		if (tn.getNextSibling() == null)
    		{
    		    if ((flags & PREFER_START) != 0)
    			position = Position.START;
    		    else
    			position = Position.END;
    		}
    		else
    		    position = Position.START;
    	    }
    	    else
    		position = Position.END;
    	}

	Node node = tn;
	element = node.getParentElement();
	while (element != null)
	{
	    parent = element.getParentElement();

	    // A START or END position becomes OTHER as soon as a level has a sibling on that side, and
	    // OTHER never reverts. Example: the dot at the end of the first of two p elements in a div
	    // is END at p and OTHER at div. Since && binds tighter than ||, this reads as two separate
	    // cases.
	    if (position == Position.END && node.getNextSibling() != null ||
		position == Position.START && node.getPreviousSibling() != null)
		position = Position.OTHER;

	    ancestors[n++] = new Ancestor(element,
		isBlock(element, parent, entries), position);

	    node = element;
	    element = parent;
	}

	return ancestors;
    }

    /**
     * Every entry is tested, whatever its paragraph or heading flag.
     */
    private static boolean isBlock(Element element, Element parent,
	Entry[] entries)
    {
	Name name = element.getName();
	Name parentName = (parent == null) ? Name.NOT_A_NAME : parent.getName();

	for (Entry entry : entries)
	{
	    if (entry.name == name &&
		(entry.parentName == null || entry.parentName == parentName))
		return true;
	}

	return false;
    }
}
