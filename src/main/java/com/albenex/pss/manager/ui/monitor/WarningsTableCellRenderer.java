/*
 * Lets the row renderer draw each cell and then, for a warning that is not yet read, switches that
 * cell's font to bold.
 */
package com.albenex.pss.manager.ui.monitor;

import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.ui.RowOrientedTableCellRenderer;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;

/**
 * Shows unread warnings in bold.
 */
class WarningsTableCellRenderer extends RowOrientedTableCellRenderer<Warning> {
    private static final long serialVersionUID = 1L;

    WarningsTableCellRenderer(WarningsTableModel model) {
        super(model);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The view row is converted to the model index so that sorting or filtering of the table
        // still picks the warning drawn on that row.
        Warning warning = model.getRow(table.convertRowIndexToModel(row));
        if (warning != null && !warning.isRead()) {
            component.setFont(component.getFont().deriveFont(Font.BOLD));
        }
        return component;
    }
}
