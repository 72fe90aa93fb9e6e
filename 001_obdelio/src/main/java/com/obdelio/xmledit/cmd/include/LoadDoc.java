package com.obdelio.xmledit.cmd.include;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.load.LoadOptions;
import com.obdelio.xmledit.edit.CommandEnv;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Static helpers that load a document and report load errors and warnings, either in dialogs or on
 * a console.
 */
public final class LoadDoc implements LoadOptions {
	private LoadDoc() {
	}

	/**
	 * @return the loaded document or null if it could not be loaded.
	 * When reporting errors, uses dialogs anchored to dialogParent. 
	 * LoadDocument.getDefaultOptions() is used as the load options.
	 */
	public static Document load(File file, Component dialogParent) {
		return load(file, LoadDocument.getDefaultOptions(), null, dialogParent);
	}

	/**
	 * @return the loaded document or null if it could not be loaded.
	 * When reporting errors, uses dialogs anchored to dialogParent. 
	 * LoadDocument.getDefaultOptions() is used as the load options.
	 */
	public static Document load(URL url, Component dialogParent) {
		return load(url, LoadDocument.getDefaultOptions(), null, dialogParent);
	}

	/** 
	 * @return the loaded document or null if it could not be loaded.
	 * @param options as per LoadDocument.load().
	 * @param console if not null, will be used for reporting loading errors,
	 * messages and exceptions.
	 */
	public static Document load(File file, int options, 
								 Console console, Component dialogParent) {
		return load(FileUtil.fileToURL(file), options, console, dialogParent);
	}

	/**
	 * @return the loaded document or null if it could not be loaded.
	 * @param options as per LoadDocument.load().
	 * @param console if not null, will be used for reporting loading errors,
	 * messages and exceptions.
	 */
	public static Document load(URL url, int options, 
								 Console console, Component dialogParent) {
		return load(null, url, options, console, dialogParent);
	}

	/**
	 * @return the loaded document or null if it could not be loaded.
	 * @param source cannot be null.
	 * @param options as per LoadDocument.load().
	 * @param console if not null, will be used for reporting loading errors,
	 * messages and exceptions.
	 */
	public static Document load(InputSource source, int options, 
								 Console console, Component dialogParent) {
		return load(source, null, options, console, dialogParent);
	}

	public static Document load(InputSource source, URL url, int options, 
								  Console console, Component dialogParent) {
		// doLoad returns either the Document or a localized error message String.
		Object result = doLoad(source, url, options, console, dialogParent);
		if (result instanceof Document) {
			return (Document) result;
		} else {
			String errorMessage = (String) result;

			// A dialog parent takes precedence over the console for fatal errors.
			if (dialogParent != null) {
				Alert.showError(dialogParent, errorMessage);
			} else {
				reportError(console, errorMessage, Console.MessageType.ERROR);
			}

			return null;
		}
	}

	/**
	 * @param options as per LoadDocument.load().
	 * @param env used for reporting errors, warnings and messages.
	 */
	public static Document load(InputSource source, URL url, int options, 
								 CommandEnv env) {
		Component dialogParent = env.getDialogParent(null);
		Object result = doLoad(source, url, options, 
							   env.getConsole(), dialogParent);
		if (result instanceof Document) {
			return (Document) result;
		} else {
			String errorMessage = (String) result;

			env.showError(errorMessage, dialogParent);
			return null;
		}
	}

	/**
	 * Returns a Document on success, or otherwise the localized error String. Non-fatal errors and
	 * warnings are reported here, and the document is still returned.
	 */
	private static Object doLoad(InputSource source, URL url, int options, 
								  Console console, Component dialogParent) {
		// URL used to label the document in messages.
		URL docURL = url;
		// Without a url, the label is derived from the source's system ID, or a made-up one is
		// used.
		if (docURL == null) {
			assert (source != null);
			docURL = getURL(source);
		}

		String errorMessage;
		try {
			ArrayList<LoadError> errors = new ArrayList<LoadError>();
			ArrayList<LoadError> warnings = new ArrayList<LoadError>();

			Document doc;
			// When both are given, source is what gets loaded, and url is passed along with it.
			if (source != null) {
				doc = LoadDocument.load(source, url, options, console, 
										errors, warnings);
			} else {
				assert (url != null);
				doc = LoadDocument.load(url, options, console, errors, warnings);
			}

			if (dialogParent != null) {
				showErrors(dialogParent, docURL, errors, warnings);
			} else {
				reportErrors(console, docURL, errors, warnings);
			}

			return doc;
		} catch (SAXParseException e) {
			errorMessage = DocumentLoader.format(e);
		} catch (SAXException e) {
			errorMessage = ThrowableUtil.reason(e);
		} catch (IOException e) {
			errorMessage = ThrowableUtil.reason(e);
		} catch (Exception e) {
			errorMessage = ThrowableUtil.detailedReason(e);
		}

		errorMessage = Msg.msg("LD.cannotLoadDoc", 
							   URLUtil.toLabel(docURL), errorMessage);
		return errorMessage;
	}

	public static URL getURL(InputSource source) {
		URL url = null;

		String systemId = source.getSystemId();
		if (systemId != null) {
			try {
				url = URLUtil.createURL(systemId);
			} catch (MalformedURLException ignored) {
				url = null;
			}
		}

		// The fallback is a file URL named after a localized label, so this method never returns
		// null.
		if (url == null) {
			// OK, let's make one up.
			url = FileUtil.fileToURL(new File(Msg.msg("LD.unknown")));
		}

		return url;
	}

	/**
	 * Shows loading errors, if any, in a Swing dialog.
	 *
	 * @param dialogParent parent component for dialogs.
	 * @param url URL of loaded document.
	 * @param errors list of loading errors as returned e.g. by 
	 * LoadDocument.load(). Cannot be null.
	 * @param warnings list of loading warnings as returned e.g. by 
	 * LoadDocument.load(). Cannot be null.
	 * @return true if errors and/or warnings were shown.
	 */
	public static final boolean showErrors(Component dialogParent, URL url,
										   List<LoadError> errors, 
										   List<LoadError> warnings) {
		int errorCount = errors.size();
		int warningCount = warnings.size();
		if (errorCount == 0 && warningCount == 0)
			return false;

		String title;
		if (url != null) {
			title = Msg.msg("LD.docHasErrors", URLUtil.toLabel(url), 
							errorCount, warningCount);
		} else {
			title = Msg.msg("LD.foundErrors", errorCount, warningCount);
		}

		String html = toHTML(errors, warnings);
		// The dialog is shown as an error if there is at least one error, and as a warning
		// otherwise.
		if (errorCount > 0) {
			Alert.showErrorHTML(dialogParent, title, html, 
								DialogUtil.pxDimension(600, 400));
		} else {
			Alert.showWarningHTML(dialogParent, title, html, 
								  DialogUtil.pxDimension(600, 400));
		}

		return true;
	}

	/**
	 * @param errors list of loading errors as returned e.g. by 
	 * LoadDocument.load(). Cannot be null.
	 * @param warnings list of loading warnings as returned e.g. by 
	 * LoadDocument.load(). Cannot be null.
	 */
	static final String toHTML(List<LoadError> errors, List<LoadError> warnings) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("<html><body text='black' bgcolor='white'>\n");

		if (errors.size() > 0)
			toHTML(errors, false, buffer);
		if (warnings.size() > 0)
			toHTML(warnings, true, buffer);

		buffer.append("</body></html>\n");
		return buffer.toString();
	}

	/**
	 * Sorts the caller's list in place. Notices are grouped into one list per inclusion path, with
	 * an h3 heading for each non-empty path.
	 */
	private static final void toHTML(List<LoadError> loadNotices, boolean warning,
									 StringBuilder buffer) {
		int count = loadNotices.size();
		if (count > 1)
			Collections.sort(loadNotices, LoadErrorImpl.COMPARE_LOAD_ERRORS);

		String currentInclusionPath = null;

		for (int i = 0; i < count; ++i) {
			LoadError notice = loadNotices.get(i);

			String message = LoadErrorImpl.format(notice, warning);

			// The inclusion path is the text between the last ':' before the first ": " and that
			// ": ". For example, "a:b: c" gives the path "b" and the message "a: c". If no such
			// ':' exists, the path is empty and the message is unchanged.
			int pos1 = -1;
			int pos2 = message.indexOf(": ");
			if (pos2 > 0)
				pos1 = message.lastIndexOf(':', pos2 - 1);

			String inclusionPath = "";
			if (pos1 >= 0 && pos2 > pos1) {
				inclusionPath = message.substring(pos1 + 1, pos2);

				message = message.substring(0, pos1) + message.substring(pos2);
			}

			// Only consecutive notices with the same path share a list, so sorting first limits
			// how often a list is split.
			if (!inclusionPath.equals(currentInclusionPath)) {
				if (currentInclusionPath != null) {
					buffer.append("</ul>\n");
				}

				currentInclusionPath = inclusionPath;
				// An empty path opens a list without a heading.
				if (currentInclusionPath.length() > 0) {
					buffer.append("<h3>");
					XMLText.escapeXML(currentInclusionPath, buffer);
					buffer.append("</h3>\n");
				}

				buffer.append("<ul>\n");
			}

			buffer.append("<li>");
			XMLText.escapeXML(message, buffer);
			buffer.append('\n');
		}

		// A null path means there were no notices and no list was opened.
		if (currentInclusionPath != null) {
			buffer.append("</ul>\n");
		}
	}

	/**
	 * Reports loading errors, if any, to a Console.
	 *
	 * @param console may be null, in which case System.err is used.
	 * @param url URL of loaded document.
	 * @param errors list of loading errors as returned e.g. by 
	 * LoadDocument.load(). Cannot be null.
	 * @param warnings list of loading warnings as returned e.g. by 
	 * LoadDocument.load(). Cannot be null.
	 * @return true if errors and/or warnings were reported.
	 */
	public static final boolean reportErrors(Console console, URL url,
											 List<LoadError> errors, 
											 List<LoadError> warnings) {
		int errorCount = errors.size();
		int warningCount = warnings.size();
		if (errorCount == 0 && warningCount == 0)
			return false;

		StringBuilder buffer = new StringBuilder();

		if (url != null) {
			buffer.append(Msg.msg("LD.docHasErrors", URLUtil.toLabel(url),
								  errorCount, warningCount));
		} else {
			buffer.append(Msg.msg("LD.foundErrors",
								  errorCount, warningCount));
		}
		buffer.append("\n\n");

		if (errorCount > 0)
			toText(errors, false, buffer);
		if (warningCount > 0)
			toText(warnings, true, buffer);

		// Any error makes the whole report an ERROR; otherwise it is a WARNING.
		Console.MessageType messageType = (errorCount > 0) ? 
										Console.MessageType.ERROR :
										Console.MessageType.WARNING;
		reportError(console, buffer.toString(), messageType);

		return true;
	}

	private static final void reportError(Console console, String message,
										  Console.MessageType messageType) {
		// A null console falls back to System.err.
		if (console == null) {
			System.err.println(message);
		} else {
			console.showMessage(message, messageType);
		}
	}

	private static final void toText(List<LoadError> loadNotices, boolean warning,
									 StringBuilder buffer) {
		int count = loadNotices.size();
		// Sorts the caller's list in place.
		if (count > 1)
			Collections.sort(loadNotices, LoadErrorImpl.COMPARE_LOAD_ERRORS);

		for (int i = 0; i < count; ++i) {
			LoadError notice = loadNotices.get(i);

			String message = LoadErrorImpl.format(notice, warning);
			buffer.append(message);
			buffer.append("\n\n");
		}
	}	
}
