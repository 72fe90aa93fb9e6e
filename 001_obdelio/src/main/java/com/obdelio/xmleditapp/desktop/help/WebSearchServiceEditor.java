package com.obdelio.xmleditapp.desktop.help;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.xmleditapp.cmd.help.WebSearchService;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog box for entering a web search service.
 *
 */
public class WebSearchServiceEditor extends DialogBase
{
    private JTextField nameField;
    private JTextField uriField;

    /**
     * Null until ok() accepts the input; cancel() resets it to null, so edit() returns null when
     * the user cancels.
     */
    private WebSearchService result;

    public WebSearchServiceEditor(Component anchor, String title)
    {
        super(anchor, title, true);

        initialize(anchor, 90);
        setHelpId("dialogBox.web_search_service_editor");
    }

    @Override protected Component createForm()
    {
        JPanel pane = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets.top = 5;
        gc.insets.left = 5;
        gc.anchor = GridBagConstraints.WEST;

        {
            String text = Msg.msg("WSSE.name");
            JLabel lbl = new JLabel(DialogUtil.buttonLabel(text));
            DialogUtil.setDisplayedMnemonic(lbl, text);

            gc.gridx = 0;
            gc.gridy = 0;
            pane.add(lbl, DialogUtil.px(gc));

            nameField = new JTextField(30);
            // Enter in this field sends the "ok" command to this dialog's action handling, so it
            // submits just like the Ok button.
            nameField.addActionListener(this);
            nameField.setActionCommand("ok");

            gc.gridx++;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.weightx = 1.0;
            gc.insets.left = 2;
            gc.insets.right = 5;
            pane.add(nameField, DialogUtil.px(gc));

            lbl.setLabelFor(nameField);
        }

        {
            String text = Msg.msg("WSSE.requestURI");
            JLabel lbl = new JLabel(DialogUtil.buttonLabel(text));
            DialogUtil.setDisplayedMnemonic(lbl, text);

            gc.gridx = 0;
            gc.gridy++;
            gc.gridwidth = 2;
            gc.fill = GridBagConstraints.NONE;
            gc.weightx = 0.0;
            gc.insets.top = 10;
            gc.insets.left = 5;
            pane.add(lbl, DialogUtil.px(gc));

            uriField = new JTextField(50);
            uriField.addActionListener(this);
            uriField.setActionCommand("ok");

            gc.gridy++;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.weightx = 1.0;
            gc.insets.top = 1;
            pane.add(uriField, DialogUtil.px(gc));

            lbl.setLabelFor(uriField);
        }

        {
            // These three strings fill the placeholders of the hint message: a list of URI
            // variables, an example service name and an example URI using those variables.
            String arg1 = "${searched} ${lang} ${lang2} ${locale} ${locale2}";
            String arg2 = "Wiktionary";
            String arg3 = "http://${lang2}.wiktionary.org/wiki/${searched}";
            HintLabel hint =
                new HintLabel(Msg.msg("WSSE.requestURIHint", arg1, arg2, arg3));
            gc.gridy++;
            gc.gridwidth = 2;
            gc.fill = GridBagConstraints.NONE;
            gc.weightx = 0.0;
            gc.insets.bottom = 5;
            pane.add(hint, DialogUtil.px(gc));
        }

        return pane;
    }

    @Override public void ok()
    {
        {
            String name = nameField.getText().trim();

            if (name.length() == 0) {
                DialogUtil.badField(nameField);
                return;
            }

            if (name.length() > 30 ||
                name.indexOf('[') >= 0 ||
                name.indexOf(']') >= 0) {
                Alert.showError(this, Msg.msg("WSSE.badName"));
                DialogUtil.badField(nameField);
                return;
            }
        }

        {
            String uri = uriField.getText().trim();

            if (uri.length() == 0 ||
                "http://".equals(uri) ||
                "https://".equals(uri)) {
                DialogUtil.badField(uriField);
                return;
            }

            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Ok.
            } else {
                Alert.showError(this, Msg.msg("WSSE.badURI"));
                DialogUtil.badField(uriField);
                return;
            }
        }

        // The trimmed text is read again because the values checked above were scoped to their
        // blocks.
        String name = nameField.getText().trim();
        String uri = uriField.getText().trim();

        result = new WebSearchService(name, uri);

        // Hiding the dialog lets the pending edit() call return the result just set.
        setVisible(false);
        dispose();
    }

    @Override public void cancel()
    {
        result = null;
        setVisible(false);
        dispose();
    }

    public WebSearchService edit(WebSearchService service)
    {
        String name = "";
        String uri = "http://";

        if (service != null) {
            name = service.name;
            uri = service.requestURI;
        }

        nameField.setText(name);
        uriField.setText(uri);

        // Makes Ok the default button, so Enter anywhere in the dialog submits.
        getRootPane().setDefaultButton(dialogButtons[0]); // Ok.
        pack();
        setLocationRelativeTo(dialogAnchor);
        nameField.requestFocus();

        // edit() relies on this call not returning until ok() or cancel() hides the dialog, so
        // that result is final when it is read.
        setVisible(true);
        return result;
    }
}
