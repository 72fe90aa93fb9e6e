/*
 * A Swing panel that edits an ordered list of name/value parameters in a two-column table with
 * add, edit and remove buttons and, optionally, a documentation link. Callers load the parameters
 * with setParameters as a flat array and read them back with getParameters; in between, the table
 * model keeps the rows sorted by name and marks rows that were added or changed. Add and edit open
 * one ConversionParameterEditor dialog, created lazily, and store its result through the model's
 * putParameter. Selection changes enable or disable edit and remove. setDocumentation supplies a
 * URL template and a base URL that showDocumentation fills in with a parameter name and opens in
 * the default viewer.
 */
package com.obdelio.xslutil;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.LinkButton;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/* Table listing name/value conversion parameters, with buttons allowing to
   add, edit and remove parameters and, optionally, a link showing the
   documentation of these parameters. */
final class ConversionParametersPane extends JPanel implements
    ListSelectionListener, ActionListener
{
    /**
     * The table's preferred size comes from the font: exactNameColumns and exactValueColumns are
     * widths in 'x' characters, and each column is at least as wide as its header plus 5 pixels.
     * For example, a 40-pixel header with a 7-pixel 'x' and exactNameColumns 10 gives max(45, 70)
     * = 70 pixels.
     */
    public ConversionParametersPane(int rows, // for JScrollPane
                                    int exactNameColumns,
                                    int exactValueColumns,
                                    boolean withDocLink)
    {
        super();

        setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets.top = 2;
        gc.insets.left = 2;
        gc.anchor = GridBagConstraints.NORTHWEST;

        parameterTable = new JTable(new ParameterTableModel());
        parameterTable.setRowSelectionAllowed(true);
        parameterTable.setColumnSelectionAllowed(false);
        parameterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        parameterTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        parameterTable.setShowGrid(true);
        parameterTable.getSelectionModel().addListSelectionListener(this);

        TableColumnModel columnModel = parameterTable.getColumnModel();

        FontMetrics fm = parameterTable.getFontMetrics(parameterTable.getFont());

        TableColumn col = columnModel.getColumn(0);
        String h1 = Msg.msg("CPE.parameterNameHeader");
        col.setHeaderValue(h1);
        int w1 = Math.max(fm.stringWidth(h1) + 5,
                          exactNameColumns * fm.charWidth('x'));
        col.setPreferredWidth(w1);
        col.setResizable(true);
        /* The same renderer is used for both columns. */
        ParameterRenderer pr = new ParameterRenderer();
        col.setCellRenderer(pr);

        col = columnModel.getColumn(1);
        String h2 = Msg.msg("CPE.parameterValueHeader");
        col.setHeaderValue(h2);
        int w2 = Math.max(fm.stringWidth(h2) + 5,
                          exactValueColumns * fm.charWidth('x'));
        col.setPreferredWidth(w2);
        col.setResizable(true);
        col.setCellRenderer(pr);

        JScrollPane scrollPane = new JScrollPane(parameterTable);

        gc.gridx = 0;
        gc.gridy = 0;
        // The scroll pane spans every row of the button column: three buttons, plus one more row
        // when the documentation link is added.
        gc.gridheight = withDocLink ? 4 : 3;
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 1;
        gc.weighty = 1;
        gc.insets.bottom = 2;
        add(scrollPane, gc);

        // Allows 2 pixels around and between the columns, and 2 pixels per row on top of the font
        // height. With w1 = 70, w2 = 140, rows = 5 and a 15-pixel font, the size is 216 x 87.
        int tableWidth = 2 + w1 + 2 + w2 + 2;
        int tableHeight = 2 + rows*(fm.getHeight() + 2);
        Dimension d = new Dimension(tableWidth, tableHeight);
        scrollPane.setMinimumSize(d);
        scrollPane.setPreferredSize(d);

        String str;

        str = Msg.msg("add");
        addButton = new JButton(DialogUtil.buttonLabel(str));
        DialogUtil.setMnemonic(addButton, str);
        addButton.addActionListener(this);
        addButton.setActionCommand("addParameter");

        // The buttons stack in the second grid column with no weight, so extra space goes to the
        // table and not to them.
        gc.gridx++;
        gc.gridheight = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.insets.left = 5;
        gc.insets.right = 2;
        gc.insets.bottom = 0;
        add(addButton, gc);

        str = Msg.msg("edit");
        editButton = new JButton(DialogUtil.buttonLabel(str));
        DialogUtil.setMnemonic(editButton, str);
        editButton.addActionListener(this);
        editButton.setActionCommand("editParameter");

        gc.gridy++;
        gc.insets.top = 5;
        add(editButton, gc);

        str = Msg.msg("remove");
        removeButton = new JButton(DialogUtil.buttonLabel(str));
        DialogUtil.setMnemonic(removeButton, str);
        removeButton.addActionListener(this);
        removeButton.setActionCommand("removeParameter");

        gc.gridy++;
        if (!withDocLink)
            {
            // Only the last widget in the button column gets a bottom inset, so the bottom edge
            // lines up with the table.
            gc.insets.bottom = 2;
            }
        add(removeButton, gc);

        str = Msg.msg("CPP.showDocumentation");
        showDocButton = new LinkButton(DialogUtil.buttonLabel(str),
                                       LinkButton.getStockIcon());
        /* Nothing to show. */
        showDocButton.setEnabled(false);
        // The link button is created even when withDocLink is false, because setDocumentation and
        // setEnabled call it whatever the flag is; it is just never added to the panel.
        showDocButton.addActionListener(this);
        showDocButton.setActionCommand("showDocumentation");

        gc.gridy++;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets.bottom = 2;
        if (withDocLink)
            {
            add(showDocButton, gc);
            }
        }

    public void setParameters(String[] nameValuePairs)
        {
        // Edit and remove stay disabled until the user selects a row; valueChanged enables them
        // again.
        editButton.setEnabled(false);
        removeButton.setEnabled(false);

        ((ParameterTableModel)parameterTable.getModel()).setParameters(nameValuePairs);

        // Clearing the selection after the reload keeps an old selected index from pointing at a
        // different row of the new data. The call then scrolls to the top; with an empty table the
        // row index clamps to -1, which getCellRect accepts without throwing.
        parameterTable.clearSelection();
        showParameterTableRow(0);
        }

    public String[] getParameters()
        {
        // The pairs come back in table order, sorted by name, together with any additions and
        // edits.
        return ((ParameterTableModel)parameterTable.getModel()).getParameters();
        }

    /* The documentation link is enabled only when docspec is not null. */
    public void setDocumentation(String docspec, URL docUrl)
        {
        this.docspec = docspec;
        // docUrl is only used as the base for resolving a docspec that is not an absolute URL.
        this.docUrl = docUrl;

        showDocButton.setEnabled(docspec != null);
        }

    public String getDocumentation()
        {
        return docspec;
        }

    public URL getDocumentationBase()
        {
        return docUrl;
        }

    public void valueChanged(ListSelectionEvent e)
        {
        // The table allows single selection only, so at most one row can be selected; -1 means
        // none.
        int selectedRow = parameterTable.getSelectedRow();
        boolean haveSelectedRow = selectedRow >= 0;

        editButton.setEnabled(haveSelectedRow);
        removeButton.setEnabled(haveSelectedRow);
        }

    public void setEnabled(boolean enabled)
        {
        // Enabling does not turn everything on: edit and remove still need a selected row, and the
        // link still needs a docspec, the same rules that valueChanged and setDocumentation apply.
        if (enabled)
            {
            parameterTable.setEnabled(true);

            addButton.setEnabled(true);

            int selectedRow = parameterTable.getSelectedRow();
            boolean haveSelectedRow = selectedRow >= 0;

            editButton.setEnabled(haveSelectedRow);
            removeButton.setEnabled(haveSelectedRow);

            showDocButton.setEnabled(docspec != null);
            }
        else
            {
            parameterTable.setEnabled(false);

            addButton.setEnabled(false);
            editButton.setEnabled(false);
            removeButton.setEnabled(false);

            showDocButton.setEnabled(false);
            }

        super.setEnabled(enabled);
        }

    /* ActionListener */

    public void actionPerformed(ActionEvent e)
        {
        // The command strings must match the ones set with setActionCommand in the constructor; an
        // unknown command is ignored.
        String action = e.getActionCommand();

        if (action.equals("addParameter"))
            {
            addParameter();
            }
        else if (action.equals("editParameter"))
            {
            editParameter();
            }
        else if (action.equals("removeParameter"))
            {
            removeParameter();
            }
        else if (action.equals("showDocumentation"))
            {
            showDocumentation();
            }
        }

    /**
     * When a row is selected, its name and value pre-fill the dialog, so an existing parameter can
     * be used as a starting point. The edit dialog gets true here and false in editParameter. A
     * null result means the dialog was cancelled. Because putParameter updates a row that has the
     * same name, adding an existing name changes that row instead of adding a second one.
     */
    private void addParameter()
        {
        ParameterTableModel parameterModel = (ParameterTableModel)parameterTable.getModel();

        String name = null;
        String value = null;
        {
        int selectedRow = parameterTable.getSelectedRow();
        if (selectedRow >= 0)
            {
            ParameterTableRow row = parameterModel.getParameterTableRow(selectedRow);
            if (row != null)
                {
                name = row.name;
                value = row.value;
                }
            }
        }
        String[] nameValue = getParameterEditor().editParameter(
                     DialogUtil.dialogTitle(Msg.msg("add")),
                     true, name, value);

        if (nameValue == null)
            {
            return;
            }

        int row = parameterModel.putParameter(nameValue[0], nameValue[1]);

        // An insertion shifts the row indexes, so the old selection is dropped instead of left
        // pointing at another row; clearing it also disables edit and remove through valueChanged.
        parameterTable.clearSelection();
        showParameterTableRow(row);
        }

    private ConversionParameterEditor getParameterEditor()
        {
        // The editor is built on first use and reused after that. When the owner window is a
        // Dialog, the Dialog constructor overload is used.
        if (parameterEditor == null)
            {
            Window dialogOwner = AWTUtil.getDialogOwner(this);
            if (dialogOwner instanceof java.awt.Dialog)
                {
                parameterEditor =
                        new ConversionParameterEditor((Dialog)dialogOwner);
                }
            else
                {
                parameterEditor =
                        new ConversionParameterEditor(dialogOwner);
                }
            }

        return parameterEditor;
        }

    /* Ensure that row is visible. */
    private void showParameterTableRow(int row)
        {
        int rowCount = parameterTable.getRowCount();
        if (row < 0)
            {
            row = 0;
            }
        else if (row >= rowCount)
            {
            row = rowCount - 1;
            }

        Rectangle visibleRect = parameterTable.getCellRect(row, 0, true);
        parameterTable.scrollRectToVisible(visibleRect);
        }

    private void editParameter()
        {
        int selectedRow = parameterTable.getSelectedRow();
        if (selectedRow < 0)
            {
            return;
            }

        ParameterTableModel parameterModel = (ParameterTableModel)parameterTable.getModel();

        ParameterTableRow row = parameterModel.getParameterTableRow(selectedRow);
        if (row == null)
            {
            return;
            }

        // The dialog's result is stored by name through putParameter, which updates the row with
        // that name or inserts a new sorted row.
        String[] nameValue = getParameterEditor().editParameter(
                     DialogUtil.dialogTitle(Msg.msg("edit")),
                     false, row.name, row.value);

        if (nameValue == null)
            {
            return;
            }

        int rowi = parameterModel.putParameter(nameValue[0], nameValue[1]);

        parameterTable.clearSelection();
        showParameterTableRow(rowi);
        }

    private void removeParameter()
        {
        int selectedRow = parameterTable.getSelectedRow();
        if (selectedRow < 0)
            {
            return;
            }

        ParameterTableModel parameterModel = (ParameterTableModel)parameterTable.getModel();

        ParameterTableRow row = parameterModel.getParameterTableRow(selectedRow);
        if (row == null)
            {
            return;
            }

        // The row is removed by name, and the returned index, the deleted row's old position, is
        // used only to scroll near where it was.
        int newRow = parameterModel.removeParameter(row.name);

        parameterTable.clearSelection();
        showParameterTableRow(newRow);
        }

    /**
     * Builds the URL from docspec, filling in a parameter name. If the result is not an absolute
     * URL, it is resolved against docUrl through XMLCatalogs and opened in the default viewer. If
     * docspec is null, or neither step gives a URL, nothing happens.
     */
    public void showDocumentation()
        {
        ParameterTableModel parameterModel = (ParameterTableModel)parameterTable.getModel();

        if (docspec == null)
            {
            /* Nothing to show. */
            return;
            }

        String url = docspec;

        /* Replace "%{parameter.name}" or "%{parameter.name|default}" by the
           name of the selected parameter, else by the name of the first
           parameter, else by the default, if any. */
        {
        // Parses the first placeholder. For "params.html#%{parameter.name|foo}", startIdx is at
        // '%', nameEnd is just after "name" and nameIdx is at '}'. With no rows the default "foo"
        // is used, giving "params.html#foo"; without a default the name becomes "" and the result
        // is "params.html#".
        final String str = "%{parameter.name";
        final int startIdx = url.indexOf(str);
        final int nameEnd = startIdx + str.length();
        int nameIdx = -1;
        if (startIdx >= 0)
            {
            nameIdx = url.indexOf('}', nameEnd);
            }
        // Without a closing brace after the prefix, the template is used unchanged.
        if (startIdx >= 0 && nameIdx >= nameEnd)
            {
            String name = null;
            
            int row = parameterTable.getSelectedRow();
            if (row >= 0)
                {
                ParameterTableRow parameterTableRow =
                        parameterModel.getParameterTableRow(row);
                if (parameterTableRow != null)
                    {
                    name = parameterTableRow.name;
                    }
                }
            
            if (name == null && parameterModel.getRowCount() > 0)
                {
                name = parameterModel.getParameterTableRow(0).name;
                }
            
            if (name == null)
                {
                final int barIdx = url.indexOf('|', nameEnd);
                // The bar must come before the brace and leave at least one character, so
                // "%{parameter.name|}" has no default and a '|' found after the brace is ignored.
                if (barIdx >= nameEnd && barIdx + 1 < nameIdx)
                    {
                    name = url.substring(barIdx+1, nameIdx);
                    }
                }
            
            if (name == null)
                {
                name = "";
                }
            
            // The whole placeholder text, default included, is the search string, and the name is
            // passed through URIComponent.quotePath before it replaces that text.
            String placeholder = url.substring(startIdx, nameIdx+1);
            String replacement = URIComponent.quotePath(name);
            url = StringUtil.replaceAll(url, placeholder, replacement);
            }
        }
        
        /* Is url an absolute URL? */
        URL url2 = null;
        try
            {
            // The URL constructor throws MalformedURLException for text with no known protocol,
            // such as "params.html"; that text falls through to relative resolution.
            url2 = new URL(url);
            }
        catch (MalformedURLException e)
            {
            url2 = null;
            }
            
        /* If not, resolve url relative to docUrl. */
        if (url2 == null)
            {
            try
                {
                url2 = XMLCatalogs.resolveURI(url, docUrl);
                }
            catch (MalformedURLException e)
                {
                url2 = null;
                }
            }
        
        if (url2 != null)
            {
            HelperApplications.invokeDefaultViewer(url2, this);
            }
        }

    /**
     * Rows compare and are equal by name alone; value and modified play no part. String ordering
     * is case-sensitive, so "B" sorts before "a".
     */
    private static final class ParameterTableRow
            implements Comparable<ParameterTableRow>
        {
        public String name;
        public String value;

        /* true when the row has been added or edited; the cell renderer
           then shows a marker icon. */
        public boolean modified;

        public ParameterTableRow(String name, String value, boolean modified)
            {
            this.name = name;
            this.value = value;
            this.modified = modified;
            }

        public boolean equals(Object object)
            {
            if (object != null && object instanceof ParameterTableRow)
                {
                ParameterTableRow other = (ParameterTableRow)object;
                return name.equals(other.name);
                }
            else
                {
                return false;
                }
            }

        /* Comparable */

        public int compareTo(ParameterTableRow other)
            {
            return name.compareTo(other.name);
            }
        }

    private static final class ParameterTableModel extends AbstractTableModel
        {
        public ParameterTableModel()
            {
            rowList = new ArrayList<ParameterTableRow>();
            }

        /**
         * The array holds alternating names and values, so its length must be even: with an odd
         * length, nameValuePairs[i+1] is out of bounds. Loaded rows are unmodified, so they show
         * no marker. Duplicate names stay as separate rows, and the stable sort keeps their input
         * order. A null array just empties the table.
         */
        public void setParameters(String[] nameValuePairs)
            {
            rowList.clear();

            if (nameValuePairs != null)
                {
                for (int i = 0; i < nameValuePairs.length; i += 2)
                    {
                    String name = nameValuePairs[i];
                    String value = nameValuePairs[i+1];
                    ParameterTableRow row =
                            new ParameterTableRow(name, value, false);

                    rowList.add(row);
                    }

                if (rowList.size() > 1)
                    {
                    Collections.sort(rowList);
                    }
                }

            fireTableDataChanged();
            }

        public String[] getParameters()
            {
            String[] nameValuePairs = new String[2 * rowList.size()];

            int size = rowList.size();
            for (int i = 0; i < size; i++)
                {
                ParameterTableRow row = rowList.get(i);

                nameValuePairs[2*i] = row.name;
                nameValuePairs[2*i + 1] = row.value;
                }

            return nameValuePairs;
            }

        /* Returns the row index where the item has been inserted or updated. */
        public int putParameter(String name, String value)
            {
            ParameterTableRow row = null;
            int rowi = -1;
            {
            for (int i = rowList.size() - 1; i >= 0; i--)
                {
                ParameterTableRow row2 = rowList.get(i);
                if (name.equals(row2.name))
                    {
                    row = row2;
                    rowi = i;

                    row.value = value;
                    row.modified = true;
                    break;
                    }
                }
            }

            if (row == null)
                {
                /* Not found => insert, keeping the rows sorted by name. */
                int size = rowList.size();
                for (int i = 0; i < size; i++)
                    {
                    if (name.compareTo(rowList.get(i).name) <= 0)
                        {
                        rowi = i;
                        break;
                        }
                    }
                if (rowi < 0)
                    {
                    /* At end */
                    rowi = size;
                    }

                row = new ParameterTableRow(name, value, true);
                rowList.add(rowi, row);

                fireTableRowsInserted(rowi, rowi);
                }
            else
                {
                fireTableRowsUpdated(rowi, rowi);
                }

            return rowi;
            }

        /* Returns the index of the deleted row, or -1 if no row has
           this name. */
        public int removeParameter(String name)
            {
            ParameterTableRow row = null;
            int rowi = -1;
            {
            for (int i = rowList.size() - 1; i >= 0; i--)
                {
                ParameterTableRow row2 = rowList.get(i);
                if (name.equals(row2.name))
                    {
                    row = row2;
                    rowi = i;
                    rowList.remove(i);
                    break;
                    }
                }
            }

            if (row == null)
                {
                return -1;
                }

            fireTableRowsDeleted(rowi, rowi);

            return rowi;
            }

        /* TableModel. */

        public int getColumnCount()
            {
            return 2;
            }

        public int getRowCount()
            {
            return rowList.size();
            }

        public ParameterTableRow getParameterTableRow(int row)
            {
            // ArrayList.get throws IndexOutOfBoundsException for an index outside 0 through
            // size-1.
            return rowList.get(row);
            }

        public Object getValueAt(int row, int col)
            {
            ParameterTableRow tableRow = getParameterTableRow(row);
            if (tableRow == null)
                {
                return "";
                }
            else
                {
                return col == 0 ? tableRow.name : tableRow.value;
                }
            }

        /* Sorted by parameter name. */
        private ArrayList<ParameterTableRow> rowList;
        }

    private static final class ParameterRenderer
        extends DefaultTableCellRenderer
        {
        public ParameterRenderer()
            {
            super();

            // The modified marker is drawn to the left of the text with a 2-pixel gap.
            setIconTextGap(2);
            setHorizontalTextPosition(SwingConstants.RIGHT);

            // The icon image is loaded from a resource in the same package as
            // ConversionParametersPane.
            modifiedIcon = new ImageIcon(ConversionParametersPane.class.getResource("modified.png"));
            }

        /* TableCellRenderer */

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
            {
            ParameterTableModel tableModel = (ParameterTableModel)table.getModel();
            ParameterTableRow parameterTableRow = tableModel.getParameterTableRow(row);
            if (parameterTableRow == null)
                {
                super.getTableCellRendererComponent(table, value, isSelected,
                                                    hasFocus, row, column);
                }
            else
                {
                if (column == 1)
                    {
                    /* Make white space visible. */
                    value = normalizeWhiteSpace((String)value);
                    }

                // DefaultTableCellRenderer returns the same component for every cell, so the icon
                // must be set or cleared on each call; otherwise a marker would carry over to
                // unrelated cells.
                super.getTableCellRendererComponent(table, value, isSelected,
                                                    hasFocus, row, column);

                /* Mark the name of a modified parameter with an icon. */
                if (column == 0 && parameterTableRow.modified)
                    {
                    setIcon(modifiedIcon);
                    }
                else
                    {
                    setIcon(null);
                    }
                }

            return this;
            }

        /* Replaces each run of white space characters by a single
           middle dot. */
        private static String normalizeWhiteSpace(String str)
            {
            StringBuilder builder = new StringBuilder();
            char previousC = 0;

            char[] chars = str.toCharArray();
            for (char c : chars)
                {
                if (Character.isWhitespace(c))
                    {
                    /* e.g. newline, tab, etc. */
                    c = ' ';
                    }

                if (c == ' ')
                    {
                    if (previousC == ' ')
                        {
                        continue;
                        }

                    builder.append('\u00b7');
                    }
                else
                    {
                    builder.append(c);
                    }

                previousC = c;
                }

            return builder.toString();
            }

        private ImageIcon modifiedIcon;
        }

    private JTable parameterTable;
    private JButton addButton;
    private JButton editButton;
    private JButton removeButton;
    private LinkButton showDocButton;

    private String docspec;
    private URL docUrl;

    /* Lazy init. */
    private ConversionParameterEditor parameterEditor;
    }
