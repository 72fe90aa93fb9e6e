/*
 * Runs a small WebDAV server on a free loopback port and tests DAVDrive against it. The first test
 * checks that a PROPFIND body asking for a property in no namespace parses as namespace-aware XML.
 * The second checks that a lock taken through one Drives.get can be refreshed through a later one.
 * The handler records the requested properties in asked and whether /doc.xml is locked in locked.
 * The server is created before each test and stopped after it.
 */
package com.obdelio.xmleditext.dav_vdrive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.PropertyList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DAVDrive against a small WebDAV server holding one file, /doc.xml, which answers 400 to a
 * request body that is not XML and 423 to a LOCK of the locked file without its token.
 */
class DAVDriveTest
{
    /**
     * Sent in the Lock-Token header and in the lock discovery; a LOCK of the locked file must
     * repeat it in the If header.
     */
    private static final String TOKEN = "opaquelocktoken:t1";

    private HttpServer server;
    private URI uri;
    /**
     * The children of the prop element of each PROPFIND, in request order.
     */
    private final List<Element> asked = new ArrayList<Element>();
    private boolean locked;

    @BeforeEach
    void startServer()
        throws IOException
    {
        // Port 0 lets the system pick a free port, and the URI is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/doc.xml");
    }

    @AfterEach
    void stopServer()
    {
        server.stop(0);
    }

    /**
     * A property in no namespace (IS_READ_ONLY) is asked for in a well-formed PROPFIND body.
     */
    @Test
    void propfindOfAPropertyInNoNamespaceIsWellFormed()
        throws Exception
    {
        DAVDrive drive = new DAVDrive();
        drive.connect(uri, 5000);
        PropertyList list = drive.getProperties("/doc.xml",
                                                new String[] { "IS_DIRECTORY", "IS_READ_ONLY" });

        assertNotNull(list);
        assertFalse(list.isDirectory());
        // The second requested property is expected to keep its plain name and no namespace. A
        // body that did not parse would have been answered with 400.
        assertEquals("IS_READ_ONLY", asked.get(1).getLocalName());
        assertEquals(null, asked.get(1).getNamespaceURI());
    }

    /**
     * The lock taken when a document is opened is refreshed when it is saved, through another
     * get of the drive, as LockSavedDocument does.
     */
    @Test
    void theLockTakenOnOpeningIsRefreshedOnSaving()
        throws Exception
    {
        DriveFactories.register(new DAVDriveFactory());
        String[] path = new String[1];
        Drive drive = Drives.get(uri, path);
        // This first lock sets locked, so any later LOCK must carry the token.
        assertNotNull(drive.lock(path[0], false, false, 3600, "me"));
        Drives.release(drive);

        drive = Drives.get(uri, path);
        try {
            // The refresh must send TOKEN in the If header, or the server answers 423.
            assertNotNull(drive.relock(path[0], 3600));
        } finally {
            Drives.release(drive);
        }
    }

    private void handle(HttpExchange exchange)
        throws IOException
    {
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("OPTIONS".equals(method)) {
            // The "1,2" header value advertises class 2, which covers locking.
            exchange.getResponseHeaders().add("DAV", "1,2");
            reply(exchange, 200, "");
            return;
        }

        Element root = null;
        // An empty body leaves root null, and a body that is not XML is answered with 400.
        if (body.length > 0) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
                factory.setNamespaceAware(true);
                root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body))
                    .getDocumentElement();
            } catch (Exception e) {
                reply(exchange, 400, "");
                return;
            }
        }

        // The lock discovery reports an exclusive write lock with TOKEN and a 3600-second timeout.
        String activeLock = "<D:lockdiscovery><D:activelock><D:locktype><D:write/></D:locktype>" +
            "<D:lockscope><D:exclusive/></D:lockscope><D:depth>0</D:depth>" +
            "<D:timeout>Second-3600</D:timeout><D:locktoken><D:href>" + TOKEN +
            "</D:href></D:locktoken></D:activelock></D:lockdiscovery>";
        if ("LOCK".equals(method)) {
            String ifHeader = exchange.getRequestHeaders().getFirst("If");
            // While locked, a LOCK without the token in its If header gets 423 Locked.
            if (locked && (ifHeader == null || !ifHeader.contains(TOKEN))) {
                reply(exchange, 423, "");
                return;
            }
            locked = true;
            exchange.getResponseHeaders().add("Lock-Token", "<" + TOKEN + ">");
            reply(exchange, 200, "<D:prop xmlns:D='DAV:'>" + activeLock + "</D:prop>");
            return;
        }

        // Any other method is treated as a PROPFIND: root is propfind, its first child is prop,
        // and prop's children are the requested properties.
        for (Node n = root.getFirstChild().getFirstChild(); n != null; n = n.getNextSibling()) {
            asked.add((Element) n);
        }
        // The 207 multistatus reports an empty resourcetype, so the file is not a collection, and
        // a supported exclusive write lock, both with status 200. IS_READ_ONLY is reported with
        // 404.
        reply(exchange, 207,
              "<D:multistatus xmlns:D='DAV:'><D:response><D:href>/doc.xml</D:href>" +
              "<D:propstat><D:prop><D:resourcetype/><D:supportedlock><D:lockentry>" +
              "<D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype>" +
              "</D:lockentry></D:supportedlock></D:prop>" +
              "<D:status>HTTP/1.1 200 OK</D:status></D:propstat>" +
              "<D:propstat><D:prop><IS_READ_ONLY/></D:prop>" +
              "<D:status>HTTP/1.1 404 Not Found</D:status></D:propstat>" +
              "</D:response></D:multistatus>");
    }

    private static void reply(HttpExchange exchange, int status, String body)
        throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For HttpServer a length of -1 means no response body; 0 would mean a chunked body.
        exchange.sendResponseHeaders(status, (bytes.length == 0) ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
