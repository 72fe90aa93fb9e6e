package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Base class of the dialog boxes having a form and a row of buttons.
 * <p>Subclasses implement {@link #createForm}, call
 * {@link #initialize(Component, int)} (done by the constructor taking
 * flags) and generally override {@link #ok} and {@link #cancel}.
 * <p>The flags passed to initialize are a combination of
 * {@link #HELP_BUTTON}, {@link #OK_CANCEL_BUTTONS}, {@link #CLOSE_BUTTON}
 * and {@link #RESIZABLE}. Other bits are ignored.
 * <p>This dialog is the action listener of its buttons. The action command
 * of a button is the name of the public method without arguments which is
 * invoked when the button is clicked: "ok", "cancel", "help", "close", or
 * any method of a subclass.
 */
public abstract class DialogBase extends JDialog implements ActionListener
{
    /**
     * Adds a Help button, which displays the topic set by
     * {@link #setHelpId}.
     */
    public static final int HELP_BUTTON = 0x08;

    /**
     * Adds OK and Cancel buttons.
     */
    public static final int OK_CANCEL_BUTTONS = 0x10;

    /**
     * Adds a Close button (ignored with OK_CANCEL_BUTTONS).
     */
    public static final int CLOSE_BUTTON = 0x20;

    /**
     * The dialog can be resized by the user.
     */
    public static final int RESIZABLE = 0x40;

    /**
     * The component relative to which this dialog is placed.
     */
    protected Component dialogAnchor;

    /**
     * The buttons of the bottom row, in this order: OK and Cancel, or
     * Close; then Help.
     */
    protected JButton[] dialogButtons;

    protected String helpId;


    /**
     * Creates the dialog without its contents: the subclass must then call
     * {@link #initialize(Component, int)}.
     */
    public DialogBase(Component anchor, String title, boolean modal)
    {
        super(AWTUtil.getDialogOwner(anchor), title,
              modal? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
        dialogAnchor = anchor;

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        getRootPane().registerKeyboardAction(
            this, "cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Creates a modal dialog and its contents.
     *
     * @param flags see {@link #initialize(Component, int)}
     */
    public DialogBase(Component anchor, String title, int flags)
    {
        this(anchor, title, true);
        initialize(anchor, flags);
    }

    /**
     * Builds the contents of this dialog: the form returned by
     * {@link #createForm} above the buttons returned by
     * {@link #createButtonsPane}.
     *
     * @param flags buttons and options of this dialog, e.g.
     * <code>OK_CANCEL_BUTTONS|HELP_BUTTON</code>
     */
    protected void initialize(Component anchor, int flags)
    {
        dialogAnchor = anchor;
        setResizable((flags & RESIZABLE) != 0);

        JPanel content = new JPanel(new GridBagLayout());
        content.setBorder(DialogUtil.pxEmptyBorder(10, 10, 10, 10));

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        Component form = createForm();
        if (form != null) {
            content.add(form, constraints);
        }

        constraints.gridy = 1;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets.top = 10;
        Component buttons = createButtonsPane(flags, constraints);
        if (buttons != null) {
            content.add(buttons, DialogUtil.px(constraints));
        }

        setContentPane(content);
    }

    /**
     * Returns the form of this dialog.
     */
    protected abstract Component createForm();

    /**
     * Creates {@link #dialogButtons} and returns the pane containing them,
     * which is added below the form using <code>constraints</code>. May
     * return null: no buttons pane.
     *
     * @param flags the flags passed to {@link #initialize(Component, int)}
     */
    protected Component createButtonsPane(int flags,
                                          GridBagConstraints constraints)
    {
        List<JButton> buttons = new ArrayList<JButton>();
        if ((flags & OK_CANCEL_BUTTONS) != 0) {
            JButton okButton = new JButton(Msg.msg("ok"));
            okButton.setActionCommand("ok");
            buttons.add(okButton);

            JButton cancelButton = new JButton();
            DialogUtil.setCancelText(cancelButton);
            cancelButton.setActionCommand("cancel");
            buttons.add(cancelButton);
        } else if ((flags & CLOSE_BUTTON) != 0) {
            JButton closeButton = new JButton();
            DialogUtil.setCloseText(closeButton);
            closeButton.setActionCommand("close");
            buttons.add(closeButton);
        }
        if ((flags & HELP_BUTTON) != 0) {
            JButton helpButton = new JButton();
            helpButton.setText(DialogUtil.buttonLabel(Msg.msg("help")));
            DialogUtil.setMnemonic(helpButton, Msg.msg("help"));
            helpButton.setActionCommand("help");
            buttons.add(helpButton);
        }

        dialogButtons = buttons.toArray(new JButton[buttons.size()]);
        if (dialogButtons.length == 0) {
            return null;
        }

        JPanel pane = new JPanel(
            DialogUtil.pxGridLayout(1, dialogButtons.length, 5, 0));
        for (JButton button : dialogButtons) {
            button.addActionListener(this);
            pane.add(button);
        }
        return pane;
    }

    /**
     * Returns the owner of this dialog.
     */
    public Component getParentComponent()
    {
        return getOwner();
    }

    /**
     * Sets the ID of the help topic displayed by the Help button.
     */
    public void setHelpId(String helpId)
    {
        this.helpId = helpId;
    }

    public String getHelpId()
    {
        return helpId;
    }

    public void initGlassPane()
    {
        DialogUtil.initGlassPane(this);
    }

    public void waitCursor(boolean wait)
    {
        DialogUtil.waitCursor(this, wait);
    }

    // -----------------------------------------------------------------------

    /**
     * Invokes the public method without arguments whose name is the action
     * command of <code>event</code>.
     */
    public void actionPerformed(ActionEvent event)
    {
        String command = event.getActionCommand();
        Method method;
        try {
            method = getClass().getMethod(command);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(
                "no public method " + command + "() in " + getClass(), e);
        }

        try {
            method.setAccessible(true);
            method.invoke(this);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void ok()
    {
        close();
    }

    public void cancel()
    {
        close();
    }

    public void close()
    {
        setVisible(false);
        dispose();
    }

    public void help()
    {
        DialogUtil.showHelp(this, helpId);
    }
}
