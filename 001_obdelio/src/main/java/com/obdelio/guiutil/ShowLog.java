/*
 * Lists the newest records of one named Log in a read-only table with a filter field for each
 * column. createForm builds the table model, the row sorter and the filter fields, and refresh
 * reloads rows from the log into that model. Each change to a filter's text re-sorts the table,
 * which reruns the row filter over every row. refresh writes into model, which createForm sets, so
 * the constructor calls refresh last.
 */
package com.obdelio.guiutil;

import com.obdelio.util.Log;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * A dialog box listing the records of a {@link Log} in four columns: user
 * (the part of the log name between braces, as in
 * <code>"{user}name"</code>), time, level and message. Above the list, a
 * filter field per column: a record is shown only if each non-empty filter
 * is contained in its column, ignoring case.
 */
public final class ShowLog extends DialogBase
{
    private final String logName;
    private final String[] filters;
    private final int maxRecords;

    private DefaultTableModel model;
    private TableRowSorter<TableModel> sorter;
    private JTextField[] filterFields;

    /**
     * Shows the records of the log called <code>logName</code>.
     *
     * @param filters the initial text of the four filters; null or ""
     * means no filter
     * @param maxRecords at most this number of the latest records are listed
     */
    public static void showLog(Component parent, String logName,
                               String[] filters, int maxRecords)
    {
        // Builds the dialog, sizes it, centres it on the parent and then shows it.
        ShowLog dialog = new ShowLog(parent, logName, filters, maxRecords);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    private ShowLog(Component parent, String logName, String[] filters,
                    int maxRecords)
    {
        super(parent, Msg.msg("SL.title", logName), false);
        this.logName = logName;
        this.filters = filters;
        this.maxRecords = maxRecords;
        initialize(parent, CLOSE_BUTTON | RESIZABLE);
        refresh();
    }

    @Override
    protected Component createForm()
    {
        String[] columns = {
            Msg.msg("SL.user"), Msg.msg("SL.time"), Msg.msg("SL.level"),
            Msg.msg("SL.message")
        };

        // Cells are never editable, so the table only displays records.
        model = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column)
            {
                return false;
            }
        };
        JTable table = new JTable(model);
        // The sorter carries both the column sorting and the row filter set further down.
        sorter = new TableRowSorter<TableModel>(model);
        table.setRowSorter(sorter);
        table.getColumnModel().getColumn(3).setPreferredWidth(
            DialogUtil.px(400));

        JPanel filterPane = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets.right = 5;
        c.fill = GridBagConstraints.HORIZONTAL;
        filterFields = new JTextField[columns.length];
        // Any change to a filter's text calls sort, which reapplies the row filter at once.
        DocumentListener changed = new DocumentListener() {
            public void insertUpdate(DocumentEvent e)
            {
                sorter.sort();
            }

            public void removeUpdate(DocumentEvent e)
            {
                sorter.sort();
            }

            public void changedUpdate(DocumentEvent e)
            {
                sorter.sort();
            }
        };
        for (int i = 0; i < columns.length; ++i) {
            c.weightx = 0;
            filterPane.add(new JLabel(columns[i] + ":"), DialogUtil.px(c));
            filterFields[i] = new JTextField(8);
            // A null, short or null-holding filters array leaves the matching fields empty. The
            // initial text is set before the listener is added, so it does not trigger a sort.
            if (filters != null && i < filters.length && filters[i] != null) {
                filterFields[i].setText(filters[i]);
            }
            filterFields[i].getDocument().addDocumentListener(changed);
            // Labels get no extra width and the fields get all of it, so the filters stretch with
            // the dialog.
            c.weightx = 1;
            filterPane.add(filterFields[i], DialogUtil.px(c));
        }
        JButton refreshButton = new JButton(Msg.msg("SL.refresh"));
        refreshButton.setActionCommand("refresh");
        refreshButton.addActionListener(this);
        c.weightx = 0;
        filterPane.add(refreshButton, DialogUtil.px(c));

        sorter.setRowFilter(new RowFilter<TableModel,Integer>() {
            @Override
            public boolean include(
                Entry<? extends TableModel, ? extends Integer> entry)
            {
                for (int i = 0; i < filterFields.length; ++i) {
                    // Filters are read live from the fields on each test, then trimmed.
                    // Lowercasing with Locale.ROOT keeps case folding the same under any default
                    // locale, so a filter of " Warn " matches any cell in that column that
                    // contains "warn" in any case.
                    String filter = 
                        filterFields[i].getText().trim().toLowerCase(Locale.ROOT);
                    if (filter.length() > 0 &&
                        !entry.getStringValue(i).toLowerCase(Locale.ROOT)
                        .contains(filter)) {
                        return false;
                    }
                }
                return true;
            }
        });

        JPanel form = new JPanel(DialogUtil.pxBorderLayout(0, 5));
        form.add(filterPane, BorderLayout.NORTH);
        form.add(DialogUtil.createScrollPane(table), BorderLayout.CENTER);
        return form;
    }

    /**
     * Lists again the records of the log.
     */
    public void refresh()
    {
        String user = "";
        int end;
        // The user is the text between a leading brace and the last closing brace: "{ops}app"
        // gives "ops". A name without a closing brace leaves the user empty.
        if (logName.startsWith("{") && (end = logName.lastIndexOf('}')) >= 1) {
            user = logName.substring(1, end);
        }

        Log.Record[] records = Log.getLog(logName).getRecords();
        // Keeps the newest maxRecords records: with 500 records and maxRecords 100, rows come from
        // indexes 400 to 499. A maxRecords of 0 lists nothing.
        int first = Math.max(0, records.length - maxRecords);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Old rows are cleared first so that refreshing again does not append duplicates.
        model.setRowCount(0);
        for (int i = first; i < records.length; ++i) {
            Log.Record record = records[i];
            model.addRow(new Object[] {
                user, format.format(new Date(record.time)),
                record.level.toString(), record.message
            });
        }
    }
}
