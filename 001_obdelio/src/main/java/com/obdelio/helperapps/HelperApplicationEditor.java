/*
 * Modal dialog that edits one helper-application entry: the criteria that recognise a file type
 * (description, MIME types, extensions, magic strings, XML name patterns) and the command that
 * opens matching files. editEntry clears the form, fills it from an existing entry if one is
 * given, shows the dialog and returns result once the dialog is hidden. ok() parses each text
 * field, converting magic strings and XML name patterns through parseMagicString and
 * parseXMLNamePattern, and maps the selected radio button to a command string; formatMagicString
 * and formatXMLNamePattern do the reverse when an entry is loaded. editEntry relies on the
 * components created by createForm, and result is set only by ok() on success and cleared by
 * cancel().
 */
package com.obdelio.helperapps;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.Base16;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.UnsupportedEncodingException;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class HelperApplicationEditor extends DialogBase
{
    private JTextField descriptionField;
    private JTextField mimeTypesField;
    private JTextField extensionsField;
    private JTextField magicStringsField;
    private JTextField xmlNamePatternsField;
    private ButtonGroup helperGroup;
    private JRadioButton applicationToggle;
    private JRadioButton defaultViewerToggle;
    private JRadioButton textEditorToggle;
    private JRadioButton internalHelperToggle;
    private JButton chooseApplicationButton;
    private JTextField applicationField;

    /**
     * Stays null until ok() builds a valid entry; cancel() sets it back to null. editEntry returns
     * it after setVisible(true) returns, which relies on the dialog blocking until ok() or
     * cancel() hides it.
     */
    private HelperApplications.Entry result = null;

    public HelperApplicationEditor(Component dialogAnchor)
    {
        // The title is left empty here because editEntry sets it on every use.
        super(dialogAnchor, "", true);

        initialize(dialogAnchor, 90);
    }

    protected Component createForm()
    {
        JPanel content = new JPanel(new GridBagLayout());
        // One constraints object is reused for every row. Each block changes only the values it
        // needs and increments gridy, so fill, weightx and insets left by the previous block carry
        // over unless reset.
        GridBagConstraints gbc = new GridBagConstraints();
        // Labels, fields and hints span both columns; only the application radio row splits into a
        // radio cell and a browse-button cell.
        gbc.gridwidth = 2;
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.anchor = GridBagConstraints.WEST;

        String desc = Msg.msg("helper.editor.description");
        JLabel descriptionLabel = new JLabel(DialogUtil.buttonLabel(desc));
        DialogUtil.setDisplayedMnemonic(descriptionLabel, desc);
        gbc.gridx = 0;
        gbc.gridy = 0;
        content.add(descriptionLabel, DialogUtil.px(gbc));

        descriptionField = new JTextField(40);
        // With action command "ok", pressing Enter in any of the text fields sends the same
        // command as the OK button.
        descriptionField.setActionCommand("ok");
        descriptionField.addActionListener(this);
        ++gbc.gridy;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets.top = 2;
        content.add(descriptionField, DialogUtil.px(gbc));
        descriptionLabel.setLabelFor(descriptionField);

        String mt = Msg.msg("helper.editor.mimeTypes");
        JLabel mimeTypesLabel = new JLabel(DialogUtil.buttonLabel(mt));
        DialogUtil.setDisplayedMnemonic(mimeTypesLabel, mt);
        ++gbc.gridy;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets.top = 10;
        content.add(mimeTypesLabel, DialogUtil.px(gbc));

        mimeTypesField = new JTextField(40);
        mimeTypesField.setActionCommand("ok");
        mimeTypesField.addActionListener(this);
        ++gbc.gridy;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets.top = 2;
        content.add(mimeTypesField, DialogUtil.px(gbc));
        mimeTypesLabel.setLabelFor(mimeTypesField);

        // The hint combines a message built from example MIME types with a second, bullet-prefixed
        // line about entering several items.
        HintLabel mimeTypesHint = new HintLabel(
            Msg.msg("helper.editor.mimeTypesHint",
                    "text/plain, image/jpeg, " +
                    "application/pdf, application/x-java-help-index") +
            "\n\u2022 " + Msg.msg("helper.editor.multipleItemsHint"));
        ++gbc.gridy;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        content.add(mimeTypesHint, DialogUtil.px(gbc));

        String ext = Msg.msg("helper.editor.extensions");
        JLabel extensionsLabel = new JLabel(DialogUtil.buttonLabel(ext));
        DialogUtil.setDisplayedMnemonic(extensionsLabel, ext);
        ++gbc.gridy;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets.top = 10;
        content.add(extensionsLabel, DialogUtil.px(gbc));

        extensionsField = new JTextField(40);
        extensionsField.setActionCommand("ok");
        extensionsField.addActionListener(this);
        ++gbc.gridy;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets.top = 2;
        content.add(extensionsField, DialogUtil.px(gbc));
        extensionsLabel.setLabelFor(extensionsField);

        HintLabel extensionsHint = new HintLabel(
            Msg.msg("helper.editor.extensionsHint", "txt, jpeg, jpg, pdf, hhp"));
        ++gbc.gridy;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        content.add(extensionsHint, DialogUtil.px(gbc));

        String ms = Msg.msg("helper.editor.magicStrings");
        JLabel magicStringsLabel = new JLabel(DialogUtil.buttonLabel(ms));
        DialogUtil.setDisplayedMnemonic(magicStringsLabel, ms);
        ++gbc.gridy;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets.top = 10;
        content.add(magicStringsLabel, DialogUtil.px(gbc));

        magicStringsField = new JTextField(40);
        magicStringsField.setActionCommand("ok");
        magicStringsField.addActionListener(this);
        ++gbc.gridy;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets.top = 2;
        content.add(magicStringsField, DialogUtil.px(gbc));
        magicStringsLabel.setLabelFor(magicStringsField);

        // The examples show the two forms parseMagicString accepts: quoted ASCII text and Base16
        // digits.
        HintLabel magicStringsHint = new HintLabel(
            Msg.msg("helper.editor.magicStringsHint",
                    "\"II\", 4949, \"MM\", 4D4D, \"GIF87a\", \"GIF89a\", " +
                    "89504E47"));
        ++gbc.gridy;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        content.add(magicStringsHint, DialogUtil.px(gbc));

        String xnp = Msg.msg("helper.editor.xmlNamePatterns");
        JLabel xmlNamePatternsLabel = new JLabel(DialogUtil.buttonLabel(xnp));
        DialogUtil.setDisplayedMnemonic(xmlNamePatternsLabel, xnp);
        ++gbc.gridy;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets.top = 10;
        content.add(xmlNamePatternsLabel, DialogUtil.px(gbc));

        xmlNamePatternsField = new JTextField(40);
        xmlNamePatternsField.setActionCommand("ok");
        xmlNamePatternsField.addActionListener(this);
        ++gbc.gridy;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets.top = 2;
        content.add(xmlNamePatternsField, DialogUtil.px(gbc));
        xmlNamePatternsLabel.setLabelFor(xmlNamePatternsField);

        // The examples show the forms parseXMLNamePattern accepts: {namespace}localName, a
        // wildcard local name, a wildcard namespace and a name without braces.
        HintLabel xmlNamePatternsHint = new HintLabel(
            Msg.msg("helper.editor.xmlNamePatternsHint",
                    "{http://www.w3.org/2000/svg}svg, " +
                    "{http://www.w3.org/2000/svg}*, {*}svg,\n" +
                    "{http://www.w3.org/1998/Math/MathML}math"));
        ++gbc.gridy;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        content.add(xmlNamePatternsHint, DialogUtil.px(gbc));

        helperGroup = new ButtonGroup();

        String app = Msg.msg("helper.editor.application");
        applicationToggle = new JRadioButton(DialogUtil.buttonLabel(app));
        DialogUtil.setMnemonic(applicationToggle, app);
        // Preselecting this button means the group starts with one selection, and editEntry
        // restores it on each use.
        applicationToggle.setSelected(true);
        applicationToggle.setActionCommand("helperSelected");
        applicationToggle.addActionListener(this);
        ++gbc.gridy;
        // The radio button and the browse button share this row, each in one column.
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets.top = 30;
        content.add(applicationToggle, DialogUtil.px(gbc));
        helperGroup.add(applicationToggle);

        IconResource chooseIcon =
            new IconResource(HelperApplicationEditor.class, "browse.png");
        chooseApplicationButton = new JButton(chooseIcon);
        chooseApplicationButton.setDisabledIcon(chooseIcon);
        DialogUtil.setIconic(chooseApplicationButton);
        chooseApplicationButton.setToolTipText(
            Msg.msg("helper.chooseApplication"));
        chooseApplicationButton.setActionCommand("chooseApplication");
        chooseApplicationButton.addActionListener(this);
        ++gbc.gridx;
        // EAST pushes the browse button to the right edge of its cell.
        gbc.anchor = GridBagConstraints.EAST;
        content.add(chooseApplicationButton, DialogUtil.px(gbc));

        applicationField = new JTextField(40);
        gbc.gridx = 0;
        ++gbc.gridy;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        // Width, anchor and right inset are restored after the split row so that the command field
        // spans both columns again.
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.top = 2;
        // The larger left inset indents the command field beneath its radio button.
        gbc.insets.left = 25;
        gbc.insets.right = 5;
        content.add(applicationField, DialogUtil.px(gbc));

        HintLabel commandHint =
            new HintLabel(HelperApplicationsOptions.commandHint());
        ++gbc.gridy;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        content.add(commandHint, DialogUtil.px(gbc));

        // The remaining helper choices sit side by side in one row inside this box.
        Box box = Box.createHorizontalBox();
        ++gbc.gridy;
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.bottom = 5;
        content.add(box, DialogUtil.px(gbc));

        String dv = Msg.msg("helper.editor.defaultViewer");
        defaultViewerToggle = new JRadioButton(DialogUtil.buttonLabel(dv));
        DialogUtil.setMnemonic(defaultViewerToggle, dv);
        defaultViewerToggle.setActionCommand("helperSelected");
        defaultViewerToggle.addActionListener(this);
        box.add(defaultViewerToggle);
        helperGroup.add(defaultViewerToggle);

        int pw5 = AWTUtil.px(5);
        box.add(Box.createHorizontalStrut(pw5));

        String te = Msg.msg("helper.editor.textEditor");
        textEditorToggle = new JRadioButton(DialogUtil.buttonLabel(te));
        DialogUtil.setMnemonic(textEditorToggle, te);
        textEditorToggle.setActionCommand("helperSelected");
        textEditorToggle.addActionListener(this);
        box.add(textEditorToggle);
        helperGroup.add(textEditorToggle);

        // The internal-helper button is created only when an internal helper exists. Otherwise
        // internalHelperToggle stays null, which is why editEntry and ok() test ih != null before
        // touching it.
        InternalHelper ih = HelperApplications.getInternalHelper();
        if( ih != null ) {
            box.add(Box.createHorizontalStrut(pw5));

            String ihl = Msg.msg("helper.editor.internalHelper",
                                 ih.getLabel());
            internalHelperToggle = new JRadioButton(DialogUtil.buttonLabel(ihl));
            DialogUtil.setMnemonic(internalHelperToggle, ihl);
            internalHelperToggle.setActionCommand("helperSelected");
            internalHelperToggle.addActionListener(this);
            box.add(internalHelperToggle);
            helperGroup.add(internalHelperToggle);
        }

        return content;
    }

    /**
     * Enables the command field and browse button only while "application" is selected. Every
     * radio button triggers it, and editEntry calls it so that the enabled state matches the
     * preloaded choice.
     */
    public void helperSelected()
    {
        boolean selected = applicationToggle.isSelected();

        chooseApplicationButton.setEnabled(selected);
        applicationField.setEnabled(selected);
    }

    public void chooseApplication()
    {
        // A null from chooseCommand leaves the field's current text unchanged.
        String cmd = HelperApplicationsOptions.chooseCommand(this);

        if( cmd != null )
            applicationField.setText(cmd);
    }

    /**
     * A null dft opens a blank form for a new entry; otherwise its values are copied into the
     * fields. Returns the new entry, or null if the dialog was cancelled.
     */
    public HelperApplications.Entry editEntry(HelperApplications.Entry dft,
                                              String title)
    {
        setTitle(title);

        // Every field is cleared first, so values from an earlier call on the same dialog do not
        // leak into this one.
        descriptionField.setText("");
        mimeTypesField.setText("");
        extensionsField.setText("");
        magicStringsField.setText("");
        xmlNamePatternsField.setText("");
        applicationToggle.setSelected(true);
        applicationField.setText("");

        if( dft != null ) {
            FileType fileType = dft.fileType;

            if( fileType.description != null )
                descriptionField.setText(fileType.description);

            // Lists are joined with single spaces for display; ok() reads them back through
            // StringUtil.split.
            if( fileType.mimeTypes != null )
                mimeTypesField.setText(StringUtil.join(' ', fileType.mimeTypes));
            if( fileType.extensions != null )
                extensionsField.setText(StringUtil.join(' ', fileType.extensions));
            if( fileType.magicStrings != null ) {
                StringBuilder sb = new StringBuilder();

                // Each magic string is written in its own textual form by formatMagicString, with
                // a space between entries.
                for(int i = 0; i < fileType.magicStrings.length; i++) {
                    byte[] magicString = fileType.magicStrings[i];

                    if( i > 0 )
                        sb.append(' ');

                    formatMagicString(magicString, sb);
                }

                magicStringsField.setText(sb.toString());
            }
            if( fileType.xmlNamePatterns != null ) {
                StringBuilder sb = new StringBuilder();

                // Each pattern becomes "{uri}name" or a bare name, separated by spaces.
                for(int i = 0; i < fileType.xmlNamePatterns.length; i++) {
                    String[] pattern = fileType.xmlNamePatterns[i];

                    if( i > 0 )
                        sb.append(' ');

                    formatXMLNamePattern(pattern, sb);
                }

                xmlNamePatternsField.setText(sb.toString());
            }

            // An exact match with the internal helper's template selects that helper, and a
            // command starting "helper(text/plain)" or "helper(defaultViewer)" selects the
            // matching button. Any other command goes into the command field, leaving the
            // application button selected from the reset above.
            if( dft.command != null ) {
                InternalHelper ih = HelperApplications.getInternalHelper();

                if( ih != null && dft.command.equals(ih.getCommandTemplate()) )
                    internalHelperToggle.setSelected(true);
                else if( dft.command.startsWith("helper(text/plain)") )
                    textEditorToggle.setSelected(true);
                else if( dft.command.startsWith("helper(defaultViewer)") )
                    defaultViewerToggle.setSelected(true);
                else
                    applicationField.setText(dft.command);
            }
        }

        // Must run after the selection is restored, or the command field's enabled state would
        // reflect the previous use.
        helperSelected();
        // Makes the first dialog button the root pane's default button, so Enter activates it.
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);

        descriptionField.requestFocus();
        setVisible(true);

        return result;
    }

    /**
     * Writes one byte array as text that parseMagicString accepts. Printable ASCII goes in double
     * quotes, and anything else is written as Base16.
     */
    private static final void formatMagicString(byte[] magicString,
                                                StringBuilder sb)
    {
        // Try to produce an ASCII string spec "...", else fall back to Base16.
        boolean ascii = true;
        for(int i = 0; i < magicString.length; i++) {
            byte b = magicString[i];

            // Bytes are accepted only in 0x21..0x7E, excluding the double quote that delimits the
            // quoted form; the range also keeps out the space that separates specs. Bytes are
            // signed, so 0x89 reads as -119, fails b < 0x21, and "89504E47" is written in Base16
            // instead of quotes. "GIF87a" passes and becomes "\"GIF87a\"".
            if( b < 0x21 || b > 0x7E || b == 0x22 ) {
                ascii = false;
                break;
            }
        }

        if( ascii ) {
            try {
                String s = new String(magicString, "US-ASCII");

                sb.append('\"');
                sb.append(s);
                sb.append('\"');

            } catch(UnsupportedEncodingException ignored) { // not gonna happen
                // Clearing the flag sends this case to the Base16 branch below.
                ascii = false;
            }
        }

        if( !ascii )
            sb.append(Base16.encode(magicString));
    }

    private static final void formatXMLNamePattern(String[] pattern,
                                                   StringBuilder sb)
    {
        if( pattern[0].length() > 0 ) {
            sb.append('{');
            sb.append(pattern[0]);
            sb.append('}');
        }

        sb.append(pattern[1]);
    }

    /**
     * Validates the fields in order. At the first failure it marks the field with badField and
     * returns, leaving the dialog open and result unchanged.
     */
    public void ok()
    {
        String description = descriptionField.getText().trim();
        // An empty description becomes null; a description alone does not count as file-type
        // information in the check below.
        if( description.length() == 0 )
            description = null;

        String[] mimeTypes = null;

        String array = mimeTypesField.getText().trim();
        if( array.length() > 0 ) {
            mimeTypes = StringUtil.split(array);

            for(int i = 0; i < mimeTypes.length; i++) {
                // Each MIME type must contain a slash, so an item such as "image" rejects the
                // whole field.
                if( mimeTypes[i].indexOf('/') < 0 ) {
                    DialogUtil.badField(mimeTypesField);
                    return;
                }
            }
        }

        String[] extensions = null;

        array = extensionsField.getText().trim();
        if( array.length() > 0 ) {
            extensions = StringUtil.split(array);
        }

        byte[][] magicStrings = null;

        array = magicStringsField.getText().trim();
        if( array.length() > 0 ) {
            String[] specs = StringUtil.split(array);

            magicStrings = new byte[specs.length][];

            for(int i = 0; i < specs.length; i++) {
                // A null from parseMagicString means the spec is neither valid quoted ASCII nor
                // Base16.
                magicStrings[i] = parseMagicString(specs[i]);

                if( magicStrings[i] == null ) {
                    DialogUtil.badField(magicStringsField);
                    return;
                }
            }
        }

        String[][] xmlNamePatterns = null;

        array = xmlNamePatternsField.getText().trim();
        if( array.length() > 0 ) {
            String[] specs = StringUtil.split(array);

            xmlNamePatterns = new String[specs.length][];

            for(int i = 0; i < specs.length; i++) {
                xmlNamePatterns[i] = parseXMLNamePattern(specs[i]);

                if( xmlNamePatterns[i] == null ) {
                    DialogUtil.badField(xmlNamePatternsField);
                    return;
                }
            }
        }

        // At least one of the four criteria must be given. The extensions field is marked, and an
        // error explains why.
        if( mimeTypes == null && extensions == null &&
            magicStrings == null && xmlNamePatterns == null )
        {
            DialogUtil.badField(extensionsField);
            Alert.showError(this, Msg.msg("helper.editor.missingFileTypeInfo"));
            return;
        }

        String command = null;
        InternalHelper ih = HelperApplications.getInternalHelper();

        // The null check comes first because internalHelperToggle exists only when an internal
        // helper does.
        if( ih != null && internalHelperToggle.isSelected() ) {
            command = ih.getCommandTemplate();
        } else if( textEditorToggle.isSelected() ) {
            // If the type itself includes text/plain, the configured text editor's command is used
            // directly. Otherwise the helper(text/plain) template with %F is stored.
            if( mimeTypes != null &&
                StringList.containsIgnoreCase(mimeTypes, "text/plain") )
            {
                command = HelperApplications.defaultTextEditor();
            } else {
                command = "helper(text/plain) \"%F\"";
            }
        } else if( defaultViewerToggle.isSelected() ) {
            // As for the text editor: a text/plain type gets the default viewer's command itself,
            // and other types get the helper(defaultViewer) template with %U.
            if( mimeTypes != null &&
                StringList.containsIgnoreCase(mimeTypes, "text/plain") )
            {
                command = HelperApplications.getDefaultViewer();
            } else {
                command = "helper(defaultViewer) \"%U\"";
            }
        } else {
            // checkCommand validates the typed command; a null return is treated as an invalid
            // command below.
            command = HelperApplicationsOptions.checkCommand(
                applicationField.getText().trim(), this);
        }

        // Whichever branch produced it, a null command marks the command field and keeps the
        // dialog open.
        if( command == null ) {
            DialogUtil.badField(applicationField);
            return;
        }

        // The FileType constructor can still reject the combination with IllegalArgumentException;
        // its reason is shown and the dialog stays open.
        try {
            result = new HelperApplications.Entry(
                new FileType(
                    description, mimeTypes, extensions,
                    magicStrings, xmlNamePatterns),
                command
           );
        } catch(IllegalArgumentException e) {
            Alert.showError(this, Msg.msg("helper.editor.invalidSpec",
                ThrowableUtil.reason(e)));
            return;
        }

        // Hiding the dialog lets the blocked setVisible(true) in editEntry return, with result now
        // set.
        setVisible(false);
        dispose();
    }

    // private

    private static final byte[] parseMagicString(String spec)
    {
        // Specs shorter than two characters are rejected outright; the check also ensures both
        // ends can be read for quotes.
        int specLength = spec.length();

        if( specLength < 2 )
            return null;

        // ASCII ?

        byte[] magicString = null;

        // Quoted text may use matching double or single quotes. Inside single quotes a double
        // quote is allowed, since it lies within 0x21..0x7E. For example, "\"MM\"" yields the
        // bytes 0x4D 0x4D.
        if( (spec.charAt(0) == '\"' && spec.charAt(specLength - 1) == '\"') ||
            (spec.charAt(0) == '\'' && spec.charAt(specLength - 1) == '\'') )
        {
            String s = spec.substring(1, specLength - 1);
            specLength = s.length();

            if( specLength > 0 ) {
                magicString = new byte[specLength];

                for(int i = 0; i < specLength; i++) {
                    char c = s.charAt(i);

                    if( c < '!' || c > '~' ) { // [0x21, 0x7E]
                        magicString = null;
                        break;
                    }

                    // The cast is lossless because c was just checked to be at most 0x7E.
                    magicString[i] = (byte) c;
                }
            }
        }

        // Base16 ?

        if( magicString == null )
            magicString = Base16.decode(spec);

        // Anything not accepted as quoted ASCII, including empty quotes or a quoted non-printable
        // character, is handed to Base16.decode as a whole; ok() treats a null result as invalid.
        return magicString;
    }

    /**
     * Returns {namespaceURI, localName} with "" meaning no namespace, or null if the spec is
     * invalid. "*" stands for any local name or any namespace.
     */
    private static final String[] parseXMLNamePattern(String spec)
    {
        int specLength = spec.length();

        if( specLength == 0 )
            return null;

        // {nsURI}localName

        if( spec.charAt(0) == '{' ) {
            // Using the last brace lets the URI itself contain '}': "{a}b}c" gives URI "a}b" and
            // local name "c".
            int beginEnd = spec.lastIndexOf('}');

            if( beginEnd > 0 ) {
                // A closing brace at the end leaves no local name, so the spec is rejected.
                if( (beginEnd + 1) == specLength ) // rightmost char ?
                    return null;

                String nsURI = spec.substring(1, beginEnd);
                String localName = spec.substring(beginEnd + 1);

                // With empty braces, as in "{}svg:svg", the local name is checked as an XML Name,
                // colon allowed, and the result equals the unbraced form.
                if( nsURI.length() == 0 ) {
                    // localName must be XML Name, not XML NCName.

                    if( !XMLText.isName(localName) &&
                        !"*".equals(localName) )
                    {
                        return null;
                    }
                } else {
                    // With a URI, the local name must be an NCName or "*". "{*}*" is rejected
                    // because it would match everything, and a whitespace-only URI is rejected.
                    // "{*}svg" gives {"*", "svg"}.
                    if( !(XMLText.isNCName(localName) ||
                          "*".equals(localName)) ||
                        ("*".equals(nsURI) && "*".equals(localName)) ||
                        (nsURI.trim().length() == 0) )
                    {
                        return null;
                    }
                }

                return new String[] {nsURI, localName};
            }
        }

        // A spec without a leading '{', or whose '{' has no matching '}', must be an XML Name or
        // "*". "svg" gives {"", "svg"}.
        if( !XMLText.isName(spec) && !"*".equals(spec) )
            return null;

        return new String[] {"", spec};
    }

    /**
     * Clears result so editEntry returns null, then hides and disposes the dialog.
     */
    public void cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }
}
