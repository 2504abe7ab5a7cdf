/*
 * Builds and reads a dialog for the audit log search terms. Terms already fixed by the caller,
 * such as a device, video file, incident or export job, appear as read-only info rows. All the
 * other terms are editable inputs prefilled from the same LogSearchTerms object. A date-range
 * combo controls the nested From/To combos and date pickers: they are enabled only for the custom
 * range. okay checks the chosen dates and writes every editable term back into that object, and
 * getSearchTerms returns it after OK.
 */
package com.albenex.pss.manager.ui.search;

import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.search.LogSearchTerms;
import com.albenex.pss.manager.ui.InputDialog;
import com.albenex.pss.manager.ui.Selectables;
import com.albenex.pss.manager.ui.components.DateTimePicker;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Search dialog with all search terms, some of which will be
 * fixed depending on how the dialog was invoked (e.g. for
 * device x).
 */
public class SearchLogDialog extends InputDialog {
    private static final long serialVersionUID = 1L;

    /**
     * The caller's object, edited in place by okay and returned unchanged in identity by
     * getSearchTerms.
     */
    private transient LogSearchTerms terms;

    private Selectables<DateRange>              dateRangeSelect;
    private Selectables<TimeRange>              startSelect;
    private Selectables<TimeRange>              endSelect;
    private DateTimePicker                      startPicker;
    private DateTimePicker                      endPicker;
    private Selectables<DeviceShim>             devicesSelectionModel;
    private Selectables<AuditEntry.EventType>   eventTypeSelectionModel;
    private Selectables<AuditFilterUser>        auditableUserSelectionModel;
    private JComboBox<Object>                   startComboBox;
    private JComboBox<Object>                   endComboBox;
    private JTextField                          signatureTextField;
    private JTextField                          messageTextField;

    /**
     * Chooses, for each end of a custom range, whether that end is left open or taken from its
     * date picker.
     */
    private enum TimeRange {
        ANY_TIME("Any time"),
        THIS_DATE("This date");

        private String name;
        TimeRange(String name) {
            this.name = name;
        }

        /**
         * A single shared list that backs both the From and To combos.
         */
        public static List<TimeRange> times = CollectionUtil.list(new TimeRange[]{ANY_TIME, THIS_DATE});

        public String toString() {
            return name;
        }
    }

    /**
     * days is null for ANY_TIME and ON_SPECIFIED_DATES, so okay calls getDays only for the two
     * fixed-length ranges.
     */
    public static enum DateRange {
        ANY_TIME         ("Any Time",      null),
        LAST_7_DAYS      ("In last 7 days", 7),
        LAST_30_DAYS     ("In last 30 days", 30),
        ON_SPECIFIED_DATES("Custom...",    null);

        private String name;
        private Integer days; //number of days before today

        DateRange(String name, Integer days) {
            this.name = name;
            this.days = days;
        }

        public String toString() {
            return name;
        }

        /** Return the days for this date range. hasDays()
         * must return <code>true</code> or an assertion
         * error may result.
         */
        public Integer getDays() {
            // Checked only when assertions are enabled; otherwise a null is returned as is.
            assert days != null;
            return days;
        }

        public boolean hasDays() {
            return days != null;
        }
    }

    public SearchLogDialog(UiFrame owner, LogSearchTerms logSearchTerms) throws Exception {
        super(owner, "Search "+logSearchTerms.getFixSearchDescription(), "Search terms");
        terms = logSearchTerms;

        initialise();
    }

    public LogSearchTerms getSearchTerms() {
        // Like getDays, this check applies only with assertions enabled, so callers must
        // themselves read the terms only after OK.
        assert wasOkPressed();
        return terms;
    }

    //InputDialog method ---------------------------------------------

    @Override
    protected void populateInputPanel(InputDialogPanel panel) throws Exception {
        // Fixed terms are shown only as info rows. okay never writes the video file, incident or
        // export terms, and writes the device only when it is not fixed.
        if (terms.isDeviceFixed()) {
            panel.addSelectableInfo("Device", terms.getDevice().getDisplayId(), true);
        }
        if (terms.isVideoFileFixed()) {
            panel.addSelectableInfo("Video File", terms.getVideoFileUrn(), true);
        }
        if (terms.isIncidentFixed()) {
            panel.addSelectableInfo("Incident", terms.getIncidentReference().signature, true);
        }
        if (terms.isExportFixed()) {
            panel.addSelectableInfo("Export Job", terms.getExportSignature(), true);
        }

        DateRange dateRange = terms.getDateRange();
        dateRangeSelect = new Selectables<SearchLogDialog.DateRange>(null/*no none*/, DateRange.values(), dateRange);
        JComboBox<Object> dateRangeComboBox = new JComboBox<Object>(dateRangeSelect);
        dateRangeComboBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                dateRangeChanged();
            }
        });
        panel.addInput("Time range", dateRangeComboBox);

        // ON_SPECIFIED_DATES date range - nested combo+datepickers for start/end dates

        TimeRange startSelection = TimeRange.ANY_TIME;
        Date startDate = null;
        if (terms.hasStartDate()) {
            startDate = terms.getStartDate();
            startSelection = TimeRange.THIS_DATE;
        }
        startSelect = new Selectables<SearchLogDialog.TimeRange>(null/*no none*/, TimeRange.times, startSelection);
        startComboBox   = new JComboBox<Object>(startSelect);
        // Both combos and pickers start disabled. The dateRangeChanged call further down enables
        // them only for the custom range.
        startComboBox.setEnabled(false);
        startComboBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                startChanged();
            }
        });
        startPicker = new DateTimePicker(startDate, false, true, false, false);
        startPicker.setEnabled(false);

        JPanel startBox = InputDialogPanel.NonExpandingPanel.hbox(new Component[]{startComboBox, startPicker});
        panel.addInput("From", startBox);

        TimeRange endSelection = TimeRange.ANY_TIME;
        Date endDate = null;
        if (terms.hasEndDate()) {
            endDate = terms.getEndDate();
            endSelection = TimeRange.THIS_DATE;
        }
        endSelect = new Selectables<SearchLogDialog.TimeRange>(null/*no none*/, TimeRange.times, endSelection);
        endComboBox   = new JComboBox<Object>(endSelect);
        endComboBox.setEnabled(false);
        endComboBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                endChanged();
            }
        });
        endPicker = new DateTimePicker(endDate, false, true, false, false);
        endPicker.setEnabled(false);

        endPicker.setEnabled(endSelection == TimeRange.THIS_DATE);
        JPanel endBox = InputDialogPanel.NonExpandingPanel.hbox(new Component[]{endComboBox, endPicker});
        panel.addInput("To", endBox);
        // This must come after both pickers exist, because dateRangeChanged enables or disables
        // the combos and both pickers from the current selections.
        dateRangeChanged();

        if (!terms.isDeviceFixed()) {
            // The device chooser is built only when the device is not fixed, so
            // devicesSelectionModel stays null otherwise, which okay checks.
            devicesSelectionModel  = new Selectables<DeviceShim>("Any device", ui.getServer().getConfiguredDevices(), terms.getDevice());
            JComboBox<Object> devicesComboBox = new InputDialogPanel.NonExpandingComboBox<>(devicesSelectionModel);
            // The combo's width is computed from this prototype string instead of the longest
            // device entry.
            devicesComboBox.setPrototypeDisplayValue("XXXXXXXXXXXXXXX");
            devicesComboBox.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value,
                                                              int index, boolean isSelected,
                                                              boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value instanceof DeviceShim) {
                        // Entries are shown by their display id instead of their toString.
                        setText(((DeviceShim)value).getDisplayId());
                    }
                    return this;
                }
            });
            panel.addInput("Device", devicesComboBox);
        }

        AuditEntry.EventType[] events = AuditEntry.EventType.values();
        // values() returns a new array on each call, so sorting it here does not affect the enum
        // itself.
        Arrays.sort(events, AuditEntry.eventTypeComparator);
        eventTypeSelectionModel  = new Selectables<AuditEntry.EventType>("Any type", events, terms.getEventType());
        JComboBox<Object> eventTypeComboBox = new InputDialogPanel.NonExpandingComboBox<>(eventTypeSelectionModel);
        panel.addInput("Type", eventTypeComboBox);

        List<AuditFilterUser> auditFilterUsers = ui.getServer().getAllAuditableUsers();
        // The users are sorted by full username before they reach the selection model, so the
        // combo lists them in that order.
        Collections.sort(auditFilterUsers, AuditFilterUser.fullUsernameComparator);
        auditableUserSelectionModel  = new Selectables<AuditFilterUser>("Any user", auditFilterUsers, terms.getAuditableUserShim());
        JComboBox<Object> auditableUserComboBox = new InputDialogPanel.NonExpandingComboBox<>(auditableUserSelectionModel);
        auditableUserComboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                                                          int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof AuditFilterUser) {
                    setText(((AuditFilterUser)value).getFullUsername());
                }
                return this;
            }
        });
        panel.addInput("User", auditableUserComboBox);

        signatureTextField = new JTextField(terms.getSignatureOrUserText(), 24);
        panel.addInput("File/job/incident signature", signatureTextField);

        messageTextField   = new JTextField(terms.getMessageText(), 24);
        panel.addInput("Message text", messageTextField);
    }

    private void dateRangeChanged() {
        DateRange dateRange = dateRangeSelect.getSelection();
        // The nested combos are usable only for the custom range. Rechecking both pickers
        // afterwards means that leaving the custom range also disables any enabled picker.
        startComboBox.setEnabled(dateRange == DateRange.ON_SPECIFIED_DATES);
        endComboBox.setEnabled(dateRange == DateRange.ON_SPECIFIED_DATES);
        startChanged();
        endChanged();
    }

    private void startChanged() {
        boolean specificDate = dateRangeSelect.getSelection() == DateRange.ON_SPECIFIED_DATES;
        boolean specificStart = startSelect.getSelection() == TimeRange.THIS_DATE;
        // A picker is enabled only when the range is custom and its combo says THIS_DATE; custom
        // with ANY_TIME leaves it disabled.
        startPicker.setEnabled(specificDate && specificStart);
    }

    private void endChanged() {
        boolean specificDate = dateRangeSelect.getSelection() == DateRange.ON_SPECIFIED_DATES;
        boolean specificEnd = endSelect.getSelection() == TimeRange.THIS_DATE;
        endPicker.setEnabled(specificDate && specificEnd);
    }

    @Override
    protected void okay() {
        Date startDate = null;
        Date endDate = null;

        DateRange dateRange = dateRangeSelect.getSelection();
        switch (dateRange) {

            case ANY_TIME:
                break;

            case LAST_7_DAYS:
            case LAST_30_DAYS:
                // For example, LAST_7_DAYS gives 7 days before now, moved to the start of that day
                // in the default time zone. The end date stays null, so the range runs up to the
                // present.
                startDate = DateUtil.startOfDay(DateUtil.nDaysBefore(new Date(),
                                                   dateRange.getDays(),
                                                   TimeZone.getDefault(),
                                                   Locale.getDefault()));
                break;

            case ON_SPECIFIED_DATES:
                // Each end is checked and read only when set to THIS_DATE. A failed check returns
                // early, leaving the dialog open and the terms untouched.
                if (startSelect.getSelection() != TimeRange.ANY_TIME) {
                    if (!validate(null, startPicker, false, "From time")) {
                        return;
                    }
                    startDate = startPicker.getDateTime();
                }
                if (endSelect.getSelection() != TimeRange.ANY_TIME) {
                    if (!validate(null, endPicker, false, "To time")) {
                        return;
                    }
                    endDate = endPicker.getDateTime();
                }

                // An open end on either side skips the ordering check. When both ends are set, an
                // end earlier than the start shows an error and keeps the dialog open.
                if ((startDate != null) && (endDate != null)
                    && DateUtil.isBefore(endDate, startDate)) {
                    errorBox(null, "End Date", "The End date cannot be earlier than the Start date");
                    return;
                }
                break;

            default:
                throw new UnsupportedOperationException("Unsupported dateRange: "+dateRange);
        }

        // The terms are written only after every check has passed, so a rejected OK never leaves
        // them partly updated.
        terms.setDateRange(dateRange);
        terms.setStartDate(startDate);
        terms.setEndDate(endDate);
        if (!terms.isDeviceFixed() && (devicesSelectionModel != null)) {
            terms.setDevice(devicesSelectionModel.getSelection());
        }
        terms.setEventType(eventTypeSelectionModel.getSelection());
        terms.setAuditableUserShim(auditableUserSelectionModel.getSelection());
        terms.setSignatureOrUserText(signatureTextField.getText());
        terms.setMessageText(messageTextField.getText());
        close(true);
    }
}
