/*
 * Supplies the exports table with one row per export job. addInitialColumns registers eight
 * columns, each reading one property of the job for its cell. The two timestamp columns pass
 * through one shared date format, and the error column shows a message only for failed jobs.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.model.ExportJob;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The export jobs listed in the exports panel, one job a row.
 */
public class ExportJobTableModel extends ListTableModel<ExportJob> {
    private static final long serialVersionUID = 1L;

    /** SimpleDateFormat is not thread safe; the table reads it on the event thread only. */
    private final DateFormat dateFormat = new SimpleDateFormat("MMM-dd yyyy HH:mm");

    /**
     * A null timestamp gives an empty cell rather than an exception.
     */
    private String format(Date date) {
        return date == null ? "" : dateFormat.format(date);
    }

    @Override
    protected void addInitialColumns() {
        // The number is the column's width, which ListTable uses as the column's preferred width.
        addColumn(new RowOrientedTableModel.Column<ExportJob>("Signature", 90) {
            @Override
            public Object getValue(ExportJob job) {
                return job.getSignature();
            }
        });
        addColumn(new RowOrientedTableModel.Column<ExportJob>("Description", 220) {
            @Override
            public Object getValue(ExportJob job) {
                return job.getDescription();
            }
        });
        addColumn(new RowOrientedTableModel.Column<ExportJob>("Type", 90) {
            @Override
            public Object getValue(ExportJob job) {
                return job.getProfileType();
            }
        });
        addColumn(new RowOrientedTableModel.Column<ExportJob>("State", 90) {
            @Override
            public Object getValue(ExportJob job) {
                return job.getState();
            }
        });
        addColumn(new RowOrientedTableModel.Column<ExportJob>("Created by", 110) {
            @Override
            public Object getValue(ExportJob job) {
                return job.getCreatedBy();
            }
        });
        addColumn(new RowOrientedTableModel.Column<ExportJob>("Created", 120) {
            @Override
            public Object getValue(ExportJob job) {
                return format(job.getJobCreationTimeStamp());
            }
        });
        addColumn(new RowOrientedTableModel.Column<ExportJob>("Completed", 120) {
            @Override
            public Object getValue(ExportJob job) {
                return format(job.getJobCompletionTimeStamp());
            }
        });
        addColumn(new RowOrientedTableModel.Column<ExportJob>("Error", 200) {
            @Override
            public Object getValue(ExportJob job) {
                // Jobs in any state other than FAILED show a blank error cell, even when they
                // carry a message.
                return job.getState() == ExportJob.ExportJobState.FAILED ? job.getErrorMessage() : "";
            }
        });
    }
}
