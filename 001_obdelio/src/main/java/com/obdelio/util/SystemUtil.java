package com.obdelio.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Information about the platform and helpers running commands.
 */
public final class SystemUtil {
    private SystemUtil() {}

    /**
     * The kinds of platform.
     */
    public enum Platform {
        WINDOWS,
        MAC_OS,
        GENERIC_UNIX
    }

    /**
     * The platform running this program.
     */
    public static final Platform PLATFORM;
    static {
        String osName =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (osName.startsWith("windows")) {
            PLATFORM = Platform.WINDOWS;
        } else if (osName.startsWith("mac")) {
            PLATFORM = Platform.MAC_OS;
        } else {
            PLATFORM = Platform.GENERIC_UNIX;
        }
    }

    public static final boolean IS_WINDOWS = (PLATFORM == Platform.WINDOWS);
    public static final boolean IS_MAC_OS = (PLATFORM == Platform.MAC_OS);
    public static final boolean IS_GENERIC_UNIX =
        (PLATFORM == Platform.GENERIC_UNIX);
    /**
     * True for Mac OS and any other Unix.
     */
    public static final boolean IS_UNIX = !IS_WINDOWS;

    /**
     * Java 9.0.0, to be compared with {@link #javaVersionNumber}.
     */
    public static final VersionNumber JAVA_9_0_0 =
        VersionNumber.fromString("9.0.0");

    /**
     * Returns the version of the Java runtime.
     */
    public static VersionNumber javaVersionNumber() {
        String version = System.getProperty("java.specification.version");
        String full = System.getProperty("java.version", version);
        int end = 0;
        while (end < full.length() &&
               (Character.isDigit(full.charAt(end)) || full.charAt(end) == '.')) {
            ++end;
        }
        VersionNumber number = VersionNumber.fromString(full.substring(0, end));
        return (number != null)? number : VersionNumber.fromString(version);
    }

    /**
     * Returns true if the JavaFX classes are available.
     */
    public static boolean hasJavaFX() {
        try {
            Class.forName("javafx.embed.swing.JFXPanel");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the name of the default encoding of the platform.
     */
    public static String defaultEncoding() {
        return Charset.defaultCharset().name();
    }

    /**
     * Returns the sorted names of all the supported encodings.
     */
    public static String[] listEncodings() {
        return Charset.availableCharsets().keySet().toArray(new String[0]);
    }

    // -----------------------------------------------------------------------
    // Directories
    // -----------------------------------------------------------------------

    /**
     * Returns the home directory of the user; null if unknown.
     */
    public static File homeDir() {
        String home = System.getProperty("user.home");
        return (home == null)? null : new File(home);
    }

    /**
     * Returns the current working directory.
     */
    public static File currentWorkingDir() {
        return new File(System.getProperty("user.dir", ".")).getAbsoluteFile();
    }

    private static File userPreferencesDir;

    /**
     * Sets the user preferences directory returned by
     * {@link #userPreferencesDir()}; null restores the default one.
     */
    public static synchronized void setUserPreferencesDir(File dir) {
        userPreferencesDir = dir;
    }

    /**
     * Returns the user preferences directory: the one specified using
     * {@link #setUserPreferencesDir}, else
     * {@link #defaultUserPreferencesDir}. This directory may not exist
     * yet.
     */
    public static synchronized File userPreferencesDir() {
        return (userPreferencesDir != null)? userPreferencesDir :
            defaultUserPreferencesDir();
    }

    /**
     * Returns the default user preferences directory of this program.
     */
    public static File defaultUserPreferencesDir() {
        return userPreferencesDir("ObdeLio", "XMLEditor10", "xxe10");
    }

    /**
     * Returns the user preferences directory of a program: on Windows,
     * <i>%APPDATA%</i><code>\vendor\product</code>; on the Mac,
     * <code>~/Library/Application Support/vendor/product</code>; on other
     * Unix platforms, <code>~/.unixName</code>. Returns null if the home
     * directory is unknown.
     */
    public static File userPreferencesDir(String vendor, String product,
                                          String unixName) {
        File home = homeDir();
        switch (PLATFORM) {
        case WINDOWS:
            {
                String appData = System.getenv("APPDATA");
                File dir = (appData != null)? new File(appData) :
                    (home == null)? null :
                    new File(home, "Application Data");
                return (dir == null)? null :
                    new File(new File(dir, vendor), product);
            }
        case MAC_OS:
            return (home == null)? null :
                new File(home, "Library/Application Support/" + vendor + "/" +
                         product);
        default:
            return (home == null)? null : new File(home, "." + unixName);
        }
    }

    // -----------------------------------------------------------------------
    // Commands
    // -----------------------------------------------------------------------

    /**
     * Returns the executable file found in the directories of the
     * <code>PATH</code> environment variable; null if not found.
     */
    public static File findAppInPath(String appName) {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        String[] suffixes = IS_WINDOWS?
            new String[] { "", ".exe", ".bat", ".cmd", ".com" } :
            new String[] { "" };
        for (String dir : path.split(File.pathSeparator)) {
            if (dir.length() == 0) {
                continue;
            }
            for (String suffix : suffixes) {
                File file = new File(dir, appName + suffix);
                if (file.isFile() && file.canExecute()) {
                    return file;
                }
            }
        }
        return null;
    }

    private static String[] shellCommand(String command) {
        return IS_WINDOWS? new String[] { "cmd.exe", "/c", command } :
            new String[] { "/bin/sh", "-c", command };
    }

    /**
     * Same as <code>shellExec(command, null, null, outputs)</code>.
     */
    public static int shellExec(String command, String[] outputs)
        throws IOException, InterruptedException {
        return shellExec(command, null, null, outputs);
    }

    /**
     * Runs a command using the shell of the platform and waits until it
     * completes.
     *
     * @param command the command line
     * @param envp the environment (<code>name=value</code> strings); null
     * means the environment of this program
     * @param dir the working directory; null means the current one
     * @param outputs if not null, receives the standard output of the
     * command at index 0 and its standard error at index 1
     * @return the exit status of the command
     */
    public static int shellExec(String command, String[] envp, File dir,
                                String[] outputs)
        throws IOException, InterruptedException {
        Process process =
            Runtime.getRuntime().exec(shellCommand(command), envp, dir);
        process.getOutputStream().close();

        StreamReader out = new StreamReader(process.getInputStream());
        StreamReader err = new StreamReader(process.getErrorStream());
        out.start();
        err.start();
        int status = process.waitFor();
        out.join();
        err.join();

        if (outputs != null) {
            if (outputs.length > 0) {
                outputs[0] = out.text();
            }
            if (outputs.length > 1) {
                outputs[1] = err.text();
            }
        }
        return status;
    }

    private static final class StreamReader extends Thread {
        private final InputStream in;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        StreamReader(InputStream in) {
            this.in = in;
            setDaemon(true);
        }

        public void run() {
            try (InputStream stream = in) {
                stream.transferTo(bytes);
            } catch (IOException ignored) {
            }
        }

        String text() {
            return new String(bytes.toByteArray(), Charset.defaultCharset());
        }
    }

    /**
     * Starts a command using the shell of the platform and returns without
     * waiting for it to complete. Its outputs are discarded.
     */
    public static void shellStart(String command)
        throws IOException {
        ProcessBuilder builder = new ProcessBuilder(shellCommand(command));
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.start().getOutputStream().close();
    }
}
