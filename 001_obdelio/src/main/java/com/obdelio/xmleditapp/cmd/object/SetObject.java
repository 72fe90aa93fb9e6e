/*
 * Fills the selected element with an external resource, either as its text, as one of its
 * attributes, or, for XML, by pasting a loaded document's root element in its place within the
 * parent. prepare resets the fields, takes the selected element, parses the optional parameter and
 * resolves the resource type through canSetObject. doExecute then calls setObject, which
 * dispatches through doSetObject by type. anyURI values go through a resource dialog and become a
 * reference, a copied file or a data URL. Binary types read the file and encode it as Base64 or
 * Base16, optionally gzipped, and XML loads a document. The instance fields carry what prepare
 * parsed over to doExecute, so prepare must run first, and element is cleared once execution ends.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.util.Base16;
import com.obdelio.util.Base64;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.include.LoadDoc;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.cssext.ResourceType;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.imagetoolkit.DataURLUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.dialog.FileTransfer;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class SetObject extends CommandBase {
	/**
	 * Bit flags combined with OR into the options field; parseParameter sets them by finding the
	 * words in the options argument.
	 */
	public static final int OPTION_CONFIRM		= 1;

	public static final int OPTION_GZIP		= 2;

	public static final int OPTION_EMBED		= 4;

	/**
	 * Set by prepare and consumed by doExecute; a null attributeName means the element's text
	 * content is the target.
	 */
	protected Element element;
	protected Name attributeName;
	protected ResourceType resourceType;
	protected int options;
	protected URL objectURL;

	public SetObject() {
		super(false, true);
	}

	@Override
	public boolean prepare(DocumentView docView, String parameter,
			int x, int y)
	{
		// Every field is reset so that values parsed on an earlier invocation cannot carry over
		// when this parameter omits them.
		attributeName = null;
		resourceType = ResourceType.UNSPECIFIED;
		options = 0;
		objectURL = null;

		element = docView.getSelectedElement(false);
		if (element == null)
			return false;

		// On a parse failure the element is cleared before returning, so that no half-prepared
		// state remains.
		if (parameter != null &&
			! parseParameter(StringUtil.splitArguments(parameter))) {
			element = null;
			return false;
		}

		// An UNSPECIFIED type from the parameter is resolved from the element and attribute here,
		// and an UNSPECIFIED result means the command does not apply.
		resourceType = canSetObject(element, attributeName, resourceType);
		if (resourceType == ResourceType.UNSPECIFIED) {
			element = null;
			return false;
		}

		return true;
	}

	protected boolean parseParameter(String[] args)
	{
		// Arguments are: attribute_name [resource_type [options [url]]].
		// Each case falls through to parse the preceding arguments.
		switch (args.length) {
		// A single argument only names the attribute; the break goes straight to parsing args[0]
		// below.
		case 1:
			break;
		case 4:
			{
				// A "-" in the URL position rejects the whole parameter, unlike the other
				// positions, where "-" keeps the default.
				String arg = args[3];
				if ("-".equals(arg))
					return false;

				// No break here: execution falls into case 3 and then case 2, so all the earlier
				// arguments are parsed too.
				objectURL = parseObjectURL(arg);
			}
		case 3:
			{
				String arg = args[2];
				options = 0;
				if (! "-".equals(arg)) {
					// Matching is by case-insensitive substring, so for example "Confirm+GZip"
					// sets 1|2 = 3, and "-" leaves options at 0.
					String lowerArg = arg.toLowerCase();

					if (lowerArg.indexOf("confirm") >= 0)
						options |= OPTION_CONFIRM;
					if (lowerArg.indexOf("gzip") >= 0)
						options |= OPTION_GZIP;
					if (lowerArg.indexOf("embed") >= 0)
						options |= OPTION_EMBED;
				}
			}
		case 2:
			{
				String arg = args[1];
				if (! "-".equals(arg)) {
					// Only the leading characters are compared, so a suffix such as
					// "base64Binary[.png]" still selects BASE64_BINARY and leaves the bracket list
					// to parseFileExtensions.
					if (arg.regionMatches(true, 0, "anyURI", 0, 6)) {
						resourceType = ResourceType.ANY_URI;
					} else if (arg.regionMatches(true, 0, "base64Binary", 0, 12)) {
						resourceType = ResourceType.BASE64_BINARY;
					} else if (arg.regionMatches(true, 0, "hexBinary", 0, 9)) {
						resourceType = ResourceType.HEX_BINARY;
					} else {
						// Any type name that is not one of the four known prefixes makes the
						// parameter invalid.
						if (! arg.regionMatches(true, 0, "XML", 0, 3))
							return false;
						resourceType = ResourceType.XML;
					}
				}
			}
			break;
		// Zero arguments or more than four are rejected.
		default:
			return false;
		}

		String arg = args[0];
		if (! "-".equals(arg)) {
			// A null from Name.fromString means the text is not a usable name; "-" keeps
			// attributeName null, so the text content is targeted.
			attributeName = Name.fromString(arg);
			if (attributeName == null)
				return false;
		}

		return true;
	}

	protected URL parseObjectURL(String spec)
	{
		return URLUtil.urlOrFile(spec);
	}

	@Override
	public CommandResult doExecute(DocumentView docView, String parameter,
			int x, int y)
	{
		// Extensions are read from the raw parameter using the type resolved during prepare, since
		// only the bracket after that type's name is used.
		String[] fileExtensions = parseFileExtensions(parameter, resourceType);

		CommandResult result = setObject(objectURL, element, attributeName,
			resourceType, fileExtensions, options, docView);

		element = null;
		return result;
	}

	// Extracts the extensions listed as "resource_type[ext1,ext2,...]"
	// in the command parameter.
	protected static String[] parseFileExtensions(String parameter,
			ResourceType resourceType)
	{
		// For bracket contents ".png, JPG" the result is {"png","jpg"}: text is lowercased, each
		// item trimmed, one leading dot removed, empty items dropped, and a list with no items
		// gives null rather than an empty array.
		if (parameter == null || parameter.indexOf('[') < 0)
			return null;

		String lowerParam = parameter.toLowerCase();
		String prefix = resourceType.toString().toLowerCase() + "[";

		int pos = lowerParam.indexOf(prefix);
		if (pos < 0)
			return null;

		int start = pos + prefix.length();
		int end = lowerParam.indexOf(']', start);
		// This covers both a missing ']' (indexOf returns -1) and empty brackets "[]".
		if (end <= start)
			return null;

		ArrayList<String> list = new ArrayList<>();

		String[] items = StringUtil.split(lowerParam.substring(start, end), ',');
		for (String item : items) {
			String extension = item.trim();
			if (extension.startsWith("."))
				extension = extension.substring(1);

			if (extension.length() > 0)
				list.add(extension);
		}

		return (list.size() == 0) ?
			null : list.toArray(StringUtil.EMPTY_LIST);
	}

	public static ResourceType canSetObject(Element elem,
			Name attributeName, ResourceType resourceType)
	{

		// An element without a base URL is rejected before the type is even considered.
		if (elem.getBaseURL() == null)
			return ResourceType.UNSPECIFIED;

		if (resourceType == ResourceType.UNSPECIFIED)
			resourceType = ResourceType.get(elem, attributeName);

		switch (resourceType) {
		case ANY_URI:
		case HEX_BINARY:
		case BASE64_BINARY:
			return elem.isEditable() ?
				resourceType : ResourceType.UNSPECIFIED;

		// XML content replaces the element itself, so no attribute may be named, and it is the
		// parent, not the element, that must be editable.
		case XML:
			if (attributeName != null)
				return ResourceType.UNSPECIFIED;

			elem = elem.getParentElement();

			return (elem != null && elem.isEditable()) ?
				resourceType : ResourceType.UNSPECIFIED;
		}

		return ResourceType.UNSPECIFIED;
	}

	public static CommandResult setObject(URL objectURL,
			Element elem, Name attributeName, ResourceType resourceType,
			String[] fileExtensions, int options, DocumentView view)
	{
		CommandResult result = doSetObject(objectURL, elem,
			attributeName, resourceType, fileExtensions, options, view);

		// The undo label and rebuild happen only on success; the view is rebuilt for text edits,
		// not for attribute edits or XML pastes.
		if (CommandResult.isDone(result)) {
			view.describeUndo(Msg.msg("SO.setObject"));

			if (attributeName == null &&
				resourceType != ResourceType.XML)
				view.rebuildView(elem);
		}

		return result;
	}


	protected static CommandResult doSetObject(URL objectURL,
			Element elem, Name attributeName, ResourceType resourceType,
			String[] fileExtensions, int options, DocumentView view)
	{
		Component parent = view.getDialogParent();

		// Without a dialog parent the command stops before any change is made.
		if (parent == null)
			return CommandResult.STOPPED;

		switch (resourceType) {
		case ANY_URI:
			{
				ResourceDialog.Info info = new ResourceDialog.Info();
				URL baseURL = elem.getBaseURL();

				// Given a URL and no confirm option, no dialog is shown: a data URL or the embed
				// option embeds it, otherwise the reference is the URL's path relative to the base
				// URL.
				if (objectURL != null && (options & OPTION_CONFIRM) == 0) {
					info.srcURL = objectURL;

					if (URLUtil.isDataURL(objectURL) ||
						(options & OPTION_EMBED) != 0) {
						info.embed = true;
					} else {
						info.referenceAs = URLUtil.getRawRelativePath(objectURL, baseURL);
					}
				} else {

					boolean editAttribute = (attributeName != null);

					// With no URL, the dialog is prefilled from the current attribute value or
					// element text.
					if (objectURL == null) {

						if (editAttribute)
							info.referenceAs = elem.getAttribute(attributeName);
						else {
							info.referenceAs = elem.getText();
						}

						if (info.referenceAs != null) {
							info.referenceAs = info.referenceAs.trim();

							// Blank text or the literal "???" counts as having no current value.
							if (info.referenceAs.length() == 0 ||
								"???".equals(info.referenceAs))
								info.referenceAs = null;
						}

						// A malformed value leaves objectURL null, so the dialog opens without a
						// source.
						if (info.referenceAs != null) {
							try {
								objectURL = URLUtil.createURL(
									baseURL, info.referenceAs);
							} catch (MalformedURLException ignored) {
							}
						}
					}

					info.srcURL = objectURL;

					// A data URL source is always offered as embedded rather than as a reference.
					if (objectURL != null && URLUtil.isDataURL(objectURL)) {
						info.referenceAs = null;
						info.embed = true;
					}

					ResourceDialog dlg = new ResourceDialog(parent);
					dlg.setFileExtensions(fileExtensions);
					info = dlg.getInfo(
						info,
						baseURL,
						editAttribute,
						editAttribute ? 
							attributeName.format(true, elem) : 
							elem.getName().format(false, elem),
						view.getCommandEnv().getUserPreferences());
					// A null Info from the dialog means the user cancelled.
					if (info == null)
						return CommandResult.CANCELED;
				}

				return setObjectReference(info, elem, attributeName, view) ?
					CommandResult.DONE : CommandResult.FAILED;
			}

		case HEX_BINARY:
		case BASE64_BINARY:
			// A file chooser is shown when no URL was given or confirm was requested, with any
			// given URL preselected.
			if (objectURL == null || (options & OPTION_CONFIRM) != 0) {
				objectURL = chooseObject(objectURL, elem, fileExtensions, view);
			}

			if (objectURL == null)
				return CommandResult.CANCELED;

			return setBinaryObject(objectURL, elem, attributeName,
				resourceType, (options & OPTION_GZIP) != 0, view) ?
				CommandResult.DONE : CommandResult.FAILED;

		case XML:
			if (objectURL == null || (options & OPTION_CONFIRM) != 0) {
				objectURL = chooseObject(objectURL, elem, fileExtensions, view);
			}

			if (objectURL == null)
				return CommandResult.CANCELED;

			return setXMLObject(objectURL, elem, view) ?
				CommandResult.DONE : CommandResult.FAILED;
		}

		return CommandResult.FAILED;
	}

	protected static URL chooseObject(URL objectURL,
			Element elem, String[] fileExtensions, DocumentView view)
	{
		// The document's source URL keys the remembered last selection, so each document keeps its
		// own.
		URL docURL = (elem.getDocument() == null) ?
			null : elem.getDocument().getSourceURL();

		ChooseFileOptions options = new ChooseFileOptions();

		if (objectURL == null) {

			if (docURL != null) {
				// With no URL given, the last selection recorded for this document is proposed,
				// defaulting to the document URL itself.
				objectURL = view.
					getCommandEnv().getUserPreferences().getURLEntry(
						"lastSelectedURLForDocument", docURL, docURL);
			}
		} else {
			options.selectOpenTemplate = true;
		}

		if (fileExtensions != null)
			options.setActiveFilter(fileExtensions);

		URL result = ChooseURL.chooseOpenFileURL(
			view.getDialogParent(), objectURL, options);

		if (result == null)
			return null;

		// The choice is remembered only when the document has a source URL to key it by.
		if (docURL != null) {
			view.getCommandEnv().getUserPreferences().putURLEntry(
				"lastSelectedURLForDocument", docURL, result, 10);
		}

		return result;
	}

	/**
	 * The Info fields are checked in a fixed order, referenceAs, then copyTo, then embed; the
	 * first that applies decides, and if none applies the result is false.
	 */
	public static boolean setObjectReference(ResourceDialog.Info info,
			Element elem, Name attributeName, DocumentView view)
	{
		if (info.referenceAs != null) {
			return setObjectValue(info.referenceAs, elem, attributeName, view);
		}

		if (info.copyTo != null) {
			boolean embeddedObject = false;

			// A data URL source is decoded into the destination by unembed, while any other source
			// is copied by a file transfer; a URL that fails checkURL is nulled, which skips the
			// copy but still sets the value to copyTo.
			if (info.srcURL != null && URLUtil.isDataURL(info.srcURL)) {
				embeddedObject = true;
			} else {
				if (! ResourceDialog.checkURL(info.srcURL, false))
					info.srcURL = null;
			}

			if (! ResourceDialog.checkURL(info.dstURL, false))
				info.dstURL = null;

			if (info.srcURL != null && info.dstURL != null) {
				// An existing destination needs confirmation, and refusing aborts without changing
				// the element.
				if (URLUtil.exists(info.dstURL)) {
					if (! Alert.confirm(view.getDialogParent(),
						Msg.msg("SO.overwriteFile", URLUtil.toLabel(info.dstURL))))
						return false;
				}

				if (embeddedObject) {
					if (! unembed(info.srcURL, info.dstURL, view))
						return false;
				} else {
					if (! copy(info.srcURL, info.dstURL, view))
						return false;
				}
			}

			return setObjectValue(info.copyTo, elem, attributeName, view);
		}

		if (info.embed) {
			URL srcURL = null;
			String reason = null;

			if (info.srcURL != null) {
				// A non-data URL is converted, and the failure reason is kept for the error; a
				// null source returns false without an alert.
				if (URLUtil.isDataURL(info.srcURL)) {
					srcURL = info.srcURL;
				} else {
					try {
						srcURL = DataURLUtil.toDataURL(info.srcURL);
					} catch (Exception x) {
						reason = ThrowableUtil.reason(x);
					}
				}
			}

			if (srcURL == null) {
				if (reason != null) {
					Alert.showError(view.getDialogParent(),
						Msg.msg("SO.cannotConvertToDataURL",
							URLUtil.toLabel(info.srcURL), reason));
				}

				return false;
			}

			String s = srcURL.toExternalForm();
			int cc = s.length();

			// Values of 1024*1024 = 1,048,576 characters or more need confirmation, which shows
			// the first 40 characters and the formatted size.
			if (cc >= 1024*1024 &&
				! Alert.confirm(view.getDialogParent(),
					Msg.msg("SO.embedLargeData",
						StringUtil.shortenText(s, 40),
						FileUtil.formatFileSize(cc, Locale.US)))) {
				return false;
			}

			return setObjectValue(s, elem, attributeName, view);
		}

		return false;
	}

	protected static boolean unembed(URL srcURL, URL dstURL, DocumentView view) {
		// The data URL's stream is written to the destination, with failures reported in an alert
		// and turned into false.
		String s = srcURL.toExternalForm();

		try {
			copyData(srcURL, s, dstURL);
		} catch (IOException x) {
			Alert.showError(view.getDialogParent(),
				Msg.msg("SO.cannotUnembed",
					StringUtil.shortenText(s, 40), URLUtil.toLabel(dstURL),
					ThrowableUtil.reason(x)));

			return false;
		}

		return true;
	}

	protected static void copyData(URL srcURL, String dataURL, URL dstURL) throws IOException
	{
		// Drives.get returns the drive and fills the path through the one-element array; the drive
		// is released in finally, even when copying fails.
		String[] pathHolder = new String[1];
		Drive drive = Drives.get(dstURL, pathHolder);
		String path = pathHolder[0];

		try {
			copyData(srcURL, dataURL, drive, path);
		} finally {
			Drives.release(drive);
		}
	}

	protected static void copyData(URL srcURL, String dataURL,
			Drive drive, String path) throws IOException
	{
		// The content type declared in the data URL is passed along when the output stream is
		// opened on the drive.
		String contentType = DataURLUtil.getContentType(dataURL);

		InputStream in = srcURL.openStream();

		try {
			// The nested try blocks close the output stream before the input stream, and each is
			// closed even when the copy throws.
			OutputStream out = drive.openOutputStream(path, contentType);

			try {
				FileUtil.copyFile(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	protected static boolean copy(URL srcURL, URL dstURL, DocumentView view) {
		FileTransfer t = new FileTransfer(srcURL, dstURL, null,
			0, FileTransfer.Label.UPLOAD);
		Component parent = view.getDialogParent();

		// A non-null return is an error message, which is shown to the user and turned into false.
		String errorMsg = t.execute(parent, 1000, FileTransfer.LOG_NAME);

		if (errorMsg != null) {
			Alert.showError(parent, errorMsg);
			return false;
		}

		return true;
	}

	protected static boolean setObjectValue(String value, Element elem,
			Name attributeName, DocumentView view)
	{
		ElementEditor editor = view.getElementEditor();

		// The editor is pointed at the element first; each edit is checked with canPutAttribute or
		// canSetText, and a disallowed edit reports an error instead of being applied.
		editor.setEditedElement(elem);

		if (attributeName != null) {
			if (editor.canPutAttribute(attributeName, value)) {
				editor.putAttribute(attributeName, value);
				return true;
			}
		} else {
			if (editor.canSetText(value)) {
				editor.setText(value);
				return true;
			}
		}

		view.showError(Msg.msg("SO.operationNotAllowed"));
		return false;
	}

	public static boolean setBinaryObject(URL objectURL,
			Element elem, Name attributeName, ResourceType resourceType,
			boolean gzip, DocumentView view)
	{

		String msg;

		if (gzip)
			msg = Msg.msg("SO.encodingGzippedFile", URLUtil.toShortLabel(objectURL, 40));
		else
			msg = Msg.msg("SO.encodingFile", URLUtil.toShortLabel(objectURL, 40));

		// The status message is shown while reading and encoding and is cleared afterwards,
		// whether or not encoding succeeded.
		view.showStatus(msg);

		String encoded = encodeBinaryObject(objectURL, resourceType, gzip, view);
		view.showStatus("");

		if (encoded == null)
			return false;

		return setObjectValue(encoded, elem, attributeName, view);
	}

	protected static String encodeBinaryObject(URL objectURL,
			ResourceType resourceType, boolean gzip, DocumentView view)
	{
		byte[] b;

		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();

			OutputStream out = bo;
			if (gzip) {
				// With gzip, the compressed bytes are what end up in the byte array that gets
				// encoded.
				out = new GZIPOutputStream(out);
			}

			FileUtil.copyBytes(URLUtil.openStreamNoCache(objectURL), out);

			b = bo.toByteArray(); 
		} catch (IOException x) {
			view.showError(Msg.msg("SO.cannotLoadFile",
				URLUtil.toLabel(objectURL), ThrowableUtil.reason(x)));
			return null;
		}

		// Base64 is used only for base64Binary; every other type reaching here, which is
		// hexBinary, gets Base16.
		if (resourceType == ResourceType.BASE64_BINARY)
			return Base64.encode(b);
		else
			return Base16.encode(b);
	}

	public static boolean setXMLObject(URL objectURL, Element elem,
			DocumentView view)
	{
		Element copyElem = null;


		view.showStatus(Msg.msg("SO.loadingFile", URLUtil.toShortLabel(objectURL, 40)));

		Document doc = LoadDoc.load(null, objectURL,
			1, view.getCommandEnv());

		if (doc != null) {
			copyElem = doc.getRootElement();
			// The root is detached from the loaded document so that it can be inserted into this
			// one.
			doc.removeChild(copyElem);
		}

		view.showStatus("");

		if (copyElem == null)
			return false;

		ElementEditor editor = view.getElementEditor();


		// The edit happens in the parent, so the editor targets the parent, with elem passed as
		// both bounds of the paste target.
		editor.setEditedElement(elem.getParentElement());

		Node[] source = new Node[1];
		source[0] = copyElem;

		if (editor.canPaste(elem, elem, source)) {
			editor.paste(elem, elem, source);
			// After the paste, the inserted root element becomes the selection.
			view.selectNode(copyElem);
			return true;
		}

		view.showError(Msg.msg("SO.operationNotAllowed"));
		return false;
	}
}
