/*
 * Builds a JAR archive on top of the inherited zip item by adding a manifest. The manifest always
 * starts with Manifest-Version 1.0 and is then completed either from substituted
 * manifestAttributes or by reading a manifest file. Attributes win when both are set, though the
 * public constructors set at most one. The archive name is substituted and resolved against the
 * working directory. Writing the entries is delegated to the inherited zipFilesOrDelete through a
 * JarOutputStream that carries the manifest.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public final class JarItem extends ZipItem {
    public JarItem(String archive, FileSet[] fileSets) {
        this(archive, fileSets, null, null);
    }

    public JarItem(String archive, FileSet[] fileSets, String manifestFile) {
        this(archive, fileSets, manifestFile, null);
    }

    public JarItem(String archive, FileSet[] fileSets,
        ManifestAttribute[] manifestAttributes)
    {
        this(archive, fileSets, null, manifestAttributes);
    }

    /**
     * Each public constructor passes null for at least one of manifestFile and manifestAttributes.
     */
    private JarItem(String archive, FileSet[] fileSets, String manifestFile,
        ManifestAttribute[] manifestAttributes)
    {
        super(archive, fileSets);
        this.manifestFile = manifestFile;
        this.manifestAttributes = manifestAttributes;
    }

    public JarItem copy() {
        return new JarItem(archive, fileSets, manifestFile, manifestAttributes);
    }

    public String getManifestFile() {
        return manifestFile;
    }

    public ManifestAttribute[] getManifestAttributes() {
        return manifestAttributes;
    }

    public String execute(Document document, File workingDir,
        String[] args, String allArgs, String[] variables,
        Console console) throws IOException, ProcessCommandItemException
    {
        String archiv = archive;
        archiv = substitute(
            archiv, args, allArgs, variables);

        console.showMessage(Msg.msg("creatingZipArchive", "jar", archiv),
            Console.MessageType.INFO);

        File archiveFile = resolve(archiv, workingDir);

        Manifest manifest = new Manifest();
        Attributes mainAttributes = manifest.getMainAttributes();
        // This value is set first, so a listed "Manifest-Version" attribute overwrites it through
        // putValue. Manifest.read merges the file's entries into the existing ones.
        mainAttributes.putValue("Manifest-Version", "1.0");

        if (manifestAttributes != null) {
            for (int i = 0; i < manifestAttributes.length; ++i) {
                ManifestAttribute ma = manifestAttributes[i];

                String name = ma.name;
                name = substitute(name, args, allArgs, variables);

                String value = ma.value;
                value = substitute(
                    value, args, allArgs, variables);

                try {
                    // putValue rejects invalid attribute names with IllegalArgumentException,
                    // which is reported together with the substituted name and value.
                    mainAttributes.putValue(name, value);
                } catch (IllegalArgumentException e) {
                    throw new ProcessCommandItemException(
                        Msg.msg("cannotAddManifestAttribute",
                            name, value, ThrowableUtil.reason(e)));
                }
            }
        } else if (manifestFile != null) {
            String filename = manifestFile;
            filename = substitute(
                filename, args, allArgs, variables);

            File file = resolve(filename, workingDir);

            // The input stream is closed in finally even when the manifest cannot be parsed.
            FileInputStream in = new FileInputStream(file);
            try {
                manifest.read(in);
            } finally {
                in.close();
            }
        }

        // Opening the output stream creates or truncates the archive before any entry is written.
        // JarOutputStream writes the manifest as the archive's first entry.
        FileOutputStream out = new FileOutputStream(archiveFile);

        JarOutputStream zout = new JarOutputStream(out, manifest);

        zipFilesOrDelete(zout, archiveFile, workingDir, args, allArgs, variables, console);

        return null;
    }

    // ---------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------

    private final String manifestFile;
    private final ManifestAttribute[] manifestAttributes;

    // ---------------------------------------------------------------------
    // Inner classes
    // ---------------------------------------------------------------------

    public static final class ManifestAttribute {
        /**
         * The name and value may hold substitution patterns, which execute expands for each run.
         */
        public final String name;
        public final String value;

        public ManifestAttribute(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
