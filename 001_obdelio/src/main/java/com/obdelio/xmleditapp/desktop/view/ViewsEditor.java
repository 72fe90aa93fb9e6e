/*
 * Dialog for choosing what each of five panes (center, top, right, bottom, left) shows: nothing, a
 * tree view, a compact tree view or one of the given style sheets. edit fills one combo per pane
 * from the current ViewSettings, shows the dialog and returns whatever ok or cancel left in result
 * once setVisible returns. Each selection runs paneEdited, which tints the pane and records in
 * addOrder when a side pane was turned on. ok turns the selections into a new ViewSettings and
 * keeps sizes and text options from the current one where the choice is compatible.
 */
package com.obdelio.xmleditapp.desktop.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.Preferences;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.styled.FontSpec;
import com.obdelio.xmledit.view.TreeViewSettings;
import com.obdelio.xmleditapp.config.ViewSettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class ViewsEditor extends DialogBase 
{
    /**
     * Marker values for the two tree view entries; ok tells them apart from real style sheets by
     * identity.
     */
    private static final StyleSheetInfo NO_STYLE_SHEET = new StyleSheetInfo();
    private static final StyleSheetInfo NO_STYLE_SHEET_COMPACT = new StyleSheetInfo();

    /**
     * Indexed 0 to 4 as center, top, right, bottom, left, the same order as ViewSettings.panes and
     * paneNames.
     */
    private JPanel[] panes;
    private JComboBox<LabeledValue>[] combos;
    // Order in which a view is added to ViewsPanel. The ViewsPanel view which
    // is added first has the smallest value.
    private int[] addOrder;

    // Current view settings.
    private ViewSettings curViewSettings;
    // 1 + largest value stored in ViewSettings.Pane.order.
    private int nextAddOrder;
    private Preferences preferences;

    // ViewSettings to return.
    private ViewSettings result;

    public ViewsEditor(Component owner, String title)
    {
        super(owner, title, 31);
    }

    protected Component createForm()
    {
        JPanel form = new JPanel(new GridBagLayout());

        // Five panes placed as a cross in a 3x3 grid; the corner cells stay empty.
        panes = new JPanel[5];
        combos = new JComboBox[panes.length];
        addOrder = new int[panes.length];

        String[] paneNames = new String[] { 
            "centerPane", "topPane", "rightPane", "bottomPane", "leftPane" };

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets.top = 2;
        gbc.insets.bottom = 2;
        gbc.insets.left = 2;
        gbc.insets.right = 2;

        Font font = AWTUtil.pxDeriveFont(form.getFont(), Font.PLAIN, -1);
        // Read once here, so every combo gets the form's background as it was when the form was
        // built.
        Color color = form.getBackground(); // Initially.

        for (int i = 0; i < panes.length; ++i)
        {
            JPanel pane = new JPanel();
            panes[i] = pane;
            pane.setOpaque(true);

            String name = paneNames[i];

            pane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(Msg.msg("VE." + name)), 
                DialogUtil.pxEmptyBorder(2, 2, 2, 2)));

            JComboBox combo = new JComboBox();
            combos[i] = combo;
            combo.setEditable(false);
            combo.setFont(font);
            combo.setBackground(color);
            combo.addActionListener(this);
            // The command string is the pane name, which is also the name of the matching handler
            // method below.
            combo.setActionCommand(name);

            pane.add(combo);

            // The grid cell follows the index, for example center at (1,1), top at (1,0) and left
            // at (0,1).
            switch (i)
            {
                case 0:
                    gbc.gridx = 1; gbc.gridy = 1;
                    break;
                case 1:
                    gbc.gridx = 1; gbc.gridy = 0;
                    break;
                case 2:
                    gbc.gridx = 2; gbc.gridy = 1;
                    break;
                case 3:
                    gbc.gridx = 1; gbc.gridy = 2;
                    break;
                case 4:
                    gbc.gridx = 0; gbc.gridy = 1;
                    break;
            }

            form.add(pane, DialogUtil.px(gbc));
        }

        return form;
    }

//////////////////////////////////////////////////////////////////////////
// Event handling
//////////////////////////////////////////////////////////////////////////

    public void centerPane()
    {
        paneEdited(0);
    }

    public void topPane()
    {
        paneEdited(1);
    }

    public void rightPane()
    {
        paneEdited(2);
    }

    public void bottomPane()
    {
        paneEdited(3);
    }

    public void leftPane()
    {
        paneEdited(4);
    }

    // Called after a combo entry is selected in a pane.
    private void paneEdited(int index)
    {
        JPanel pane = panes[index];
        Color parentColor = pane.getParent().getBackground();

        Color color;

        LabeledValue value = (LabeledValue) combos[index].getSelectedItem();
        if (value != null && value.value != null)
        {
            if (addOrder[index] < 0)
            {
                assert(index != 0);
                // A pane turned on for the first time goes after all others, for example orders 1
                // and 3 in use give 4, and the next pane gets 5.
                addOrder[index] = nextAddOrder++;
            }

            color = AWTUtil.editHSB(parentColor, -1, 
                0, 0.2f, false);
        }
        else
        {
            assert(index != 0);
            addOrder[index] = -1;

            color = parentColor;
        }

        // Skips setBackground when the color is unchanged.
        if (! ObjectUtil.equals(color, pane.getBackground()))
            pane.setBackground(color);
    }

//////////////////////////////////////////////////////////////////////////
// 
//////////////////////////////////////////////////////////////////////////

    // Return null if user cancels the dialog.
    public ViewSettings edit(ViewSettings viewSettings, 
        StyleSheetInfo[] styleSheetInfos, Preferences preferences)
    {
        this.curViewSettings = viewSettings;
        this.preferences = preferences;

        // Computes nextAddOrder as 1 plus the largest order among enabled panes, with 1 as the
        // floor; orders 2 and 5 give 6.
        nextAddOrder = 1;
        for (int i = 0; i < panes.length; ++i)
        {
            ViewSettings.Pane pane = viewSettings.panes[i];

            if (pane.styleSheetName != null)
            {
                addOrder[i] = pane.order;
                if (pane.order >= nextAddOrder)
                    nextAddOrder = pane.order + 1;
            }

            // populateCombo picks the entry, and paneEdited then sets the tint and addOrder for
            // that pick.
            populateCombo(i, pane, styleSheetInfos);
            paneEdited(i);
        }

        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);

        combos[1].requestFocus();
        // Cleared before showing, so a result from an earlier call is returned only if ok runs
        // again.
        result = null;
        setVisible(true);
        return result;
    }

    /**
     * Builds the combo model: side panes start with "-" (null value), then tree view, compact tree
     * view and one entry per style sheet in the given order. n is the index of the tree view
     * entry: 0 for the center, 1 otherwise.
     */
    private void populateCombo(int index, ViewSettings.Pane pane, 
        StyleSheetInfo[] styleSheetInfos)
    {
        JComboBox combo = combos[index];
        DefaultComboBoxModel model = new DefaultComboBoxModel();

        int n;

        if (index == 0)
        {
            n = 0;
        }
        else
        {
            model.addElement(new LabeledValue("-", null));
            n = 1;
        }

        model.addElement(new LabeledValue(Msg.msg("VE.noStyleSheet"), 
            NO_STYLE_SHEET));
        model.addElement(new LabeledValue(Msg.msg("VE.noStyleSheetCompact"), 
            NO_STYLE_SHEET_COMPACT));

        if (styleSheetInfos != null)
        {
            for (int i = 0; i < styleSheetInfos.length; ++i)
            {
                StyleSheetInfo info = styleSheetInfos[i];
                model.addElement(new LabeledValue(info.getTitle(), info));
            }
        }

        combo.setModel(model);

        int selected = -1;

        // For the center n-1 is -1, which later falls back to 0, the tree view.
        if (pane.styleSheetName == null)
        {
            // Only for alternate views.
            selected = n-1;
        }
        else if ("-".equals(pane.styleSheetName))
        {
            // A treeViewDetails of 0 is how ok stores the compact tree view, so it maps back to
            // entry n+1.
            if (pane.treeViewDetails == 0)
                selected = n+1;
            else
                selected = n;
        }
        else
        {
            if (styleSheetInfos != null)
            {
                for (int i = 0; i < styleSheetInfos.length; ++i)
                {
                    // Matches by exact title; the first match wins. A side pane naming the third
                    // sheet (i = 2) selects 1+2+2 = 5.
                    if (styleSheetInfos[i].getTitle().equals(
                        pane.styleSheetName))
                    {
                        selected = n+2+i;
                        break;
                    }
                }
            }
        }

        // An unknown sheet name selects "-" on side panes and the tree view on the center.
        if (selected < 0)
            selected = 0;

        combo.setSelectedIndex(selected);
    }

//////////////////////////////////////////////////////////////////////////
// 
//////////////////////////////////////////////////////////////////////////

    // Build the resulting view settings from the current selection.
    public void ok()
    {
        result = new ViewSettings();

        // Consistent means each pane is enabled now only if it was enabled before; sizes are
        // carried over only then.
        boolean consistent = true;
        for (int i = 0; i < panes.length; ++i)
        {
            ViewSettings.Pane pane = curViewSettings.panes[i];

            LabeledValue value = (LabeledValue) combos[i].getSelectedItem();
            if ((pane.styleSheetName == null && value.value != null) || 
                (pane.styleSheetName != null && value.value == null))
            {
                consistent = false;
                break;
            }
        }

        for (int i = 0; i < panes.length; ++i)
        {
            LabeledValue value = (LabeledValue) combos[i].getSelectedItem();
            // Panes set to "-" stay as created by new ViewSettings().
            if (value.value == null)
                continue; // for

            ViewSettings.Pane pane = result.panes[i];
            pane.order = addOrder[i];

            if (value.value == NO_STYLE_SHEET || 
                value.value == NO_STYLE_SHEET_COMPACT)
            {
                pane.styleSheetName = "-";
                pane.styleSheetInfo = null;
                pane.textSize = TreeViewSettings.getPreferredFontSize(
                    preferences);
                // Compact is stored as treeViewDetails 0, which populateCombo reads back.
                if (value.value == NO_STYLE_SHEET_COMPACT)
                    pane.treeViewDetails = 0;
            }
            else
            {
                // The label is the sheet title, which is what populateCombo matches against.
                pane.styleSheetName = value.label;
                pane.styleSheetInfo = (StyleSheetInfo) value.value;
                pane.textSize = FontSpec.getPreferredFontSize(preferences);
            }

            pane.initDefaults(i == 0);

            ViewSettings.Pane curPane = curViewSettings.panes[i];

            // A null styleSheetInfo marks a tree view here. Text size survives a tree-to-tree or
            // sheet-to-sheet change, image and tag display only sheet-to-sheet; a switch between
            // kinds keeps the new defaults.
            if (curPane.styleSheetName != null)
            {
                if (consistent)
                {
                    pane.size = curPane.size;
                }

                if (curPane.styleSheetInfo == null && 
                    pane.styleSheetInfo == null)
                {
                    pane.textSize = curPane.textSize;
                }
                else if (curPane.styleSheetInfo != null && 
                    pane.styleSheetInfo != null)
                {
                    pane.textSize = curPane.textSize;
                    pane.displayImages = curPane.displayImages;
                    pane.showTags = curPane.showTags;
                }
            }
        }

        // Hiding the dialog lets edit return the result built above.
        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }
}
