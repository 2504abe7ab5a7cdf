package com.albenex.pss.manager.ui;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * A table over a {@link ListTableModel}: columns get the model's widths, the viewport is sized for
 * the given number of rows, and the selection is handled as objects.
 */
public class ListTable<T> extends JTable {
    private static final long serialVersionUID = 1L;

    private final ListTableModel<T> listModel;

    public ListTable(ListTableModel<T> model, int visibleRows) {
        super(model);
        this.listModel = model;
        for (int i = 0; i < model.getColumnCount(); i++) {
            getColumnModel().getColumn(i).setPreferredWidth(model.getColumn(i).getWidth());
        }
        setPreferredScrollableViewportSize(new Dimension(getPreferredSize().width, visibleRows * getRowHeight()));
    }

    /**
     * A sorter made for this table re-sorts on changes when the model asks for that.
     */
    @Override
    public void setRowSorter(RowSorter<? extends TableModel> sorter) {
        if (sorter instanceof TableRowSorter && listModel != null && listModel.isSortOnUpdateEnabled()) {
            ((TableRowSorter<?>) sorter).setSortsOnUpdates(true);
        }
        super.setRowSorter(sorter);
    }

    /**
     * The object in the selected row, null when nothing is selected.
     */
    public T getSelected() {
        int row = getSelectedRow();
        return row == -1 ? null : listModel.getRow(convertRowIndexToModel(row));
    }

    /**
     * Selects the view row and scrolls to it; a row out of range clears the selection.
     */
    public void setSelectedRow(int row) {
        if (row < 0 || row >= getRowCount()) {
            clearSelection();
            return;
        }
        setRowSelectionInterval(row, row);
        Rectangle cell = getCellRect(row, 0, true);
        scrollRectToVisible(cell);
    }

    /**
     * Selects the row of the object; clears the selection when it is not in the table.
     */
    public void setSelectedRow(T entry) {
        int index = listModel.getRowIndex(entry);
        setSelectedRow(index == -1 ? -1 : convertRowIndexToView(index));
    }

    /**
     * Uses the renderer for every cell.
     */
    public void setCellRenderer(TableCellRenderer renderer) {
        setDefaultRenderer(Object.class, renderer);
    }
}
