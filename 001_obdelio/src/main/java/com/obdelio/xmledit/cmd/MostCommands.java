/*
 * Fills a command registry with a fixed table of command ids, each paired with the fully qualified
 * name of the class that implements it. The table is a flat string array walked two items at a
 * time, and each pair is handed to the registry's register method. A single lookup of the first id
 * decides whether the whole table is skipped, so a repeated call on an already filled registry
 * returns before registering anything. The class holds no state and cannot be instantiated; its
 * one static method is the only entry point.
 */
package com.obdelio.xmledit.cmd;

import com.obdelio.xmledit.control.CommandRegistry;

/**
 * Consists of a single static {@link #registerWith} method which 
 * registers with a <code>CommandRegistry</code> appropriate command 
 * ids and command implementations.
 */
public final class MostCommands
{
	/**
	 * Private and empty so that the class cannot be instantiated from outside; all of its work is
	 * done through the static method.
	 */
	private MostCommands()
	{
	}

	/**
	 * Registers with <code>registry</code> appropriate commands.
         *
	 * @param registry the <code>CommandRegistry</code> to fill.
	 */
	public static void registerWith(CommandRegistry registry)
	{
		// Only this one id is checked, and it stands for the whole table. If it is already
		// present, every other pair is assumed to be present too. If the table is edited,
		// "cancelSelection" should stay in it, or this check should name an id that is still
		// registered here. Otherwise a second call would register every pair again.
		if (registry.isRegistered("cancelSelection")) {
			// already registered, nothing to do
			return;
		}

		// Items alternate between id and class name: even indexes hold ids and odd indexes hold
		// class names. For example, index 0 "cancelSelection" goes with index 1, the
		// CancelSelection class in the select package. The array length must stay even. An odd
		// length would make the loop read one item past the end and throw
		// ArrayIndexOutOfBoundsException. Class names are full package paths, so "searchReplace"
		// and "searchReplaceElement" can use two classes with the same simple name from different
		// packages.
		String[] commandIds = {
			"cancelSelection", "com.obdelio.xmledit.cmd.select.CancelSelection",
			"center", "com.obdelio.xmledit.cmd.select.Center",
			"extendSelectionAt", "com.obdelio.xmledit.cmd.select.ExtendSelectionAt",
			"moveDotTo", "com.obdelio.xmledit.cmd.select.MoveDotTo",
			"refresh", "com.obdelio.xmledit.cmd.select.Refresh",
			"selectAt", "com.obdelio.xmledit.cmd.select.SelectAt",
			"selectNode", "com.obdelio.xmledit.cmd.select.SelectNode",
			"selectNodeAt", "com.obdelio.xmledit.cmd.select.SelectNodeAt",
			"selectText", "com.obdelio.xmledit.cmd.select.SelectText",
			"selectTo", "com.obdelio.xmledit.cmd.select.SelectTo",
			"showMatchingChar", "com.obdelio.xmledit.cmd.select.ShowMatchingChar",
			"toggleCollapsed", "com.obdelio.xmledit.cmd.select.ToggleCollapsed",

			"add", "com.obdelio.xmledit.cmd.edit.Add",
			"addBlockInFlow", "com.obdelio.xmledit.cmd.edit.AddBlockInFlow",
			"listRepeatable", "com.obdelio.xmledit.cmd.edit.ListRepeatable",
			"contextualMenu", "com.obdelio.xmledit.cmd.edit.ContextualMenu",
			"{contextualMenuItems}xxeEditMenuItems", "com.obdelio.xmledit.cmd.edit.EditMenuItems",
			"convert", "com.obdelio.xmledit.cmd.edit.Convert",
			"convertCase", "com.obdelio.xmledit.cmd.edit.ConvertCase",
			"copy", "com.obdelio.xmledit.cmd.edit.Copy",
			"cut", "com.obdelio.xmledit.cmd.edit.Cut",
			"editPITarget", "com.obdelio.xmledit.cmd.edit.EditPITarget",
			"delete", "com.obdelio.xmledit.cmd.edit.Delete",
			"deleteChar", "com.obdelio.xmledit.cmd.edit.DeleteChar",
			"deleteEmptyText", "com.obdelio.xmledit.cmd.edit.DeleteEmptyText",
			"deleteSelectionOrDeleteChar", "com.obdelio.xmledit.cmd.edit.DeleteSelectionOrDeleteChar",
			"deleteWord", "com.obdelio.xmledit.cmd.edit.DeleteWord",
			"insert", "com.obdelio.xmledit.cmd.edit.Insert",
			"insertControlChar", "com.obdelio.xmledit.cmd.edit.InsertControlChar",
			"insertNode", "com.obdelio.xmledit.cmd.edit.InsertNode",
			"insertTextOrMoveDot", "com.obdelio.xmledit.cmd.edit.InsertTextOrMoveDot",

			"insertString", "com.obdelio.xmledit.cmd.edit.InsertString",
			"insertOrOverwriteString", "com.obdelio.xmledit.cmd.edit.InsertOrOverwriteString",
			"join", "com.obdelio.xmledit.cmd.edit.Join",
			"moveElement", "com.obdelio.xmledit.cmd.edit.MoveElement",
			"normalizeWhiteSpacePre", "com.obdelio.xmledit.cmd.edit.NormalizeWhiteSpacePre",
			"overwriteString", "com.obdelio.xmledit.cmd.edit.OverwriteString",
			"overwriteMode", "com.obdelio.xmledit.cmd.edit.OverwriteMode",
			"paste", "com.obdelio.xmledit.cmd.edit.Paste",
			"pasteSystemSelection", "com.obdelio.xmledit.cmd.edit.PasteSystemSelection",
			"undo", "com.obdelio.xmledit.cmd.edit.Undo",
			"setProperty", "com.obdelio.xmledit.cmd.edit.SetProperty",
			"setReadOnly", "com.obdelio.xmledit.cmd.edit.SetReadOnly",
			"split", "com.obdelio.xmledit.cmd.edit.Split",
			"redo", "com.obdelio.xmledit.cmd.edit.Redo",
			"repeat", "com.obdelio.xmledit.cmd.edit.Repeat",
			"replace", "com.obdelio.xmledit.cmd.edit.Replace",
			"wrap", "com.obdelio.xmledit.cmd.edit.Wrap",

			"copyAsInclusion", "com.obdelio.xmledit.cmd.include.CopyAsInclusion",
			"reinclude", "com.obdelio.xmledit.cmd.include.Reinclude",
			"uninclude", "com.obdelio.xmledit.cmd.include.Uninclude",
			"updateInclusions", "com.obdelio.xmledit.cmd.include.UpdateInclusions",
			"xIncludeText", "com.obdelio.xmledit.cmd.include.XIncludeText",

			"addAttribute", "com.obdelio.xmledit.cmd.attribute.AddAttribute",
			"editAttribute", "com.obdelio.xmledit.cmd.attribute.EditAttribute",
			"editAttributes", "com.obdelio.xmledit.cmd.attribute.EditAttributes",
			"putAttribute", "com.obdelio.xmledit.cmd.attribute.PutAttribute",
			"removeAttribute", "com.obdelio.xmledit.cmd.attribute.RemoveAttribute",

			"insertCharByName", "com.obdelio.xmledit.cmd.character.InsertCharByName",
			"insertCharSequence", "com.obdelio.xmledit.cmd.character.InsertCharSequence",
			"insertSpecialChars", "com.obdelio.xmledit.cmd.character.InsertSpecialChars",

			"declareNamespace", "com.obdelio.xmledit.cmd.namespace.DeclareNamespace",
			"checkValidity", "com.obdelio.xmledit.cmd.validate.CheckValidity",
			"copyChars", "com.obdelio.xmledit.cmd.search.CopyChars",
			"search", "com.obdelio.xmledit.cmd.search.Search",
			"searchReplace", "com.obdelio.xmledit.cmd.search.SearchReplace",
			"searchReplaceElement", "com.obdelio.xmledit.cmd.xsearch.SearchReplace",
			"xpathSearch", "com.obdelio.xmledit.cmd.xsearch.XPathSearch",
			"execute", "com.obdelio.xmledit.cmd.tool.Execute",
			"recordMacro", "com.obdelio.xmledit.cmd.tool.RecordMacro",
			"{recordMacro}clipboardGet", "com.obdelio.xmledit.cmd.tool.ClipboardGet",

			"listBindings", "com.obdelio.xmledit.cmd.help.ListBindings",
			"showContentModel", "com.obdelio.xmledit.cmd.help.ShowContentModel",

			"alert", "com.obdelio.xmledit.cmd.helper.Alert",
			"status", "com.obdelio.xmledit.cmd.helper.Status",
			"run", "com.obdelio.xmledit.cmd.run.Run",
			"start", "com.obdelio.xmledit.cmd.run.Start",

			"showObjectView", "com.obdelio.xmledit.cssext.media.ShowObjectView",
			"editMediaInfo", "com.obdelio.xmledit.cssext.media.EditMediaInfo",
		};
		
		// Steps by 2 so that each pass handles exactly one id/class pair. For example, i = 0
		// registers "cancelSelection" and i = 2 registers "center". n is read once, because the
		// table does not change during the loop.
		for (int i = 0, n = commandIds.length; i < n; i += 2) {
			// Pairs are registered in array order, and only the class name string is passed. What
			// the registry does with that name is left to its register method.
			registry.register(commandIds[i], commandIds[i + 1]);
		}
	}
}
