package com.obdelio.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Helpers working on files: conversion to URLs, names, loading, saving,
 * copying and deleting.
 */
public final class FileUtil {
    private FileUtil() {}

    // -----------------------------------------------------------------------
    // Conversion and names
    // -----------------------------------------------------------------------

    /**
     * Returns the "file" URL of the absolute form of a file. A directory
     * which exists gets a URL ending with "/".
     */
    public static URL fileToURL(File file) {
        try {
            return fileToURI(file).toURL();
        } catch (MalformedURLException cannotHappen) {
            throw new IllegalArgumentException(cannotHappen);
        }
    }

    /**
     * Returns the "file" URI of the absolute form of a file. A directory
     * which exists gets a URI ending with "/".
     */
    public static URI fileToURI(File file) {
        return file.getAbsoluteFile().toURI();
    }

    /**
     * Returns the extension (without the dot) of the name of a file; null
     * if it has none.
     */
    public static String getExtension(File file) {
        return getExtension(file.getPath());
    }

    /**
     * Returns the extension (without the dot) of the last segment of a file
     * path; null if it has none.
     */
    public static String getExtension(String path) {
        String name = baseName(path);
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot == name.length() - 1) {
            return null;
        }
        return name.substring(dot + 1);
    }

    /**
     * Replaces the extension of the last segment of a file path; a null or
     * empty extension removes it.
     */
    public static String setExtension(String path, String extension) {
        String name = baseName(path);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            path = path.substring(0, path.length() - name.length() + dot);
        }
        if (extension != null && extension.length() > 0) {
            path = path + "." + extension;
        }
        return path;
    }

    /**
     * Returns the file with the extension of its name replaced; a null or
     * empty extension removes it.
     */
    public static File setExtension(File file, String extension) {
        return new File(setExtension(file.getPath(), extension));
    }

    private static String baseName(String path) {
        int slash = Math.max(path.lastIndexOf('/'),
                             path.lastIndexOf(File.separatorChar));
        return path.substring(slash + 1);
    }

    /**
     * Returns the name of the volume (the label of the drive on Windows)
     * containing a file; the path of its root if the volume has no name.
     */
    public static String getVolume(File file) {
        File root = file.getAbsoluteFile();
        File parent;
        while ((parent = root.getParentFile()) != null) {
            root = parent;
        }
        try {
            String name = Files.getFileStore(root.toPath()).name();
            if (name != null && name.length() > 0) {
                return name + " (" + root.getPath() + ")";
            }
        } catch (IOException ignored) {
        }
        return root.getPath();
    }

    /**
     * Formats a file size using "bytes", "KB", "MB" or "GB" in the default
     * locale.
     */
    public static String formatFileSize(long size) {
        return formatFileSize(size, Locale.getDefault());
    }

    /**
     * Formats a file size using "bytes", "KB", "MB" or "GB".
     */
    public static String formatFileSize(long size, Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setMaximumFractionDigits(1);
        if (size < 1024) {
            return format.format(size) + " bytes";
        } else if (size < 1024L * 1024) {
            return format.format(size / 1024.0) + " KB";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + " MB";
        } else {
            return format.format(size / (1024.0 * 1024 * 1024)) + " GB";
        }
    }

    /**
     * Returns true if the bytes start with the gzip magic number.
     */
    public static boolean isGzipped(byte[] bytes) {
        return bytes.length >= 2 && (bytes[0] & 0xFF) == 0x1F &&
            (bytes[1] & 0xFF) == 0x8B;
    }

    // -----------------------------------------------------------------------
    // Loading and saving
    // -----------------------------------------------------------------------

    /**
     * Loads the contents of a file.
     */
    public static byte[] loadBytes(File file)
        throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Loads all the bytes of a stream, then closes it.
     */
    public static byte[] loadBytes(InputStream in)
        throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Loads the contents of a text file in the given encoding (null means
     * the platform default).
     */
    public static String loadString(File file, String encoding)
        throws IOException {
        return loadString(new FileInputStream(file), encoding);
    }

    /**
     * Loads a text stream in the given encoding (null means the platform
     * default), then closes it.
     */
    public static String loadString(InputStream in, String encoding)
        throws IOException {
        if (in == null) {
            throw new IOException("no input");
        }
        return loadString(new InputStreamReader(in, charset(encoding)));
    }

    /**
     * Loads all the characters of a reader, then closes it.
     */
    public static String loadString(Reader reader)
        throws IOException {
        try {
            StringBuilder buffer = new StringBuilder();
            char[] chars = new char[8192];
            int count;
            while ((count = reader.read(chars)) > 0) {
                buffer.append(chars, 0, count);
            }
            return buffer.toString();
        } finally {
            reader.close();
        }
    }

    private static Charset charset(String encoding) {
        return (encoding == null)? Charset.defaultCharset() :
            Charset.forName(encoding);
    }

    /**
     * Saves bytes to a file.
     */
    public static void saveBytes(byte[] bytes, File file)
        throws IOException {
        Files.write(file.toPath(), bytes);
    }

    /**
     * Saves text to a file in the given encoding (null means the platform
     * default).
     */
    public static void saveString(String string, File file, String encoding)
        throws IOException {
        saveBytes(string.getBytes(charset(encoding)), file);
    }

    // -----------------------------------------------------------------------
    // Copying
    // -----------------------------------------------------------------------

    /**
     * Copies all the bytes of <code>in</code> to <code>out</code>, then
     * closes both streams.
     */
    public static void copyBytes(InputStream in, OutputStream out)
        throws IOException {
        try {
            in.transferTo(out);
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Copies all the bytes of <code>in</code> to <code>out</code>. The
     * streams are not closed.
     */
    public static void copyFile(InputStream in, OutputStream out)
        throws IOException {
        in.transferTo(out);
    }

    /**
     * Copies all the bytes of a stream to a file. The stream is not
     * closed.
     */
    public static void copyFile(InputStream in, File dst)
        throws IOException {
        try (OutputStream out = new FileOutputStream(dst)) {
            in.transferTo(out);
        }
    }

    /**
     * Copies the resource designated by a URL to a file.
     */
    public static void copyFile(URL src, File dst)
        throws IOException {
        try (InputStream in = URLUtil.openStreamNoCache(src)) {
            copyFile(in, dst);
        }
    }

    /**
     * Copies a file to another one.
     */
    public static void copyFile(File src, File dst)
        throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            copyFile(in, dst);
        }
        dst.setLastModified(src.lastModified());
    }

    /**
     * Copies a file or recursively a directory.
     *
     * @param force if false, a file which already exists in the
     * destination is not overwritten
     */
    public static void copyFileOrDir(File src, File dst, boolean force)
        throws IOException {
        if (src.isDirectory()) {
            copyDir(src, dst, force);
        } else if (force || !dst.exists()) {
            copyFile(src, dst);
        }
    }

    /**
     * Copies recursively the contents of a directory to another one,
     * which is created if needed.
     *
     * @param force if false, a file which already exists in the
     * destination is not overwritten
     */
    public static void copyDir(File srcDir, File dstDir, boolean force)
        throws IOException {
        if (!dstDir.isDirectory()) {
            checkedMkdirs(dstDir);
        }
        for (File file : checkedListFiles(srcDir)) {
            copyFileOrDir(file, new File(dstDir, file.getName()), force);
        }
    }

    // -----------------------------------------------------------------------
    // Checked operations
    // -----------------------------------------------------------------------

    /**
     * Creates a directory and its missing parents.
     *
     * @exception IOException if the directory cannot be created
     */
    public static void checkedMkdirs(File dir)
        throws IOException {
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot create directory '" + dir + "'");
        }
    }

    /**
     * Creates a directory.
     *
     * @exception IOException if the directory cannot be created
     */
    public static void checkedMkdir(File dir)
        throws IOException {
        if (!dir.mkdir()) {
            throw new IOException("cannot create directory '" + dir + "'");
        }
    }

    /**
     * Lists the files of a directory.
     *
     * @exception IOException if the directory cannot be listed
     */
    public static File[] checkedListFiles(File dir)
        throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("cannot list directory '" + dir + "'");
        }
        return files;
    }

    /**
     * Lists the names of the files of a directory.
     *
     * @exception IOException if the directory cannot be listed
     */
    public static String[] checkedList(File dir)
        throws IOException {
        String[] names = dir.list();
        if (names == null) {
            throw new IOException("cannot list directory '" + dir + "'");
        }
        return names;
    }

    /**
     * Renames a file, replacing <code>dst</code> if it exists.
     *
     * @exception IOException if the file cannot be renamed
     */
    public static void checkedRename(File src, File dst)
        throws IOException {
        if (!src.renameTo(dst)) {
            if (dst.exists() && dst.delete() && src.renameTo(dst)) {
                return;
            }
            throw new IOException("cannot rename '" + src + "' to '" + dst +
                                  "'");
        }
    }

    /**
     * Deletes a file or an empty directory.
     *
     * @exception IOException if it cannot be deleted
     */
    public static void checkedDelete(File file)
        throws IOException {
        if (!file.delete()) {
            throw new IOException("cannot delete '" + file + "'");
        }
    }

    /**
     * Creates a new empty directory in <code>parent</code> (null means the
     * default temporary directory).
     */
    public static File createTempDirectory(String prefix, File parent)
        throws IOException {
        if (parent == null) {
            return Files.createTempDirectory(prefix).toFile();
        }
        return Files.createTempDirectory(parent.toPath(), prefix).toFile();
    }

    // -----------------------------------------------------------------------
    // Deleting
    // -----------------------------------------------------------------------

    /**
     * Deletes a file or recursively a directory.
     *
     * @return true if everything was deleted
     */
    public static boolean doDeleteFileOrDir(File file) {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            doEmptyDir(file);
        }
        return file.delete() || !file.exists();
    }

    /**
     * Deletes a file or recursively a directory.
     *
     * @exception IOException if something cannot be deleted
     */
    public static void deleteFileOrDir(File file)
        throws IOException {
        if (!doDeleteFileOrDir(file)) {
            throw new IOException("cannot delete '" + file + "'");
        }
    }

    /**
     * Deletes recursively a directory.
     *
     * @exception IOException if something cannot be deleted
     */
    public static void deleteDir(File dir)
        throws IOException {
        deleteFileOrDir(dir);
    }

    /**
     * Deletes recursively the contents of a directory, keeping the
     * directory itself.
     *
     * @return true if everything was deleted
     */
    public static boolean doEmptyDir(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        boolean done = true;
        for (File file : files) {
            if (!doDeleteFileOrDir(file)) {
                done = false;
            }
        }
        return done;
    }

    /**
     * Deletes recursively the contents of a directory, keeping the
     * directory itself.
     *
     * @exception IOException if something cannot be deleted
     */
    public static void emptyDir(File dir)
        throws IOException {
        if (!doEmptyDir(dir)) {
            throw new IOException("cannot empty directory '" + dir + "'");
        }
    }
}
