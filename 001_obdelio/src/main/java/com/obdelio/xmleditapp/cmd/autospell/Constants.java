/*
 * Mark names and the document property name shared by the spell checking classes of this package.
 */
package com.obdelio.xmleditapp.cmd.autospell;

import com.obdelio.xml.name.Name;

/*package*/ interface Constants
{
	// mark & mark2 used to highlight mispelled words
	String MARK_NAME = "misspelled";
	String MARK2_NAME = "misspelled2";
	/**
	 * Used to cut a mark id down to its suffix, which keeps the leading dot.
	 */
	int MARK_NAME_LENGTH = MARK_NAME.length();
	int MARK2_NAME_LENGTH = MARK2_NAME.length();
	
	String MARK_PREFIX = MARK_NAME + '.';
	String MARK2_PREFIX = MARK2_NAME + '.';

	Name AUTO_SPELL_CHECKER_PROPERTY =
	    Name.get(com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "autoSpellChecker");
}
