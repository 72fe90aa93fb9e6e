/*
 * Creates FTPDrive instances for the ftp scheme and hands each one the copy-size limit current at
 * the time it is created. setPreferences reads ftp.copyFileMaxSize, so drives made before a
 * preference change keep their earlier limit.
 */
package com.obdelio.xmleditext.ftp_vdrive;

import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.DriveFactoryBase;

public final class FTPDriveFactory extends DriveFactoryBase
{
    /**
     * 32 MiB, i.e. 33554432 bytes.
     */
    public static final int DEFAULT_COPY_FILE_MAX_SIZE = 32*1024*1024;

    private int copyFileMaxSize = DEFAULT_COPY_FILE_MAX_SIZE;

    public FTPDriveFactory() {
    }

    public String[] getProtocols() {
        return new String[] { "ftp" };
    }

    public String[] getURITemplates() {
        return new String[] { "ftp://HOSTNAME/" };
    }

    public String getName() {
        return "FTP";
    }

    public String getDescription() {
        return Msg.msg("usage");
    }

    public Drive createDrive() {
        return new FTPDrive(copyFileMaxSize);
    }

    @Override
    public void setPreferences(Preferences preferences) {
        super.setPreferences(preferences);

        // Passes 1 MiB and Integer.MAX_VALUE along with the 32 MiB default; the result applies
        // only to drives created afterwards.
        copyFileMaxSize = preferences.getInt("ftp.copyFileMaxSize", 
            1024*1024, Integer.MAX_VALUE, DEFAULT_COPY_FILE_MAX_SIZE);
    }
}
