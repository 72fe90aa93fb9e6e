package com.obdelio.xmleditapp.cmd.spell;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.Tool;
import com.obdelio.guiutil.ToolPosition;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

/**
 * A dialog wrapping a SpellCheckPane.
 */
public class SpellCheckDialog
    extends DialogBase
    implements ToolPosition
{
    /**
     * Serves as the dialog's form, and is also handed out by getSpellCheckPane.
     */
    private SpellCheckPane spellCheckPane;

   /**
    * Creates a dialog.
    *
    * <p>
    * This calls {@link #SpellCheckDialog(Component, String, boolean,
    * SpellCheckPane)}.
    */
    public SpellCheckDialog(Component parent, String title)
    {
        // Each dialog built this way gets its own new pane.
        this(parent, title, false, new SpellCheckPane(true));
    }

   /**
    * Creates a dialog.
    *
    * <p>
    * This calls {@link #SpellCheckDialog(Component, String, boolean,
    * SpellCheckPane)}.
    */
    public SpellCheckDialog(Component parent, String title,
          boolean withFlag)
    {
        this(parent, title, withFlag, new SpellCheckPane(true));
    }

   /**
    * Creates a dialog.
    *
    * @param parent see DialogBase
    * @param title see DialogBase
    * @param withFlag true to add an extra dialog flag
    * @param spellCheckPane see {@link #getSpellCheckPane}
    */
    public SpellCheckDialog(Component parent, String title,
          boolean withFlag, SpellCheckPane spellCheckPane)
    {
        super(parent, title, true);

        this.spellCheckPane = spellCheckPane;
        // A border already on the pane is kept. A 3-pixel empty border is added only when it has
        // none.
        if (spellCheckPane.getBorder() == null) {
            spellCheckPane.setBorder(DialogUtil.pxEmptyBorder(3, 3, 3, 3));
        }

        // flags is 42, or 42 | 0x40 = 106 when withFlag is true.
        int flags = 42;
        if (withFlag) {
            flags |= 0x40;
        }

        // spellCheckPane is assigned before this call so createForm has a pane to return.
        initialize(parent, flags);
    }

    protected Component createForm()
    {
        return spellCheckPane;
    }

   /**
    * Returns the SpellCheckPane used when creating this dialog.
    */
    public SpellCheckPane getSpellCheckPane()
    {
        return spellCheckPane;
    }

   /**
    * Calls {@link SpellCheckPane#setDocumentView(DocumentView)} on
    * the SpellCheckPane used when creating this dialog.
    */
    public void setDocumentView(DocumentView view)
    {
        spellCheckPane.setDocumentView(view);
    }

   /**
    * Calls {@link SpellCheckPane#getDocumentView()} on
    * the SpellCheckPane used when creating this dialog.
    */
    public DocumentView getDocumentView()
    {
        return spellCheckPane.getDocumentView();
    }

    public void open(int anchor)
    {
        // The dialog is sized before it is placed relative to dialogAnchor.
        pack();

        Tool.setRelativeLocation(this, dialogAnchor, anchor);
        // Focus is requested before the dialog becomes visible.
        spellCheckPane.getReplacementField().requestFocus();
        setVisible(true);
    }

    public void close()
    {
        // The pane's check is cancelled before the dialog is hidden and disposed.
        spellCheckPane.cancel();
        setVisible(false);
        dispose();
    }
}
