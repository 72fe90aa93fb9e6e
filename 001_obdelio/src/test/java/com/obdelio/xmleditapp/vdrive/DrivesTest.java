/*
 * Tests the virtual drive registry and the local-file drive. Factories are found by protocol
 * regardless of case, and a file URL gives a drive plus a path within it. On that drive the test
 * lists, copies, writes, moves, locks, unlocks and deletes files. Locks are kept in a store that
 * listings hide and that follows a moved file. Each drive got from Drives.get is released in a
 * finally block.
 */
package com.obdelio.xmleditapp.vdrive;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DrivesTest {
    @TempDir
    Path tmp;

    @Test
    void findsFactoryRegisteredForProtocol() {
        assertTrue(DriveFactories.isRegisteredProtocol("file"));

        // An anonymous factory for protocol "test" whose drives are plain FileDrive instances.
        DriveFactory factory = new DriveFactoryBase() {
            public String[] getProtocols() { return new String[] { "test" }; }
            public String[] getURITemplates() { return null; }
            public String getName() { return "Test"; }
            public String getDescription() { return null; }
            public Drive createDrive() { return new FileDrive(); }
        };
        DriveFactories.register(factory);
        // The factory is registered as "test" and looked up as "TEST", so protocol lookup ignores
        // case.
        assertSame(factory, DriveFactories.get("TEST"));
        assertTrue(java.util.Arrays.asList(DriveFactories.getAll()).contains(factory));
        assertNull(DriveFactories.get("nosuch"));
    }

    @Test
    void localFilesAreADrive() throws Exception {
        File dir = tmp.toFile();
        Files.write(new File(dir, "a.xml").toPath(), "<a/>".getBytes(StandardCharsets.UTF_8));

        // A one-element out parameter that Drives.get fills with the URL's path on the returned
        // drive.
        String[] path = new String[1];
        Drive drive = Drives.get(dir.toURI().toURL(), path);
        try {
            String folder = path[0];
            assertTrue(drive.isDirectory(folder));
            String a = PathUtil.resolve(folder, "a.xml");
            assertTrue(drive.isFile(a));
            assertEquals(new File(dir, "a.xml").toURI().toURL(),
                         PathUtil.toURL(a, drive.getRootURI()));

            PropertyList[] list = drive.getProperties(folder, Property.LONG_LISTING, true);
            // Entry 0 describes the folder itself and entry 1 is a.xml; its length is 4, the bytes
            // of "<a/>".
            assertEquals(2, list.length);
            assertEquals("a.xml", list[1].getName());
            assertEquals(4, list[1].getLength());

            // The cached listing is emptied by a change made through the drive.
            assertTrue(drive.mkdirs(PathUtil.resolve(folder, "b/c")));
            String copy = PathUtil.resolve(folder, "b/c/copy.xml");
            drive.copy(a, copy, false, false);
            // The three entries are the folder, a.xml and b. The copy lies inside b/c, so it is
            // not a direct child.
            assertEquals(3, drive.getProperties(folder, Property.LONG_LISTING, true).length);
            try (InputStream in = drive.openInputStream(copy)) {
                assertEquals("<a/>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Copying again onto the now existing target with the same flags is expected to throw
            // an IOException.
            assertThrows(java.io.IOException.class, () -> drive.copy(a, copy, false, false));

            try (OutputStream out = drive.openOutputStream(a, "application/xml")) {
                out.write("<b/>".getBytes(StandardCharsets.UTF_8));
            }
            // Moving with the flag true replaces the existing copy. Afterwards the source is gone,
            // so its properties come back null.
            drive.move(a, copy, true);
            assertNull(drive.getProperties(a, Property.MEDIUM_LISTING));
            assertEquals("<b/>", new String(Files.readAllBytes(
                new File(dir, "b/c/copy.xml").toPath()), StandardCharsets.UTF_8));

            // Two locks taken with the first flag true are expected to coexist. A third lock with
            // that flag false is refused with null while they are held.
            Lock lock = drive.lock(copy, true, false, 60, "me");
            assertNotNull(drive.lock(copy, true, false, 60, "you"));
            assertNull(drive.lock(copy, false, false, 60, "him"));
            Lock[] locks = drive.getProperties(copy, Property.LONG_LISTING).getLocks();
            assertEquals(2, locks.length);
            assertEquals("me", locks[0].getOwner());
            // The file keeping the locks is not listed.
            assertEquals(1, drive.getProperties(PathUtil.getParent(copy),
                                                Property.LONG_LISTING, true).length - 1);
            // unlock returns the lock it removed, and one lock is left. That count is also read
            // through the generic "LOCKS" property.
            assertEquals("me", drive.unlock(copy, lock).getOwner());
            assertEquals(1, ((Lock[]) drive.getProperty(copy, "LOCKS")).length);

            // Deleting b removes its whole tree from disk, including the lock store.
            assertTrue(drive.delete(PathUtil.resolve(folder, "b")));
            assertFalse(new File(dir, "b").exists());
        } finally {
            Drives.release(drive);
        }
    }
    @Test
    void aMovedLockedFileTakesItsLocksAlong() throws Exception {
        File dir = tmp.toFile();
        Files.write(new File(dir, "a.xml").toPath(), "<a/>".getBytes(StandardCharsets.UTF_8));
        // An empty file named ".lock" is created beforehand. Unlike the drive's own lock store, it
        // is expected to stay listed as an ordinary file.
        Files.write(new File(dir, ".lock").toPath(), new byte[0]);

        String[] path = new String[1];
        Drive drive = Drives.get(dir.toURI().toURL(), path);
        try {
            String folder = path[0];
            String a = PathUtil.resolve(folder, "a.xml");
            String b = PathUtil.resolve(folder, "b.xml");
            assertNotNull(drive.lock(a, false, false, 60, "me"));
            drive.move(a, b, false);

            PropertyList[] list = drive.getProperties(folder, Property.LONG_LISTING, true);
            java.util.List<String> names = new java.util.ArrayList<String>();
            // Starting at 1 skips the folder's own entry, and sorting makes the check independent
            // of listing order.
            for (int i = 1; i < list.length; ++i) {
                names.add(list[i].getName());
            }
            java.util.Collections.sort(names);
            assertEquals(java.util.Arrays.asList(".lock", "b.xml"), names);
            // The lock taken on a.xml is expected to be found on b.xml after the move.
            Lock[] locks = drive.getProperties(b, Property.LONG_LISTING).getLocks();
            assertEquals(1, locks.length);
            assertEquals("me", locks[0].getOwner());
        } finally {
            Drives.release(drive);
        }
    }
}
