/*
 * Shows the "general" preferences sheet: the single-instance service and its port, reopening
 * documents at start, display scaling, locale and look and feel. createPane lays out the widgets,
 * with help from createScalingPane and initLAFItems; fillPane copies stored preferences into them;
 * validatePane checks the port and writes every value back. applyPreferences restarts the
 * single-instance service through the App handed over by initApp. The locale and look-and-feel
 * combos both keep a default "-" entry at index 0 that fillPane falls back to. The look-and-feel
 * item array is static, so it is built once and shared by all instances.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPreferencesSheet;
import com.obdelio.xmleditapp.desktop.SingleInstanceSupport;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class GeneralOptions extends AppPreferencesSheet
{
    /**
     * Enable the single instance feature.
     */
    private JCheckBox singleInstance;
    
    /**
     * Port for the single instance service.
     */
    private JTextField singleInstancePort;

    /**
     * Automatically reopen documents when application (re)starts.
     */
    private JCheckBox autoReopenDocuments;

    /**
     * True when system scaling is forced.
     */
    private boolean forceSystemScaling;

    /**
     * scalingToggles makes the two radio buttons exclusive; the slider holds a custom percentage
     * from 100 to 400 and toggleScaling enables it only while custom is chosen and scaling is not
     * forced.
     */
    private JRadioButton systemScalingToggle;
    private JRadioButton customScalingToggle;
    private ButtonGroup scalingToggles;
    private JSlider customScalingValue;

    /**
     * Locales.
     */
    private LabeledValue[] localeItems;
    /**
     * Index 0 is the default "-" entry; the remaining locale items are sorted by label.
     */
    private JComboBox<LabeledValue> locale;

    /**
     * Look-and-feels.
     */
    private static LabeledValue[] lafItems;
    /**
     * Built over the shared static lafItems array.
     */
    private JComboBox<LabeledValue> laf;

    /**
     * Parent Application.
     */
    private App app;

    public GeneralOptions()
    {
        super("general", Msg.msg("gen.title"));
    }

    @Override
    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane = new PreferencesSheetPane(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.anchor = GridBagConstraints.WEST;

        JPanel iPane = new JPanel(DialogUtil.pxFlowLayout(FlowLayout.LEFT, 5, 5));
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        // Row 0 is left empty; the single-instance row goes into row 1.
        gbc.gridy++;
        pane.add(iPane, DialogUtil.px(gbc));

        autoReopenDocuments = new JCheckBox(Msg.msg("gen.autoReopenDocuments"));
        
        gbc.gridy++;
        // These insets stay in gbc, so the top 20 and side 5 also apply to uiPane added below.
        gbc.insets.top = 20;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        pane.add(autoReopenDocuments, DialogUtil.px(gbc));

        JPanel uiPane = new JPanel(new GridBagLayout());

        Border border = BorderFactory.createTitledBorder(Msg.msg("gen.userInterface"));
        uiPane.setBorder(border);

        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets.bottom = 5;
        pane.add(uiPane, DialogUtil.px(gbc));

        singleInstance = new JCheckBox(Msg.msg("gen.useSingleInstance",
                                               "ObdeLio XML Editor"));
        iPane.add(singleInstance);

        iPane.add(new JLabel(Msg.msg("gen.singleInstancePort")));

        singleInstancePort = new JTextField(6);
        iPane.add(singleInstancePort);

        GridBagConstraints gbcUI = new GridBagConstraints();

        gbcUI.insets.top = 5;
        gbcUI.insets.left = 5;
        gbcUI.anchor = GridBagConstraints.WEST;

        // Used as the label of the default entry in both combos.
        String defaultValue = Msg.msg("gen.defaultValue");

        JPanel scalingPane = createScalingPane();

        gbcUI.gridx = 0;
        gbcUI.gridy = 0;
	
        gbcUI.fill = GridBagConstraints.HORIZONTAL;
        gbcUI.weightx = 1.0;

        // The scaling pane spans both columns; each row below puts a label in column 0 and its
        // combo in column 1.
        gbcUI.gridwidth = 2;
        gbcUI.insets.right = 5;
	
        uiPane.add(scalingPane, DialogUtil.px(gbcUI));

        JLabel sLabel = new JLabel(Msg.msg("gen.locale"));

        gbcUI.gridx = 0;
        gbcUI.gridy++;
	
        gbcUI.gridwidth = 1;
        gbcUI.fill = GridBagConstraints.NONE;
        gbcUI.weightx = 0.0;

        gbcUI.insets.top = 20;
        gbcUI.insets.right = 0;
	
        uiPane.add(sLabel, DialogUtil.px(gbcUI));

        Locale[] allLocales = Locale.getAvailableLocales();

        // Sized for every locale plus the default entry; locales with an empty display name are
        // skipped, so the array is trimmed afterwards.
        localeItems = new LabeledValue[allLocales.length + 1];
        localeItems[0] = new LabeledValue(defaultValue, "-");

        int nlocales = 1;

        for (Locale l : allLocales) {
            String name = l.getDisplayName(l);

            if (name != null && name.length() > 0) {
                // A locale printed as "fr_FR" is labelled "fr-FR • " followed by its display name
                // in its own language, shortened to 40 characters.
                StringBuilder label = new StringBuilder(l.toString().replace('_', '-'));
                label.append(" \u2022 "); // bullet
                label.append(StringUtil.shortenText(name, 40));

                // The value keeps the underscore form, such as "fr_FR", which is what fillPane
                // matches against the "locale" preference.
                localeItems[nlocales++] = new LabeledValue(label.toString(),
                                                           l.toString());
            }
        }

        if (nlocales != localeItems.length) {
            localeItems = ArrayUtil.trimToSize(localeItems, nlocales);
        }

        // Sorting starts at index 1 so the default entry stays first.
        Arrays.sort(localeItems, 1, localeItems.length,
                    LabeledValue.compareByLabel);

        locale = new JComboBox<LabeledValue>(localeItems);
        
        gbcUI.gridx++;
       gbcUI.insets.right = 5;
        uiPane.add(locale, DialogUtil.px(gbcUI));

        JLabel lafLabel = new JLabel(Msg.msg("gen.laf"));

        gbcUI.gridx = 0;
        gbcUI.gridy++;
        gbcUI.insets.right = 0;
	
        uiPane.add(lafLabel, DialogUtil.px(gbcUI));

        // The static array is built only on the first call, so the default label comes from
        // whichever pane is created first.
        if (lafItems == null) {
            initLAFItems(defaultValue);
        }

        laf = new JComboBox<LabeledValue>(lafItems);
        
        gbcUI.gridx++;
        gbcUI.insets.right = 5;
        uiPane.add(laf, DialogUtil.px(gbcUI));

        HintLabel info = new HintLabel(Msg.msg("needAppRestart"));
        
        gbcUI.gridx = 0;
        gbcUI.gridy++;
        
        gbcUI.gridwidth = 2;
        gbcUI.insets.bottom = 5;
        uiPane.add(info, DialogUtil.px(gbcUI));

        return pane;
    }
    
    private static void initLAFItems(String defaultValue)
    {
        ArrayList<LabeledValue> laf = new ArrayList<LabeledValue>();

        laf.add(new LabeledValue(defaultValue, "-"));
            
        UIManager.LookAndFeelInfo[] installed = UIManager.getInstalledLookAndFeels();

        for (UIManager.LookAndFeelInfo i : installed)
            laf.add(new LabeledValue(i.getName(), i.getClassName()));

        // Each system property "XXE_LAF.<label>" adds an entry whose label is the text after the
        // 8-character prefix and whose value is the property, e.g. "XXE_LAF.My LAF" set to
        // "pkg.MyLaf" yields label "My LAF"; a label or value left empty after trimming is
        // dropped.
        for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            if (key.startsWith("XXE_LAF.")) {
                key = key.substring(8).trim();
                value = value.trim();

                if (key.length() > 0 && value.length() > 0) {
                    laf.add(new LabeledValue(key, value));
                }
            }
        }

        // Appended last, with the value "system".
        laf.add(new LabeledValue(Msg.msg("gen.systemLAF"), "system"));
        
        lafItems = new LabeledValue[laf.size()];
        laf.toArray(lafItems);

        // Sorts only the items between the first and the last, so the default entry stays first
        // and "system" stays last.
        Arrays.sort(lafItems, 1, lafItems.length-1,
		    LabeledValue.compareByLabel);
    }

    private JPanel createScalingPane()
    {
	JPanel pane = new JPanel(new GridBagLayout());
	
	Border border = BorderFactory.createTitledBorder(Msg.msg("gen.displayScaling"));
	    
	pane.setBorder(border);

	// One listener serves both radio buttons, so clicking either re-runs the enabling rules in
	// toggleScaling.
	ActionListener listener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    toggleScaling();
		}
	    };
	    
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets.top = 5;
	gbc.insets.left = 5;
	gbc.insets.right = 5;
	gbc.anchor = GridBagConstraints.WEST;
	    
	systemScalingToggle = new JRadioButton(Msg.msg("gen.systemScaling"));
	systemScalingToggle.addActionListener(listener);
	    
	gbc.gridx = 0;
	gbc.gridy = 0;
	pane.add(systemScalingToggle, DialogUtil.px(gbc));
	    
	customScalingToggle = new JRadioButton(Msg.msg("gen.customScaling"));
	customScalingToggle.addActionListener(listener);
		
	gbc.gridy++;
	pane.add(customScalingToggle, DialogUtil.px(gbc));
	    
	customScalingValue = new JSlider(JSlider.HORIZONTAL, 100, 400, 100);
	customScalingValue.setMajorTickSpacing(100);
	customScalingValue.setMinorTickSpacing(25);
	customScalingValue.setPaintTrack(true);
	    
	// Standard labels every 100 give 100, 200, 300 and 400; each JLabel then gets a "%" suffix,
	// e.g. "100%".
	Hashtable<?, ?> labelTable = customScalingValue.createStandardLabels(100);

	for (Object o : labelTable.values())
	{
	    if (o instanceof JLabel)
	    {
		JLabel label = (JLabel) o;

		label.setText(label.getText() + "%");
	    }
	}
		
	customScalingValue.setLabelTable(labelTable);
	customScalingValue.setPaintLabels(true);
	customScalingValue.setPaintTicks(true);
	// Without snapping, any integer between the ticks can be chosen.
	customScalingValue.setSnapToTicks(false);
		
	gbc.gridy++;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1.0;
	gbc.insets.left = 25;
        gbc.insets.bottom = 5;
	pane.add(customScalingValue, DialogUtil.px(gbc));
		
	// Neither button is selected here; fillPane selects one.
	scalingToggles = new ButtonGroup();
	scalingToggles.add(systemScalingToggle);
	scalingToggles.add(customScalingToggle);
		
	return pane;
    }
    
    private void toggleScaling()
    {
	// When forced, all three scaling controls are disabled whatever is selected; otherwise only
	// the slider follows the custom toggle.
	if (forceSystemScaling)
	{
	    systemScalingToggle.setEnabled(false);
	    customScalingToggle.setEnabled(false);
	    customScalingValue.setEnabled(false);
	}
	else
	{
	    customScalingValue.setEnabled(customScalingToggle.isSelected());
	}
    }

    @Override
    public void focusPane()
    {
        singleInstance.requestFocus();
    }

    @Override
    public void fillPane(Preferences prefs)
    {
        boolean b = prefs.getBoolean("singleInstance", false);
        singleInstance.setSelected(b);

        int v = prefs.getInt("singleInstancePort",
                             SingleInstanceSupport.SINGLE_INSTANCE_DEFAULT_PORT);
        singleInstancePort.setText(Integer.toString(v));
        
        b = prefs.getBoolean("autoReopenDocuments", false);
        autoReopenDocuments.setSelected(b);
	    
	// The stored value is -1 when system scaling was saved (see validatePane) and passes through
	// AWTUtil.checkDisplayScaling; a result equal to the system scaling selects the system toggle.
	v = AWTUtil.checkDisplayScaling(prefs.getInt("displayScaling", 100, 400, -1));
	
	if (v == AWTUtil.getSystemDisplayScaling())
	{
	    systemScalingToggle.setSelected(true);
		
	    // The slider shows the absolute value, so a result of -150 displays 150.
	    customScalingValue.setValue(v < 0 ? -v : v);
	}
	else
	{
	    customScalingToggle.setSelected(true);

	    customScalingValue.setValue(v);
	}
	    
	// A result of zero or below forces system scaling, and toggleScaling then disables every
	// scaling control.
	forceSystemScaling = v <= 0;
	    
	// Must come after the toggle is selected and forceSystemScaling is set, since toggleScaling
	// reads both.
	toggleScaling();

        String s = prefs.getString("locale", "-");
        // A missing or unlisted locale falls back to index 0, the default entry.
        int index = LabeledValue.indexOfValue(localeItems, s);
        if (index < 0) {
            index = 0;
        }
        locale.setSelectedIndex(index);

        s = prefs.getString("lookAndFeelClassName", "-").trim();

        if (s.endsWith("]")) {
            // Strip a trailing "[...]" suffix.
            int index1 = s.indexOf('[');

            // A bracket at position 0 leaves the string whole.
            if (index1 > 0) {
                s = s.substring(0, index1);
            }
        }

        index = -1;

        // Prefix match: the first item whose value begins with the stored name wins, and the
        // stored "-" matches the default entry at index 0.
        for (int i = 0; i < lafItems.length; ++i) {
            if (((String) lafItems[i].value).startsWith(s)) {
                index = i;
                break;
            }
        }

        if (index < 0) {
            index = 0;
        }

        laf.setSelectedIndex(index);
    }

    @Override
    public boolean validatePane(Preferences prefs)
    {
	// A negative result from checkIntField for the range 1000 to 65535 rejects the sheet before
	// any preference is written.
	int i = checkIntField(singleInstancePort, 1000, 65535, -1);

        if (i < 0) {
            return false;
        }

        prefs.putInt("singleInstancePort", i);
        prefs.putBoolean("singleInstance", singleInstance.isSelected());
        prefs.putBoolean("autoReopenDocuments", autoReopenDocuments.isSelected());
        
	// System scaling is saved as -1, which fillPane reads back through checkDisplayScaling.
	if (systemScalingToggle.isSelected())
	    prefs.putInt("displayScaling", -1);
	else
	    prefs.putInt("displayScaling", customScalingValue.getValue());

        // Saves the item's value, not its label; the default entry saves "-".
        LabeledValue r = (LabeledValue) locale.getSelectedItem();
        prefs.putString("locale", (String) r.value);

        r = (LabeledValue) laf.getSelectedItem();
        prefs.putString("lookAndFeelClassName", (String) r.value);

        return true;
    }

    /**
     * Ignores prefs and reads app, so initApp must have run first.
     */
    @Override
    public void applyPreferences(Preferences prefs)
    {
        // Start, stop or restart the single-instance service.
        app.getSingleInstanceSupport().setupService(app);
    }

    /**
     * Keeps the application for applyPreferences.
     */
    @Override
    public void initApp(App app)
    {
        this.app = app;
    }
    
    public App getApp()
    {
	return app;
    }
}
