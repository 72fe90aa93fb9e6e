/*
 * Gives the JVM URL handlers for schemes served by a registered drive factory, and returns null
 * for the built-in schemes so the JVM keeps handling them. Each connection gets a drive for its
 * URL from Drives.get, which also supplies the drive path, and opens a stream on that path. The
 * stream is wrapped so that closing it releases the drive, and a failed open releases the drive at
 * once, so each get is matched by one release.
 */
package com.obdelio.xmleditapp.vdrive;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Arrays;
import java.util.List;

/**
 * Lets URLs having the scheme of a registered {@link DriveFactory} be read and written through a
 * {@link Drive}. The schemes already handled by the JVM are left to it.
 */
public final class URLStreamHandlerFactoryImpl implements URLStreamHandlerFactory {
    private static final List<String> JVM_PROTOCOLS =
        Arrays.asList("file", "jar", "jrt", "http", "https", "ftp", "mailto");

    public URLStreamHandler createURLStreamHandler(String protocol) {
        // The protocol is lowercased first, so "HTTP" is also left to the JVM.
        if (JVM_PROTOCOLS.contains(protocol.toLowerCase()) ||
            !DriveFactories.isRegisteredProtocol(protocol)) {
            return null;
        }
        return new URLStreamHandler() {
            protected URLConnection openConnection(URL url) {
                return new DriveConnection(url);
            }
        };
    }

    private static final class DriveConnection extends URLConnection {
        DriveConnection(URL url) {
            super(url);
        }

        public void connect() {
            // Nothing is opened here; the drive is reached only when a stream is asked for.
            connected = true;
        }

        public InputStream getInputStream() throws IOException {
            // A one-element array serves as an out parameter: Drives.get stores the drive path in
            // path[0].
            String[] path = new String[1];
            final Drive drive = Drives.get(url, path);
            InputStream in;
            try {
                in = drive.openInputStream(path[0]);
            } catch (IOException e) {
                // The caller gets no stream to close, so the drive must be released here.
                Drives.release(drive);
                throw e;
            }
            return new FilterInputStream(in) {
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        // The finally block releases the drive even when closing the stream
                        // throws.
                        Drives.release(drive);
                    }
                }
            };
        }

        public OutputStream getOutputStream() throws IOException {
            String[] path = new String[1];
            final Drive drive = Drives.get(url, path);
            OutputStream out;
            try {
                // A Content-Type request property, when set before this call, becomes the content
                // type given to the drive.
                out = drive.openOutputStream(path[0], getRequestProperty("Content-Type"));
            } catch (IOException e) {
                Drives.release(drive);
                throw e;
            }
            return new FilterOutputStream(out) {
                public void write(byte[] bytes, int offset, int length) throws IOException {
                    // Passes the whole slice to the wrapped stream in one call, instead of
                    // FilterOutputStream's byte-by-byte write.
                    out.write(bytes, offset, length);
                }

                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        Drives.release(drive);
                    }
                }
            };
        }
    }
}
