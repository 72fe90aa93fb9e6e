/*
 * Implements a command that shows or replaces a document's namespace prefix map. prepare looks up
 * the map stored as a document property and decides whether it may be changed, keeping both in
 * fields that doExecute reads, so prepare must run first. doExecute then takes one of three paths:
 * a non-blank parameter is parsed by parseNSPrefixes and applied by editMap, a missing dialog
 * parent returns the map's text as a stopped result, and otherwise a dialog edits the map in
 * place. Each path clears the two fields before returning, and any change is announced through
 * SendDocumentEvent.prefixesChanged.
 */
package com.obdelio.xmledit.cmd.namespace;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.RegexMatch;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Displays or edits the namespace prefix map of a document.
 */
public final class DeclareNamespace extends CommandBase {
    /**
     * Map found by prepare and used by the next doExecute; every path of doExecute clears it
     * again.
     */
    private PrefixPreferences editedMap;
    private boolean mapIsEditable;
    /**
     * Created on first interactive use and reused by every later dialog of this command.
     */
    private PrefixPreferencesEditor prefixPreferencesEditor;

    public DeclareNamespace() {
        super(false, true);
    }

    public boolean prepare(DocumentView dview,
			   String param,
			   int x,
			   int y) {
	// Clear state left from an earlier call so that a failed lookup below keeps no stale map.
	editedMap = null;
	mapIsEditable = false;

	Document doc = dview.getDocument();
	if (doc == null) {
	    return false;
	}

	Object map = doc.getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
	// A missing property or one of another type makes prepare report false with no map kept.
	if (map != null && map instanceof PrefixPreferences) {
	    editedMap = (PrefixPreferences) map;
	    mapIsEditable = doc.isEditable();

	    if (mapIsEditable) {
		// A DTD-based document cannot have its prefix map edited.
		DocumentType docType =
		    (DocumentType)
		    doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);

		// With no document type recorded, editability follows the document alone.
		if (docType != null) {
		    mapIsEditable =
			docType.getSchemaKind() != SchemaKind.DTD;
		}
	    }

	    return true;
	} else {
	    return false;
	}
    }

    public CommandResult doExecute(DocumentView dview,
				   String param,
				   int x,
				   int y) {
	// The parameter is trimmed in place, so a parameter of only whitespace falls through to the
	// display paths.
	if (param != null && (param=param.trim()).length() > 0) {
	    // Parameter given: replace the map by its contents.

	    CommandResult result = editMap(
		dview, param, editedMap, mapIsEditable);
	    editedMap = null;
	    mapIsEditable = false;
	    return result;
	} else {
	    Component dialogParent = dview.getDialogParent();
	    if (dialogParent == null) {
		// No GUI.

		CommandResult result = CommandResult.stopped(
		    stoppedValue(editedMap, mapIsEditable));
		editedMap = null;
		mapIsEditable = false;
		return result;
	    }

	    // Interactive editing.

	    if (prefixPreferencesEditor == null) {
		prefixPreferencesEditor = new PrefixPreferencesEditor();
	    }
	    // The cached editor keeps the editability of its previous run, so it is set again each
	    // time.
	    prefixPreferencesEditor.setEditable(mapIsEditable);

	    PrefixPreferencesDialog dialog = new PrefixPreferencesDialog(
		dialogParent,
		Msg.msg("DN.title"), true, prefixPreferencesEditor);

	    // True only if the editor reported a non-canceled event while the dialog was shown.
	    boolean modified = dialog.edit(editedMap);
	    editedMap = null;
	    mapIsEditable = false;

	    // The dialog's constructor registered it on the shared editor; removing it keeps old
	    // dialogs from receiving events of later runs.
	    prefixPreferencesEditor.removePrefixPreferencesEditorListener(
		dialog);

	    if (modified) {
		SendDocumentEvent.prefixesChanged(dview.getDocument());
	    }

	    return CommandResult.DONE;
	}
    }

    /**
     * Returns a failed result for a read-only map or unparsable text, also shown as an alert when
     * a dialog parent exists; otherwise it replaces the map's entries only when the new text form
     * differs.
     */
    private final static CommandResult editMap(
	DocumentView dview, String param,
	PrefixPreferences map, boolean mapIsEditable)
    {
	PrefixEntry[] newMap = null;
	String errorMessage = null;

	// Check it first.
	if (!mapIsEditable) {
	    errorMessage = Msg.msg("DN.readOnlyNSPrefixes");
	} else {
	    try {
		newMap = parseNSPrefixes(param);
	    } catch (Exception e) {
		errorMessage = Msg.msg(
		    "DN.cannotParseNSPrefixes",
		    StringUtil.join('\n', StringUtil.split(param)),
		    ThrowableUtil.reason(e));
	    }
	}

	if (errorMessage != null) {
	    Component dialogParent = dview.getDialogParent();
	    if (dialogParent != null) {
		Alert.showError(dialogParent, errorMessage);
	    }

	    return CommandResult.failed(errorMessage);
	}

	// Any change in the namespace prefix map?
	PrefixPreferences newMapPrefs = new PrefixPreferences(newMap, true);
	// Comparing text forms skips the clear, re-add and event when the parameter restates the
	// current map.
	if (!newMapPrefs.toString().equals(map.toString())) {
	    map.clear();
	    map.add(newMap, true);
	    SendDocumentEvent.prefixesChanged(dview.getDocument());
	}

	return CommandResult.DONE;
    }

    /**
     * Reads one declaration per line, ignores blank lines and throws IllegalArgumentException at
     * the first bad line, prefix or URI; for example xmlns:a='urn:x' yields prefix a and URI text
     * urn:x before the checks.
     */
    private final static PrefixEntry[] parseNSPrefixes(String lines)
	throws IllegalArgumentException
    {
	// A lone - yields an empty list, so the map can be emptied from a parameter.
	if ("-".equals(lines)) {
	    // Special case.
	    return PrefixEntry.EMPTY_LIST;
	}

	// xmlns[:<prefix>]="<namespaceURI>"
	// E.g.: xmlns="http://www.w3.org/2001/XMLSchema"
	//    or xmlns:xs="http://www.w3.org/2001/XMLSchema"
	Matcher prefixDef = Pattern.compile(
	    "xmlns(:[^=]+)?=('[^']+'|\"[^\"]+\")").matcher("");
	ArrayList newMap = new ArrayList();

	String[] hspace = StringUtil.split(lines, '\n');
	for (String space : hspace) {
	    space = space.trim();
	    if (space.length() == 0) {
		continue;
	    }

	    // One matcher is reused for every line by resetting it; matches() requires the whole
	    // trimmed line to fit the pattern.
	    prefixDef.reset(space);
	    if (!prefixDef.matches()) {
		throw new IllegalArgumentException(
		    "'"+space+"', invalid namespace prefix specification");
	    }

	    String prefix, uri;
	    RegexMatch[] match = RegexMatch.getAll(prefixDef);

	    // Two matches mean the prefix group is absent and the URI is match[1]; three mean match[1]
	    // is the colon-led prefix.
	    switch (match.length) {
	    case 2:
		// Default namespace.
		prefix = "";
		uri = match[1].text;
		break;

	    case 3:
		// .substring(1): remove the leading ":".
		prefix = match[1].text.substring(1);
		uri = match[2].text;
		break;

	    default:
		throw new IllegalArgumentException(
		    "\""+space+"\", invalid namespace prefix specification");
	    }

	    // .substring(1, .length()-1): remove the enclosing "'"/'"'.
	    // trim(): spaces around the namespace URI are allowed.
	    if (!PrefixPreferencesEditor.checkPrefix(prefix)) {
		throw new IllegalArgumentException(
		    "'"+prefix+"', invalid namespace prefix");
	    }
	    uri = uri.substring(1);
	    uri = uri.substring(0, uri.length()-1).trim();
	    uri = XMLText.unescapeXML(uri);
	    // The URI is checked after unescaping, so it is the decoded text that must be valid.
	    if (!PrefixPreferencesEditor.checkNamespaceURI(uri)) {
		throw new IllegalArgumentException(
		    "'"+uri+"', invalid namespace URI");
	    }

	    newMap.add(new PrefixEntry(prefix, Namespace.get(uri)));
	}

	// Passing EMPTY_LIST gives toArray the element type of the returned array.
	return (PrefixEntry[]) newMap.toArray(PrefixEntry.EMPTY_LIST);
    }

    /**
     * Text for the no-dialog case: the map's text form, preceded by a read-only line when changes
     * are not allowed.
     */
    private static final String stoppedValue(PrefixPreferences map,
	boolean mapIsEditable)
    {
	String value = map.toString();
	if (!mapIsEditable) {
	    value = "read-only\n"+value;
	}
	return value;
    }
}
