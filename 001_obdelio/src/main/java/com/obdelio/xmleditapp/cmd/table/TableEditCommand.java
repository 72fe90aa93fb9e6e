/*
 * Runs table edits on the selected element: inserting, pasting, deleting, cutting and copying
 * columns and rows, sorting rows, and changing column or row spans, all carried out by a
 * TableEditor obtained from a TableEditorFactory. prepare finds the selected element and its
 * editor, maps the command name to an Op (a "sortRows[...]" name also carries sort options), reads
 * the XML clipboard for paste ops and asks the editor whether the op is possible. It leaves this
 * state in fields that doExecute reads, so doExecute must follow a prepare that returned true.
 * doExecute may ask the user for sort options and build a comparator, runs the op between
 * beginMark and endMark, stores cut or copied text, selects the resulting cell, row or table, and
 * clears the per-call fields. Dictionary and numeric sorting need a locale, taken from the
 * language named in the document's spell-check options.
 */
package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.LocaleUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.spell.SpellCheckOptions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.text.Collator;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public abstract class TableEditCommand extends CommandBase
{
    /**
     * Each constant's toString value is both its command name, looked up through ops, and the
     * message key behind its label.
     */
    protected enum Op
    {
        INSERT_COLUMN_BEFORE,
        INSERT_COLUMN_AFTER,
        PASTE_COLUMN_BEFORE,
        PASTE_COLUMN_AFTER,
        DELETE_COLUMN,
        CUT_COLUMN,
        COPY_COLUMN,
        SORT_ROWS,

        INSERT_ROW_BEFORE,
        INSERT_ROW_AFTER,
        PASTE_ROW_BEFORE,
        PASTE_ROW_AFTER,
        DELETE_ROW,
        CUT_ROW,
        COPY_ROW,

        INCREMENT_COLUMN_SPAN,
        DECREMENT_COLUMN_SPAN,
        INCREMENT_ROW_SPAN,
        DECREMENT_ROW_SPAN;

        /**
         * These strings are what prepare matches against the incoming command name, so changing
         * one changes which name triggers that op and which message key getLabel reads.
         */
        public String toString()
        {
            switch( this )
            {
            case INSERT_COLUMN_BEFORE:
                return "insertColumnBefore";
            case INSERT_COLUMN_AFTER:
                return "insertColumnAfter";
            case PASTE_COLUMN_BEFORE:
                return "pasteColumnBefore";
            case PASTE_COLUMN_AFTER:
                return "pasteColumnAfter";
            case DELETE_COLUMN:
                return "deleteColumn";
            case CUT_COLUMN:
                return "cutColumn";
            case COPY_COLUMN:
                return "copyColumn";
            case SORT_ROWS:
                return "sortRows";

            case INSERT_ROW_BEFORE:
                return "insertRowBefore";
            case INSERT_ROW_AFTER:
                return "insertRowAfter";
            case PASTE_ROW_BEFORE:
                return "pasteRowBefore";
            case PASTE_ROW_AFTER:
                return "pasteRowAfter";
            case DELETE_ROW:
                return "deleteRow";
            case CUT_ROW:
                return "cutRow";
            case COPY_ROW:
                return "copyRow";

            case INCREMENT_COLUMN_SPAN:
                return "incrColumnSpan";
            case DECREMENT_COLUMN_SPAN:
                return "decrColumnSpan";
            case INCREMENT_ROW_SPAN:
                return "incrRowSpan";
            case DECREMENT_ROW_SPAN: 
                return "decrRowSpan";
            default:
                return "???";
            }
        }

        /**
         * The localized text returned here is used as the undo label and is passed to the command
         * result in doExecute.
         */
        public String getLabel()
        {
            return Msg.msg( this.toString() );
        }
    }

    /**
     * Maps each command name to its Op; it is filled once from Op.values(), so a name not produced
     * by Op.toString yields null and the command stays disabled.
     */
    private static final HashMap<String,Op> ops;

    static
    {
        ops = new HashMap<String,Op>();
        for( Op o : Op.values() ) {
            ops.put( o.toString(), o );
        }
    }

    /**
     * The lowercase names are the serialized form used inside "sortRows[...]" command names;
     * fromString returns null for a null or unknown name.
     */
    protected enum SortOrder
    {
        DICTIONARY,
        NUMERIC,
        LEXICOGRAPHIC;

        public static SortOrder fromString( String name )
        {
            if( "dictionary".equals(name) ) {
                return DICTIONARY;
            }
            if( "numeric".equals(name) ) {
                return NUMERIC;
            }
            if( "lexicographic".equals(name) ) {
                return LEXICOGRAPHIC;
            }
            return null;
        }

        public String toString()
        {
            switch( this )
            {
            case DICTIONARY:
                return "dictionary";
            case NUMERIC:
                return "numeric";
            case LEXICOGRAPHIC: 
                return "lexicographic";
            default: 
                return "???";
            }
        }
    }

    /**
     * Pairs a sort order with a direction; its text form is the order name, optionally followed by
     * ";descending", and appears between the brackets of a recorded "sortRows[...]" name.
     */
    protected static final class SortOptions
    {
        public SortOrder order;
        public boolean descending;

        /**
         * Lexicographic ascending is the preset shown by the sort dialog when no earlier choice is
         * remembered.
         */
        public SortOptions()
        {
            this( SortOrder.LEXICOGRAPHIC, false );
        }

        public SortOptions( SortOrder order, boolean descending )
        {
            this.order = order;
            this.descending = descending;
        }

        /**
         * Strips a direction suffix, then parses the rest as an order. For example,
         * "numeric;descending" loses its 11-character suffix to give "numeric" with descending
         * set, and "dictionary;ascending" loses 10 characters. A null, empty or unknown order
         * returns null.
         */
        public static SortOptions fromString( String data )
        {
            boolean descending = false;

            if( data != null ) {
                if( data.endsWith(";descending") ) {
                    descending = true;
                    data = data.substring( 0, data.length() - 11 );
                } else if( data.endsWith(";ascending") ) {
                    descending = false;
                    data = data.substring( 0, data.length() - 10 );
                }
            }

            SortOrder order = SortOrder.fromString( data );
            if( order == null ) {
                return null;
            }

            return new SortOptions( order, descending );
        }

        /**
         * Ascending adds no suffix, so "numeric" reads back as ascending; fromString also accepts
         * the explicit ";ascending" form.
         */
        public String toString()
        {
            String data = order.toString();
            if( descending ) {
                data = data + ";descending";
            }
            return data;
        }
    }

    /**
     * selectedElement, tableEditor, sortOptions and pastable are per-call state set by prepare and
     * cleared when prepare fails or doExecute ends. op is not cleared.
     */
    protected TableEditorFactory tableEditorFactory;
    protected Element selectedElement;
    protected TableEditor tableEditor;
    protected Op op;
    protected SortOptions sortOptions;
    /**
     * Clipboard text captured in prepare for paste ops only; the same string is checked by
     * canPaste* and then inserted by paste*.
     */
    protected String pastable;
    /**
     * Outlives individual calls so that the sort dialog opens with the user's previous choice.
     */
    protected SortOptions lastSelectedSortOptions;

    protected TableEditCommand( TableEditorFactory tableEditorFactory )
    {
        super( true, true );

        this.tableEditorFactory = tableEditorFactory;
    }

    /**
     * Returns whether the named op can run on the current selection. As a side effect it fills the
     * fields doExecute depends on, and it clears them again whenever the answer is false.
     */
    public boolean prepare( 
		DocumentView view, String name, int x, int y )
    {
        selectedElement = view.getSelectedElement( true );
        if( selectedElement == null ) {
            return false;
        }
        CommandEnv commandEnv = view.getCommandEnv();

        // A null editor from the factory disables the command before the name is even examined.
        tableEditor = 
	    tableEditorFactory.getTableEditor( selectedElement, commandEnv );
        if( tableEditor == null ) {
            selectedElement = null;
            return false;
        }

        boolean enabled = false;

        // A null name leaves enabled false, so the command is reported as unavailable.
        if( name != null )
        {
            sortOptions = null;
            // "sortRows[" is 9 characters long, so "sortRows[numeric;descending]" yields
            // "numeric;descending". Unparsable options disable the command. A plain "sortRows"
            // leaves sortOptions null, and doExecute then asks for options through a dialog.
            if( name.startsWith("sortRows[") && name.endsWith("]") ) 
            {
                String s = name.substring( 9, name.length() - 1 );
                sortOptions = SortOptions.fromString( s );
                if( sortOptions == null ) {
                    selectedElement = null;
                    return false;
                }
                name = "sortRows";
            }

            op = ops.get( name );
            if( op != null )
            {
                // Reset first so that a non-paste op never carries clipboard text left over from
                // an earlier prepare.
                pastable = null;

                switch( op )
                {
                case PASTE_COLUMN_BEFORE:
                case PASTE_COLUMN_AFTER:
                case PASTE_ROW_BEFORE:
                case PASTE_ROW_AFTER:
                    // An empty clipboard string is treated like no content. The paste ops then
                    // skip their canPaste* checks and stay disabled.
                    pastable = commandEnv.getXMLClipboard().get();
                    if( pastable != null && pastable.length() == 0 ) {
                        pastable = null;
                    }
                    break;
                }

                switch( op )
                {
                case INSERT_COLUMN_BEFORE:
                    enabled = tableEditor.canInsertColumn( true, selectedElement );
                    break;
                case INSERT_COLUMN_AFTER: 
                    enabled = tableEditor.canInsertColumn( false, selectedElement );
                    break;
                case PASTE_COLUMN_BEFORE:
                    if( pastable != null ) {
                        enabled = tableEditor.canPasteColumn( true, selectedElement, pastable );
                    }
                    break;
                case PASTE_COLUMN_AFTER: 
                    if( pastable != null ) {
                        enabled = tableEditor.canPasteColumn( false, selectedElement, pastable );
                    }
                    break;
                case DELETE_COLUMN: 
                    enabled = tableEditor.canDeleteColumn( selectedElement );
                    break;
                case CUT_COLUMN:
                    enabled = tableEditor.canCutColumn( selectedElement );
                    break;
                case COPY_COLUMN:
                    enabled = tableEditor.canCopyColumn( selectedElement );
                    break;
                case SORT_ROWS:
                    enabled = tableEditor.canSortRows( selectedElement );
                    break;

                case INSERT_ROW_BEFORE:
                    enabled = tableEditor.canInsertRow( true, selectedElement );
                    break;
                case INSERT_ROW_AFTER: 
                    enabled = tableEditor.canInsertRow( false, selectedElement );
                    break;
                case PASTE_ROW_BEFORE:
                    if( pastable != null ) {
                        enabled = tableEditor.canPasteRow( true, selectedElement, pastable );
                    }
                    break;
                case PASTE_ROW_AFTER: 
                    if( pastable != null ) {
                        enabled = tableEditor.canPasteRow( false, selectedElement, pastable );
                    }
                    break;
                case DELETE_ROW: 
                    enabled = tableEditor.canDeleteRow( selectedElement );
                    break;
                case CUT_ROW:
                    enabled = tableEditor.canCutRow( selectedElement );
                    break;
                case COPY_ROW:
                    enabled = tableEditor.canCopyRow( selectedElement );
                    break;

                case INCREMENT_COLUMN_SPAN:
                    enabled = tableEditor.canIncrColumnSpan( selectedElement );
                    break;
                case DECREMENT_COLUMN_SPAN:
                    enabled = tableEditor.canDecrColumnSpan( selectedElement );
                    break;
                case INCREMENT_ROW_SPAN:
                    enabled = tableEditor.canIncrRowSpan( selectedElement );
                    break;
                case DECREMENT_ROW_SPAN:
                    enabled = tableEditor.canDecrRowSpan( selectedElement );
                    break;
                default:
                    break;
                }
            }
        }

        // Failure clears everything set above, so doExecute never sees an element or editor left
        // from a rejected prepare.
        if( !enabled ) {
            selectedElement = null;
            tableEditor = null;
            sortOptions = null;
            pastable = null;
        }

        return enabled;
    }

    /**
     * Uses op, selectedElement, tableEditor, sortOptions and pastable as prepare left them; only
     * the view comes from the parameters.
     */
    public CommandResult doExecute( 
		DocumentView view, String name, int x, int y )
    {
        Comparator<String> comparator = null;
        Component dialogParent = view.getDialogParent();

        if( op == Op.SORT_ROWS )
        {
            // This block does not take place when the command was recorded
            // (see prepare) and we repeat this command.

            if( sortOptions == null )
            {
                // Without a component to anchor the dialog, the sort options cannot be asked for,
                // so the command stops instead of guessing.
                if( dialogParent == null ) {
                    return CommandResult.STOPPED;
                }

                // A cancelled dialog ends the command as CANCELED before any mark is opened; an
                // accepted choice becomes the preset for the next dialog.
                sortOptions = selectSortOptions(
                    dialogParent, lastSelectedSortOptions );
                if( sortOptions == null ) {
                    return CommandResult.CANCELED;
                }
                lastSelectedSortOptions = sortOptions;
            }

            // One-element array acting as an output parameter: createComparator writes the failure
            // message into it when it returns null.
            String[] reason = new String[1];
            comparator = createComparator( sortOptions, reason );
            if( comparator == null ) {
                return view.commandResultFailed( reason[0] );
            }
        }

        MarkManager markManager = view.getMarkManager();
        // Every path from here down calls endMark exactly once, whether or not the op succeeds.
        markManager.beginMark();

        // The result name is rebuilt from op. For sorting it gets the options appended, for
        // example "sortRows[dictionary;descending]", so a replayed command already carries its
        // options and skips the dialog.
        name = op.toString();
        String undoLabel = op.getLabel();
        StringBuilder clipboard = null;
        // -1 means "none". Each editor call reports the row or column index it touched, and these
        // indexes later choose what to select.
        int modifiedRow = -1;
        int modifiedColumn = -1;
        // Stays null for every op except sorting, where it holds the editor's Boolean result.
        Boolean sorted = null;

        switch( op )
        {
        case INSERT_COLUMN_BEFORE:
            modifiedColumn = tableEditor.insertColumn( true, selectedElement );
            break;
        case INSERT_COLUMN_AFTER: 
            modifiedColumn = tableEditor.insertColumn( false, selectedElement );
            break;
        case PASTE_COLUMN_BEFORE:
            modifiedColumn = tableEditor.pasteColumn( true, selectedElement, 
                                                      pastable,
                                                      view.getElementEditor() );
            break;
        case PASTE_COLUMN_AFTER: 
            modifiedColumn = tableEditor.pasteColumn( false, selectedElement, 
                                                      pastable,
                                                      view.getElementEditor() );
            break;
        case DELETE_COLUMN: 
            modifiedColumn = tableEditor.deleteColumn( selectedElement );
            break;
        case CUT_COLUMN:
            clipboard = new StringBuilder();
            modifiedColumn = tableEditor.cutColumn( selectedElement, 
                                                    clipboard );
            break;
        case COPY_COLUMN:
            clipboard = new StringBuilder();
            modifiedColumn = tableEditor.copyColumn( selectedElement, 
                                                     clipboard );
            break;
        case SORT_ROWS:
            name += "[" + sortOptions.toString() + "]";
            sorted = tableEditor.sortRows( selectedElement, comparator, 
                                           sortOptions.descending );
            break;

        case INSERT_ROW_BEFORE:
            modifiedRow = tableEditor.insertRow( true, selectedElement );
            break;
        case INSERT_ROW_AFTER: 
            modifiedRow = tableEditor.insertRow( false, selectedElement );
            break;
        case PASTE_ROW_BEFORE:
            modifiedRow = tableEditor.pasteRow( true, selectedElement, 
                                                pastable,
                                                view.getElementEditor() );
            break;
        case PASTE_ROW_AFTER: 
            modifiedRow = tableEditor.pasteRow( false, selectedElement, 
                                                pastable,
                                                view.getElementEditor() );
            break;
        case DELETE_ROW: 
            modifiedRow = tableEditor.deleteRow( selectedElement );
            break;
        case CUT_ROW:
            clipboard = new StringBuilder();
            modifiedRow = tableEditor.cutRow( selectedElement, clipboard );
            break;
        case COPY_ROW:
            clipboard = new StringBuilder();
            modifiedRow = tableEditor.copyRow( selectedElement, clipboard );
            break;

        case INCREMENT_COLUMN_SPAN: {
            // Span ops return a {row, column} pair or null; null leaves both indexes at -1.
            int[] selection = tableEditor.incrColumnSpan( selectedElement );
            if( selection != null ) {
                modifiedRow = selection[0];
                modifiedColumn = selection[1];
            }
            break; }
        case DECREMENT_COLUMN_SPAN: {
            int[] selection = tableEditor.decrColumnSpan( selectedElement );
            if( selection != null ) {
                modifiedRow = selection[0];
                modifiedColumn = selection[1];
            }
            break; }
        case INCREMENT_ROW_SPAN: {
            int[] selection = tableEditor.incrRowSpan( selectedElement );
            if( selection != null ) {
                modifiedRow = selection[0];
                modifiedColumn = selection[1];
            }
            break; }
        case DECREMENT_ROW_SPAN: {
            int[] selection = tableEditor.decrRowSpan( selectedElement );
            if( selection != null ) {
                modifiedRow = selection[0];
                modifiedColumn = selection[1];
            }
            break; }
        default:
            break;
        }

        boolean ok = true;
        Element toSelect = null;
        String lastError = null;

        // Success requires a non-negative row or column index, or a sort that returned TRUE.
        if( modifiedRow < 0 && modifiedColumn < 0 && 
            sorted != Boolean.TRUE ) {
            ok = false;
        }

        if( ok ) 
        {
            // Only cut and copy create a buffer, and an empty buffer leaves the existing clipboard
            // content untouched.
            if( clipboard != null && clipboard.length() > 0 ) {
                view.getXMLClipboard().set( clipboard.toString() );
            }

            // Copy ops leave the document unchanged, so they get no undo description and no new
            // selection; toSelect stays null and listeners are notified below.
            if( op != Op.COPY_COLUMN && op != Op.COPY_ROW ) {
                view.describeUndo( undoLabel );

                TableBody tableBody = tableEditor.getTableBody();

                if( op == Op.SORT_ROWS )
                {
                    // After sorting, the whole table body's element is selected, since no single
                    // row or column is singled out.
                    toSelect = tableBody.getPeerElement();
                }
                else
                {
                    // Reported indexes beyond the body are pulled back to its last row or column.
                    // For example, row 5 in a body that now has 5 rows becomes row 4. In a body
                    // with 0 rows it becomes -1, which sends control to the column branch.
                    if( modifiedRow >= tableBody.getRowCount() ) {
                        modifiedRow = tableBody.getRowCount() - 1;
                    }
                    if( modifiedColumn >= tableBody.getColumnCount() ) {
                        modifiedColumn = tableBody.getColumnCount() - 1;
                    }

                    // Row and column give the cell spanning both. A row alone gives the row
                    // element of the first cell spanning it. A column alone gives the first cell
                    // spanning that column.
                    if( modifiedRow >= 0 ) 
                    {
                        if( modifiedColumn >= 0 ) 
                        {
                            Cell cell = tableBody.getCellSpanning( modifiedRow, 
                                                                   modifiedColumn );
                            if( cell != null ) {
                                toSelect = cell.getPeerElement();
                            }
                        }
                        else 
                        {
                            // Select the specified row.

                            Cell[] cells = tableBody.getCellsSpanningRow( modifiedRow );
                            if( cells != null && cells.length > 0 ) {
                                toSelect = cells[0].getRow().getPeerElement();
                            }
                        }
                    }
                    else 
                    {
                        // Select some cell in specified column.

                        Cell[] cells = tableBody.getCellsSpanningColumn( modifiedColumn );
                        if( cells != null && cells.length > 0 ) {
                            toSelect = cells[0].getPeerElement();
                        }
                    }
                }
            }

            // When something is to be selected, the selection and caret move inside the mark
            // before endMark. Otherwise context-change listeners are notified explicitly after the
            // mark closes.
            if( toSelect != null ) 
            {
                view.selectNode( toSelect );
                view.moveDotInto( toSelect );
                markManager.endMark();
            }
            else 
            {
                markManager.endMark();
                markManager.notifyContextChangeListeners();
            }
        }
        else {
            // The editor's error message is read here, before tableEditor is set to null below.
            lastError = tableEditor.getLastError();
            markManager.endMark();
        }

        // Per-call state is cleared on every path that reaches this point, so the next call must
        // begin with prepare.
        selectedElement = null;
        tableEditor = null;
        sortOptions = null;
        pastable = null;

        // A failure result is returned only when the editor supplied a message; a failed op
        // without one falls through to the success result.
        if( !ok && lastError != null ) {
            return view.commandResultFailed( Msg.msg("cannotPerformOp", lastError) );
        } else {
            return CommandResult.success( null, name, undoLabel );
        }
    }

    /**
     * Shows a modal OK/Cancel dialog with one radio group for the order and one for the direction,
     * preset from last or from the lexicographic ascending default. Returns null unless OK is
     * pressed.
     */
    protected SortOptions selectSortOptions( 
		Component dialogParent, SortOptions last )
    {
        SortOptions initial;

        if( last != null ) {
            initial = last;
        } else { 
            initial = new SortOptions();
        }

        JPanel panel = new JPanel( DialogUtil.pxBorderLayout(5, 5) );

        JPanel p = new JPanel( DialogUtil.pxBorderLayout(5, 5) );
        p.setBorder( BorderFactory.createTitledBorder(Msg.msg("sortOrder")) );
        panel.add( p, BorderLayout.CENTER );

        JPanel q = new JPanel( DialogUtil.pxBorderLayout(5, 5) );
        q.setBorder( BorderFactory.createTitledBorder(Msg.msg("sortDirection")) );
        panel.add( q, BorderLayout.SOUTH );

        ButtonGroup group = new ButtonGroup();
        JRadioButton buttonDictionary = new JRadioButton(
            Msg.msg("sortOrder.dictionary") );
        p.add( buttonDictionary, BorderLayout.NORTH );
        group.add( buttonDictionary );
        JRadioButton buttonNumeric = new JRadioButton(
            Msg.msg("sortOrder.numeric") );
        p.add( buttonNumeric, BorderLayout.CENTER );
        group.add( buttonNumeric );
        JRadioButton buttonLexicographic = new JRadioButton(
            Msg.msg("sortOrder.lexicographic") );
        p.add( buttonLexicographic, BorderLayout.SOUTH );
        group.add( buttonLexicographic );

        // A second group keeps the direction choice independent of the order choice.
        group = new ButtonGroup();
        JRadioButton buttonAscending = new JRadioButton(
            Msg.msg("sortDirection.ascending") );
        q.add( buttonAscending, BorderLayout.CENTER );
        group.add( buttonAscending );
        JRadioButton buttonDescending = new JRadioButton(
            Msg.msg("sortDirection.descending") );
        q.add( buttonDescending, BorderLayout.SOUTH );
        group.add( buttonDescending );

        // Any order other than dictionary or numeric presets the lexicographic button.
        switch( initial.order )
        {
        case DICTIONARY:
            buttonDictionary.setSelected( true );
            break;
        case NUMERIC:
            buttonNumeric.setSelected( true );
            break;
        default: // LEXICOGRAPHIC
            buttonLexicographic.setSelected( true );
            break;
        }

        if( initial.descending ) {
            buttonDescending.setSelected( true );
        } else {
            buttonAscending.setSelected( true );
        }

        Icon dialogIcon = new IconResource( TableEditCommand.class, "sortRows.png" );
        int result = JOptionPane.showConfirmDialog( 
            DialogUtil.getDialogAnchor(dialogParent), panel,
            Msg.msg("sortRows"),
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE, dialogIcon );
        if( result != JOptionPane.OK_OPTION ) {
            return null;
        }

        // The new options are read back from the buttons, so the object passed in as last is never
        // modified.
        SortOptions selected = new SortOptions();

        if( buttonDictionary.isSelected() ) {
            selected.order = SortOrder.DICTIONARY;
        } else if( buttonNumeric.isSelected() ) {
            selected.order = SortOrder.NUMERIC;
        } else {
            selected.order = SortOrder.LEXICOGRAPHIC;
        }

        selected.descending = buttonDescending.isSelected();

        return selected;
    }

    /**
     * Dictionary and numeric order need a locale derived from the language of the field
     * selectedElement, so this must run while prepare's state is still set. When no language or
     * locale is found, reason[0] gets the message and null is returned. Lexicographic order uses
     * TableEditor's shared comparator and needs no language.
     */
    protected Comparator<String> createComparator( 
		SortOptions sortOptions, String[] reason )
    {
        Comparator<String> comparator;

        switch( sortOptions.order )
        {
        case DICTIONARY:
        case NUMERIC:
            String lang = null;
            Locale locale = null;

            lang = lookupLanguage( selectedElement );
            if( lang != null ) {
                locale = LocaleUtil.getLocale( lang );
            }

            if( locale == null )
            {
                reason[0] = Msg.msg( "cannotDetermineLang" );
                return null;
            }

            if( sortOptions.order == SortOrder.DICTIONARY ) {
                comparator = new DictionaryComparator( locale );
            } else {
                comparator = new NumericComparator( locale );
            }
            break;
        default:
            comparator = TableEditor.LEXICOGRAPHIC_COMPARATOR;
            break;
        }

        return comparator;
    }

    /**
     * Tries the attributes named in the document's spell-check options first, then the options'
     * default language. An empty result from either counts as absent. Returns null when the
     * element has no document or the document has no spell-check options.
     */
    protected static String lookupLanguage( Element element )
    {
        String language = null;

        Document document = element.getDocument();
        if( document != null ) {
            SpellCheckOptions options = (SpellCheckOptions) 
                document.getProperty( SpellCheckOptions.SPELL_CHECK_OPTIONS_PROPERTY );
            if( options != null ) {
                if( options.languageAttributes != null && options.languageAttributes.length > 0 ) {
                    language = AttributeUtil.lookupAttribute( element, options.languageAttributes, null );
                }
                if( language == null || language.length() == 0 ) {
                    language = options.defaultLanguage;
                }
                if( language != null && language.length() == 0 ) {
                    language = null;
                }
            }
        }

        return language;
    }

    /**
     * Orders strings with the locale's Collator, so the result follows that language's
     * alphabetical rules instead of raw character codes.
     */
    protected static final class DictionaryComparator
        implements Comparator<String>
    {
        public final Collator collator;

        public DictionaryComparator( Locale locale )
        {
            collator = Collator.getInstance( locale );
        }

        public int compare( String s1, String s2 )
        {
            return collator.compare( s1, s2 );
        }
    }

    /**
     * Both strings are parsed with the locale's number format after any leading '+' is dropped; a
     * lone "+" is kept and fails to parse. When both parse, their values are compared, so "10"
     * sorts after "9", whereas plain string order would put "10" first. If either string fails to
     * parse, String.compareTo decides for that pair. NumberFormat.parse reads a leading number, so
     * "12 kg" compares as 12.
     */
    protected static final class NumericComparator
        implements Comparator<String>
    {
        public final NumberFormat format;

        public NumericComparator( Locale locale )
        {
            format = NumberFormat.getNumberInstance( locale );
        }

        public int compare( String s1, String s2 )
        {
            Number n1 = null;
            String parseme = s1;
            if( parseme.length() > 1 ) {
                if( parseme.charAt(0) == '+' ) {
                    parseme = parseme.substring( 1 );
                }
            }
            try {
                n1 = format.parse( parseme );
            } catch( ParseException e ) {
            }

            Number n2 = null;
            parseme = s2;
            if( parseme.length() > 1 ) {
                if( parseme.charAt(0) == '+' ) {
                    parseme = parseme.substring( 1 );
                }
            }
            try {
                n2 = format.parse( parseme );
            } catch( ParseException e ) {
            }

            if( n1 != null && n2 != null )
            {
                // Only the sign of the double difference is used, mapped to -1, 0 or 1, so large
                // or fractional values never overflow an int result.
                double difference = n1.doubleValue() - n2.doubleValue();
                if( difference < 0.0 ) {
                    return -1;
                } else if( difference > 0.0 ) {
                    return 1;
                } else {
                    return 0;
                }
            }
            else {
                return s1.compareTo( s2 );
            }
        }
    }
}
