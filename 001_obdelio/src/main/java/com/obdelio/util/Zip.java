package com.obdelio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Creating and extracting ZIP archives.
 */
public final class Zip {
    private Zip() {}

    /**
     * Extracts all the entries of a ZIP file into a directory.
     */
    public static void unzip(File zipFile, File dir)
        throws IOException {
        try (ZipInputStream in =
             new ZipInputStream(new FileInputStream(zipFile))) {
            unzip(in, dir);
        }
    }

    /**
     * Extracts all the entries read from a ZIP stream into a directory.
     * The stream is not closed.
     *
     * @exception IOException if an entry cannot be extracted or would be
     * extracted outside <code>dir</code>
     */
    public static void unzip(ZipInputStream in, File dir)
        throws IOException {
        File root = dir.getCanonicalFile();
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            File file = new File(root, entry.getName()).getCanonicalFile();
            if (!file.toPath().startsWith(root.toPath())) {
                throw new IOException("bad ZIP entry '" + entry.getName() +
                                      "'");
            }
            if (entry.isDirectory()) {
                FileUtil.checkedMkdirs(file);
                continue;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                FileUtil.checkedMkdirs(parent);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
            }
            if (entry.getTime() >= 0) {
                file.setLastModified(entry.getTime());
            }
        }
    }

    /**
     * A ZIP archive being written.
     */
    public static final class Archive {
        private final ZipOutputStream out;

        /**
         * Creates an archive written to the given stream.
         */
        public Archive(ZipOutputStream out) {
            this.out = out;
        }

        /**
         * Adds a file or a directory (without its contents) to the
         * archive. Its entry name is its path relative to
         * <code>baseDir</code>.
         *
         * @param store if true, the file is stored rather than compressed
         * @exception IllegalArgumentException if <code>file</code> is not
         * contained in <code>baseDir</code>
         */
        public void add(File file, File baseDir, boolean store)
            throws IOException, IllegalArgumentException {
            String path = file.getCanonicalPath();
            String base = baseDir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            if (!path.startsWith(base) || path.length() == base.length()) {
                throw new IllegalArgumentException("'" + file +
                    "' is not contained in '" + baseDir + "'");
            }
            String name = path.substring(base.length()).replace(
                File.separatorChar, '/');

            if (file.isDirectory()) {
                ZipEntry entry = new ZipEntry(name + "/");
                entry.setTime(file.lastModified());
                out.putNextEntry(entry);
                out.closeEntry();
                return;
            }

            ZipEntry entry = new ZipEntry(name);
            entry.setTime(file.lastModified());
            if (store) {
                byte[] bytes = FileUtil.loadBytes(file);
                CRC32 crc = new CRC32();
                crc.update(bytes);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(bytes.length);
                entry.setCompressedSize(bytes.length);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(bytes);
            } else {
                entry.setMethod(ZipEntry.DEFLATED);
                out.putNextEntry(entry);
                try (InputStream in = new FileInputStream(file)) {
                    in.transferTo(out);
                }
            }
            out.closeEntry();
        }

        /**
         * Finishes the archive and closes its stream.
         */
        public void close()
            throws IOException {
            out.close();
        }
    }
}
