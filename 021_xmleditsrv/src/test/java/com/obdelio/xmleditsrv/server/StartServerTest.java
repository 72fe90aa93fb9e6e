/*
 * Runs the server in a child JVM on a free port and drives it as a browser client would. The
 * server is first polled over HTTP until it serves the index page, then reached over a WebSocket
 * with JSON arrays of request id, method name and arguments. Every text message from any socket
 * opened by connect goes into one shared queue. Messages whose first element is "E" are events;
 * the first other message is the reply, with its result at index 2. The tests read events while
 * waiting for that reply.
 */
package com.obdelio.xmleditsrv.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class StartServerTest {
    /**
     * Filled by the listener of each socket from connect and drained by next; in the recovery test
     * the second socket's reply arrives here too.
     */
    private final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
    private final HttpClient http = HttpClient.newHttpClient();

    @Test
    @Timeout(180)
    void browserClientOpensEditsAndGetsBackDocument(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("doc.css"),
            "doc, p { display: block; } p::before { content: \"P: \"; }\n" +
            "p { counter-increment: n; }\n" +
            "p::after { content: \"#\" counter(n) \" of \" label(xpath, \"count(../p)\"); }\n" +
            "tab { display: table; } row { display: table-row; } cell { display: table-cell; }");
        Files.writeString(dir.resolve("doc.xml"),
            "<?xml-stylesheet href=\"doc.css\" type=\"text/css\"?>\n" +
            "<doc><p>Hello</p><p>World</p><tab><row><cell>a</cell></row></tab></doc>");
        Files.createDirectories(dir.resolve("ro"));
        Files.writeString(dir.resolve("ro/doc.xml"), "<doc><p>Read only</p></doc>");

        int port;
        // Binding port 0 lets the OS pick a free port, which is released again so the server can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        // Two roots separated by ";"; the second carries the ":ro" suffix, and its file is the one
        // later checked to open read-only.
        Process server = startServer(dir, port, "-faccess", dir + ";" + dir.resolve("ro") + ":ro");
        try {
            String base = "http://127.0.0.1:" + port + "/xxe/";
            // waitForIndex returns null if the server exits or never answers, which fails this
            // assertion.
            assertEquals("<html>client</html>", waitForIndex(base, server));

            WebSocket ws = connect(port);

            String url = dir.resolve("doc.xml").toUri().toString();
            ws.sendText("[1,\"openFile\",\"" + url + "\",false]", true);
            JsonObject opened = null;
            JsonArray reply;
            // Reads events until the first non-event message, which is the reply to request 1; the
            // documentOpened event carries the object with the view, styles and uid.
            while ((reply = next()).getString(0).equals("E")) {
                if ("documentOpened".equals(reply.getString(1))) {
                    opened = reply.getObject(2);
                }
            }
            assertEquals(Boolean.TRUE, reply.get(2), reply.toString());
            assertNotNull(opened);

            // The view follows the style sheet: generated content, a table, editable text spans.
            String view = opened.getString("view");
            assertTrue(view.contains(">P: </span>") && view.contains("<table"), view);
            assertTrue(opened.getString("styles").contains("display: block"));
            // A counter and an XPath label are parts whose first text the view holds.
            assertTrue(Pattern.compile("#<span id=\"xxe-cp-\\w+\">2</span> of " +
                                       "<span id=\"xxe-cp-\\w+\">2</span>").matcher(view).find(),
                       view);
            // Captures the id of the span holding the text "Hello", the target of the sync request
            // below.
            Matcher text = Pattern.compile("id=\"([^\"]+)\" class=\"xxe-text\">Hello<").matcher(view);
            assertTrue(text.find(), view);

            // The new text "Hello!" is sent with 6, its length.
            ws.sendText("[2,\"sync\",\"" + text.group(1) + "\",\"Hello!\",6]", true);
            assertEquals(Boolean.TRUE, untilReply().get(2));

            ws.sendText("[3,\"getDocument\",null]", true);
            assertTrue(untilReply().getString(2).contains("<p>Hello!</p>"));

            // An unknown method gets a reply whose element 3 starts with "bad request", rather
            // than a result at index 2.
            ws.sendText("[4,\"noSuchMethod\"]", true);
            assertTrue(untilReply().getString(3).startsWith("bad request"));

            // Moving the caret's paragraph down inserts copies of the swapped nodes, which the
            // view registers under new UIDs.
            ws.sendText("[5,\"executeCommand\",2,\"moveElement\",\"down[implicitElement]\"]", true);
            reply = untilReply();
            // The first number of the result array is 0 when the command succeeds.
            assertEquals(0, reply.getArray(2).getInt(0), reply.toString());

            // Replace changes the match that the search before it selected.
            ws.sendText("[6,\"executeCommand\",2,\"textSearchReplace\",\"p[]World\"]", true);
            untilReply();
            ws.sendText("[7,\"executeCommand\",2,\"textSearchReplace\",\"r[]World\\nEarth\"]", true);
            untilReply();
            ws.sendText("[8,\"getDocument\",null]", true);
            String saved = untilReply().getString(2);
            // Whitespace is stripped because the saved document may be indented; the order checks
            // the move and the replacement together.
            assertTrue(saved.replaceAll("\\s", "").contains("<p>Earth</p><p>Hello!</p>"), saved);

            // A new prefix map goes back to the client sorted by prefix.
            ws.sendText("[11,\"executeCommand\",2,\"declareNamespace\"," +
                        "\"xmlns:q=\\\"urn:q\\\"\\nxmlns:p=\\\"urn:p\\\"\"]", true);
            JsonArray prefixes = null;
            while ((reply = next()).getString(0).equals("E")) {
                if ("namespacePrefixesChanged".equals(reply.getString(1))) {
                    prefixes = reply.getObject(2).getArray("nsPrefixes");
                }
            }
            // The command's result serializes as [0,null].
            assertEquals("[0,null]", JsonWriter.string(reply.get(2)), reply.toString());
            assertEquals("[[\"p\",\"urn:p\"],[\"q\",\"urn:q\"]]", JsonWriter.string(prefixes));

            // A file of a read-only root opens read-only.
            ws.sendText("[9,\"closeDocument\",true]", true);
            untilReply();
            ws.sendText("[10,\"openFile\",\"" + dir.resolve("ro/doc.xml").toUri() + "\",false]", true);
            while ((reply = next()).getString(0).equals("E")) {
                if ("documentOpened".equals(reply.getString(1))) {
                    opened = reply.getObject(2);
                }
            }
            assertEquals(Boolean.TRUE, opened.get("readOnly"), reply.toString());
        } finally {
            // Runs on failure too, so no server process outlives the test; waits at most 30
            // seconds for it to exit.
            server.destroy();
            server.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    @Timeout(120)
    void documentIsRecoveredWithinTheGraceTimeInSeconds(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("doc.xml"), "<doc>Kept</doc>");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A grace time of 60 seconds is far longer than the 2-second pause below.
        Process server = startServer(dir, port, "-faccess", dir.toString(),
                                     "-recoverdocgracetime", "60");
        try {
            String base = "http://127.0.0.1:" + port + "/xxe/";
            assertEquals("<html>client</html>", waitForIndex(base, server));
            WebSocket ws = connect(port);
            ws.sendText("[1,\"openFile\",\"" + dir.resolve("doc.xml").toUri() + "\",false]", true);
            String uid = null;
            JsonArray reply;
            // Keeps the uid of the opened document, which the recovery request on the new socket
            // names.
            while ((reply = next()).getString(0).equals("E")) {
                if ("documentOpened".equals(reply.getString(1))) {
                    uid = reply.getObject(2).getString("uid");
                }
            }
            // Closes normally and waits up to 30 seconds for the close to be sent.
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(30, TimeUnit.SECONDS);
            // The browser client reconnects after 2 seconds.
            Thread.sleep(2000);

            // A new socket, not the closed one; its reply lands in the same queue.
            connect(port).sendText("[2,\"recoverDocument\",\"" + uid + "\"]", true);
            assertEquals(Boolean.TRUE, untilReply().get(2));
        } finally {
            server.destroy();
            server.waitFor(30, TimeUnit.SECONDS);
        }
    }

    /**
     * Writes the index page, makes an empty lib/xxe.jar and puts it first on the class path, then
     * starts StartServer with the extra options appended.
     */
    private static Process startServer(Path dir, int port, String... options) throws Exception {
        Files.writeString(dir.resolve("index.html"), "<html>client</html>");
        // The installation directory is the parent of the lib/ holding xxe.jar; it has no add-on.
        Files.createDirectories(dir.resolve("lib"));
        // The jar holds no entries; only its location is used.
        new JarOutputStream(new FileOutputStream(dir.resolve("lib/xxe.jar").toFile())).close();
        List<String> command = new ArrayList<>(List.of(
            System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-cp", dir.resolve("lib/xxe.jar") + File.pathSeparator +
                   System.getProperty("java.class.path"),
            StartServer.class.getName(),
            "-index", dir.resolve("index.html").toString(),
            "-port", Integer.toString(port)));
        command.addAll(List.of(options));
        ProcessBuilder builder = new ProcessBuilder(command);
        // The child's HOME is the temporary directory, so nothing under the real user's home is
        // read or written.
        builder.environment().put("HOME", dir.toString());
        // Standard error is merged into standard output and both go to server.log, so the child
        // never blocks on a full pipe.
        builder.redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile());
        return builder.start();
    }

    /**
     * Opens a socket on /xxe/ws and waits up to 30 seconds for it.
     */
    private WebSocket connect(int port) throws Exception {
        return http.newWebSocketBuilder().buildAsync(
            URI.create("ws://127.0.0.1:" + port + "/xxe/ws"), new WebSocket.Listener() {
                private final StringBuilder text = new StringBuilder();

                @Override
                public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                    // A message may arrive in several parts; they are joined until the last one,
                    // then queued as a whole.
                    text.append(data);
                    if (last) {
                        messages.add(text.toString());
                        text.setLength(0);
                    }
                    // Requests the next message; without it the socket would deliver no more.
                    w.request(1);
                    return null;
                }
            }).get(30, TimeUnit.SECONDS);
    }

    private String waitForIndex(String url, Process server) throws Exception {
        // Up to 240 tries 250 ms apart, about 60 seconds, stopping early once the server process
        // exits.
        for (int i = 0; i < 240 && server.isAlive(); ++i) {
            try {
                HttpResponse<String> response = http.send(
                    HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    return response.body();
                }
            } catch (java.io.IOException notYet) {
            }
            Thread.sleep(250);
        }
        return null;
    }

    private JsonArray next() throws Exception {
        // Waits up to 60 seconds; a null from poll fails the assertion.
        String message = messages.poll(60, TimeUnit.SECONDS);
        assertNotNull(message);
        return JsonParser.array().from(message);
    }

    /**
     * Skips events and returns the first reply.
     */
    private JsonArray untilReply() throws Exception {
        JsonArray message;
        while ((message = next()).getString(0).equals("E")) {
        }
        return message;
    }
}
