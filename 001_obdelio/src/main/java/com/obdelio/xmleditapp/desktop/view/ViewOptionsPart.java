/*
 * Reads the stored view preferences and applies them to global state. It sets word wrapping, maps
 * each generic font family name to the chosen real family, replaces the tree view fonts and
 * colors, and selects the async image loading mode. The keys and defaults are the ones the view
 * preferences sheet writes and fills from.
 */
package com.obdelio.xmleditapp.desktop.view;

import com.obdelio.util.Preferences;
import com.obdelio.xmledit.cssext.AsyncImageLoading;
import com.obdelio.xmledit.styled.FontSpec;
import com.obdelio.xmledit.view.TreeViewSettings;
import com.obdelio.xmledit.view.WordView;
import com.obdelio.xmleditapp.desktop.AppPartBase;
import com.obdelio.xmleditapp.desktop.Editor;

public final class ViewOptionsPart extends AppPartBase
{
	@Override
	public void applyPreferences()
	{
		Preferences prefs = app.getPreferences();

		WordView.setWrapLongWords(prefs.getBoolean("wrapLongWords", false));

		String serif = prefs.getString("serifFontFamily", "Serif");

		String sansSerif = prefs.getString("sansSerifFontFamily", "SansSerif");

		String monospace = prefs.getString("monospaceFontFamily", "Monospaced");

		String cursive = prefs.getString("cursiveFontFamily", "Serif");

		String fantasy = prefs.getString("fantasyFontFamily", "Serif");

		FontSpec.alias("serif", serif);
		FontSpec.alias("sans-serif", sansSerif);
		FontSpec.alias("monospace", monospace);
		FontSpec.alias("cursive", cursive);
		FontSpec.alias("fantasy", fantasy);

		// If no spec is stored, or the stored one fails to parse, the current tree view fonts and
		// colors are kept.
		String colorSpec =
			prefs.getString("treeViewFontsAndColors", null);
		if (colorSpec != null) {
			TreeViewSettings colors =
				TreeViewSettings.parseFontsAndColors(colorSpec);
			if (colors != null) {
				Editor.getTreeViewFontsAndColors().setFontsAndColors(colors);
			}
		}

		AsyncImageLoading load;

		String remoteLoading =
			prefs.getString("asyncImageLoading", "remote");
		// "remote", which is also the default when unset, selects remote-only loading. "no"
		// disables async loading, and any other string enables it for all images.
		if ("remote".equals(remoteLoading)) {
			load = AsyncImageLoading.REMOTE_IMAGES_ONLY;
		} else if("no".equals(remoteLoading)) {
			load = AsyncImageLoading.NO;
		} else {
			load = AsyncImageLoading.YES;
		}
		AsyncImageLoading.setPreference(load);
	}
}
