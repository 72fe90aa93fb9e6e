package com.obdelio.xmleditapp.base;

import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.save.CharRange;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.SaveOptionsInfo;
import com.obdelio.xmleditapp.docformat.DocumentFormats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * API for uploading an in-memory document to some URL. Notice that the
 * document's sourceURL will be changed by a saveAs operation.
 */
public abstract class SavedDocument {
    /** initialized at construction time */
    public final SavableDocument savableDoc;

    /**
     * Initialized by opening and saveAs.
     */
    protected URL saveURL;
    /*
     * Initialized by opening and saveAs. Cleared by a successful save.
     */
    protected boolean firstSave;

    protected SavedDocument(SavableDocument savableDoc) {
        this.savableDoc = savableDoc;
    }

    public Document getDocument() {
        return savableDoc.getDocument();
    }

    public Configuration getConfiguration() {
        return savableDoc.getConfiguration();
    }

    public CommandEnv getCommandEnv() {
        return savableDoc.getCommandEnv();
    }

    /**
     * MIME type to use when saving this document. Never null.
     *
     * <p>
     * You can also obtain some document's MIME type by calling its
     * sourceURLMIMEType property but this property may not exist for a
     * new document.
     * </p>
     *
     * @return MIME type to use when saving this document
     */
    public String getContentType() {
        // Order of precedence is the document format's contentType, then the configuration's MIME
        // type, then "application/xml". The result is never null.
        String contentType = null;

        Document doc = getDocument();
        if (doc != null) {
            contentType = (String)
                DocumentFormats.getDocumentFormatInfo(doc, "contentType");
        }

        if (contentType == null) {
            Configuration config = getConfiguration();
            if (config != null) {
                contentType = config.getMIMEType();
            }
        }

        if (contentType == null) {
            contentType = "application/xml";
        }

        return contentType;
    }

    /**
     * Called right before calling save() for the first time after opening
     * saveURL. This method should check whether saveURL is a <em>writable</em>
     * URL and in case it is not, a message should be displayed by the
     * method and false returned.
     *
     * <p>
     * If a SavedDocument subclass does not support some saveURL then this
     * method should display an error message and return false.
     * </p>
     *
     * @param saveURL a URL
     * @return whether saveURL is a valid URL
     */
    public boolean opening(URL saveURL) {
        return opening(saveURL, new boolean[2/*exists, readOnly*/]);
    }

    public boolean opening(URL saveURL, boolean[] exists_readOnly) {
        // A missing URL returns false with no message from here. On any false return, saveURL and
        // firstSave are left unchanged.
        getDocFlags(saveURL, exists_readOnly); // [exists,readOnly]
        if (!exists_readOnly[0/*exists*/]) {
            return false;
        }

        if (exists_readOnly[1/*readOnly*/]) {
            getCommandEnv().
                showInfo(Msg.msg("readOnlyFile", URLUtil.toLabel(saveURL)),
                         null);
            return false;
        }

        // Set only once the URL is known to exist and be writable.
        this.saveURL = saveURL;
        this.firstSave = true;
        return true;
    }

    /**
     * Stores in exists_readOnly[0] whether saveURL exists and
     * in exists_readOnly[1] whether it is read-only.
     */
    protected abstract void getDocFlags(URL saveURL, boolean[] exists_readOnly);

    /**
     * Saves the document to saveURL using a save-as operation.
     *
     * <p>
     * The document's sourceURL property may be changed while preparing
     * the save-as operation; the original sourceURL property is put back
     * if the save-as operation fails.
     * </p>
     *
     * @param doc the doc to upload to saveURL. Must not be null and its
     * sourceURL property must not be null.
     * @param saveURL a URL suitable for saving doc. Must not be null.
     * @return whether the document has been saved to saveURL
     */
    public boolean saveAs(Document doc, URL saveURL) {
        return saveAs(doc, saveURL, new boolean[2/*exists,readOnly*/]);
    }

    public boolean saveAs(Document doc, URL saveURL, boolean[] exists_readOnly) {
        // Captured before prepareSaveAs may change the sourceURL, so it can be put back if saving
        // fails.
        URL oldSaveURL = doc.getSourceURL();
        if (oldSaveURL == null) {
            throw new IllegalArgumentException("doc has no sourceURL property");
        }

        // Unlike opening, a non-existent target is accepted. Only a read-only one is refused, and
        // that as an error.
        getDocFlags(saveURL, exists_readOnly); // [exists,readOnly]
        if (exists_readOnly[1/*readOnly*/]) {
            getCommandEnv().
                showError(Msg.msg("readOnlyFile", URLUtil.toLabel(saveURL)),
                          null);
            return false;
        }

        // An undo label is set only when prepareSaveAs reports having changed the document.
        if (SaveDocument.prepareSaveAs(doc, saveURL)) {
            UndoManager.describeUndo(doc, Msg.msg("saveAsActionLabel"));
        }

        // Always passes true as the last argument, which reaches both the temp-file error
        // reporting and Upload.upload.
        if (!saveDocument(doc, saveURL, getContentType(), true)) {
            doc.putProperty(Constants.SOURCE_URL_PROPERTY, oldSaveURL);
            return false;
        }

        // After save-as, the next save counts as a first save to the new URL.
        this.saveURL = saveURL;
        this.firstSave = true;

        return true;
    }

    public boolean isLocked() {
        return false;
    }

    public void dispose() {
    }

    /**
     * Save document to the saveURL associated with it.
     *
     * @param confirmOverwrite
     * @return true if no error occurred, false if the document was not created or
     * if an error occurred
     */
    public boolean save(boolean confirmOverwrite) {
        // Requires a prior successful opening or saveAs; otherwise saveURL is null.
        boolean saved = saveDocument(getDocument(), saveURL, getContentType(),
                                     confirmOverwrite);
        if (saved) {
            // firstSave is cleared only after a successful save.
            firstSave = false;
        }
        return saved;
    }

    protected boolean saveDocument(Document doc,
                                   URL saveURL,
                                   String contentType,
                                   boolean interactive) {
        // The document is written locally first and then uploaded from the temp file to saveURL.
        // The temp file is deleted whatever the upload's outcome.
        File temp = saveDocumentToTempFile(doc, saveURL, interactive);
        if (temp == null) {
            return false;
        }

        URL src = FileUtil.fileToURL(temp);
        URL[] srcURLs = new URL[] { src, saveURL };
        String[] srcContentTypes = null;
        if (contentType != null) {
            srcContentTypes = new String[] { contentType };
        }

        CommandEnv env = getCommandEnv();
        boolean saved = Upload.upload(env, srcURLs, srcContentTypes,
                                      /* die */ false,
                                      /* delete */ false,
                                      interactive);
        temp.delete();
        return saved;
    }

    protected File saveDocumentToTempFile(Document doc,
                                          URL targetURL,
                                          boolean confirmOverwrite) {
        // File.createTempFile rejects prefixes shorter than 3 characters, hence the "xxe"
        // fallback.
        String prefix = URLUtil.getBaseName(targetURL);
        if (prefix == null || prefix.length() < 3) {
            prefix = "xxe";
        }

        File temp = null;
        String reason = null;
        try {
            // Any failure, including one from serialization, is reported. The partly written temp
            // file is deleted and null returned.
            temp = File.createTempFile(prefix, null).getCanonicalFile();
            saveDocumentWithOptions(doc, temp);
        } catch (Exception e) {
            reason = ThrowableUtil.reason(e);
        }

        if (reason != null) {
            reportError(Msg.msg("cannotSaveDocument", URLUtil.toLabel(targetURL),
                                reason),
                        confirmOverwrite);
            if (temp != null) {
                temp.delete();
            }
            return null;
        }
        return temp;
    }

    protected void reportError(String message, boolean confirmOverwrite) {
        Upload.reportError(getCommandEnv(), message, confirmOverwrite);
    }

    protected void saveDocumentWithOptions(Document doc, File file)
        throws IOException {

        // The stream is closed even if saving throws.
        FileOutputStream out = new FileOutputStream(file);
        try {
            saveDocumentWithOptions(doc, out);
        } finally {
            out.close();
        }
    }

    protected void saveDocumentWithOptions(Document doc, OutputStream out)
        throws IOException {

        boolean saved;

        try {
            // The document format gets the first chance to save. Other exceptions are wrapped so
            // callers see only IOException.
            saved = DocumentFormats.saveDocument(doc, out);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(ThrowableUtil.reason(e), e);
        }

        // false means no document format handled it, so the generic XML serializer is used with
        // the computed options.
        if (!saved) {
            SaveOptions saveOptions = getSaveOptions();
            SaveDocument.save(doc, out, saveOptions);
        }
    }

    protected SaveOptions getSaveOptions() {
        return getSaveOptions(getCommandEnv().getUserPreferences(),
                              getConfiguration());
    }

    /**
     * Each bit of the configuration's SaveOptionsInfo marks an option it fixes explicitly: 1
     * encoding, 2 indent, 4 maxLineLength, 8 addOpenLines, 0x10 cdata elements, 0x20 and 0x40
     * entity refs, 0x80 interoperability, 0x100 prefixes, 0x200 XML declaration. Unmarked options
     * come from the preferences. info is non-null whenever any bit is set, since specified stays 0
     * otherwise.
     */
    public static SaveOptions getSaveOptions(Preferences prefs,
                                             Configuration config) {
        int specified = 0;

        SaveOptionsInfo info = null;
        if (config != null) {
            info = (SaveOptionsInfo) config.get("saveOptions");
            if (info != null) {
                specified = info.getOptions();
            }
        }

        SaveOptions options = new SaveOptions();

        if ((specified & SaveOptionsInfo.ENCODING_OPTION) != 0) {
            /*
             * Explicitly specified in Configuration (via a
             * "Save Options" tab).
             */
            options.encoding = info.getEncoding();
        } else {
            /*
             * Default behaviour: obtained via Edit/Preferences dialog.
             */
            options.encoding =
                prefs.getString("encoding",
                                "ORIGINAL_ENCODING");
        }

        if ("ORIGINAL_ENCODING".equals(options.encoding)) {
            options.encoding = "ORIGINAL_ENCODING";
        }

        if ((specified & SaveOptionsInfo.INDENT_OPTION) != 0) {
            // Explicitly specified in Configuration.
            options.indent = info.getIndent();
        } else {
            // Not specified in Configuration: from Preferences.
            options.indent =
                prefs.getInt("indent", -1, 16, 2);
        }

        // Checked after both branches, so this also applies to an indent fixed by the
        // configuration. A negative indent is left as is.
        if (options.indent >= 0 &&
            prefs.getBoolean("dontIndentUnconstrainedDocs", false)) {
            options.indent = SaveOptions.INDENT(options.indent);
        }

        if ((specified & SaveOptionsInfo.MAX_LINE_LENGTH_OPTION) != 0) {
            // Explicitly specified in Configuration.
            options.maxLineLength = info.getMaxLineLength();
        } else {
            // Not specified in Configuration: from Preferences.
            options.maxLineLength =
                prefs.getInt("maxLineLength", 40, Integer.MAX_VALUE, 78);
        }

        if ((specified & SaveOptionsInfo.ADD_OPEN_LINES_OPTION) != 0) {
            // Explicitly specified in Configuration.
            options.addOpenLines = info.isAddingOpenLines();
        } else {
            // Not specified in Configuration: from Preferences.
            options.addOpenLines =
                prefs.getBoolean("addOpenLines", true);
        }

        // There is no preference fallback for this option; it keeps the SaveOptions default.
        if ((specified & SaveOptionsInfo.CDATA_SECTION_ELEMENTS_OPTION) != 0) {
            // Explicitly specified in Configuration.
            options.cdataSectionElements = info.getCdataSectionElements();
        }

        if ((specified & SaveOptionsInfo.SAVE_CHARS_AS_ENTITY_REFS_OPTION) != 0) {
            // Explicitly specified in Configuration.
            options.saveCharsAsEntityRefs = info.getSaveCharsAsEntityRefs();
        } else {
            // Not specified in Configuration: from Preferences.
            options.saveCharsAsEntityRefs =
                prefs.getBoolean("saveCharsAsEntityRefs", true);
        }

        if ((specified & SaveOptionsInfo.CHARS_SAVED_AS_ENTITY_REFS_OPTION) != 0) {
            // Explicitly specified in Configuration.
            options.charsSavedAsEntityRefs = info.getCharsSavedAsEntityRefs();
        } else {
            // Not specified in Configuration: from Preferences.
            String ranges =
                prefs.getString("charsSavedAsEntityRefs", null);

            // A blank preference means no characters are forced into entity references.
            if (ranges != null && (ranges=ranges.trim()).length() > 0) {
                options.charsSavedAsEntityRefs =
                    CharRange.parseRanges(ranges);
            } else {
                options.charsSavedAsEntityRefs = null;
            }
        }

        if ((specified & SaveOptionsInfo.FAVOR_INTEROPERABILITY_OPTION) != 0) {
            // Explicitly specified in Configuration.
            options.favorInteroperability = info.getFavorInteroperability();
        } else {
            // Not specified in Configuration: from Preferences.
            options.favorInteroperability =
                prefs.getBoolean("favorInteroperability", false);
        }

        if ((specified & SaveOptionsInfo.PREDECLARE_PREFIX_PREFERENCES_OPTION) !=
            0) {
            /*
             * Explicitly specified in Configuration
             * (via a "Save Options" tab).
             */
            options.predeclarePrefixPreferences =
                info.getPredeclarePrefixPreferences();
        } else {
            /*
             * Default behaviour: obtained via Edit/Preferences dialog.
             */
            String s = prefs.getString
                ("predeclarePrefixPreferences",
                 "auto");

            // Defaults to the string "auto", parsed with a null fallback. omitXMLDeclaration below
            // uses "false" with a Boolean.FALSE fallback instead.
            options.predeclarePrefixPreferences =
                SaveOptionsInfo.parseBooleanOrAuto(s, (Boolean) null);
        }

        if ((specified & SaveOptionsInfo.OMIT_XML_DECLARATION_OPTION) != 0) {
            /*
             * Explicitly specified in Configuration
             * (via a "Save Options" tab).
             */
            options.omitXMLDeclaration =
                info.getOmitXMLDeclaration();
        } else {
            /*
             * Default behaviour: obtained via Edit/Preferences dialog.
             */
            String s = prefs.getString
                ("omitXMLDeclaration",
                 "false");

            options.omitXMLDeclaration =
                SaveOptionsInfo.parseBooleanOrAuto(s, Boolean.FALSE);
        }

        return options;
    }
}
