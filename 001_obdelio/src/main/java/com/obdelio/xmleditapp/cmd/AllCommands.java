/*
 * Registers the application's command names with a CommandRegistry, each paired with the fully
 * qualified name of its implementing class. Before that, it installs the highlight delegates for
 * misspelled words and diffs and calls MostCommands for the base set. The entry point is the
 * static registerWith, which uses one name as a marker so that repeated calls return early. A
 * second set of names is registered only when a class of the bidi extension can be loaded, and
 * that set reuses the name joinBlock from the first set.
 */
package com.obdelio.xmleditapp.cmd;

import com.obdelio.xmledit.cmd.MostCommands;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmleditapp.cmd.autospell.MisspelledTextHighlightFactory;
import com.obdelio.xmleditapp.cmd.diff.DiffHighlightFactory;

/**
 * Registers all the commands of xmleditapp, the commands of
 * {@link MostCommands} and the delegate-based highlight factories
 * used for misspelled words and diffs.
 */
public final class AllCommands
{
	/**
	 * The private constructor keeps the class from being instantiated; it only serves the static
	 * registerWith.
	 */
	private AllCommands()
	{
	}
	
	/**
	 * Registers the commands provided in the xmleditapp package
	 * with the specified command registry, as well as the commands
	 * of {@link MostCommands}. Does nothing if already registered.
	 * 
	 * @param registry the command registry. 
	 */
	public static void registerWith(CommandRegistry registry)
	{
		// The first name of the list doubles as a marker: once it is registered, every step below
		// has already run, so the delegates and commands are not registered a second time.
		String cmdName = "drag";
		if (registry.isRegistered(cmdName)) {
			return;
		}
		// Runs before any command is registered; MisspelledTextHighlightFactory.registerAsDelegate
		// also guards itself with a static flag.
		MisspelledTextHighlightFactory.registerAsDelegate();
		DiffHighlightFactory.registerAsDelegate();
		
		// Register the commands of the xmledit package.
		MostCommands.registerWith(registry);
		
		// The array alternates command name and class name, so it must keep an even length: an
		// unpaired last entry would make list[i+1] throw ArrayIndexOutOfBoundsException in the
		// loop below.
		String[] list = new String[] {
				cmdName, "com.obdelio.xmleditapp.cmd.select.Drag",
				"ensureSelectionAt", "com.obdelio.xmleditapp.cmd.select.EnsureSelectionAt",
				"listAnchors", "com.obdelio.xmleditapp.cmd.select.ListAnchors",
				"selectLink", "com.obdelio.xmleditapp.cmd.select.SelectLink",
				"editObject", "com.obdelio.xmleditapp.cmd.object.EditObject",
				"extractObject", "com.obdelio.xmleditapp.cmd.object.ExtractObject",
				"resizeImage", "com.obdelio.xmleditapp.cmd.object.ResizeImage",
				"setObject", "com.obdelio.xmleditapp.cmd.object.SetObject",
				"viewObject", "com.obdelio.xmleditapp.cmd.object.ViewObject",
				"changeListType", "com.obdelio.xmleditapp.cmd.edit.ChangeListType",
				"commentOut", "com.obdelio.xmleditapp.cmd.edit.CommentOut",
				"copyImage", "com.obdelio.xmleditapp.cmd.edit.CopyImage",
				"deleteSelectionOrJoinBlockOrDeleteChar", "com.obdelio.xmleditapp.cmd.edit.DeleteSelectionOrJoinBlockOrDeleteChar",
				"demoteListItem", "com.obdelio.xmleditapp.cmd.edit.DemoteListItem",
				"drop", "com.obdelio.xmleditapp.cmd.edit.Drop",
				"executeMenuItem", "com.obdelio.xmleditapp.cmd.edit.ExecuteMenuItem",
				"formatTextAs", "com.obdelio.xmleditapp.cmd.edit.FormatTextAs",				
				"insertNewlineOrSplitBlock", "com.obdelio.xmleditapp.cmd.edit.InsertNewlineOrSplitBlock",
				"insertSameBlock", "com.obdelio.xmleditapp.cmd.edit.InsertSameBlock",				
				"joinBlock", "com.obdelio.xmleditapp.cmd.edit.JoinBlock",				
				"pasteAs", "com.obdelio.xmleditapp.cmd.edit.PasteAs",
				"pasteImageAs", "com.obdelio.xmleditapp.cmd.edit.PasteImageAs",
				"promoteListItem", "com.obdelio.xmleditapp.cmd.edit.PromoteListItem",
				"toggleTextStyle", "com.obdelio.xmleditapp.cmd.edit.ToggleTextStyle",
				"unmarkdown", "com.obdelio.xmleditapp.cmd.edit.Unmarkdown",
				"spellCheck", "com.obdelio.xmleditapp.cmd.spell.SpellCheck",
				"autoSpellChecker", "com.obdelio.xmleditapp.cmd.autospell.AutoSpellCheckerControl",
				"{contextualMenu}autoSpellMenu", "com.obdelio.xmleditapp.cmd.autospell.AutoSpellMenu",  
				"resizeTableTemplate", "com.obdelio.xmleditapp.cmd.table.ResizeTableTemplate",
				"resizeCALSTableTemplate", "com.obdelio.xmleditapp.cmd.table.ResizeCALSTableTemplate",
				"remark", "com.obdelio.xmleditapp.cmd.diff.Remark",
				"diffSupport", "com.obdelio.xmleditapp.cmd.diff.DiffSupport",
				"countWords", "com.obdelio.xmleditapp.cmd.help.CountWords",
				"showElementReference", "com.obdelio.xmleditapp.cmd.help.ShowElementReference",
				"webSearch", "com.obdelio.xmleditapp.cmd.help.WebSearch",				
				"alert", "com.obdelio.xmleditapp.cmd.helper.Alert",
				"beep", "com.obdelio.xmleditapp.cmd.helper.Beep",
				"confirm", "com.obdelio.xmleditapp.cmd.helper.Confirm",
				"fail", "com.obdelio.xmleditapp.cmd.helper.Fail",
				"pass", "com.obdelio.xmleditapp.cmd.helper.Pass",
				"pick", "com.obdelio.xmleditapp.cmd.helper.Pick",
				"preview", "com.obdelio.xmleditapp.cmd.helper.Preview",
				"prompt", "com.obdelio.xmleditapp.cmd.helper.Prompt",
				"selectConvertedFile", "com.obdelio.xmleditapp.cmd.helper.SelectConvertedFile",
				"selectFile", "com.obdelio.xmleditapp.cmd.helper.SelectFile",
				"status", "com.obdelio.xmleditapp.cmd.helper.Status",
				"repeatLastConversion", "com.obdelio.xmleditapp.cmd.macro.RepeatLastConversion",
				"checkExternalRefs", "com.obdelio.xmleditapp.cmd.validate.CheckExternalRefs"
		};
		// Steps by two so list[i] is always a command name and list[i+1] its class name.
		for (int i = 0; i < list.length; i += 2) {
			registry.register(list[i], list[i+1]);
		}
		
		// The bidi commands are registered only when the bidi extension
		// is available.
		boolean bidiSupport = false;
		try {
			// Only whether loading succeeds matters here; any Throwable, not just
			// ClassNotFoundException but also a linkage error, leaves bidiSupport false and the
			// bidi names unregistered.
			Class.forName("com.obdelio.xmleditext.bidi.view.BidiSupport");
			bidiSupport = true;
		} catch (Throwable t) {
		}
		if (bidiSupport) {
			// Reassigns list to the bidi pairs; joinBlock was already registered with the edit
			// package class above and is registered here again with the bidi class.
			list = new String[] {
				"moveDotTo", "com.obdelio.xmleditext.bidi.cmd.MoveDotTo",
				"selectTo", "com.obdelio.xmleditext.bidi.cmd.SelectTo",
				"deleteChar", "com.obdelio.xmleditext.bidi.cmd.DeleteChar",
				"deleteWord", "com.obdelio.xmleditext.bidi.cmd.DeleteWord",
				"deleteEmptyText", "com.obdelio.xmleditext.bidi.cmd.DeleteEmptyText",
				"joinBlock", "com.obdelio.xmleditext.bidi.cmd.JoinBlock"
			};
			for (int i = 0; i < list.length; i += 2) {
				registry.register(list[i], list[i+1]);
			}
		}
	}
}
