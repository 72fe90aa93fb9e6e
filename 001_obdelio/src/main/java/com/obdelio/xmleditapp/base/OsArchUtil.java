package com.obdelio.xmleditapp.base;

/**
 * Utility class exporting OS name/arch.
 *
 * <p>
 * Terminology:
 * </p>
 *
 * <dl>
 * <dt>OS name</dt>
 * <dd>e.g. Windows-xp, Mac OS X, Linux</dd>
 *
 * <dt>OS arch</dt>
 * <dd>e.g. x86, x86-64, ppc, i386, amd64, sun4u, sparc.
 * May be absent from a file name suffix, in which case any
 * architecture matches.</dd>
 *
 * <dt>OSARCHES</dt>
 * <dd>A list of OS name/arch, one per line.</dd>
 * </dl>
 */
public final class OsArchUtil {
    /** E.g. Windows-xp, Mac OS X, Linux, ... "???" if unknown. */
    public static final String OS_NAME;

    /** E.g. x86, x86-64, ppc, i386, amd64, sun4u, sparc. "???" if unknown. */
    public static final String OS_ARCH;

    /**
     * ThisOSARCH: OS_NAME + '\n' + OS_ARCH.
     */
    public static final String OS_NAME_ARCH;

    static {
        // A missing system property becomes "???", so these fields are never null.
        String name = System.getProperty("os.name");
        OS_NAME = (name == null ? "???" : name);

        String arch = System.getProperty("os.arch");
        OS_ARCH = (arch == null ? "???" : arch);

        StringBuilder sb = new StringBuilder();
        sb.append(OS_NAME);
        sb.append('\n');
        sb.append(OS_ARCH);

        OS_NAME_ARCH = sb.toString();
    }

    private OsArchUtil() {
    }

    /**
     * matchesOsArch writes its results into this shared array.
     */
    private static String[] osNameArch = /* osName, OSArch */ new String[2];

    /**
     * Whether a file path matches OS_NAME/OS_ARCH.
     *
     * @param path
     * @return true if there is no OS_NAME/OS_ARCH suffix in path or if
     * this suffix matches
     */
    public static boolean matchesOsArch(String path) {
        // A path with no OS suffix matches every platform.
        if (!splitOsArch(path, osNameArch)) {
            return true;
        }

        String os = osNameArch[0];
        String arch = osNameArch[1];

        // The OS name is a case-insensitive prefix of OS_NAME: "x--windows.jar" matches "Windows
        // 10". The arch, when present, must equal OS_ARCH, ignoring case.
        return (OS_NAME.regionMatches(true, 0, os, 0, os.length()) &&
                (arch == null || arch.equalsIgnoreCase(OS_ARCH)));
    }

    /**
     * Check and extract the <em>optional</em> OsName(--OsArch)?.jar suffix
     * in a file name. For example, <em>name</em>--<em>osName</em>-<em>osArch</em>.jar
     * or <em>name</em>--<em>osName</em>.jar.
     *
     * @param path the path to a file
     * @param osNameArch optional OS name/arch extracted from path
     * @return true if there is OS_NAME(--OS_ARCH)?.jar suffix in path
     * and at least OS_NAME
     */
    public static boolean splitOsArch(String path, String[] osNameArch) {
        // > "xxx--foo"
        // < "foo"
        // < null (for arch)
        //
        // > "xxx--foo-i386"
        // < "foo"
        // < "i386"
        //
        // > "xxx-foo-i386"
        // < null
        //
        // > "xxx--i386"
        // < "i386"
        // < null (for arch)

        if (!path.endsWith(".jar")) {
            // Non-.jar paths leave osNameArch untouched, unlike the no-suffix case below, which
            // clears it.
            return false;
        }

        int osnameStart = path.indexOf("--");
        int n = path.length();

        // Rejects a missing "--", a leading "--", and an empty name: for "a--.jar", n=7 and 1+2 >=
        // 7-4.
        if (osnameStart <= 0 || osnameStart+2 >= n-4) {
            osNameArch[0/* osName */] = null;
            osNameArch[1/* osArch */] = null;
            return false;
        }

        int ext = n-4;
        // The first '-' after the OS name starts the arch, so "x--linux-x86-64.jar" gives "linux"
        // and "x86-64".
        int osarchStart = path.indexOf('-', osnameStart+2);

        String osName;
        String osArch;

        // A '-' right after "--" does not split. For "x---y.jar" the OS name is "-y".
        if (osarchStart > osnameStart+2) {
            osName = path.substring(osnameStart+2, osarchStart);
            osArch = path.substring(osarchStart+1, ext);
            // A trailing dash, as in "x--linux-.jar", means no arch.
            if (osArch.length() == 0) {
                osArch = null;
            }
        } else {
            osName = path.substring(osnameStart+2, ext);
            osArch = null;
        }

        osNameArch[0/* osName */] = osName;
        osNameArch[1/* osArch */] = osArch;
        return true;
    }
}
