/*
 * Table model for the warnings browser. Each Warning becomes one row with three columns: read
 * state, last reported time and a localised problem title. Dates are formatted through a single
 * shared SimpleDateFormat.
 */
package com.albenex.pss.manager.ui.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.ui.ListTableModel;
import com.albenex.pss.manager.ui.RowOrientedTableModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Warnings table model. */
public class WarningsTableModel extends ListTableModel<Warning> {
    private static final long serialVersionUID = -6952181661314309543L;

    /**
     * Gives day/month/year, then hours:minutes on a 24-hour clock. The instance is shared by all
     * rows and is guarded in formatDate.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy - HH:mm");
    private final transient UiBundle.Accessor ui;

    public WarningsTableModel(UiBundle.Accessor ui) {
        this.ui = ui;
    }

    @Override
    protected void addInitialColumns() {
        addColumn(new RowOrientedTableModel.Column<Warning>("Status", 50) {

            @Override
            public Object getValue(Warning warning) {
                // Rows show only "Read" or "New", taken from the warning's read flag.
                return warning.isRead() ? "Read" : "New";
            }
        });

        addColumn(new RowOrientedTableModel.Column<Warning>("Last Seen", 140) {

            @Override
            public Object getValue(Warning warning) {
                return formatDate(warning.getLastReportedDate());
            }
        });

        addColumn(new RowOrientedTableModel.Column<Warning>("Problem", 400) {

            @Override
            public Object getValue(Warning warning) {
                // The title goes through the UI bundle accessor before display, not straight into
                // the cell.
                return ui.formatString(warning.getTitle());
            }
        });
    }

    /** Synchronised as DateFormat is not thread safe! */
    private String formatDate(Date date) {
        // SimpleDateFormat keeps mutable state while formatting, so concurrent calls must not
        // share it without this lock.
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }
}
