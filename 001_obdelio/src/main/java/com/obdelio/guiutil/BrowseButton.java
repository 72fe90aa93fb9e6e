package com.obdelio.guiutil;

import com.obdelio.util.URLUtil;
import java.awt.Component;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

/**
 * A button which lets the user choose a file or a URL. Its popup menu
 * (right click) sets the modes of the choice: file to be saved, directory,
 * absolute path or path relative to a base URL, file path or URL.
 */
public class BrowseButton extends JButton
{
    private final JCheckBoxMenuItem saveItem;
    private final JCheckBoxMenuItem directoryItem;
    private final JCheckBoxMenuItem absoluteItem;
    private final JCheckBoxMenuItem urlItem;

    public BrowseButton()
    {
        super(new IconResource(BrowseButton.class, "browse.png"));
        setToolTipText(Msg.msg("browse"));
        DialogUtil.setIconic(this);

        JPopupMenu menu = new JPopupMenu();
        saveItem = new JCheckBoxMenuItem(Msg.msg("saveMode"));
        directoryItem = new JCheckBoxMenuItem(Msg.msg("directoryMode"));
        absoluteItem = new JCheckBoxMenuItem(Msg.msg("absoluteMode"));
        urlItem = new JCheckBoxMenuItem(Msg.msg("urlMode"));
        menu.add(saveItem);
        menu.add(directoryItem);
        menu.addSeparator();
        menu.add(absoluteItem);
        menu.add(urlItem);
        setComponentPopupMenu(menu);
    }

    /**
     * @param locked if true, the user cannot change this mode
     */
    public void setSaveMode(boolean mode, boolean locked)
    {
        setMode(saveItem, mode, locked);
    }

    public boolean getSaveMode()
    {
        return saveItem.isSelected();
    }

    public void setDirectoryMode(boolean mode, boolean locked)
    {
        setMode(directoryItem, mode, locked);
    }

    public boolean getDirectoryMode()
    {
        return directoryItem.isSelected();
    }

    public void setAbsoluteMode(boolean mode, boolean locked)
    {
        setMode(absoluteItem, mode, locked);
    }

    public boolean getAbsoluteMode()
    {
        return absoluteItem.isSelected();
    }

    public void setURLMode(boolean mode, boolean locked)
    {
        setMode(urlItem, mode, locked);
    }

    public boolean getURLMode()
    {
        return urlItem.isSelected();
    }

    private static void setMode(JCheckBoxMenuItem item, boolean mode,
                                boolean locked)
    {
        item.setSelected(mode);
        item.setEnabled(!locked);
    }

    /**
     * Lets the user choose a file according to the modes of this button.
     * See {@link #selectFile}.
     */
    public String getSelection(Component parent, URL baseURL)
    {
        return selectFile(parent, getAbsoluteMode(), getDirectoryMode(),
                          getSaveMode(), getURLMode(), baseURL,
                          new URL[] { null });
    }

    /**
     * Lets the user choose a file or directory and returns it as a string,
     * or null if the user canceled.
     *
     * @param absoluteMode return an absolute path or URL, else one relative
     * to <code>baseURL</code> (when possible)
     * @param urlMode return a URL, else a file path
     * @param selection element 0 is the initially selected URL (may be
     * null); it is replaced by the URL chosen by the user
     */
    public static String selectFile(Component parent, boolean absoluteMode,
                                    boolean directoryMode, boolean saveMode,
                                    boolean urlMode, URL baseURL,
                                    URL[] selection)
    {
        URL url;
        if (directoryMode) {
            url = saveMode?
                ChooseURL.chooseSaveDirectoryURL(parent, selection[0], null) :
                ChooseURL.chooseOpenDirectoryURL(parent, selection[0], null);
        } else {
            url = saveMode?
                ChooseURL.chooseSaveFileURL(parent, selection[0], null) :
                ChooseURL.chooseOpenFileURL(parent, selection[0], null);
        }
        if (url == null) {
            return null;
        }
        selection[0] = url;

        String relative = null;
        if (!absoluteMode && baseURL != null) {
            relative = URLUtil.getRawRelativePath(url, baseURL);
        }

        if (urlMode) {
            return (relative != null)? relative : url.toExternalForm();
        }

        if (relative != null && !relative.startsWith("file:")) {
            try {
                String path = new URI(relative).getPath();
                return path.replace('/', File.separatorChar);
            } catch (URISyntaxException ignored) {}
        }
        try {
            return new File(url.toURI()).getPath();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return url.toExternalForm();
        }
    }
}
