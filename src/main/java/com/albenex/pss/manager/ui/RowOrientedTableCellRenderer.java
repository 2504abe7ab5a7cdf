package com.albenex.pss.manager.ui;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * A cell renderer that can reach the row objects of its model, so subclasses can colour rows by
 * their state.
 */
public class RowOrientedTableCellRenderer<T> extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;

    protected final transient RowOrientedTableModel<T> model;

    public RowOrientedTableCellRenderer(RowOrientedTableModel<T> model) {
        this.model = model;
    }
}
