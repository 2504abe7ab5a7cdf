/*
 * Shows export jobs from the server in a Swing panel, with filter controls at the top, a sortable
 * single-selection table in the middle and job actions at the bottom. Changing a filter runs
 * searchJobs, which asks the server for matching jobs and reloads the table model. Selecting a row
 * runs jobSelected, which shows, hides and labels the Cancel, Delete and Retry buttons from the
 * job's state and export profile. The filters stay disabled until logicInitComplete runs the first
 * search. checkPermissions then sets canCopy and canDelete, which gate the buttons. Server-side
 * changes arrive through exportJobAdded, exportJobDeleted and exportJobUpdated, which update the
 * model and try to keep the selection at the same visible row.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.lock.UnableToLockException;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.manager.ui.components.UiFramePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ExportsPanel extends UiFramePanel {
    private static final long serialVersionUID = 1L;
    
    /**
     * Maps each profile type to its button texts, keyed by the RES_ names; showHideButton reads
     * it, and a missing text hides the button.
     */
    private static final Map<ExportProfileType,Map<String,String>> BUTTON_LABELS = new HashMap<ExportProfileType, Map<String,String>>();
    private static final String RES_CANCEL = "CANCEL";
    private static final String RES_DELETE = "DELETE";
    private static final String RES_RETRY = "RETRY";
    private static final String RES_VIEW_LOG = "VIEW_LOG";
    static {
        for (ExportProfileType profile : ExportProfileType.values()) {
            BUTTON_LABELS.put(profile, new HashMap<String,String>());
            BUTTON_LABELS.get(profile).put(RES_DELETE, "Hide export");
            BUTTON_LABELS.get(profile).put(RES_CANCEL, "Cancel job");
            BUTTON_LABELS.get(profile).put(RES_RETRY, "Retry");
            BUTTON_LABELS.get(profile).put(RES_VIEW_LOG, "View error");
        }
        BUTTON_LABELS.get(ExportProfileType.VIDEO_DVD).put(RES_DELETE, "Delete DVD image");
        BUTTON_LABELS.get(ExportProfileType.VIDEO_MP4).put(RES_DELETE, "Delete MP4 file");
    }
    
    /**
     * Holds the filter controls so they can be disabled together when built and enabled together
     * in logicInitComplete.
     */
    private Collection<Component> exportComponents = new ArrayList<Component>();
    private JTextField signatureTextField;
    private JCheckBox includeOldCheckBox;
    private JCheckBox includeAutoCheckBox;
    private ExportJobTableModel tableModel;
    private ListTable<ExportJob> table;
    private JButton cancelButton;
    private JButton deleteExportButton;
    private JButton retryButton;
    private JButton retryAllButton;
    /**
     * Permission flags are false until checkPermissions sets them. canCopy gates Retry and Retry
     * all, and canDelete gates Cancel and Delete.
     */
    private boolean canCopy;
    private boolean canDelete;
    
    /**
     * Builds the action buttons before the table exists, so jobSelected, which uses them, always
     * finds them once a selection can happen.
     */
    public ExportsPanel(UiFrame parentFrame, int listSize) {
        super(parentFrame, new BorderLayout());
        
        add(getOptionsPanel(), BorderLayout.NORTH);
        add(getActionsPanel(), BorderLayout.SOUTH);
        add(getExportList(listSize), BorderLayout.CENTER);
    }

    private Component getOptionsPanel() {
        final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Shared by the text field (on Enter) and both checkboxes, so any of them reruns the
        // search.
        ActionListener searchActionListener = new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                searchJobs();
            }
        };
        
        {
            exportComponents.add(new JLabel("Match signature"));
            signatureTextField = new JTextField(5);
            signatureTextField.addActionListener(searchActionListener);
            // Every edit to the text runs signatureChanged, so the list refreshes while typing,
            // not only on Enter.
            signatureTextField.getDocument().addDocumentListener(new DocumentListener() {
                @Override public void changedUpdate(DocumentEvent e) { signatureChanged(); }
                @Override public void insertUpdate(DocumentEvent e) { signatureChanged(); }
                @Override public void removeUpdate(DocumentEvent e) { signatureChanged(); }
            });
            exportComponents.add(signatureTextField);
        }
        
        {
            includeOldCheckBox = new JCheckBox("Include old jobs", false);
            includeOldCheckBox.addActionListener(searchActionListener);
            exportComponents.add(includeOldCheckBox);
        }
        
        {
            includeAutoCheckBox = new JCheckBox("Include completed automatic exports", false);
            includeAutoCheckBox.addActionListener(searchActionListener);
            exportComponents.add(includeAutoCheckBox);
        }
        
        // The controls start disabled so no search can run before logicInitComplete.
        for (Component c : exportComponents) {
            c.setEnabled(false);
            panel.add(c);
        }
        
        return panel;
    }
    
    /**
     * A non-blank signature ticks "Include old jobs", and clearing it unticks the box before
     * searching. For example, typing "AB" ticks the box and searches for old and current jobs that
     * match.
     */
    private void signatureChanged() {
        String signaturePrefix = InputDialog.trimAndNull(signatureTextField);
        includeOldCheckBox.setSelected(signaturePrefix != null);
        searchJobs();
    }
    
    /**
     * Passes the three filters and no profile filter, replaces the model's rows and recomputes
     * Retry all. Any failure goes to an error box instead of reaching the listener that called it.
     */
    private void searchJobs() {
        try {
            String signaturePrefix = InputDialog.trimAndNull(signatureTextField);
            Boolean includeOld = includeOldCheckBox.isSelected();
            boolean includeAuto = includeAutoCheckBox.isSelected();
            ExportProfileType profile = null;
            tableModel.refresh(ui.getServer().findExportJobs(includeOld, includeAuto, signaturePrefix, profile));
            updateRetryAllButton();
        }
        catch (Throwable e) {ErrorBox.show(parentFrame, e);}
    }
    
    private Component getExportList(int listSize) {
        tableModel = new ExportJobTableModel();
        
        // With auto-created row sorting, view row indexes can differ from model indexes, which is
        // why the code below converts between them.
        table = new ListTable<ExportJob>(tableModel, listSize);
        table.setAutoCreateRowSorter(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowSelectionAllowed(true);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override public void valueChanged(ListSelectionEvent e) {
                // Waits until the selection settles, so jobSelected runs once per change instead
                // of on every intermediate event.
                if (!e.getValueIsAdjusting()) {
                    jobSelected(getSelectedExportJob());
                }
            }
        });
        table.setCellRenderer(new ExportsTableCellRenderer(tableModel));
        
        // The vertical scrollbar is always shown and horizontal scrolling is off.
        return new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    }
    
    private ExportJob getSelectedExportJob() {
        return table.getSelected();
    }
    
    /**
     * The order matters. The first search runs while canCopy is still false, so Retry all is
     * computed as disabled. checkPermissions then recomputes it against the rows just loaded.
     */
    public void logicInitComplete() {
        searchJobs();
        
        for (Component c : exportComponents) {c.setEnabled(true);}
        
        checkPermissions();
    }
    
    /**
     * Both flags are set to true. Retry and Delete keep their current enabled state ANDed with the
     * flag, so this never enables a disabled button. Only Retry all is recomputed from the rows.
     */
    public void checkPermissions() {
        canCopy = true;
        canDelete = true;
        retryButton.setEnabled(retryButton.isEnabled() && canCopy);
        updateRetryAllButton();
        deleteExportButton.setEnabled(deleteExportButton.isEnabled() && canDelete);
    }
    
    /**
     * Returns true only when the visibility actually changed, so the caller can relayout just
     * then. When showing, the job must be non-null because its profile picks the text. A missing
     * text turns show into a hide.
     */
    private boolean showHideButton(JButton btn, String resName, ExportJob job, boolean show) {
        if (show) {
            String label = BUTTON_LABELS.get(job.getProfileType()).get(resName);
            if (label != null) { btn.setText(label); }
            else { show = false; }
        }
        if (show != btn.isVisible()) { btn.setVisible(show); return true; }
        return false;
    }
    
    /**
     * Maps the state to flags: QUEUED, UPLOADING and AWAITING_CONFIRMATION allow cancel; SUCCEEDED
     * allows delete; FAILED allows retry and delete; CANCELLED allows retry. A null job or any
     * other state hides all three buttons.
     */
    private void jobSelected(ExportJob job) {
        boolean deletable = false;
        boolean cancellable = false;
        boolean retryable = false;
        if (job != null) {
            switch (job.getState()) {
                case QUEUED:
                case UPLOADING:
                case AWAITING_CONFIRMATION:
                    cancellable = true; break;
                case SUCCEEDED:
                    deletable = true; break;
                case FAILED:
                    retryable = true;
                    deletable = true; break;
                case CANCELLED:
                    retryable = true; break;
                default: break;
            }
        }

        // Enabled follows only the permission flags; visibility below decides which buttons
        // appear. Cancel uses canDelete.
        cancelButton.setEnabled(canDelete);
        retryButton.setEnabled(canCopy);
        deleteExportButton.setEnabled(canDelete);
        boolean buttonsChanged = false;
        buttonsChanged |= showHideButton(cancelButton, RES_CANCEL, job, cancellable);
        buttonsChanged |= showHideButton(deleteExportButton, RES_DELETE, job, deletable);
        buttonsChanged |= showHideButton(retryButton, RES_RETRY, job, retryable);
        // A visibility change alters the FlowLayout of the action row, so the panel is relaid out
        // and repainted only then.
        if (buttonsChanged) {
            revalidate();
            repaint();
        }
    }
    
    /**
     * Enabled only with copy permission and at least one FAILED job in the model.
     */
    private void updateRetryAllButton() {
        retryAllButton.setEnabled(canCopy && anyFailedJobs());
    }
    
    private boolean anyFailedJobs() {
        for (ExportJob job : tableModel.entries) {
            if (job.getState() == ExportJob.ExportJobState.FAILED) { return true; }
        }
        return false;
    }
    
    /**
     * Context buttons sit left-aligned in the centre and Retry all sits at the right. Cancel and
     * Retry all start visible but disabled; Delete and Retry start hidden.
     */
    private Component getActionsPanel() {
        JPanel actionsPanel = new JPanel(new BorderLayout());
        
        JPanel contextPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        actionsPanel.add(contextPanel, BorderLayout.CENTER);
        
        JPanel staticPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        actionsPanel.add(staticPanel, BorderLayout.EAST);
        
        cancelButton = createButton("Cancel job", true, contextPanel, new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) { cancelJobPressed(); }
        });
        cancelButton.setEnabled(false);
        
        retryAllButton = createButton("Retry all", true, staticPanel, new ActionListener() {
            @Override public void actionPerformed(ActionEvent ev) {
                try {
                    // Refuses to retry while the server is frozen; other failures are passed to
                    // ui.error.
                    if (ui.isServerFrozen()) {
                        ui.errorBox("Error", "Error accessing the filespaces");
                        return;
                    }
                    
                    ui.getServer().retryExportJobs();
                }
                catch (Exception x) {ui.error(x);}
            }
        });
        retryAllButton.setEnabled(false);
        
        createCompletedJobButtons(contextPanel);
        createFailedJobButton(contextPanel);
        return actionsPanel;
    }
    
    private void createCompletedJobButtons(JPanel panel) {
        // The button is created with the resource key as its text; showHideButton sets the real
        // text before it is ever made visible.
        deleteExportButton = createButton(RES_DELETE, false, panel, new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {deleteExportPressed();}
        });
    }
    
    private void createFailedJobButton(JPanel panel) {
        retryButton = createButton(RES_RETRY, false, panel, new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {retryPressed();}
        });
    }
    
    /**
     * A null panel leaves the button unattached.
     */
    private JButton createButton(String resourceName, boolean visible, JPanel panel, ActionListener al) {
        JButton b = new JButton(resourceName);
        b.setVisible(visible);
        b.addActionListener(al);
        if(panel!=null) {
            panel.add(b);
        }
        return b;
    }
    
    /**
     * Cancels through the same server deleteExportJob call that Delete uses. The finally block
     * restores the cursor even when an error box is shown.
     */
    private void cancelJobPressed() {
        Cursor cursor = parentFrame.getCursor();
        parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try { ui.getServer().deleteExportJob(getSelectedExportJob()); }
        catch (Throwable e) { ui.errorBox("Error Cancelling Job", e.getMessage()); return; }
        finally { parentFrame.setCursor(cursor); }
    }
    
    /**
     * Checks the frozen state before touching the cursor. A lock failure gets its own message,
     * built for the "delete export" operation.
     */
    private void deleteExportPressed() {
        if (ui.isServerFrozen()) {
            ui.errorBox("Error", "Error accessing the filespaces");
            return;
        }
        
        Cursor cursor = parentFrame.getCursor();
        parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            ui.getServer().deleteExportJob(getSelectedExportJob());
        }
        catch (UnableToLockException ul) { ui.errorBox("Unable to Lock", ul.getMessage("delete export")); return; }
        catch (Throwable e) { ErrorBox.show(parentFrame, e); return; }
        finally { parentFrame.setCursor(cursor); }
    }
    
    private void retryPressed() { retry(getSelectedExportJob()); }
    
    /**
     * The frozen check sits inside the try, so every failure, including one from the server call,
     * ends in an error box.
     */
    private void retry(ExportJob job) {
        try {
            if (ui.isServerFrozen()) {
                ui.errorBox("Error", "Error accessing the filespaces");
                return;
            }
            
            ui.getServer().retryExportJob(job);
        }
        catch (Throwable e) { ErrorBox.show(parentFrame, e); }
    }
    
    /**
     * Adds a job pushed from the server to the model.
     */
    public void exportJobAdded(ExportJob job) {
        tableModel.add(job, true);
    }
    
    /**
     * Ignores jobs not in the model. The view row is captured before the update, so the selection
     * lands on the same visible position. The flag passed is true when old jobs are excluded.
     */
    public void exportJobDeleted(ExportJob job) {
        int index = tableModel.getRowIndex(job);
        if (index == -1) { return; }
        int convIndex = table.convertRowIndexToView(index);
        tableModel.update(job, !includeOldCheckBox.isSelected());
        table.setSelectedRow(convIndex);
    }
    
    /**
     * Remembers the job's view row, reruns the full search, then reselects the job's new row. If
     * the job has vanished, it reselects the old position, or row 0 if the job was never listed.
     * For example, a job at view row 3 that drops out leaves row 3 selected. It then applies the
     * pushed job and refreshes the buttons for whatever is selected.
     */
    public void exportJobUpdated(ExportJob job) {
        int oldIndex = tableModel.getRowIndex(job);
        int convIndex = 0;
        if (oldIndex != -1) {
            convIndex = table.convertRowIndexToView(oldIndex);
        }
        searchJobs();
        
        int index = tableModel.getRowIndex(job);
        int newIndex = index == -1 ? convIndex : table.convertRowIndexToView(index);
        table.setSelectedRow(newIndex);
        try { tableModel.update(job, false); }
        catch (Throwable e) { ErrorBox.show(parentFrame, e); }
        
        ExportJob selectedJob = getSelectedExportJob();
        if (selectedJob != null) {
            jobSelected(selectedJob);
        }
    }
    
    /**
     * Clears the selection first, so a null or unknown id leaves nothing selected. Rows are
     * matched by id equality.
     */
    public void selectExportJob(Long jobId) {
        table.clearSelection();
        if (jobId != null) {
            for (ExportJob job : tableModel.entries) {
                if (job.getId().equals(jobId)) {
                    selectExportJob(job);
                    return;
                }
            }
        }
    }
    
    /**
     * Calls jobSelected directly so the buttons match the job without waiting on the selection
     * listener.
     */
    public void selectExportJob(ExportJob job) {
        table.setSelectedRow(job);
        jobSelected(job);
    }
    
    /**
     * Rows of FAILED jobs get a pink background, or orange with black text when selected; all
     * other rows use the table's normal and selection colours.
     */
    private static class ExportsTableCellRenderer extends RowOrientedTableCellRenderer<ExportJob> {
        private static final long serialVersionUID = 1L;
        private static final Color BG_PROBLEM = new Color(255, 170, 170);
        private static final Color BG_PROBLEM_SEL = Color.ORANGE;
        private static final Color FG_PROBLEM_SEL = Color.BLACK;

        public ExportsTableCellRenderer(ExportJobTableModel model) {
            super(model);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The renderer receives a view row, which must be converted to a model index before
            // looking up the job.
            ExportJob job = model.getRow(table.convertRowIndexToModel(row));
            if (isSelected) {
                if (job.getState() == ExportJob.ExportJobState.FAILED) { setBackground(BG_PROBLEM_SEL); setForeground(FG_PROBLEM_SEL); }
                else { setBackground(table.getSelectionBackground()); setForeground(table.getSelectionForeground()); }
            }
            else { setForeground(table.getForeground());
                if (job.getState() == ExportJob.ExportJobState.FAILED) { setBackground(BG_PROBLEM); }
                else {setBackground(table.getBackground()); }
            }
            return component;
        }
    }
    
    /**
     * Empties the model so no stale jobs remain after the connection goes.
     */
    public void disconnecting() { tableModel.clear(); }
}
