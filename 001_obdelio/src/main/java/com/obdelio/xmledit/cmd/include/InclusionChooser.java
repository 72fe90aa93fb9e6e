/*
 * Provides a Swing panel for picking one includable item from a document chosen in a short
 * most-recently-used combo of document URLs. fillForm activates the form with the including
 * document's URL, its inclusion schemes and an optional filter. updateForm then loads the combo's
 * selected document through the DocumentSet and collects includables from schemes whose names
 * match the including document's schemes. It feeds them to an AutoCompletion tied to the text
 * field and the list. OK, Enter, a single click or Cancel all end in done, which clears the form
 * and notifies every registered InclusionChooserListener; the choice is null on cancel. The
 * updatingDocCombo flag mutes the combo's own action events while the code rearranges its model,
 * which always keeps the selected item at index 0.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.MultiLineLabel;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.guiutil.TextIcon;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.load.Includable;
import com.obdelio.xml.load.SimpleInclusionScheme;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xmledit.edit.CommandEnv;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * A component letting the user choose an Includable contained in one of
 * the documents listed in a document combo.
 */
public class InclusionChooser extends JPanel
    implements ActionListener, MouseListener, Runnable
{
    /**
     * Maximum number of document items listed in the document combo.
     */
    public static final int MAX_DOCUMENT_ITEMS = 5;

    /**
     * The set of documents queried by an InclusionChooser in order to
     * fill its list.
     */
    public static interface DocumentSet {
        /**
         * Returns the document at the specified URL.
         *
         * @param url the absolute URL of the document.
         * @return the document or null if it cannot be obtained.
         */
        public Document getDocument(URL url);

        /**
         * Called when the specified document is removed from the
         * document combo.
         * <p><b>Note:</b> An implementation of this method is allowed to
         * do nothing at all.
         */
        public void removeDocument(URL url);
    }

    /**
     * A DocumentSet using DocumentCache.
     */
    public static class CachingDocumentSet implements DocumentSet,
        DocumentCache.Listener
    {
        /**
         * Parent for status messages and alerts raised by cache events; when null,
         * documentCacheEvent ignores every event.
         */
        protected Component dialogParent;

        public CachingDocumentSet(Component dialogParent) {
            this.dialogParent = dialogParent;
        }

        /**
         * Registers this set as a cache listener only while its own load runs, so status and error
         * feedback concern this document only. The finally block detaches it even when the load
         * throws. Any exception becomes a null result, which updateForm records as not loadable.
         */
        public Document getDocument(URL url) {
            DocumentCache cache = DocumentCache.getCache();
            cache.addListener(this);

            int options = cache.getDefaultLoadOptions();
            // Clears the 0x1000 bit in a local copy of the cache's default options for this load
            // only; the cache's defaults are left as they are.
            options &= ~0x1000;

            Document document = null;
            try {
                // Loads through the cache while this set is registered as a listener, so
                // documentCacheEvent reports on this load.
                document = cache.get(url, options);
            } catch (Exception e) {
                // ignore
            } finally {
                cache.removeListener(this);
            }

            return document;
        }

        public void removeDocument(URL url) {
            // Do nothing.
        }

        /**
         * Turns cache events into UI feedback. A loading event shows the URL, shortened to 40
         * characters, as a status message. A loaded event with no document shows the I/O error in
         * an alert; otherwise LoadDoc reports any load errors and warnings. Other event types are
         * ignored.
         */
        public void documentCacheEvent(DocumentCache.Event event) {
            if (dialogParent == null) {
                return;
            }

            switch (event.getType()) {
            case LOADING_DOCUMENT:
                ShowStatus.showStatus(dialogParent, Msg.msg(
                        "IC.loadingDocument",  // NOI18N
                        URLUtil.toShortDisplayForm(event.getURL(), 40)));
                break;

            case LOADED_DOCUMENT:
                if (event.getDocument() == null) {
                    Alert.showError(dialogParent, Msg.msg(
                            "LD.cannotLoadDoc",  // NOI18N
                            URLUtil.toLabel(event.getURL()),
                            event.getIOError()));
                } else {
                    LoadDoc.showErrors(dialogParent, event.getURL(),
                                       event.getLoadErrors(),
                                       event.getLoadWarnings());
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * An item of the document combo: the URL of a document and
     * some flags about this document.
     */
    public static final class DocumentItem {
        /**
         * The item's identity: equals compares only this URL, so two items with the same URL but
         * different flags are equal.
         */
        public final URL url;

        /**
         * Bit set built from ABSOLUTE_REFERENCE_MASK, NOT_LOADABLE_MASK and USELESS_MASK; it is
         * mutable even though the URL is final.
         */
        private byte flags;

        public DocumentItem(URL url, int initialFlags) {
            this.url = url;
            // The cast keeps only the low 8 bits of initialFlags; the three masks use the lowest
            // three.
            this.flags = (byte) initialFlags;
        }

        public int getFlags() {
            return flags;
        }

        public void setAbsoluteReference(boolean value) {
            if (value) {
                flags |= ABSOLUTE_REFERENCE_MASK;
            } else {
                flags &= ~ABSOLUTE_REFERENCE_MASK;
            }
        }

        public boolean isAbsoluteReference() {
            return (flags & ABSOLUTE_REFERENCE_MASK) != 0;
        }

        public void setNotLoadable(boolean value) {
            if (value) {
                flags |= NOT_LOADABLE_MASK;
            } else {
                flags &= ~NOT_LOADABLE_MASK;
            }
        }

        public boolean isNotLoadable() {
            return (flags & NOT_LOADABLE_MASK) != 0;
        }

        public void setUseless(boolean value) {
            if (value) {
                flags |= USELESS_MASK;
            } else {
                flags &= ~USELESS_MASK;
            }
        }

        public boolean isUseless() {
            return (flags & USELESS_MASK) != 0;
        }

        public String toString() {
            return url.toExternalForm();
        }

        /**
         * Equality by URL lets removeElement in addDoc and removeDoc find an existing entry for
         * the same document whatever its flags.
         */
        public boolean equals(Object o) {
            if (o != null && (o instanceof DocumentItem)) {
                return url.equals(((DocumentItem) o).url);
            } else {
                return false;
            }
        }
    }

    /**
     * Flag bits kept in DocumentItem.flags; each setter ORs its mask in or ANDs its complement
     * out, leaving the other bits intact.
     */
    public static final byte ABSOLUTE_REFERENCE_MASK = 1;
    public static final byte NOT_LOADABLE_MASK = 1 << 1;  // e.g., does not exist
    public static final byte USELESS_MASK = 1 << 2;       // does not contain any Include

    /**
     * An interface useful to filter out some of the Includable's returned
     * by an XInclusionScheme.
     */
    public static interface IncludableFilter {
        /**
         * Called after XInclusionScheme.listIncludables and before
         * Includable's are used as choices.
         *
         * @param includables the Includable's returned by
         * inclusionScheme.listIncludables(includingDoc).
         * @return an array of Includable's that are not filtered out
         * or null if everything is filtered out, or <b>the same array
         * (identity) as specified</b> if nothing is filtered out.
         */
        public Includable[] filterIncludables(Includable[] includables);
    }

    /**
     * Returns its argument unchanged, which is the identity result that IncludableFilter defines
     * as "nothing filtered out".
     */
    public static final class NoIncludableFilter implements IncludableFilter {
        public Includable[] filterIncludables(Includable[] includables) {
            return includables;
        }
    }

    /**
     * Shared filter that fillForm uses when given a null filter, so getChoices never needs a null
     * check.
     */
    public static final NoIncludableFilter NO_INCLUDABLE_FILTER =
        new NoIncludableFilter();

    // ---------------------------------------------------------------

    private CommandEnv commandEnv;
    /**
     * Source of the documents listed by the combo; replaced by initCommandEnv and setDocumentSet.
     */
    private DocumentSet documentSet;

    private JButton cancelButton;
    private JButton okButton;

    private JTextField entry;
    /**
     * Holds InclusionChoice values: the renderer and mouseClicked both cast its elements to that
     * type.
     */
    private JList<Object> list;
    private AutoCompletion autoCompletion;

    private JButton removeDocButton;
    private JButton addDocButton;
    private DefaultComboBoxModel<DocumentItem> docComboModel;
    private JComboBox<DocumentItem> docCombo;
    private JCheckBox absRefToggle;

    /**
     * Holds the InclusionChooserListener entries notified by fireInclusionSelected.
     */
    private EventListenerList listenerList;

    /**
     * Three states: null before the first fillForm or clearForm, TRUE after fillForm, FALSE after
     * clearForm. Only the Boolean.TRUE and Boolean.FALSE constants are assigned, so the identity
     * comparisons used elsewhere hold. While null, both the enabling branch in fillForm and the
     * disabling branch in clearForm run on first use.
     */
    private Boolean formActivated;
    /**
     * Set by fillForm and set to null by clearForm; updateForm asserts it is non-null, which holds
     * because updateForm returns early unless the form is active.
     */
    private URL includingDocURL;
    /**
     * Schemes of the including document; isKnownInclusionScheme matches a loaded document's
     * schemes against these by name.
     */
    private SimpleInclusionScheme[] includingDocSchemes;
    private IncludableFilter includableFilter;

    /**
     * True while this class itself changes the combo model or its selection. The action events
     * this causes reach selectDoc and toggleAbsoluteReference, which then return early instead of
     * reordering the model again or overwriting an item's flag.
     */
    private boolean updatingDocCombo;

    // ----------------------------------------------------------------

    public InclusionChooser(int listVisibleRows, int columns,
                            CommandEnv commandEnv)
    {
        // Grid rows from top: the includables label, then cancel, OK and the text field, then the
        // list, then a sub-panel with the combo label and the remove and add buttons, then the
        // combo, then the absolute-URL checkbox.
        super(new GridBagLayout());

        // Runs before any other setup so that documentSet exists before any update can query it.
        initCommandEnv(commandEnv);

        listenerList = new EventListenerList();

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;

        String includablesMsg = Msg.msg("IC.includables");  // NOI18N
        JLabel label = new JLabel(DialogUtil.buttonLabel(includablesMsg));
        DialogUtil.setDisplayedMnemonic(label, includablesMsg);
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.insets.top = 2;
        c.insets.left = 2;
        c.insets.right = 2;
        add(label, DialogUtil.px(c));

        // icon := "Cancel"
        IconResource cancelIcon = new IconResource(InclusionChooser.class,
                                                   "cancel.png");
        cancelButton = new JButton(cancelIcon);
        cancelButton.setDisabledIcon(cancelIcon);
        // The tooltip is the message followed by the platform's name for the key in brackets, such
        // as the Escape key here and the Enter key for OK.
        StringBuilder buf = new StringBuilder(Msg.msg("IC.cancelToolTip"));
        buf.append(" [");  // NOI18N
        buf.append(KeyEvent.getKeyText(KeyEvent.VK_ESCAPE));
        buf.append(']');
        cancelButton.setToolTipText(buf.toString());
        DialogUtil.setIconic(cancelButton);
        cancelButton.setActionCommand("cancel");  // NOI18N
        cancelButton.addActionListener(this);
        c.gridy++;
        c.gridwidth = 1;
        c.insets.right = 0;
        add(cancelButton, DialogUtil.px(c));

        // icon := "Ok"
        IconResource okIcon = new IconResource(InclusionChooser.class,
                                               "ok.png");  // NOI18N
        okButton = new JButton(okIcon);
        okButton.setDisabledIcon(okIcon);
        buf = new StringBuilder(Msg.msg("IC.okToolTip"));
        buf.append(" [");  // NOI18N
        buf.append(KeyEvent.getKeyText(KeyEvent.VK_ENTER));
        buf.append(']');
        okButton.setToolTipText(buf.toString());
        DialogUtil.setIconic(okButton);
        okButton.setActionCommand("ok");  // NOI18N
        okButton.addActionListener(this);
        c.gridx++;
        add(okButton, DialogUtil.px(c));

        entry = new JTextField(columns);
        // Enter in the field sends the same "ok" command as the OK button, so both go through
        // actionPerformed to ok().
        entry.setActionCommand("ok");  // NOI18N
        entry.addActionListener(this);

        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.right = 2;
        add(entry, DialogUtil.px(c));
        label.setLabelFor(entry);

        list = new JList<Object>();
        // Only one item may be selected at a time.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(listVisibleRows);
        list.setCellRenderer(new InclusionChoiceRenderer());
        list.addMouseListener(this);
        JScrollPane listScrollPane = DialogUtil.createScrollPane(list);

        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        add(listScrollPane, DialogUtil.px(c));

        // The list is used with the mouse, not with the keyboard.
        AWTUtil.setFocusable(listScrollPane, false);

        // Connects the text field to the list; updateForm later supplies the choices with
        // setChoices.
        autoCompletion = new AutoCompletion(entry);
        autoCompletion.setList(list);
        autoCompletion.setAppendOnAccept(true);
        autoCompletion.setAppendKeyStrokes(AutoCompletion.KEY_STROKES2);

        JPanel bottomAreaPanel = new JPanel(new GridBagLayout());
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0.0;
        c.weighty = 0.0;
        add(bottomAreaPanel, DialogUtil.px(c));

        // Starts empty; initDocumentItems swaps in a new model, so this field and the combo's
        // model must be replaced together.
        docComboModel = new DefaultComboBoxModel<DocumentItem>(
            new DocumentItem[0]);
        docCombo = new JComboBox<DocumentItem>(docComboModel);
        docCombo.setEditable(false);
        docCombo.setFont(AWTUtil.pxDeriveFont(getFont(),
                    Font.PLAIN, 0));
        docCombo.setRenderer(new DocumentItemRenderer());

        buf = new StringBuilder("file:///");
        for (int n = columns - 4; n > 0; --n) {
            buf.append('x');
        }

        // If the URL cannot be built, the exception is ignored and the combo keeps its default
        // sizing.
        try {
            docCombo.setPrototypeDisplayValue(
                new DocumentItem(URLUtil.newURL(buf.toString()), 0));
        } catch (MalformedURLException e) {
            // ignore.
        }

        docCombo.setMaximumRowCount(MAX_DOCUMENT_ITEMS);
        docCombo.setActionCommand("selectDoc");  // NOI18N
        docCombo.addActionListener(this);
        c.gridy++;
        add(docCombo, DialogUtil.px(c));

        String useAbsoluteURLMsg = Msg.msg("IC.useAbsoluteURL");  // NOI18N
        absRefToggle = new JCheckBox(DialogUtil.buttonLabel(useAbsoluteURLMsg));
        DialogUtil.setMnemonic(absRefToggle, useAbsoluteURLMsg);
        String absURLToolTipMsg = Msg.msg("IC.absURLToolTip");  // NOI18N
        absRefToggle.setToolTipText(DialogUtil.multiLineToHTML(absURLToolTipMsg));
        // The checkbox stays disabled and cleared until the combo holds at least one document
        // item.
        absRefToggle.setSelected(false);
        absRefToggle.setEnabled(false);
        absRefToggle.setActionCommand("toggleAbsoluteReference");  // NOI18N
        absRefToggle.addActionListener(this);
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.bottom = 2;
        add(absRefToggle, DialogUtil.px(c));

        GridBagConstraints c2 = new GridBagConstraints();
        c2.anchor = GridBagConstraints.WEST;

        String containedInDocMsg = Msg.msg("IC.containedInDoc");  // NOI18N
        label = new JLabel(DialogUtil.buttonLabel(containedInDocMsg));
        DialogUtil.setDisplayedMnemonic(label, containedInDocMsg);
        c2.gridx = 0;
        c2.gridy = 0;
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.weightx = 1.0;
        // no insets.
        bottomAreaPanel.add(label, DialogUtil.px(c2));
        label.setLabelFor(docCombo);

        // icon := "Remove"
        IconResource removeIcon = new IconResource(InclusionChooser.class,
                                                   "remove.png");
        removeDocButton = new JButton(removeIcon);
        removeDocButton.setDisabledIcon(removeIcon);
        DialogUtil.setIconic(removeDocButton);
        removeDocButton.setToolTipText(Msg.msg("IC.removeDocToolTip"));
        // Disabled until a document item exists; initDocumentItems and addDoc enable it, and
        // removeDoc disables it again once the combo is empty.
        removeDocButton.setEnabled(false);
        removeDocButton.setActionCommand("removeDoc");
        removeDocButton.addActionListener(this);
        c2.gridx++;
        c2.fill = GridBagConstraints.NONE;
        c2.weightx = 0.0;
        c2.insets.left = 2;
        bottomAreaPanel.add(removeDocButton, DialogUtil.px(c2));

        // icon := "Add"
        IconResource addIcon = new IconResource(InclusionChooser.class,
                                                "add.png");
        addDocButton = new JButton(addIcon);
        addDocButton.setDisabledIcon(addIcon);
        DialogUtil.setIconic(addDocButton);
        addDocButton.setToolTipText(Msg.msg("IC.addDocToolTip"));
        addDocButton.setActionCommand("addDoc");
        addDocButton.addActionListener(this);
        c2.gridx++;
        bottomAreaPanel.add(addDocButton, DialogUtil.px(c2));
    }

    //{{{ Inner classes

    private static final class InclusionChoiceRenderer extends ZebraRenderer {
        /**
         * Font and icons are created lazily on the first render because they derive from the
         * list's font and colors.
         */
        private Font normalFont;

        private TextIcon icon;

        private TextIcon selIcon;

        public InclusionChoiceRenderer() {
            setHorizontalTextPosition(SwingConstants.LEFT);
            setIconTextGap(AWTUtil.px(10));
        }

        /**
         * Uses the includable's id as the cell text and shows its label, if any, as a smaller
         * TextIcon. Text is set left of the icon, so the label appears after the id. The value
         * must be an InclusionChoice.
         */
        public Component getListCellRendererComponent(JList<?> list, Object value,
            int index, boolean isSelected, boolean cellHasFocus)
        {
            Includable includable = ((InclusionChoice) value).includable;
            super.getListCellRendererComponent(list,
                                               includable.id,
                                               index,
                                               isSelected,
                                               cellHasFocus);

            if (icon == null) {
                Font font = list.getFont();

                normalFont = AWTUtil.pxDeriveFont(font, Font.PLAIN, 0);
                Font labelFont = AWTUtil.pxDeriveFont(font, Font.PLAIN, -2);

                // The label color is derived from the list background, and the selected variant
                // from the selection background, so the label stays distinct from both cell
                // backgrounds.
                Color fg = AWTUtil.editHSB(list.getBackground(),
                                           240, 0.3f, -0.5f, true);
                icon = new TextIcon(" ", labelFont, fg, null, list);

                Color selFg = AWTUtil.editHSB(list.getSelectionBackground(),
                                              -1, 0.0f, -0.5f, true);
                selIcon = new TextIcon(" ", labelFont, selFg, null, list);
            }

            setFont(normalFont);

            // Starting from null clears the icon for choices without a label. This matters because
            // the renderer is reused, and otherwise the previous cell's label would remain.
            TextIcon labelIcon = null;

            String label = includable.label;
            if (label != null) {
                if (isSelected) {
                    labelIcon = selIcon;
                } else {
                    labelIcon = icon;
                }
                // One TextIcon per state is reused, and its text is replaced for each cell
                // painted.
                labelIcon.setText(label, list);
            }

            setIcon(labelIcon);
            return this;
        }
    }

    private static final class DocumentItemRenderer
        extends MultiLineLabel implements ListCellRenderer<DocumentItem>
    {
        /**
         * 0 means not yet measured, and -1 means the font reported a width of 0 or less; in that
         * case labels are never shortened.
         */
        private int charWidth;

        private Color fg;
        private Color bg;
        private Color selFg;
        private Color selBg;

        public DocumentItemRenderer() {
            super("", 1, 0);
        }

        @Override
        public Component getListCellRendererComponent(
            JList<? extends DocumentItem> list, DocumentItem value, int index,
            boolean isSelected, boolean cellHasFocus)
        {
            String s = "";
            if (value != null) {
                s = URLUtil.toLabel(value.url);

                // An index below 0 is the combo's own display area, as Swing defines it, so long
                // labels are shortened only in popup rows.
                if (index >= 0) {
                    if (charWidth == 0) {
                        FontMetrics metrics = list.getFontMetrics(list.getFont());
                        charWidth = metrics.charWidth('x');
                        if (charWidth <= 0) {
                            charWidth = -1;
                        }
                    }

                    int maxChars = Integer.MAX_VALUE;
                    if (charWidth > 0) {
                        // Counts how many 'x'-wide characters fit after reserving one, with a
                        // floor of 20. Example: width 310 and charWidth 7 give 303 / 7 = 43. A
                        // 60-character label then keeps its first 43 / 4 = 10 characters, an
                        // ellipsis and its last 43 - 10 - 1 = 32 characters, for 43 in total.
                        maxChars = (list.getWidth() - charWidth) / charWidth;
                        if (maxChars < 20) {
                            maxChars = 20;
                        }
                    }

                    int length = s.length();
                    if (length > maxChars) {
                        int n = maxChars / 4;
                        if (n == 0) {
                            n = 1;
                        }

                        s = s.substring(0, n) +
                            '\u2026' +
                            s.substring(length - (maxChars - n - 1));
                    }
                }
            }

            setText(s);
            // The combo's display area and the popup rows use different MultiLineLabel alignments.
            // On Mac OS only the popup rows are painted opaque.
            if (index < 0) {
                setAlignment(2);
                if (SystemUtil.IS_MAC_OS) {
                    setOpaque(false);
                }
            } else {
                setAlignment(1);
                if (SystemUtil.IS_MAC_OS) {
                    setOpaque(true);
                }
            }

            // Colors are taken once from the first list rendered; later changes to that list's
            // colors are not picked up.
            if (fg == null) {
                fg = list.getForeground();
                bg = list.getBackground();
                selFg = list.getSelectionForeground();
                selBg = list.getSelectionBackground();
            }

            if (isSelected) {
                setForeground(selFg);
                setBackground(selBg);
            } else {
                setForeground(fg);
                setBackground(bg);
            }

            return this;
        }
    }

    //}}}

    public void addInclusionChooserListener(InclusionChooserListener l) {
        // The listener's inclusionSelected method is called on each OK, accepted click or cancel.
        listenerList.add(InclusionChooserListener.class, l);
    }

    public void removeInclusionChooserListener(InclusionChooserListener l) {
        listenerList.remove(InclusionChooserListener.class, l);
    }

    public JButton getOKButton() {
        return okButton;
    }

    public JTextField getTextField() {
        return entry;
    }

    /**
     * Always replaces the document set with a new one from createDocumentSet, discarding any set
     * installed with setDocumentSet.
     */
    public void initCommandEnv(CommandEnv commandEnv) {
        this.commandEnv = commandEnv;
        this.documentSet = createDocumentSet(commandEnv);
    }

    /**
     * Subclasses can override this to supply another set. A null commandEnv gives a
     * CachingDocumentSet without a dialog parent, which shows no status or alerts.
     */
    protected DocumentSet createDocumentSet(CommandEnv commandEnv) {
        return new CachingDocumentSet(commandEnv == null ?
                                      null : commandEnv.getDialogParent(this));
    }

    /**
     * Changes the document set queried by this InclusionChooser in order to
     * fill the list.
     *
     * @param documentSet the new document set. If null, the document set is
     * the one returned by createDocumentSet.
     *
     * @see #getDocumentSet
     */
    public void setDocumentSet(DocumentSet documentSet) {
        if (documentSet == null) {
            documentSet = createDocumentSet(commandEnv);
        }
        this.documentSet = documentSet;

        // Reloads the choices against the new set; this has no effect unless the form is active.
        updateForm();
    }

    /**
     * Returns the document set being used.
     *
     * @see #setDocumentSet
     */
    public DocumentSet getDocumentSet() {
        return documentSet;
    }

    /**
     * Sets the list of most recently used document items.
     * Existing document items (items added via method addDoc) are dropped.
     * If the specified list contains more than MAX_DOCUMENT_ITEMS elements,
     * items at the end are dropped.
     * <p>This method just calls initDocumentItems followed by updateForm.
     *
     * @param items a list containing between 0 and MAX_DOCUMENT_ITEMS
     * elements. May be null.
     *
     * @see #getDocumentItems
     */
    public void setDocumentItems(DocumentItem[] items) {
        initDocumentItems(items);
        updateForm();
    }

    /**
     * Sets the list of most recently used document items.
     * Items at the end are dropped if the specified list contains more
     * than MAX_DOCUMENT_ITEMS elements.
     *
     * @param items a list containing between 0 and MAX_DOCUMENT_ITEMS
     * elements. May be null.
     *
     * @see #getDocumentItems
     */
    public void initDocumentItems(DocumentItem[] items) {
        // Mutes selectDoc while setModel and setSelectedIndex fire combo events. updateForm is not
        // called here; setDocumentItems calls it afterwards.
        updatingDocCombo = true;

        if (items == null) {
            items = new DocumentItem[0];
        } else if (items.length > MAX_DOCUMENT_ITEMS) {
            // Keeps the first entries: with 7 items, indexes 0 to 4 are kept and the last two are
            // dropped.
            DocumentItem[] tmp = new DocumentItem[MAX_DOCUMENT_ITEMS];
            System.arraycopy(items, 0, tmp, 0, MAX_DOCUMENT_ITEMS);
            items = tmp;
        }

        docComboModel =
            new DefaultComboBoxModel<DocumentItem>(items);
        docCombo.setModel(docComboModel);

        if (items.length > 0) {
            docCombo.setSelectedIndex(0);

            removeDocButton.setEnabled(true);
            absRefToggle.setEnabled(true);
            // The checkbox always mirrors the flag of the item at index 0, which is the selected
            // item.
            absRefToggle.setSelected(items[0].isAbsoluteReference());
        } else {
            removeDocButton.setEnabled(false);
            absRefToggle.setSelected(false);
            absRefToggle.setEnabled(false);
        }

        updatingDocCombo = false;
    }

    /**
     * Returns the current list of most recently used document items
     * as a newly created array.
     *
     * @return a list containing between 0 and MAX_DOCUMENT_ITEMS
     * elements.
     *
     * @see #setDocumentItems
     */
    public DocumentItem[] getDocumentItems() {
        // The array is new, but it holds the same DocumentItem objects as the combo, so changing
        // their flags affects the combo's items.
        int length = docComboModel.getSize();
        DocumentItem[] items = new DocumentItem[length];
        for (int i = 0; i < length; i++) {
            items[i] = docComboModel.getElementAt(i);
        }

        return items;
    }

    //{{{ ActionListener

    public void actionPerformed(ActionEvent evt) {
        // Dispatches on the command strings that the constructor assigned; unknown commands are
        // ignored.
        String cmd = evt.getActionCommand();

        if ("ok".equals(cmd)) {
            ok();
        } else if ("cancel".equals(cmd)) {
            cancel();
        } else if ("removeDoc".equals(cmd)) {
            removeDoc();
        } else if ("addDoc".equals(cmd)) {
            addDoc();
        } else if ("selectDoc".equals(cmd)) {
            selectDoc();
        } else if ("toggleAbsoluteReference".equals(cmd)) {
            toggleAbsoluteReference();
        }
    }

    //}}}

    //{{{ MouseListener

    public void mouseClicked(MouseEvent evt) {
        // A single click chooses a row at once. locationToIndex returns the nearest row even for a
        // click below the last one, so the bounds check makes a click on empty space do nothing.
        if (evt.getClickCount() == 1) {
            int index = list.locationToIndex(evt.getPoint());
            if (index >= 0 &&
                list.getCellBounds(index, index).contains(evt.getPoint())) {
                Object choiceObj = list.getModel().getElementAt(index);
                InclusionChoice choice = (InclusionChoice) choiceObj;
                done(choice);
            }
        }
    }

    public void mousePressed(MouseEvent evt) {
    }
    public void mouseReleased(MouseEvent evt) {
    }

    public void mouseEntered(MouseEvent evt) {
    }

    public void mouseExited(MouseEvent evt) {
    }

    //}}}

    /**
     * Removes the selected document item from the document combo.
     *
     * @return false if no document item is selected; true otherwise
     */
    protected boolean removeDoc() {
        // Tells the document set before removing the item. Afterwards the new first item, if any,
        // becomes the selection and the checkbox follows it.
        DocumentItem item = (DocumentItem) docCombo.getSelectedItem();
        if (item == null) {
            return false;
        }

        documentSet.removeDocument(item.url);

        updatingDocCombo = true;

        // Removes by equals, which means by URL.
        docComboModel.removeElement(item);
        if (docComboModel.getSize() > 0) {
            docCombo.setSelectedIndex(0);

            item = docComboModel.getElementAt(0);
            absRefToggle.setSelected(item.isAbsoluteReference());
        } else {
            removeDocButton.setEnabled(false);
            absRefToggle.setSelected(false);
            absRefToggle.setEnabled(false);
        }

        updatingDocCombo = false;

        updateForm();

        return true;
    }

    /**
     * Opens the file chooser at the selected item's URL, or else at the last URL saved in the user
     * preferences. On a choice it saves that URL and puts a fresh item for it at the front of the
     * combo. It returns false if the user cancels.
     */
    protected boolean addDoc() {
        URL predefinedURL = null;

        DocumentItem item = (DocumentItem) docCombo.getSelectedItem();
        if (item != null) {
            predefinedURL = item.url;
        }

        // commandEnv is used without a null check here, so adding a document requires a non-null
        // command environment.
        Preferences userPrefs = commandEnv.getUserPreferences();
        if (predefinedURL == null) {
            predefinedURL = userPrefs.getURL("lastSelectedXMLVariables", null);
        }

        URL url = ChooseURL.chooseOpenFileURL(this, predefinedURL, null);
        if (url == null) {
            return false;
        }

        userPrefs.putURL("lastSelectedXMLVariables", url);
        updatingDocCombo = true;

        // The new item has all flags cleared. Removing any equal item first moves an already
        // listed URL to the front, and its absolute-reference, not-loadable and useless flags are
        // reset, so a document that failed before is loaded again.
        item = new DocumentItem(url, 0);
        docComboModel.removeElement(item);
        docComboModel.insertElementAt(item, 0);
        docCombo.setSelectedIndex(0);

        // At most one item can be over the limit, because only one is inserted. Example: five
        // items plus a new URL make six, and the item at index 5, the least recent, is dropped.
        if (docComboModel.getSize() > MAX_DOCUMENT_ITEMS) {
            docComboModel.removeElementAt(MAX_DOCUMENT_ITEMS);
        }

        removeDocButton.setEnabled(true);
        absRefToggle.setEnabled(true);
        absRefToggle.setSelected(item.isAbsoluteReference());
        updatingDocCombo = false;

        updateForm();

        return true;
    }

    /**
     * Moves the item the user picked to index 0, so the combo stays in most-recently-used order
     * and its selected index is 0 after every change.
     */
    private void selectDoc() {
        if (updatingDocCombo) {
            return;
        }

        int i = docCombo.getSelectedIndex();
        if (i >= 0) {
            updatingDocCombo = true;

            DocumentItem item = docComboModel.getElementAt(i);
            // When i is 0 the item is already first, and only the checkbox and the choices need
            // refreshing.
            if (i > 0) {
                docComboModel.removeElement(item);
                docComboModel.insertElementAt(item, 0);
                docCombo.setSelectedIndex(0);
            }
            absRefToggle.setSelected(item.isAbsoluteReference());

            updatingDocCombo = false;

            updateForm();
        }
    }

    /**
     * Stores the checkbox state in the selected item. No reload is needed, because the flag only
     * affects the InclusionChoice that done builds.
     */
    private void toggleAbsoluteReference() {
        if (updatingDocCombo) {
            return;
        }

        DocumentItem item = (DocumentItem) docCombo.getSelectedItem();
        if (item != null) {
            item.setAbsoluteReference(absRefToggle.isSelected());
        }
    }

    /**
     * Succeeds only when choices exist, the accepted entry is non-blank after trimming, and it
     * equals one choice's id exactly; otherwise badField marks the field and no event fires.
     */
    private void ok() {
        AutoCompletion.ChoicesBase choices =
            (AutoCompletion.ChoicesBase) autoCompletion.getChoices();
        if (choices == null) {
            DialogUtil.badField(entry);
            return;
        }

        String part = autoCompletion.acceptEntry().trim();
        if (part.length() == 0) {
            DialogUtil.badField(entry);
            return;
        }

        InclusionChoice choice = null;

        // For lack of a better way to get all choices as an array of
        // InclusionChoice's.
        InclusionChoice[] choiceArray = (InclusionChoice[]) choices.getAll();

        for (int i = 0; i < choiceArray.length; ++i) {
            InclusionChoice obj = choiceArray[i];

            // Exact, case-sensitive comparison with the includable id; the first match wins.
            if (obj.includable.id.equals(part)) {
                choice = obj;
                break;
            }
        }

        if (choice == null) {
            DialogUtil.badField(entry);
            return;
        }

        done(choice);
    }

    private void cancel() {
        done(null);
    }

    /**
     * Clears the form before notifying, so listeners find it inactive and may call fillForm again
     * right away.
     */
    private void done(InclusionChoice choice) {
        clearForm();

        // The list's choices were built with absoluteReference false, so a copy carries the
        // checkbox's current state instead.
        if (choice != null) {
            // Adjust choice.absoluteReference.
            choice = new InclusionChoice(choice.includable,
                                         choice.inclusionScheme,
                                         absRefToggle.isSelected());
        }

        InclusionChooserEvent evt = new InclusionChooserEvent(this, choice);

        fireInclusionSelected(evt);
    }

    private void fireInclusionSelected(InclusionChooserEvent evt) {
        Object[] listeners = listenerList.getListenerList();

        // EventListenerList stores pairs of class and listener, so the loop steps by two and
        // visits the most recently added listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == InclusionChooserListener.class) {
                InclusionChooserListener listener =
                    (InclusionChooserListener) listeners[i + 1];

                listener.inclusionSelected(evt);
            }
        }
    }

    // ----------------------------------------------------------------
    //
    // Filling the form.
    //
    // ----------------------------------------------------------------

    public void fillForm(URL includingDocURL,
                         SimpleInclusionScheme[] includingDocSchemes,
                         IncludableFilter includableFilter)
    {
        // A missing URL or an empty scheme array only beeps, leaving the form's state and its
        // previous context unchanged.
        if (includingDocURL == null ||
            includingDocSchemes == null ||
            includingDocSchemes.length == 0)
        {
            getToolkit().beep();
            return;
        }

        // Enables the controls only on the change from inactive to active; repeated calls just
        // replace the context.
        if (formActivated != Boolean.TRUE) {
            cancelButton.setEnabled(true);
            okButton.setEnabled(true);
            entry.setEnabled(true);
            list.setEnabled(true);
            formActivated = Boolean.TRUE;
        }

        this.includingDocURL = includingDocURL;
        this.includingDocSchemes = includingDocSchemes;
        this.includableFilter = includableFilter == null ?
            NO_INCLUDABLE_FILTER : includableFilter;

        updateForm();
    }

    /**
     * Queries the selected document, builds choices from it and installs them in the
     * AutoCompletion. It finally schedules focus for the text field. It does nothing while the
     * form is inactive.
     */
    private void updateForm() {
        if (formActivated != Boolean.TRUE) {
            return;
        }

        assert includingDocURL != null;

        InclusionChoice[] choiceArray = null;

        DocumentItem docItem = (DocumentItem) docCombo.getSelectedItem();
        // Items already flagged as not loadable are skipped without another load attempt. Only
        // re-adding the URL through addDoc, which creates an item with cleared flags, retries
        // them.
        if (docItem != null && !docItem.isNotLoadable()) {
            Document includingDoc = documentSet.getDocument(docItem.url);

            if (includingDoc == null) {
                // docItem does not point to a loadable document.
                docItem.setNotLoadable(true);
            } else {
                choiceArray = getChoices(includingDoc, docItem);
            }
        }

        if (choiceArray != null && choiceArray.length > 0) {
            AutoCompletion.ChoicesBase choices;
            if (AutoCompletion.getPreferMinimalChoices()) {
                choices = new AutoCompletion.MinimalChoices(choiceArray);
            } else {
                choices = new AutoCompletion.SimpleChoices(choiceArray);
            }
            autoCompletion.setChoices(choices);

            // A single choice is entered and fully selected, so the user can accept it with Enter
            // or type over it.
            if (choiceArray.length == 1) {
                autoCompletion.setEntry(choiceArray[0].includable.id);
                entry.selectAll();
            } else {
                entry.setText("");
            }
            autoCompletion.suggest();
        } else {
            autoCompletion.setChoices(null);
            entry.setText("");
        }

        // Runs run() on the event thread after the current event, so the focus request happens
        // once pending UI changes are done.
        SwingUtilities.invokeLater(this);
    }

    // Invoked later by updateForm to give the focus to the text field.
    public void run() {
        entry.requestFocus();
    }

    /**
     * A document is useless when it has no XInclusion schemes, none of them is a
     * SimpleInclusionScheme, or its name-matched schemes all list no includables. When no scheme
     * matches by name, or the filter removes everything, an empty array is returned and no alert
     * appears.
     */
    private InclusionChoice[] getChoices(Document includingDoc,
                                         DocumentItem includingDocItem)
    {
        boolean uselessDocument = true;
        HashMap<Object, InclusionChoice> choices = null;

        // Schemes are read from a property of the loaded document; a missing property leaves the
        // document marked useless.
        XInclusionScheme[] xinclusionSchemes = (XInclusionScheme[])
            includingDoc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);

        if (xinclusionSchemes != null && xinclusionSchemes.length > 0) {
            // Is this document useful?
            for (int i = 0; i < xinclusionSchemes.length; ++i) {
                XInclusionScheme xinclusionScheme = xinclusionSchemes[i];

                if (xinclusionScheme instanceof SimpleInclusionScheme) {
                    uselessDocument = false;
                    break;
                }
            }

            if (!uselessDocument) {
                choices = new HashMap<Object, InclusionChoice>();

                boolean foundKnownXInclusionScheme = false;
                boolean foundNonEmptyIncludableList = false;

                for (int i = 0; i < xinclusionSchemes.length; ++i) {
                    XInclusionScheme xinclusionScheme = xinclusionSchemes[i];

                    if (!isKnownInclusionScheme(xinclusionScheme)) {
                        continue;
                    }

                    foundKnownXInclusionScheme = true;

                    SimpleInclusionScheme inclusionScheme =
                        (SimpleInclusionScheme) xinclusionScheme;

                    Includable[] includables =
                        inclusionScheme.listIncludables(includingDoc);

                    if (includables == null || includables.length == 0) {
                        continue;
                    }

                    foundNonEmptyIncludableList = true;

                    includables =
                        includableFilter.filterIncludables(includables);

                    if (includables == null) {
                        continue;
                    }

                    for (int j = 0; j < includables.length; ++j) {
                        Includable includable = includables[j];

                        // Choices are keyed by includable id, so when two schemes list the same
                        // id, the later scheme's entry replaces the earlier one.
                        choices.put(
                            includable.id,
                            new InclusionChoice(includable,
                                                inclusionScheme,
                                                /*absoluteReference=*/false));
                    }
                }

                // Reached only when some scheme is a SimpleInclusionScheme; usefulness then
                // depends on a name-matched scheme returning a non-empty list.
                uselessDocument = foundKnownXInclusionScheme && !foundNonEmptyIncludableList;
            }
        }

        if (uselessDocument) {
            if (!includingDocItem.isUseless()) {
                // Alert the user only once per document item.

                Component dialogParent = commandEnv.getDialogParent(this);
                // Without a dialog parent no alert is shown, but the item is still flagged, so no
                // alert appears later either.
                if (dialogParent != null) {
                    Alert.showInfo(dialogParent, Msg.msg(
                            "IC.documentIsUseless",  // NOI18N
                            URLUtil.toLabel(includingDocItem.url)));
                }

                includingDocItem.setUseless(true);
            }

            return null;
        }

        // Arrays.sort without a comparator relies on InclusionChoice's natural ordering; sorting
        // is skipped for zero or one choice.
        InclusionChoice[] choiceArray = new InclusionChoice[choices.size()];
        choices.values().toArray(choiceArray);

        if (choiceArray.length > 1) {
            Arrays.sort(choiceArray);
        }

        return choiceArray;
    }

    /**
     * Linear scan comparing scheme names with the including document's schemes; it assumes
     * fillForm has set includingDocSchemes.
     */
    private boolean isKnownInclusionScheme(XInclusionScheme xinclusionScheme) {
        String uri = xinclusionScheme.getSchemeName();

        for (int j = 0; j < includingDocSchemes.length; ++j) {
            String candidate = includingDocSchemes[j].getSchemeName();
            if (uri.equals(candidate)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears the form (disables and resets the text field and the list,
     * forgets the URL of the including document).
     *
     * @see #fillForm
     */
    public void clearForm() {
        // Does nothing if the form is already inactive; the first call always runs, because
        // formActivated starts as null.
        if (formActivated != Boolean.FALSE) {
            autoCompletion.setChoices(null);
            list.setEnabled(false);
            entry.setText("");
            entry.setEnabled(false);
            okButton.setEnabled(false);
            cancelButton.setEnabled(false);

            // Only the URL is forgotten; the schemes and the filter stay until the next fillForm
            // replaces them.
            includingDocURL = null;
            formActivated = Boolean.FALSE;
        }
    }
}
