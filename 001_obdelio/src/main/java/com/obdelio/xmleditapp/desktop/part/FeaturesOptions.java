/*
 * Shows a "features" preferences sheet where editing features are switched on or off, stored as a
 * list of unselected feature names through FeatureList. createPane builds a restart hint and, only
 * in the personal edition, a panel with one checkbox that stands for all FeatureList.RESTRICTED
 * features. It then adds a checkbox and a hint for each FeatureList.UNRESTRICTED name. fillPane
 * turns the unselected list into checkbox states and validatePane turns the states back into that
 * list; both index featureToggles in UNRESTRICTED order, so createPane must run before them.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.xmleditapp.desktop.FeatureList;
import com.obdelio.xmleditapp.edition.Edition;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class FeaturesOptions extends PreferencesSheet
{
    /**
     * Eval features toggle.
     */
    private JCheckBox evalProFeatures;	
    
    /**
     * Editing feature toggles.
     */
    private JCheckBox featureToggles[];

    public FeaturesOptions()
    {
	super("features", Msg.msg("feat.title"));
    }

    @Override
    protected PreferencesSheetPane createPane()
    {
	PreferencesSheetPane pane = new PreferencesSheetPane(new GridBagLayout());

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets.left = 5;
	gbc.insets.right = 5;
		
        String topInfo = Msg.msg("needAppRestart");
        // Removes one pair of enclosing parentheses, so "(Restart needed)" becomes "Restart
        // needed"; text lacking either parenthesis is shown unchanged.
        if (topInfo.startsWith("(") && topInfo.endsWith(")")) {
            topInfo = topInfo.substring(1, topInfo.length()-1);
        }

        HintLabel infoLabel = new HintLabel(topInfo);
        gbc.gridx = 0;
        gbc.gridy = 0;
        
        gbc.insets.top = 5;
        gbc.anchor = GridBagConstraints.CENTER;
        pane.add(infoLabel, DialogUtil.px(gbc));
		
	gbc.anchor = GridBagConstraints.WEST;
		
	if (Edition.IS_PERSONAL_EDITION)
	{		    
	    JPanel evalPane = new JPanel(new GridBagLayout());
	    Color bgColor = new Color(255, 255, 240);
	    evalPane.setBackground(bgColor);
		
            // With a null Border argument, createTitledBorder uses the look-and-feel's default
            // border and no title text.
            evalPane.setBorder(BorderFactory.createTitledBorder((Border) null));

	    gbc.gridy++;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.weightx = 1.0;
        gbc.insets.top = 20;
	    pane.add(evalPane, DialogUtil.px(gbc));
		
	    GridBagConstraints gbcQ = new GridBagConstraints();
            gbcQ.insets.top = 5;
	    gbcQ.insets.left = 5;
	    gbcQ.insets.right = 5;
	    gbcQ.anchor = GridBagConstraints.WEST;
		
	    evalProFeatures = new JCheckBox(Msg.msg("feat.evalProFeatures",
                                                    "ObdeLio XML Editor"));
	    evalProFeatures.setBackground(bgColor);
		
	    gbcQ.gridx = 0;
	    gbcQ.gridy = 0;
	    
	    gbcQ.fill = GridBagConstraints.HORIZONTAL;
	    gbcQ.weightx = 1.0;
            
	    evalPane.add(evalProFeatures, DialogUtil.px(gbcQ));
		
	    HintLabel toolTipQ = new HintLabel(Msg.msg("feat.evalProFeatures.toolTip"));
	    toolTipQ.setBackground(bgColor);
		
	    gbcQ.gridy++;
            gbcQ.insets.top = 0;
	    gbcQ.insets.left = 25;
            gbcQ.insets.bottom = 5;
	    
	    gbcQ.fill = GridBagConstraints.NONE;
	    gbcQ.weightx = 0.0;
	    
	    evalPane.add(toolTipQ, DialogUtil.px(gbcQ));

	    // Resets fill and weight so the feature checkboxes below are not stretched across the
	    // width like the eval panel.
	    gbc.fill = GridBagConstraints.NONE;
	    gbc.weightx = 0.0;
	}

	String[] featureNames = FeatureList.UNRESTRICTED;
	int size = FeatureList.UNRESTRICTED.length;
	
	featureToggles = new JCheckBox[size];
		    
	for (int i = 0; i < size; ++i)
	{
	    // Message keys come from the feature name: the checkbox label from "feat.<name>" and its
	    // hint from "feat.<name>.toolTip".
	    String key = "feat." + featureNames[i];

	    featureToggles[i] = new JCheckBox(Msg.msg(key));
		    
	    gbc.gridy++;
            // Only the first checkbox gets a 20-pixel top gap to set it apart from the block
            // above; each hint row below a checkbox is indented by 25.
            gbc.insets.top = (i == 0) ? 20 : 5;
            gbc.insets.bottom = 0;
            gbc.insets.left = 5;
            
	    pane.add(featureToggles[i], DialogUtil.px(gbc));
		    
	    key = key + ".toolTip";
	    HintLabel toolTip = new HintLabel(Msg.msg(key));

	    gbc.gridy++;
            gbc.insets.top = 0;
	    gbc.insets.bottom = 5;
	    gbc.insets.left = 25;
	    
	    pane.add(toolTip, DialogUtil.px(gbc));
	}
		
	return pane;
    }
    
    @Override
    public void focusPane()
    {
	(evalProFeatures == null ? featureToggles[0] : evalProFeatures)
	    .requestFocus();
    }

    public void fillPane(Preferences prefs)
    {
	String[] tmp = FeatureList.getUnselectedFeatures(prefs);

	if (evalProFeatures != null)
	{
	    // The eval box starts checked and is cleared as soon as any RESTRICTED name is found in
	    // the unselected list; one such name is enough.
	    boolean selected = true;

	    for (String featureName : FeatureList.RESTRICTED)
	    {
		if (StringList.contains(tmp, featureName))
		{
		    selected = false;
		    break;
		}
	    }
	    
	    evalProFeatures.setSelected(selected);
	}

	int size = FeatureList.UNRESTRICTED.length;

	for (int i = 0; i < size; ++i)
	{
	    String featureName = FeatureList.UNRESTRICTED[i];
	    
	    // A feature's box is checked exactly when its name is absent from the unselected list.
	    featureToggles[i].setSelected(! StringList.contains(tmp,
								featureName));
	}
    }

    public boolean validatePane(Preferences prefs)
    {
        // Starts empty; an unchecked eval box puts all RESTRICTED names first, then each unchecked
        // feature is appended, e.g. eval off and toggle 2 off give RESTRICTED followed by
        // UNRESTRICTED[2].
        String[] unselectedFeatures = StringUtil.EMPTY_LIST;

	if (evalProFeatures != null && ! evalProFeatures.isSelected())
        unselectedFeatures = FeatureList.RESTRICTED;
	
	int size = FeatureList.UNRESTRICTED.length;

	for (int i = 0; i < size; ++i)
	{
	    if (! featureToggles[i].isSelected())
	    {
		unselectedFeatures = StringList.append(unselectedFeatures,
                                                       FeatureList.UNRESTRICTED[i]);
	    }
	}

	// Replaces the stored list; the sheet always validates because no checkbox state is invalid.
	FeatureList.setUnselectedFeatures(prefs, unselectedFeatures);

	return true;
    }
}
