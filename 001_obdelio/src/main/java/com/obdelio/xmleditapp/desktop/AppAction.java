package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 *<samp>AppAction</samp> is the base class extended by all application
 * Actions.<p>
 *
 * The following Action entries are accessed through this class.
 *<pre>
 * <font color="red">Name</font>
 * <font color="red">MnemonicKey</font>: setMnemonic stores the uppercase char
 * <font color="red">SwingDisplayedMnemonicIndexKey</font> (optional)
 * <font color="red">SmallIcon</font>
 * SelectedIcon: an extra entry
 * UnselectedIcon: an extra entry
 * <font color="red">AcceleratorKey</font>
 * <font color="red">ShortDescription</font>
 * ModifiersToolTip: an extra entry
 * <font color="red">SwingSelectedKey</font>: setSelected also sets
 *   SmallIcon to SelectedIcon or UnselectedIcon.
 *</pre>
 */
public abstract class AppAction extends AbstractAction
    implements AppPart
{
    /**
     * The action has only two states: selected/unselected. When the action
     * is unselected, the icon stored under UNSELECTED_ICON_KEY is used.
     * Otherwise, the icon stored under SELECTED_ICON_KEY is used.
     */
    public static final String SELECTED_ICON_KEY = "XXE_SELECTED_ICON_KEY";

    /**
     * Used by setSelected as SMALL_ICON while the action is unselected. If it was never set, the
     * action shows no icon in that state.
     */
    public static final String UNSELECTED_ICON_KEY = "XXE_UNSELECTED_ICON_KEY";

    /**
     * Key of the toolTip which describes the effect of the modifier keys.
     *<p>
     * A value stored under this key must either be a String or null.
     */
    public static final String MODIFIERS_TOOLTIP_KEY = "XXE_MODIFIERS_TOOLTIP_KEY";

    /**
     * Char 0 means no mnemonic. setMnemonic stores it as a null MNEMONIC_KEY, and getMnemonic maps
     * null back to it.
     */
    public static final char NO_MNEMONIC = 0;


    /**
     * The event is not passed to doIt. Modifier-dependent behavior has to read the event here,
     * through the wasXxxClick helpers.
     */
    public void actionPerformed( ActionEvent e ) {
        doIt();
    }

    /**
     * Returns <b>true</b> if the specified property has one or more listeners.
     */
    public boolean hasListeners( String propertyName ) {
        // AbstractAction creates changeSupport only when the first listener is added, so null
        // means no listeners at all.
        return changeSupport != null &&
            changeSupport.hasListeners( propertyName );
    }

    public static final boolean wasShiftClick( ActionEvent event ) {
        return DialogUtil.wasShiftClick( event.getModifiers() );
    }

    public static final boolean wasCtrlClick( ActionEvent event ) {
        return DialogUtil.wasCtrlClick( event.getModifiers() );
    }

    public static final boolean wasRightClick( ActionEvent event ) {
        return DialogUtil.wasRightClick( event.getModifiers() );
    }

    /**
     * Runs the action. Called by actionPerformed with no access to the triggering event.
     */
    public abstract void doIt();

    /**
     * Called after editing-context and active-editor changes to recompute isEnabled.
     */
    public abstract void updateEnabled();


    public void setLabel( String value ) {
        putValue( Action.NAME, value );
    }

    public String getLabel() {
        return (String) getValue( Action.NAME );
    }

    public String getDialogTitle() {
        String label = getLabel();
        return (label == null) ? null : DialogUtil.dialogTitle( label );
    }

    public void setMnemonic( char value ) {
        Integer mnemonic;

        if( value == NO_MNEMONIC ) {
            mnemonic = null;
        } else {
            // Stored uppercased because Swing mnemonics are key codes. For example, 'o' is stored
            // as 79, the code of 'O' and of KeyEvent.VK_O.
            mnemonic = (int) Character.toUpperCase( value );
        }
        putValue( Action.MNEMONIC_KEY, mnemonic );
    }

    public char getMnemonic() {
        Integer mnemonic = (Integer) getValue( Action.MNEMONIC_KEY );
        if( mnemonic == null ) {
            return NO_MNEMONIC;
        } else {
            return (char) mnemonic.intValue();
        }
    }

    public void setMnemonicIndex( int value ) {
        Integer index;

        // Any negative index clears the entry, and getMnemonicIndex then returns -1.
        if( value < 0 ) {
            index = null;
        } else {
            index = value;
        }
        // This string is Swing's DISPLAYED_MNEMONIC_INDEX_KEY.
        putValue( "SwingDisplayedMnemonicIndexKey", index );
    }

    public int getMnemonicIndex() {
        Integer index =
            (Integer) getValue( "SwingDisplayedMnemonicIndexKey" );
        if( index == null ) {
            return -1;
        } else {
            return index.intValue();
        }
    }

    public void setIcon( Icon icon ) {
        putValue( Action.SMALL_ICON, icon );
    }

    public Icon getIcon() {
        return (Icon) getValue( Action.SMALL_ICON );
    }

    public void setAccelerator( KeyStroke keyStroke ) {
        putValue( Action.ACCELERATOR_KEY, keyStroke );
    }

    public KeyStroke getAccelerator() {
        return (KeyStroke) getValue( Action.ACCELERATOR_KEY );
    }

    public void setToolTip( String value ) {
        putValue( Action.SHORT_DESCRIPTION, value );
    }

    public String getToolTip() {
        return (String) getValue( Action.SHORT_DESCRIPTION );
    }

    public void setModifiersToolTip( String value ) {
        putValue( MODIFIERS_TOOLTIP_KEY, value );
    }

    public String getModifiersToolTip() {
        return (String) getValue( MODIFIERS_TOOLTIP_KEY );
    }

    public void setSelected( boolean value ) {
        final Icon icon;
        final Boolean selected;

        if( value ) {
            // A missing selected or unselected icon leaves SMALL_ICON null.
            icon = (Icon) getValue( SELECTED_ICON_KEY );
            selected = true;
        } else {
            icon = (Icon) getValue( UNSELECTED_ICON_KEY );
            selected = false;
        }

        // The icon is put before SELECTED_KEY, so listeners notified of the selection change
        // already see the matching icon.
        putValue( SMALL_ICON, icon );
        putValue( SELECTED_KEY, selected );
    }

    public boolean isSelected() {
        Boolean value = (Boolean) getValue( SELECTED_KEY );
        // An action whose SELECTED_KEY was never set counts as unselected.
        return (value == null) ? false : value.booleanValue();
    }

    public void setSelectedIcon( Icon icon ) {
        putValue( SELECTED_ICON_KEY, icon );
    }

    public Icon getSelectedIcon() {
        return (Icon) getValue( SELECTED_ICON_KEY );
    }

    public void setUnselectedIcon( Icon icon ) {
        putValue( UNSELECTED_ICON_KEY, icon );
    }

    public Icon getUnselectedIcon() {
        return (Icon) getValue( UNSELECTED_ICON_KEY );
    }

    /**
     * Sets the disabled icon and the disabled selected icon of the specified
     * Swing button from the icon and the selected icon of this action.
     */
    public void setDisabledIcons( AbstractButton button ) {
        // getIcon returns the current SMALL_ICON. After setSelected(true), that is the selected
        // icon.
        IconResource.setDisabledIcon( button, getIcon() );
        IconResource.setDisabledSelectedIcon( button, getSelectedIcon() );
    }

    ////////////////////////////////////////////////////////////////////////
    // AppPart implementation
    ////////////////////////////////////////////////////////////////////////

    protected App app;
    protected String id;

    public void initApp( App app, String id ) {
        this.app = app;
        this.id = id;
    }

    public App getApp() {
        return app;
    }

    public String getId() {
        return id;
    }

    public void applyPreferences() {}

    public void flushPreferences() {}

    public void namespacePrefixesChanged() {}

    public void saveStateChanged() {}

    public void validityStateChanged() {}

    public void undoStateChanged() {}

    public boolean isEditingContextSensitive() {
        return false;
    }

    public void editingContextChanged() {
        // Actions react to context changes only by re-evaluating their enabled state.
        updateEnabled();
    }

    public void activeEditorChanged() {
        updateEnabled();
    }

    public void destroyApp() {}
}
