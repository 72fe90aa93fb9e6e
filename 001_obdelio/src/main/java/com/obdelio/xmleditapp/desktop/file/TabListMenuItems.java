/*
 * Maintains the tail of a menu that lists the open documents. initMenu records how many fixed
 * items the superclass placed in the menu. Each time the menu opens, menuSelected deletes
 * everything after them and adds one item per open document, up to 25, marking the active one with
 * an icon. Clicking an item makes its document active. activeEditorChanged enables or disables the
 * menu by document count only when the menu has no fixed items.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.guiutil.IconResource;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.desktop.AppMenuItems;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public final class TabListMenuItems extends AppMenuItems
	implements MenuListener
{
	private IconResource activeIcon;
	/**
	 * Number of items put in by super.initMenu; every item at this index or beyond is rebuilt each
	 * time the menu opens.
	 */
	private int firstWindowItem;

	// -------------------------------------------------------------------------
	// TabListMenuItems
	// -------------------------------------------------------------------------

	public TabListMenuItems()
	{
		activeIcon = new IconResource(TabListMenuItems.class, "item.png");
	}

	// -------------------------------------------------------------------------
	// AppMenuItems
	// -------------------------------------------------------------------------

	@Override public void initMenu(final JMenu menu, CommandEnv env)
	{
		super.initMenu(menu, env);
		firstWindowItem = menu.getItemCount();
		menu.addMenuListener(this);
	}
	
	// -------------------------------------------------------------------------
	// MenuListener
	// -------------------------------------------------------------------------

	@Override public void menuSelected(MenuEvent evt)
	{
		JMenu menu = (JMenu)evt.getSource();
		int n = menu.getItemCount();

		// Removing from the end keeps lower indices valid; the separator added on the previous
		// opening lies in this range as well.
		for (int i = n - 1; i >= firstWindowItem; --i) {
			menu.remove(i);
		}

		final OpenedDocument[] openedDocumentArray =
			app.getOpenedDocuments();

		if (openedDocumentArray.length == 0) {
			return;
		}

		OpenedDocument active = app.getActiveOpenedDocument();

		// A separator is needed only when fixed items come before the document list.
		if (firstWindowItem > 0) {
			menu.addSeparator();
		}

		// At most 25 documents are listed; with 30 open, the last 5 in the array get no item.
		n = Math.min(25, openedDocumentArray.length);
		for (int i = 0; i < n; ++i) {
			final OpenedDocument openedDocument = openedDocumentArray[i];

			StringBuilder buf =  new StringBuilder();
			// Only the first nine items get a digit, which also serves as their mnemonic; with 12
			// documents, items 10 to 12 start with a non-breaking space instead.
			if (i < 9) {
				buf.append(Integer.toString(1 + i));
				buf.append(' ');
			} else { 
				// Indent the menu item text a bit.
				buf.append("\u00a0 ");
			}
			buf.append(openedDocument.getShortLabel());

			JMenuItem item = menu.add(buf.toString());

			if (active == openedDocumentArray[i]) {
				item.setIcon(activeIcon);
				// The disabled icon is set as well so the marker still shows if the item is
				// disabled.
				item.setDisabledIcon(activeIcon);
			} else {
				setNonIconic(item);
			}

			if (i < 9) {
				// buf.charAt(0) is the digit appended above, hence the displayed mnemonic index 0.
				item.setMnemonic(buf.charAt(0));
				item.setDisplayedMnemonicIndex(0);
			}

			item.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent evt) {
					// Each listener captures its own openedDocument, so an item activates the
					// document it was built for.
					app.setActiveOpenedDocument(openedDocument);
				}
			});
		}
	}

	@Override public void menuDeselected(MenuEvent evt)
	{
		// Do nothing.
	}

	@Override public void menuCanceled(MenuEvent evt)
	{
		// Do nothing.
	}

	@Override public void activeEditorChanged()
	{
		// With no fixed items the menu holds only document entries, so it is disabled while no
		// document is open.
		if (firstWindowItem == 0) {
			menu.setEnabled(app.getOpenedDocumentCount() > 0);
		}
	}	
}
