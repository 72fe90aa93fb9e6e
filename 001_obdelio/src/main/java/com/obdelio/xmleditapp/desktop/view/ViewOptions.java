/*
 * Builds a preferences sheet for view settings: word wrapping, which real font families the
 * generic family names map to, the default font family, size and colors, the tree view font size
 * with its fonts-and-colors spec, and the async image loading mode. createPane builds every
 * control in four stacked regions and sends all button clicks through one shared listener.
 * fillPane copies stored preferences into the controls, validatePane writes them back under the
 * same keys, and applyPreferences pushes the result to the "viewOptionsPart" part and to every
 * open editor. The two colors are held as the foreground of their color buttons, and the tree view
 * setting is held as a spec string rather than in a control.
 */
package com.obdelio.xmleditapp.desktop.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ColorIcon;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.xmledit.styled.FontSpec;
import com.obdelio.xmledit.view.TreeViewSettings;
import com.obdelio.xmleditapp.desktop.AppPart;
import com.obdelio.xmleditapp.desktop.AppPreferencesSheet;
import com.obdelio.xmleditapp.desktop.Editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class ViewOptions
	extends AppPreferencesSheet
{
	private JCheckBox wrapLongWords;

	private JComboBox<String> serifFontFamily;
	private JComboBox<String> sansSerifFontFamily;
	private JComboBox<String> monospaceFontFamily;
	private JComboBox<String> cursiveFontFamily;
	private JComboBox<String> fantasyFontFamily;
	private ButtonGroup defaultFontGroup;
	private JRadioButton defaultFontIsSerif;
	private JRadioButton defaultFontIsSans;
	private JComboBox<Integer> defaultFontSize;
	/**
	 * Neither color button shows text: the color it stands for is kept as its foreground, set by
	 * fillPane and selectColor and read back by validatePane.
	 */
	private JButton defaultBackground;
	private JButton defaultForeground;

	private JComboBox<Integer> treeViewBaseFontSize;
	private JButton treeViewFontsAndColors;
	/**
	 * Serialized tree view fonts and colors. fillPane sets it from the editor's current settings,
	 * and setTreeViewFontsAndColors replaces it only when the editor dialog returns a result.
	 * validatePane stores it as it stands, even if the dialog was never opened.
	 */
	private String treeViewFontsAndColorsSpec;

	/**
	 * The group makes the three loading modes mutually exclusive, so validatePane has exactly one
	 * to map back to a string.
	 */
	private ButtonGroup asyncImageLoadingGroup;
	private JRadioButton asyncImageLoadingNo;
	private JRadioButton asyncImageLoadingYes;
	private JRadioButton asyncImageLoadingRemote;

	public ViewOptions()
	{
		super("view", Msg.msg("view.title"));
	}

	@Override
	protected PreferencesSheetPane createPane()
	{
		PreferencesSheetPane pane = new PreferencesSheetPane(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// The same constraints object is mutated and reused for every row. GridBagLayout stores a
		// clone on each add, so later changes such as the top inset of 1 for the hint and 20 for
		// the framed regions affect only later rows.
		c.insets.top = 5;
		c.insets.left = 5;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.WEST;

		wrapLongWords = new JCheckBox(Msg.msg("view.wrapLongWords"));
		c.gridx = 0;
		c.gridy = 0;
		pane.add(wrapLongWords, DialogUtil.px(c));

		HintLabel label = new HintLabel(Msg.msg("view.wrapLongWordsHelp"));
		c.gridy++;
		c.insets.top = 1;
		pane.add(label, DialogUtil.px(c));

		JPanel stylePanel = new JPanel(new GridBagLayout());
		stylePanel.setBorder(BorderFactory.createTitledBorder(Msg.msg("view.defaults")));
		c.gridy++;
		c.insets.top = 20;
		pane.add(stylePanel, DialogUtil.px(c));

		JPanel settingsPanel = new JPanel(new GridBagLayout());
		settingsPanel.setBorder(BorderFactory.createTitledBorder(Msg.msg("view.treeViewSettings")));
		c.gridy++;
		pane.add(settingsPanel, DialogUtil.px(c));

		JPanel imagePanel = new JPanel(new GridBagLayout());
		// A titled border with no title gives the image region the same frame as the two captioned
		// panels, just without a caption.
		imagePanel.setBorder(BorderFactory.createTitledBorder((Border)null));
		c.gridy++;
		c.insets.bottom = 5;
		pane.add(imagePanel, DialogUtil.px(c));

		// One listener handles all three buttons by their action commands. The two color buttons
		// open a color chooser for the clicked button, and the tree view button opens the
		// fonts-and-colors editor. Any other command is ignored, so a new button needs both a
		// command string and a branch here.
		ActionListener selectColor = new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				String cmd = ev.getActionCommand();

				if ("defaultBackground".equals(cmd) ||
				    "defaultForeground".equals(cmd)) {
					selectColor((Component)ev.getSource(), cmd);
				} else if("setTreeViewFontsAndColors".equals(cmd)) {
					setTreeViewFontsAndColors();
				}
			}
		};
		// These calls create every control field, and fillPane, validatePane and focusPane
		// dereference those fields, so createPane must run before any of them.
		initStyleFrame(stylePanel, selectColor);
		initSettingsFrame(settingsPanel, selectColor);
		initImageFrame(imagePanel);

		return pane;
	}

	/* Style frame.
	 ***********************************************************************/

	private void initStyleFrame(JPanel stylePanel, ActionListener selectColor)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.insets.top = 5;
		c.insets.left = 5;
		c.anchor = GridBagConstraints.WEST;

		MultiLineJLabel serifLabel = new MultiLineJLabel(Msg.msg("view.genericFontFamily",
			 "serif"));
		c.gridx = 0;
		c.gridy = 0;
		stylePanel.add(serifLabel, DialogUtil.px(c));

		// The family list is fetched once and passed to all five combos. Each JComboBox builds its
		// own model from the array, so their selections stay independent.
		String[] families = AWTUtil.getFontFamilies();

		serifFontFamily = new JComboBox<String>(families);
		serifFontFamily.setEditable(false);
		c.gridx++;
		// A width of 2 lets the combos span both columns used by the serif and sans-serif radio
		// buttons further down. Each label row resets the width to 1 and the right inset to 0.
		c.gridwidth = 2;
		c.insets.right = 5;
		stylePanel.add(serifFontFamily, DialogUtil.px(c));

		MultiLineJLabel sansSerifLabel = new MultiLineJLabel(Msg.msg("view.genericFontFamily",
			 "sans-serif"));
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		c.insets.right = 0;
		stylePanel.add(sansSerifLabel, DialogUtil.px(c));

		sansSerifFontFamily = new JComboBox<String>(families);
		sansSerifFontFamily.setEditable(false);
		c.gridx++;
		c.gridwidth = 2;
		c.insets.right = 5;
		stylePanel.add(sansSerifFontFamily, DialogUtil.px(c));

		MultiLineJLabel monospaceLabel = new MultiLineJLabel(Msg.msg("view.genericFontFamily",
			 "monospace"));
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		c.insets.right = 0;
		stylePanel.add(monospaceLabel, DialogUtil.px(c));

		monospaceFontFamily = new JComboBox<String>(families);
		monospaceFontFamily.setEditable(false);
		c.gridx++;
		c.gridwidth = 2;
		c.insets.right = 5;
		stylePanel.add(monospaceFontFamily, DialogUtil.px(c));

		MultiLineJLabel cursiveLabel = new MultiLineJLabel(Msg.msg("view.genericFontFamily",
			 "cursive"));
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		c.insets.right = 0;
		stylePanel.add(cursiveLabel, DialogUtil.px(c));

		cursiveFontFamily = new JComboBox<String>(families);
		cursiveFontFamily.setEditable(false);
		c.gridx++;
		c.gridwidth = 2;
		c.insets.right = 5;
		stylePanel.add(cursiveFontFamily, DialogUtil.px(c));

		MultiLineJLabel fantasyLabel = new MultiLineJLabel(Msg.msg("view.genericFontFamily",
			 "fantasy"));
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		c.insets.right = 0;
		stylePanel.add(fantasyLabel, DialogUtil.px(c));

		fantasyFontFamily = new JComboBox<String>(families);
		fantasyFontFamily.setEditable(false);
		c.gridx++;
		c.gridwidth = 2;
		c.insets.right = 5;
		stylePanel.add(fantasyFontFamily, DialogUtil.px(c));

		MultiLineJLabel defaultFontIsSerifLabel = new MultiLineJLabel(Msg.msg("view.defaultFontFamily"));
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		c.insets.right = 0;
		stylePanel.add(defaultFontIsSerifLabel, DialogUtil.px(c));

		// The radio labels are the literal generic family names in quotes, matching the aliases
		// set by ViewOptionsPart, and are not localized.
		defaultFontIsSerif = new JRadioButton("\"serif\"");
		c.gridx++;
		stylePanel.add(defaultFontIsSerif, DialogUtil.px(c));

		defaultFontIsSans = new JRadioButton("\"sans-serif\"");
		c.gridx++;
		c.insets.right = 5;
		stylePanel.add(defaultFontIsSans, DialogUtil.px(c));

		defaultFontGroup = new ButtonGroup();
		defaultFontGroup.add(defaultFontIsSerif);
		defaultFontGroup.add(defaultFontIsSans);

		MultiLineJLabel defaultFontSizeLabel = new MultiLineJLabel(Msg.msg("view.defaultFontSize"));
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		c.insets.right = 0;
		stylePanel.add(defaultFontSizeLabel, DialogUtil.px(c));

		defaultFontSize = new JComboBox<Integer>();
		// The sizes run from 8 to 24 inclusive, 17 entries. The combo is not editable, so a stored
		// size outside this range passed to setSelectedItem leaves the selection where it was.
		for(int i = 8; i <= 24; ++i) {
			defaultFontSize.addItem(i);
		}
		defaultFontSize.setEditable(false);
		c.gridx++;
		c.gridwidth = 2;
		c.insets.right = 5;
		stylePanel.add(defaultFontSize, DialogUtil.px(c));

		MultiLineJLabel defaultBackgroundLabel = new MultiLineJLabel(Msg.msg("view.defaultBackground"));
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		c.insets.right = 0;
		stylePanel.add(defaultBackgroundLabel, DialogUtil.px(c));

		// Both color buttons share one icon size, 40 by 20 as passed through
		// DialogUtil.pxDimension.
		Dimension size = DialogUtil.pxDimension(40, 20);

		defaultBackground = new JButton(new ColorIcon(size));
		defaultBackground.setActionCommand("defaultBackground");
		defaultBackground.addActionListener(selectColor);
		c.gridx++;
		c.gridwidth = 2;
		c.insets.right = 5;
		stylePanel.add(defaultBackground, DialogUtil.px(c));

		MultiLineJLabel defaultForegroundLabel = new MultiLineJLabel(Msg.msg("view.defaultForeground"));
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		c.insets.right = 0;
		// The bottom inset is set only on the last row, before its label, and stays in place for
		// the foreground button next to it.
		c.insets.bottom = 5;
		stylePanel.add(defaultForegroundLabel, DialogUtil.px(c));

		defaultForeground = new JButton(new ColorIcon(size));
		defaultForeground.setActionCommand("defaultForeground");
		defaultForeground.addActionListener(selectColor);
		c.gridx++;
		c.gridwidth = 2;
		c.insets.right = 5;
		stylePanel.add(defaultForeground, DialogUtil.px(c));
	}

	/* Settings frame.
	 ***********************************************************************/

	private void initSettingsFrame(JPanel settingsPanel, ActionListener selectColor)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.insets.top = 5;
		c.insets.left = 5;
		c.anchor = GridBagConstraints.WEST;

		MultiLineJLabel treeViewFontSizeLabel =
			new MultiLineJLabel(Msg.msg("view.treeViewFontSize"));
		c.gridx = 0;
		c.gridy = 0;
		c.insets.right = 0;
		settingsPanel.add(treeViewFontSizeLabel, DialogUtil.px(c));

		treeViewBaseFontSize = new JComboBox<Integer>();
		for(int i = 8; i <= 24; ++i) {
			treeViewBaseFontSize.addItem(i);
		}
		treeViewBaseFontSize.setEditable(false);
		c.gridx++;
		c.insets.right = 5;
		settingsPanel.add(treeViewBaseFontSize, DialogUtil.px(c));

		treeViewFontsAndColors =
			new JButton(Msg.msg("view.treeViewFontsAndColors"));
		treeViewFontsAndColors.setActionCommand("setTreeViewFontsAndColors");
		treeViewFontsAndColors.addActionListener(selectColor);
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 2;
		c.insets.bottom = 5;
		settingsPanel.add(treeViewFontsAndColors, DialogUtil.px(c));
	}

	/**
	 * The dialog title reuses the label's message key, "view." plus the command, with one trailing
	 * colon removed, so "Background:" becomes "Background". The chooser starts from the button's
	 * current foreground. A null result leaves the color unchanged, and a new choice is saved only
	 * when validatePane runs.
	 */
	private void selectColor(Component comp, String cmd)
	{
		String msg = Msg.msg("view." + cmd);
		if (msg.endsWith(":")) {
			msg = msg.substring(0, msg.length()-1);
		}

		Color color = JColorChooser.showDialog(DialogUtil.getDialogAnchor(comp),
			msg, comp.getForeground());
		if (color != null) {
			comp.setForeground(color);
		}
	}

	/**
	 * The title is the button text with a trailing "..." removed, so "Fonts and Colors..." becomes
	 * "Fonts and Colors". The editor is anchored at the button and starts from the parsed current
	 * spec. A null result keeps the old spec, and a new spec is saved only by validatePane.
	 */
	private void setTreeViewFontsAndColors()
	{
		String title = Msg.msg("view.treeViewFontsAndColors");
		if (title.endsWith("...")) {
			title = title.substring(0, title.length() - 3);
		}

		TreeViewSettings settings =
			(new TreeViewSettingsEditor(treeViewFontsAndColors, title)).
				edit(TreeViewSettings.parseFontsAndColors(treeViewFontsAndColorsSpec));
		if (settings == null) {
			return;
		}

		treeViewFontsAndColorsSpec = settings.formatFontsAndColors();
	}

	/* Image frame.
	 ***********************************************************************/

	private void initImageFrame(JPanel imagePanel)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.insets.top = 5;
		c.insets.left = 5;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.WEST;

		JLabel label = new JLabel(Msg.msg("view.asyncImageLoading"));
		c.gridx = 0;
		c.gridy = 0;
		imagePanel.add(label, DialogUtil.px(c));

		JPanel radioPanel = new JPanel(DialogUtil.pxFlowLayout(0, 5, 0));
		c.gridy++;
		c.insets.top = 2;
		c.insets.bottom = 5;
		imagePanel.add(radioPanel, DialogUtil.px(c));

		asyncImageLoadingNo =
			new JRadioButton(Msg.msg("view.asyncImageLoadingNo"));
		// The buttons are added in the order no, yes, remote. fillPane and validatePane test
		// remote first, then no, and treat anything else as yes.
		radioPanel.add(asyncImageLoadingNo);

		asyncImageLoadingYes =
			new JRadioButton(Msg.msg("view.asyncImageLoadingYes"));
		radioPanel.add(asyncImageLoadingYes);

		asyncImageLoadingRemote =
			new JRadioButton(Msg.msg("view.asyncImageLoadingRemote"));
		radioPanel.add(asyncImageLoadingRemote);

		asyncImageLoadingGroup = new ButtonGroup();
		asyncImageLoadingGroup.add(asyncImageLoadingNo);
		asyncImageLoadingGroup.add(asyncImageLoadingYes);
		asyncImageLoadingGroup.add(asyncImageLoadingRemote);
	}

	/* ------------------------------------------------------------------ */

	@Override
	public void focusPane()
	{
		wrapLongWords.requestFocus();
	}

	@Override
	public void fillPane(Preferences preferences)
	{
		// These keys and defaults must match those read by ViewOptionsPart.applyPreferences, or
		// the sheet would show values other than the ones in effect.
		wrapLongWords.setSelected(preferences.getBoolean(
			"wrapLongWords", false));

		serifFontFamily.setSelectedItem(preferences.getString(
			"serifFontFamily", "Serif"));
		sansSerifFontFamily.setSelectedItem(preferences.getString(
			"sansSerifFontFamily", "SansSerif"));
		monospaceFontFamily.setSelectedItem(preferences.getString(
			"monospaceFontFamily", "Monospaced"));
		cursiveFontFamily.setSelectedItem(preferences.getString(
			"cursiveFontFamily", "Serif"));
		fantasyFontFamily.setSelectedItem(preferences.getString(
			"fantasyFontFamily", "Serif"));

		// With no stored value this is false, so the sans-serif button is selected. Exactly one of
		// the two buttons is always selected.
		boolean isSerif = preferences.getBoolean(
			"defaultFontIsSerif", false);
		defaultFontIsSerif.setSelected(isSerif);
		defaultFontIsSans.setSelected(!isSerif);

		// The size is read through FontSpec.getPreferredFontSize, while validatePane writes it
		// under "defaultFontSize". Both sides must keep agreeing on that key.
		defaultFontSize.setSelectedItem(FontSpec.getPreferredFontSize(
			preferences));
		defaultBackground.setForeground(preferences.getColor(
			"defaultBackground", Color.white));
		defaultForeground.setForeground(preferences.getColor(
			"defaultForeground", Color.black));

		// This is read through TreeViewSettings.getPreferredFontSize and written back under
		// "treeViewFontSize".
		int baseFontSize = TreeViewSettings.getPreferredFontSize(preferences);
		treeViewBaseFontSize.setSelectedItem(baseFontSize);
		// The spec comes from the editor's live settings rather than the "treeViewFontsAndColors"
		// preference, so the dialog starts from what is currently applied.
		treeViewFontsAndColorsSpec =
			Editor.getTreeViewFontsAndColors().formatFontsAndColors();

		// An unset value defaults to "remote", and any string other than "remote" or "no" selects
		// the yes button.
		String load = preferences.getString("asyncImageLoading", "remote");
		if ("remote".equals(load)) {
			asyncImageLoadingRemote.setSelected(true);
		} else if("no".equals(load)) {
			asyncImageLoadingNo.setSelected(true);
		} else {
			asyncImageLoadingYes.setSelected(true);
		}
	}

	@Override
	public boolean validatePane(Preferences preferences)
	{
		preferences.putBoolean("wrapLongWords", wrapLongWords.isSelected());

		preferences.putString("serifFontFamily",
			(String)serifFontFamily.getSelectedItem());
		preferences.putString("sansSerifFontFamily",
			(String)sansSerifFontFamily.getSelectedItem());
		preferences.putString("monospaceFontFamily",
			(String)monospaceFontFamily.getSelectedItem());
		preferences.putString("cursiveFontFamily",
			(String)cursiveFontFamily.getSelectedItem());
		preferences.putString("fantasyFontFamily",
			(String)fantasyFontFamily.getSelectedItem());

		// Only the serif button's state is stored, because with two grouped buttons false implies
		// sans-serif.
		preferences.putBoolean("defaultFontIsSerif",
			defaultFontIsSerif.isSelected());
		preferences.putInt("defaultFontSize",
			((Integer)defaultFontSize.getSelectedItem()).intValue());
		preferences.putColor("defaultBackground",
			defaultBackground.getForeground());
		preferences.putColor("defaultForeground",
			defaultForeground.getForeground());

		preferences.putInt("treeViewFontSize",
			((Integer)treeViewBaseFontSize.getSelectedItem()).intValue());
		preferences.putString("treeViewFontsAndColors", treeViewFontsAndColorsSpec);

		// This maps the selected button back to the three strings fillPane reads. Yes is the
		// fallback branch, mirroring fillPane.
		String load;
		if (asyncImageLoadingRemote.isSelected()) {
			load = "remote";
		} else if(asyncImageLoadingNo.isSelected()) {
			load = "no";
		} else {
			load = "yes";
		}
		preferences.putString("asyncImageLoading", load);

		// No input is rejected here: every control has a fixed set of choices, so this always
		// returns true after storing the values.
		return true;
	}

	@Override
	public void applyPreferences(Preferences preferences)
	{
		// The part lookup can return null, in which case only the editors are refreshed. Otherwise
		// the part reapplies the global settings before each editor restyles.
		AppPart part = app.getPart("viewOptionsPart");
		if (part != null) {
			part.applyPreferences();
		}

		Editor[] editors = app.getEditors();
		for(int i = 0; i < editors.length; ++i) {
			editors[i].applyStylePreferences();
		}
		// The active-editor notification is posted to the event queue, so it runs after the
		// current event, once every editor has been restyled.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				app.activeEditorChanged();
			}
		});
	}
}
