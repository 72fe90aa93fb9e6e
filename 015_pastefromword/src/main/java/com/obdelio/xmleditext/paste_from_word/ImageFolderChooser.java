package com.obdelio.xmleditext.paste_from_word;

import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.URLUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog letting the user choose the folder, relative to the document, which receives the images
 * of the pasted content.
 */
final class ImageFolderChooser extends DialogBase
{
    private JTextField pathField;
    private URL docURL;
    private String result;

    public ImageFolderChooser(Component owner)
    {
        super(owner, Msg.msg("IFC.title"), OK_CANCEL_BUTTONS|HELP_BUTTON|RESIZABLE);
        setHelpId("image_folder_chooser_dialog");
    }

    protected Component createForm()
    {
        JPanel form = new JPanel(DialogUtil.pxBorderLayout(5, 5));

        String text = Msg.msg("IFC.folder");
        JLabel label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);
        form.add(label, BorderLayout.NORTH);

        pathField = new JTextField(40);
        label.setLabelFor(pathField);
        form.add(pathField, BorderLayout.CENTER);

        JButton browseButton = new JButton(DialogUtil.buttonLabel(Msg.msg("IFC.browse")));
        browseButton.setActionCommand("browse");
        browseButton.addActionListener(this);
        form.add(browseButton, BorderLayout.EAST);

        return form;
    }

    public void browse()
    {
        URL current = null;
        try {
            current = URLUtil.createURL(docURL, path());
        } catch (MalformedURLException e) {
            // Start from the default folder.
        }

        URL folder = ChooseURL.chooseSaveDirectoryURL(this, current, null);
        if (folder != null) {
            pathField.setText((docURL == null)?
                              folder.toExternalForm() :
                              URLUtil.getRawRelativePath(folder, docURL));
        }
    }

    /**
     * The path typed by the user: "." for the folder of the document, otherwise a path ending
     * with '/'.
     */
    private String path()
    {
        String path = pathField.getText().trim();
        if (path.length() == 0 || path.equals(".") || path.equals("./")) {
            return ".";
        }
        return path.endsWith("/")? path : path + "/";
    }

    public void ok()
    {
        result = path();
        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        result = null;
        setVisible(false);
        dispose();
    }

    /**
     * Shows this dialog initialized with path ipath, relative to docURL. Returns "." (the folder
     * of the document) or a path ending with '/', or null if the user canceled.
     */
    public String chooseFolder(String ipath, URL docURL)
    {
        this.docURL = docURL;
        pathField.setText((ipath == null)? "." : ipath);

        getRootPane().setDefaultButton(dialogButtons[0]); /* OK */
        pack();
        setLocationRelativeTo(dialogAnchor);

        result = null;
        setVisible(true);
        return result;
    }
}
