/*
 * Shows a modal dialog to pick a file or directory to open or save. The four public entry points
 * read the chooser installed through setFileChooser under the class lock. If one is installed they
 * hand the call to it; if not, they fall back to chooseFile with the matching dirMode/saveMode
 * pair. chooseFile builds a Swing JFileChooser from a ChooseFileOptions object, or, for file
 * choices whose nativeDialog is TRUE, uses an AWT FileDialog instead. The size field of the
 * options is read before the dialog opens and written back after it closes, so reusing one options
 * object carries the dialog size from one call to the next.
 */
package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Lets the user choose a file or a directory. The four
 * <code>choose*</code> methods delegate to the {@link FileChooser}
 * installed by the application, if any, else to {@link #chooseFile}.
 */
public final class ChooseFile
{
    private ChooseFile() {}

    /**
     * Implemented by the application to customize file choosers. Each method
     * returns the chosen file, or null if the user canceled.
     */
    public interface FileChooser
    {
        File chooseOpenFile(Component parent, File current,
                            ChooseFileOptions options);
        File chooseSaveFile(Component parent, File current,
                            ChooseFileOptions options);
        File chooseOpenDirectory(Component parent, File current,
                                 ChooseFileOptions options);
        File chooseSaveDirectory(Component parent, File current,
                                 ChooseFileOptions options);
    }

    /**
     * Shared by all threads and accessed only through the synchronized accessors, so a chooser set
     * on one thread is seen by later choose calls on any thread.
     */
    private static FileChooser fileChooser;

    public static synchronized void setFileChooser(FileChooser chooser)
    {
        fileChooser = chooser;
    }

    public static synchronized FileChooser getFileChooser()
    {
        return fileChooser;
    }

    public static File chooseOpenFile(Component parent, File current,
                                      ChooseFileOptions options)
    {
        // The installed chooser is read once, so a concurrent setFileChooser cannot change it
        // between the null test and the call.
        FileChooser chooser = getFileChooser();
        // The fallback passes dirMode false and saveMode false for opening a file; the other three
        // methods pass the remaining combinations of the two flags.
        return (chooser != null)?
            chooser.chooseOpenFile(parent, current, options) :
            chooseFile(parent, current, false, false, options);
    }

    public static File chooseSaveFile(Component parent, File current,
                                      ChooseFileOptions options)
    {
        FileChooser chooser = getFileChooser();
        return (chooser != null)?
            chooser.chooseSaveFile(parent, current, options) :
            chooseFile(parent, current, false, true, options);
    }

    public static File chooseOpenDirectory(Component parent, File current,
                                           ChooseFileOptions options)
    {
        FileChooser chooser = getFileChooser();
        return (chooser != null)?
            chooser.chooseOpenDirectory(parent, current, options) :
            chooseFile(parent, current, true, false, options);
    }

    public static File chooseSaveDirectory(Component parent, File current,
                                           ChooseFileOptions options)
    {
        FileChooser chooser = getFileChooser();
        return (chooser != null)?
            chooser.chooseSaveDirectory(parent, current, options) :
            chooseFile(parent, current, true, true, options);
    }

    /**
     * Returns the default title of a chooser.
     */
    public static String getChooserTitle(boolean dirMode, boolean saveMode)
    {
        // The message key comes from the two flags; for example dirMode true and saveMode false
        // gives "openDirectory".
        if (dirMode) {
            return Msg.msg(saveMode? "saveDirectory" : "openDirectory");
        } else {
            return Msg.msg(saveMode? "saveFile" : "openFile");
        }
    }

    /**
     * Displays a modal file chooser and returns the chosen file or
     * directory, or null if the user canceled.
     *
     * @param current initially selected file or directory; may be null
     * @param dirMode choose a directory rather than a file
     * @param saveMode choose a file to be written
     * @param options may be null
     */
    public static File chooseFile(Component parent, File current,
                                  boolean dirMode, boolean saveMode,
                                  ChooseFileOptions options)
    {
        // A null argument is replaced by a default object so later field reads need no null
        // checks; any size written back then reaches no caller.
        if (options == null) {
            options = new ChooseFileOptions();
        }
        String title = (options.title != null)?
            options.title : getChooserTitle(dirMode, saveMode);

        // Only a nativeDialog equal to Boolean.TRUE selects the AWT dialog, and only for files;
        // directory choices and null or FALSE always use the Swing chooser.
        if (!dirMode && options.nativeDialog == Boolean.TRUE) {
            return chooseNativeFile(parent, current, saveMode, title);
        }

        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(dirMode?
                                     JFileChooser.DIRECTORIES_ONLY :
                                     JFileChooser.FILES_ONLY);
        if (current != null) {
            // When choosing a file and current is a directory, browsing starts inside that
            // directory with nothing selected.
            if (!dirMode && current.isDirectory()) {
                chooser.setCurrentDirectory(current);
            } else {
                // The path is made absolute so a relative name such as "a.txt" still yields a
                // parent directory to browse.
                File parentDir = current.getAbsoluteFile().getParentFile();
                if (parentDir != null) {
                    chooser.setCurrentDirectory(parentDir);
                }
                // current is preselected except when opening a file that does not exist with
                // selectOpenTemplate off; for example, opening a missing /tmp/x.txt shows /tmp
                // with nothing selected.
                if (dirMode || saveMode || options.selectOpenTemplate ||
                    current.exists()) {
                    chooser.setSelectedFile(current);
                }
            }
        }

        if (!dirMode && options.filterList != null) {
            for (Object filter : options.filterList) {
                // Each element of the raw list is cast here, so an element that is not a
                // FileFilter throws ClassCastException.
                chooser.addChoosableFileFilter((FileFilter) filter);
            }
        }
        if (!dirMode && options.activeFilter != null) {
            chooser.setFileFilter(options.activeFilter);
        }

        // The preview is installed as the accessory and then linked back to the chooser.
        if (!dirMode && options.previewImages) {
            ImagePreview preview = new ImagePreview();
            chooser.setAccessory(preview);
            preview.setFileChooser(chooser);
        }

        // The preferred size is applied only when both width and height are positive; zero or
        // negative values keep the default size.
        if (options.size != null &&
            options.size.width > 0 && options.size.height > 0) {
            chooser.setPreferredSize(options.size);
        }

        File chosen = null;
        // The loop shows the dialog again when the user refuses to overwrite, so refusing returns
        // to the chooser instead of canceling.
        for (;;) {
            int answer = saveMode? chooser.showSaveDialog(parent) :
                                   chooser.showOpenDialog(parent);
            // Cancel, closing the window or an error all leave chosen null.
            if (answer != JFileChooser.APPROVE_OPTION) {
                break;
            }

            File file = chooser.getSelectedFile();
            if (file == null) {
                break;
            }
            // Overwrite confirmation applies only to saving a file that already exists;
            // directories are never confirmed.
            if (saveMode && !dirMode && !options.allowOverwrite &&
                file.exists() &&
                !Alert.confirm(parent, Msg.msg("overwriteFile", file))) {
                continue;
            }
            chosen = file;
            break;
        }

        // The chooser component's final size is written back even on cancel, and even when the
        // incoming size was not used because it was zero or negative.
        if (options.size != null) {
            options.size.width = chooser.getWidth();
            options.size.height = chooser.getHeight();
        }
        return chosen;
    }

    private static File chooseNativeFile(Component parent, File current,
                                         boolean saveMode, String title)
    {
        Window owner = AWTUtil.getDialogOwner(parent);
        int mode = saveMode? FileDialog.SAVE : FileDialog.LOAD;
        // Any owner other than a Dialog, including null, is passed to the Frame constructor.
        FileDialog dialog = (owner instanceof Dialog)?
            new FileDialog((Dialog) owner, title, mode) :
            new FileDialog((Frame) owner, title, mode);
        if (current != null) {
            // A directory is only browsed; a file sets both its absolute parent directory and its
            // name as the proposal.
            if (current.isDirectory()) {
                dialog.setDirectory(current.getPath());
            } else {
                dialog.setDirectory(current.getAbsoluteFile().getParent());
                dialog.setFile(current.getName());
            }
        }
        // FileDialog is modal, so this call returns only after the user closes the dialog.
        dialog.setVisible(true);

        String name = dialog.getFile();
        // A null name means the user canceled. The filters, preview, size and overwrite options
        // are not applied on this path.
        return (name == null)? null : new File(dialog.getDirectory(), name);
    }
}
