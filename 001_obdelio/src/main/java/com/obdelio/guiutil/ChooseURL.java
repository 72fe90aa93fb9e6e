package com.obdelio.guiutil;

import java.awt.Component;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Lets the user choose the URL of a file or a directory. The four
 * <code>choose*URL</code> methods delegate to the {@link URLChooser}
 * installed by the application, if any, else to {@link #chooseURL}, which
 * lets the user choose a local file.
 */
public final class ChooseURL
{
    private ChooseURL() {}

    /**
     * Implemented by the application to customize URL choosers. Each method
     * returns the chosen URL, or null if the user canceled.
     */
    public interface URLChooser
    {
        URL chooseOpenFileURL(Component parent, URL current,
                              ChooseFileOptions options);
        URL chooseSaveFileURL(Component parent, URL current,
                              ChooseFileOptions options);
        URL chooseOpenDirectoryURL(Component parent, URL current,
                                   ChooseFileOptions options);
        URL chooseSaveDirectoryURL(Component parent, URL current,
                                   ChooseFileOptions options);
    }

    private static URLChooser urlChooser;

    public static synchronized void setURLChooser(URLChooser chooser)
    {
        urlChooser = chooser;
    }

    public static synchronized URLChooser getURLChooser()
    {
        return urlChooser;
    }

    public static URL chooseOpenFileURL(Component parent, URL current,
                                        ChooseFileOptions options)
    {
        URLChooser chooser = getURLChooser();
        return (chooser != null)?
            chooser.chooseOpenFileURL(parent, current, options) :
            chooseURL(parent, current, false, false, options);
    }

    public static URL chooseSaveFileURL(Component parent, URL current,
                                        ChooseFileOptions options)
    {
        URLChooser chooser = getURLChooser();
        return (chooser != null)?
            chooser.chooseSaveFileURL(parent, current, options) :
            chooseURL(parent, current, false, true, options);
    }

    public static URL chooseOpenDirectoryURL(Component parent, URL current,
                                             ChooseFileOptions options)
    {
        URLChooser chooser = getURLChooser();
        return (chooser != null)?
            chooser.chooseOpenDirectoryURL(parent, current, options) :
            chooseURL(parent, current, true, false, options);
    }

    public static URL chooseSaveDirectoryURL(Component parent, URL current,
                                             ChooseFileOptions options)
    {
        URLChooser chooser = getURLChooser();
        return (chooser != null)?
            chooser.chooseSaveDirectoryURL(parent, current, options) :
            chooseURL(parent, current, true, true, options);
    }

    /**
     * Lets the user choose a local file using
     * {@link ChooseFile#chooseFile} and returns its URL, or null if the
     * user canceled. <code>current</code> is used only if it is a
     * <tt>file:</tt> URL.
     */
    public static URL chooseURL(Component parent, URL current,
                                boolean dirMode, boolean saveMode,
                                ChooseFileOptions options)
    {
        File file = null;
        if (current != null && "file".equals(current.getProtocol())) {
            try {
                file = new File(current.toURI());
            } catch (URISyntaxException | IllegalArgumentException ignored) {
                file = new File(current.getPath());
            }
        }

        file = ChooseFile.chooseFile(parent, file, dirMode, saveMode, options);
        if (file == null) {
            return null;
        }
        try {
            return file.getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException cannotHappen) {
            return null;
        }
    }
}
