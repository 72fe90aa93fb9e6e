/*
 * Each time the menu opens, rebuilds a numbered list of the active editor's style sheets after the
 * items the menu held when it was initialized. The list starts with a "0" entry for no style
 * sheet, followed by up to 20 entries, and the current choice is tagged with an icon. Choosing an
 * entry shows a wait cursor and applies the choice through a 250 ms one-shot Swing timer; choosing
 * the current style sheet again reloads it. On success, the view's selection is made visible and
 * the app is notified, later on the event-dispatch thread.
 */
package com.obdelio.xmleditapp.desktop.view;

import com.obdelio.guiutil.IconResource;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.AppMenuItems;
import com.obdelio.xmleditapp.desktop.Editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 A set of menu items which set the style-sheet for the active {@link Editor}.
*/
public final class SetStyleSheetMenuItems extends AppMenuItems
    implements MenuListener
{
    // Used for tagging the currently selected style-sheet.
    private IconResource selectedIcon = new IconResource(
        SetStyleSheetMenuItems.class, "selected.png");

    /**
     * Menu index of the first generated item. Items before it are kept, and items from it onward
     * are removed and rebuilt on each opening.
     */
    private int firstSetStyleItem;

    public SetStyleSheetMenuItems()
    {
    	// empty.
    }
    
    public void initMenu(JMenu menu, CommandEnv env)
    {
        super.initMenu(menu, env);

        // Read after super.initMenu() so that every item already in the menu at this point is
        // preserved.
        firstSetStyleItem = menu.getItemCount();
        menu.addMenuListener(this);
    }

    public void menuSelected(MenuEvent e)
    {
        // Remove old menu items.
    	JMenu menu = (JMenu) e.getSource();
        // Removing from the end keeps the lower indexes valid while items are deleted.
        for (int i = menu.getItemCount()-1; i >= firstSetStyleItem; --i) {
            menu.remove(i);
        }

    	Editor ed = app.getActiveEditor();
    	if (ed == null) {
    	    return;
    	}

        // The separator is added only when kept items come before the generated list.
        if (firstSetStyleItem > 0) {
            menu.addSeparator();
        }

    	StyleSheetInfo curStyle = ed.getStyleSheetInfo();

    	// This entry is offered even when the editor lists no style sheets, and its "0" prefix
    	// doubles as its mnemonic.
    	JMenuItem item = menu.add("0 " +Msg.msg("noStyleSheet"));
    	item.setMnemonic('0');
    	item.setDisplayedMnemonicIndex(0);
    	
    	if (curStyle == null) {
    	    item.setIcon(selectedIcon);
    	} else {
            setNonIconic(item);
    	}

    	item.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    		    setStyleSheet(null);
    		}
    	    });
    	
    	StyleSheetInfo[] styleSheets = getStyleSheetInfo(ed);
    	if (styleSheets != null) {
    	    // At most 20 entries are listed; for example, 25 style sheets give items numbered 1 to
    	    // 20.
    	    int n = Math.min(20, styleSheets.length);
    	    for (int i = 0; i < n; ++i) {
    		final StyleSheetInfo info = styleSheets[i];

    		StringBuilder builder = new StringBuilder();

    		String num = Integer.toString(1+i);
    		builder.append(num).append(' ').append(info.getTitle());
    		item = menu.add(builder.toString());

    		// The disabled icon is set as well, so the tag stays visible if the item is disabled.
    		if (info.equals(curStyle)) {
    		    item.setIcon(selectedIcon);
                    item.setDisabledIcon(selectedIcon);
    		} else {
                    setNonIconic(item);
    		}

    		// Only items 1 to 9 get a one-digit mnemonic, because item 10 would start with '1' and
    		// clash with item 1.
    		if (i < 9) {
    		    item.setMnemonic(num.charAt(0));
    		    item.setDisplayedMnemonicIndex(0);
    		}

    		item.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent e) {
    			    setStyleSheet(info);
    			}
    		    });
    	    }
    	}
    }

    public void menuDeselected(MenuEvent e)
    {
    	// empty.
    }

    public void menuCanceled(MenuEvent e)
    {
        // empty.
    }

    /**
     * The menu's enabled state is tied to the active editor only when every item in the menu is
     * generated, that is, when the menu held no items at init.
     */
    public void activeEditorChanged()
    {
        if (firstSetStyleItem == 0) {
            menu.setEnabled(app.getActiveEditor() != null);
        }
    }

    // List of style-sheets associated with ed.
    private static StyleSheetInfo[] getStyleSheetInfo(Editor ed)
    {
        // This list may be null, and the null is passed through to the caller unchanged.
        StyleSheetInfo[] styleSheets =
            ed.getOpenedDocument().getStyleSheetInfo();

        if (styleSheets != null &&
            styleSheets.length > 1 &&
            ed.getApp().getCommandEnv().getSystemProperty(
                "XXE.Feature.AdvancedTools") == null) {
            // Unless advanced tools are enabled, hide the alternate
            // "__visible_inclusions.css" style-sheet, except when it is
            // the current one.
            StyleSheetInfo cur = ed.getStyleSheetInfo();
            int index = -1;
            for (int i = 0, n = styleSheets.length; i < n; ++i) {
                StyleSheetInfo info = styleSheets[i];
                // Only the first match is removed. cur is compared by reference, so the current
                // style sheet is kept even if it matches.
                if (info.alternate &&
                    info.href != null &&
                    info.href.endsWith("__visible_inclusions.css") &&
                    info != cur) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                styleSheets = ArrayUtil.removeAt(styleSheets, index);
            }
        }

        return styleSheets;
    }
    
    // The style-sheet is set after a short delay, with a wait cursor
    // displayed in the meantime.
    private void setStyleSheet(StyleSheetInfo styleSheet)
    {
        // final variable for the inner class below.
        final StyleSheetInfo theStyleSheet = (styleSheet == null) ?
            NO_STYLE_SHEET : styleSheet;

        // The cursor stays busy through the delay and is reset in the timer callback's finally.
        app.waitCursor(true);

        Timer timer = new Timer(250, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        doSetStyleSheet(theStyleSheet);
                    } finally {
                        app.waitCursor(false);
                    }
                }
            });
        // One-shot timer: the style sheet is applied once, 250 ms after the choice.
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Marker carried through the timer for the "no style sheet" choice; doSetStyleSheet()
     * recognizes it by reference and turns it back into null.
     */
    private static final StyleSheetInfo NO_STYLE_SHEET = new StyleSheetInfo();

    private void doSetStyleSheet(StyleSheetInfo styleSheet)
    {
        // The active editor is read again when the timer fires, so it may not be the editor the
        // menu was built for.
        Editor ed = app.getActiveEditor();
    	if (ed == null) {
    	    return;
    	}

        if (styleSheet == NO_STYLE_SHEET) {
            styleSheet = null;
        }

    	// Choosing the style sheet the editor already holds, by reference, counts as a reload and
    	// gets status messages before and after.
    	boolean reload = (styleSheet != null &&
                          ed.getStyleSheetInfo() == styleSheet);
    	if (reload) {
            String title = styleSheet.getTitle();
            app.showStatus(Msg.msg("reloadingStyleSheet", title), false);
    	}

    	boolean doneIt = ed.setStyleSheet(styleSheet);
    	if (reload) {
    	    if (doneIt) {
                String title = styleSheet.getTitle();
                app.showStatus(Msg.msg("styleSheetReloaded", title), true);
    	    } else {
                // A failed reload clears the "reloading" message.
                app.showStatus("", true);
            }
    	}

        Object docView = doneIt ? ed.getDocumentView() : null;

        // Once the view has been set up, make its selection visible later,
        // in the event-dispatch thread.
    	if (doneIt) {
            final Object docView2 = docView;
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        DocumentView view = (DocumentView) docView2;
                        view.makeSelectionVisible();
                        
                        app.activeEditorChanged();
                    }
                });
    	}
    }
}
