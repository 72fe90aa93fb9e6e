package com.obdelio.xmledit.cssext.media;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.gadget.ComponentWrapper;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Edits the media info of a MediaPlayer.
 *
 * <p>Preconditions: the selection must trigger a MediaPlayer.
 *
 **/
public final class EditMediaInfo extends CommandBase
{
	private MediaPlayer mediaPlayer;
	private GadgetListImpl gadgetList = new GadgetListImpl();

	public EditMediaInfo()
	{
		super(false, true);
	}

	@Override
	public boolean prepare(DocumentView docView, String arg,
		int x, int y)
	{
		mediaPlayer = (MediaPlayer) findWrappedComponent(docView,
			MediaPlayer.class, gadgetList);
		return (mediaPlayer != null);
	}

	public static Component findWrappedComponent(DocumentView docView,
		Class<?> componentClass, GadgetListImpl gadgetList)
	{
		Element element = docView.getSelectedElement(true);
		if (element == null) {
			return null;
		}

		Component component = null;

		int dlisterner = docView.getDocument().indexOfDocumentListener(
			docView, true);

		// Walks from the selected element up through its ancestors and stops at the first one
		// without a view. The walk ends once a match is found, so a match on an ancestor never
		// replaces one found lower down. The nearest match is returned.
		for (; element != null && component == null; element = element.getParentElement()) {
			NodeView nodeView = (NodeView) element.getDocumentListenerData(dlisterner);
			if (nodeView == null) {
				break;
			}

			gadgetList.removeAll();
			nodeView.getGadgets(gadgetList, dlisterner);

			for (int i = gadgetList.size-1; i >= 0; --i) {
				Gadget gadget = gadgetList.list[i];
				if (gadget instanceof ComponentWrapper) {
					Component c = ((ComponentWrapper) gadget).getComponent();
					if (componentClass.isInstance(c)) {
						component = c;
						break;
					}
				}
			}
		}

		// Empties the shared list so no gadgets stay in it between calls.
		gadgetList.removeAll();
		return component;
	}

	@Override
	public CommandResult doExecute(DocumentView docView, String arg,
		int x, int y)
	{
		URL picker = null;

		String extraSourcesMessage;
		// A null or blank argument leaves picker null. So does an argument that cannot be resolved
		// into a URL against the element's base URL.
		if (arg != null && (extraSourcesMessage = arg.trim()).length() > 0) {
			try {
				picker = URLUtil.createURL(mediaPlayer.element.getBaseURL(),
					extraSourcesMessage);
			} catch (MalformedURLException ignored) {}
		}

		boolean edited = mediaPlayer.editMediaInfo(picker);
		// Drops the player found by prepare, so each execution needs a new prepare.
		mediaPlayer = null;

		return (edited ? CommandResult.DONE : CommandResult.FAILED);
	}
}
