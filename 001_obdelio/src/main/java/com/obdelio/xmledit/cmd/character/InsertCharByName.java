package com.obdelio.xmledit.cmd.character;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.ItemSelectorDialog;
import com.obdelio.guiutil.TextIcon;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.StringList;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.load.CharEntities;
import com.obdelio.xml.load.Entities;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JList;

public class InsertCharByName extends CommandBase
{
    private CharEntities charEnts;
    private String charEntsOrigin;
    private String charSpec;
    private HashMap<String,Object> propNameToCharEnts = new HashMap<String,Object>();

    public InsertCharByName()
    {
	super(true, true);
    }

    public boolean prepare(DocumentView view, String param, int x, int y)
    {
	charEnts = null;
	charEntsOrigin = null;
	charSpec = null;

	if (! view.canInsertString())
	    return false;

	if (param != null) {
	    param = param.trim();

	    if (param.startsWith("[DocBook]")) {
		charEnts = CharEntities.getDocBookInstance();
		if (charEnts != null)
		    charEntsOrigin = "DocBook";
	    } else if (param.startsWith("[$")) {
		int k = param.indexOf(']', 2);
		if (k > 2) {
		    String prop = param.substring(2, k);

		    charEnts = loadFromProperty(view, prop);
		    if (charEnts != null)
			charEntsOrigin = "prop. \"" + prop + "\"";
		}
	    }
	}

	if (charEnts == null) {
	    final String prop =
		(String) view.getDocument().getProperty(
		    Constants.CONFIGURATION_NAME_PROPERTY);

	    if (prop != null) {
		charEnts = loadFromProperty(view, prop + ".characterEntities");
		if (charEnts != null)
		    charEntsOrigin = "prop. \"" + prop + ".characterEntities\"";
	    }
	}

	if (charEnts == null) {
	    // Use the char entities of the internal or external DTD subset of
	    // the current document.

	    Entities entities =
		(Entities) view.getDocument().getProperty(
		    Constants.ENTITIES_PROPERTY);

	    if (entities != null) {
		charEnts = entities.getCharEntities();
		if (charEnts != null && charEnts.size() == 0)
		    charEnts = null;
		if (charEnts != null)
		    charEntsOrigin = "DTD";
	    }
	}

	if (charEnts == null &&
	    param != null && param.startsWith("[DocBookIfNone]")) {
	    charEnts = CharEntities.getDocBookInstance();
	    if (charEnts != null)
		charEntsOrigin = "DocBook";
	}

	if (charEnts == null)
	    return false;

	if (param != null) {
	    int k = param.indexOf(']');
	    if (k < 0)
		charSpec = param.trim();
	    else
		charSpec = param.substring(k + 1).trim();
	    if (charSpec.length() == 0)
		charSpec = null;

	    if (charSpec != null &&
		InsertCharSequence.parseChar(charSpec, charEnts) == 0)
		return false;
	}

	return true;
    }

    private CharEntities loadFromProperty(DocumentView view, String prop)
    {
	Object obj = propNameToCharEnts.get(prop);
	if (obj == null) {
	    obj = Boolean.FALSE;

	    String tmp = view.getCommandEnv().getSystemProperty(prop);

	    if (tmp != null) {
		tmp = tmp.trim();
		if (tmp.length() > 0) {
		    CharEntities charEnts;

		    if ("resource:com.obdelio.xml.load.CharEntities/docbook_chars.properties".equals(tmp)) {
			charEnts = CharEntities.getDocBookInstance();
		    } else {
			charEnts = loadCharEntities(tmp);
		    }

		    if (charEnts != null)
			obj = charEnts;
		}
	    }

	    propNameToCharEnts.put(prop, obj);
	}

	if (obj != null && obj instanceof CharEntities)
	    return (CharEntities) obj;
	else
	    return null;
    }

    private static CharEntities loadCharEntities(String spec)
    {
	CharEntities charEnts = null;
	URL url = null;

	if (spec.startsWith("resource:")) {
	    int k = spec.indexOf('/', 9);
	    if (k > 9 && k+1 < spec.length()) {
		String className = spec.substring(9, k);
		String resourceName = spec.substring(k+1);

		System.err.println(className+".getResource "+resourceName); // DEBUG

		try {
		    Class cl = Class.forName(className);
		    url = cl.getResource(resourceName);
		} catch (Exception e) {
		    url = null;
		}
	    }
	}

	if (url == null) {
	    try {
		url = URLUtil.newURL(spec);
	    } catch (MalformedURLException e) {
		url = null;
	    }
	}

	if (url != null) {
	    CharEntities tmp = new CharEntities();
	    try {
		CharEntities.load(url, tmp);
		charEnts = tmp;
	    } catch (IOException e) {
		charEnts = null;
	    }
	}

	return charEnts;
    }

    public CommandResult doExecute(DocumentView view, String param, int x, int y)
    {
	final String title = Msg.msg("ICN.title"); 

	if (charSpec == null) {
	    Component parent = view.getDialogParent();
	    if (parent == null)
		return CommandResult.stopped(stoppedValue(param, charEnts));

	    boolean useMathFont =
		"MathML".equals(view.getDocument().getProperty(
		 Constants.CONFIGURATION_NAME_PROPERTY));

	    charSpec = new CharSpecSelectorDialog(parent, title, useMathFont,
		charEntsOrigin).selectChar();
	    if (charSpec == null)
		return CommandResult.CANCELED;
	}

	final char ch = InsertCharSequence.parseChar(charSpec, charEnts);
	if (ch == 0)
	    return CommandResult.FAILED;

	view.insertString(Character.toString(ch), view.getOverwriteMode());

	return CommandResult.success(null, makeParameter(param, charSpec), title);
    }

    private static final String makeParameter(String param, String charSpec)
    {
	StringBuilder buf = new StringBuilder();

	// Keep the leading bracketed option, if any, e.g. "[DocBookIfNone]".

	int k;
	if (param != null &&
	    param.startsWith("[") && (k = param.indexOf(']', 1)) > 1) {

	    buf.append(param.substring(0, k + 1));
	    buf.append(' ');
	}

	buf.append(charSpec);
	return buf.toString();
    }

    // Value returned when command InsertCharByName cannot display a dialog
    // box and is therefore unable to ask the user which character to insert.
    // 
    // This value is the command parameter with "%N" in place of the char
    // spec, followed by all the character entities, one per line, sorted
    // by entity name.

    private static final String stoppedValue(String param, CharEntities charEnts)
    {
	StringBuilder buf = new StringBuilder();
	buf.append(makeParameter(param, "%N"));

	CharEntities.Entry[] entries = charEnts.getAll();
	if (entries.length > 1) {
	    entries = entries.clone();
	    Arrays.sort(entries, 
		CharEntities.COMPARE_BY_ENTITY_NAME);
	}

	for (CharEntities.Entry entry : entries) {
	    buf.append('\n');
	    buf.append(entry.toString());
	}

	return buf.toString();
    }

    private final class CharSpecSelectorDialog extends ItemSelectorDialog
    {
	private final String charEntsOrigin;

	public CharSpecSelectorDialog(Component parent, String title,
	    boolean useMathFont, String charEntsOrigin)
	{
	    super(parent, title);

	    this.charEntsOrigin = charEntsOrigin; // may be null

	    initialize(parent, 15, 10);
	    list.setCellRenderer(new CharSpecRenderer(useMathFont));

	    setSingleClick(true);
	    setPressSpaceToAppend(true);
	}

	protected HintLabel createHint()
	{
	    String hint =
		Msg.msg("ICN.otherCharSpecsHint",
		    "TAB",
		    "\\t \\11 \\x9 \\u0009 U+0009 &#9; &#x9; 011 0x9");

	    if (charEntsOrigin != null) {
		hint = Msg.msg("ICN.charEntsOrigin", charEntsOrigin) +
		    "\n\n" + hint;
	    }

	    return new HintLabel(hint);
	}

	protected Object checkedValue(Object[] selection, String typed)
	{
	    if (super.checkedValue(selection, typed) == null)
		return null;
	    else
		return
		    (InsertCharSequence.parseChar(typed, charEnts) == 0) ? 
		    null : typed;
	}

	public String selectChar()
	{
	    CharEntities.Entry[] entries = charEnts.getAll();
	    final int n = entries.length;

	    String[] names = new String[n];
	    for (int i = 0; i < n; ++i)
		names[i] = entries[i].getName();

	    return (String) selectItem(names, true, null);
	}
    }

    public final class CharSpecRenderer extends ZebraRenderer
    {
	public final boolean useMathFont;
	private TextIcon icon;

	public CharSpecRenderer(boolean useMathFont)
	{
	    this.useMathFont = useMathFont;

	    setHorizontalTextPosition(LEFT);
	    setIconTextGap(AWTUtil.px(10));
	}

	public Component getListCellRendererComponent(JList<?> list,
	    Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
	    super.getListCellRendererComponent(
		list, value, index, isSelected, cellHasFocus);

	    if (icon == null) {
		final Font smallFont = getFont();		
		final int smallFontSize =
		    AWTUtil.pxFontSize(smallFont, 2);

		Font font = null;
		Color color = null;

		// Requested? Available?
		if (useMathFont &&
		    StringList.contains(AWTUtil.getFontFamilies(),
			"STIX Two Math")) {
		    font = new Font("STIX Two Math", Font.PLAIN, smallFontSize);
		    color = new Color(0 ,88, 135);
		}

		if (font == null) {
		    font = new Font("Serif", Font.BOLD, smallFontSize);
		    color = new Color(176, 0, 0);
		}

		icon = new TextIcon(" ", font, color, new Color(240, 240, 176), list);
	    }

	    final char ch = (char) charEnts.getChar((String) value);

	    icon.setText(Character.toString(ch), list);
	    setIcon(icon);

	    return this;
	}
    }
}
