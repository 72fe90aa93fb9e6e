/*
 * Runs a process command end to end through a child JVM and checks every output it leaves. The
 * test starts a loopback HTTP server, writes a plug-in jar and a configuration under a preferences
 * directory, and creates a document and a PNG in the temporary directory. It then runs
 * StartConvert in a separate JVM pointed at those preferences. Afterwards it checks the archives
 * and the converted image on disk, and the POST and PUT bodies that answer captured in received.
 */
package com.obdelio.xmleditext.dav_vdrive;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The convertImage, zip, jar, post and upload steps of a process command that a configuration
 * declares, run by StartConvert with this drive plug-in; post and upload go to a server of the
 * test's own on 127.0.0.1.
 */
class ProcessStepsTest
{
    @TempDir
    File dir;

    /**
     * Filled by the server's handler threads and read by the test thread, hence a concurrent map;
     * keys are the method, a space and the path, for example "PUT /dav/up.xml".
     */
    private final Map<String, byte[]> received = new ConcurrentHashMap<String, byte[]>();

    /**
     * The handler for every request: it records POST and PUT bodies and answers PROPFIND just
     * enough for the upload to proceed.
     */
    private void answer(HttpExchange exchange) throws java.io.IOException
    {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] reply = new byte[0];
        // Added to every reply, whatever the method.
        exchange.getResponseHeaders().add("DAV", "1,2");
        if (method.equals("POST") || method.equals("PUT")) {
            received.put(method + " " + path, body);
            status = method.equals("PUT") ? 201 : 200;
        } else if (method.equals("PROPFIND")) {
            // A path ending in '/' is described as an existing collection in a 207 multistatus;
            // any other path gets 404, so the upload base looks present and the target file
            // absent.
            if (path.endsWith("/")) {
                status = 207;
                reply = ("<D:multistatus xmlns:D='DAV:'><D:response><D:href>" + path
                         + "</D:href><D:propstat><D:prop><D:resourcetype><D:collection/>"
                         + "</D:resourcetype></D:prop><D:status>HTTP/1.1 200 OK</D:status>"
                         + "</D:propstat></D:response></D:multistatus>")
                    .getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
            }
        }
        // With HttpServer, -1 means no body follows, while 0 would mean a chunked body of unknown
        // length; so empty replies pass -1.
        exchange.sendResponseHeaders(status, (reply.length == 0) ? -1 : reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    @Test
    void eachStepDoesItsWork() throws Exception
    {
        // Port 0 lets the system choose a free port, and backlog 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        // Read after start so that the chosen port is known; the configuration embeds this base in
        // its post and upload URLs.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            File addon = new File(dir, "prefs/addon/steps");
            addon.mkdirs();
            // The plug-in as ScanFiles finds it: its classes are already on the class path.
            try (ZipOutputStream jar =
                 new ZipOutputStream(new FileOutputStream(new File(addon, "dav_vdrive.jar")))) {
                // A service entry naming DAVDriveFactory, so the plug-in can be located through
                // the jar while its classes come from the class path.
                jar.putNextEntry(new ZipEntry(
                    "META-INF/services/com.obdelio.xmleditapp.vdrive.DriveFactory"));
                jar.write(DAVDriveFactory.class.getName().getBytes(StandardCharsets.UTF_8));
            }
            Files.writeString(new File(addon, "steps.xxe").toPath(),
                "<configuration name='Steps'"
                + " xmlns='http://www.obdelio.com/xmleditor/schema/configuration'>"
                + "<detect><rootElementLocalName>steps</rootElementLocalName></detect>"
                + "<command name='steps.run'><process>"
                + "<copyDocument to='doc.xml'/>"
                + "<zip archive='%0/out.zip'><add files='doc.xml'/></zip>"
                + "<jar archive='%0/out.jar'><add files='*.xml'/>"
                + "<manifestAttribute name='Created-By' value='steps'/></jar>"
                + "<convertImage from='%0/image.png' to='%0/image.jpg' format='jpg'/>"
                + "<post url='" + base + "/form'><value name='title'>Hello</value>"
                + "<file name='doc' file='doc.xml' contentType='text/xml'/></post>"
                + "<upload base='" + base + "/dav/'><copyFile file='doc.xml' to='up.xml'/>"
                + "</upload>"
                + "</process></command></configuration>");

            File doc = new File(dir, "doc.xml");
            Files.writeString(doc.toPath(), "<steps><step/></steps>");
            // A 4 by 4 source image; its width is checked again after conversion.
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png",
                          new File(dir, "image.png"));

            // The child uses the same Java installation and class path as the test, runs headless
            // so that image work needs no display, and reads its preferences, including the addon
            // directory, from dir/prefs.
            Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true",
                "-DXXE_PREFS_DIR=" + new File(dir, "prefs"),
                "-cp", System.getProperty("java.class.path"),
                "com.obdelio.xmleditapp.convert.StartConvert",
                "steps.run", doc.getPath(), "-s", dir.getPath())
                .redirectErrorStream(true)
                .redirectOutput(new File(dir, "convert.log"))
                .start();
            // waitFor returns false after 120 seconds, which fails here instead of hanging the
            // build.
            assertTrue(process.waitFor(120, TimeUnit.SECONDS));
            String log = Files.readString(new File(dir, "convert.log").toPath());
            // The captured console output serves as the failure message, so a non-zero exit shows
            // what the child printed.
            assertEquals(0, process.exitValue(), log);

            try (ZipFile zip = new ZipFile(new File(dir, "out.zip"))) {
                assertNotNull(zip.getEntry("doc.xml"), log);
            }
            try (JarFile jar = new JarFile(new File(dir, "out.jar"))) {
                assertEquals("steps",
                             jar.getManifest().getMainAttributes().getValue("Created-By"));
                assertNotNull(jar.getEntry("doc.xml"));
            }
            // The JPEG keeps the 4-pixel width of the PNG that convertImage read.
            assertEquals(4, ImageIO.read(new File(dir, "image.jpg")).getWidth());

            String form = new String(received.get("POST /form"), StandardCharsets.UTF_8);
            // The form body must carry both the posted value and the text of the document sent as
            // a file part.
            assertTrue(form.contains("Hello") && form.contains("<steps><step/></steps>"), form);
            assertTrue(new String(received.get("PUT /dav/up.xml"), StandardCharsets.UTF_8)
                       .contains("<step/>"));
        } finally {
            // In finally, so the server stops even when an assertion fails; 0 means no wait for
            // exchanges in progress.
            server.stop(0);
        }
    }
}
