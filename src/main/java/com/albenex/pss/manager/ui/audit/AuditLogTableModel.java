package com.albenex.pss.manager.ui.audit;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.ui.ListTableModel;
import com.albenex.pss.manager.ui.RowOrientedTableModel;

import java.util.Date;

/**
 * The audit entries of the audit log viewer, one entry a row. Column 1 is the time, which the
 * viewer sorts on; the time is given as a Date so that it sorts by time, not by text.
 */
public class AuditLogTableModel extends ListTableModel<AuditEntry> {
    private static final long serialVersionUID = 1L;

    @Override
    protected void addInitialColumns() {
        addColumn(new RowOrientedTableModel.Column<AuditEntry>("Client", 100) {
            @Override
            public Object getValue(AuditEntry entry) {
                return entry.getClient();
            }
        });
        addColumn(new RowOrientedTableModel.Column<AuditEntry>("Time", 140) {
            @Override
            public Object getValue(AuditEntry entry) {
                return entry.getTimestamp();
            }
        });
        addColumn(new RowOrientedTableModel.Column<AuditEntry>("Type", 140) {
            @Override
            public Object getValue(AuditEntry entry) {
                return entry.getEventType();
            }
        });
        addColumn(new RowOrientedTableModel.Column<AuditEntry>("User", 140) {
            @Override
            public Object getValue(AuditEntry entry) {
                return entry.getUser() == null ? "" : entry.getUser().getFullUsername(true);
            }
        });
        addColumn(new RowOrientedTableModel.Column<AuditEntry>("Message", 400) {
            @Override
            public Object getValue(AuditEntry entry) {
                return entry.getText();
            }
        });
    }

    /**
     * The Time column holds dates, so that the table sorts and shows it as dates.
     */
    @Override
    public Class<?> getColumnClass(int column) {
        return column == 1 ? Date.class : Object.class;
    }
}
