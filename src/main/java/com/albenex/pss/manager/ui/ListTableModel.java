package com.albenex.pss.manager.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * A row-oriented table model over a list of objects, which can be replaced, added to, updated and
 * removed from one object at a time. Objects are found by equals.
 */
public abstract class ListTableModel<T> extends RowOrientedTableModel<T> {
    private static final long serialVersionUID = 1L;

    protected final List<T> entries = new ArrayList<>();
    private boolean sortOnUpdateEnabled;

    /**
     * Replaces all rows.
     */
    public void refresh(List<T> newEntries) {
        entries.clear();
        if (newEntries != null) {
            entries.addAll(newEntries);
        }
        fireTableDataChanged();
    }

    /**
     * Adds a row, at the top when atStart is set, otherwise at the end.
     */
    public void add(T entry, boolean atStart) {
        int index = atStart ? 0 : entries.size();
        entries.add(index, entry);
        fireTableRowsInserted(index, index);
    }

    /**
     * Replaces the row of an equal object with this one, or removes it when remove is set; an
     * object not in the table is ignored.
     */
    public void update(T entry, boolean remove) {
        int index = entries.indexOf(entry);
        if (index == -1) {
            return;
        }
        if (remove) {
            entries.remove(index);
            fireTableRowsDeleted(index, index);
        } else {
            entries.set(index, entry);
            fireTableRowsUpdated(index, index);
        }
    }

    public void clear() {
        entries.clear();
        fireTableDataChanged();
    }

    /**
     * The model row of an object equal to this one, -1 if none.
     */
    public int getRowIndex(T entry) {
        return entries.indexOf(entry);
    }

    public List<T> getEntries() {
        return entries;
    }

    /**
     * Whether a sorted table showing this model re-sorts when rows change.
     */
    public void setSortOnUpdateEnabled(boolean sortOnUpdateEnabled) {
        this.sortOnUpdateEnabled = sortOnUpdateEnabled;
    }

    public boolean isSortOnUpdateEnabled() {
        return sortOnUpdateEnabled;
    }

    @Override
    public T getRow(int row) {
        return row >= 0 && row < entries.size() ? entries.get(row) : null;
    }

    @Override
    public int getRowCount() {
        return entries.size();
    }
}
