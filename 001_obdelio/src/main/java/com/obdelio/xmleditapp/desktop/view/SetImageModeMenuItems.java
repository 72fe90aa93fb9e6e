/*
 * Adds three mutually exclusive radio items to a menu that show and set the image viewport mode of
 * the active XML editor's styled view. Each time the menu opens, menuSelected() syncs the
 * selection with the view's current mode, or disables all three items when there is no styled
 * view. While that sync runs, a flag makes actionPerformed() return early. A user's choice is
 * mapped from the item's action command to a mode, applied under a wait cursor, and then stored in
 * the view preferences.
 */
package com.obdelio.xmleditapp.desktop.view;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmledit.cssext.ImageViewportMode;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppMenuItems;
import com.obdelio.xmleditapp.desktop.Editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 A set of radio menu items which switch the image viewport mode
 between "thumbnail", "box" and "image".
*/
public final class SetImageModeMenuItems extends AppMenuItems
    implements MenuListener, ActionListener
{
    private JRadioButtonMenuItem thumbnailToggle;
    private JRadioButtonMenuItem boxToggle;
    private JRadioButtonMenuItem imageToggle;
    private ButtonGroup toggles;

    // Used while selecting a toggle in menuSelected().
    private boolean selectingToggle;

    public SetImageModeMenuItems()
    {
    	// empty.
    }

    /**
     * Items are built in the order thumbnail, box, image. The action command strings set here are
     * what actionPerformed() matches, so both places must change together. The image item starts
     * selected, and the ButtonGroup keeps only one item selected at a time.
     */
    public void initMenu(JMenu menu, CommandEnv env)
    {
        super.initMenu(menu, env);

	String label = Msg.msg("imageMode.thumbnail");

	thumbnailToggle = new JRadioButtonMenuItem(
	    DialogUtil.buttonLabel(label));
	DialogUtil.setMnemonic(thumbnailToggle, label);
	thumbnailToggle.setActionCommand("thumbnail");
	thumbnailToggle.addActionListener(this);

	label = Msg.msg("imageMode.box");

	boxToggle = new JRadioButtonMenuItem(
	    DialogUtil.buttonLabel(label));
	DialogUtil.setMnemonic(boxToggle, label);
	boxToggle.setActionCommand("box");
	boxToggle.addActionListener(this);

	label = Msg.msg("imageMode.image");

	imageToggle = new JRadioButtonMenuItem(
	    DialogUtil.buttonLabel(label));
	DialogUtil.setMnemonic(imageToggle, label);
	imageToggle.setSelected(true);
	imageToggle.setActionCommand("image");
	imageToggle.addActionListener(this);

	toggles = new ButtonGroup();
	toggles.add(thumbnailToggle);
	toggles.add(boxToggle);
	toggles.add(imageToggle);

	menu.add(thumbnailToggle);
	menu.add(boxToggle);
	menu.add(imageToggle);
	// As a menu listener, this object has menuSelected() called each time the menu opens, so the
	// items are refreshed on every opening.
	menu.addMenuListener(this);
    }

    public void menuSelected(MenuEvent e)
    {
        StyledDocumentView view = getActiveXMLStyledDocumentView(app);

	selectingToggle = true;

	try {
	    // With no styled view the items still show the image default, but all three are disabled.
	    if (view == null) {
		imageToggle.setSelected(true);

		thumbnailToggle.setEnabled(false);
		boxToggle.setEnabled(false);
		imageToggle.setEnabled(false);
	    } else {
		ImageViewportMode mode =
		    ImageViewportMode.getModeDefaulted(view);

		switch (mode) {
		case THUMBNAIL:
		    thumbnailToggle.setSelected(true);
		    break;
		case BOX:
		    boxToggle.setSelected(true);
		    break;
		// IMAGE and any other mode select the image item, which matches the IMAGE fallback in
		// actionPerformed().
		default:
		    imageToggle.setSelected(true);
		    break;
		}

		thumbnailToggle.setEnabled(true);
		boxToggle.setEnabled(true);
		imageToggle.setEnabled(true);
	    }
	} finally {
	    // Cleared in finally so that an exception during the sync cannot leave later user choices
	    // ignored.
	    selectingToggle = false;
	}
    }

    private static StyledDocumentView getActiveXMLStyledDocumentView(App app)
    {
        StyledDocumentView view = null;
        Editor ed = app.getActiveXMLEditor();
        // Only an editor that has style-sheet info counts. An XML editor without it yields null
        // here, just as when no editor is active.
        if (ed != null && ed.getStyleSheetInfo() != null) {
            view = ed.getDocumentView();
        }
        return view;
    }

    public void menuDeselected(MenuEvent e)
    {
    	// empty.
    }

    public void menuCanceled(MenuEvent e)
    {
    	// empty.
    }

    public void actionPerformed(ActionEvent e)
    {
        // Ignore actions that arrive while menuSelected() is syncing the items.
        if (selectingToggle) {
	    return;
	}
	
	Editor ed = app.getActiveXMLEditor();
	if (ed == null) {
	    return;
	}
	
	String cmd = e.getActionCommand();
	ImageViewportMode mode;
	if ("thumbnail".equals(cmd)) {
	    mode = ImageViewportMode.THUMBNAIL;
	} else if ("box".equals(cmd)) {
	    mode = ImageViewportMode.BOX;
	} else {
	    // Any command other than "thumbnail" or "box" falls back to IMAGE.
	    mode = ImageViewportMode.IMAGE;
	}

	// The wait cursor is turned off in finally, even if applyMode throws.
	app.waitCursor(true);

	try {
	    ImageViewportMode.applyMode(mode, ed.getDocumentView());
	} finally {
	    app.waitCursor(false);
	}

	// The preference is recorded only after applyMode returns normally; if it throws, the mode is
	// not stored.
	app.getViewPreferences().setDisplayImages(ed, mode);
    }
}
