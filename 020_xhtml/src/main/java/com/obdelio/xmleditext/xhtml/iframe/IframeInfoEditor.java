/*
 * A Swing dialog for entering or editing the attributes of an HTML iframe: source location, width,
 * height, sandbox tokens and the allowfullscreen and allowpaymentrequest flags. A caller builds
 * the dialog, then calls editInfo, which fills the fields from an initial IframeInfo, shows the
 * dialog and returns whatever ok or cancel left in result. The paste button, the browse button and
 * the sandbox checkbox carry action commands that match the public methods pasteEmbeddedCode,
 * chooseSource and toggleSandbox. Source text is checked against the document's base URL and, when
 * chosen from a file, kept relative to it where possible.
 */
package com.obdelio.xmleditext.xhtml.iframe;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.ClipboardHelper;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.StringList;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.ProcessingInstruction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;

public final class IframeInfoEditor extends DialogBase
{
    /**
     * URL from which the XML document being edited has been loaded.
     * May be null.
     */
    public final URL baseURL;

    private JTextField sourceField;
    private JButton pasteButton;
    private JButton sourceButton;

    private JTextField widthField;
    private JTextField heightField;

    private JCheckBox sandboxToggle;
    private JList<String> sandboxOptionList;

    private JCheckBox allowfullscreenToggle;
    private JCheckBox allowpaymentrequestToggle;

    /**
     * Set by ok and cleared by cancel and by editInfo just before the dialog is shown, so editInfo
     * returns null unless ok completed during that showing.
     */
    private IframeInfo result;
    /**
     * Static, so it is shared by every instance; a later dialog's file chooser starts from the
     * previous choice when its own source field holds nothing that resolves to a URL.
     */
    private static URL lastSelectedURL;

    public IframeInfoEditor(Component anchor, String title,
                            URL baseURL, boolean editingInsert)
    {
        super(anchor, title, true);

        this.baseURL = baseURL;

        // DialogBase button flags.
        int options = 0x4A;
        // The flag added here depends on whether the dialog inserts a new iframe or edits an
        // existing one; the combined value goes to initialize.
        if (editingInsert)
            options |= 0x20;
        else
            options |= 0x10;

        initialize(anchor, options);

        setHelpId("iframe_editor_dialog");
    }

    protected java.awt.Component createForm()
    {
        // Stacks the three sub-forms vertically: source on top, size in the middle, sandbox
        // options at the bottom.
        JPanel form = new JPanel(DialogUtil.pxBorderLayout(0, 10));
        form.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

        form.add(createSourceForm(), BorderLayout.NORTH);
        form.add(createSizeForm(), BorderLayout.CENTER);
        form.add(createSandboxForm(), BorderLayout.SOUTH);

        return form;
    }

    protected JPanel createSourceForm()
    {
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createTitledBorder((Border) null));
        GridBagConstraints gc = new GridBagConstraints();

        // One GridBagConstraints is changed between adds, so each setting made for a cell carries
        // over to the following cells until it is reset.
        gc.insets.top = 5;
        gc.insets.left = 5;
        gc.anchor = GridBagConstraints.WEST;

        String text = Msg.msg("IIE.source");
        JLabel label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);

        // Row 0 holds the label and the two icon buttons, row 1 the source field spanning all
        // three columns, row 2 the hint.
        gc.gridx = 0; gc.gridy = 0;
        gc.anchor = GridBagConstraints.SOUTHWEST;
        form.add(label, DialogUtil.px(gc));

        Icon pasteIcon = new IconResource(IframeInfoEditor.class, "pasteFromYouTube.png");
        pasteButton = new JButton(pasteIcon);
        // Using the same icon when disabled keeps the button's look unchanged if it is disabled.
        pasteButton.setDisabledIcon(pasteIcon);
        DialogUtil.setIconic(pasteButton);
        pasteButton.setToolTipText(DialogUtil.multiLineToHTML(Msg.msg("IIE.pasteToolTip")));
        pasteButton.setActionCommand("pasteEmbeddedCode");
        pasteButton.addActionListener(this);

        ++gc.gridx;
        gc.insets.left = gc.insets.right = 5;
        form.add(pasteButton, DialogUtil.px(gc));

        Icon selectIcon = new IconResource(IframeInfoEditor.class, "browse.png");
        sourceButton = new JButton(selectIcon);
        sourceButton.setDisabledIcon(selectIcon);
        DialogUtil.setIconic(sourceButton);
        sourceButton.setToolTipText(Msg.msg("IIE.browseToolTip"));
        sourceButton.setActionCommand("chooseSource");
        sourceButton.addActionListener(this);

        ++gc.gridx;
        gc.anchor = GridBagConstraints.EAST;
        form.add(sourceButton, DialogUtil.px(gc));

        sourceField = new JTextField(50);

        gc.gridx = 0; ++gc.gridy;
        gc.gridwidth = 3;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets.top = 2;
        form.add(sourceField, DialogUtil.px(gc));

        label.setLabelFor(sourceField);

        // The hint shows the base URL relative paths are resolved against, or "???" when there is
        // none.
        HintLabel hint = new HintLabel(Msg.msg("IIE.relativePathHint",
                                                baseLabel(baseURL)));
        gc.gridy += 1;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0;
        gc.insets.bottom = 5;
        form.add(hint, DialogUtil.px(gc));

        return form;
    }

    private static String baseLabel(URL baseURL)
    {
        // "???" is the placeholder shown when there is no base URL; getLocation treats that same
        // text in the source field as an empty entry.
        String baseLabel = "???";

        if (baseURL != null)
            baseLabel = URLUtil.toDisplayForm(baseURL);

        return baseLabel;
    }

    /**
     * Reads clipboard text that must start, once trimmed, with "<iframe", keeps the part between
     * the tag name and the last quote, parses it as name="value" pairs and copies an accepted src
     * and positive width and height into the fields. An error is shown only when nothing at all
     * was accepted, so a rejected src with a valid width still counts as success.
     */
    public void pasteEmbeddedCode()
    {
        boolean pasted = false;

        String embedded = ClipboardHelper.getString(null);

        if (embedded != null &&
            (embedded = embedded.trim()).startsWith("<iframe")) {

            // This code will never handle correctly something like:
            // <iframe src="http://host/path" title='Example > 5' ...>

            int end = embedded.lastIndexOf('"');
            // Single quotes are looked for only when the text has no double quote at all.
            if (end < 0) end = embedded.lastIndexOf('\'');

            // 7 is the length of "<iframe". For width="560" height="315" frameborder="0"></iframe>
            // after the tag name, end is the quote after 0, so substring(7, end+1) drops the
            // closing markup and leaves only the attribute pairs.
            if (end > 7) // /<iframe/
                embedded = embedded.substring(7, end+1).trim();

            String[] attrs = ProcessingInstruction.parsePseudoAttributes(embedded);
            if (attrs != null) {
                // The parsed array is flat, alternating name and value, hence the step of two.
                for (int i = 0; i < attrs.length; i += 2) {
                    String key = attrs[i];
                    // Values are unescaped first, so an &amp; inside src reaches the field as a
                    // plain &.
                    String val = XMLText.unescapeXML(attrs[i+1]).trim();

                    if ("src".equals(key)) {
                        // Only an http or https source containing "youtu" is taken; any other src
                        // is skipped without error.
                        if (val.startsWith("http") && val.contains("youtu")) {
                            sourceField.setText(val);
                            pasted = true;
                        }
                    } else if ("width".equals(key) || "height".equals(key)) {
                        // -1 remains when the value is not an integer, so non-numeric, zero and
                        // negative sizes all fail the size > 0 test and are ignored.
                        int size = -1;
                        try {
                            size = Integer.parseInt(val);
                        } catch (NumberFormatException e) {
                        }

                        if (size > 0) {
                            JTextField field = ("width".equals(key) ?
                                                widthField : heightField);
                            field.setText(val);
                            pasted = true;
                        }
                    }
                }
            }
        }

        if (!pasted)
            Alert.showError(this, Msg.msg("IIE.cannotParseEmbedCode"));
    }

    /**
     * Picks the chooser's starting location in order: the field's text resolved against baseURL,
     * then the last URL chosen in any dialog, then baseURL; text that does not resolve falls
     * through silently.
     */
    public void chooseSource()
    {
        URL initial = null;
        String value = sourceField.getText().trim();

        if (value.length() > 0) {
            try {
                initial = URLUtil.createURL(baseURL, value);
            } catch (MalformedURLException e) {
            }
        }

        if (initial == null) {
            initial = lastSelectedURL;
            if (initial == null)
                initial = baseURL;
        }

        initial = ChooseURL.chooseOpenFileURL(this, initial, null);
        // A null result means the chooser was dismissed; the field and lastSelectedURL stay
        // unchanged.
        if (initial == null)
            return;

        lastSelectedURL = initial;
        sourceField.setText(toRelativeLocation(initial));
    }

    private String toRelativeLocation(URL url)
    {
        // Returns the raw path of url relative to baseURL when URLUtil can produce one, otherwise
        // the URL's full external form, which is also the outcome whenever baseURL is null.
        String relative = null;
        
        if (baseURL != null)
            relative = URLUtil.getRawRelativePath(url, baseURL);

        if (relative == null)
            relative = url.toExternalForm();

        return relative;
    }

    protected JPanel createSizeForm()
    {
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createTitledBorder((Border) null));
        GridBagConstraints gc = new GridBagConstraints();

        gc.insets.top = 5;
        gc.insets.left = 5;
        gc.anchor = GridBagConstraints.WEST;

        String text = Msg.msg("IIE.width");
        JLabel label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);

        // A single row holds width label, width field, height label and height field; the hint
        // below spans all four columns.
        gc.gridx = 0; gc.gridy = 0;
        form.add(label, DialogUtil.px(gc));

        widthField = new JTextField(10);

        ++gc.gridx;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1;
        form.add(widthField, DialogUtil.px(gc));

        label.setLabelFor(widthField);

        text = Msg.msg("IIE.height");
        label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);

        ++gc.gridx;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0;
        gc.anchor = GridBagConstraints.EAST;
        // The wider left inset separates the height pair from the width field.
        gc.insets.left = 20;
        form.add(label, DialogUtil.px(gc));

        heightField = new JTextField(10);

        ++gc.gridx;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets.left = gc.insets.right = 5;
        form.add(heightField, DialogUtil.px(gc));

        label.setLabelFor(heightField);

        HintLabel hint = new HintLabel(Msg.msg("IIE.sizeHint"));
        gc.gridx = 0; ++gc.gridy;
        gc.gridwidth = 4;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0;
        gc.insets.top = 2;
        gc.insets.bottom = 5;
        form.add(hint, DialogUtil.px(gc));

        return form;
    }

    protected JPanel createSandboxForm()
    {
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createTitledBorder((Border) null));
        GridBagConstraints gc = new GridBagConstraints();

        gc.insets.top = 5;
        gc.insets.left = gc.insets.right = 5;
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1;

        String text = Msg.msg("IIE.sandbox");
        sandboxToggle = new JCheckBox(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(sandboxToggle, text);
        sandboxToggle.setActionCommand("toggleSandbox");
        sandboxToggle.addActionListener(this);

        // Column 0 holds, in order, the sandbox checkbox, the indented options label, the token
        // list and the two allow checkboxes.
        gc.gridx = gc.gridy = 0;
        form.add(sandboxToggle, DialogUtil.px(gc));

        String sandboxOptions = Msg.msg("IIE.sandboxOptions");
        JLabel label = new JLabel(DialogUtil.buttonLabel(sandboxOptions));
        DialogUtil.setDisplayedMnemonic(label, sandboxOptions);
        
        gc.gridy += 1;
        gc.insets.top = 5;
        gc.insets.left = 25;
        form.add(label, DialogUtil.px(gc));

        // The list shows SANDBOX_OPTIONS in array order, so a list index equals an array index;
        // editInfo relies on this when it selects tokens.
        sandboxOptionList = new JList<String>(SANDBOX_OPTIONS);

        sandboxOptionList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Multiple selection lets any combination of tokens be chosen; five rows are visible and
        // the rest scroll.
        sandboxOptionList.setVisibleRowCount(5);

        JScrollPane sp = DialogUtil.createScrollPane(sandboxOptionList);

        gc.gridy += 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1;
        form.add(sp, DialogUtil.px(gc));

        allowfullscreenToggle =
            new JCheckBox(Msg.msg("IIE.allowfullscreen"));

        gc.gridy += 1;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0;
        gc.insets.left = 5;
        form.add(allowfullscreenToggle, DialogUtil.px(gc));

        allowpaymentrequestToggle =
            new JCheckBox(Msg.msg("IIE.allowpaymentrequest"));

        gc.gridy += 1;
        gc.insets.top = 5;
        gc.insets.bottom = 5;
        form.add(allowpaymentrequestToggle, DialogUtil.px(gc));

        return form;
    }

    /**
     * Order is significant: selection indices in editInfo are computed with indexOf on this array.
     */
    private static final String SANDBOX_OPTIONS[] = {
        "allow-forms",
        "allow-modals",
        "allow-orientation-lock",
        "allow-pointer-lock",
        "allow-popups",
        "allow-popups-to-escape-sandbox",
        "allow-presentation",
        "allow-same-origin",
        "allow-scripts",
        "allow-top-navigation",
        "allow-top-navigation-by-user-activation"
    };

    /**
     * Keeps the token list enabled only while the sandbox checkbox is on; editInfo calls it after
     * setting that checkbox so the initial state agrees.
     */
    public void toggleSandbox()
    {
        boolean enable = sandboxToggle.isSelected();
        sandboxOptionList.setEnabled(enable);
    }

    /**
     * Validates the source, then width, then height; the first failure shows its reason and
     * returns with the dialog still open and result unchanged.
     */
    public void ok()
    {
        String source;
        int width = -1;
        int height = -1;

        try {
            source = getLocation(sourceField, baseURL);
            width = getSize(widthField);
            height = getSize(heightField);
        } catch (Exception e) {
            Alert.showError(this, ThrowableUtil.reason(e));
            return;
        }

        // An unchecked sandbox box yields null, while a checked box with no tokens selected yields
        // an empty array.
        String[] sandbox = null;
        if (sandboxToggle.isSelected()) {
            sandbox = sandboxOptionList.getSelectedValuesList().toArray(
                                        StringList.EMPTY_LIST);
        }

        // These flags are either TRUE or null; ok never produces FALSE.
        Boolean allowfullscreen = null;
        if (allowfullscreenToggle.isSelected())
            allowfullscreen = Boolean.TRUE;

        Boolean allowpaymentrequest = null;
        if (allowpaymentrequestToggle.isSelected())
            allowpaymentrequest = Boolean.TRUE;

        result = new IframeInfo(source, width, height, sandbox,
                                allowfullscreen, allowpaymentrequest);

        // Hiding the dialog lets the setVisible(true) call in editInfo return with result set.
        setVisible(false);
        dispose();
    }

    /**
     * Returns null for an empty field or the "???" placeholder. Other text only has to resolve
     * against baseURL; the text as typed, possibly relative, is returned, not the resolved URL.
     */
    private static String getLocation(JTextField field, URL baseURL)
        throws RuntimeException
    {
        String source = field.getText().trim();

        if (source.length() == 0 || "???".equals(source))
            source = null;
        else {
            try {
                URLUtil.createURL(baseURL, source);
            } catch (MalformedURLException e) {
                // The field is marked before the exception so the message refers to a visibly
                // flagged field.
                DialogUtil.badField(field);
                throw new RuntimeException(Msg.msg("IIE.notAnURL", source,
                                                    baseLabel(baseURL)));
            }
        }

        return source; // may be null
    }

    /**
     * Returns -1 for an empty field, meaning no size. "abc" leaves size at -1 and "0" parses to 0;
     * both fail size <= 0 and throw, while "640" returns 640.
     */
    private static int getSize(JTextField field)
        throws RuntimeException
    {
        int size = -1;
        String sizeText = field.getText().trim();

        if (sizeText.length() > 0) {
            try {
                size = Integer.parseInt(sizeText);
            } catch (NumberFormatException e) {
            }

            if (size <= 0) {
                DialogUtil.badField(field);
                throw new RuntimeException(Msg.msg("IIE.notAStrictPosInt", sizeText));
            }
        }

        return size;
    }

    /**
     * Clearing result makes editInfo return null for a cancelled dialog.
     */
    public void cancel()
    {
        result = null;
        setVisible(false);
        dispose();
    }

    /**
     * Closing the window is handled exactly as a cancel.
     */
    public void close()
    {
        cancel();
    }

    /**
     * A non-null documentBase replaces the source with its location relative to baseURL while
     * width, height, sandbox and flags are carried over; with no initial value, one holding only
     * that source is created.
     */
    public IframeInfo editInfo(IframeInfo initialValue, URL documentBase)
    {
        if (documentBase != null) {
            String source = toRelativeLocation(documentBase);
            if (initialValue == null)
                initialValue = new IframeInfo(source, -1, -1, null, null, null);
            else {
                initialValue = new IframeInfo(source,
                                        initialValue.width, initialValue.height,
                                        initialValue.sandbox,
                                        initialValue.allowfullscreen,
                                        initialValue.allowpaymentrequest);
            }
        }

        if (initialValue != null) {
            sourceField.setText(initialValue.src == null ? "" : initialValue.src);

            // Sizes of zero or less display as an empty field, matching the -1 that getSize
            // returns for empty text.
            widthField.setText(initialValue.width <= 0 ? "" :
                                Integer.toString(initialValue.width));
            heightField.setText(initialValue.height <= 0 ? "" :
                                Integer.toString(initialValue.height));

            if (initialValue.sandbox != null) {
                sandboxToggle.setSelected(true);
                
                final int n = initialValue.sandbox.length;
                int[] indices = new int[n];
                int m = 0;

                // Tokens not found in SANDBOX_OPTIONS are dropped. For {"allow-forms", "foo"}, n
                // is 2, only index 0 is stored, m ends at 1 and the array is trimmed to {0}.
                for (int i = 0; i < n; ++i) {
                    String option = initialValue.sandbox[i];
                    int k = StringList.indexOf(SANDBOX_OPTIONS, option);

                    if (k >= 0)
                        indices[m++] = k;
                }

                // Trimming avoids passing the unused zero slots of indices, which would otherwise
                // select index 0.
                if (m != n) {
                    int[] tmp = new int[m];
                    System.arraycopy(indices, 0, tmp, 0, m);
                    indices = tmp;
                }

                sandboxOptionList.setSelectedIndices(indices);
            }

            // Any non-null value, FALSE included, checks the box.
            if (initialValue.allowfullscreen != null)
                allowfullscreenToggle.setSelected(true);

            if (initialValue.allowpaymentrequest != null)
                allowpaymentrequestToggle.setSelected(true);
        }
        
        toggleSandbox();

        // The first of DialogBase's buttons becomes the default, so Enter activates it.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        sourceField.requestFocus();

        // result is cleared before showing so a value left from an earlier showing of this dialog
        // is not returned again.
        result = null;
        setVisible(true);

        return result;
    }
}
