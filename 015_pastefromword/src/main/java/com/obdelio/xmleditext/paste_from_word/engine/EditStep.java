/*
 * Base for editing steps that run as script commands: executeCommand takes the document of the
 * context node and hands it to the subclass's edit. Static helpers read named parameters from the
 * script's global variables, keyed in no namespace, and turn them into a string, boolean, absolute
 * File or catalog-resolved URL. Each helper falls back to the caller's default when the variable
 * is absent or cannot be read. It implements Constants so subclasses can use those names without
 * qualification.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.xed.Command;
import com.obdelio.xml.xed.Script;
import com.obdelio.xml.xed.ScriptingSupport;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.Variant;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

abstract class EditStep extends Command implements Constants
{
	public void executeCommand(Object[] args, XNode context,
		ExprContext ctx, Script script, Console console)
		throws Exception
	{
		// The cast assumes the context node belongs to a Document; any other kind throws
		// ClassCastException out of the command.
		Document doc = (Document) context.document();
		edit(doc, ctx, console);
	}

	protected abstract void edit(Document doc, ExprContext ctx,
		Console console)
		throws Exception;

	protected static String getStringParam(ExprContext ctx, String name,
		String defaultValue)
	{
		// Contexts that do not support scripting always get the default, as does any exception
		// while reading or converting the variable.
		if (ctx instanceof ScriptingSupport)
		{
			try
			{
				Name fqName = Name.get(Namespace.NONE, name);

				Variant variant = ((ScriptingSupport) ctx).getGlobalVariable(
					fqName, null);
				if (variant == null)
					return defaultValue;

				return variant.convertToString();
			}
			catch (Exception ignored)
			{
			}
		}

		return defaultValue;
	}

	protected static boolean getBooleanParam(ExprContext ctx, String name,
		boolean defaultValue)
	{
		String s = getStringParam(ctx, name, null);
		if (s != null)
		{
			// Only exact lowercase matches count, so "TRUE" or "maybe" falls back to the default.
			if ("true".equals(s) || "yes".equals(s) || "on".equals(s) ||
			    "1".equals(s))
				return true;
			else if ("false".equals(s) || "no".equals(s) || "off".equals(s) ||
				     "0".equals(s))
				return false;
		}

		return defaultValue;
	}

	protected static File getFileParam(ExprContext ctx, String name,
		File defaultValue)
	{
		File file = null;

		String s = getStringParam(ctx, name, null);
		if (s != null)
		{
			file = new File(s);

			// A relative path is resolved against the current working directory.
			if (!file.isAbsolute())
				file = file.getAbsoluteFile();
		}

		if (file == null)
			file = defaultValue;

		return file;
	}

	protected static URL getURLParam(ExprContext ctx, String name,
		URL defaultValue)
	{
		URL url = null;

		String s = getStringParam(ctx, name, null);
		if (s != null)
		{
			try
			{
				// Resolved through the XML catalogs.
				url = XMLCatalogs.resolveURI(s, null);
			}
			catch (MalformedURLException ignored)
			{
			}
		}

		// The default is used when there is no parameter, resolution gives null or the text is a
		// malformed URL.
		if (url == null)
			url = defaultValue;

		return url;
	}
}
