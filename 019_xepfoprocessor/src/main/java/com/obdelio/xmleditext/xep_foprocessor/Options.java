/*
 * Builds and runs one preferences page that lists PDF font specifications for an FO processor and
 * saves them through a Config made by the subclass. createPane must run first, then fillPane.
 * fillPane creates the Config once from configInfo and loads the list, and validatePane and
 * applyPreferences then use that same Config. addPDFFont inserts specs in FontSpec.compareTo
 * order, and useWindowsFontsForPDF sorts what it finds before loading it. Each change to the list
 * ends by clearing the selection, which turns the edit and remove buttons off. One
 * EditFontSpecDialog is created on first use and reused for every later add or edit.
 */
package com.obdelio.xmleditext.xep_foprocessor;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The <b>Preferences</b> dialog's Page for XEP
 */
abstract class Options extends PreferencesSheet {
    
    /**
     * The Config stays null here and is built by fillPane on its first call, so fillPane must run
     * before validatePane or applyPreferences.
     */
    protected Options(String name, String title, ConfigInfo configInfo,
                      String processorName) {
        super(name, title);

        this.configInfo = configInfo;
        config = null;
        this.foProcessorName = processorName;
    }

    /**
     * Creates the pane listing the PDF font specifications.
     */
    protected PreferencesSheetPane createPane() {
        // Lays out a two-column grid. The label spans both columns on row 0. The list fills column
        // 0 over rows 1 to 3, beside the add, edit and remove buttons stacked in column 1. The
        // system-font button sits in column 0 on row 4, and the hint spans both columns on row 5.
        // A single GridBagConstraints is mutated and reused for every add, so each setting carries
        // over to later components unless reset. Moving a block therefore changes how its
        // neighbors are placed.
        PreferencesSheetPane panel = 
            new PreferencesSheetPane(new GridBagLayout());
        
        // One listener serves all four buttons and dispatches on the action command strings set on
        // each button below. A command that matches none of these branches does nothing.
        ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String command = e.getActionCommand();
                    
                    if ("addPDFFont".equals(command)) {
                        addPDFFont();
                    } else if ("editPDFFont".equals(command)) {
                        editPDFFont();
                    } else if ("removePDFFont".equals(command)) {
                        removePDFFont();
                    } else if ("useWindowsFontsForPDF".equals(command)) {
                        useWindowsFontsForPDF();
                    }
                }
            };

        MultiLineJLabel pdfFontsLabel;
        GridBagConstraints constraints;

        constraints = new GridBagConstraints();
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.anchor = GridBagConstraints.NORTHWEST;

        pdfFontsLabel = new MultiLineJLabel(Msg.msg("pdfFontList"));
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        constraints.insets.right = 5;
        panel.add(pdfFontsLabel, constraints);

        pdfFontListModel = new DefaultListModel();
        pdfFontList = new JList(pdfFontListModel);
        pdfFontList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The prototype string fixes the cell size without measuring each FontSpec's rendering, so
        // the list's preferred width does not depend on its entries.
        pdfFontList.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        pdfFontList.setVisibleRowCount(15);
        pdfFontList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Skips the intermediate events of a drag, so the buttons update once, after
                    // the selection settles.
                    if (e.getValueIsAdjusting()) {
                        return;
                    }
                    
                    // Edit and remove need a selected row; with SINGLE_SELECTION the index is -1
                    // when nothing is selected.
                    boolean selected = (pdfFontList.getSelectedIndex() >= 0);
                    editPDFFontButton.setEnabled(selected);
                    removePDFFontButton.setEnabled(selected);
                }
            });
        pdfFontList.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        // locationToIndex returns -1 only for an empty list, so on a filled list
                        // even a double click below the last row goes on. editPDFFont then works
                        // on the current selection, not on this index.
                        int index = pdfFontList.locationToIndex(e.getPoint());
                        if (index >= 0) {
                            editPDFFont();
                        }
                    }
                }
            });
        
        JScrollPane scrollPane = new JScrollPane(pdfFontList);

        // From here on the constraints fit the list: one column wide and three rows tall, matching
        // the three stacked buttons. With weightx 1 it is the only cell that stretches
        // horizontally.
        constraints.gridy += 1;
        constraints.gridwidth = 1;
        constraints.gridheight = 3;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.insets.top = 1;
        constraints.insets.right = 0;
        panel.add(scrollPane, constraints);

        addPDFFontButton = new JButton(Msg.msg("addPDFFont"));
        addPDFFontButton.setActionCommand("addPDFFont");
        addPDFFontButton.addActionListener(listener);

        // The buttons in column 1 go back to one row and no stretch. The right inset returns to 5
        // after the list used 0, so the buttons keep a margin from the pane edge.
        constraints.gridx += 1;
        constraints.weightx = 0.0;
        constraints.gridheight = 1;
        constraints.insets.left = 2;
        constraints.insets.right = 5;
        constraints.insets.bottom = 0;
        panel.add(addPDFFontButton, constraints);
        
        editPDFFontButton = new JButton(Msg.msg("editPDFFont"));
        editPDFFontButton.setActionCommand("editPDFFont");
        editPDFFontButton.addActionListener(listener);

        constraints.gridy += 1;
        constraints.insets.top = 2;
        panel.add(editPDFFontButton, constraints);

        removePDFFontButton = new JButton(Msg.msg("removePDFFont"));
        removePDFFontButton.setActionCommand("removePDFFont");
        removePDFFontButton.addActionListener(listener);

        constraints.gridy += 1;
        panel.add(removePDFFontButton, constraints);

        useWindowsFontsForPDFButton = new JButton(Msg.msg("useWindowsFontsForPDF"));
        useWindowsFontsForPDFButton.setActionCommand("useWindowsFontsForPDF");
        useWindowsFontsForPDFButton.addActionListener(listener);

        // gridwidth is still 1 from the list, so this button occupies column 0 only. Fill NONE and
        // anchor CENTER center it under the list at its preferred size.
        constraints.gridx = 0;
        constraints.gridy += 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.insets.top = 2;
        panel.add(useWindowsFontsForPDFButton, constraints);
        
        String hint = Msg.msg("needAppRestart");
        HintLabel hintLabel = new HintLabel(hint);
        constraints.gridy += 1;
        constraints.gridwidth = 2;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.top = 5;
        constraints.insets.bottom = 5;
        panel.add(hintLabel, constraints);

        return panel;
    }

    /**
     * Pops up the FontEditor dialog on an empty font specification.
     */
    public void addPDFFont() {
        // The editor dialog is created on first use and kept in fontSpecEditor, so every later add
        // or edit reuses it.
        if (fontSpecEditor == null) {
            fontSpecEditor = createFontSpecEditor();
        }
        
        // Passing null asks the editor for a new spec rather than an edit of an existing one; the
        // list is untouched unless a spec comes back.
        FontSpec fontSpec = fontSpecEditor.editFontSpec(null);
        if (fontSpec == null) {
            // Cancel.
            return;
        }

        addPDFFont(fontSpec);
    }

    /**
     * Parents the editor to the owner returned by AWTUtil.getDialogOwner for the pane when that
     * owner is a Dialog. A null or non-Dialog owner fails the instanceof test, and the constructor
     * taking the pane is used instead.
     */
    protected EditFontSpecDialog createFontSpecEditor() {
        Window window = AWTUtil.getDialogOwner(pane);
        return (window instanceof Dialog) ? 
            new EditFontSpecDialog((Dialog) window) :
            new EditFontSpecDialog(pane);
    }

    /**
     * Adds a spec without duplicates and in compareTo order, then scrolls to it. The first pass
     * replaces an equal spec where it stands. Otherwise the second pass puts the spec before the
     * first element that compares greater or equal. For example, adding D to [A, C, E] stops at E
     * (i = 2) and gives [A, C, D, E]. Adding F finds no such element and is appended at index size
     * = 3. The order only holds if the list was already sorted.
     */
    protected void addPDFFont(FontSpec fontSpec) {
        int n = -1;
        int size = pdfFontListModel.getSize();

        // Does this new/edited fontSpec conflict with an existing one?
        for (int i = 0; i < size; ++i) {
            FontSpec elem = (FontSpec) pdfFontListModel.get(i);
            if (elem.equals(fontSpec)) {
                n = i;
                // An equal entry is replaced in place, so re-adding never creates a duplicate. An
                // edit removes its original row before the result is added here.
                pdfFontListModel.set(n, fontSpec);
                break;
            }
        }
        
        if (n < 0) {
            // Insert new fontSpec at the proper location in the sorted list.
        
            for (int i = 0; i < size; ++i) {
                FontSpec elem = (FontSpec) pdfFontListModel.get(i);
                if (elem.compareTo(fontSpec) >= 0) {
                    n = i;
                    pdfFontListModel.add(n, fontSpec);
                    break;
                }
            }
            if (n < 0) {
                n = size;
                pdfFontListModel.add(n, fontSpec);
            }
        }

        // The selection is cleared rather than moved to the new row, so edit and remove stay
        // disabled until the user picks a row again. Whichever branch placed the spec, n is its
        // row.
        clearSelection();
        pdfFontList.ensureIndexIsVisible(n);
    }

    /**
     * Disables edit and remove together with the selection, so the buttons agree with the list
     * after any reload or change.
     */
    protected void clearSelection() {
        pdfFontList.clearSelection();
        editPDFFontButton.setEnabled(false);
        removePDFFontButton.setEnabled(false);
    }

    /**
     * Edits the selected fontSpec.
     */
    public void editPDFFont() {
        // Without a selection this returns at once, which also absorbs a double click that arrives
        // when no row is selected.
        FontSpec fontSpec = (FontSpec) pdfFontList.getSelectedValue();
        if (fontSpec == null) {
            return;
        }
        
        if (fontSpecEditor == null) {
            fontSpecEditor = createFontSpecEditor();
        }
        
        // The row index is read before the dialog opens, because it is needed afterwards to remove
        // the original entry.
        int index = pdfFontList.getSelectedIndex();
        fontSpec = fontSpecEditor.editFontSpec(fontSpec);
        if (fontSpec == null) {
            // Cancel.
            return;
        }

        // The original row is removed and the result re-inserted through addPDFFont. A spec whose
        // sort key changed moves to its sorted place, and one now equal to another entry replaces
        // that entry instead of duplicating it.
        pdfFontListModel.remove(index);
        addPDFFont(fontSpec);
    }

    /**
     * Removes the selected fontSpec.
     */
    public void removePDFFont() {
        int n = pdfFontList.getSelectedIndex();
        if (n < 0) {
            return;
        }
        
        pdfFontListModel.remove(n);
        clearSelection();

        // Scrolls to the row above the removed one, clamped to 0. For example, removing row 4
        // shows row 3, and removing row 0 shows row 0.
        n -= 1;
        if (n < 0) {
            n = 0;
        }
        pdfFontList.ensureIndexIsVisible(n);
    }

    /**
     * Replaces the font list by the standard Windows TrueType fonts
     * found in the fonts directory.
     */
    public void useWindowsFontsForPDF() {
        // Without a fonts directory the method returns silently and the list is left as it is.
        File fontsDir = EditFontSpecDialog.getFontsDir();
        if (fontsDir == null) {
            return;
        }

        // Twelve candidate specs, four weight and style combinations of three families. Each maps
        // one file to two infos with the same weight and style: the family itself and a generic
        // family name (serif, sans-serif or monospace).
        FontSpec[] windowsFonts = {
            new FontSpec(
                new File("times.ttf"),
                new FontSpec.Info[] { 
                    new FontSpec.Info(
                        "Times New Roman", 
                        FontSpec.Weight.NORMAL, 
                        FontSpec.Style.NORMAL),
                    new FontSpec.Info(
                        "serif", 
                        FontSpec.Weight.NORMAL, 
                        FontSpec.Style.NORMAL)
                }),
            new FontSpec(
                new File("timesbd.ttf"),
                new FontSpec.Info[] { 
                    new FontSpec.Info(
                        "Times New Roman", 
                        FontSpec.Weight.BOLD, 
                        FontSpec.Style.NORMAL),
                    new FontSpec.Info(
                        "serif", 
                        FontSpec.Weight.BOLD, 
                        FontSpec.Style.NORMAL)
                }),
            new FontSpec(
                new File("timesi.ttf"),
                new FontSpec.Info[] { 
                    new FontSpec.Info(
                        "Times New Roman", 
                        FontSpec.Weight.NORMAL, 
                        FontSpec.Style.ITALIC),
                    new FontSpec.Info(
                        "serif", 
                        FontSpec.Weight.NORMAL, 
                        FontSpec.Style.ITALIC)
                }),
            new FontSpec(
                new File("timesbi.ttf"),
                new FontSpec.Info[] { 
                    new FontSpec.Info(
                        "Times New Roman", 
                        FontSpec.Weight.BOLD, 
                        FontSpec.Style.ITALIC),
                    new FontSpec.Info(
                        "serif", 
                        FontSpec.Weight.BOLD, 
                        FontSpec.Style.ITALIC)
                }),
            new FontSpec(
                new File("arial.ttf"),
                new FontSpec.Info[] { 
                    new FontSpec.Info(
                        "Arial", 
                        FontSpec.Weight.NORMAL, 
                        FontSpec.Style.NORMAL),
                    new FontSpec.Info(
                        "sans-serif", 
                        FontSpec.Weight.NORMAL, 
                        FontSpec.Style.NORMAL)
                }),
            new FontSpec(
                new File("arialbd.ttf"),
                new FontSpec.Info[] { 
                    new FontSpec.Info(
                        "Arial", 
                        FontSpec.Weight.BOLD, 
                        FontSpec.Style.NORMAL),
                    new FontSpec.Info(
                        "sans-serif", 
                        FontSpec.Weight.BOLD, 
                        FontSpec.Style.NORMAL)
                }),
            new FontSpec(
                new File("ariali.ttf"),
                new FontSpec.Info[] { 
                    new FontSpec.Info(
                        "Arial", 
                        FontSpec.Weight.NORMAL, 
                        FontSpec.Style.ITALIC),
                    new FontSpec.Info(
                        "sans-serif", 
                        FontSpec.Weight.NORMAL, 
                        FontSpec.Style.ITALIC)
                }),
            new FontSpec(
                new File("arialbi.ttf"),
                new FontSpec.Info[] { 
                    new FontSpec.Info(
                        "Arial", 
                        FontSpec.Weight.BOLD, 
                        FontSpec.Style.ITALIC),
                    new FontSpec.Info(
                        "sans-serif", 
                        FontSpec.Weight.BOLD, 
                        FontSpec.Style.ITALIC)
                }),
            new FontSpec(
                new File("cour.ttf"),
                new FontSpec.Info[] {
                    new FontSpec.Info(
                        "Courier New", 
                        FontSpec.Weight.NORMAL, 
                        FontSpec.Style.NORMAL),
                    new FontSpec.Info(
                        "monospace", 
                        FontSpec.Weight.NORMAL, 
                        FontSpec.Style.NORMAL)
                }),
            new FontSpec(
                new File("courbd.ttf"),
                new FontSpec.Info[] {
                    new FontSpec.Info(
                        "Courier New", 
                        FontSpec.Weight.BOLD, 
                        FontSpec.Style.NORMAL),
                    new FontSpec.Info(
                        "monospace", 
                        FontSpec.Weight.BOLD, 
                        FontSpec.Style.NORMAL)
                }),
            new FontSpec(
                new File("couri.ttf"),
                new FontSpec.Info[] {
                    new FontSpec.Info(
                        "Courier New", 
                        FontSpec.Weight.NORMAL, 
                        FontSpec.Style.ITALIC),
                    new FontSpec.Info(
                        "monospace", 
                        FontSpec.Weight.NORMAL, 
                        FontSpec.Style.ITALIC)
                }),
            new FontSpec(
                new File("courbi.ttf"),
                new FontSpec.Info[] {
                    new FontSpec.Info(
                        "Courier New", 
                        FontSpec.Weight.BOLD, 
                        FontSpec.Style.ITALIC),
                    new FontSpec.Info(
                        "monospace", 
                        FontSpec.Weight.BOLD, 
                        FontSpec.Style.ITALIC)
                })
        };
        
        // fonts holds only the files that exist; n counts them and is also the next free slot.
        FontSpec[] fonts = new FontSpec[windowsFonts.length];
        int n = 0;

        for (int i = 0; i < windowsFonts.length; ++i) {
            FontSpec fontSpec = windowsFonts[i];
            File file;
            
            // On Mac OS the name comes from the first info rather than from the file. It is the
            // family, then the weight label and the style label when they are not NORMAL, each
            // after a space, then .ttf. A normal-weight, upright entry becomes just the family
            // plus .ttf.
            if (SystemUtil.IS_MAC_OS) {
                // Build the file name from the family, weight and style
                // of the first info.
                FontSpec.Info info = fontSpec.infos[0];
                
                StringBuilder buf = new StringBuilder();
                buf.append(info.family);
                if (info.weight != FontSpec.Weight.NORMAL) {
                    buf.append(' ');
                    buf.append(info.weight.getLabel());
                }
                if (info.style != FontSpec.Style.NORMAL) {
                    buf.append(' ');
                    buf.append(info.style.getLabel());
                }
                buf.append(".ttf");
                
                file = new File(fontsDir, buf.toString());
            } else {
                // Elsewhere only the last name component of the candidate file is kept and looked
                // up in fontsDir.
                file = new File(fontsDir, fontSpec.file.getName());
            }
                
            // Missing or unreadable files are skipped. The new spec keeps the candidate's infos
            // but points at the file actually found.
            if (file.isFile() && file.canRead()) {
                fonts[n++] = new FontSpec(file, fontSpec.infos);
            }
        }
        
        // When no file is found, an error naming fontsDir is shown and the current list is kept.
        if (n == 0) {
            Alert.showError(editor, Msg.msg("noStandardFonts", fontsDir));
            return;
        }

        // Trimming drops the unused trailing null slots. For example, 7 files found out of 12
        // gives an array of length 7, so setFontSpecs never meets a null entry.
        if (n != fonts.length) {
            fonts = ArrayUtil.trimToSize(fonts, n);
        }

        // Sorting gives the compareTo order that addPDFFont's insertion relies on; a single
        // element needs no sort.
        if (n > 1) {
            Arrays.sort(fonts);
        }
        
        // The found fonts replace the whole list rather than merging with it.
        setFontSpecs(fonts);
    }

    public void focusPane() {
        addPDFFontButton.requestFocus();
    }

    /**
     * Initializes the pane from the specified <code>Preferences</code>.
     */
    public void fillPane(Preferences prefs) {
        // The Config is created and initialized only on the first call; later calls reuse it and
        // just reload the list from prefs.
        if (config == null) {
            config = createConfig(configInfo);
            try {
                config.initPreferences(prefs);
            } catch (IOException e) {
                // A failed initPreferences is reported to the user, and the method still goes on
                // to read the font specs from the same Config.
                Alert.showError(editor, Msg.msg("cannotInitPreferences",
                                                label, ThrowableUtil.reason(e)));
            }
        }

        setFontSpecs(config.getPDFFontSpecs(prefs));

        // The system-font button is enabled only when hasWindowsFonts finds its probe file, and
        // this is re-checked on every fill.
        useWindowsFontsForPDFButton.setEnabled(hasWindowsFonts());
    }

    /**
     * Replaces the list content in the given order without sorting it. The selection is then
     * cleared and the view scrolls to the top.
     */
    protected void setFontSpecs(FontSpec[] fonts) {
        pdfFontListModel.clear();

        for (int i = 0; i < fonts.length; ++i) {
            FontSpec fontSpec = fonts[i];
            pdfFontListModel.addElement(fontSpec);
        }
        
        clearSelection();
        pdfFontList.ensureIndexIsVisible(0);
    }

    /**
     * Probes a single file in the fonts directory. On Mac OS it uses the name the Mac branch of
     * useWindowsFontsForPDF builds for the normal sans-serif candidate, and elsewhere that
     * candidate's own file name. Only existence as a regular file is checked, not readability.
     */
    protected static boolean hasWindowsFonts() {
        File fontsDir = EditFontSpecDialog.getFontsDir();

        if (fontsDir == null) {
            return false;
        }

        File arial = new File(fontsDir, SystemUtil.IS_MAC_OS ? "Arial.ttf" : "arial.ttf");
        return arial.isFile();
    }

    /**
     * Subclasses supply the Config for their processor; fillPane calls this only on its first run.
     */
    protected abstract Config createConfig(ConfigInfo configInfo);

    /**
     * Saves the font specifications in preferences.
     */
    public boolean validatePane(Preferences prefs) {
        // Writes the list, in its displayed order, through the Config created by fillPane. The
        // page never rejects its content, so the result is always true.
        FontSpec[] fonts = new FontSpec[pdfFontListModel.getSize()];
        pdfFontListModel.copyInto(fonts);
            
        config.setPDFFontSpecs(fonts, prefs);
        return true;
    }

    /**
     * Applies the saved settings.
     */
    public void applyPreferences(Preferences prefs) {
        try {
            // Uses the Config built in fillPane; an IOException is shown as an error and not
            // rethrown.
            config.applyPreferences(prefs);
        } catch (IOException e) {
            Alert.showError(editor, Msg.msg("cannotApplyPreferences",
                                            label, ThrowableUtil.reason(e)));
        }
    }
    
    /**
     * The configuration description that createConfig turns into config.
     */
    protected ConfigInfo configInfo;
    /**
     * Null until the first fillPane call.
     */
    protected Config config;

    protected String foProcessorName;

    protected DefaultListModel pdfFontListModel;
    protected JList pdfFontList;
    protected JButton addPDFFontButton;
    protected JButton editPDFFontButton;
    protected JButton removePDFFontButton;
    protected JButton useWindowsFontsForPDFButton;

    /**
     * Created lazily by createFontSpecEditor on the first add or edit.
     */
    protected EditFontSpecDialog fontSpecEditor = null;
}
