/*
 * Renders an attribute value as a text field plus a browse button that opens a file chooser.
 * setParameters reads four flags from name/value parameter pairs, and these flags decide how the
 * current text becomes the chooser's starting URL and what kind of path comes back. Pressing the
 * button runs selectFile, and a non-null result replaces the text and is committed at once.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.guiutil.BrowseButton;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Corresponds to style value "file-name-field".
 *
 */
public final class FileNameFieldRenderer extends EnhancedFieldRenderer
{
	/**
	 * Set by setParameters; all start false except urlMode, which stays true unless a "url"
	 * parameter turns it off.
	 */
	private boolean absoluteMode = false;
	private boolean directoryMode = false;
	private boolean saveMode = false;
	private boolean urlMode = true;

	public FileNameFieldRenderer()
	{
		super("file-name-field");
	}

	public void setParameters(
		StyleValue[] parameters, Style style,
		StyledViewFactory svf, Element context, Name attrName)
	{
		super.setParameters(parameters, style, svf, context, 
			attrName);

		// An odd trailing entry is dropped: with 5 entries len is 4. A non-identifier name stops
		// the loop, keeping the flags already read.
		int len = (parameters.length/2)*2;

		for (int i = 0; i < len; i += 2) {
			StyleValue p = parameters[i];
			if (p.type != StyleValue.Type.IDENTIFIER)
				return; // Invalid parameters.

			String name = p.string;
			StyleValue value = parameters[i+1];

			if ("absolute".equals(name))
				absoluteMode = value.booleanValue(context, false);
			else if ("directory".equals(name))
				directoryMode = value.booleanValue(context, false);
			else if ("save".equals(name))
				saveMode = value.booleanValue(context, false);
			else if ("url".equals(name))
				urlMode = value.booleanValue(context, false);
		}
	}

	public int hashCode()
	{
		int h = super.hashCode();

		if (absoluteMode) h ^= 1;
		if (directoryMode) h ^= 1;
		if (saveMode) h ^= 1;
		if (urlMode) h ^= 1;

		return h;
	}

	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof FileNameFieldRenderer)
			return sameFileNameFieldRenderer((FileNameFieldRenderer)obj);
		else
			return false;
	}

	protected boolean sameFileNameFieldRenderer(FileNameFieldRenderer other)
	{
		if (!sameEnhancedFieldRenderer(other))
			return false;
 
		return 
			absoluteMode == other.absoluteMode &&
			directoryMode == other.directoryMode &&
			saveMode == other.saveMode &&
			urlMode == other.urlMode;
	}

	protected int getColumns()
	{
		// Zero or less means no column count was given, so 40 is used.
		if (columns <= 0)
			return 40;
		else
			return columns;
	}

	protected Icon getButtonIcon()
	{
		// Loaded on first use and shared by all instances through the static field.
		if (icon == null) {
			icon = new IconResource(FileNameFieldRenderer.class, 
				"browse.png");
		}

		return icon;
	}

	protected void activateButton(ValueEditorVP vp, 
		JPanel panel, JTextField textField, JButton button)
	{
		final ValueEditorVP editor = vp;

		button.setToolTipText(Msg.msg("FNFR.browse"));

		button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
			String path = selectFile(editor, textField);
			// A null path leaves the text as it was and commits nothing.
			if (path != null) {
				textField.setText(path);
				commit(editor, panel, true);
			}
		}});
	}

	private String selectFile(ValueEditorVP editor, JTextField textField)
	{
		URL baseURL = editor.getElementView().getElement().getBaseURL();
		// One-element array passing the starting URL to BrowseButton.selectFile; it stays null for
		// empty text or when URL creation fails.
		URL[] selection = { null };

		String fn = textField.getText().trim();

		if (fn.length() > 0) {
			if (urlMode) {
				if (absoluteMode) {
					try {
						selection[0] = URLUtil.createURL(fn);
					} catch (MalformedURLException ignored) {
					}
				} else {
					try {
						selection[0] = URLUtil.createURL(baseURL, fn);
					} catch (MalformedURLException ignored) {
					}
				}
			} else {
				// Plain file paths: an absolute one is converted directly, while a relative one
				// has its platform separators turned into '/' and is quoted with
				// URIComponent.quoteFullPath before being resolved against the element's base URL.
				if (absoluteMode) {
					selection[0] = FileUtil.fileToURL(new File(fn));
				} else {
					if (File.separatorChar != '/') {
						fn = fn.replace(File.separatorChar, '/');
					}
					fn = URIComponent.quoteFullPath(fn);
					try {
						selection[0] = URLUtil.createURL(baseURL, fn);
					} catch (MalformedURLException ignored) {
					}	
				}
			}
		}

		return BrowseButton.selectFile(editor.getGadgetPanel(),
			absoluteMode, directoryMode, saveMode, urlMode, 
			baseURL, selection);
	}

	private static IconResource icon;
}
