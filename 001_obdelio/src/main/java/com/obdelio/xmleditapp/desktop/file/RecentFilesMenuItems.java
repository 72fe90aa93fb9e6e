/*
 * Appends recently opened documents to a menu and rebuilds that part each time the menu opens.
 * initMenu records how many fixed items the menu already has. menuSelected deletes every item
 * after them and adds up to nine numbered entries from AppFileChooser's list, each with its own
 * MenuItemHandler. Choosing an entry opens the URL through the app's OpenDocumentService after a
 * short timer. Shift-click opens it read-only, and ctrl- or right-click first shows a URL chooser.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.AppFileChooser;
import com.obdelio.xmleditapp.desktop.AppMenuItems;
import com.obdelio.xmleditapp.desktop.OpenDocumentService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

final public class RecentFilesMenuItems
    extends AppMenuItems
    implements MenuListener
{
    ////////////////////////////////////////////////////////////////////////
    // RecentFilesMenuItems
    ////////////////////////////////////////////////////////////////////////

    private String tooltip;
    /**
     * Index of the first recent-file item, equal to the number of fixed items before it; every
     * item from this index on belongs to this class.
     */
    private int firstRecentFileItem;

    public void initMenu(JMenu menu, CommandEnv env)
    {
	super.initMenu(menu, env);

	tooltip = DialogUtil.multiLineTooltip(Msg.msg("modifiersTooltip"));
	
	firstRecentFileItem = menu.getItemCount();
	menu.addMenuListener(this);
    }

    public void activeEditorChanged()
    {
	// Only a menu with no fixed items is enabled or disabled here, depending on whether any recent
	// URL exists; a menu with other items stays usable.
	if (firstRecentFileItem == 0)
	    menu.setEnabled(AppFileChooser.getLastOpenedURLs(app).length > 0);
    }

    ////////////////////////////////////////////////////////////////////////
    // MenuListener
    ////////////////////////////////////////////////////////////////////////

    public void menuSelected(MenuEvent ev)
    {
	// Rebuilt on each open, so the list includes documents opened since the last time. Items are
	// removed from the end down, so the indices still to be removed stay valid.
	JMenu sourceMenu = (JMenu) ev.getSource();

	// Remove old menu items.
	for (int i = sourceMenu.getItemCount() - 1;
	     i >= firstRecentFileItem; --i)
	    sourceMenu.remove(i);

	OpenDocumentService openDocService = app.getOpenDocumentService();
	if (openDocService == null)
	    return;
	
	URL[] lastOpenedURLs = AppFileChooser.getLastOpenedURLs(app);
	if (lastOpenedURLs.length == 0)
	    return;

	// The separator splits fixed items from recent ones. It sits at firstRecentFileItem, so the
	// next rebuild removes it along with them.
	if (firstRecentFileItem > 0)
	    sourceMenu.addSeparator();

	// At most 9 items, with mnemonics 1 to 9.
	int n = Math.min(9, lastOpenedURLs.length);

	for (int i = 0; i < n; ++i) {
	    URL url = lastOpenedURLs[i];

	    // Labels look like "3 " followed by the URL shortened by URLUtil with 40 as its limit; the
	    // digit at index 0 becomes the mnemonic.
	    StringBuilder buf = new StringBuilder();
	    String key = Integer.toString(1 + i);
	    buf.append(key);
	    buf.append(' ');
	    buf.append(URLUtil.toShortLabel(url, 40));

	    JMenuItem mi = sourceMenu.add(buf.toString());
	    mi.setToolTipText(tooltip);
	    setNonIconic(mi);

	    if (i < 9) {
		mi.setMnemonic(key.charAt(0));
		mi.setDisplayedMnemonicIndex(0);
	    }

	    mi.addActionListener(new MenuItemHandler(openDocService, url));
	}
    }

    public void menuDeselected(MenuEvent ev)
    {
    }

    public void menuCanceled(MenuEvent ev)
    {
    }

    private final class MenuItemHandler
	implements ActionListener
    {
	public final OpenDocumentService openDocService;
	public final URL url;

	public MenuItemHandler(OpenDocumentService openDocService, URL url)
	{
	    this.openDocService = openDocService;
	    this.url = url;
	}

        public void actionPerformed(ActionEvent ev)
        {
	    // Ctrl-click or right-click lets the user pick another URL, starting from this one.
	    // Shift-click opens the document read-only, and a plain click opens it normally. When ctrl
	    // and shift are pressed together, ctrl wins.
	    boolean confirm = false;
	    boolean readOnly = false;

	    if (AppAction.wasCtrlClick(ev) || AppAction.wasRightClick(ev))
		confirm = true;
	    else if (AppAction.wasShiftClick(ev))
		readOnly = true;

	    // The document is opened after a 250ms delay.
	    openDocument(confirm, readOnly);
	}

	private void openDocument(final boolean confirm,
				  final boolean readOnly) {
	    // A one-shot Swing timer, firing on the event dispatch thread after 250 ms.
	    Timer timer = new Timer(250, new ActionListener() {
		    public void actionPerformed(ActionEvent ev) {
			doOpenDocument(confirm, readOnly);
		    }
		});
	    timer.setRepeats(false);
	    timer.start();
	}

	private void doOpenDocument(boolean confirm, boolean readOnly) {
	    if (confirm) {
		// A null result means the chooser was cancelled, and nothing opens. A chosen URL always
		// opens writable, since the readOnly flag is not used on this path.
		URL url2 = ChooseURL.chooseOpenFileURL
		    (app.getFrameHost(), url, null);
		if (url2 == null)
		    return;

		openDocService.openDocument(url2, false, null);
	    } else
		openDocService.openDocument(url, readOnly, null);
        }
    }
}
