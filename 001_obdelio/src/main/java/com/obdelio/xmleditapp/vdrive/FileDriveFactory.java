package com.obdelio.xmleditapp.vdrive;

/**
 * Creates the {@link FileDrive}s of the local file system (scheme "file").
 */
public final class FileDriveFactory extends DriveFactoryBase {
    public String[] getProtocols() {
        return new String[] { "file" };
    }

    public String[] getURITemplates() {
        return null;
    }

    public String getName() {
        return "File";
    }

    public String getDescription() {
        return Msg.msg("fileDriveDescription");
    }

    public Drive createDrive() {
        return new FileDrive();
    }
}
