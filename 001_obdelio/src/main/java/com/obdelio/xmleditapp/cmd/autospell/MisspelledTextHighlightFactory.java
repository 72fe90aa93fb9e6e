/*
 * Turns pairs of spell-check marks into MisspelledTextHighlight objects, once registered with
 * BasicHighlightFactory as the delegate for both mark names.
 */
package com.obdelio.xmleditapp.cmd.autospell;

import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.BasicHighlightFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.Highlight;
import com.obdelio.xmledit.view.HighlightFactory;

public final class MisspelledTextHighlightFactory extends HighlightFactory
{
	/**
	 * Makes repeated registerAsDelegate calls do nothing.
	 */
	private static boolean registeredAsDelegate;
	private MisspelledTextHighlight.Settings settings;

	public static void registerAsDelegate()
	{
		if (!registeredAsDelegate) {
			registeredAsDelegate = true;
			BasicHighlightFactory.registerDelegate(new String[] {
					Constants.MARK_NAME, Constants.MARK2_NAME
			},  MisspelledTextHighlightFactory.class.getName());
		}
	}

	public MisspelledTextHighlightFactory(DocumentView docView)
	{
		super(docView);
		this.settings = new MisspelledTextHighlight.Settings();
	}

	@Override
	public Highlight createHighlight(Mark m)
	{
		String id = (String) m.getId();

		// Only the end mark yields a highlight, so each pair is painted once. For id
		// "misspelled2.7", substring(11) gives ".7" and the start mark looked up is
		// "misspelled.7"; if that mark is missing, no highlight is made.
		if (id.startsWith(Constants.MARK2_PREFIX)) {
			String match = id.substring(Constants.MARK2_NAME_LENGTH);
			Mark m2 = m.getManager().get(Constants.MARK_NAME + match);
			if (m2 == null) {
				return null;
			} else {
				return new MisspelledTextHighlight(docView,
						(TextLocation) m2, (TextLocation) m,
						settings);
			}
		}

		return null;
	}
}
