/*
 * Lays out a CSS table as a division holding top captions and column gadgets, then a table body,
 * then bottom captions. The division and body are created lazily by getViewGadget from the spacing
 * and factory stored by initView. Each time a child view is added or removed, rebuild walks the
 * element's children, sorts their views into captions, column width specs and rows of cells, then
 * empties and refills the division and the body. A custom view replaces the body entirely and
 * disables rebuilding. A static per-document flag decides whether newly built bodies label their
 * columns and rows.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.StyledView;
import com.obdelio.xmledit.styled.TableColumnWidth;
import com.obdelio.xmledit.styled.ViewParameters;
import com.obdelio.xmledit.styledgadget.Division;
import com.obdelio.xmledit.styledgadget.TableBody;
import com.obdelio.xmledit.view.NodeView;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * {@link StyledView} that displays the <code>display: table</code> style.
 * Its gadget is a division holding the top captions, the columns, the
 * {@link TableBodyVP body} and the bottom captions. The body is built again
 * from the views of the children of the table each time a child view is
 * added or removed: rows and row groups give rows; cells found outside a
 * row form a row of their own.
 * <blockquote><font color=red>Not public API.</font></blockquote>
 */
public class TableView extends ContainerViewBase
{
    /**
     * Per-document label flag; weak keys let a document view be collected without being removed
     * here, and every access synchronizes on the map because WeakHashMap is not thread-safe.
     */
    private static final Map<StyledDocumentView, Boolean> addingLabels =
        new WeakHashMap<StyledDocumentView, Boolean>();

    /**
     * Tells whether the tables of docView have their columns and rows
     * labeled with their numbers.
     */
    public static boolean isAddingColumnRowLabels(StyledDocumentView docView)
    {
        synchronized (addingLabels) {
            // An absent key and a stored null both read as false.
            return Boolean.TRUE.equals(addingLabels.get(docView));
        }
    }

    /**
     * Specifies whether the tables of docView created from now on have
     * their columns and rows labeled with their numbers.
     */
    public static void setAddingColumnRowLabels(StyledDocumentView docView,
                                                Boolean adding)
    {
        synchronized (addingLabels) {
            // The flag is read only when a table's body is first created, so tables that already
            // have a body keep their old setting.
            addingLabels.put(docView, adding);
        }
    }

    // ------------------------------------------------------------------------

    private StyledViewFactory viewFactory;
    /**
     * Passed to the body as cell spacing when it is created; initView overwrites both values from
     * the view parameters.
     */
    private int horizontalSpacing = 2;
    private int verticalSpacing = 2;
    /**
     * Division and body are created together by getViewGadget and then reused; rebuild refills
     * them in place.
     */
    private Division division;
    private TableBodyVP body;
    /**
     * Non-null only when the view parameters supply content; it then takes the body's place in the
     * division.
     */
    private Gadget customViewGadget;

    public TableView(Element element, Style style)
    {
        super(element, style);
    }

    public void initView(ViewParameters viewParams,
                         ViewParameters startLabelParams, Style startLabelStyle,
                         ViewParameters endLabelParams, Style endLabelStyle,
                         StyledViewFactory viewFactory)
    {
        this.viewFactory = viewFactory;
        horizontalSpacing = viewParams.borderHorizontalSpacing;
        verticalSpacing = viewParams.borderVerticalSpacing;

        // With custom content the CUSTOM_VIEW flag makes addChildViewGadgets and
        // removeChildViewGadgets return null, so the body is never filled.
        if (viewParams.content != null) {
            flags |= CUSTOM_VIEW;
            customViewGadget = contentToGadget(
                (StyledElementViewPart[]) viewParams.content, style,
                StyledElementViewPart.Role.CUSTOM_VIEW, false, viewFactory);
        }

        super.initView(viewParams, startLabelParams, startLabelStyle,
                       endLabelParams, endLabelStyle, viewFactory);
    }

    protected Gadget getViewGadget()
    {
        // Lazy creation needs viewFactory, so initView must have run before the first call.
        if (division == null) {
            division = createDivision(style, this,
                                      StyledElementViewPart.Role.STANDARD_VIEW);
            // The division takes the table's own style, while the body gets the style as
            // transformed by the factory's resetBox.
            Style bodyStyle = viewFactory.resetBox(style);
            body = new TableBodyVP(bodyStyle, this,
                                   StyledElementViewPart.Role.STANDARD_VIEW);
            body.setCellSpacing(horizontalSpacing, verticalSpacing);
            // Labels are enabled only when the document view is a StyledDocumentView; otherwise
            // the body keeps its own default.
            if (viewFactory.getDocumentView() instanceof StyledDocumentView) {
                body.setAddingColumnRowLabels(isAddingColumnRowLabels(
                    (StyledDocumentView) viewFactory.getDocumentView()));
            }
            // Only the body or the custom gadget goes in here; captions and column gadgets are
            // added by rebuild.
            division.addChild(customViewGadget != null ? customViewGadget : body);
        }
        return division;
    }

    /**
     * Creates the division containing the captions and the body.
     */
    protected Division createDivision(Style style, StyledElementView view,
                                      StyledElementViewPart.Role role)
    {
        return new DivisionVP(style, view, role);
    }

    public StyledView.Display getDisplay()
    {
        return StyledView.Display.TABLE;
    }

    public boolean isInlineDisplay()
    {
        return false;
    }

    // ------------------------------------------------------------------------
    // Child views
    // ------------------------------------------------------------------------

    public Gadget addChildViewGadgets(NodeView childView, int listenerId)
    {
        if (isCustomView()) {
            return null;
        }
        // Passing null keeps every child view, including the one just added; the whole table is
        // rebuilt, not patched.
        rebuild(null, listenerId);
        return getViewGadget();
    }

    public Gadget removeChildViewGadgets(NodeView childView, int listenerId)
    {
        if (isCustomView()) {
            return null;
        }
        // The removed child's node is still in the element, so its view is passed along to be
        // skipped by every walk in rebuild.
        rebuild(childView, listenerId);
        return getViewGadget();
    }

    /**
     * Builds the content of the division and of the body from the views of
     * the children of the table, leaving out the gadgets of removedView.
     */
    private void rebuild(NodeView removedView, int listenerId)
    {
        // Ensures division and body exist before they are cleared and refilled below.
        getViewGadget();

        ArrayList<Gadget> top = new ArrayList<Gadget>();
        ArrayList<Gadget> bottom = new ArrayList<Gadget>();
        ArrayList<TableColumnWidth> columns = new ArrayList<TableColumnWidth>();
        ArrayList<TableBody.Cell[]> rows = new ArrayList<TableBody.Cell[]>();
        // Collects cells found outside any row; they are flushed as one row when a row or row
        // group starts, or at the end. For example, children cell A, cell B, row R, cell C give
        // the rows [A, B], R, [C].
        ArrayList<TableBody.Cell> pending = new ArrayList<TableBody.Cell>();

        for (Node node = element.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            NodeView view = (NodeView) node.getDocumentListenerData(listenerId);
            if (view == null || view == removedView) {
                continue;
            }

            if (view instanceof CaptionView) {
                // Captions keep their document order within the top and bottom lists.
                CaptionView caption = (CaptionView) view;
                (caption.isBottomCaption() ? bottom : top).add(caption.getGadget());
            } else if (view instanceof ColumnView) {
                // Column gadgets go into the top list, above the body, while their widths go into
                // columns.
                addColumns((ColumnView) view, columns, top, removedView,
                           listenerId);
            } else if (view instanceof RowGroupView) {
                // Flushing first keeps loose cells before the group from merging with the group's
                // rows.
                flushRow(pending, rows);
                RowGroupView group = (RowGroupView) view;
                // Group labels become single-cell rows before and after the group's own rows.
                addLabelRow(group.getStartLabelGadget(), rows);
                if (group.isCustomView()) {
                    // A custom-view group contributes one row holding its whole custom gadget.
                    addLabelRow(group.getCustomViewGadget(), rows);
                } else {
                    for (Node child = group.getElement().getFirstChild(); child != null;
                         child = child.getNextSibling()) {
                        NodeView childView = (NodeView)
                            child.getDocumentListenerData(listenerId);
                        if (childView == null || childView == removedView) {
                            continue;
                        }
                        if (childView instanceof RowView) {
                            flushRow(pending, rows);
                            addRow((RowView) childView, removedView,
                                   listenerId, rows);
                        } else {
                            // Non-row children of a group are collected as loose cells and flushed
                            // at 248, before the end label row.
                            addCells(childView, listenerId, pending);
                        }
                    }
                    flushRow(pending, rows);
                }
                addLabelRow(group.getEndLabelGadget(), rows);
            } else if (view instanceof RowView) {
                flushRow(pending, rows);
                addRow((RowView) view, removedView, listenerId, rows);
            } else {
                // Every other view, whether a cell or not, yields one cell per gadget.
                addCells(view, listenerId, pending);
            }
        }
        flushRow(pending, rows);

        // Everything is removed before re-adding, so the division ends as top gadgets, body,
        // bottom gadgets; removing from the end keeps the indices valid.
        body.removeAllRows();
        while (division.getChildCount() > 0) {
            division.removeChild(division.getChildCount() - 1);
        }
        for (TableBody.Cell[] cells : rows) {
            for (TableBody.Cell cell : cells) {
                // Cell gadgets may still belong to another parent; they are detached before
                // body.addRows places them.
                detach(cell.gadget);
            }
        }
        for (Gadget gadget : top) {
            detach(gadget);
            division.addChild(gadget);
        }
        division.addChild(body);
        for (Gadget gadget : bottom) {
            detach(gadget);
            division.addChild(gadget);
        }

        // The width specs are handed over before the rows are added.
        body.setColumnWidthSpecs(columns.toArray(new TableColumnWidth[columns.size()]));
        body.addRows(rows);
    }

    private static void detach(Gadget gadget)
    {
        // A gadget with no parent is left as is.
        if (gadget.parent != null) {
            gadget.parent.removeChild(gadget);
        }
    }

    private static void addColumns(ColumnView view, ArrayList<TableColumnWidth> columns,
                                   ArrayList<Gadget> top, NodeView removedView,
                                   int listenerId)
    {
        GadgetListImpl gadgets = new GadgetListImpl();
        view.getGadgets(gadgets, listenerId);
        for (int i = 0; i < gadgets.size; ++i) {
            top.add(gadgets.list[i]);
        }

        // A column group specifies the width of its columns, if it has no
        // column children.
        boolean hasColumns = false;
        // A column group with column children adds one spec per child column, skipping the removed
        // view; a group without any adds itself as a single spec. A colgroup with three cols gives
        // 3 entries, an empty colgroup gives 1.
        if (view instanceof ColumnGroupView) {
            for (Node child = view.getElement().getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                Object childView = child.getDocumentListenerData(listenerId);
                if (childView instanceof ColumnView && childView != removedView) {
                    columns.add((ColumnView) childView);
                    hasColumns = true;
                }
            }
        }
        if (!hasColumns) {
            columns.add(view);
        }
    }

    private static void addRow(RowView row, NodeView removedView,
                               int listenerId, ArrayList<TableBody.Cell[]> rows)
    {
        ArrayList<TableBody.Cell> cells = new ArrayList<TableBody.Cell>();
        // Labels become cells with no TableCellView, so newCell leaves their span and width fields
        // unset.
        if (row.getStartLabelGadget() != null) {
            cells.add(newCell(row.getStartLabelGadget(), null));
        }
        // A custom-view row becomes a single cell holding its custom gadget.
        if (row.isCustomView()) {
            cells.add(newCell(row.getCustomViewGadget(), null));
        } else {
            for (Node child = row.getElement().getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                NodeView childView = (NodeView)
                    child.getDocumentListenerData(listenerId);
                if (childView != null && childView != removedView) {
                    addCells(childView, listenerId, cells);
                }
            }
        }
        if (row.getEndLabelGadget() != null) {
            cells.add(newCell(row.getEndLabelGadget(), null));
        }
        // A row yielding no cells (no labels, no visible children) adds no row at all.
        if (!cells.isEmpty()) {
            rows.add(cells.toArray(new TableBody.Cell[cells.size()]));
        }
    }

    /**
     * Appends to cells a cell for each gadget of view.
     */
    private static void addCells(NodeView view, int listenerId,
                                 ArrayList<TableBody.Cell> cells)
    {
        GadgetListImpl gadgets = new GadgetListImpl();
        view.getGadgets(gadgets, listenerId);
        // Only a TableCellView supplies span and width; when a view has several gadgets, each cell
        // copies the same values.
        TableCellView cellView =
            (view instanceof TableCellView) ? (TableCellView) view : null;
        for (int i = 0; i < gadgets.size; ++i) {
            cells.add(newCell(gadgets.list[i], cellView));
        }
    }

    private static TableBody.Cell newCell(Gadget gadget, TableCellView view)
    {
        TableBody.Cell cell = new TableBody.Cell();
        cell.gadget = gadget;
        // With a null view the fields keep the defaults of TableBody.Cell.
        if (view != null) {
            cell.columnSpan = view.getColumnSpan();
            cell.rowSpan = view.getRowSpan();
            cell.widthSpec1 = view.getWidthSpec1();
            cell.widthSpec1IsPercent = view.isWidthSpec1Percent();
            cell.widthSpec2 = view.getWidthSpec2();
            cell.startColumn = view.getStartColumn();
        }
        return cell;
    }

    private static void addLabelRow(Gadget label,
                                    ArrayList<TableBody.Cell[]> rows)
    {
        if (label != null) {
            // A null label adds nothing, so groups without labels add no extra rows.
            rows.add(new TableBody.Cell[] { newCell(label, null) });
        }
    }

    private static void flushRow(ArrayList<TableBody.Cell> pending,
                                 ArrayList<TableBody.Cell[]> rows)
    {
        // An empty list adds no row, so back-to-back flushes never create empty rows; clearing
        // lets the same list collect the next run.
        if (!pending.isEmpty()) {
            rows.add(pending.toArray(new TableBody.Cell[pending.size()]));
            pending.clear();
        }
    }
}
