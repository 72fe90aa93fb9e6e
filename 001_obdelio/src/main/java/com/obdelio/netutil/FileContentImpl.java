package com.obdelio.netutil;

import java.io.File;

/**
 * The content of a file sent by a {@link PostRequest}.
 */
public final class FileContentImpl {
    public final File file;
    public final String contentType;

    /**
     * @param contentType the media type of the file; null means
     *        <code>application/octet-stream</code>
     */
    public FileContentImpl(File file, String contentType) {
        this.file = file;
        this.contentType = (contentType == null) ? "application/octet-stream" : contentType;
    }
}
