/*
 * Runs a headless XML editing server on an embedded Jetty instance, serving a welcome page and
 * static files and handling clients through a WebSocket servlet. The constructor reads the logging
 * options from the raw command line and creates the static logger before anything else. It then
 * installs a shared command environment and the editor pool. processCommandLine drops the advanced
 * options, parseArgs fills the connection, file-access and logging fields, and runServer builds
 * Jetty from those fields and blocks until shutdown. Console messages and named log records are
 * both forwarded to the one slf4j logger.
 */
package com.obdelio.xmleditsrv.server;

import com.obdelio.netutil.AuthenticatorList;
import com.obdelio.netutil.PasswordUtil;
import com.obdelio.netutil.URLStreamHandlerFactoryList;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Log;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmleditapp.base.AppBase;
import com.obdelio.xmleditapp.base.InitErrors;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.PropertyInfo;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;

import org.eclipse.jetty.server.AsyncRequestLogWriter;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.RolloverFileOutputStream;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the application, as the console of its own command environment, and as the factory of
 * recorders for every named log.
 */
public final class XXEServer extends AppBase implements Console,
		Log.RecorderFactory
{
	/**
	 * Used by parseArgs when no -port is given, picking the HTTPS port whenever a keystore or
	 * self-signed certificate is in use.
	 */
	public final static int DEFAULT_HTTP_PORT = 18078;
	public final static int DEFAULT_HTTPS_PORT = 18079;

	/**
	 * Created in the constructor and made the shared CommandEnv instance, so commands run without
	 * any UI see this server as their app and console.
	 */
	private final ServerCommandEnv commandEnv;
	/**
	 * Created in the constructor before parseArgs runs, so -maxeditors and -recoverdocgracetime
	 * can set its capacity and grace time.
	 */
	private final XMLEditorPeers xmlEditorPeers;

	/**
	 * These fields are reset and then filled by parseArgs, and runServer only reads them
	 * afterwards.
	 */
	private File indexFile;
	private int port;
	private String storetype;
	private File keystore;
	private String storepass;
	private String keypass;
	private String certalias;
	private boolean secure;
	private FileAccess fileAccess;
	private File requestLogsDir;

	/**
	 * Stays null until configureLogging obtains it, which is why showMessage and LogRecorder check
	 * for null before logging.
	 */
	private static Logger logger;

	/**
	 * runServer stores this server in the servlet context under this attribute name, so code
	 * running in that context can reach it.
	 */
	static final String INSTANCE_ATTR = XXEServer.class.getName() + ".instance";

	/**
	 * Command environment with no user-interface properties: preferences come from the app and
	 * every console message goes to the server's logger.
	 */
	protected class ServerCommandEnv extends CommandEnv
	{
		public ServerCommandEnv()
		{
			// No UI dependent properties.
			userPreferences = null;
			console = null;

			// Registers the server under the AppBase app property key so commands can retrieve the
			// running app.
			putProperty(AppBase.class.getName() + ".app",
					XXEServer.this);
		}

		@Override
		public Preferences getUserPreferences()
		{
			return XXEServer.this.preferences;
		}

		/**
		 * There is no window to parent dialogs, so null is always returned.
		 */
		public Component getDialogParent(Component component)
		{
			return null;
		}

		/**
		 * Empty or null messages are skipped. autoHide is never read, and every status is logged
		 * as INFO.
		 */
		@Override
		public void showStatus(Component component, String message,
				boolean autoHide)
		{
			// Empty or null messages are dropped; autoHide is not used, and every status is
			// logged as INFO.
			if (message != null && message.length() > 0)
				getConsole().showMessage(message, Console.MessageType.INFO);
		}

		@Override
		public Console getConsole()
		{
			return XXEServer.this;
		}
	}

	/**
	 * The only values -loglevel accepts, matched after upper-casing.
	 */
	private static final String[] LOG_LEVELS = { "ALL", "TRACE", "DEBUG",
			"INFO", "WARN", "ERROR", "OFF" };

	/**
	 * Configuration elements that getSkippedConfigElementNames reports to the superclass.
	 */
	private static final Name[] SKIPPED_CONFIG_ELEMENT_NAMES = {
			Name.get(Namespace.CONFIGURATION,
					"attributeVisibility"),
			Name.get(Namespace.CONFIGURATION,
					"elementVisibility"),
			Name.get(Namespace.CONFIGURATION,
					"documentSetFactory") };

	public XXEServer(Map<String, Object> appSpecs)
	{
		super(appSpecs);

		// ---

		Log.setRecorderFactory(this);
		// Must come before any use of the logger. It sets the level system properties first and
		// only then creates the logger, so the requested levels apply from the very first message.
		configureLogging(appSpecs);

		// ---

		System.setProperty("XXE_CLIENT", "1");

		commandEnv = new ServerCommandEnv();
		CommandEnv.setSharedInstance(commandEnv);

		// Use default media name(s) "xxe-client".
		StyleSheetLoader.setDefaultHandledMedia(
				new String[] { "xxe-client" });

		// The peers hold a reference back to this server.
		xmlEditorPeers = new XMLEditorPeers(this);
	}

	/**
	 * Scans the whole argument list but acts on only -loglevel and -logserver, ignoring every
	 * other option, so it can run before the full parse. Example: "-loglevel debug,info" is
	 * upper-cased and split into DEBUG for the server package and INFO for Jetty. "-loglevel info"
	 * changes only the first level, so Jetty stays at WARN. Levels past the second are ignored
	 * because of Math.min.
	 */
	private static void configureLogging(Map<String, Object> appSpecs)
	{
		// Default level for: com.obdelio.xmleditsrv.server,
		// org.eclipse.jetty.
		String[] levels = new String[] { "WARN", "WARN" };
		File serverLogDir = null;

		String[] args = (String[]) appSpecs.get("commandLineArguments");
		if (args != null)
		{
			for (int i = 0, length = args.length; i < length; i++)
			{
				String opt = args[i];

				if ("-loglevel".equals(opt))
				{
					if (i + 1 >= length)
						usage(null);
					++i;

					// Upper-casing first makes the level names case-insensitive.
					String[] specs = StringUtil.split(args[i].toUpperCase(),
							',');
					for (int j = 0, count = Math.min(specs.length,
							levels.length); j < count; j++)
					{
						String level = specs[j].trim();
						if (!StringList.contains(LOG_LEVELS, level))
						{
							usage("'" + level + "', not a log level; should be "
									+ "any of: " + StringUtil.join(", ",
											LOG_LEVELS));
						}

						levels[j] = level;
					}
				} else if ("-logserver".equals(opt))
				{
					if (i + 1 >= length)
						usage(null);

					// The directory is created if missing; failure ends the process through usage.
					serverLogDir = new File(args[++i]).getAbsoluteFile();
					if (!serverLogDir.isDirectory() && !serverLogDir.mkdirs())
					{
						usage("cannot create directory '" + serverLogDir.getPath()
								+ "'");
					}
				}
			}
		}

		// Both properties are set before the logger is obtained at the end of this method.
		System.setProperty(
				"com.obdelio.xmleditsrv.server.LEVEL", levels[0]);
		System.setProperty("org.eclipse.jetty.LEVEL", levels[1]);

		if (serverLogDir != null)
			setServerLog(serverLogDir);

		logger = LoggerFactory.getLogger(XXEServer.class);
	}

	/**
	 * Redirects both System.out and System.err to one rolling file in dir. Jetty substitutes the
	 * current date for yyyy_mm_dd, appends to an existing file, and keeps files for 90 days.
	 */
	private static void setServerLog(File dir)
	{
		RolloverFileOutputStream rfos = null;
		try
		{
			rfos = new RolloverFileOutputStream(dir.getPath() +
					File.separator + "yyyy_mm_dd.server.log", true, 90);
		} catch (IOException e)
		{
			// usage exits the process, so rfos is never null on the lines below.
			usage("cannot save server logs to directory '" + dir.getPath()
					+ "': " + ThrowableUtil.reason(e));
		}
		PrintStream out = new PrintStream(rfos);

		System.setOut(out);
		System.setErr(out);
	}

	public CommandEnv getCommandEnv()
	{
		return commandEnv;
	}

	public FileAccess getFileAccess()
	{
		return fileAccess;
	}

	public XMLEditorPeers getXMLEditorPeers()
	{
		return xmlEditorPeers;
	}

	/**
	 * Synchronized so callers read the configuration list under this object's lock.
	 */
	public synchronized Configuration[] getAllConfigurations()
	{
		return super.getConfigurations();
	}

	// AppBase: Customization.

	@Override
	protected Preferences createPreferences()
	{
		Preferences preferences = super.createPreferences();

		// The lock owner is "xxeserver_" followed by the user identifier, which distinguishes
		// locks taken by the server.
		preferences.putString("lockOwner",
				"xxeserver_" + PasswordUtil.getUserIdentifier());

		return preferences;
	}

	@Override
	protected void registerURLSchemes(URLStreamHandlerFactoryList list)
	{
		// The CSRI scheme factory is added ahead of the schemes the superclass registers.
		list.add(new CsriURLStreamHandlerFactory());
		super.registerURLSchemes(list);
	}

	/**
	 * Adds nothing, so the server has no interactive authenticator.
	 */
	protected void addInteractiveAuthenticator(AuthenticatorList list)
	{
	}

	/**
	 * Adds nothing; credentials come only from -faccess entries in parseArgs.
	 */
	protected void addCommandLineAuthorizations(AuthenticatorList list)
	{
	}

	// ---

	@Override
	protected void initLoadDocument()
	{
		super.initLoadDocument();

		registerBuiltInSubDocumentTypes(false);

		// Disable the document cache.
		DocumentCache.getCache().setCapacity(0);
	}

	/**
	 * Pairs of command name and implementing class name, read two entries at a time.
	 */
	protected String[] getMoreCommands()
	{
		return new String[] {
				"setStyleSheet",
				"com.obdelio.xmleditsrv.cmd.SetStyleSheet",

				"changeImage",
				"com.obdelio.xmleditsrv.cmd.ChangeImage",

				"go",
				"com.obdelio.xmleditsrv.cmd.Go",

				"textSearchReplace",
				"com.obdelio.xmleditsrv.cmd.TextSearchReplace",

				"commandButtonMenu",
				"com.obdelio.xmleditsrv.cmd.CommandButtonMenu",

				"commitValue",
				"com.obdelio.xmleditsrv.cmd.CommitValue",

				"contextualMenuItems",
				"com.obdelio.xmleditsrv.cmd.ContextualMenuItems",

				"stop",
				"com.obdelio.xmleditsrv.cmd.Stop"
		};
	}

	/**
	 * Names a command, with its namespace-like prefix, to be left out.
	 */
	protected String[] getLessCommands()
	{
		return new String[] {
				"{contextualMenuItems}xxeEditMenuItems"
		};
	}

	protected Name[] getSkippedConfigElementNames()
	{
		return SKIPPED_CONFIG_ELEMENT_NAMES;
	}

	/**
	 * After the normal load, the "property" entry is taken out of the configuration and its values
	 * become system properties. That entry therefore does not stay in the returned configuration.
	 */
	@Override
	protected Configuration loadConfiguration(URL url, Loader loader,
			CommandEnv commandEnv, InitErrors errors)
	{
		Configuration configuration = super.loadConfiguration(
				url, loader, commandEnv, errors);

		if (configuration != null)
		{
			PropertyInfo systemProperties = (PropertyInfo)
				configuration.remove("property");
			if (systemProperties != null)
				systemProperties.setSystemProperties(commandEnv);
		}

		return configuration;
	}

	/**
	 * Splits the arguments at the index returned by skipAdvancedOptions, where a negative index
	 * means an invalid advanced option. Only the rest goes to parseArgs. Example: with 5 arguments
	 * and next = 2, serverArgs holds args[2] to args[4].
	 */
	protected void processCommandLine(boolean userPrefsDirLoaded)
	{
		if (userPrefsDirLoaded)
		{
			System.exit(1);
			return;
		}

		String[] args = (String[]) appSpecs.get("commandLineArguments");
		String[] serverArgs;

		int next = -1;
		if (args != null && args.length > 0)
		{
			next = skipAdvancedOptions(args);
			if (next < 0)
			{
				usage(null);
				return;
			}
		}

		// next >= args.length means every argument was an advanced option, so no server arguments
		// remain.
		if (args == null || args.length == 0 || next >= args.length)
			serverArgs = new String[0];
		else
		{
			serverArgs = new String[args.length - next];
			System.arraycopy(args, next, serverArgs, 0, serverArgs.length);
		}

		parseArgs(serverArgs);
		// runServer blocks until Jetty stops and then exits the JVM, so this method does not
		// return normally.
		runServer();
	}

	/**
	 * Each option consumes its own value arguments, and any error ends the process through usage.
	 * After the loop it settles the welcome file, the optional self-signed certificate, the
	 * default port, file access and its authenticators, and the PID file, in that order. The
	 * certificate must be settled before the port because it can switch the server to HTTPS.
	 */
	private void parseArgs(String[] args)
	{
		this.indexFile = null;
		this.port = -1;
		this.storetype = "pkcs12";
		this.keystore = null;
		this.storepass = null;
		this.keypass = null;
		this.certalias = null;
		this.secure = false;
		this.requestLogsDir = null;

		String dname = null;
		File dnameKS = null;
		// Without -faccess, the home directory of the user running the server is accessible.
		String faccessSpec = "~";
		File pidOutFile = null;

		for (int i = 0, length = args.length; i < length; i++)
		{
			String opt = args[i];

			if ("-index".equals(opt))
			{
				if (i + 1 >= length)
					usage(null);
				this.indexFile = new File(args[++i]).getAbsoluteFile();
			} else if ("-port".equals(opt))
			{
				if (i + 1 >= length)
					usage(null);
				++i;

				String s = args[i].trim();
				try
				{
					// A value that is not a number becomes -1, so the one range check below
					// rejects it. For example "0" and "70000" are both refused.
					port = Integer.parseInt(s);
				} catch (NumberFormatException e)
				{
					port = -1;
				}

				if (port <= 0 || port > 65535)
					usage("'" + s + "', invalid port");
			} else if ("-keystore".equals(opt))
			{
				if (i + 1 >= length)
					usage(null);
				this.keystore = new File(args[++i]);
				if (!keystore.isFile())
				{
					usage("'" + keystore.getPath() + "', not a file");
				}
				// Setting secure here makes any -selfsign option ignored after the loop.
				this.secure = true;
			} else if ("-storetype".equals(opt))
			{
				if (i + 1 >= length)
					usage(null);
				++i;
				this.storetype = args[i];
				this.storetype = storetype.trim();
				// A blank type falls back to pkcs12.
				if (storetype.length() == 0)
					storetype = "pkcs12";
			} else if ("-storepass".equals(opt))
			{
				if (i + 1 >= length)
					usage(null);
				++i;
				this.storepass = args[i];
			} else if ("-keypass".equals(opt))
			{
				if (i + 1 >= length)
					usage(null);
				++i;
				this.keypass = args[i];
			} else if ("-certalias".equals(opt))
			{
				if (i + 1 >= length)
					usage(null);
				++i;
				this.certalias = args[i];
			} else if ("-selfsign".equals(opt))
			{
				// -selfsign reads a distinguished name at i+1 and a certificate path at i+2. The
				// name is checked before the path's presence is verified.
				String ipv4 = null;
				if (i + 1 < length)
				{
					dname = args[i + 1];

					if ("auto".equals(dname))
					{
						ipv4 = getIPv4Addr();
						if (ipv4 == null)
						{
							usage("'auto' not supported; cannot determine " +
									"the IPv4 address of this computer");
						}

						dname = "CN=" + ipv4;
					}

					if (!checkDname(dname))
						usage(dnameHelpString());
				}

				if (i + 2 >= length)
					usage(null);

				String path = args[i + 2];
				if (ipv4 != null)
				{
					if (path.indexOf("auto") >= 0)
					{
						path = StringUtil.replaceAll(path, "auto",
								"selfsign" + ipv4 + ".pfx");
					}

					// The logger exists here because configureLogging already ran in the
					// constructor.
					logger.warn("The IPv4 address of this computer is " + ipv4
							+ "; using option -selfsign \"" + dname + "\" \""
							+ path + "\"");
				}

				dnameKS = new File(path).getAbsoluteFile();
				// Skips both values of -selfsign.
				i += 2;
			} else if ("-logrequests".equals(opt))
			{
				if (i + 1 >= length)
					usage(null);

				this.requestLogsDir = new File(args[++i]).getAbsoluteFile();
				if (!requestLogsDir.isDirectory() && !requestLogsDir.mkdirs())
				{
					usage("cannot create directory '" +
							requestLogsDir.getPath() + "'");
				}
			} else if ("-faccess".equals(opt))
			{
				if (i + 1 >= length)
					usage(null);

				faccessSpec = args[++i].trim();
				// An empty value is treated as "-".
				if (faccessSpec.length() == 0)
					faccessSpec = "-";
			} else if ("-maxeditors".equals(opt))
			{
				if (i + 1 >= length)
					usage(null);

				// Stays -1 when parsing fails, so both non-numbers and values of zero or below are
				// refused.
				int capacity = -1;
				String s = args[++i];

				try
				{
					capacity = Integer.parseInt(s);
				} catch (NumberFormatException e)
				{
				}

				if (capacity <= 0)
				{
					usage("'" + s + "', invalid capacity");
				}

				xmlEditorPeers.setCapacity(capacity);
			} else if ("-recoverdocgracetime".equals(opt))
			{
				if (i + 1 >= length)
					usage(null);

				// Zero is accepted. The value is in seconds and is stored as milliseconds, so 300
				// becomes 300000.
				long grace = -1;
				String s = args[++i];

				try
				{
					grace = Long.parseLong(s);
				} catch (NumberFormatException e)
				{
				}

				if (grace < 0)
					usage("'" + s + "', invalid grace time");

				xmlEditorPeers.setPendingReleaseMaxMillis(grace * 1000L);
			} else if ("-pid".equals(opt))
			{
				if (i + 1 >= length)
					usage(null);

				pidOutFile = new File(args[++i]).getAbsoluteFile();
			} else if ("-loglevel".equals(opt) ||
					"-logserver".equals(opt) ||
					"-putprefs".equals(opt) ||
					"-delpref".equals(opt))
			{
				// Handled elsewhere.

				if (i + 1 >= length)
					usage(null);
				// The value is skipped so it is not mistaken for an option on the next pass.
				++i;
			} else if ("-putpref".equals(opt))
			{
				// Handled elsewhere.

				if (i + 2 >= length)
					usage(null);
				// -putpref has two values, a key and a value, both skipped.
				i += 2;
			} else
			{
				usage("'" + opt + "', unknown option");
			}
		}

		// Without -index, the installed web/webapp/index.html is used, or else index.html in the
		// working directory. Whichever is chosen must be a file.
		if (indexFile == null)
		{
			indexFile = getInstallFile("web", "webapp", "index.html");
			if (indexFile == null || !indexFile.isFile())
				indexFile = new File("index.html").getAbsoluteFile();
		}
		if (!indexFile.isFile())
			usage("'" + indexFile + "', not a file");

		// The self-signed certificate is used only when no -keystore was given.
		if (!secure && dname != null)
		{
			try
			{
				useSelfSignedCert(dname, dnameKS);
				this.secure = true;
			} catch (Exception e)
			{
				usage("cannot use or create self-signed certificate '" +
						dnameKS + "': " + ThrowableUtil.reason(e));
			}
		}

		// An explicit -port always wins. Otherwise the port depends on whether HTTPS was selected
		// above.
		if (port <= 0)
			port = secure ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT;

		// ---

		try
		{
			// A parse failure ends the process, so fileAccess is set for the loop below.
			this.fileAccess = FileAccess.parse(faccessSpec);
		} catch (Exception e)
		{
			usage("'" + faccessSpec + "', invalid file access specification: " +
					ThrowableUtil.reason(e));
		}

		AuthenticatorList authenticatorList = null;
		for (FileAccess.Entry entry : fileAccess.entries)
		{
			// Only entries with both a username and a password get an authenticator, for their
			// URI's host and port. The authenticator list is fetched once, at the first such
			// entry.
			if (entry.username != null && entry.password != null)
			{
				// Add an authenticator.
				if (authenticatorList == null)
					authenticatorList = initAuthenticatorList();
				authenticatorList.add(new FileAccessAuthenticator(
						entry.uri.getHost(),
						entry.uri.getPort(),
						entry.prompt,
						entry.scheme,
						entry.username,
						entry.password.toCharArray()));
			}
		}

		// ---

		if (pidOutFile != null)
			writePID(pidOutFile);
	}

	/**
	 * Refuses to overwrite an existing file. Any failure, including that one, ends the process
	 * through usage with status 1.
	 */
	private static void writePID(File pidOutFile)
	{
		try
		{
			if (pidOutFile.exists())
			{
				throw new RuntimeException(
						"'" + pidOutFile.getPath() + "' already exists");
			}

			String pid = Long.toString(ProcessHandle.current().pid());

			FileUtil.saveString(pid, pidOutFile, "UTF-8");
		} catch (Exception e)
		{
			usage("cannot write xxeserver process ID to '" +
					pidOutFile.getPath() + "': " + ThrowableUtil.reason(e));
		}
	}

	/**
	 * Prints the optional error and the full option summary to stderr, then always exits with
	 * status 1, so no caller continues past a call to it.
	 */
	private static void usage(String error)
	{
		if (error != null)
			System.err.println("xxeserver: *** ERROR *** " + error);

		System.err.println(
			"usage: xxeserver [Advanced option]* [Server option]*\n" +
			"----------------\n" +
			"Advanced options\n" +
			"----------------\n" +
			"-userprefs\n"+
			"    Load the add-ons and user preferences found in the\n" +
			"    user preferences directory of the desktop app\n" +
			"    (e.g. $HOME/.xxe11/ on Linux).\n" +
			"    Default: ignore the user preferences directory, if any.\n" +
			"\n" +
			"-putprefs <property_file>\n" +
			"-putpref <key> <value>\n" +
			"-delpref <key>\n" +
			"---------------\n" +
			"Server options\n" +
			"---------------\n" +
			"-index < file> Welcome file.\n" +
			"    Default: <XXE_INSTALL_DIR>/web/webapp/index.html\n" +
			"    if this file exists; otherwise index.html in current\n" +
			"    working directory.\n" +
			"-port <port> Port to be used by the server.\n" +
			"    Default: " + DEFAULT_HTTPS_PORT +
			" if HTTPS, " + DEFAULT_HTTP_PORT + " otherwise.\n" +
			"\n" +
			"-keystore < file> Keystore location.\n" +
			"    No default. Implies HTTP, not HTTPS.\n" +
			"-storetype <type> Type of the keystore.\n" +
			"    Default: pkcs12 (a '.pfx' file for example)\n" +
			"-storepass <password> Password for the keystore.\n" +
			"    No default.\n" +
			"-keypass <password> Password for the private key.\n" +
			"    No default.\n" +
			"-certalias <alias> Alias of the keystore entry.\n" +
			"    No default.\n" +
			"\n" +
			"-selfsign <dname> <cert_file> If <cert_file> does not already\n" +
			"    exist, use specified distinguished name <dname> to create\n" +
			"    a self-signed certificate in this file.\n" +
			"    Then use newly created or existing <cert_file> to expose\n" +
			"    only secure connections to clients.\n" +
			"    Run 'xxeserver -selfsign ?' to print the syntax of <dname>.\n" +
			"    If <dname> is 'auto', then <cert_file> may also optionally\n" +
			"    contain substring 'auto'. In <dname>, 'auto' is replaced by\n" +
			"    'CN=IPv4_ADDRESS_OF_THIS_COMPUTER' and in <cert_file>, 'auto'\n" +
			"    is replaced by 'selfsignIPv4_ADDRESS_OF_THIS_COMPUTER.pfx'.\n" +
			"    Ignored if option -keystore is used. No default.\n" +
			"\n" +
			"-loglevel <level>[,<level>]? Set logging level to\n" +
			"    ALL, TRACE, DEBUG, INFO, WARN, ERROR or OFF.\n" +
			"    Second, optional, level applies to the embedded Jetty server.\n" +
			"    Default: WARN,WARN.\n" +
			"-logrequests <dir> Request logs will be created in this directory.\n" +
			"    Default: requests not logged.\n" +
			"-logserver <dir> Server logs will be created in this directory.\n" +
			"    Default: not logged, messages are printed on the console.\n" +
			"\n" +
			"-pid <pid_out_file> Write xxeserver process ID to specified file.\n" +
			"    Fails if specified file already exists. No default.\n" +
			"    Useful to stop xxeserver by executing a command equivalent to:\n" +
			"    kill -SIGTERM `cat " + "pid_out_file`.\n" +
			"\n" +
			"-faccess <config_file>|-|~|+|<dir_list> Specifies which\n" +
			"    directories may be accessed by the client.\n" +
			"    <config_file> is a JSON configuration file.\n" +
			"    '-' may be used to specify: no file whatsoever.\n" +
			"    '~' may be used to specify: any file found in the home\n" +
			"    directory of the user running xxeserver.\n" +
			"    '+' may be used to specify: any file on this computer.\n" +
			"    <dir_list> is a list of absolute or relative directory paths\n" +
			"    separated by ';'.\n" +
			"    Append ':ro' to path to make directory read-only.\n" +
			"    Append '=<label>' to path to give the directory a label.\n" +
			"    Example:\n" +
			"    /usr/local/doc:ro;/usr/share/doc:ro=Ref;/home/jdoe;/opt/doc=Repo\n" +
			"    Default: '~' (Home).\n" +
			"-maxeditors <integer> Maximum number of active XML editors.\n" +
			"    Default: " + Integer.toString(25) + ".\n" +
			"-recoverdocgracetime <seconds> Minimum amount of time (in seconds)\n" +
			"    during which an XML editor may recover its opened document.\n" +
			"    Default:  " + Long.toString(300L) +
			".");

		System.exit(1);
	}

	/**
	 * Returns the first IPv4 address of the first interface that is up and is not loopback,
	 * virtual or point-to-point, in the order NetworkInterface enumerates them. Returns null when
	 * there is none or when the interfaces cannot be listed.
	 */
	private static String getIPv4Addr()
	{
		try
		{
			Enumeration<NetworkInterface> e = NetworkInterface.
					getNetworkInterfaces();
			while (e.hasMoreElements())
			{
				NetworkInterface ni = e.nextElement();

				if  (!ni.isLoopback() && ni.isUp() && !ni.isVirtual() &&
						!ni.isPointToPoint())
				{
					Enumeration<InetAddress> ee = ni.getInetAddresses();
					while (ee.hasMoreElements())
					{
						InetAddress ia = ee.nextElement();
						String ip = ia.getHostAddress();

						if (ia instanceof Inet4Address)
						{
							return ia.getHostAddress();
						}
					}
				}
			}

			return null;
		} catch (SocketException e)
		{
			return null;
		}
	}

	/**
	 * Accepts a comma-separated list of name=value fields in the order CN, OU, O, L, S, C. Any
	 * field may be left out, but none may repeat or come out of order. state holds the rank of the
	 * last field seen. Example: "CN=a,O=b" goes through states 1 and 3 and is accepted, while
	 * "O=b,CN=a" fails at CN because state is already 3.
	 */
	private static boolean checkDname(String dname)
	{
		String modifiedDname = dname;
		if (dname.indexOf("\\,") >= 0)
		{
			// Escaped commas are swapped for a placeholder character so the split below does not
			// break a value such as "ABC Pharma\, Inc.".
			modifiedDname = StringUtil.replaceAll(dname, "\\,", "\uE000");
		}

		int state = 0;
		String[] tokens = StringUtil.split(modifiedDname, ',');

		for (int i = 0; i < tokens.length; i++)
		{
			String token = tokens[i].trim();

			int equal = token.indexOf('=');
			// Rejects a token with no name before '=' or nothing after it, such as "=x" or "CN=".
			if (equal <= 0 || equal >= token.length() - 1)
				return false;

			String name = token.substring(0, equal).trim().toUpperCase();

			String value = token.substring(equal + 1).trim();
			if (value.length() == 0)
				return false;

			if ("CN".equals(name))
			{
				if (state >= 1)
					return false;
				state = 1;
			} else if ("OU".equals(name))
			{
				if (state >= 2)
					return false;
				state = 2;
			} else if ("O".equals(name))
			{
				if (state >= 3)
					return false;
				state = 3;
			} else if ("L".equals(name))
			{
				if (state >= 4)
					return false;
				state = 4;
			} else if ("S".equals(name))
			{
				if (state >= 5)
					return false;
				state = 5;
			} else if ("C".equals(name))
			{
				if (state >= 6)
					return false;
				state = 6;
			} else
				return false;
		}

		return state > 0;
	}

	private static String dnameHelpString()
	{
		return "The syntax of distinguished names (dname) is:" + "\n" +

			"CN=cName,OU=orgUnit,O=org,L=city,S=state,C=countryCode" + "\n" +
			"\n" +

			"  cName - IP address or fully qualified name of server host" + "\n" +
			"  orgUnit - department or division name, e.g., 'Labs'" + "\n" +
			"  org - large organization name, e.g., 'ABC Pharma\\, Inc.'" + "\n" +
			"        (notice the '\\' used to protect the ',')" + "\n" +
			"  city - city name, e.g., 'Lausanne'" + "\n" +
			"  state - state or province name, e.g., 'Vaud'" + "\n" +
			"  countryCode - two-letter country code, e.g., 'CH'" + "\n" +
			"\n" +

			"Each field must appear in the above order but" + "\n" +
			"it is not necessary to specify all fields. Examples:" + "\n" +
			"\n" +

			"CN=192.168.1.203" + "\n" +
			"CN=192.168.1.203,OU=Dev tests,O=ACME Corp." + "\n" +
			"CN=www.acme.com,O=ACME Corp.,L=San Diego,S=California,C=US" + "\n" +
			"";
	}

	/**
	 * Runs keytool only when the keystore file does not exist yet. In both cases the fields are
	 * then set to the fixed type, passwords and alias used by that keytool command. A pre-existing
	 * file is therefore opened with those same values.
	 */
	private void useSelfSignedCert(String dname, File keystore) throws IOException
	{
		if (!keystore.isFile())
		{
			File dir = keystore.getParentFile();
			if (dir != null && !dir.isDirectory())
				FileUtil.checkedMkdirs(dir);

			// Falls back to the bare command name, leaving the shell to find keytool, when no
			// bundled copy is found.
			File keytool = findBundledJavaTool("keytool");

			StringBuilder sb = new StringBuilder();
			sb.append(keytool == null ? "keytool" : keytool.getPath());
			sb.append(" -genkey -keyalg rsa");
			sb.append(" -storepass teststorepass -storetype pkcs12");
			sb.append(" -keystore \"");
			sb.append(keystore.getAbsolutePath());
			sb.append("\" -validity 365 -keypass teststorepass");
			sb.append(" -alias selfsignedcert -dname \"");
			sb.append(dname);
			sb.append('"');

			String keytoolCmd = sb.toString();

			logger.debug("Executing command '" + keytoolCmd + "'...");
			// shellExec exits the process if the command cannot run or returns a non-zero status.
			shellExec(keytoolCmd, null);
		}

		logger.debug("Using keystore=\"" + keystore.getAbsolutePath() + "\", " +
				"storepass=\"teststorepass\", keypass=\"teststorepass\", " +
				"certalias=\"selfsignedcert\"");

		this.storetype = "pkcs12";
		this.keystore = keystore;
		this.storepass = "teststorepass";
		this.keypass = "teststorepass";
		this.certalias = "selfsignedcert";
	}

	/**
	 * Finds a tool only for Windows on amd64 and for macOS on aarch64 or x86_64, and returns null
	 * on every other platform. Example: on Windows amd64 it looks for bin/jre64/bin/keytool.exe in
	 * the install directory and returns null if that is not a file.
	 */
	private File findBundledJavaTool(String toolName)
	{
		String jreDirName = null; // jre, jre64, jrea etc.
		String exeExtension = null;

		String osName = System.getProperty("os.name");
		if (osName == null)
			osName = "???";
		else
			osName = osName.toLowerCase();

		String osArch = System.getProperty("os.arch");
		if (osArch == null)
			osArch = "???";
		else
			osArch = osArch.toLowerCase();

		if (osName.startsWith("win"))
		{
			exeExtension = ".exe";
			if ("amd64".equals(osArch))
				jreDirName = "jre64";
		} else if (osName.startsWith("mac"))
		{
			if ("aarch64".equals(osArch))
				jreDirName = "jrea";
			else if ("x86_64".equals(osArch))
				jreDirName = "jre";
		}

		File file = null;
		if (jreDirName != null)
		{
			String toolFileName = toolName;
			if (exeExtension != null)
				toolFileName += exeExtension;
			file = getInstallFile("bin", jreDirName, "bin", toolFileName);
			if (file != null && !file.isFile())
				file = null;
		}

		return file;
	}

	/**
	 * The command's stdout is logged at debug level and its stderr as a warning. Any exception or
	 * non-zero status ends the process with status 1.
	 */
	private void shellExec(String cmd, File cwd)
	{
		String[] streams = new String[2];

		int status = 0;
		try
		{
			status = SystemUtil.shellExec(cmd, null, cwd, streams);
		} catch (Exception e)
		{
			logger.error("Cannot execute command \"" + cmd + "\": " +
					ThrowableUtil.reason(e));
			System.exit(1);
		}

		if (streams[0] != null && streams[0].length() > 0)
			logger.debug(streams[0]);
		if (streams[1] != null && streams[1].length() > 0)
			logger.warn(streams[1]);

		if (status != 0)
		{
			logger.error("Command \"" + cmd + "\" exited abnormally " +
					"(status=" + status + ")");
			System.exit(1);
		}
	}

	/**
	 * Builds one connector on port with either TLS and then HTTP or HTTP alone, and one servlet
	 * context under /xxe. It starts the server and blocks in join. Exit status is 2 if startup
	 * fails and 0 once the server stops.
	 */
	private void runServer()
	{
		QueuedThreadPool threadPool = new QueuedThreadPool();
		threadPool.setName("server");

		Server server = new Server(threadPool);
		// Jetty stops the server when the JVM shuts down, for instance on the SIGTERM that the
		// -pid help describes.
		server.setStopAtShutdown(true);

		HttpConfiguration httpConfiguration = new HttpConfiguration();
		// Adds the TLS details of the connection to each request when HTTPS is used.
		if (secure)
			httpConfiguration.addCustomizer(new SecureRequestCustomizer());

		HttpConnectionFactory httpFactory = new HttpConnectionFactory(
				httpConfiguration);

		ConnectionFactory[] factories;
		if (secure)
		{
			SslContextFactory.Server sslContextFactory = new SslContextFactory.
					Server();

			sslContextFactory.setKeyStoreType(storetype);
			sslContextFactory.setKeyStorePath(keystore.getAbsolutePath());
			if (storepass != null)
				sslContextFactory.setKeyStorePassword(storepass);
			if (keypass != null)
				sslContextFactory.setKeyManagerPassword(keypass);
			if (certalias != null)
				sslContextFactory.setCertAlias(certalias);

			// TLS is unwrapped first and then handed to the HTTP factory, which is why sslFactory
			// comes first in the array.
			SslConnectionFactory sslFactory = new SslConnectionFactory(
					sslContextFactory, httpFactory.getProtocol());

			factories = new ConnectionFactory[] { sslFactory, httpFactory };
		} else
		{
			factories = new ConnectionFactory[] { httpFactory };
		}

		ServerConnector connector = new ServerConnector(server, factories);
		connector.setPort(port);
		server.addConnector(connector);

		// ---

		ServletContextHandler handler = new ServletContextHandler();

		// Files are served from the welcome file's directory. Example: with
		// /opt/xxe/web/webapp/index.html, that directory appears under /xxe/ and index.html is its
		// welcome file.
		handler.setContextPath("/xxe");

		handler.setBaseResource(Resource.newResource(indexFile.
				getParentFile().getAbsoluteFile()));

		handler.setWelcomeFiles(new String[] { indexFile.getName() });

		// Lets XXEServlet and other code in this context find the server through INSTANCE_ATTR.
		handler.setAttribute(INSTANCE_ATTR, this);

		{
			// Enable WebSocket support for this context.
			JettyWebSocketServletContainerInitializer.configure(
					handler, null);
		}

		{
			// WebSocket support is configured on the handler before this servlet is mapped to
			// /xxe/ws.
			handler.addServlet(XXEServlet.class, "/ws");
		}

		// Every other path is a static file under the base resource, and directory listings are
		// turned off.
		ServletHolder files = handler.addServlet(DefaultServlet.class, "/*");
		files.setInitParameter("dirAllowed", "false");

		// Do not serve byte-range requests.
		files.setInitParameter("acceptRanges", "false");

		// ---

		server.setHandler(handler);

		if (requestLogsDir != null)
			setRequestLog(requestLogsDir, server);

		// ---

		try
		{
			// A startup failure, such as a busy port or an unreadable keystore, ends the process
			// with status 2.
			server.start();
		} catch (Exception e)
		{
			System.err.println("xxeserver: cannot start server: " +
					ThrowableUtil.reason(e));
			System.exit(2);
		}

		try
		{
			// Blocks until the server stops; an interrupt simply leads to the exit below.
			server.join();
		} catch (InterruptedException e)
		{
		}

		System.exit(0);
	}

	/**
	 * Writes one request log per day, with the date in GMT substituted for yyyy_mm_dd. Files are
	 * appended and kept 90 days. Each line holds the client address, user, time, request line,
	 * status, bytes sent, referer, user agent and cookies.
	 */
	private static void setRequestLog(File dir, Server server)
	{
		AsyncRequestLogWriter writer = new AsyncRequestLogWriter(dir.getPath() +
				File.separator + "yyyy_mm_dd.request.log");

		CustomRequestLog log = new CustomRequestLog(writer,
				"%{client}a - %u %t \"%r\" %s %O \"%{Referer}i\" " +
				"\"%{User-Agent}i\" \"%C\"");

		writer.setAppend(true);
		writer.setFilenameDateFormat("yyyy_MM_dd");
		writer.setTimeZone("GMT");
		writer.setRetainDays(90);

		server.setRequestLog(log);
	}

	// Console

	@Override
	public void showMessage(String message, MessageType type)
	{
		// Each message gets a "CONSOLE: " prefix. VERBOSE maps to debug and DEBUG to trace, one
		// level finer than the names suggest.
		if (logger != null)
		{
			message = "CONSOLE: " + message;

			switch (type)
			{
			case ERROR:
				logger.error(message);
				break;
			case WARNING:
				logger.warn(message);
				break;
			case INFO:
				logger.info(message);
				break;
			case VERBOSE:
				logger.debug(message);
				break;
			case DEBUG:
				logger.trace(message);
				break;
			}
		}
	}

	// Log.RecorderFactory

	private static final class LogRecorder implements Log.Recorder
	{
		/**
		 * Name of the log that created this recorder, written in front of every message.
		 */
		private final String logName;

		public LogRecorder(String logName)
		{
			this.logName = logName;
		}

		/**
		 * Same level mapping as showMessage, with the prefix LOG "name": instead. Nothing is
		 * written before configureLogging has set the logger.
		 */
		public void record(Log.Level level, String message)
		{
			if (logger != null)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("LOG \"");
				sb.append(logName);
				sb.append("\": ");
				sb.append(message);
				message = sb.toString();

				switch (level)
				{
				case ERROR:
					logger.error(message);
					break;
				case WARNING:
					logger.warn(message);
					break;
				case INFO:
					logger.info(message);
					break;
				case VERBOSE:
					logger.debug(message);
					break;
				case DEBUG:
					logger.trace(message);
					break;
				}
			}
		}
	}

	/**
	 * Called for each named log because the constructor registered this server through
	 * Log.setRecorderFactory.
	 */
	public Log.Recorder createRecorder(String logName)
	{
		return new LogRecorder(logName);
	}
}
