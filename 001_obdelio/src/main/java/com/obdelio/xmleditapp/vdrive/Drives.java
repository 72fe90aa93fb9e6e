package com.obdelio.xmleditapp.vdrive;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Gives connected {@link Drive}s for URIs. Each drive obtained by <code>get</code> is to be
 * handed back to {@link #release}, which disconnects it. A released drive is connected again by
 * the next <code>get</code> of a URI it contains, so that it keeps what it holds between two
 * connections, such as its locks.
 */
public final class Drives {
    private static final ArrayList<Drive> connected = new ArrayList<Drive>();
    private static final ArrayList<Drive> released = new ArrayList<Drive>();

    private Drives() {}

    /**
     * Connects a drive containing uri, created by the factory registered for its scheme, and
     * stores the drive path of uri in path[0].
     *
     * @throws IOException if no factory serves the scheme of uri or the connection fails
     */
    public static Drive get(URI uri, String[] path) throws IOException {
        DriveFactory factory = DriveFactories.get(uri.getScheme());
        if (factory == null) {
            throw new IOException(Msg.msg("noDriveFactory", uri.getScheme(), uri));
        }

        Drive drive = null;
        synchronized (connected) {
            for (Drive d : released) {
                if (contains(d, uri)) {
                    drive = d;
                    released.remove(d);
                    break;
                }
            }
        }
        boolean reused = drive != null;
        if (drive == null) {
            drive = factory.createDrive();
        }
        try {
            path[0] = drive.connect(uri, 0);
        } catch (IOException e) {
            if (reused) {
                synchronized (connected) {
                    released.add(drive);
                }
            }
            throw e;
        }
        synchronized (connected) {
            connected.add(drive);
        }
        return drive;
    }

    public static Drive get(URL url, String[] path) throws IOException {
        URI uri;
        try {
            uri = url.toURI();
        } catch (URISyntaxException e) {
            throw new IOException(Msg.msg("badURI", url, e.getMessage()));
        }
        return get(uri, path);
    }

    /**
     * Disconnects drive. Errors are ignored.
     */
    public static void release(Drive drive) {
        synchronized (connected) {
            connected.remove(drive);
        }
        try {
            drive.disconnect();
        } catch (IOException ignored) {}
        synchronized (connected) {
            released.add(drive);
        }
    }

    /**
     * Returns true if uri is found under the root folder of drive.
     */
    public static boolean contains(Drive drive, URI uri) {
        return PathUtil.fromURI(uri, drive.getRootURI()) != null;
    }

    /**
     * Empties the property caches of all the connected drives, so that they show the current
     * contents of their files.
     */
    public static void clearCaches() {
        Drive[] drives;
        synchronized (connected) {
            drives = connected.toArray(new Drive[connected.size()]);
        }
        for (Drive drive : drives) {
            drive.clearCache();
        }
    }
}
