/*
 * Builds the form for choosing a ditaval filter: a filter radio toggle, an editable combo of
 * filter URLs with a browse button, and screen/print media toggles. initPanel loads the combo from
 * a static URL history and preselects from an earlier FilterInfo. validatePanel turns the entries
 * into a FilterInfo, and closePanel writes the combo contents back to the history. The filter
 * toggle is in no group here; the enclosing dialog groups it and calls toggleFilter when it
 * changes.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.Media;
import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.URLUtil;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

public class SetFilterPanel
	extends JPanel
	implements ActionListener
{
	private JRadioButton filterToggle;
	private JButton chooseFilterButton;
	private JComboBox<URL> filterCombo;
	private JRadioButton screenToggle;
	private JRadioButton printToggle;
	private JButton checkButton;

	private URL docURL;

	/**
	 * Static, so the URL history is shared by every panel instance and outlives each dialog; the
	 * most recently used URL comes first because setFilterURL inserts at index 0.
	 */
	private static URL[] filterURLs = URLUtil.EMPTY_LIST;

	public SetFilterPanel(String title)
	{
		super(new GridBagLayout());

		// The dialog reads this border's left inset to line up its "no filter" button with the
		// contents of this panel.
		setBorder(BorderFactory.createTitledBorder((Border) null));

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets.top = 5;
		c.insets.left = 5;

		filterToggle = new JRadioButton(DialogUtil.buttonLabel(title));
		DialogUtil.setMnemonic(filterToggle, title);
		c.gridx = 0;
		c.gridy = 0;
		add(filterToggle, DialogUtil.px(c));

		IconResource browseIcon = new IconResource(SetFilterPanel.class, "browse.png");

		chooseFilterButton = new JButton(browseIcon);
		// Using the same icon for the disabled state keeps the browse button from being drawn
		// greyed out.
		chooseFilterButton.setDisabledIcon(browseIcon);
		DialogUtil.setIconic(chooseFilterButton);
		chooseFilterButton.setToolTipText(Msg.msg("SFD.chooseFilter"));
		chooseFilterButton.setActionCommand("chooseFilter");
		chooseFilterButton.addActionListener(this);
		c.gridx++;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.EAST;
		add(chooseFilterButton, DialogUtil.px(c));

		filterCombo = new JComboBox<URL>();
		filterCombo.setEditable(true);
		filterCombo.setFont(
			AWTUtil.pxDeriveFont(filterCombo.getFont(), Font.PLAIN, -1));
		DialogUtil.getTextField(filterCombo).setColumns(50);
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.insets.top = 2;
		add(filterCombo, DialogUtil.px(c));

		JPanel panel = new JPanel(DialogUtil.pxFlowLayout(
				FlowLayout.LEFT, 5, 5));

		c.gridx = 0;
		c.gridy++;
		c.anchor = GridBagConstraints.WEST;
		c.insets.left = 0;
		c.insets.right = 0;
		c.insets.bottom = 5;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.insets.top = 5;
		add(panel, DialogUtil.px(c));

		String msg = Msg.msg("PPOP.media");
		panel.add(new JLabel(DialogUtil.buttonLabel(msg)), DialogUtil.px(c));

		msg = Msg.msg("SFD.screenMedium");

		screenToggle = new JRadioButton(DialogUtil.buttonLabel(msg));
		DialogUtil.setMnemonic(screenToggle, msg);
		panel.add(screenToggle);

		msg = Msg.msg("SFD.printMedium");

		printToggle = new JRadioButton(DialogUtil.buttonLabel(msg));
		DialogUtil.setMnemonic(printToggle, msg);
		panel.add(printToggle);

		ButtonGroup mediaGroup = new ButtonGroup();
		mediaGroup.add(screenToggle);
		mediaGroup.add(printToggle);
	}

	public JRadioButton getFilterToggle()
	{
		return filterToggle;
	}

	/**
	 * All filter controls are enabled only while the filter toggle is selected, and disabled
	 * otherwise.
	 */
	public void toggleFilter()
	{
		boolean on = filterToggle.isSelected();

		chooseFilterButton.setEnabled(on);
		filterCombo.setEnabled(on);
		screenToggle.setEnabled(on);
		printToggle.setEnabled(on);
	}

	// ActionListener

	public void actionPerformed(ActionEvent ev)
	{
		String actionCommand = ev.getActionCommand();

		if ("chooseFilter".equals(actionCommand))
		{
			chooseFilter();
		}
	}

	// Running

	public void chooseFilter()
	{
		// The file chooser starts at the URL currently typed and falls back to the document's URL
		// when the text is blank or unusable.
		URL openURL = getFilterURL();
		if (openURL == null)
			openURL = docURL;

		ChooseFileOptions options = new ChooseFileOptions();
		options.title = Msg.msg("SFD.chooseFilter");
		options.filterList = new ArrayList<>();
		options.filterList.add(new FilterByExtension(new String[] {"ditaval"}));

		// Null means the chooser was cancelled, and the combo is then left as it was.
		openURL = ChooseURL.chooseOpenFileURL(this, openURL, options);
		if (openURL != null)
			setFilterURL(openURL);
	}

	/**
	 * Returns null for blank text and for text that is neither a URL nor a file name.
	 */
	private URL getFilterURL()
	{
		return URLUtil.urlOrFile(DialogUtil.getTextField(filterCombo).getText());
	}

	/**
	 * Moves a URL to the front of the list, removing any equal entry first so it never appears
	 * twice; for example, setting b on [a, b, c] gives [b, a, c]. A null URL only clears the
	 * selection.
	 */
	private void setFilterURL(URL filterURL)
	{
		DefaultComboBoxModel<URL> model = (DefaultComboBoxModel<URL>) filterCombo.getModel();
		if (filterURL != null)
		{
			int i = model.getIndexOf(filterURL);
			if (i >= 0)
				model.removeElementAt(i);

			model.insertElementAt(filterURL, 0);
		}

		model.setSelectedItem(filterURL);
	}

	/**
	 * Replaces the shared history with a snapshot of the combo list, including any reordering done
	 * by setFilterURL.
	 */
	private void saveFilterURLs()
	{
		DefaultComboBoxModel<URL> model = (DefaultComboBoxModel<URL>) filterCombo.getModel();
		int n = model.getSize();

		filterURLs = new URL[n];
		for (int i = 0; i < n; ++i)
			filterURLs[i] = model.getElementAt(i);
	}

	public void initPanel(FilterInfo fromPreferences, URL docURL)
	{
		this.docURL = docURL;

		// A fresh model is built from the history each time, so changes made while the panel is
		// open reach filterURLs only through closePanel.
		filterCombo.setModel(new DefaultComboBoxModel<URL>(filterURLs));

		if (fromPreferences == null || fromPreferences.ditavalURL == null)
		{
			filterToggle.setSelected(false);
			setFilterURL(null);
		}
		else
		{
			filterToggle.setSelected(true);
			setFilterURL(fromPreferences.ditavalURL);
		}
		// Setting the selection from code fires no ActionEvent, so the controls' enabled state is
		// synced here explicitly.
		toggleFilter();

		// Screen is the default; print is chosen only when the earlier info names a media other
		// than SCREEN.
		if (fromPreferences == null || fromPreferences.targetMedia == null ||
		    fromPreferences.targetMedia == Media.SCREEN)
		{
			screenToggle.setSelected(true);
		}
		else
		{
			printToggle.setSelected(true);
		}
	}

	public FilterInfo validatePanel()
	{
		FilterInfo result = null;
		URL url;

		if (!filterToggle.isSelected())
			return null;

		// Blank or unparsable text marks the field as bad and returns null, which keeps the dialog
		// open.
		url = getFilterURL();
		if (url == null)
		{
			DialogUtil.badField(DialogUtil.getTextField(filterCombo));
			return null;
		}
		else
		{
			// The accepted URL is moved to the top of the history, so it is listed first next
			// time.
			setFilterURL(url);
		}

		Media targetMedia;

		// Any media other than screen is treated as print.
		if (screenToggle.isSelected())
			targetMedia = Media.SCREEN;
		else
			targetMedia = Media.PRINT;

		result = new FilterInfo(url, targetMedia, null);

		return result;
	}

	public void closePanel()
	{
		// Called by the dialog on both OK and cancel, so URLs that were browsed for are remembered
		// even when the dialog is cancelled.
		saveFilterURLs();
	}
}
