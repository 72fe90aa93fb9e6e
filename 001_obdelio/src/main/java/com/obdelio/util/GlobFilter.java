package com.obdelio.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * FilenameFilter accepting the file names which match a glob pattern (see
 * {@link GlobMatcher}), and expansion of file paths containing such patterns.
 */
public final class GlobFilter implements FilenameFilter
{
    private static final boolean IGNORE_CASE = (File.separatorChar == '\\');

    private final GlobMatcher matcher;

    public GlobFilter(String glob)
    {
        matcher = new GlobMatcher(glob, IGNORE_CASE);
    }

    public boolean accept(File dir, String name)
    {
        return matcher.matches(name);
    }

    /**
     * Returns the file of path, resolved against baseDir when relative. If normalize is
     * true, the "." and ".." components of the result are removed without looking at the
     * file system, so path may contain glob characters.
     */
    public static File resolve(String path, File baseDir, boolean normalize)
    {
        File file = new File(path);
        if (!file.isAbsolute() && baseDir != null) {
            file = new File(baseDir, path);
        }
        return normalize? normalize(file) : file;
    }

    private static File normalize(File file)
    {
        File absolute = file.getAbsoluteFile();
        ArrayList<String> names = new ArrayList<String>();
        File root = absolute;
        for (File f = absolute; f != null; f = f.getParentFile()) {
            root = f;
            if (f.getParentFile() != null) {
                names.add(0, f.getName());
            }
        }

        File result = root;
        for (String name : names) {
            if (name.equals("..")) {
                File parent = result.getParentFile();
                if (parent != null) {
                    result = parent;
                }
            } else if (!name.equals(".") && name.length() > 0) {
                result = new File(result, name);
            }
        }
        return result;
    }

    /**
     * Returns the existing files whose paths match the glob pattern of file, which may be
     * in any of its components (e.g. <code>/tmp/*&#47;*.png</code>), sorted by path. The
     * result is empty when nothing matches.
     */
    public static File[] glob(File file)
    {
        ArrayList<String> names = new ArrayList<String>();
        File base = file;
        while (base != null && GlobMatcher.containsGlobChar(base.getPath(), false)) {
            names.add(0, base.getName());
            base = base.getParentFile();
        }
        if (base == null) {
            base = new File(".");
        }

        ArrayList<File> files = new ArrayList<File>();
        glob(base, names, 0, files);
        File[] result = files.toArray(new File[files.size()]);
        Arrays.sort(result);
        return result;
    }

    private static void glob(File dir, ArrayList<String> names, int index,
                             ArrayList<File> files)
    {
        String name = names.get(index);
        boolean last = (index == names.size() - 1);

        if (!GlobMatcher.containsGlobChar(name, false)) {
            File child = new File(dir, name);
            if (last) {
                if (child.exists()) {
                    files.add(child);
                }
            } else if (child.isDirectory()) {
                glob(child, names, index + 1, files);
            }
            return;
        }

        File[] children = dir.listFiles(new GlobFilter(name));
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (last) {
                files.add(child);
            } else if (child.isDirectory()) {
                glob(child, names, index + 1, files);
            }
        }
    }
}
