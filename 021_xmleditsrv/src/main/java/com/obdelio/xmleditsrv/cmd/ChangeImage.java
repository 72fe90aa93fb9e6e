/*
 * Replaces the object an element references, where the element is either the current selection or
 * a node found by UID in a web view. prepare splits a five-argument parameter and resolves the
 * target element. It then hands the last four arguments to the inherited parseParameter and
 * succeeds only if canSetObject returns a resource type. doExecute dispatches on that type inside
 * one mark transaction. prepare must run before doExecute, which reads and then clears the fields
 * prepare set.
 */
package com.obdelio.xmleditsrv.cmd;

import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.cssext.ResourceType;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.object.SetObject;
import com.obdelio.xmleditsrv.webview.WebDocumentView;

import java.net.MalformedURLException;
import java.net.URL;

public final class ChangeImage extends SetObject {
	@Override
	public boolean prepare(
		DocumentView view, String param, int x, int y)
	{
		// Every inherited field is reset first, so a failed prepare never leaves values from an
		// earlier call for doExecute to use.
		element = null;
		attributeName = null;
		resourceType = ResourceType.UNSPECIFIED;
		options = 0;
		objectURL = null;

		imageValue = null;

		imageContainer = view.getSelectedElement(false);
		if (imageContainer == null) {
			return false;
		}

		if (param == null) {
			return false;
		}

		// args[0] picks the element ("-" for the selection, otherwise a node UID) and args[4] is
		// the new value for the URI case; args[1..4] go to parseParameter.
		String[] args = StringUtil.splitArguments(param);
		if (args.length != 5) {
			return false;
		}

		imageValue = args[4];

		if ("-".equals(args[0])) {
			element = imageContainer;
		} else if (view instanceof WebDocumentView) {
			// A failed lookup or any exception leaves element null, so prepare returns false just
			// below.
			try {
				Node node =
					((WebDocumentView) view).getNodeByUID(args[0]);
				if (node != null && node.getType() == Node.Type.ELEMENT) {
					element = (Element) node;
				}
			} catch (Exception ignored) { }
		}

		if (element == null) {
			imageContainer = null;
			return false;
		}

		// element is assigned before this point, and parseObjectURL reads element's base URL, so
		// it relies on element being non-null.
		if (parseParameter(StringList.removeAt(args, 0)) &&
		    objectURL != null) {
			resourceType = canSetObject(element, attributeName, resourceType);

			if (resourceType == ResourceType.UNSPECIFIED) {
				imageContainer = null;
				element = null;
				return false;
			}

			return true;
		}

		imageContainer = null;
		element = null;
		return false;
	}

	/**
	 * Resolves url against the element's base URL; a malformed result yields null instead of an
	 * exception.
	 */
	protected URL parseObjectURL(String url) {
		URL objURL = null;

		try {
			objURL = URLUtil.createURL(element.getBaseURL(), url);
		} catch (MalformedURLException ignored) { }

		return objURL;
	}

	@Override
	public CommandResult doExecute(
		DocumentView view, String param, int x, int y)
	{
		MarkManager markManager = view.getMarkManager();
		markManager.beginMark();

		boolean done = false;

		switch (resourceType) {
		case ANY_URI:
			done = setObjectValue(imageValue, element, attributeName, view);
			break;
		case HEX_BINARY:
		case BASE64_BINARY:
			// Bit value 2 of options becomes the boolean flag of setBinaryObject.
			done = setBinaryObject(
				objectURL, element, attributeName, resourceType,
				((options & 2) != 0), view);
			break;
		case XML:
			done = setXMLObject(objectURL, element, view);
			break;
		default:
			break;
		}

		if (done) {
			view.describeUndo(Msg.msg("CI.changeImage"));
		}

		// The mark updates run whether or not the change succeeded, so the selection always
		// returns to the container.
		markManager.remove("MARK");
		markManager.remove("SELECTED2");
		markManager.set("SELECTED", imageContainer);
		markManager.endMark();

		// The view is rebuilt from the container only after a successful change of element content
		// that is not XML.
		if (done && attributeName == null &&
		    resourceType != ResourceType.XML) {
			view.rebuildView(imageContainer);
		}

		imageContainer = null;
		element = null;
		return (done ? CommandResult.DONE : CommandResult.FAILED);
	}

	private Element imageContainer;
	private String imageValue;
}
