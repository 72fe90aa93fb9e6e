/*
 * Installs a transfer handler that moves one item of a list to another position inside the same
 * list by drag and drop. createTransferable records the dragged row, canImport accepts drops only
 * on that list during such a drag, importData moves the item in the DefaultListModel and selects
 * it, and exportDone clears the recorded row.
 */
package com.obdelio.guiutil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * Lets the user reorder the items of a JList by dragging them. The model of
 * the list must be a <code>DefaultListModel</code>.
 */
public final class ReorderJList {
    private ReorderJList() {}

    public static <E> void initDnD(JList<E> list) {
        list.setDragEnabled(true);
        list.setDropMode(DropMode.INSERT);
        list.setTransferHandler(new ReorderHandler<E>(list));
    }

    private static final class ReorderHandler<E> extends TransferHandler {
        private final JList<E> list;
        /**
         * -1 means no drag is in progress.
         */
        private int draggedIndex = -1;

        public ReorderHandler(JList<E> list) {
            this.list = list;
        }

        public int getSourceActions(JComponent c) {
            return MOVE;
        }

        protected Transferable createTransferable(JComponent c) {
            // getSelectedIndex gives the smallest selected index, so with several rows selected
            // only that one moves.
            draggedIndex = list.getSelectedIndex();
            if (draggedIndex < 0) {
                return null;
            }
            // importData never reads this string; the row comes from draggedIndex.
            return new StringSelection(Integer.toString(draggedIndex));
        }

        public boolean canImport(TransferSupport support) {
            return support.isDrop() && draggedIndex >= 0 &&
                support.getComponent() == list &&
                support.isDataFlavorSupported(DataFlavor.stringFlavor);
        }

        public boolean importData(TransferSupport support) {
            if (!canImport(support)) {
                return false;
            }

            DefaultListModel<E> model = (DefaultListModel<E>) list.getModel();
            int to = ((JList.DropLocation) support.getDropLocation()).getIndex();
            int from = draggedIndex;
            // Dropping at from or from + 1 lands the item where it already is, so nothing changes.
            if (to < 0 || to == from || to == from + 1) {
                return false;
            }

            E item = model.remove(from);
            // The removal shifted the later rows up by one; e.g. from=1, to=4: the item is
            // reinserted at 3, just after the former row 3.
            if (to > from) {
                --to;
            }
            model.add(to, item);
            list.setSelectedIndex(to);
            list.ensureIndexIsVisible(to);
            return true;
        }

        protected void exportDone(JComponent source, Transferable data,
                                  int action) {
            // Cleared so that canImport refuses drops until the next drag starts.
            draggedIndex = -1;
        }
    }
}
