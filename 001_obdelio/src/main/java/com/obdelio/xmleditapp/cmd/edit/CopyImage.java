/*
 * Copies the image displayed for the selected element to the system clipboard. prepare finds this
 * view's ElementView for the element, gathers its gadgets and searches them for an image part. It
 * stores the first image found in a field. doExecute writes that image to the clipboard and then
 * clears the field.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.ClipboardHelper;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.cssext.ImageViewportVP;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;

import java.awt.Image;

public final class CopyImage extends CommandBase
{
	public CopyImage()
	{
		super(false, true);
	}

	public boolean prepare(DocumentView docView, String args, 
			int x, int y)
	{
		image = null;

		Element element = docView.getSelectedElement(false);
		if (element == null) return false;

		// Index of this view among the document's listeners, used to read the per-element data
		// that belongs to this view.
		int index = docView.getDocument().indexOfDocumentListener(docView, true);
		ElementView elementView = 
			(ElementView) element.getDocumentListenerData(index);

		if (elementView == null) return false;

		// The gadget list is reused between calls, so it is emptied before being filled.
		gadgetList.removeAll();
		elementView.getGadgets(gadgetList, index);

		for (int i = 0; i < gadgetList.size; ++i)
		{
			Gadget gadget = gadgetList.list[i];
			
			image = findImage(gadget, element);
			if (image != null) break;
		}

		return image != null;
	}

	public CommandResult doExecute(DocumentView docView, String args, 
			int x, int y)
	{
		// Without a dialog parent the command stops without touching the clipboard or clearing the
		// image.
		if (docView.getDialogParent() == null) 
		{
			return CommandResult.STOPPED;
		}

		boolean success = ClipboardHelper.setImage(
			docView.getXMLClipboard().clipboard, image);
		image = null;

		docView.notifyContextChangeListeners();
		return success ? CommandResult.DONE : CommandResult.FAILED;
	}

	// Private.
	// --------

	private GadgetListImpl gadgetList = new GadgetListImpl();
	private Image image;

	/**
	 * Inspects only view parts of the given element. An ImageViewportVP yields its image when its
	 * content has role VIEW, and other containers are searched depth-first. The first non-null
	 * image wins.
	 */
	private static Image findImage(Gadget gadget, Element element)
	{
		if (gadget instanceof StyledElementViewPart)
		{
			StyledElementViewPart part = (StyledElementViewPart) gadget;
			ElementView elementView = part.getElementView();

			if (elementView.getModel() == element)
			{
				if (part instanceof ImageViewportVP)
				{
					ImageContent imageContent = 
						((ImageViewportVP) part).getImageContent();
					
					if (imageContent != null &&
						imageContent.getRole() == ImageContent.Role.VIEW)
					{
						Image image = imageContent.getImageView();
						if (image != null) return image;
					}
				}
				else if (part instanceof GadgetContainer)
				{
					Gadget[] children = ((GadgetContainer) part).getChildren();

					for (Gadget child : children)
					{
						Image image = findImage(child, element);
						if (image != null) return image;
					}
				}
			}
		}

		return null;
	}
}
