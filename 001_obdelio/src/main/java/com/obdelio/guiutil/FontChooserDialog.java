/*
 * Shows a family list, a size spinner and a sample label in one dialog, and keeps the sample in
 * the font currently picked. chooseFont preselects the given font's family and its clamped size,
 * clears result, and shows the dialog. ok stores the picked font and closes only when a family is
 * selected, while cancel stores null. chooseFont then returns whatever result holds.
 */
package com.obdelio.guiutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

/**
 * A modal dialog which lets the user choose a font family and a font size.
 */
public class FontChooserDialog extends DialogBase
{
    /**
     * Bounds of the size spinner; chooseFont also clamps an initial font's size into this range.
     */
    private final int minSize;
    private final int defaultSize;
    private final int maxSize;

    private JList<String> familyList;
    private JSpinner sizeSpinner;
    private JLabel sample;
    private Font result;

    /**
     * @param minSize smallest size which can be chosen
     * @param defaultSize size proposed when no initial font is given
     * @param maxSize largest size which can be chosen
     */
    public FontChooserDialog(Component parent, String title,
                             int minSize, int defaultSize, int maxSize)
    {
        super(parent, title, true);
        this.minSize = minSize;
        this.defaultSize = defaultSize;
        this.maxSize = maxSize;
        initialize(parent, OK_CANCEL_BUTTONS | RESIZABLE);
    }

    protected Component createForm()
    {
        familyList = new JList<String>(AWTUtil.getFontFamilies());
        familyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        familyList.setVisibleRowCount(10);
        // Both the list and the spinner call updateSample, so the sample follows a change to
        // either one.
        familyList.addListSelectionListener((e) -> updateSample());

        sizeSpinner = new JSpinner(
            new SpinnerNumberModel(defaultSize, minSize, maxSize, 1));
        sizeSpinner.addChangeListener((e) -> updateSample());

        sample = new JLabel("AaBbYyZz 0123");
        sample.setHorizontalAlignment(JLabel.CENTER);
        sample.setPreferredSize(DialogUtil.pxDimension(300, 80));

        JPanel sizePane = new JPanel(DialogUtil.pxBorderLayout(5, 0));
        sizePane.add(new JLabel(Msg.msg("fontSize")), BorderLayout.WEST);
        sizePane.add(sizeSpinner, BorderLayout.CENTER);

        JPanel form = new JPanel(DialogUtil.pxBorderLayout(5, 5));
        form.add(DialogUtil.createScrollPane(familyList), BorderLayout.CENTER);
        form.add(sizePane, BorderLayout.NORTH);
        form.add(sample, BorderLayout.SOUTH);
        return form;
    }

    private Font selectedFont()
    {
        String family = familyList.getSelectedValue();
        if (family == null) {
            return null;
        }
        // The spinner's value comes back as an Object, so it is read through Number.
        int size = ((Number) sizeSpinner.getValue()).intValue();
        return new Font(family, Font.PLAIN, size);
    }

    private void updateSample()
    {
        Font font = selectedFont();
        if (font != null) {
            sample.setFont(font);
        }
    }

    /**
     * Displays the dialog and returns the chosen font, or null if the user
     * canceled.
     *
     * @param font initially selected font; may be null
     */
    public Font chooseFont(Font font)
    {
        if (font != null) {
            familyList.setSelectedValue(font.getFamily(), true);
            // Clamps the size into range, e.g. with minSize 8 and maxSize 72, size 100 gives 72
            // and size 4 gives 8.
            int size = Math.max(minSize, Math.min(maxSize, font.getSize()));
            sizeSpinner.setValue(size);
        }
        // Cleared before showing, so only an ok during this showing can yield a font.
        result = null;

        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        // As the dialog is modal, this call returns only after ok or cancel has closed it.
        setVisible(true);

        return result;
    }

    @Override
    public void ok()
    {
        result = selectedFont();
        // With no family selected the field is flagged and the dialog stays open.
        if (result == null) {
            DialogUtil.badField(familyList);
            return;
        }
        close();
    }

    @Override
    public void cancel()
    {
        result = null;
        close();
    }
}
