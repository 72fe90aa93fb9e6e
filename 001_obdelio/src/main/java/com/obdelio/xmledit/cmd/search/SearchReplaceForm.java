/*
 * Swing panel that collects search-and-replace settings: an editable combo box for the searched
 * text, up/down direction radio buttons, an optional replace check box with its own combo box, and
 * a scrollable column of option check boxes. The options bit mask given to the constructor decides
 * which optional controls are laid out. Every control is created either way, so no getter or
 * setter finds a null field. setInfo copies an Info value into the controls, and getInfo builds a
 * fresh Info from them. Both combo boxes hold a most-recent-first history of up to ten strings.
 */
package com.obdelio.xmledit.cmd.search;

import static com.obdelio.guiutil.DialogUtil.buttonLabel;
import static com.obdelio.guiutil.DialogUtil.px;
import static com.obdelio.guiutil.DialogUtil.pxEmptyBorder;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * A form for specifying search and replace options.
 */
public class SearchReplaceForm extends JPanel implements ItemListener
{
    /**
     * Distinct power-of-two flags, combined with | for the constructor; each one lays out one
     * optional control. The ascending order of these values is relied on by the weighty
     * comparisons in the constructor.
     */
    public static final int OPTION_REPLACE       = 0x01;
    public static final int OPTION_SMART_MODE    = 0x02;
    public static final int OPTION_HIGHLIGHT_ALL = 0x04;
    public static final int OPTION_WRAP_SEARCH   = 0x08;

    /**
     * Mask fixed at construction; setReplacing, isReplacing, setInfo and getInfo test it so that
     * controls which were never laid out are ignored or read as false.
     */
    protected int options;

    protected ButtonGroup directionGroup;
    protected JRadioButton directionUp;
    protected JRadioButton directionDown;

    protected DefaultComboBoxModel<String> searchedModel;
    protected JComboBox<String> searched;

    protected JCheckBox replaceToggle;

    protected DefaultComboBoxModel<String> replacementModel;
    protected JComboBox<String> replacement;

    protected JCheckBox ignoreCase;
    protected JCheckBox wholeWord;
    protected JCheckBox regularExpression;
    protected JCheckBox smartMode;
    protected JCheckBox highlightAll;
    protected JCheckBox wrapSearch;

    /**
     * Snapshot of the form's settings; a null replacement means replacing is off. copy uses
     * Object.clone, which is permitted because Info is Cloneable.
     */
    public static class Info implements Cloneable {
        public String searched;
        public String replacement;
        public boolean backwards;
        public boolean ignoreCase;
        public boolean wholeWord;
        public boolean regularExpression;
        public boolean smartMode;
        public boolean highlightAll;
        public boolean wrapSearch;

        public Info() {
        }

        public Info copy() {
            try {
                return (Info) clone();
            } catch (CloneNotSupportedException cnse) {
            }

            return null; // Should never happen.
        }
    }

    protected static final String[] NO_STRINGS = new String[0];

    /**
     * Enables all four optional controls, a mask of 0x0F.
     */
    public SearchReplaceForm() {
        this(OPTION_REPLACE |
             OPTION_SMART_MODE |
             OPTION_HIGHLIGHT_ALL |
             OPTION_WRAP_SEARCH);
    }

    /**
     * Builds the grid row by row and reuses the constraints object c, so every setting persists
     * into later rows until it is reassigned; that is why fill, weightx and insets are reset
     * before each add.
     */
    public SearchReplaceForm(int options) {
        super(new GridBagLayout());
        this.options = options;

        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 2;
        c.insets.left = 2;
        c.anchor = GridBagConstraints.NORTHWEST;

        // 1st row

        String msg = Msg.msg("SRF.searched");
        JLabel searchedLabel = new JLabel(buttonLabel(msg));
        DialogUtil.setDisplayedMnemonic(searchedLabel, msg);

        c.gridx = 0;
        c.gridy = 0;
        add(searchedLabel, px(c));

        // The glue in column 1 takes all spare width (weightx 1.0), which pushes the two radio
        // buttons to the right edge.
        Component glue = Box.createHorizontalGlue();

        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        add(glue, px(c));

        msg = Msg.msg("SRF.up");
        directionUp = new JRadioButton(buttonLabel(msg));

        // The radio buttons and every option check box share this font, derived from the label's
        // family and style with a size from AWTUtil.pxFontSize(f, -1).
        Font f = searchedLabel.getFont();
        f = new Font(f.getFamily(), f.getStyle(),
                     AWTUtil.pxFontSize(f, -1));
        directionUp.setFont(f);

        DialogUtil.setMnemonic(directionUp, msg);

        c.gridx++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        add(directionUp, px(c));

        msg = Msg.msg("SRF.down");
        directionDown = new JRadioButton(buttonLabel(msg));
        directionDown.setFont(f);
        directionDown.setSelected(true);
        DialogUtil.setMnemonic(directionDown, msg);

        c.gridx++;
        // The right inset of 2 stays set for every later add that uses c.
        c.insets.right = 2;
        add(directionDown, px(c));

        directionGroup = new ButtonGroup();
        directionGroup.add(directionUp);
        directionGroup.add(directionDown);

        // 2nd row

        searchedModel = new DefaultComboBoxModel<String>();
        searched = new JComboBox<String>(searchedModel);
        searched.setEditable(true);
        getSearchedField().setColumns(20);

        c.gridx = 0;
        c.gridy++;
        // Spans all four first-row columns (label, glue, up, down); the width stays 4 for the
        // remaining rows.
        c.gridwidth = 4;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 1;
        add(searched, px(c));

        searchedLabel.setLabelFor(searched);

        // 3rd row

        msg = Msg.msg("SRF.replacement");
        // Created even without OPTION_REPLACE; it is then neither shown nor listened to and stays
        // unselected, so isReplacing and getInfo see it as off.
        replaceToggle = new JCheckBox(buttonLabel(msg));
        DialogUtil.setMnemonic(replaceToggle, msg);

        if ((options & OPTION_REPLACE) != 0) {
            replaceToggle.addItemListener(this);

            c.gridy++;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0.0;
            c.insets.top = 2;
            add(replaceToggle, px(c));
        }

        // Like replaceToggle, this is built regardless of the mask and added only when
        // OPTION_REPLACE is set.
        replacementModel = new DefaultComboBoxModel<String>();
        replacement = new JComboBox<String>(replacementModel);
        replacement.setEditable(true);
        getReplacementField().setColumns(20);

        if ((options & OPTION_REPLACE) != 0) {
            c.gridy++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            c.insets.top = 1;
            add(replacement, px(c));
        }

        // 4th row

        JPanel optionsPanel = new JPanel(new GridBagLayout());
        optionsPanel.setBorder(pxEmptyBorder(2,2,2,2));
        JScrollPane scrollPane = DialogUtil.createScrollPane(optionsPanel);
        scrollPane.setBorder(pxEmptyBorder(0,0,0,0));

        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets.top = 2;
        c.insets.bottom = 2;
        add(scrollPane, px(c));

        GridBagConstraints c2 = new GridBagConstraints();
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.weightx = 1.0;
        c2.anchor = GridBagConstraints.NORTH;

        // 1st row

        msg = Msg.msg("SRF.ignoreCase");
        ignoreCase = new JCheckBox(buttonLabel(msg));
        ignoreCase.setFont(f);
        DialogUtil.setMnemonic(ignoreCase, msg);

        c2.gridx = 0;
        c2.gridy = 0;
        optionsPanel.add(ignoreCase, px(c2));

        // 2nd row

        msg = Msg.msg("SRF.wholeWord");
        wholeWord = new JCheckBox(buttonLabel(msg));
        wholeWord.setFont(f);
        DialogUtil.setMnemonic(wholeWord, msg);

        c2.gridy++;
        c2.insets.top = 1;
        optionsPanel.add(wholeWord, px(c2));

        // 3rd row

        msg = Msg.msg("SRF.regularExpression");
        regularExpression =
            new JCheckBox(buttonLabel(msg));
        regularExpression.setFont(f);
        DialogUtil.setMnemonic(regularExpression, msg);

        c2.gridy++;
        // The last row added to optionsPanel gets weighty 1.0, so spare height collects there and,
        // with anchor NORTH, the rows stay at the top. options <= OPTION_REPLACE is true only when
        // no higher flag is set, which means this row is the last. With options 0x05 (replace,
        // highlight): 5 <= 1 is false here, smart mode is skipped, and highlightAll gets 5 <= 7,
        // so 1.0.
        c2.weighty = (options <= OPTION_REPLACE) ? 1.0 : 0.0;
        optionsPanel.add(regularExpression, px(c2));

        // 4th row

        msg = Msg.msg("SRF.smartMode");
        smartMode = new JCheckBox(buttonLabel(msg));
        smartMode.setFont(f);
        DialogUtil.setMnemonic(smartMode, msg);

        if ((options & OPTION_SMART_MODE) != 0) {
            c2.gridy++;
            // True when neither highlight nor wrap is set; for example 0x03 gives 3 <= 3, so smart
            // mode is the last row.
            c2.weighty = (options <= (OPTION_REPLACE | OPTION_SMART_MODE)) ?
                         1.0 : 0.0;
            optionsPanel.add(smartMode, px(c2));
        }

        // 5th row

        msg = Msg.msg("SRF.highlightAll");
        highlightAll = new JCheckBox(buttonLabel(msg));
        highlightAll.setFont(f);
        DialogUtil.setMnemonic(highlightAll, msg);

        if ((options & OPTION_HIGHLIGHT_ALL) != 0) {
            c2.gridy++;
            c2.weighty = (options <= (OPTION_REPLACE |
                                      OPTION_SMART_MODE |
                                      OPTION_HIGHLIGHT_ALL)) ?
                         1.0 : 0.0;
            optionsPanel.add(highlightAll, px(c2));
        }

        // 6th row

        msg = Msg.msg("SRF.wrapSearch");
        wrapSearch = new JCheckBox(buttonLabel(msg));
        wrapSearch.setFont(f);
        DialogUtil.setMnemonic(wrapSearch, msg);

        if ((options & OPTION_WRAP_SEARCH) != 0) {
            c2.gridy++;
            // Wrap is always the last possible row, so it always takes the weight when present.
            c2.weighty = 1.0;
            optionsPanel.add(wrapSearch, px(c2));
        }
    }

    /**
     * Only replaceToggle has this listener, registered when OPTION_REPLACE is set, so every item
     * event means the toggle changed.
     */
    public void itemStateChanged(ItemEvent ev)
    {
        toggleReplace();
    }

    /**
     * Keeps the replacement box in step with the toggle. When the toggle is off the text is
     * cleared before the box is disabled, so no stale replacement stays behind a disabled field.
     */
    protected void toggleReplace()
    {
        getReplacementField();
        if (replaceToggle.isSelected()) {
            replacement.setEnabled(true);
        } else {
            replacement.setSelectedItem("");
            replacement.setEnabled(false);
        }
    }

    /**
     * The listener and action-command methods below work on this editor text field rather than on
     * the combo box.
     */
    public JTextField getSearchedField()
    {
        return DialogUtil.getTextField(searched);
    }

    public JTextField getReplacementField()
    {
        return DialogUtil.getTextField(replacement);
    }

    /**
     * A JTextField fires an action when Enter is pressed. Both fields get the same listener and
     * the same command from setActionCommand, so the command alone does not tell which field
     * fired.
     */
    public void addActionListener(ActionListener listener)
    {
        getSearchedField().addActionListener(listener);
        getReplacementField().addActionListener(listener);
    }

    public void removeActionListener(ActionListener listener)
    {
        getSearchedField().removeActionListener(listener);
        getReplacementField().removeActionListener(listener);
    }

    public void setActionCommand(String actionCommand)
    {
        getSearchedField().setActionCommand(actionCommand);
        getReplacementField().setActionCommand(actionCommand);
    }

    /**
     * The ButtonGroup deselects the other direction button, so one call is enough.
     */
    public void setBackwards(boolean backwards)
    {
        if (backwards) {
            directionUp.setSelected(true);
        } else {
            directionDown.setSelected(true);
        }
    }

    public boolean isBackwards()
    {
        return directionUp.isSelected();
    }

    /**
     * Ignored without OPTION_REPLACE, so isReplacing stays false in that case.
     */
    public void setReplacing(boolean replacing)
    {
        if ((options & OPTION_REPLACE) != 0) {
            replaceToggle.setSelected(replacing);
            toggleReplace(); // updates replacement.setEnabled().
        }
    }

    public boolean isReplacing()
    {
        return (options & OPTION_REPLACE) == 0 ?
               false : replaceToggle.isSelected();
    }

    public void setIgnoreCase(boolean ignoreCase)
    {
        this.ignoreCase.setSelected(ignoreCase);
    }

    public boolean isIgnoreCase()
    {
        return ignoreCase.isSelected();
    }

    public void setHighlightAll(boolean highlightAll)
    {
        this.highlightAll.setSelected(highlightAll);
    }

    public boolean isHighlightAll()
    {
        return highlightAll.isSelected();
    }

    public void setWrapSearch(boolean wrapSearch)
    {
        this.wrapSearch.setSelected(wrapSearch);
    }

    public boolean isWrapSearch()
    {
        return wrapSearch.isSelected();
    }

    /**
     * null is shown as an empty field.
     */
    public void setSearchedText(String searchedText)
    {
        searched.setSelectedItem((searchedText == null) ? "" : searchedText);
    }

    /**
     * Besides returning the typed text, this commits it as the combo's selected item, so reading
     * the value also changes the combo's state.
     */
    public String getSearchedText()
    {
        String text = getSearchedField().getText();
        searched.setSelectedItem(text);
        return text;
    }

    /**
     * Every control, hidden or not, is overwritten. The replacement is taken only when
     * OPTION_REPLACE is set; for example, Info with replacement "x" and no OPTION_REPLACE leaves
     * the toggle off and the box empty.
     */
    public void setInfo(Info searchInfo)
    {
        directionUp.setSelected(searchInfo.backwards);
        directionDown.setSelected(! searchInfo.backwards);

        setSearchedText(searchInfo.searched);

        String replacementText = ((options & OPTION_REPLACE) != 0) ?
                                 searchInfo.replacement : null;
        if (replacementText == null) {
            replaceToggle.setSelected(false);
            replacement.setSelectedItem("");
        } else {
            replaceToggle.setSelected(true);
            replacement.setSelectedItem(replacementText);
        }
        // Runs after the toggle is set so the enabled state follows the new selection rather than
        // the old one.
        toggleReplace(); // Updates replacement's appearance.

        ignoreCase.setSelected(searchInfo.ignoreCase);
        wholeWord.setSelected(searchInfo.wholeWord);
        regularExpression.setSelected(searchInfo.regularExpression);
        // Unlike highlightAll and wrapSearch, smart mode is copied whatever the mask, and getInfo
        // reads it back the same way.
        smartMode.setSelected(searchInfo.smartMode);
        highlightAll.setSelected((options & OPTION_HIGHLIGHT_ALL) != 0 ?
                                 searchInfo.highlightAll : false);
        wrapSearch.setSelected((options & OPTION_WRAP_SEARCH) != 0 ?
                               searchInfo.wrapSearch : false);
    }

    /**
     * Always returns a new Info. Hidden highlight and wrap options read as false.
     */
    public Info getInfo()
    {
        Info searchInfo = new Info();

        searchInfo.backwards = directionUp.isSelected();
        searchInfo.searched = getSearchedText();

        // The typed replacement is committed as the selected item before the toggle check, so the
        // combo updates even when the returned replacement becomes null.
        searchInfo.replacement = getReplacementField().getText();
        replacement.setSelectedItem(searchInfo.replacement);
        if (! replaceToggle.isSelected()) {
            searchInfo.replacement = null;
        }

        searchInfo.ignoreCase = ignoreCase.isSelected();
        searchInfo.wholeWord = wholeWord.isSelected();
        searchInfo.regularExpression = regularExpression.isSelected();
        searchInfo.smartMode = smartMode.isSelected();
        searchInfo.highlightAll = (options & OPTION_HIGHLIGHT_ALL) != 0 ?
                                  highlightAll.isSelected() : false;
        searchInfo.wrapSearch = (options & OPTION_WRAP_SEARCH) != 0 ?
                                wrapSearch.isSelected() : false;

        return searchInfo;
    }

    /**
     * Null and empty strings are ignored. An existing copy is removed first, so a repeated string
     * moves to the front. Example: with ten entries and a new s, index 9 is dropped and s is
     * inserted at 0, leaving ten. With s already present, removing it leaves nine, nothing is
     * dropped, and the count returns to ten. Only a count of exactly ten triggers the drop.
     */
    public void addToSearchHistory(String s)
    {
        if (s == null || s.length() == 0) {
            return;
        }

        // Removing or inserting elements can change the model's selection, so the previous
        // selection is saved here and restored at the end.
        Object selected = searchedModel.getSelectedItem();
        searchedModel.removeElement(s);
        int count = searchedModel.getSize();
        if (count == 10) {
            searchedModel.removeElementAt(count - 1);
        }

        searchedModel.insertElementAt(s, 0);
        searchedModel.setSelectedItem(selected);
    }

    /**
     * past must not be null. Its order is kept, index 0 first. No ten-entry cap is applied here.
     * The previously selected item is restored even if it is not among the new elements.
     */
    public void setSearchHistory(String[] past)
    {
        Object selected = searchedModel.getSelectedItem();
        searchedModel.removeAllElements();
        for (int i = 0; i < past.length; ++i) {
            searchedModel.addElement(past[i]);
        }
        searchedModel.setSelectedItem(selected);
    }

    /**
     * Returns the most-recent-first order that addToSearchHistory maintains, ready to pass back to
     * setSearchHistory.
     */
    public String[] getSearchHistory()
    {
        int count = searchedModel.getSize();
        String[] past = new String[count];
        for (int i = 0; i < count; ++i) {
            past[i] = searchedModel.getElementAt(i);
        }
        return past;
    }

    /**
     * Same move-to-front and ten-entry rule as addToSearchHistory, applied to the replacement
     * list.
     */
    public void addToReplaceHistory(String s)
    {
        if (s == null || s.length() == 0) {
            return;
        }

        Object selected = replacementModel.getSelectedItem();
        replacementModel.removeElement(s);
        int count = replacementModel.getSize();
        if (count == 10) {
            replacementModel.removeElementAt(count - 1);
        }

        replacementModel.insertElementAt(s, 0);
        replacementModel.setSelectedItem(selected);
    }

    /**
     * Same as setSearchHistory, for the replacement list; past must not be null.
     */
    public void setReplaceHistory(String[] past)
    {
        Object selected = replacementModel.getSelectedItem();
        replacementModel.removeAllElements();
        for (int i = 0; i < past.length; ++i) {
            replacementModel.addElement(past[i]);
        }
        replacementModel.setSelectedItem(selected);
    }

    public String[] getReplaceHistory()
    {
        int count = replacementModel.getSize();
        String[] past = new String[count];
        for (int i = 0; i < count; ++i) {
            past[i] = replacementModel.getElementAt(i);
        }
        return past;
    }

    /**
     * Returns at once when the state is unchanged. Controls that were not laid out are toggled as
     * well.
     */
    public void setEnabled(boolean enabled)
    {
        if (enabled != isEnabled()) {
            super.setEnabled(enabled);

            directionUp.setEnabled(enabled);
            directionDown.setEnabled(enabled);

            searched.setEnabled(enabled);
            replaceToggle.setEnabled(enabled);
            // The replacement box is enabled only while the toggle is selected, matching
            // toggleReplace.
            replacement.setEnabled(enabled && replaceToggle.isSelected());

            ignoreCase.setEnabled(enabled);
            wholeWord.setEnabled(enabled);
            regularExpression.setEnabled(enabled);
            smartMode.setEnabled(enabled);
            highlightAll.setEnabled(enabled);
            wrapSearch.setEnabled(enabled);
        }
    }
}
