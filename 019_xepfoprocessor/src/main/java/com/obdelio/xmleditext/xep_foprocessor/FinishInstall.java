/*
 * Finds the directory holding the jar this class was loaded from and replaces its "xep"
 * subdirectory with a new, empty one. It then shows a modal dialog that asks for a source
 * directory. On OK, the source must contain xep.xml, license.xml, the fonts, images and hyphen
 * directories, and lib/xep.jar and lib/xt.jar. The two jars are copied into the target, and
 * everything else is zipped into xep_files.jar with an xep_files.list index. The button handlers
 * set the result field, which install() reads once setVisible(true) returns, and main uses it as
 * the exit code.
 */
package com.obdelio.xmleditext.xep_foprocessor;

import static com.obdelio.xmleditext.xep_foprocessor.Msg.msg;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class FinishInstall extends JDialog implements ActionListener
{
    public static void main(String[] args) 
    {
        // Everything after this shows Swing dialogs, so a headless JVM exits with status 1 before
        // any of them is built.
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(msg("FI.notAConsoleApp"));
            System.exit(1);
	}

        // The status from run() (0, 1 or 2, from the constants below) becomes the process exit
        // code.
        System.exit(run());
    }

    /**
     * Each problem found before the dialog opens is shown in a message box with no parent
     * component and ends the run with FAILED or CANCELED.
     */
    public static int run()
    {	
	File pluginDir = null;

	String className = "com/obdelio/xmleditext/xep_foprocessor/" +
            "FinishInstall.class";
	// The class file is looked up by its absolute resource path; when the class was loaded from a
	// jar the URL uses the jar: scheme, so its connection can be cast to JarURLConnection.
	URL url = FinishInstall.class.getResource("/" + className);

	if (url != null) {
	    // Any exception here, including a ClassCastException when the class was not loaded from a
	    // jar, leaves pluginDir null, and that case is reported just below.
	    try {
	        JarURLConnection jar = (JarURLConnection) url.openConnection();
	        // The plugin directory is the directory that contains the jar file.
	        pluginDir = new File(jar.getJarFile().getName()).getParentFile();
	    } catch (Exception e) {
	    }
	}

        if (pluginDir == null) {
            reportError(null, msg("FI.pluginDirNotFound", url));
            return FAILED;
        }
        if (!pluginDir.isDirectory()) {
            reportError(null, msg("FI.notADirectory", pluginDir));
            return FAILED;
        }

        boolean ok = true;

        File xepDir = new File(pluginDir, "xep");

        // A failed delete or mkdir only sets ok to false instead of returning at once, so the
        // Windows fallback below can still be offered.
        if (xepDir.exists()) {
            // Delete the old xep directory.
            if (!doDeleteFileOrDir(xepDir)) {
                ok = false;
            }
        } 

        if (ok) {
            // Create a new, empty xep directory.
            if (!xepDir.mkdir()) {
                ok = false;
            }
        }
        
        // If the directory could not be rebuilt on Windows and a batch script sits in the plugin
        // directory, the user is pointed to that script and the result is CANCELED rather than
        // FAILED.
        if (!ok && isWindows()) {
            File script = new File(pluginDir, "xep_finish_install.bat");
            if (script.isFile()) {
                // Tell the user to run the installer script instead.

                reportInfo(null, msg("FI.runInstaller", script));
                return CANCELED;
            }
        }
            
        if (!ok) {
            reportError(null, msg("FI.cannotInstall", xepDir));
            return FAILED;
        }

        // Reached only when xepDir was just created empty; install() blocks until the modal dialog
        // closes.
        return (new FinishInstall(xepDir)).install();
    }

    private static boolean isWindows()
    {
        // The path separator is ';' on Windows and ':' on Unix-like systems, so this tells them
        // apart.
        return File.pathSeparatorChar == ';';
    }

    private static void reportError(Component comp, String msg)
    {
        JOptionPane.showMessageDialog(comp, 
		msg, msg("FI.error"), JOptionPane.ERROR_MESSAGE);
    }

    private static void reportInfo(Component comp, String msg)
    {
        JOptionPane.showMessageDialog(comp, 
		msg, msg("FI.info"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Builds a modal, ownerless dialog on a GridBagLayout: a description label across two columns
     * in row 0, the directory field and browse button in row 1, and OK and Cancel in row 2.
     * Closing the window and pressing Escape both lead to cancel(), so result is CANCELED unless
     * OK finishes.
     */
    private FinishInstall(File targetDir)
    {
        super((Frame) null, msg("FI.title"), true);

        addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent event) {
                cancel();
            }
	});

	JPanel contentPane = (JPanel) getContentPane();
	contentPane.setLayout(new GridBagLayout());

        // Escape reaches actionPerformed with the command "cancel", just like the Cancel button.
        contentPane.registerKeyboardAction(this, 
                                           "cancel", 
                                           KeyStroke.getKeyStroke(
                                               KeyEvent.VK_ESCAPE, 0), 
                                           JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	// One GridBagConstraints object is reused for every cell, so each block below changes only
	// some fields and inherits the rest from the block before it.
	GridBagConstraints c = new GridBagConstraints();
	c.insets = new java.awt.Insets(5, 5, 5, 5);
	c.anchor = GridBagConstraints.WEST;

        {
            this.targetDir = targetDir;

            // Message texts are HTML-escaped before being placed inside the html tags, so a '<' or
            // '&' in a translation is shown as is and newlines become line breaks.
            StringBuilder builder = new StringBuilder();
	    builder.append("<html><body><h2>");
	    escapeHTML(msg("FI.title"), builder);
	    builder.append("</h2><hr><p>");
	    escapeHTML(msg("FI.description1", targetDir), builder);
	    builder.append("<br><br>");
	    escapeHTML(msg("FI.description2"), builder);
	    builder.append("<br><br>");
	    escapeHTML(msg("FI.description3"), builder);
	    builder.append("</p></body></html>");

            JLabel label = new JLabel(builder.toString());
            label.setFont(contentPane.getFont());

            c.gridx = 0;
	    c.gridy = 0;
	    c.gridwidth = 2;
	    c.insets.right = 5;
	    contentPane.add(label, c);
        }

        {
            xepDirField = new JTextField(40);

            // Row 1: the text field takes the extra width (horizontal fill, weightx 1.0), while
            // the browse button beside it keeps its preferred size.
            c.gridy += 1;
	    c.gridwidth = 1;
	    c.insets.right = 0;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.weightx = 1.0;
            contentPane.add(xepDirField, c);
        }

        {
            JButton b = new JButton("...");
	    b.setToolTipText(msg("FI.browse"));
	    b.setActionCommand("browse");
	    b.addActionListener(this);

            c.gridx += 1;
	    c.insets.right = 5;
	    c.fill = GridBagConstraints.NONE;
	    c.weightx = 0.0;
            contentPane.add(b, c);
        }

	{
            // The two buttons share a one-row GridLayout, which gives them equal width with a
            // 10-pixel gap; the panel spans both columns, is centred, and sits 15 pixels below the
            // field row.
            JPanel panel = new JPanel(new GridLayout(1, 2, 10, 0));

	    c.gridx = 0;
	    c.gridy += 1;
	    c.gridwidth = 2;
	    c.insets.top = 15;
	    c.anchor = GridBagConstraints.CENTER;
            contentPane.add(panel, c);

	    {
		JButton b = new JButton(msg("FI.ok"));
		b.setActionCommand("ok");
		b.addActionListener(this);
		panel.add(b);

		// Pressing Enter in the dialog activates OK.
		getRootPane().setDefaultButton(b);
	    }

	    {
		JButton b = new JButton(msg("FI.cancel"));
		b.setActionCommand("cancel");
		b.addActionListener(this);
		panel.add(b);
	    }
	}

        pack();
	setResizable(true);
    }

    /**
     * Appends s to builder, replacing <, > and & with entities and each newline with <br>; for
     * example "a<b\nc" becomes "a&lt;b<br>c". All other characters, quotes included, pass through
     * unchanged.
     */
    private static final void escapeHTML(String s, StringBuilder builder)
    {
	int len = s.length();

	for (int i = 0; i < len; ++i) {
	    char ch = s.charAt(i);

	    switch (ch) {
	    case '<':  builder.append("&lt;");  break;
	    case '>':  builder.append("&gt;");  break;
	    case '&':  builder.append("&amp;");  break;
	    case '\n': builder.append("<br>");  break;

	    default:
	        builder.append(ch);
	    }
	}
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
	// The command strings set on the buttons and on the Escape binding pick the handler; any other
	// command is ignored.
	String command = event.getActionCommand();

	if (command.equals("ok"))
            ok();
	else if (command.equals("cancel"))
            cancel();
	else if (command.equals("browse"))
            browse();
    }

    /**
     * These values are both the dialog result and, through main, the process exit status.
     */
    public static final int DONE      = 0;
    public static final int CANCELED  = 1;
    public static final int FAILED    = 2;

    private File targetDir;

    private JTextField xepDirField;
    /**
     * Starts at 0, which equals DONE; ok() and cancel() set it before hiding the dialog.
     */
    private int result;

    private int install()
    {
        // setVisible(true) below blocks on the modal dialog until ok() or cancel() hides it, so
        // result is already set when it is read.
        xepDirField.requestFocus();

        setLocationRelativeTo(null);
	setVisible(true);

        if (result == DONE) {
            JOptionPane.showMessageDialog(null, msg("FI.restartXXE"),
                msg("FI.info"), JOptionPane.INFORMATION_MESSAGE);
        }

        return result;
    }

    private void ok()
    {
        // An empty path, or a directory that fails scanning, keeps the dialog open with the field
        // selected so the user can correct it.
        String xepDirPath = xepDirField.getText().trim();
        if (xepDirPath.length() == 0) {
            badField(xepDirField);
            return;
        }

        ArrayList<File> jars = new ArrayList<File>();
        ArrayList<File> entries = new ArrayList<File>();
        {
            File xepDir = new File(xepDirPath);
            if (!scanXEPDir(xepDir, jars, entries)) {
                badField(xepDirField);
                return;
            }

            // Once scanning passes, the dialog closes whether the install worked (DONE) or not
            // (FAILED); any failure was already shown by the helpers.
            if (!doInstall(jars, entries, xepDir)) {
                result = FAILED;
            } else {
                result = DONE;
            }
        }

        setVisible(false);
        dispose();
    }

    private static void badField(JTextField field)
    {
        // Beeps, selects the whole text and focuses the field to point the user at the bad value.
        field.getToolkit().beep();
        field.selectAll();
        field.requestFocus();
    }

    /**
     * Fills jars with the required jars found directly in lib, and entries with the fonts, images
     * and hyphen directories, then puts xep.xml and license.xml at the front of entries. Returns
     * false after an error dialog if the directory, either XML file or any required item is
     * absent.
     */
    private boolean scanXEPDir(File xepDir,
                               ArrayList<File> jars,
                               ArrayList<File> entries)
    {
        if (!xepDir.isDirectory()) {
            reportError(this, msg("FI.notADirectory", xepDir));
            return false;
        }

        File xepXml = new File(xepDir, "xep.xml");
        if (!xepXml.isFile()) {
            reportError(this, msg("FI.missingFile", "xep.xml", xepDir));
            return false;
        }

        File licenseXml = new File(xepDir, "license.xml");
        if (!licenseXml.isFile()) {
            reportError(this, msg("FI.missingFile", "license.xml", xepDir));
            return false;
        }

        // The required names; the sizes of the collected lists are compared against these arrays
        // below to detect anything missing.
        String[] rdirs = { "fonts", "images", "hyphen" };
        String[] rfiles = { "xep.jar", "xt.jar" };

        String[] children = xepDir.list();

        for (int i = 0; i < children.length; ++i) {
            String name = children[i];

            boolean ok = false;

            for (int k = 0; k < rdirs.length; ++k) {
                if (rdirs[k].equals(name)) {
                    ok = true;
                    break;
                }
            }

            // A name from rdirs that turns out to be a plain file is not collected, so it counts
            // as missing.
            if (ok) {
                File f = new File(xepDir, name);
                if (f.isDirectory()) {
                    entries.add(f);
                }
            } else if ("lib".equals(name)) {
                File libDir = new File(xepDir, name);
                if (!libDir.isDirectory()) {
                    reportError(this, msg("FI.notADirectory", libDir));
                    return false;
                }

                String[] libs = libDir.list();

                for (int k = 0; k < libs.length; ++k) {
                    String s = libs[k];
                    // Only regular files ending in .jar whose names match rfiles exactly are kept;
                    // other jars in lib are ignored.
                    if (!s.endsWith(".jar")) {
                        continue;
                    }

                    File f = new File(libDir, s);
                    if (f.isFile()) {
                        boolean ok2 = false;
                        for (int j = 0; j < rfiles.length; ++j) {
                            if (rfiles[j].equals(s)) {
                                ok2 = true;
                                break;
                            }
                        }

                        if (ok2) {
                            jars.add(f);
                        }
                    }
                }
            }
        }            

        // A directory listing holds each name at most once, so the lists reach 2 jars and 3
        // directories only when every required item was found. On any shortfall the message lists
        // all required items, not only the missing ones.
        if (jars.size() != rfiles.length ||
            entries.size() != rdirs.length) {

            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < rfiles.length; ++i) {
                builder.append("lib/");
                builder.append(rfiles[i]);
                builder.append('\n');
            }

            for (int i = 0; i < rdirs.length; ++i) {
                builder.append(rdirs[i]);
                builder.append("/\n");
            }

            reportError(this, msg("FI.missingFiles", 
                                  builder.toString(),
                                  xepDir));
                              
            return false;
        }

        // Inserting license.xml and then xep.xml at index 0 leaves xep.xml first and license.xml
        // second.
        entries.add(0, licenseXml);
        entries.add(0, xepXml);

        return true;
    }
    
    /**
     * Copies each jar into targetDir under its own name and stops at the first failure, then zips
     * entries into xep_files.jar with paths relative to xepDir. Errors are shown here, so the
     * caller only sees false.
     */
    private boolean doInstall(ArrayList<File> jars, 
                              ArrayList<File> entries,
                              File xepDir)
    {
        // Copy over the .JAR files.

        for (int i = 0, count = jars.size(); i < count; ++i) {
            File f = jars.get(i); // From
            File t = new File(targetDir, f.getName()); // To

            if (!copyFile(f, t)) {
                return false;
            }
        }

        // Create xep_files.jar file.

        File libsZip = new File(targetDir, "xep_files.jar");

        try {
            makeXEPFilesJar(libsZip, entries, xepDir);
        } catch (IOException e) {
            reportError(this, 
                        msg("FI.createXEPFilesJar", 
                            libsZip,
                            reason(e)));
            return false;
        }

        return true;
    }

    private static String reason(Throwable t)
    {
        // Uses the exception's class name when it has no message, so the error text never reads
        // "null".
        String msg = t.getMessage();
        if (msg == null) {
            msg = t.getClass().getName();
        }
        return msg;
    }

    /**
     * A directory is emptied first because File.delete fails on a non-empty directory. Returns
     * false at the first item that cannot be listed or deleted; items removed before that stay
     * removed.
     */
    private static boolean doDeleteFileOrDir(File fileOrDir)
    {
        if (fileOrDir.isDirectory()) {
	    if (!doEmptyDir(fileOrDir)) {
		return false;
	    }
	}

	return fileOrDir.delete();
    }

    private static boolean doEmptyDir(File dir)
    {
        // A null from listFiles, meaning the directory could not be read, counts as failure.
        File[] children = dir.listFiles();
        if (children == null) {
            return false;
        }

	for (int i = 0; i < children.length; ++i) {
	    File child = children[i];

	    // Depth-first: each subdirectory is emptied before it is deleted.
	    if (child.isDirectory()) {
		if (!doEmptyDir(child)) {
		    return false;
		}
	    }

	    if (!child.delete()) {
		return false;
	    }
	}

        return true;
    }

    private boolean copyFile(File from, File to)
    {
        try {
            // Any exception from the copy becomes an error dialog naming both files and the
            // reason.
            doCopyFile(from, to);
        } catch (Exception e) {
            reportError(this,
                        msg("FI.cannotCopyFile", 
                            from, 
                            to, 
                            reason(e)));
            return false;
        }

        return true;
    }

    private static void doCopyFile(File from, File to)
	throws IOException
    {
	// The target file is created or truncated; the finally block closes it even when copying
	// throws.
	OutputStream out = new FileOutputStream(to);

        try {
            doCopyFile(from, out);
        } finally {
            out.close();
        }
    }

    private static void doCopyFile(final File from, final OutputStream to)
	throws IOException
    {
	// Flushes the output but does not close it; the caller owns that stream.
	InputStream in = new FileInputStream(from);

        try {
            copyBytes(in, to);
            to.flush();
        } finally {
            in.close();
        }
    }
    
    private static void copyBytes(InputStream in, OutputStream out)
        throws IOException
    {
	// Copies in 8192-byte chunks until read returns -1. Neither stream is closed here, which lets
	// addAllFiles write into an open zip entry.
	byte[] buf = new byte[8192];

	for (int n = 0; (n = in.read(buf)) != -1; ) {
	    out.write(buf, 0, n);
	}
    }

    // Zips the given files and directories, with paths relative to baseDir,
    // and adds an "xep_files.list" entry listing all of them.

    private void makeXEPFilesJar(File out, 
                                 ArrayList<File> entries,
                                 File baseDir)
        throws IOException
    {
	ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out));
	try {

	// A trailing separator makes the prefix length include it; for example, base "/opt/xep"
	// becomes "/opt/xep/" (9 characters), so "/opt/xep/fonts/a.ttf" gives the entry "fonts/a.ttf".
	String baseDirPath = baseDir.getPath();
        if (!baseDirPath.endsWith(File.separator)) {
            baseDirPath += File.separatorChar;
	}
	int baseDirPathLen = baseDirPath.length();

	StringBuilder contents = new StringBuilder();

	for (int i = 0, count = entries.size(); i < count; ++i) {
	    addAllFiles(entries.get(i), baseDirPathLen, zip, contents);
	}

	// The list entry comes after all file entries and holds one UTF-8 line per file path, in the
	// order the files were added.
	zip.putNextEntry(new ZipEntry("xep_files.list"));
	zip.write(contents.toString().getBytes("UTF-8"));
	zip.closeEntry();

	zip.finish();
	} finally {
	    // Closing in finally releases the file handle even when adding an entry throws.
	    zip.close();
	}
    }

    /**
     * Recurses into directories and adds only regular files, so an empty directory produces no
     * entry. The entry path is made by cutting a prefix of baseDirPathLen characters, so every
     * file must lie under the base directory.
     */
    private void addAllFiles(File file, int baseDirPathLen, 
			     ZipOutputStream zip, StringBuilder contents)
	throws IOException
    {
	if (file.isDirectory()) {
	    String[] kids = file.list();
	    if (kids == null) {
                throw new IOException(msg("FI.cannotListDir", file));
	    }

	    for (int i = 0; i < kids.length; ++i) {
		addAllFiles(new File(file, kids[i]), baseDirPathLen, 
			    zip, contents);
	    }
	} else {
	    String path = file.getPath().substring(baseDirPathLen);
	    // Zip entry names use '/', so other separators such as Windows backslashes are converted;
	    // the same path goes into both the index and the entry name.
	    if (File.separatorChar != '/') {
		path = path.replace(File.separatorChar, '/');
	    }

	    contents.append(path);
	    contents.append('\n');

	    zip.putNextEntry(new ZipEntry(path));
	    InputStream in = new FileInputStream(file);
	    try {
	        copyBytes(in, zip);
	    } finally {
	        in.close();
	    }

	    zip.closeEntry();
	}
    }
    
    private void cancel()
    {
        // Called by the Cancel button, Escape and the window-close event.
        result = CANCELED;

        setVisible(false);
        dispose();
    }

    private void browse()
    {
        // A cancelled chooser leaves the field unchanged.
        File dir = selectDir();
        if (dir == null) {
            return;
        }

	xepDirField.setText(dir.getPath());
    }

    private File selectDir()
    {
        JFileChooser dirChooser = new JFileChooser();

        // Only directories can be chosen, and hidden files are not shown.
        dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        dirChooser.setFileHidingEnabled(true);

        dirChooser.setDialogTitle(msg("FI.browse"));

	if (dirChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
	    return null;
	}

	return dirChooser.getSelectedFile();
    }
}
