/*
 * Saves a document to a drive through hooks overriding LockSavedDocument: an exclusive lock when
 * the user asks for one, a tilde backup copy of the existing file on the first save, and no
 * relocking.
 */
package com.obdelio.xmleditapp.base;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmleditapp.vdrive.Drive;

import java.io.IOException;

public class FileSavedDocument extends LockSavedDocument {
    public FileSavedDocument(SavableDocument document) {
        super(document);
    }
    
    @Override
    protected Drive.LockMode getPreferredLockMode() {
        // Local documents are left unlocked unless lockLocalDocuments is set to true.
        if (getCommandEnv().getUserPreferences().getBoolean("lockLocalDocuments", false)) {
            return Drive.LockMode.EXCLUSIVE;
        } else {
            return Drive.LockMode.NONE;
        }
    }
    
    @Override
    protected void doSave(boolean backupDone) throws IOException {
        // backupDone is not consulted; saving simply delegates to saveDocument.
        saveDocument();        
    }

    @Override
    protected void backupDocument(Drive drive, String path) throws IOException {
        // Backs up only on the first save and when makeBackupFiles is not false; e.g. a.xml is
        // copied to a.xml~, and nothing is copied when path is not an existing file.
        if (firstSave &&
            getCommandEnv().getUserPreferences().getBoolean("makeBackupFiles", true)) {
             String backupPath = path + "~";
             
             try {
                 if (drive.isFile(path)) {
                    drive.copy(path, backupPath, true, false);
                 }
             }
             catch (Exception ex) {
                 // Any failure while checking or copying becomes an IOException naming both
                 // locations and the reason.
                 throw new IOException(Msg.msg("cannotBackupDocument",
                                               toLabel(drive, path),
                                               toLabel(drive, backupPath),
                                               ThrowableUtil.reason(ex)));
             }
         }
    }

    @Override
    protected void relockDocument(Drive drive, String path) throws IOException {
        // nop
    }
}
