/*
 * Dialog that edits the fonts and colors of TreeViewSettings through reflection. The names in
 * FONTS and COLORS are public fields of that class and also label keys. createForm gives each name
 * a label and a button at the same index, and that index also addresses the fonts and colors
 * arrays. edit copies the settings, reads each field into those arrays, shows the values and opens
 * the dialog. The choose methods change only the arrays. ok writes them into a copy, applies it to
 * edited and sets result, so a cancelled dialog returns null.
 */
package com.obdelio.xmleditapp.desktop.view;

import com.obdelio.guiutil.ColorIcon;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FontChooserDialog;
import com.obdelio.xmledit.view.TreeViewSettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Edits the fonts and colors of the tree view. Each font and color is shown on a button which
 * lets the user choose another one.
 */
public class TreeViewSettingsEditor extends DialogBase
{
    // Names of the TreeViewSettings fields edited by this dialog; also the keys of their labels.
    private static final String[] FONTS = {
	"markupFont", "textFont", "verbatimTextFont"
    };
    /**
     * Each name must be a public field of TreeViewSettings whose type matches its array (Color
     * here, Font above); a missing name makes get and set throw IllegalStateException.
     */
    private static final String[] COLORS = {
	"backgroundColor", "readOnlyColor", "markupColor", "elementNameColor",
	"attributeNameColor", "attributeValueColor", "textColor", "commentColor",
	"piColor", "textBorderColor", "commentBorderColor", "piBorderColor"
    };

    /**
     * These four arrays are parallel to FONTS and COLORS.
     */
    private Font[] fonts;
    private Color[] colors;
    private JButton[] fontButtons;
    private JButton[] colorButtons;

    /**
     * edited is the caller's settings copied by edit; result stays null unless ok runs.
     */
    private TreeViewSettings edited;
    private TreeViewSettings result;

    public TreeViewSettingsEditor(Component owner, String title)
    {
	super(owner, title, OK_CANCEL_BUTTONS);
    }

    protected Component createForm()
    {
	JPanel form = new JPanel(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();
	c.insets.top = c.insets.bottom = c.insets.left = c.insets.right = 2;
	c.anchor = GridBagConstraints.WEST;
	c.gridy = 0;

	fontButtons = new JButton[FONTS.length];
	for (int i = 0; i < FONTS.length; ++i) {
	    // The copy of i is final so that each lambda keeps the index of its own button.
	    final int index = i;
	    fontButtons[i] = new JButton();
	    fontButtons[i].addActionListener(e -> chooseFont(index));
	    addRow(form, c, FONTS[i], fontButtons[i]);
	}

	colorButtons = new JButton[COLORS.length];
	for (int i = 0; i < COLORS.length; ++i) {
	    final int index = i;
	    colorButtons[i] = new JButton(new ColorIcon(DialogUtil.pxDimension(32, 12)));
	    colorButtons[i].addActionListener(e -> chooseColor(index));
	    addRow(form, c, COLORS[i], colorButtons[i]);
	}

	return form;
    }

    /**
     * The label goes in column 0 at its natural width; the button goes in column 1, filling the
     * row and taking all extra width. Then gridy advances to the next row. For example,
     * "markupFont" is labelled by key "TVSE.markupFont".
     */
    private static void addRow(JPanel form, GridBagConstraints c, String name,
			       JButton button)
    {
	c.gridx = 0;
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0;
	form.add(new JLabel(Msg.msg("TVSE." + name)), DialogUtil.px(c));
	c.gridx = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1;
	form.add(button, DialogUtil.px(c));
	++c.gridy;
    }

    /**
     * Returns a copy of settings having the fonts and colors chosen by the user, or null if the
     * user cancels the dialog.
     */
    public TreeViewSettings edit(TreeViewSettings settings)
    {
	// Changes go to a copy, so the caller's settings are untouched when the dialog is cancelled.
	edited = settings.copy();
	fonts = new Font[FONTS.length];
	colors = new Color[COLORS.length];
	for (int i = 0; i < FONTS.length; ++i) {
	    fonts[i] = (Font) get(edited, FONTS[i]);
	    showFont(i);
	}
	for (int i = 0; i < COLORS.length; ++i) {
	    colors[i] = (Color) get(edited, COLORS[i]);
	    // The button shows its color through its foreground, which the ColorIcon on it is given
	    // room for.
	    colorButtons[i].setForeground(colors[i]);
	}

	result = null;
	getRootPane().setDefaultButton(dialogButtons[0]);
	pack();
	setLocationRelativeTo(dialogAnchor);
	// result is read once setVisible returns; only ok sets it.
	setVisible(true);
	return result;
    }

    private void showFont(int i)
    {
	Font font = fonts[i];
	// A bold italic Serif font shows as "Serif Bold Italic"; the size is never shown.
	fontButtons[i].setText(font.getFamily() + (font.isBold() ? " Bold" : "") +
			       (font.isItalic() ? " Italic" : ""));
    }

    private void chooseFont(int i)
    {
	// The current size is passed for all three size arguments.
	FontChooserDialog chooser = new FontChooserDialog(
	    this, Msg.msg("TVSE." + FONTS[i]), fonts[i].getSize(), fonts[i].getSize(),
	    fonts[i].getSize());
	Font font = chooser.chooseFont(fonts[i]);
	if (font != null) {
	    // Only the family is chosen: the size follows the base font size.
	    fonts[i] = new Font(font.getFamily(), fonts[i].getStyle(), fonts[i].getSize());
	    showFont(i);
	}
    }

    private void chooseColor(int i)
    {
	Color color = JColorChooser.showDialog(this, Msg.msg("TVSE." + COLORS[i]), colors[i]);
	// A null color means the chooser was cancelled, and the old color stays.
	if (color != null) {
	    colors[i] = color;
	    colorButtons[i].setForeground(color);
	}
    }

    public void ok()
    {
	// The new values go into a separate copy, so edited still holds the old ones when
	// setFontsAndColors applies them.
	TreeViewSettings from = edited.copy();
	for (int i = 0; i < FONTS.length; ++i)
	    set(from, FONTS[i], fonts[i]);
	for (int i = 0; i < COLORS.length; ++i)
	    set(from, COLORS[i], colors[i]);

	// Besides copying the fonts and colors, this recolors the icons of the changed colors.
	edited.setFontsAndColors(from);
	result = edited;
	super.ok();
    }

    private static Object get(TreeViewSettings settings, String name)
    {
	try {
	    // getField finds only public fields, and its checked failures are rethrown unchecked.
	    return TreeViewSettings.class.getField(name).get(settings);
	} catch (ReflectiveOperationException e) {
	    throw new IllegalStateException(e);
	}
    }

    private static void set(TreeViewSettings settings, String name, Object value)
    {
	try {
	    Field field = TreeViewSettings.class.getField(name);
	    field.set(settings, value);
	} catch (ReflectiveOperationException e) {
	    throw new IllegalStateException(e);
	}
    }
}
