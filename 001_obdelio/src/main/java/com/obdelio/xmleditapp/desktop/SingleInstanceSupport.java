package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.Preferences;
import com.obdelio.util.StoppableThread;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class SingleInstanceSupport implements Runnable
{
    /**
     * The focused member of this list receives forwarded requests; AppList.getFocusedApp picks it
     * again each time a request runs.
     */
    private final List<App> appList;
    /**
     * Accept-loop thread; non-null only between a successful startService and the next
     * stopService.
     */
    private StoppableThread serviceThread;

    /**
     * One-element holder: the array object itself never changes, so it stays a stable lock while
     * element 0 is set, read and cleared; element 0 is null whenever no listener is bound.
     */
    private ServerSocket[] serviceSocket;
        // Accessed from several threads; guarded by itself.

    public static final boolean SINGLE_INSTANCE_DEFAULT_VALUE =
        false;

    public static final int SINGLE_INSTANCE_DEFAULT_PORT = 49987;

    /**
     * Reply sent when the request block cannot be parsed; it is never empty, so the client always
     * treats it as an error.
     */
    private static final String USAGE =
        "usage: request_count [ " +
        "show | last " +
        "| open URL | read URL | compare | new save_file" +
        " ]+";

    public SingleInstanceSupport(List<App> appList)
    {
        this.appList = appList;
        serviceSocket = new ServerSocket[]{ null };
    }

    /**
     * Returns normally only when single-instance mode is off or no listener accepts a connection
     * within one second, and then the caller goes on starting normally. Otherwise the process
     * always ends here: status 0 once the other instance accepts the requests, status 1 after the
     * error alert, with the mode switched off so the next launch does not try again.
     */
    public void forwardToOtherInstance(String[] args, App app)
    {
        Preferences prefs = app.getPreferences();

        // A few simple tests that allow to avoid calling
        // System.exit() in the common case...

        if (!prefs.getBoolean("singleInstance",
                              SINGLE_INSTANCE_DEFAULT_VALUE)) {
            // No forwarding.
            return;
        }

        // Built before connecting, so a bad command line ends this process with the usage alert
        // even when no other instance is listening.
        String serviceRequest = formatRequest(args);

        int port = prefs.getInt("singleInstancePort",
                                SINGLE_INSTANCE_DEFAULT_PORT);

        InetSocketAddress serviceAddress =
            new InetSocketAddress("127.0.0.1", port);

        boolean connected = false;

        Socket socket = new Socket();

        try {
            socket.setReuseAddress(true);
            socket.setSoLinger(false, -1);
            // Allows ten seconds for the one-line reply; the connect itself gives up after one
            // second.
            socket.setSoTimeout(10000);
            socket.setTcpNoDelay(true);

            socket.connect(serviceAddress, 1000);

            connected = true;

        } catch (Exception ignored) {
            // Ignored
        }

        // Here, connected==false iff no other instance of XXE
        // exists or this other instance is not ***correctly***
        // performing its service.

        if (!connected) {
            closeSocket(socket);
            return;
        }

        String error = null;

        try {
            Writer out = new OutputStreamWriter(
                socket.getOutputStream(), "UTF8");
            out.write(serviceRequest);
            out.flush();

            LineNumberReader in = new LineNumberReader(
                new InputStreamReader(socket.getInputStream(), "UTF8"));
            // The reply is one line: empty means every request was accepted, and anything else is
            // the error text; end of stream (null) also counts as success.
            error = in.readLine();
            if (error != null && error.length() == 0)
                error = null;

        } catch (Exception ex) {
            error = ThrowableUtil.reason(ex);
        }

        closeSocket(socket);

        if (error == null) {
            System.exit(0);
        } else {
            Alert.showError(
                null,
                Msg.msg(
                    "cannotUseOtherInstance",
                    "ObdeLio XML Editor",
                    error) +
                "\n\n\n\n" + 
                Msg.msg(
                    "changePortTip",
                    Integer.toString(port))
            );

            // Disable single-instance mode.
                
            prefs.putBoolean("singleInstance", false);
            // Written at once because System.exit follows immediately.
            quickSavePreferences(app);

            System.exit(1);
        }
    }

    /**
     * Encodes the arguments that follow the advanced options in the wire format. With no
     * arguments, or with options only, the result is "1\nshow\n", which just raises the other
     * window. Example: {"a.xml", "-read", "b.xml", "-compare"} gives a count of 3, an open line
     * and a read line with the quoted URLs, then "compare". Any usage error ends the process
     * through showUsage.
     */
    private static final String formatRequest(String[] args)
    {
        int offset = -1;

        if (args != null && args.length > 0) {
            offset = App.skipAdvancedOptions(args);
            if (offset < 0) {
                showUsage(null);
                return null;
            }
        }
        
        if (args == null || args.length == 0 || offset >= args.length)
            return "1\nshow\n";

        char newline = '\n';
        boolean usageError = false;
        String error = null;

        StringBuilder sb = new StringBuilder();
        int requestCount = 0;

        // The count is known only after the loop, so a leading newline is kept here and the count
        // is inserted before it at the end; 2 requests give "2\n...".
        sb.append(newline);

        int i = offset;
        int size = args.length;

        while (i < size) {
            String arg = args[i];

            // -read takes the following argument as a document to open read-only.
            if ("-read".equals(arg)) {
                if (i + 1 >= size) {
                    usageError = true;
                    break;
                }
                ++ i;

                appendOpenRequest(args[i], true, sb);
                ++ requestCount;

            } else if ("-last".equals(arg)) {
                // -last stops parsing, so any later arguments are ignored.
                sb.append("last").append(newline);
                ++ requestCount;
                break;

            } else if ("-new".equals(arg)) {
                if (i + 1 >= size) {
                    usageError = true;
                    break;
                }

                // The save file is the next argument, and parsing stops after it.
                appendNewRequest(args[i + 1], sb);
                ++ requestCount;
                break;

            } else if ("-compare".equals(arg)) {
                String originalDocURLorFile = null;
                String revisedDocURLorFile  = null;

                // Walks backward from -compare, skipping anything that starts with "-". The
                // nearest plain argument is the revised document and the one before it the
                // original: for a.xml -read b.xml -compare, b.xml is revised and a.xml original.
                // Their open and read lines were already appended by earlier iterations, so only a
                // bare "compare" is written, and the receiver pairs it with the two preceding
                // requests.
                for (int j = i - 1; j >= 0; --j) {
                    String urlOrFile = args[j];
                    if (urlOrFile.startsWith("-")) {
                        // Forget this option!
                    } else {
                        if (revisedDocURLorFile == null) {
                            revisedDocURLorFile = urlOrFile;
                        } else if (originalDocURLorFile == null) {
                            originalDocURLorFile = urlOrFile;
                        } else {
                            break;
                        }
                    }
                }

                if (originalDocURLorFile != null &&
                    revisedDocURLorFile  != null) {

                    sb.append("compare").append(newline);
                    ++ requestCount;
                    break;
                }

                // Fewer than two documents come before -compare.
                usageError = true;
                break;

            } else if (arg.startsWith("-")) {
                error = '"' + arg + "\", unknown option";
                break;

            } else {
                appendOpenRequest(arg, false, sb);
                ++ requestCount;
            }

            ++ i;
        }

        // showUsage ends the process, so a partly parsed request is never sent.
        if (usageError || error != null) {
            showUsage(error);
        }

        sb.insert(0, Integer.toString(requestCount));
        return sb.toString();
    }

    /**
     * Shows the command-line syntax, with the error text in front when one is given, then exits
     * with status 1.
     */
    private static final void showUsage(String error)
    {
        String usage =
            Msg.msg(
                "commandLineUsage",
                "xxe [preferences_option]* [authentication_option]*" +
                "\n  -last\n  | [-read] URL_or_file1 ... [-read] URL_or_fileN" +
                "\n  | [-read] URL_or_file1 [-read] URL_or_file2 -compare" +
                "\n  | -new save_file" +
                "\n\nPreferences options are:" +
                "\n  -putprefs property_file" +
                "\n  -putpref key value" +
                "\n  -delpref key" +
                "\n\nAuthentication options are:" +
                "\n  -auth credentials");

        if (error != null) {
            usage = error + "\n\n" + usage;
        }

        Alert.showError(null, usage);
        System.exit(1);
    }

    private static final void appendOpenRequest(
        String urlOrFile, boolean readOnly, StringBuilder sb)
    {
        String url = null;

        // Try a URL or a file first; otherwise accept any absolute
        // URI.
        URL fileURL = URLUtil.urlOrFile(
            urlOrFile, false, true, null);
        if (fileURL != null) {
            url = fileURL.toExternalForm();
        } else {
            // Not a file.

            try {
                URI uri = new URI(urlOrFile);
                // Checks for well-formedness.

                if (uri.isAbsolute()) {
                    url = urlOrFile;
                }
            } catch (URISyntaxException ex) {
                // Ignored.
            }
        }

        // Neither form resolved, so there is nothing to send; the process shows the bad-location
        // alert and exits with status 1.
        if (url == null) {
            Alert.showError(
                null,
                Msg.msg(
                    "badDocumentLocation",
                    urlOrFile) +
                "\n\n" + 
                Msg.msg(
                    "commandLineUsage",
                    "xxe [preferences_option]* [authentication_option]*" +
                    "\n  -last" +
                    "\n  | [-read] URL_or_file1 ... [-read] URL_or_fileN" +
                    "\n  | [-read] URL_or_file1 [-read] URL_or_file2 -compare" +
                    "\n  | -new save_file" +
                    "\n\nPreferences options are:" +
                    "\n  -putprefs property_file" +
                    "\n  -putpref key value" +
                    "\n  -delpref key" +
                    "\n\nAuthentication options are:" +
                    "\n  -auth credentials")
                );
            System.exit(1);
        }

        sb.append(readOnly? "read ":"open ");
        // Quoted because the receiving side splits each line into arguments with
        // StringUtil.splitArguments.
        sb.append(StringUtil.quoteArgument(url));
        sb.append('\n');
    }

    /**
     * Resolves the save location like appendOpenRequest, except that the first attempt goes
     * through App.saveURLOrFile. A failure ends the process with status 1; a success appends one
     * "new" line with the quoted URL.
     */
    private static final void appendNewRequest(
        String saveFile, StringBuilder sb)
    {
        String url = null;

        URL saveURL = App.saveURLOrFile(saveFile, null);

        if (saveURL != null) {
            url = saveURL.toExternalForm();
        } else {
            try {
                URI uri = new URI(saveFile);
                // Checks for well-formedness.

                if (uri.isAbsolute()) {
                    url = saveFile;
                }
            } catch (URISyntaxException ex) {
                // Ignored.
            }
        }

        if (url == null) {
            Alert.showError(
                null,
                Msg.msg(
                    "badDocumentLocation",
                    saveFile) +
                "\n\n" + 
                Msg.msg(
                    "commandLineUsage",
                    "xxe [preferences_option]* [authentication_option]*" +
                    "\n  -last" +
                    "\n  | [-read] URL_or_file1 ... [-read] URL_or_fileN" +
                    "\n  | [-read] URL_or_file1 [-read] URL_or_file2 -compare" +
                    "\n  | -new save_file" +
                    "\n\nPreferences options are:" +
                    "\n  -putprefs property_file" +
                    "\n  -putpref key value" +
                    "\n  -delpref key" +
                    "\n\nAuthentication options are:" +
                    "\n  -auth credentials")
                );
            System.exit(1);
        }

        sb.append("new ");
        sb.append(StringUtil.quoteArgument(url));
        sb.append('\n');
    }

    private static final void closeSocket(Socket socket)
    {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static final void quickSavePreferences(App app)
    {
        app.writePreferences();
    }

    private ServerSocket getServiceSocket()
    {
        synchronized (serviceSocket) {
            return serviceSocket[0];
        }
    }

    /**
     * Closing the bound socket makes a blocked accept() in run() fail. Clearing element 0 under
     * the same lock lets run() see that the close was deliberate.
     */
    private void closeServiceSocket()
    {
        synchronized (serviceSocket) {
            ServerSocket socket = serviceSocket[0];
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }

                serviceSocket[0] = null;
            }
        }
    }

    private void setServiceSocket(ServerSocket socket)
    {
        synchronized (serviceSocket) {
            serviceSocket[0] = socket;
        }
    }

    /**
     * Reads the current state from the socket itself: a bound socket means running, on its local
     * port. Nothing happens when this matches the preferences. Otherwise the old listener is
     * stopped and, if the mode is on, a new one is bound. Example: running on 49987 with the port
     * preference now 50000 stops it and rebinds on 50000. A failed bind switches the mode off, and
     * preferences are saved after any change.
     */
    public void setupService(App app)
    {
        Preferences prefs = app.getPreferences();

        boolean run = prefs.getBoolean(
            "singleInstance",
            SINGLE_INSTANCE_DEFAULT_VALUE);
        int port = prefs.getInt(
            "singleInstancePort",
            SINGLE_INSTANCE_DEFAULT_PORT);

        ServerSocket socket = getServiceSocket();

        // currentXXX is the value XXX had at the time serviceThread
        // was started.

        boolean currentRun  = socket != null;  
        // When not running, the port is taken as equal to the preference, so only the on/off flag
        // decides.
        int currentPort     = (currentRun)? socket.getLocalPort():port;    

        if (run != currentRun || port != currentPort) {
            stopService();

            if (run && !startService(port)) {
                // Failure.
                // Disable single-instance mode.
                
                prefs.putBoolean("singleInstance", false);
            }

            quickSavePreferences(app);
        }
    }

    /**
     * Does nothing when no loop runs; otherwise waits at most three seconds for the accept loop to
     * end before killing it.
     */
    public void stopService()
    {
        if (serviceThread != null) {
            trace("Stopping the open service thread...");

            // This close() call tells the running
            // serviceThread.run() to end.
            closeServiceSocket();
            serviceThread.requestStop();

            try {
                serviceThread.join(3000);
            } catch (InterruptedException ignored) {
            }

            if (serviceThread.isAlive()) {
                trace("Cannot gracefully terminate the open service thread. Killing it...");
                serviceThread.kill();
            }

            serviceThread = null;
            trace("Service thread stopped.");
        }
    }

    /**
     * Binds on the loopback address only. On failure it closes the socket and shows the error with
     * a tip to change the port, parented on the focused app's frame or on nothing. It returns
     * false and leaves the preference to the caller.
     */
    private boolean startService(int port)
    {
        trace("Starting the open service thread...");

        // stopService must have run first; setupService always calls it before starting.
        assert(serviceThread == null);

        ServerSocket socket = null;
        String error = null;

        try {
            socket = new ServerSocket();

            socket.bind(new InetSocketAddress("127.0.0.1", port));

        } catch (IOException ex) {
            error = ThrowableUtil.reason(ex);
        }

        if (error != null) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }

            JFrame frameHost = null;

            App focusedApp = AppList.getFocusedApp(appList);
            if (focusedApp != null) {
                frameHost = focusedApp.getFrameHost();
            }

            Alert.showError(
                frameHost,
                Msg.msg(
                    "noSingleInstanceMode",
                    "ObdeLio XML Editor",
                    error) +
                "\n\n\n\n" + 
                Msg.msg(
                    "changePortTip",
                    Integer.toString(port))
                );

            return false;
        }

        // Stored before the thread starts, so run() never finds null on its first check.
        setServiceSocket(socket);
        serviceThread = new StoppableThread(this, "XXE.serviceThread");
        serviceThread.start();

        trace("Service thread started.");
        return true;
    }

    /**
     * Each accepted connection gets its own ServiceThread, so a slow client does not hold up the
     * next accept. The loop ends when the socket has been cleared or accept fails.
     */
    public void run()
    {
        while (true) {
            ServerSocket socket = getServiceSocket();
            if (socket == null) {
                trace("Service thread being stopped[1]...");
                break;
            }

            Socket newSocket = null;

            try {
                newSocket = socket.accept();
            } catch (Exception ex) {
                trace("Ignoring accept error \"" +
                      ThrowableUtil.reason(ex) + "\"");
            }

            // Closed by XXE, not by
            // somebody-is-trying-to-communicate-with-XXE.
            if (getServiceSocket() == null) {
                trace("Service thread being stopped[2]...");
                // A connection accepted just as the service stops is closed without being served.
                closeSocket(newSocket);
                break;
            }
            // Any other accept failure also ends the loop.
            if (newSocket == null) {
                trace("Service thread being stopped[3]...");
                break;
            }

            trace("Servicing...");

            new ServiceThread(newSocket).start();
        }
    }

    private static void trace(String message)
    {
    }

    /////////////////////////////////////////////////////////////////
    // Requests
    /////////////////////////////////////////////////////////////////

    private abstract class Request implements Runnable
    {
        public Request()
        {
        }

        /**
         * invokeAndWait runs doProcess on the Swing event thread and blocks the ServiceThread
         * until it returns, so a connection's requests run one after another in the order
         * received. A failure is shown later in an alert, and the caller goes on with its next
         * request.
         */
        public void process()
        {
            try {
                SwingUtilities.invokeAndWait(this);
            } catch (Exception ex) {
                final String reason = ThrowableUtil.reason(ex);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Alert.showError(null, reason);
                    }
                });
            }
        }

        public void run()
        {
            doProcess();
        }

        protected abstract void doProcess();
    }

    private final class OpenRequest extends Request
    {
        public final URL url;
        public final boolean readOnly;

        public OpenRequest(URL url, boolean readOnly)
        {
            super();
            this.url = url;
            this.readOnly = readOnly;
        }

        /**
         * Works on whichever app is focused when it runs; read-only for read commands. Dropped
         * when no app is focused.
         */
        protected void doProcess()
        {
            App focusedApp = AppList.getFocusedApp(appList);
            if (focusedApp != null) {
                focusedApp.browseFilesOrOpenDocument(url, readOnly);
            }
        }

        public String toString()
        {
            return (readOnly? "read " : "open ") + url;
        }
    }

    private final class LastRequest extends Request
    {
        private LastRequest()
        {
            super();
        }

        /**
         * Reopens the focused app's last opened document through its open service; nothing happens
         * when there is no such URL or no service.
         */
        protected void doProcess()
        {
            App focusedApp = AppList.getFocusedApp(appList);
            if (focusedApp != null) {
                URL fileURL = AppFileChooser.getLastOpenedURL(focusedApp);
                if (fileURL != null) {
                    OpenDocumentService service =
                        focusedApp.getOpenDocumentService();
                    if (service != null) {
                        service.openDocument(fileURL, false, null);
                    }
                }
            }
        }

        public String toString()
        {
            return "last";
        }
    }

    private final class NewRequest extends Request
    {
        public final URL saveURL;

        public NewRequest(URL saveURL)
        {
            super();
            this.saveURL = saveURL;
        }

        /**
         * Creates a new document meant to be saved at saveURL, if the focused app has a
         * new-document service.
         */
        protected void doProcess()
        {
            App focusedApp = AppList.getFocusedApp(appList);
            if (focusedApp != null) {
                NewDocumentService service =
                    focusedApp.getNewDocumentService();
                if (service != null) {
                    service.newDocument(null, null, saveURL, false);
                }
            }
        }

        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("new ");
            sb.append(saveURL.toExternalForm());
            return sb.toString();
        }
    }

    private final class CompareRequest extends Request
    {
        public final URL originalDocURL;
        public final URL revisedDocURL;

        public CompareRequest(URL originalDocURL, URL revisedDocURL)
        {
            super();
            this.originalDocURL = originalDocURL;
            this.revisedDocURL  = revisedDocURL;
        }

        /**
         * Looks up both documents among those already opened in the focused app; the two preceding
         * open or read requests of the same connection ran first. If either document is missing,
         * nothing is compared.
         */
        protected void doProcess()
        {
            App focusedApp = AppList.getFocusedApp(appList);
            if (focusedApp != null) {
                CompareRevisionsService service =
                    focusedApp.getCompareRevisionsService();
                if (service != null) {
                    OpenedDocument original =
                        focusedApp.getOpenedDocument(originalDocURL);
                    OpenedDocument revised  =
                        focusedApp.getOpenedDocument(revisedDocURL);
                    if (original != null && revised != null) {
                        // Not batch.
                        service.compareRevisions(original, revised, false);
                    }
                }
            }
        }

        public String toString()
        {
            return "compare";
        }
    }

    /////////////////////////////////////////////////////////////////
    // ServiceThread
    /////////////////////////////////////////////////////////////////

    private final class ServiceThread extends Thread
    {
        /**
         * This thread owns the connection and closes it once the reply is written.
         */
        private final Socket socket;

        public ServiceThread(Socket socket)
        {
            super("SingleInstanceSupport.ServiceThread");
            this.socket = socket;
        }

        /**
         * Reads the count line and then exactly that many command lines, each read limited to one
         * second. It writes the one-line reply before any request runs, so the client can exit
         * without waiting for documents to open. Any error discards every parsed request.
         * Otherwise the focused window is de-iconified and raised, and the requests are replayed
         * in order.
         */
        public void run()
        {
            String errors = null;
            ArrayList<Request> requests = new ArrayList<Request>();

            try {
                socket.setSoTimeout(1000);
                socket.setTcpNoDelay(true);

                LineNumberReader in = new LineNumberReader(
                    new InputStreamReader(socket.getInputStream(), "UTF8"));

                int requestCount = 0;
                String sc = in.readLine();
                if (sc != null) {
                    try {
                        requestCount = Integer.parseInt(sc);
                    } catch (NumberFormatException ignored) {
                    }
                }

                // A missing, non-numeric, zero or negative count gives the usage reply; "abc"
                // leaves requestCount at 0.
                if (requestCount <= 0) {
                    errors = USAGE;
                }
                if (errors == null) {
                    int requestNo = 0;

                    while (requestNo < requestCount) {
                        String s = in.readLine();
                        // The stream ended before the announced number of lines arrived.
                        if (s == null) {
                            errors = USAGE;
                            break;
                        }

                        errors = parseRequest(s, requests);
                        if (errors != null)
                            break;

                        ++ requestNo;
                    }
                }

                Writer out = new OutputStreamWriter(
                    socket.getOutputStream(), "UTF8");
                if (errors == null) {
                    out.write('\n');
                } else {
                    out.write(errors + '\n');
                }
                out.flush();

            } catch (Exception ex) {
                errors = ThrowableUtil.reason(ex);
            }

            closeSocket(socket);

            if (errors != null) {
                return;
            }

            // Queued before the requests, whose invokeAndWait calls line up behind it, so the
            // window is raised first. A "show" line adds no request but still reaches this step.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    App focusedApp = AppList.getFocusedApp(appList);
                    if (focusedApp != null) {
                        JFrame frameHost = focusedApp.getFrameHost();

                        int state = frameHost.getExtendedState();
                        // Add here any other bit you don't like to see
                        // set!
                        int stateMask = ~JFrame.ICONIFIED;
                        // stateMask clears only ICONIFIED: with state ICONIFIED|MAXIMIZED_BOTH,
                        // state & ~stateMask is ICONIFIED, so the frame comes back maximized.
                        if ((state & ~stateMask) != 0) {
                            frameHost.setExtendedState(state & stateMask);
                        }

                        frameHost.setVisible(true);
                        frameHost.toFront();
                    }
                }
            });

            for (Request request : requests) {
                request.process();
            }
        }

        /**
         * Splits one line into arguments and appends at most one Request, returning null on
         * success or the reply text on error. open, read and new need exactly one URL argument.
         * compare takes its inputs from earlier requests, last adds a LastRequest, and show adds
         * nothing.
         */
        private String parseRequest(String s, ArrayList<Request> requests)
        {
            String command;
            String urlOrFile;
            URL url;

            String errors = null;

            String[] args = StringUtil.splitArguments(s);
            if (args.length > 0) {
                command = args[0];

                if ("open".equals(command) || "read".equals(command)) {
                    if (args.length != 2) {
                        errors = USAGE;
                    } else {
                        url = null;

                        try {
                            url = URLUtil.createURL(args[1]);
                        } catch (MalformedURLException ignored) {
                            // Handled below...
                        }

                        if (url == null) {
                            // Reached both when createURL throws and when it returns null.
                            errors = '\'' + args[1] + "' not an URL";
                        } else {
                            requests.add(
                                new OpenRequest(url, "read".equals(command)));
                        }
                    }

                } else if ("new".equals(command)) {
                    urlOrFile = null;
                    if (args.length == 2) {
                        urlOrFile = args[1];
                    } else {
                        errors = USAGE;
                    }

                    url = null;

                    if (urlOrFile != null) {
                        try {
                            url = URLUtil.createURL(urlOrFile);
                        } catch (MalformedURLException ignored) {
                            // Handled below...
                        }

                        if (url == null) {
                            errors = '\'' + urlOrFile + "' not an URL";
                        }
                    }

                    if (url != null) {
                        requests.add(new NewRequest(url));
                    }

                } else if ("compare".equals(command)) {
                    URL originalDocURL = null;
                    URL revisedDocURL  = null;

                    // The two most recent requests must both be open or read requests: the earlier
                    // becomes the original and the later the revised, matching the order
                    // formatRequest sends. Both stay in the list and run before the comparison.
                    int count = requests.size();
                    if (count >= 2) {
                        Request lastRequest   = requests.get(count - 1);
                        Request beforeRequest = requests.get(count - 2);

                        if (lastRequest   instanceof OpenRequest &&
                            beforeRequest instanceof OpenRequest) {

                            originalDocURL = ((OpenRequest) beforeRequest).url;
                            revisedDocURL  = ((OpenRequest) lastRequest).url;
                        }
                    }

                    if (originalDocURL == null || revisedDocURL == null) {
                        errors = USAGE;
                    } else {
                        requests.add(
                            new CompareRequest(originalDocURL, revisedDocURL));
                    }

                } else if ("last".equals(command)) {
                    requests.add(new LastRequest());

                } else if ("show".equals(command)) {
                    // noop;

                } else {
                    errors = USAGE;
                }

            } else {
                errors = USAGE;
            }

            return errors;
        }
    }
}
