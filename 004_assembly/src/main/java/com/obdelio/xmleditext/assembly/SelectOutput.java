/*
 * Implements a command that lets the user pick a structure id and an output format for the
 * document's source URL, and remembers that choice in user preferences. prepare enables the
 * command only when the view has a document with a source URL. doExecute loads the previous
 * choice, seeds an OutputSelector dialog with it, stores the result, and resets master document
 * control when the document's document set has this URL as its specification. The preference
 * "assembly.selectedOutputs" is a flat string array of (URL, struct id, format) triples, most
 * recent first, where "-" stands for no value. TopicSet also reads it through the public static
 * loader.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.docset.DocumentSet;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;

public final class SelectOutput extends CommandBase
{
	public SelectOutput()
	{
		super(false, true);
	}

	@Override
	public boolean prepare(DocumentView view, String userInput, int x,
		int y)
	{
		Document document = view.getDocument();
		return (document != null && document.getSourceURL() != null);
	}

	@Override
	public CommandResult doExecute(DocumentView view, String userInput, int x,
		int y)
	{
		Component dialogParent = view.getDialogParent();
		// Without a dialog parent the command stops before reading or writing any preference.
		if (dialogParent == null) 
			return CommandResult.STOPPED;

		CommandEnv cmdEnv = view.getCommandEnv();
		Preferences prefs = cmdEnv.getUserPreferences();

		Document document = view.getDocument();
		URL specURL = document.getSourceURL();

		// Always a two-element array; each element is null when nothing usable was stored.
		String[] output = loadSelectedOutput(prefs, specURL);
		
		OutputSelector dialog = new OutputSelector(dialogParent);
		// The dialog returns the user's choice as a new pair, or null when the user cancels.
		output = dialog.selectOutput(output, document);
		if (output == null) // Canceled.
			return CommandResult.CANCELED;

		// Stored before the reset below. TopicSet.update reads this same preference through
		// loadSelectedOutput.
		storeSelectedOutput(prefs, specURL, output);

		// The spec may have been changed.
		DocumentSet docSet = (DocumentSet)document.getProperty(
			com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY);

		// The reset runs only when this document is the specification of its own document set,
		// compared by URL.equals.
		if (docSet != null && docSet.getSpecificationURL().equals(specURL)) {
			doExecuteByName(view, "XXE.masterDocumentControl", "reset",
				x, y);
		}

		return CommandResult.DONE;
   	}
		
	// -------------------------------------------------------------------------
	// loadSelectedOutput/storeSelectedOutput
	// -------------------------------------------------------------------------

    public static String[] loadSelectedOutput(Preferences prefs, URL specURL)
    {
		// Both slots stay null when the key is absent or no triple matches specURL.
		String[] output = new String[2];

		final String SELECTED_OUTPUTS = "assembly.selectedOutputs";

		String[] prev = prefs.getStrings(SELECTED_OUTPUTS, null);
		if (prev != null) {
			// The index points at the URL slot, so index + 1 is the struct id and index + 2 the
			// format. indexOf scans only complete triples, so both slots exist.
			int index = indexOf(prev, specURL);
			if (index >= 0) { // Found.
				String selectedStructId = prev[index + 1].trim();
				// A blank value or "-" decodes to null, undoing the encoding done by
				// storeSelectedOutput.
				if (selectedStructId.length() == 0 ||
					"-".equals(selectedStructId)) {
					selectedStructId = null;
				}

				String selectedOutputFormat = prev[index + 2].trim();
				if (selectedOutputFormat.length() == 0 ||
					"-".equals(selectedOutputFormat)) {
					selectedOutputFormat = null;
				}

				output[0] = selectedStructId;
				output[1] = selectedOutputFormat;
			}
		}

		return output;
    }

	/**
	 * Returns the index of the first triple whose URL slot parses to a URL equal to url, or -1.
	 * Entries that fail to parse are skipped. count drops a trailing partial triple: with a length
	 * of 7, count is 6 and only i = 0 and 3 are checked.
	 */
	private static int indexOf(String[] pairs, URL url)
	{
		// Triples are stored most recent first.
		int count = pairs.length/3*3;
		for (int i = 0; i < count; i += 3) {
			try {
				URL urli = URLUtil.createURL(pairs[i]);
				if (urli.equals(url)) 
					return i;
			} catch (MalformedURLException e) {
				// Ignore.
			}
		}	

		return -1;
	}

	public static void storeSelectedOutput(Preferences prefs, URL specURL,
		String[] output)
	{
		// 19 triples. Trimming happens before the insert, so the list can reach 60 entries (20
		// triples). For example, 60 entries give nremove = 3, which drops the last (oldest) triple
		// to 57, and the insert brings it back to 60.
		final int MAX_SIZE = 19*3;
		final String SELECTED_OUTPUTS = "assembly.selectedOutputs";

		// The empty default means prev is never null here, unlike in loadSelectedOutput.
		String[] prev = prefs.getStrings(SELECTED_OUTPUTS, StringUtil.EMPTY_LIST);

		int index = indexOf(prev, specURL);
		// Removing any existing triple first keeps each URL at most once and moves it to the front
		// when it is re-added.
		if (index >= 0) { // Remove found triple.
			prev = ArrayUtil.removeAt(prev, index, 3);
		}

		// When both values are null, the URL's triple is only removed, so clearing the choice
		// forgets the URL entirely.
		if (output[0] != null || output[1] != null) { 
			// Add output as the most recent triple.

			if (prev.length > MAX_SIZE) { // Remove oldest triples.
				int nremove = prev.length - MAX_SIZE;
				prev = ArrayUtil.removeAt(prev, prev.length - nremove,
					nremove);
			}

			// "-" keeps a slot for a missing or blank value so the array stays in triples;
			// loadSelectedOutput maps it back to null.
			String selectedStructId = "-";
			if (output[0] != null) {
				selectedStructId = output[0].trim();
				if (selectedStructId.length() == 0)
					selectedStructId = "-";
			}

			String selectedOutputFormat = "-";
			if (output[1] != null) {
				selectedOutputFormat = output[1].trim();
				if (selectedOutputFormat.length() == 0)
					selectedOutputFormat = "-";
			}

			prev = ArrayUtil.insert(prev, 0,
				new String[] {specURL.toExternalForm(),
					selectedStructId, selectedOutputFormat});
		}

		// An empty list deletes the key instead of storing an empty array.
		if (prev.length == 0)
			prefs.remove(SELECTED_OUTPUTS);
		else
			prefs.putStrings(SELECTED_OUTPUTS, prev);
	}
}
