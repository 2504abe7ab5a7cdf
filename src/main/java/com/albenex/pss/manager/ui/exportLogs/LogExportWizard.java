/*
 * Runs a two-step Swing wizard that takes optional user notes and then exports log files into a
 * timestamped folder on the desktop, zips that folder and deletes it. initWizard chains the
 * settings step to the exporting step. Showing the exporting step disables the buttons and starts
 * a background thread that runs doLogExport and then logExportComplete. doLogExport reports each
 * stage through logProgress, which raises the shared status field and appends lines to the
 * progress area on the event thread. logExportComplete then, on the event thread, sets the result
 * label, shows a dialog chosen by status and re-enables the back and finish buttons.
 */
package com.albenex.pss.manager.ui.exportLogs;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.model.PssServerSession;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.manager.ui.components.UiWizard;
import com.albenex.pss.manager.ui.components.Wizard;
import com.albenex.pss.manager.ui.components.WizardCommentStep;
import com.albenex.pss.manager.ui.components.WizardStep;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Also serves as its own wizard listener: aboutToLeaveStep allows every step change and
 * wizardClosed does nothing.
 */
public class LogExportWizard extends UiWizard implements Wizard.WizardListener{
    private static final Log LOG = Log.makeLog();

    /**
     * Foreground colours for resultLabel, chosen per Status in updateResultsLabel.
     */
    private static final Color LOG_OK_COLOUR = new Color(48,128,48);
    private static final Color LOG_WARN_COLOUR = new Color(128,48,48);
    private static final Color LOG_FAIL_COLOUR = new Color(128,48,48);

    /**
     * Passed to the WizardCommentStep constructors: the exporting step's back target is SETTINGS
     * and the settings step is given EXPORTING.
     */
    private static final String SETTINGS_IDENTIFIER = "SETTINGS";
    private static final String EXPORTING_IDENTIFIER = "EXPORTING";

    private Wizard wizard;

    /**
     * Read by the export thread once, when the export starts.
     */
    JTextArea notesField;
    /**
     * Filled only through logProgress, which appends one line per message.
     */
    JTextArea progressField;

    enum Status {
        OK,
        WARNINGS,
        FAILED
    };
    /**
     * Worst outcome so far in the current export run; displayingStep resets it to OK and only
     * logProgress raises it, never lowering it within a run.
     */
    Status status=Status.OK;

    /**
     * Set by doLogExport on the export thread before any file is written, so it is non-null by the
     * time logExportComplete shows the OK or WARNINGS dialog.
     */
    private File zipFile;
    JLabel resultLabel =new JLabel();

    /**
     * The whole wizard is built here, so any failure while creating steps propagates out of the
     * constructor.
     */
    public LogExportWizard( UiFrame parentFrame ) throws Exception {
        super(parentFrame);
        initWizard();
    }

    /**
     * Any Throwable from construction or from showing is passed to the frame's UI error handler
     * instead of propagating to the caller.
     */
    public static void start( UiFrame parentFrame ) {
        try {
            LogExportWizard wiz = new LogExportWizard(parentFrame);
            wiz.show();
        }
        catch( Throwable t ) {
            parentFrame.getUi().error(t);
        }
    }

    public Wizard.WizardResult show() {
        return wizard.show();
    }

    private void initWizard() throws Exception {
        wizard = new Wizard(parentFrame, "Export Logs Wizard");

        //
        // Create all the wizard steps.
        //
        WizardStep settingsStep = wizard.addStep(makeSettingsStep());
        WizardStep exportingStep = wizard.addStep(makeExportingStep());

        //
        // Fill in the step navigation fields.
        //
        WizardStep[] steps = { settingsStep, exportingStep };
        // With two steps: settings gets back null and next set to the exporting step's identifier;
        // exporting gets back set to the settings identifier and next set to WIZARD_FINISH.
        for (int s=0; s<steps.length; s++) {
            WizardStep step = steps[s];
            step.setBackIdentifier(s==0 ? null : steps[s-1].getIdentifier());
            step.setNextIdentifier(s==steps.length-1 ? "WIZARD_FINISH" : steps[s+1].getIdentifier());
        }

        wizard.setCurrentStep(steps[0].getIdentifier());

        wizard.addListener(this);
    }

    private WizardStep makeSettingsStep() {
        notesField = new JTextArea(5, 30);
        notesField.setLineWrap(true);
        notesField.setWrapStyleWord(true);
        JScrollPane notesSp = new JScrollPane(notesField, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        JLabel notesLabel = new JLabel("Additional notes (optional)");

        Container box = new JPanel(new BorderLayout());
        box.add(notesLabel, BorderLayout.NORTH);
        box.add(notesSp, BorderLayout.CENTER);
        box.add(Box.createVerticalStrut(20), BorderLayout.SOUTH);

        // The null and EXPORTING_IDENTIFIER arguments mirror the navigation the loop in initWizard
        // sets for the first step.
        return new WizardCommentStep(wizard.getDialog(),
            "Export Log files",
            StringUtil.html("You can export the application log files, which will be saved as a zip file on your desktop.", 70),
            box,
            null,
            EXPORTING_IDENTIFIER )
        {

            public void displayingStep() {
                // Puts the caret in the notes area as soon as the step appears, so the user can
                // type straight away.
                notesField.grabFocus();
            }
        };
    }

    private WizardStep makeExportingStep() {
        progressField = new JTextArea(10, 30);
        progressField.setLineWrap(true);
        progressField.setWrapStyleWord(true);
        progressField.setEditable(false);
        JScrollPane progressSp = new JScrollPane(progressField, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Clears the label before any export has run; resultLabel already exists from its field
        // initialiser.
        updateResultsLabel(null);

        Container box = new JPanel(new BorderLayout());
        box.add(new JLabel("Progress:"), BorderLayout.NORTH);
        box.add(progressSp, BorderLayout.CENTER);
        box.add(resultLabel, BorderLayout.SOUTH);

        return new WizardCommentStep(wizard.getDialog(),
            "Exporting log files...",
            StringUtil.html(Brand.getManagerName()+" is now exporting the log files and saving them as a zip file on your desktop.", 70),
            box,
            SETTINGS_IDENTIFIER,
            null )
        {
            public void displayingStep() {
                // All three buttons stay disabled while the export runs; logExportComplete
                // re-enables back and next/finish but leaves cancel disabled.
                getWizard().setCancelButtonEnabled(false);
                getWizard().setBackButtonEnabled(false);
                getWizard().setNextFinishButtonEnabled(false);
                // Resetting status and both text areas makes a second run, after going back to the
                // settings step, start from a clean state.
                status = Status.OK;
                progressField.setText( "" );
                resultLabel.setText("");

                // Spin up a thread to perform the log export, and return.
                //
                Thread t = new Thread(new Runnable(){
                    public void run() {
                        doLogExport(notesField.getText());
                        // Runs only after doLogExport returns, so the summary and dialog reflect
                        // every stage of the export.
                        logExportComplete();
                    }
                }, "logExporter");
                t.start();
            }
        };
    }

    /**
     * msg goes through String.format, so a literal percent sign in it must be written as %%.
     * Severity only rises: a WARNINGS message while status is FAILED leaves it FAILED, and a
     * FAILED message always sets FAILED.
     */
    private void logProgress( Status status, String msg, Object ... args ) {
        msg = String.format(msg, args);
        String logMessage;
        if (status==Status.FAILED) {
            logMessage = "FAIL: "+msg;
            this.status = Status.FAILED;
            LOG.error(logMessage);
        }
        else if ( status==Status.WARNINGS) {
            // Only OK is promoted, so an earlier failure is never downgraded to a warning.
            if (this.status==Status.OK) {
                this.status = Status.WARNINGS;
            }
            logMessage = "WARN: "+msg;
            LOG.warn(logMessage);
        }
        else {
            logMessage = msg;
            LOG.info(logMessage);
        }

        // The Swing text area is updated on the event thread, not the export thread.
        final String line = logMessage;
        // invokeLater keeps the lines in call order, and moving the caret to the end keeps the
        // newest line in view.
        SwingUtilities.invokeLater(new Runnable(){public void run(){
            progressField.append(line);
            progressField.append("\n");
            progressField.setCaretPosition(progressField.getDocument().getLength());
        }});
    }

    /**
     * invokeAndWait blocks the export thread until the event thread has run the block, including
     * the modal dialog. A Throwable from it, such as an interruption, is only logged, and the
     * buttons then stay disabled.
     */
    final void logExportComplete() {
        try {
            // The leading newline leaves a blank line before the summary; an OK run adds no
            // summary line.
            if (status==Status.FAILED) logProgress(status, "\nThe log export failed.");
            else if (status==Status.WARNINGS) logProgress(status, "\nThe log export succeeded, but with warnings.");
            SwingUtilities.invokeAndWait(new Runnable(){public void run(){

                updateResultsLabel(status);

                switch (status) {
                    case OK:
                        // Only the file name is shown here; the full path was already written to
                        // the progress area at the zipping stage.
                        JOptionPane.showMessageDialog(wizard.getDialog(), "The logs have been successfully exported to a zip file on your desktop:\n\n"+zipFile.getName(), "Export logs", JOptionPane.INFORMATION_MESSAGE);
                        break;
                    case WARNINGS:
                        JOptionPane.showMessageDialog(wizard.getDialog(), "The logs have been exported - with warnings - to a zip file on your desktop:\n\n"+zipFile.getName(), "Export logs - warning", JOptionPane.WARNING_MESSAGE);
                        break;
                    case FAILED:
                        JOptionPane.showMessageDialog(wizard.getDialog(), "Sorry - the log files could not be exported at this time.", "Export log entries failed", JOptionPane.ERROR_MESSAGE);
                        break;
                    default:
                        break;
                }

                wizard.setBackButtonEnabled(true);
                wizard.setNextFinishButtonEnabled(true);
            }});
        }
        catch( Throwable t ) {
            LOG.error(t, "Error handling logExportComplete event");
        }
    }

    /**
     * A null status clears the text but leaves the previous foreground colour in place.
     */
    private void updateResultsLabel(Status status) {
        if (status == null) {
            resultLabel.setText("");
        }
        else {
            switch (status) {
            case OK:
                resultLabel.setForeground(LOG_OK_COLOUR);
                resultLabel.setText("The task completed successfully.");
                break;
            case WARNINGS:
                resultLabel.setForeground(LOG_WARN_COLOUR);
                resultLabel.setText("The task completed, but with warnings.");
                break;
            case FAILED:
                resultLabel.setForeground(LOG_FAIL_COLOUR);
                resultLabel.setText("The task failed.");
                break;
            default:
                LOG.error("Unsupported status "+status);
                resultLabel.setText("");
                break;
            }
        }
    }

    /**
     * Perform all the log export tasks - this is called on the appropriate
     * background thread.
     */
    final void doLogExport(String notes) {
        // The folder name is pss_logs_ followed by the time to the second. Two exports within the
        // same second give the same name, mkdirs then returns false and the run fails.
        DateFormat df = new SimpleDateFormat( "yyyyMMdd_HHmmss" );

        File rootFolder = OsUtil.getDesktopFolder();
        File logFolder = new File( rootFolder, "pss_logs_"+df.format(new Date()) );
        // The zip sits next to the folder, with the folder name plus .zip.
        zipFile = new File( rootFolder, logFolder.getName()+".zip" );

        boolean zippedOk = false;
        // If the folder cannot be created, no step of the export runs and status becomes FAILED.
        if (!logFolder.mkdirs()) {
            LOG.error("Can't create export log entries folder: %s", logFolder.getAbsolutePath());
            logProgress(Status.FAILED, "Sorry - I cannot create a temporary file to hold the exported log entries.");
        }
        else try {
            // Write out what notes the user provided - these may or may not help the
            // support team diagnose the issue, but the user might include useful
            // information in here to say what they were doing when the problem occurred.
            //
            logProgress(Status.OK, "Writing out notes...");
            // A failure to write notes.txt is only a warning; the export goes on without it.
            try (PrintWriter pw = new PrintWriter(new File(logFolder, "notes.txt"))) {
                pw.println("NOTES:");
                pw.println(StringUtil.defaultIfEmpty(notes, "(no notes)"));
            }
            catch( Throwable t ) {
                LOG.error( t, "Error writing out notes to log folder" );
                logProgress(Status.WARNINGS, "There was a problem writing out the notes.");
            }

            // Use the 'busy' cursor.
            //
            wizard.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Get the service log.
            //
            logProgress(Status.OK, "Exporting service log entries...");
            {
                File serverLogFile = new File( logFolder, "service.log" );
                try (FileOutputStream fileOutputStream = new FileOutputStream(serverLogFile)) {
                    PssServerSession session = ui.getServer();
                    // When the server session is still valid, the live service log is streamed
                    // through a temporary server resource. Otherwise the UI supplies the service
                    // log entries itself.
                    if (session.checkIfStillValid()) {
                        // update to 'live' logs
                        ServiceResource.ServiceLogResource serviceResource = ui.getServer().createServiceLogResource("service-logs");
                        try {
                            serviceResource.transfer(ui.getServer(), fileOutputStream);
                        } finally {
                            // The temporary service resource is deleted whether or not the
                            // transfer succeeds.
                            ui.getServer().deleteServiceResource(serviceResource);
                        }
                        fileOutputStream.flush();
                    } else {
                        ui.getServiceLogEntries(fileOutputStream);
                        fileOutputStream.flush();
                    }
                } catch (Throwable t) {
                    LOG.error(t, "Error writing out server logs to file: %s", serverLogFile.getAbsolutePath());
                    logProgress(Status.WARNINGS, "There was a problem exporting the service log entries.");
                }
            }

            // Get the UI logs.
            //
            logProgress(Status.OK, "Exporting ui log entries");
            File uiLogFile = new File( logFolder, "ui.log" );
            // The UI log entries are written as UTF-8 text to ui.log in the export folder.
            try (Writer fwriter = IoUtil.utf8Writer(uiLogFile)) {
                String uiLogEntries = ui.getUiLogEntries();
                fwriter.append(uiLogEntries);
                fwriter.flush();
            }
            catch( Throwable t ) {
                LOG.error(t, "Error writing out ui logs to file: %s", uiLogFile.getAbsolutePath());
                logProgress(Status.WARNINGS, "There was a problem exporting the ui log entries.");
            }

            // Zip 'em up.
            //
            logProgress(Status.OK, "Zipping logged entries to file: %s", zipFile.getAbsolutePath());
            try {
                // zipFolder returning false and zipFolder throwing both mark the run FAILED.
                zippedOk = FileUtil.zipFolder( logFolder, zipFile );
                if (!zippedOk) {
                    logProgress(Status.FAILED, "There was a problem zipping the log folders.");
                }
            }
            catch( Throwable t ) {
                LOG.error(t, "Error zipping logs folder: %s", logFolder.getPath());
                logProgress(Status.FAILED, "There was a problem zipping the log folders.");
            }

            // Delete the log folder once it is zipped up, but use best endeavours
            // only.
            //
            if (zippedOk){
                boolean deletedOk = IoUtil.deleteDir(logFolder);
                if (deletedOk) {
                    LOG.info("The temporary folder %s was deleted successfully", logFolder.getAbsolutePath());
                } else {
                    LOG.warn("The deletion of the temporary folder %s was failed", logFolder.getAbsolutePath());
                }

            }else{
                LOG.warn("Something went wrong with the zipping");
            }
        }
        catch( Throwable t ) {
            LOG.error(t, "Error exporting logs");
            logProgress(Status.FAILED, "There was a problem exporting the log entries.");
        }
        finally {
            // Put the cursor back to the default again.
            //
            wizard.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    @Override
    public boolean aboutToLeaveStep(WizardStep step) {
        // Returning true lets the wizard leave any step without checks.
        return true;
    }

    @Override
    public void wizardClosed(Wizard.WizardResult result) {
        // Nothing to do
    }
}
