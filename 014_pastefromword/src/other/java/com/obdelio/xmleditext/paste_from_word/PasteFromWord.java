/*
 * Converts HTML, taken from the system clipboard or from a `--html=` parameter, into XML and
 * pastes it next to the caret or the selection. `prepare` records the node near which pasting
 * happens. `doExecute` then runs the rest in order: it splits off the HTML and applies any
 * configuration overrides of the parameters, and `parseParameter` reads the leading `[after ...]`
 * and `[xmlns ...]` options. It then expands `{XPath}` templates into the import engine arguments
 * and runs the engine, in the background when a dialog parent exists. Next it copies local image
 * files and turns the imported document into a Paste parameter: a mode keyword followed by
 * serialized nodes. The inner `PasteCmd` performs the paste and drops redundant language
 * attributes, and the fields `nearNode_`, `afterList_` and `prefixMap_` carry state between these
 * steps, so `prepare` must run before `doExecute`.
 */
package com.obdelio.xmleditext.paste_from_word;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ClipboardHelper;
import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.guiutil.ThreadMonitorDialog2;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.util.LocaleUtil;
import com.obdelio.util.Log;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StoppableThread;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.ResourceSelector;
import com.obdelio.xml.xed.Templates;
import com.obdelio.xml.xpath.BooleanVariant;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.edit.Paste;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.base.AppBase;
import com.obdelio.xmleditapp.base.LoggingProgressMonitor;
import com.obdelio.xmleditapp.vdrive.dialog.FileTransfer;
import com.obdelio.xmleditext.paste_from_word.engine.Engine;
import com.obdelio.xmleditext.paste_from_word.engine.HTMLElements;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class PasteFromWord extends CommandBase {
     public PasteFromWord() {
          super(false, true);
     }

     /**
      * Resets `nearNode_` first so that a refused prepare leaves no stale node for a later
      * execution. Returns true only for an editable document with HTML available and a node near
      * which to paste.
      */
     public boolean prepare(DocumentView view, 
                            String parameter, int x, int y) {
          nearNode_ = null;

          Document document = view.getDocument();
          if (document == null || !document.isEditable()) {
               return false;
          }

          // The `--html=` marker is found anywhere in the parameter and wins over clipboard
          // content; the clipboard is only queried when the marker is absent.
          if ((parameter != null && parameter.indexOf("--html=") >= 0) ||
              ClipboardHelper.hasHTML(view.getXMLClipboard().clipboard)) {
               nearNode_ = getNearNode(view);
               if (nearNode_ != null) {
                    return true;
               }
          }

          return false;
     }

     /**
      * The selected node wins over the caret. Without a selection the text node holding the caret
      * is used, and null results when there is no mark manager, no selection and no caret.
      */
     private static Node getNearNode(DocumentView view) {
          Node node = null;

          MarkManager markManager = view.getMarkManager();
          if (markManager != null) {
               NodeMark selected = markManager.getSelected();
               if (selected != null) {
                    node = selected.getNode();
               } else {
                    TextLocation dot = markManager.getDot();
                    if (dot != null) {
                         node = dot.getTextNode();
                    }
               }
          }

          return node;
     }

     /**
      * Takes over the node recorded by `prepare` and clears it. Each failing stage (options,
      * import, image copy, paste) ends the command with a failed result. When the Paste subclass
      * refuses the built parameter, the converted nodes still end up in the XML clipboard.
      */
     public CommandResult doExecute(final DocumentView view, 
                                    final String parameter, int x, int y) {
          // PARAMS --html=HTML -> PARAMS and HTML
	  String[] p = {parameter};
          // The one-element array is an in/out argument. For "[after p] -x --html=<b>hi</b>"
          // extractHTML returns "<b>hi</b>" and leaves "[after p] -x" in p[0].
          String html = extractHTML(p);
          String params = p[0];

          // The configuration-specific system properties
          // CONFIGURATION.pasteFromWord.parameter and
          // CONFIGURATION.pasteFromWord.parameter.base
          // override the parameters passed to this command.
          URL defaultBaseURL_ = null;
          // A second one-element array lets `getParameter` also hand back the base URL. It stays
          // null unless the configuration defines a parseable base property.
          URL[] o_URL = {defaultBaseURL_};
          params = getParameter(view, params, o_URL);
          defaultBaseURL_ = o_URL[0];
          
          Node nearNode = nearNode_;
          nearNode_ = null;
          
          // True when the near node has no parent element, for example when the root element
          // itself is selected. The whole imported document is then pasted with mode "to", and
          // `$pasting-root` evaluates to true in the templates.
          boolean clipboard = (nearNode.getParentElement() == null);
          
          String[] args;
          try {
               // Order matters: `parseParameter` fills `prefixMap_`, which `evalEngineArgs` needs
               // to expand templates, and `afterList_`, which `adjustPasteParameter` reads later.
               // Both the unknown-option and not-a-name exceptions end up in the
               // "unusableParameter" message.
               params = parseParameter(params);
               args = evalEngineArgs(params, nearNode, clipboard);
          } catch (Exception e) {
               return view.commandResultFailed(Msg.msg(
                    "unusableParameter", params, 
                    ThrowableUtil.reason(e)));
          }
          
          String[] o_msg = new String[1];
          // Returns null on failure, with the reason in o_msg[0]; in the dialog case the reason
          // has already been shown in an alert.
          Document document = getPastable(view, html, args, 
                                          defaultBaseURL_, o_msg);
          if (document == null) {
               return view.commandResultFailed(o_msg[0]);
          }

          // Gives the imported document the same preserve-space setting as the edited one before
          // the space normalizer runs on it.
          Object ps = view.getDocument().getProperty(
               Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY);
          if (ps != null) {
               document.putProperty(
                    Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY, ps);
          }

          // Some extra space normalization.
          view.getElementEditor().getSpaceNormalizer().processSpace(document);

          // A false result means either a cancel in the folder chooser or a failed copy that
          // already showed its own alert, so no further message is added here.
          if (!copyImages(view, document)) {
               return CommandResult.FAILED;
          }

          // Changes the imported document as a side effect (inline-wrapper classes and "pfw-" PIs
          // are removed) and returns "mode serialized-nodes".
          params = toPasteParameter(view, clipboard, 
                                    document.getRootElement());

          // Only a paste inside the document may be redirected after an ancestor listed by `[after
          // ...]`; a whole-document paste keeps its "to" mode.
          if (!clipboard) {
               params = adjustPasteParameter(view, params);
          }

          // Delegate the actual editing to our Paste subclass.

          if (!pasteCmd_.prepare(view, params, x, y)) {
               // Let the user paste the result elsewhere.
               copyPastable(view, params);

               // By this point `copyPastable` has already placed the converted nodes in the XML
               // clipboard, so the user can paste them elsewhere.
               return view.commandResultFailed(
                    Msg.msg("cannotPasteImportedHTML"));
          }

          // The result of the delegated execution is not checked; DONE is returned once prepare
          // has accepted the parameter.
          pasteCmd_.doExecute(view, params, x, y);

          return CommandResult.DONE;
     }

     /**
      * Everything after the first `--html=` counts as HTML, so that marker must come last. Blank
      * HTML becomes null, which makes `getPastable` fall back to the clipboard. The text before
      * the marker is trimmed and written back into param[0], and a null parameter stays null.
      */
     private static String extractHTML(String[] param) {
          String html = null;
          String params = param[0];

          if (params != null) {
               int begin = params.indexOf("--html=");
               if (begin >= 0) {
                    html = params.substring(begin + "--html=".length()).trim();
                    if (html.length() == 0) {
                         html = null;
                    }

                    params = params.substring(0, begin).trim();
               }
          }
          param[0] = params;
          return html;
     }

     /**
      * Reads system properties named after the document's configuration. For a configuration named
      * "xhtml" these are "xhtml.pasteFromWord.parameter" and "xhtml.pasteFromWord.parameter.base".
      * A non-blank parameter property replaces params entirely rather than being merged, and blank
      * values count as absent.
      */
     private static String getParameter(DocumentView view, String params, URL[] bURL) {
          // Parameters, if any, defined by the system property
          // CONFIGURATION.pasteFromWord.parameter of the configuration
          // of the edited document.

          String parameter = null;
          String base = null;

          Document document = view.getDocument();

          if (document != null) {
               String configuration = (String)
                    document.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);

               if (configuration != null) {
                    CommandEnv env = view.getCommandEnv();

                    String name = configuration + PARAMETER_POSTFIX;
                    parameter = env.getSystemProperty(name);
                    if (parameter != null) {
                         parameter = parameter.trim();
                         if (parameter.length() == 0) {
                              parameter = null;
                         }
                    }

                    // `name` already ends with the parameter postfix, so the base property name is
                    // the parameter property name plus ".base". It is read even when no parameter
                    // property exists.
                    name += BASE_POSTFIX;
                    base = env.getSystemProperty(name);
                    if (base != null) {
                         base = base.trim();
                         if (base.length() == 0) {
                              base = null;
                         } else {
                              try {
                            	   // A malformed base URL is ignored and bURL[0] keeps its prior
                            	   // value.
                            	   bURL[0] = URLUtil.createURL(base);
                              } catch (MalformedURLException e) {
                                   // Ignore
                              }
                         }
                    }
               }
          }

          if (parameter != null) {
               params = parameter;
          }
          return params;
     }

     /**
      * Options form a leading run of bracketed groups; parsing stops at the first non-whitespace
      * character other than '[' or at an unclosed '['. For "[xmlns:h=U] [after h:div] -p x",
      * `prefixMap_` gets "xmlns:h=U", `afterList_` gets h:div, and " -p x" is returned untrimmed.
      * Names are parsed as soon as they are read, so an `xmlns` option must come before any
      * `after` option that uses its prefix.
      */
     private String parseParameter(String parameters) 
          throws IllegalArgumentException {
          // Both collections belong to this command instance, so they are emptied here to drop the
          // options of a prior execution.
          afterList_.clear();
          prefixMap_.clear();

          if (parameters != null) {
               int i = 0;
               
               while (true) {
                    int j = optionStart(parameters, i);
                    if (j < 0) {
                         break;
                    }

                    // The first ']' closes the option, so an option value cannot contain ']'.
                    int k = parameters.indexOf(']', j+1);
                    if (k < 0) {
                         break;
                    }

                    i = k + 1;

                    String s = parameters.substring(j+1, k);
                    // This is a prefix test: the text after the five letters "after" is split into
                    // names, so "[after p h:div]" yields two names.
                    if (s.startsWith("after")) {
                         String[] names = StringUtil.split(s.substring(5));
                         for (int n = 0; n < names.length; ++n) {
                              Name name = Name.parse(names[n], true, prefixMap_);
                              if (name != null) {
                                   afterList_.add(name);
                              } else {
                                   throw new IllegalArgumentException(Msg.msg(
                                        "notAName", names[n]));
                              }
                         }
                    } else if (s.startsWith("xmlns")) {
                         prefixMap_.add(s);
                    } else {
                         throw new IllegalArgumentException(Msg.msg(
                              "unknownOption", s));
                    }
               }

               // When no option was consumed, i is still 0 and the string is returned exactly as
               // given.
               if (i > 0) {
                    parameters = parameters.substring(i);
               }
          }

          return parameters;
     }

     // Returns the index of the '[' starting the next option, skipping
     // leading whitespace. Returns -1 if there is no such option.
     private static int optionStart(String parameters, int from) {
          // Only whitespace may come before the '['. For " x[a]" the scan reaches 'x' and returns
          // -1, so no option is parsed.
          int length = parameters.length();
          for (int i = from; i < length; ++i) {
               char c = parameters.charAt(i);
               if (!Character.isWhitespace(c)) {
                    return (c == '[')? i : -1;
               }
          }
          return -1;
     }

     /**
      * A null parameter gives no engine arguments. Otherwise the string is split into arguments by
      * `StringUtil`, after template expansion when it contains a '{'.
      */
     private String[] evalEngineArgs(String parameters, 
                                     Node nearNode, boolean clipboard) 
          throws ParseException, EvalException {
          String[] result;

          if (parameters == null) {
               result = StringUtil.EMPTY_LIST;
          } else {
               if (parameters.indexOf('{') >= 0) {
                    // Expand the {XPath} templates. Variable
                    // $pasting-root is available to these expressions.
                    ExprContextImpl context = new ExprContextImpl();
                    // The variable holds the boolean `clipboard` flag, so templates can tell a
                    // whole-document paste from a paste inside the document.
                    context.setGlobalVariable(PASTING_ROOT_VAR, 
                                              new BooleanVariant(clipboard));

                    // Templates are evaluated with `nearNode` as context node and with the
                    // prefixes declared by the `[xmlns ...]` options.
                    parameters = Templates.expand(parameters, prefixMap_, 
                                                  nearNode, context);
               }

               result = StringUtil.splitArguments(parameters);
          }

          return result;
     }

     /**
      * Without a dialog parent the import runs on the calling thread and errors go only to the
      * log. With a dialog parent a separate thread is started, and a progress dialog that allows
      * cancelling is shown only if the thread has not finished after a short wait.
      */
     private static Document getPastable(final DocumentView view, String html, 
                                         final String[] args, 
                                         final URL defaultBaseURL,
                                         String[] o_msg) {
          o_msg[0] = null;

          if (html == null) {
               // Missing HTML from both the parameter and the clipboard is reported as "noHTML".
               html = ClipboardHelper.getHTML(view.getXMLClipboard().clipboard);
               if (html == null) {
                    o_msg[0] = Msg.msg("noHTML");
                    return null;
               }
          }

          String logName = Msg.msg("pasteFromWordLabel");
          Component dialogParent = view.getDialogParent();

          if (dialogParent == null) {
               // No dialog parent: import synchronously, logging progress.
               
               Log log = Log.getLog(logName);
               ProgressMonitor monitor = new LoggingProgressMonitor(log, null);

               ImportHTMLThread importThread = new ImportHTMLThread(
                    html, args, defaultBaseURL, monitor);

               // `run()` is called directly rather than `start()`, so the engine works
               // synchronously on this thread.
               importThread.run();
               o_msg[0] = importThread.error;
               
               if (o_msg[0] != null) {
                    log.log(Log.Level.ERROR, o_msg[0]);
                    return null;
               } else {
                    // All "good".
                    return importThread.document;
               }
          } else {
               AppBase app = AppBase.getApp(view.getCommandEnv());
               if (app != null) {
                    logName = app.getAppLogName(logName);
               }

               // Create the Import thread.

               AtomicReference<ThreadMonitorDialog> monitorDialogRef = 
                    new AtomicReference<ThreadMonitorDialog>();
               // The monitor receives the dialog through this shared reference because the dialog
               // is created on this thread, while the monitor's callbacks run on the import
               // thread.
               ProgressMonitor monitor = new ImportHTMLMonitor(
                  logName, monitorDialogRef);

               ImportHTMLThread importThread = new ImportHTMLThread(
                    html, args, defaultBaseURL, monitor);

               // Run it.

               importThread.start();

               // Wait a short while for the import thread to terminate,
               // hoping that it will.

               try {
                    // A fast import finishes within this wait and needs no dialog at all.
                    importThread.join(500/*ms*/);
               } catch (InterruptedException e) {
                    // Ignore.
               }

               if (!importThread.isAlive()) {
                    return getImported(importThread, logName, dialogParent, o_msg);
               }

               // The import thread is slow.
               // Show thread status/progress dialog allowing a user
               // to cancel the Import thread.

               String label = Msg.msg("pasteFromWordLabel");
               String message = label + ". " + Msg.msg("wait");

               ThreadMonitorDialog dialog = 
                    new ThreadMonitorDialog2(dialogParent, label, 
                                               message, 10, 80, true);
               dialog.setCancelMaxDuration(10000);

               // Publishes the dialog so that the monitor's next callback picks it up and starts
               // reporting progress and checking for cancellation.
               monitorDialogRef.set(dialog);
               
               // A false result is turned into a "canceledByUser" error. That error overrides any
               // document the thread may have produced, so `getImported` reports a failure.
               boolean ok = dialog.attachThread(importThread);
               if (!ok) {
                    // Canceled by user.
                    importThread.error = Msg.msg("canceledByUser");
               }

               // Process result.
               return getImported(importThread, logName, dialogParent, o_msg);
          }
     }
     
     /**
      * Runs one import. The inputs are final fields; the outputs are `document`, or `error` when
      * the engine throws, and both are read by the caller once the thread is done.
      */
     private static final class ImportHTMLThread extends StoppableThread {
          public final String html;
          public final String[] engineArgs;
          public final URL baseURL;
          public final ProgressMonitor monitor;

          public Document document;
          public String error;
          
          public ImportHTMLThread(String html, String[] engineArgs, 
                                  URL baseURL, ProgressMonitor monitor) {
               super("PasteFromWord.ImportHTMLThread");
               
               this.html = html;
               this.engineArgs = engineArgs;
               this.baseURL = baseURL;
               this.monitor = monitor;
          }

          public void run() {
               try {
                    // Whether the HTML comes from MS Word is decided from the HTML content itself
                    // and configures the engine instance.
                    boolean fromMSWord = Engine.isHTMLFromMSWord(html);
                       
                    Engine engine = new Engine(fromMSWord);

                    engine.configure(engineArgs, baseURL);

                    document = engine.process(html, null, null, monitor);
               } catch (Exception e) {
                    // The message includes the engine arguments rejoined into one string along
                    // with the reason for the exception, which helps trace a bad parameter.
                    error = Msg.msg("importHTMLError", 
                                    StringUtil.joinArguments(engineArgs),
                                    ThrowableUtil.reason(e));
               }
          }
     }

     /**
      * Receives progress callbacks from the engine on the import thread. Each callback returns
      * false once the dialog has been canceled, which asks the engine to stop. Before the dialog
      * exists the callbacks always return true, and messages are logged and buffered for later
      * display.
      */
     private static final class ImportHTMLMonitor implements ProgressMonitor {
          public final String pfwLogName;
          public final AtomicReference<ThreadMonitorDialog> monitorDialogRef;

          private ThreadMonitorDialog dlg_;

          private int stepCount_;
          private int step_;
          private ArrayList<Object> messages_;
          private boolean secretSlowdown_;

          public ImportHTMLMonitor(String pfwLogName, 
                                   AtomicReference<ThreadMonitorDialog> monitorDialogRef) {
               this.pfwLogName = pfwLogName;
               this.monitorDialogRef = monitorDialogRef;

               this.messages_ = new ArrayList<Object>();
          }

          public void start() {
               // Clears the named log so that it holds only the messages of this import.
               Log pfwLog = Log.getLog(pfwLogName);
               pfwLog.clear();
          }

          public boolean stepCount(int stepCount) {
               // Stores the total that `step` uses to scale the progress bar.
               stepCount_ = stepCount;

               boolean stopped = false;
               
               ThreadMonitorDialog dlg = getThreadMonitorDialog();
               if (dlg != null) {
                    stopped = dlg.isCanceled();
               }

               return !stopped;
          }
          
          /**
           * Once found, the dialog is cached in `dlg_`; until then every callback reads the shared
           * reference again.
           */
          private ThreadMonitorDialog getThreadMonitorDialog() {
               // The dialog is available only once the import thread
               // has been found to be slow.
               if (dlg_ == null) {
                    dlg_ = monitorDialogRef.get();
               }
               return dlg_;
          }

          public boolean step(int step) {
               step_ = step;

               if (secretSlowdown_) {
                    try {
                         Thread.sleep(100/*ms*/);
                    } catch (InterruptedException e) {
                    }
               }

               boolean stopped = false;
               
               ThreadMonitorDialog dlg = getThreadMonitorDialog();
               if (dlg != null) {
                    // Progress is shown only after a positive total has been reported through
                    // `stepCount`.
                    if (stepCount_ > 0) {
                         dlg.setProgress(step_, stepCount_);
                    }
                    stopped = dlg.isCanceled();
               }

               return !stopped;
          }
          
          /**
           * The buffer alternates entries: a message at each even index and its type at the
           * following odd index. This order is what the replay loop below relies on.
           */
          public boolean message(String msg, Console.MessageType type) {
               // Messages are kept in order to show them in the dialog
               // once it becomes available.

               messages_.add(msg);
               messages_.add(type);

               Log.Level level = ThreadMonitorDialog.toLogLevel(type);

               if (pfwLogName != null) {
                    Log pfwLog = Log.getLog(pfwLogName);
                    pfwLog.log(level, msg);
               }
               
               if (secretSlowdown_) {
                    try {
                         Thread.sleep(100/*ms*/);
                    } catch (InterruptedException e) {
                    }
               }
               
               // Computed before `getThreadMonitorDialog` can fill `dlg_`, so it is true exactly
               // on the first call that finds the dialog.
               boolean firstTime = (dlg_ == null);
               boolean stopped = false;

               ThreadMonitorDialog dlg = getThreadMonitorDialog();
               if (dlg != null) {
                    if (firstTime) {
                         // The replay covers every buffered message, including the current one,
                         // which is therefore not appended twice. With three messages buffered the
                         // list has six entries: entry 0 goes to `setMessage`, then entries 2 and
                         // 4 are appended.
                         int last = messages_.size();
                         if (last > 0) {
                              dlg.setMessage((String) messages_.get(0), ThreadMonitorDialog.toLogLevel((Console.MessageType) messages_.get(1)));

                              for (int i = 2; i < last; i += 2) {
                                   dlg.appendMessage((String) messages_.get(i), ThreadMonitorDialog.toLogLevel((Console.MessageType) messages_.get(i+1)));
                              }
                         }
                    } else {
                         dlg.appendMessage(msg, level);
                    }
                    stopped = dlg.isCanceled();
               }
               
               return !stopped;
          }

          public void stop() {
               // Nothing to do.
          }
     }

     /**
      * Logs and shows any error in an alert and returns null; otherwise returns the imported
      * document.
      */
     private static Document getImported(ImportHTMLThread importThread, 
                                         String logName, Component dialogParent, String[] o_msg) {
          o_msg[0] = importThread.error;
          
          if (o_msg[0] != null) {
               Log.getLog(logName).log(Log.Level.ERROR, o_msg[0]);
               Alert.showError(dialogParent, o_msg[0]);
               return null;
          } else {
               // All "good".
               return importThread.document;
          }
     }
     
     // -----------------------------------------------------------------
     // Images

     /**
      * Copies the local image files referenced by document to a folder
      * chosen by the user, relative to the edited document, and updates
      * the references accordingly.
      *
      * @return true if the images were copied or if there was nothing
      * to copy, false if the user canceled or if the copy failed.
      */
     private static boolean copyImages(DocumentView view, Document document) {
          // Without a dialog parent no folder can be chosen, so the imported references are left
          // pointing at the original files and the method reports success.
          Component dialogParent = view.getDialogParent();
          if (dialogParent == null) {
               return true;
          }
          
          Document viewDocument = view.getDocument();
          // The resource selectors of the edited document say which attributes or element texts
          // hold resource references. Without them nothing is collected.
          ResourceSelector[] selectors = (ResourceSelector[])
               viewDocument.getProperty(Constants.DOCUMENT_RESOURCES_PROPERTY);
          if (selectors == null) {
               return true;
          }
          
          HashMap<URL, Transfer> map = new HashMap<URL, Transfer>();
          collectImages(document, selectors, map);
          if (map.size() == 0) {
               // No image imported.
               return true;
          }
          
          // Suggests a folder based on the edited document's existing references, and
          // `chooseImageFolderPath` shows that suggestion to the user.
          String path = imageFolderPath(viewDocument, selectors);
          URL baseURL = viewDocument.getSourceURL();

          path = chooseImageFolderPath(view, path, baseURL);
          // A null path means the user canceled the folder choice.
          if (path == null) {
               return false;
          }
          // The path is either "." for the document's own folder or a folder path ending in '/',
          // so a file name can be appended to it directly.
          assert ".".equals(path) || path.endsWith("/");
          
          FileTransfer fileTransfer = createFileTransfer(map, path, baseURL);
          // A null transfer means some target URL could not be built; no alert is shown for that
          // case.
          if (fileTransfer == null) {
               return false;
          }
          
          String label = Msg.msg("pasteFromWordLabel");
          AppBase app = AppBase.getApp(view.getCommandEnv());
          if (app != null) {
               label = app.getAppLogName(label);
          }
          
          String msg = fileTransfer.execute(
               dialogParent, 1000, label);
          
          if (msg != null) {
               Alert.showError(dialogParent, msg);
               return false;
          }
          
          // References in the imported document are rewritten only after every file was copied, so
          // a failed copy leaves them unchanged.
          applyTransfers(map, document);
          return true;
     }

     /**
      * Groups every node that references the same source file, so that each file is copied once.
      * `dstPath`, the relative reference written back, and `dstURL`, the absolute copy target, are
      * filled in by `createFileTransfer`.
      */
     private static final class Transfer {
          public final URL srcURL;
          public XNode[] nodes;
          
          public String dstPath;
          public URL dstURL;

          public Transfer(URL srcURL, XNode node) {
               this.srcURL = srcURL;
               this.nodes = new XNode[] { node };
          }
          
          public void addNode(XNode node) {
               nodes = (XNode[]) ArrayUtil.append(nodes, node);
          }
     }

     /**
      * Collects the resources of document whose values are "file:/..."
      * URLs, grouping the referencing nodes by URL.
      */
     private static void collectImages(
          Document document, ResourceSelector[] selectors, 
          Map<URL, Transfer> map) {
          // A reference is an attribute value or an element's text, trimmed. Only references
          // starting with "file:/" are kept, and repeated URLs are added to the existing Transfer
          // instead of creating a new one.
          for (ResourceSelector sel : selectors) {
               XNode[] nodes = sel.selectResource(document);
               
               for (XNode node : nodes) {
                    URL url = null;
                    String href = null;
                    
                    if (node instanceof Attribute) {
                         Attribute att = (Attribute) node;
                         href = att.value;
                    } else if (node instanceof Element) {
                         Element elem = (Element) node;
                         href = elem.getText();
                    }
                    
                    if (href == null) {
                         continue;
                    }

                    href = href.trim();
                    if (!href.startsWith("file:/")) {
                         // Only local files are copied.
                         continue;
                    }

                    try {
                         url = URLUtil.createURL(href);
                    } catch (MalformedURLException e) {
                         url = null;
                    }

                    if (url == null) {
                         continue;
                    }
                    
                    Transfer transfer = (Transfer) map.get(url);
                    if (transfer == null) {
                         transfer = new Transfer(url, node);
                         map.put(url, transfer);
                    } else {
                         transfer.addNode(node);
                    }
               }
          }
     }

     /**
      * Searches the edited document, not the imported one, and stops at the first qualifying
      * reference. It skips blank, "???" and fragment-only references and those accepted by
      * `XMLCatalogs.resolveURI`, and keeps only references that resolve against their base URL and
      * have a parent path. When nothing qualifies, "." is returned.
      */
     private static String imageFolderPath(
          Document document, ResourceSelector[] selectors) {
          // Suggest the parent folder of the first usable relative
          // resource reference found in document.
          String folderURI = ".";
          URL documentURL = document.getSourceURL();

          outer:
          for (ResourceSelector sel : selectors) {
               XNode[] nodes = sel.selectResource(document);

               for (XNode node : nodes) {
                    URL baseURL = null;
                    String href = null;
                    
                    if (node instanceof Attribute) {
                         Attribute att = (Attribute) node;
                         href = att.value;
                         // The base URL comes from the element that owns the attribute or text and
                         // falls back to the document URL when that element has none.
                         baseURL = att.element.getBaseURL();
                         if (baseURL == null) {
                              baseURL = documentURL;
                         }                         
                    } else if (node instanceof Element) {
                         Element elem = (Element) node;
                         href = elem.getText();
                         baseURL = elem.getBaseURL();
                         if (baseURL == null) {
                              baseURL = documentURL;
                         }
                    }
                    
                    if (href == null) {
                         continue;
                    }

                    href = href.trim();
                    if (href.length() == 0 || href.equals("???")) {
                         continue;
                    }

                    if (href.startsWith("#")) {
                         continue;
                    }

                    try {
                         XMLCatalogs.resolveURI(href, null);
                         // Skip URIs accepted by the XML catalogs.
                         continue;
                    } catch (MalformedURLException e) {
                         // Ok.
                    }

                    try {
                         URLUtil.createURL(baseURL, href);
                    } catch (MalformedURLException e) {
                         // Skip this URI.
                         continue;
                    }

                    String parent = URIComponent.getRawParentPath(href, true);
                    if (parent == null) {
                         continue;
                    }
                    
                    folderURI = parent;
                    break outer;
               }
          }
          
          return folderURI;
     }

     private static String chooseImageFolderPath(DocumentView view, String path, URL baseURL) {
          // Returns the folder chosen by the user, starting from the suggested path, or null when
          // the user cancels.
          ImageFolderChooser chooser = new ImageFolderChooser(view.getDialogParent());
          return chooser.chooseFolder(path, baseURL);
     }

     /**
      * Each file gets a new name made of its base name, a suffix shared by the whole call and its
      * extension in lower case. `urls` holds pairs (source, target) in the same iteration order as
      * `contentTypes`, which has one entry per file. Returns null as soon as one target URL cannot
      * be built.
      */
     private static FileTransfer createFileTransfer(
          Map<URL, Transfer> map, String path, URL baseURL) {
          // Generate a time stamp to render target names unique.
          String suffix = "_" + Long.toString(System.currentTimeMillis() - EPOCH, 36);

          String[] contentTypes = new String[map.size()];
          int i = 0;

          URL[] urls = new URL[2 * contentTypes.length];
          int u = 0;

          Collection<Transfer> transfers = map.values();
          for (Transfer transfer : transfers) {
               URL src = transfer.srcURL;
               String base = URLUtil.getRawBaseName(src);

               // For "photo.JPG" the base becomes "photo" and the extension "jpg". The new name is
               // then "photo_lfls.jpg" with content type "image/jpeg", and with path "img/" the
               // reference becomes "img/photo_lfls.jpg".
               String ext = URIComponent.getRawExtension(base);
               if (ext != null) {
                    base = URIComponent.setRawExtension(base, null);
               }

               String name = base + suffix;
               String contentType;

               if (ext != null) {
                    ext = ext.toLowerCase();
                    name = name + "." + ext;
                    contentType = contentType(ext);
               } else {
                    contentType = "application/octet-stream";
               }

               // An URI reference.
               String xhref;

               // "." stands for the document's own folder, so the bare file name is used as the
               // reference instead of "./name".
               if (".".equals(path)) {
                    xhref = name;
               } else {
                    xhref = path + name;
               }
               
               URL dst = null;
               try {
                    dst = URLUtil.createURL(baseURL, xhref);
               } catch (MalformedURLException e) {
                    return null;
               }

               transfer.dstPath = xhref;
               transfer.dstURL = dst;

               urls[u++] = src;
               urls[u++] = dst;

               contentTypes[i++] = contentType;
          }
          
          FileTransfer fileTransfer = new FileTransfer(
               urls, contentTypes, 0, FileTransfer.Label.COPY);
          return fileTransfer;
     }

     /**
      * Expects an extension already in lower case, as `createFileTransfer` provides. Any extension
      * not listed maps to "application/octet-stream".
      */
     private static String contentType(String ext) {
          if ("gif".equals(ext)) {
               return "image/gif";
          }

          if ("jpg".equals(ext) || "jpeg".equals(ext)) {
               return "image/jpeg";
          }

          if ("png".equals(ext)) {
               return "image/png";
          }

          if ("wmf".equals(ext)) {
               return "image/x-wmf";
          }

          if ("emf".equals(ext)) {
               return "image/x-emf";
          }

          if ("tiff".equals(ext) || "tif".equals(ext)) {
               return "image/tiff";
          }

          if ("bmp".equals(ext)) {
               return "image/x-ms-bmp";
          }

          if ("ico".equals(ext)) {
               return "image/x-icon";
          }

          return "application/octet-stream";
     }
     
     /**
      * Writes the new relative reference into every node that pointed at the source file: an
      * attribute is replaced through its owner element, and an element gets the reference as its
      * text. `collectImages` only stores these two kinds of node.
      */
     private static void applyTransfers(Map<URL, Transfer> map, Document document) {
          Collection<Transfer> transfers = map.values();
          
          for (Transfer transfer : transfers) {
               String path = transfer.dstPath;
               
               for (XNode node: transfer.nodes) {
                    if (node instanceof Attribute) {
                         Attribute att = (Attribute) node;
                         Element elem = att.element;
                         elem.putAttribute(att.name, path);
                    } else {
                         Element elem = (Element) node;
                         elem.setText(path);
                    }
               }
          }
     }
     
     // -----------------------------------------------------------------
     // Paste parameter
     
     private static String toPasteParameter(
          DocumentView view, boolean clipboard, Element root) {
          // An XHTML root (the html element) takes the XHTML rules; any other root takes the rules
          // that rely on "pfw-" processing instructions.
          String result;

          if (root.getName() == Name.HTML) {
               result = toPasteXHTMLParameter(view, clipboard, root);
          } else {
               result = toPasteXMLParameter(view, clipboard, root);
          }

          return result;
     }

     /**
      * Chooses what to paste and in which mode. For a whole-document paste the root is pasted with
      * mode "to". A body whose only child is a p marked as an inline wrapper gives that p's
      * children with "toOrInto". Otherwise the body's children are pasted, with "toOrInto" when
      * they are all inline elements and with "toOrAdd" otherwise.
      */
     private static String toPasteXHTMLParameter(
          DocumentView view, boolean clipboard, Element root) {
          // Side effect: removes class="role-inline-wrapper" from the
          // p elements of document, unless such a p is the only child
          // of body or body only contains inline elements.

          StringBuilder buf = new StringBuilder();
          Node[] kids = null;

          if (clipboard) {
               // Paste the whole document.

               unmarkInlineWrapper(root);
               buf.append("to ");
               kids = new Node[]{root};
          } else {
               // The child element at index 1 of the root is taken as the body.
               Element body = root.getChildElement(1);
               if (body == null) {
                    kids = new Node[]{root};
               } else {
                    if (body.getChildCount() == 1) {
                         Node n = body.getFirstChild();
                         if (n.getType() == Node.Type.ELEMENT) {
                              Element p = (Element) n;
                              if (p.getName() == P_ELEM && isInlineWrapper(p)) {
                                   buf.append("toOrInto ");
                                   kids = p.getChildren();
                              }
                         }
                    }

                    if (kids == null) {
                         kids = body.getChildren();

                         // Text nodes do not count here, so a body holding only text and inline
                         // elements still gives "toOrInto". The inline-wrapper markers are kept in
                         // that case.
                         if (containsInlines(body)) {
                              buf.append("toOrInto ");
                         } else {
                              unmarkInlineWrapper(root);
                              buf.append("toOrAdd ");
                         }
                    }

                    // The body's children lose their parent once serialized, so any inherited
                    // language is written onto them first.
                    fixupLang(kids);
               }
          }

          buf.append(formatNodes(view, kids));

          return buf.toString();
     }
     
     private static final Name P_ELEM = Name.get(Namespace.XHTML, "p");
     private static final Name CLASS_ATTR = Name.get(Namespace.NONE, "class");

     /**
      * Removes the marker class from every p marked as an inline wrapper. The recursion does not
      * descend into a p, so a p nested inside another p is left untouched.
      */
     private static void unmarkInlineWrapper(Element elem) {
          if (elem.getName() == P_ELEM) {
               if (isInlineWrapper(elem)) {
                    elem.removeAttribute(CLASS_ATTR);
               }

               return;
          }

          Node n = elem.getFirstChild();
          while (n != null) {
               if (n.getType() == Node.Type.ELEMENT) {
                    unmarkInlineWrapper((Element) n);
               }
               n = n.getNextSibling();
          }
     }

     /**
      * The whole class value must equal "role-inline-wrapper"; a value such as "x
      * role-inline-wrapper" does not match.
      */
     private static boolean isInlineWrapper(Element p) {
          Name name = CLASS_ATTR;
          String f = p.getAttribute(name);
          return (f != null && "role-inline-wrapper".equals(f));
     }

     /**
      * Returns true when no child element is a block element, which includes an element with no
      * children or with only text.
      */
     private static boolean containsInlines(Element elem) {
          boolean result = true;

          Node n = elem.getFirstChild();
          while (n != null) {
               if (n.getType() == Node.Type.ELEMENT) {
                    Element e = (Element) n;
                    if (!HTMLElements.isInline(e.getName())) {
                         result = false;
                         break;
                    }
               }
               n = n.getNextSibling();
          }

          return result;
     }
     
     /**
      * Serializes the nodes with the edited document's prefix preferences, so the paste uses the
      * prefixes of the target document.
      */
     private static String formatNodes(DocumentView view, Node[] nodes) {
          PrefixEntry[] prefixDefs = view.getDocument().
               getPrefixPreferences(true);
          
          String result = ClipboardFormat.format(
               nodes, nodes.length, prefixDefs, false);
          return result;
     }

     /**
      * Takes the content between the `<?pfw-begin-body?>` and `<?pfw-end-body?>` PIs. A single
      * element whose first child is a `<?pfw-inline-wrapper?>` PI gives that element's children
      * with "toOrInto", and other content is pasted with "toOrAdd". When nothing was collected, or
      * for a whole-document paste, the root is pasted with "to".
      */
     private static String toPasteXMLParameter(
          DocumentView view, boolean clipboard, Element root) {
          // Side effect: removes the "pfw-" PIs of document.

          StringBuilder buf = new StringBuilder();
          Node[] kids = null;

          if (!clipboard) {
               ArrayList<Node> children = new ArrayList<Node>();

               try {
                    // On a malformed pair of markers the exception is dropped, and any nodes
                    // gathered before it stay in `children`.
                    collectBodyContent(root, children);
               } catch (RuntimeException e) {
                    // Ignore malformed <?pfw-begin-body?>/<?pfw-end-body?>.
               }

               int last = children.size();

               if (last > 0) {
                    if (last == 1 && children.get(0).getType() == Node.Type.ELEMENT) {
                         Element child = (Element)(Node) children.get(0);

                         Node n = child.getFirstChild();
                         if (n != null &&
                             n.getType() == Node.Type.PROCESSING_INSTRUCTION &&
                             "pfw-inline-wrapper".equals(((ProcessingInstruction) n).getTarget())) {
                              buf.append("toOrInto ");

                              // The PI is removed from the tree before the children are taken, so
                              // it is neither pasted nor taken for content.
                              child.removeChild(n);
                              kids = child.getChildren();
                         }
                    }

                    if (kids == null) {
                         buf.append("toOrAdd ");

                         kids = new Node[last];
                         children.toArray(kids);
                    }
               }

               fixupLang(kids);
          }

          if (kids == null) {
               clipboard = true;
          }

          // The collected nodes are still live nodes of the tree, so removing every "pfw-" PI here
          // also drops the markers that fall inside the collected range, before serialization.
          removePIs(root);

          if (clipboard) {
               buf.append("to ");
               kids = new Node[]{root};
          }

          buf.append(formatNodes(view, kids));

          return buf.toString();
     }

     /**
      * Searches the tree depth first for the begin marker and collects the siblings that follow
      * it, up to the end marker. Traversal then resumes after the end marker, and the collected
      * nodes are not searched again. A second begin marker found later throws "several
      * <?pfw-begin-body?>".
      */
     private static void collectBodyContent(Element elem, List<Node> children) 
          throws RuntimeException {
          Node n = elem.getFirstChild();
          while (n != null) {
               Node next = n.getNextSibling();
               Node.Type kind = n.getType();

               switch (kind) {
               case PROCESSING_INSTRUCTION:
                    String target = ((ProcessingInstruction) n).getTarget();
                    if ("pfw-begin-body".equals(target)) {
                         if (children.size() > 0) {
                              throw new RuntimeException(
                                   "several <?pfw-begin-body?>");
                         }

                         // Collect the nodes up to <?pfw-end-body?>
                         // and resume from this PI.
                         next = doCollectBodyContent(next, children);
                         // `doCollectBodyContent` has already added every following sibling before
                         // reporting the missing end marker.
                         if (next == null) {
                              throw new RuntimeException(
                                   "missing <?pfw-end-body?>");
                         }
                    }
                    break;
               case ELEMENT:
                    collectBodyContent((Element) n, children);
                    break;
               default:
                    break;
               }

               n = next;
          }
     }

     // Returns the <?pfw-end-body?> PI following n, or null if it is
     // missing.
     private static Node doCollectBodyContent(Node n, List<Node> children) {
          // The begin and end markers must be siblings; the end marker is looked for only among
          // the siblings that follow the begin marker.
          while (n != null) {
               if (n.getType() == Node.Type.PROCESSING_INSTRUCTION &&
                   "pfw-end-body".equals(((ProcessingInstruction) n).getTarget())) {
                    return n;
               }

               children.add(n);
               n = n.getNextSibling();
          }

          // <?pfw-end-body?> not found.
          return null;
     }

     /**
      * Uses the language of the first node's parent, looked up under lang first and then xml:lang,
      * and writes it under that same attribute name on each element. An element keeps its own
      * value, normalized. For example, with a parent language of "fr", a child without lang gets
      * lang="fr". Non-element nodes are skipped.
      */
     private static void fixupLang(Node[] kids) {
          if (kids == null || kids.length == 0) {
               return;
          }

          Element parent = kids[0].getParentElement();
          if (parent == null) {
               return;
          }

          Name[] langName = new Name[1];
          String parentLang = lookupLangAttr(parent, langName);
          if (parentLang == null || parentLang.length() == 0) {
               return;
          }

          for (Node kid: kids) {
               if (kid.getType() == Node.Type.ELEMENT) {
                    Element child = (Element) kid;
                    String lang = getLangAttr(child, langName[0]);
                    if (lang == null) {
                         lang = parentLang;
                    }
                    child.putAttribute(langName[0], lang);
               }
          }
     }

     /**
      * Saves the next sibling before a possible removal, so that the loop still moves forward
      * after removing a PI.
      */
     private static void removePIs(Element elem) {
          Node n = elem.getFirstChild();
          while (n != null) {
               Node next = n.getNextSibling();
               Node.Type kind = n.getType();

               switch (kind) {
               case PROCESSING_INSTRUCTION:
                    ProcessingInstruction pi = (ProcessingInstruction) n;
                    String target = pi.getTarget();
                    if (target.startsWith("pfw-")) {
                         elem.removeChild(pi);
                    }
                    break;
               case ELEMENT:
                    removePIs((Element) n);
                    break;
               default:
                    break;
               }

               n = next;
          }
     }

     // -----------------------------------------------------------------
     // Post-paste methods
     
     private String adjustPasteParameter(DocumentView view, String params) 
          throws IllegalArgumentException {
          // Applies only to "toOrAdd" with `[after ...]` names, and only when there is neither a
          // selection nor a mark. It walks up from the caret's parent element, selects the
          // innermost ancestor whose name is in `afterList_`, and switches to "add". For example,
          // "toOrAdd <p/>" becomes "add <p/>".
          if (params != null && 
              params.startsWith("toOrAdd") &&
              afterList_.size() > 0) {
               // When nothing is selected, find the innermost ancestor
               // of the caret whose name is in afterList_, select it
               // and add the pasted nodes after it.

               MarkManager markManager = view.getMarkManager();

               if (markManager.getSelected() == null && 
                   markManager.getMark() == null) {
                    TextLocation location = markManager.getDot();
                    if (location != null) {
                         Element same = location.getTextNode().getParentElement();

                         while (same != null) {
                              if (contains(afterList_, same.getName())) {
                                   view.selectNode(same);
                                   params = "add" + params.substring("toOrAdd".length());
                                   break;
                              }

                              same = same.getParentElement();
                         }
                    }
               }
          }
          
          return params;
     }

     /**
      * Compares names by identity, as every Name comparison in this class does.
      */
     private static boolean contains(List<Name> list, Name name) {
          for (Name n: list) {
               if (n == name) {
                    return true;
               }
          }

          return false;
     }

     private static void copyPastable(DocumentView view, String params) {
          // Last resort. The converted nodes become the content of the
          // XML clipboard.

          int space = params.indexOf(' ');
          // Drops the mode keyword before the first space: "toOrAdd <p/>" leaves "<p/>" for the
          // XML clipboard.
          if (space >= 0) {
               params = params.substring(space + 1).trim();
          }

          view.getXMLClipboard().set(params);
          // Notifies the context listeners right after the XML clipboard content changes.
          view.notifyContextChangeListeners();
     }

     // -----------------------------------------------------------------
     // Paste command

     private final class PasteCmd extends Paste {
          /**
           * Each `doPaste` variant wraps the inherited paste between `beginEdit` and `endEdit`.
           * Within that pair it also removes language attributes that repeat the language in
           * effect at the paste location.
           */
          public PasteCmd() {
          }

          protected Node[] doPaste(TextEditor te, TextLocation loc1, 
                                   TextLocation loc2, String str) {
               Element ancestor = null;

               // The text-range variant can only simplify when the common ancestor of both ends is
               // an element. Otherwise it pastes without `beginEdit`/`endEdit` and without
               // simplifying.
               Node anc = loc1.getTextNode().findCommonAncestor(loc2.getTextNode());
               if (anc != null && anc.getType() == Node.Type.ELEMENT) {
                    ancestor = (Element) anc;
               }

               Document doc = null;

               if (ancestor != null) {
                    doc = ancestor.getDocument();
                    doc.beginEdit();
               }

               Node[] result = super.doPaste(te, loc1, loc2, str);

               if (ancestor != null) {
                    simplifyLang(result, ancestor);
                    doc.endEdit();
               }

               return result;
          }

          protected Node[] doPaste(ElementEditor ee, Node n1, Node n2, String str) {
               // In the element-editor variants the edited element supplies the language context
               // and the document for the edit.
               Element ancestor = ee.getEditedElement();

               Document doc = ancestor.getDocument();
               doc.beginEdit();

               Node[] result = super.doPaste(ee, n1, n2, str);

               simplifyLang(result, ancestor);

               doc.endEdit();
               return result;
          }

          protected Node[] doPaste(ElementEditor ee, TextNode base, 
                                   int offset, String str) {
               Element ancestor = ee.getEditedElement();

               Document doc = ancestor.getDocument();
               doc.beginEdit();

               Node[] result = super.doPaste(ee, base, offset, str);

               simplifyLang(result, ancestor);

               doc.endEdit();
               return result;
          }

          protected Node[] doPaste(ElementEditor ee, Node n, String str) {
               Element ancestor = ee.getEditedElement();

               Document doc = ancestor.getDocument();
               doc.beginEdit();

               Node[] result = super.doPaste(ee, n, str);

               simplifyLang(result, ancestor);

               doc.endEdit();
               return result;
          }
     }

     /**
      * Only top-level pasted elements are checked, and only under the attribute name (lang or
      * xml:lang) found on the source. A language is dropped when it is a string prefix of the
      * source language. With a source language of "en-US", a pasted "en" is removed and "en-GB" is
      * kept.
      */
     private static void simplifyLang(Node[] result, Element source) {
          if (result == null || result.length == 0 || source == null) {
               return;
          }

          Name[] langName = new Name[1];
          String sourceLang = lookupLangAttr(source, langName);
          if (sourceLang == null || sourceLang.length() == 0) {
               return;
          }

          // Remove the @lang/@xml:lang of a pasted element when its value
          // is a prefix of source's lang.
          for (Node node : result) {
               if (node.getType() == Node.Type.ELEMENT) {
                    Element elem = (Element) node;

                    String elemLang = getLangAttr(elem, langName[0]);
                    if (elemLang == null || elemLang.length() <= 0) {
                         // No @lang/@xml:lang here.
                         continue;
                    }
                    if (sourceLang.startsWith(elemLang)) {
                         elem.removeAttribute(langName[0]);
                    }
               }
          }
     }

     /**
      * Prefers lang over xml:lang. The name that was found is returned in langName[0], which stays
      * null when neither attribute is found.
      */
     private static String lookupLangAttr(Element elem, Name[] langName) {
          langName[0] = null;

          String result = lookupLangAttr(elem, Name.LANG);
          if (result != null) {
               langName[0] = Name.LANG;
          } else {
               result = lookupLangAttr(elem, Name.XML_LANG);
               if (result != null) {
                    langName[0] = Name.XML_LANG;
               }
          }

          return result;
     }

     /**
      * Uses `lookupAttribute`, whereas `getLangAttr` below uses `getAttribute`. The value is
      * normalized so that both sides are compared in the same form.
      */
     private static String lookupLangAttr(Element elem, Name langName) {
          String result = elem.lookupAttribute(langName);
          if (result != null) {
               result = LocaleUtil.normalizeLang(result);
          }
          return result;
     }

     /**
      * Reads the element's own attribute and normalizes its value in the same way as
      * `lookupLangAttr`.
      */
     private static String getLangAttr(Element elem, Name langName) {
          String lang = elem.getAttribute(langName);
          if (lang != null) {
               lang = LocaleUtil.normalizeLang(lang);
          }
          return lang;
     }

     // -----------------------------------------------------------------
     // Node near which the pasting will (initially at least) happen. 
     // May be null. Computed in prepare().
     private Node nearNode_;
     
     // Paste command used to perform the actual pasting.
     private final Paste pasteCmd_ = new PasteCmd();
     
     /**
      * The variable exposed to `{XPath}` templates, in no namespace, so templates refer to it as
      * `$pasting-root`.
      */
     private static final Name PASTING_ROOT_VAR = Name.get(Namespace.NONE, "pasting-root");
     /**
      * Appended to the configuration name to give the system property that overrides the command
      * parameter; `BASE_POSTFIX` is appended after it to give the base URL property.
      */
     private static final String PARAMETER_POSTFIX = ".pasteFromWord.parameter";
     private static final String BASE_POSTFIX = ".base";

     /**
      * Element names read from the `[after ...]` options; `adjustPasteParameter` uses them after
      * the paste parameter is built.
      */
     private final ArrayList<Name> afterList_ = new ArrayList<Name>();

     // Namespace prefixes declared by the [xmlns...] options.
     private final PrefixHelper prefixMap_ = new PrefixHelper();
     
     // Reference time of the unique suffix given to copied image files.
     private static final long EPOCH;

     static {
          // 1 June 2013.
          Calendar cal = Calendar.getInstance();
          // Clearing first zeroes every field, including milliseconds. Months are zero-based in
          // Calendar, which is why the month is written as 6-1. The instant depends on the default
          // time zone.
          cal.clear();
          cal.set(2013, 6-1, 1, 0, 0, 0);
          EPOCH = cal.getTimeInMillis();
     }
}
