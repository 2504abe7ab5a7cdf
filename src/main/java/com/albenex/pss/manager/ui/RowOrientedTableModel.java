package com.albenex.pss.manager.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table model in which each row is one object and each column a {@link Column} that reads a
 * value from it. Subclasses declare their columns in addInitialColumns().
 */
public abstract class RowOrientedTableModel<T> extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    /**
     * A named column of a preferred width (in pixels) whose cells are read from the row object.
     */
    public abstract static class Column<T> {
        private final String name;
        private final int width;

        public Column(String name, int width) {
            this.name = name;
            this.width = width;
        }

        public String getName() {
            return name;
        }

        public int getWidth() {
            return width;
        }

        public abstract Object getValue(T row);
    }

    private final List<Column<T>> columns = new ArrayList<>();

    protected RowOrientedTableModel() {
        addInitialColumns();
    }

    protected abstract void addInitialColumns();

    protected void addColumn(Column<T> column) {
        columns.add(column);
    }

    public Column<T> getColumn(int column) {
        return columns.get(column);
    }

    /**
     * The object shown in the model row.
     */
    public abstract T getRow(int row);

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getColumnName(int column) {
        return columns.get(column).getName();
    }

    @Override
    public Object getValueAt(int row, int column) {
        return columns.get(column).getValue(getRow(row));
    }
}
