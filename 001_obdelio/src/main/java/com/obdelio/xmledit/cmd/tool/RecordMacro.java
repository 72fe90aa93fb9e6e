/*
 * Starts, stops, cancels or toggles macro recording on a DocumentView, and replays, shows or
 * returns the last recorded macro. prepare enables each parameter according to whether the view
 * has a document and an active recorder, and doExecute sends the same parameter strings to private
 * handlers. Stopping turns the recorder's command list into a CommandSequence and stores it. A
 * paste of just-copied text is rewritten to fetch the clipboard first. The macro is stored in the
 * command registry under a key built from the document's configuration name, or else as a gadget
 * panel client property. getRecordedMacro reads it back from those two places, checking the panel
 * first.
 */
package com.obdelio.xmledit.cmd.tool;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.CommandSequence;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandEntry;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.MacroRecorder;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

/**
   Command <b>recordMacro</b>.

   <p>Start, stop, cancel or toggle macro recording.</p>

   <p>Parameter: a String that is one of:
   <ul>
   <li>"replay": plays back the recorded macro.</li>
   <li>"view": displays the recorded macro as a configuration file.</li>
   <li>"get": returns the recorded macro as a <tt>macro</tt> element.</li>
   <li>"toggle": starts or stops macro recording.</li>
   <li>"start": starts macro recording.</li>
   <li>"stop": stops macro recording.</li>
   <li>"cancel": cancels macro recording.</li>
   </ul>
   </p>
*/
public final class RecordMacro extends CommandBase
{
    /**
     * Key of the gadget panel client property that holds the last macro when the document has no
     * configuration name.
     */
    private static final String LAST_RECORDED_MACRO_PROP =
	"com.obdelio.xmledit.cmd.tool.RecordMacro.lastRecordedMacro";

    /** Default constructor required for commands. */
    public RecordMacro()
    {
	super(false, false);
    }

    //--------------------------------------------------------------------

    public boolean prepare(DocumentView view, String param, int x, int y)
    {
	// Every parameter is refused without a document, so the branches below and the handlers may
	// assume one.
	if (view.getDocument() == null)
	{
	    return false;
	}

	if ("replay".equals(param) || "view".equals(param) || "get".equals(param))
	{
	    // Replay, view and get are enabled only once a macro has been stored for this view's panel
	    // or for the document's configuration.
	    return getRecordedMacro(view) != null;
	}
	else if ("start".equals(param))
	{
	    // Cannot start macro recording while already recording.
	    return view.getMacroRecorder() == null;
	}
	else if ("stop".equals(param) || "cancel".equals(param))
	{
	    // Can stop|cancel macro recording only while recording.
	    return view.getMacroRecorder() != null;
	}
	else if ("toggle".equals(param))
	{
	    // Toggle is always enabled because it chooses between start and stop when it runs.
	    return true;
	}
	else
	{
	    // Any other parameter, including null, disables the command.
	    return false;
	}
    }

    //--------------------------------------------------------------------

    /**
       Returns the macro last recorded by this command.

       @return null if no macro has been recorded yet.
    */
    public static CommandSequence getRecordedMacro(DocumentView view)
    {
	// The macro is either stored as a client property of the gadget
	// panel or registered in the command registry under a name derived
	// from the configuration name of the document (see
	// storeRecordedMacro()).

	CommandSequence macro = (CommandSequence)
	    view.getGadgetPanel().getClientProperty(LAST_RECORDED_MACRO_PROP);

	// The panel property takes precedence; the registry is consulted only when the panel holds
	// nothing.
	if (macro == null)
	{
	    Document document = view.getDocument();

	    if (document != null)
	    {
		String cfgName = (String)
		    document.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);

		// Without a configuration name there is no registry key, so null is returned.
		if (cfgName != null)
		{
		    CommandRegistry registry = view.getCommandRegistry();

		    macro = (CommandSequence)
			registry.getCommand(recordedMacroName(cfgName));
		}
	    }
	}

	return macro;
    }

    // {docbook}lastRecordedMacro
    private static String recordedMacroName(String cfgName)
    {
	// For a configuration named docbook the key is {docbook}lastRecordedMacro, so each
	// configuration keeps its own last macro in the shared registry.
	StringBuilder sb = new StringBuilder();
	sb.append('{');
	sb.append(cfgName);
	sb.append("}lastRecordedMacro");
	return sb.toString();
    }

    //--------------------------------------------------------------------

    public CommandResult execute(DocumentView view, String param, int x, int y)
    {
	// The same parameter dispatch is reachable through doExecute directly.
	return doExecute(view, param, x, y);
    }

    public CommandResult doExecute(DocumentView view, String param,
				   int x, int y)
    {
	// A parameter that matches no branch leaves this FAILED.
	CommandResult result = CommandResult.FAILED;

	if ("replay".equals(param))
	{
	    result = replay(view);
	}
	else if ("view".equals(param))
	{
	    result = view(view);
	}
	else if ("get".equals(param))
	{
	    // get returns the macro element alone, with namespace declarations on it and without an
	    // enclosing command element.
	    result = get(view, false/*addCommand*/, true/*withPrefixes*/);
	}
	else if ("toggle".equals(param))
	{
	    result = toggle(view);
	}
	else if ("start".equals(param))
	{
	    result = start(view);
	}
	else if ("stop".equals(param))
	{
	    result = stop(view);
	}
	else if ("cancel".equals(param))
	{
	    result = cancel(view);
	}

	return result;
    }

    //--------------------------------------------------------------------

    private CommandResult replay(DocumentView view)
    {
	CommandSequence macro = getRecordedMacro(view);

	// The macro is itself a command, so its own prepare runs first with no parameter and a
	// position of -1,-1; if it refuses, nothing is executed.
	if (macro != null && macro.prepare(view, null/*param*/, -1, -1))
	{
	    return macro.doExecute(view, null/*param*/, -1, -1);
	}
	else
	{
	    return CommandResult.FAILED;
	}
    }

    //--------------------------------------------------------------------

    private CommandResult view(DocumentView view)
    {
	// Same as get but wrapped in a command element and displayed.

	CommandResult result = get(view,
				   true/*addCommand*/,
				   true/*withPrefixes*/);

	// get fails only when no macro is stored.
	if (! CommandResult.isDone(result))
	{
	    return CommandResult.FAILED;
	}

	Component parent = view.getDialogParent();

	// A view that cannot show dialogs gets the XML text back as the result value instead.
	if (parent == null)
	{
	    return CommandResult.done(result.value);
	}

	// The text is shown in a 25-row by 80-column info box, and the result then carries no value.
	Alert.showInfo(parent,
		       Msg.msg("RM.viewTitle"), (String)result.value,
		       false, 25/*rows*/, 80/*columns*/);
	return CommandResult.DONE;
    }

    //--------------------------------------------------------------------

    private CommandResult get(DocumentView view,
			      boolean addCommand, boolean withPrefixes)
    {
	// Return the recorded macro as a configuration file.

	CommandSequence macro = getRecordedMacro(view);

	if (macro == null)
	{
	    // There is no recorded macro.

	    return CommandResult.FAILED;
	}

	StringBuilder sb = new StringBuilder();

	// The namespace declarations go on the outer command element when it is written, otherwise on
	// the macro element, so they appear once.
	if (addCommand)
	{
	    sb.append("<command name=\"COMMAND_NAME_HERE\"");

	    if (withPrefixes)
	    {
		addPrefixes(view.getDocument(), "\n         ", sb);
	    }

	    sb.append(">\n");
	}

	sb.append("  <macro undoable=\"");
	// Only undoable comes from the macro; repeatable and trace are always written as false.
	sb.append((macro.isUndoable() ? "true" : "false"));
	sb.append("\"\n");
	sb.append("         repeatable=\"false\"\n");
	sb.append("         trace=\"false\"");

	if (! addCommand && withPrefixes)
	{
	    addPrefixes(view.getDocument(), "\n         ", sb);
	}

	sb.append(">\n");
	sb.append("    <sequence>\n");

	CommandRegistry registry = view.getCommandRegistry();

	for (CommandEntry sub : macro.getSequence())
	{
	    sb.append("      <command name=\"");
	    // Each step is written as its command's registry label, escaped for an attribute value;
	    // its parameter goes on a continuation line only when non-null.
	    XMLText.escapeXML(registry.getLabel(sub.command), sb);
	    sb.append('"');

	    String param = sub.parameter;

	    if (param != null)
	    {
		sb.append('\n');
		sb.append("               parameter=\"");
		XMLText.escapeXML(param, sb);
		sb.append('"');
	    }

	    sb.append("/>\n");
	}

	sb.append("    </sequence>\n");
	sb.append("  </macro>\n");

	if (addCommand)
	{
	    sb.append("</command>\n");
	}

	return CommandResult.done(sb.toString());
    }

    //--------------------------------------------------------------------

    private static void addPrefixes(Document document,
				    String indent, StringBuilder sb)
    {
	// The default namespace is the configuration namespace, so the unprefixed elements of the
	// output are in it.
	sb.append(indent);
	sb.append("xmlns=\"");
	sb.append(Namespace.CONFIGURATION.uri);
	sb.append('"');

	PrefixEntry[] prefixInfo = document.getPrefixPreferences(false);

	if (prefixInfo != null)
	{
	    // Declarations are emitted in the order given by PrefixEntry's natural ordering; a single
	    // entry needs no sort.
	    if (prefixInfo.length > 1)
	    {
		Arrays.sort(prefixInfo);
	    }

	    for (PrefixEntry entry : prefixInfo)
	    {
		sb.append(indent);
		sb.append("xmlns:");
		sb.append(entry.prefix);
		sb.append("=\"");
		XMLText.escapeXML(entry.namespace.uri, sb);
		sb.append('"');
	    }
	}
    }

    //--------------------------------------------------------------------

    private CommandResult toggle(DocumentView view)
    {
	// The view's recorder reference is the recording state: null means not recording.
	if (view.getMacroRecorder() == null)
	{
	    return start(view);
	}
	else
	{
	    return stop(view);
	}
    }

    //--------------------------------------------------------------------

    private CommandResult start(DocumentView view)
    {
	// A second recorder is refused while one is active, matching prepare.
	if (view.getMacroRecorder() != null)
	{
	    return CommandResult.FAILED;
	}

	// A newly created recorder is expected to be recording.

	MacroRecorder macroRecorder = new MacroRecorder(view);

	// Constructing the recorder is what starts recording; isRecording confirms it, and the status
	// line reports either outcome.
	if (macroRecorder.isRecording())
	{
	    view.showStatus(Msg.msg("RM.recording"));
	    return CommandResult.DONE;
	}
	else
	{
	    view.showStatus("Internal error: macro recorder not recording.");
	    return CommandResult.FAILED;
	}
    }

    //--------------------------------------------------------------------

    private CommandResult stop(DocumentView view)
    {
	MacroRecorder macroRecorder = view.getMacroRecorder();

	if (macroRecorder == null)
	{
	    return CommandResult.FAILED;
	}

	CommandResult result = CommandResult.DONE;

	// A null list fails the stop; an empty list stores nothing, so any previous macro stays
	// available.
	List<CommandEntry> sequence = macroRecorder.getRecordedCommands();
	String message;

	if (sequence == null)
	{
	    // Should never happen.

	    result = CommandResult.FAILED;
	    message = "Internal error: macro recorder already disposed.";
	}
	else if (sequence.size() == 0)
	{
	    // Nothing was recorded.

	    message = Msg.msg("RM.emptyMacro");
	}
	else
	{
	    message = Msg.msg("RM.recorded");

	    // Whether the document changed while recording is passed on, which also decides whether
	    // the sequence gets a label.
	    CommandSequence macro =
		createRecordedMacro(sequence,
				    macroRecorder.documentWasModified(),
				    view);

	    storeRecordedMacro(macro, view);
	}

	// The recorder is disposed with no message in all three outcomes, which ends recording.
	macroRecorder.dispose(null);

	view.showStatus(message);
	return result;
    }

    //--------------------------------------------------------------------

    private static CommandSequence createRecordedMacro(List<CommandEntry> sequence,
						       boolean modifiesDocument,
						       DocumentView view)
    {
	// size is kept in a local and bumped by hand because entries are inserted during the loop.
	int size = sequence.size();
	String copied = null;

	for (int i = 0; i < size; ++i)
	{
	    CommandEntry cmdEntry = sequence.get(i);
	    Command command = cmdEntry.command;

	    // Remembers the text of the latest copy and removes that property from the entry.
	    if (command instanceof MacroRecorder.Copy)
	    {
		copied = (String)cmdEntry.removeProperty("COPIED_TEXT");
	    }
	    else if (command instanceof MacroRecorder.Paste)
	    {
		MacroRecorder.Paste paste = (MacroRecorder.Paste)command;

		// copied is cleared at the first paste after a copy, so only that paste is compared with
		// the copied text.
		if (copied != null)
		{
		    String prev = copied;
		    copied = null;

		    String text = cmdEntry.parameter;

		    if (text != null)
		    {
			text = paste.getPossiblyPastedText(text);

			if (text != null)
			{
			    // Example: copying "abc" and then pasting text from which getPossiblyPastedText
			    // yields "abc" marks the paste as a probable copy-and-paste.
			    if (prev.equals(text))
			    {
				// This paste *may* be a copy-and-paste.

				command =
				    view.getCommandRegistry()
				    .getCommand("{recordMacro}clipboardGet");

				// If the registry has no clipboardGet command, the paste is kept as recorded.
				if (command != null)
				{
				    // The literal pasted text in the parameter is replaced by %_, and a
				    // clipboardGet entry is inserted just before the paste.
				    text = paste.setPossiblyPastedText(cmdEntry.parameter,
								       "%_");

				    sequence.set(i, new CommandEntry((Command) paste,
								     text,
								     null));

				    // Get the clipboard contents before pasting.
				    sequence.add(i, new CommandEntry(command,
								     null,
								     null));
				    // Inserting at i shifts the paste to i+1, so i and size both grow by one.
				    // Example: [copy, paste] at i=1 becomes [copy, get, paste], i becomes 2 and
				    // size 3, and the loop ends after ++i.
				    ++i;
				    ++size; // after insert.
				}
			    }
			}
		    }
		}
	    }
	}

	// The list, including any inserted entries, becomes the entry array of the new sequence.
	CommandEntry[] entries = sequence.toArray(CommandEntry.EMPTY_LIST);

	return new CommandSequence(entries,
				   false,
				   false,
				   modifiesDocument,
				   (modifiesDocument ?
				    Msg.msg("RM.recordedMacro") : null));
    }

    //--------------------------------------------------------------------

    private static void storeRecordedMacro(CommandSequence macro,
					   DocumentView view)
    {
	// Register the macro in the command registry when the document has
	// a configuration name, otherwise store it in the gadget panel.

	boolean storedInRegistry = false;

	Document document = view.getDocument();

	if (document != null)
	{
	    String cfgName = (String)
		document.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);

	    if (cfgName != null)
	    {
		CommandRegistry registry = view.getCommandRegistry();
		// getRecordedMacro checks the panel property before this registry entry.
		registry.register(recordedMacroName(cfgName), macro);

		storedInRegistry = true;
	    }
	}

	if (! storedInRegistry)
	{
	    // Without a configuration name the macro lives only on this view's gadget panel.
	    view.getGadgetPanel().putClientProperty(LAST_RECORDED_MACRO_PROP,
						    macro);
	}
    }

    //--------------------------------------------------------------------

    private CommandResult cancel(DocumentView view)
    {
	MacroRecorder macroRecorder = view.getMacroRecorder();

	if (macroRecorder == null)
	{
	    return CommandResult.FAILED;
	}

	// Nothing is stored here: the recorder is disposed with the canceled message and any previous
	// macro stays as it was.
	macroRecorder.dispose(Msg.msg("RM.canceled"));

	return CommandResult.DONE;
    }
}
