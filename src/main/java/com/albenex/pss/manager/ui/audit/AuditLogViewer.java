/*
 * Shows the server's audit log entries in a Swing window and lets the user narrow the query,
 * export the results and open files attached to entries. Showing the window runs searchEntries,
 * which sends every filter in the shared searchTerms to the server, then fills the table through
 * setEntries and rewrites the summary label through searchTermsToString. The Search dialog
 * replaces searchTerms and Clear resets it in place, and both then search again. Selecting a row
 * asks the server for an attached file and then refreshes the HTML details pane and the View
 * button. Registered as a UiListener, the window hides and disposes itself when the UI shuts down.
 */
package com.albenex.pss.manager.ui.audit;

import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.IncidentReference;
import com.albenex.pss.manager.model.search.LogSearchTerms;
import com.albenex.pss.manager.ui.ErrorBox;
import com.albenex.pss.manager.ui.ListTable;
import com.albenex.pss.manager.ui.Ui;
import com.albenex.pss.manager.ui.UiListener;
import com.albenex.pss.manager.ui.ViewFileDialog;
import com.albenex.pss.manager.ui.components.HtmlPane;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.manager.ui.search.SearchLogDialog;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.media.ResourceLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A frame that queries the server through the ui field it inherits from UiFrame, and listens to
 * the Ui so that a shutdown closes it.
 */
public class AuditLogViewer extends UiFrame implements UiListener {
	private static final long serialVersionUID = 1L;
	private static final Log LOG = Log.makeLog();
	private static final String VIEW_FILE_LABEL = "View this file";
	private static final String NOTHING_SELECTED_TEXT = "<html><body>Select an entry to see its details.</body></html>";
	/**
	 * Gives minute precision for the dates in the search summary label, while dateFormat below
	 * adds seconds for the details heading.
	 */
	private static final DateFormat SEARCH_TERMS_DF = new SimpleDateFormat("MMM-dd yyyy HH:mm");
	/**
	 * The server is asked for MAX_ROWS + 1 rows, so getting back 3001 shows that more than 3000
	 * entries matched; the truncation message in setEntries spells out 3000 and must change along
	 * with this value.
	 */
	private static final int MAX_ROWS = 3000;
	private static final String ICON_PATH_WARNING = "com/albenex/pss/manager/resources/warning_16.png";
	/**
	 * Loaded once when the class loads; setEntries shows it beside the truncation message, and
	 * getWarningIcon hands it out to other code.
	 */
	private static final ImageIcon warningIcon = ResourceLoader.createIcon(ICON_PATH_WARNING);
	private final DateFormat dateFormat = new SimpleDateFormat("MMM-dd yyyy HH:mm:ss");

	private JButton viewFileButton;
	private JButton exportBtn;
	private ListTable<AuditEntry> table;
	private AuditLogTableModel tableModel;
	private JButton searchBtn;
	private JButton clearSearchBtn;
	private JLabel searchTermsLabel;
	private JPanel searchPanel;
	/**
	 * The current filter: the Search dialog swaps it for a new object, Clear resets it in place,
	 * and searchEntries and searchTermsToString both read it.
	 */
	private LogSearchTerms searchTerms;

	// Search results
	private JLabel searchResultsStatusLabel;
	private JSplitPane searchResultsSp;
	private JPanel infoPanel;
	private HtmlPane reportPane;
	private JScrollPane reportScrPane;
	/**
	 * Holds the list from the last successful search, which is also the list given to the table
	 * model.
	 */
	private List<AuditEntry> auditEntryReport;

	public static ImageIcon getWarningIcon() {
		return warningIcon;
	}

	/**
	 * Opens with no message and with the terms from LogSearchTerms.forLastWeek.
	 */
	public AuditLogViewer(Ui ui) throws Exception {
		this(ui, null, LogSearchTerms.forLastWeek());
	}

	/**
	 * The title comes from the search terms. The content is built before pack() so the window
	 * takes its size from the preferred sizes, for example 800x400 for the results area. The UI
	 * listener is registered last, after the window exists.
	 */
	public AuditLogViewer(Ui ui, String message, LogSearchTerms searchTerms) throws Exception {
		super(ui, searchTerms.getFixSearchDescription());
		this.searchTerms = searchTerms;
		setIconImages(ui.getIconImages());
		setContentPane(createContentPanel(message));
		pack();
		setLocationByPlatform(true);
		ui.addListener(UiListener.class, this);
	}

	@Override
	public void uiShuttingDown(Ui ui) {
		// setVisible(false) schedules the hide, and then dispose, on the event thread.
		LOG.info("UI Shutting down - close this AuditLog window.");
		setVisible(false);
	}

	// ***********************************************************************
	// ****************************** CONTENT PANEL **************************

	@Override
	public void setVisible(final boolean visible) {
		// Showing and hiding are queued on the Swing event thread, and hiding is always followed
		// by dispose, so a hidden viewer cannot be shown again.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				AuditLogViewer.super.setVisible(visible);
				if (!visible) {
					dispose();
				}
			}
		});
		// Each show runs a fresh search on the calling thread, usually before the queued show has
		// happened. Only after that is Search enabled, so the dialog cannot open before the first
		// results arrive.
		if (visible) {
			searchEntries();
			searchBtn.setEnabled(true);
		}
	}

	private Container createContentPanel(String message) throws Exception {
		JPanel panel = new JPanel(new BorderLayout());
		JPanel topPanel = new JPanel(new BorderLayout());
		// A null message leaves the top area holding only the filter row.
		if (message != null) {
			JLabel label = new JLabel(message);
			label.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 10));
			topPanel.add(label, BorderLayout.CENTER);
		}
		topPanel.add(createFilterPanel(), BorderLayout.SOUTH);
		if (topPanel.getComponentCount() != 0) {
			panel.add(topPanel, BorderLayout.NORTH);
		}

		panel.add(createButtonPanel(), BorderLayout.SOUTH);
		panel.add(createSearchResultsPanel(), BorderLayout.CENTER);
		return panel;
	}

	private Component createFilterPanel() throws Exception {
		JPanel advancedSearchPanel = new JPanel(new BorderLayout());
		// The placeholder text stays until searchTermsToString replaces it after the first
		// successful search.
		searchTermsLabel = new JLabel("SEARCH TERMS LABEL");
		searchTermsLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		searchTermsLabel.setFont(searchTermsLabel.getFont().deriveFont(Font.PLAIN));
		searchTermsLabel.setVerticalAlignment(SwingConstants.CENTER);
		advancedSearchPanel.add(searchTermsLabel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		searchBtn = new JButton("Search...");
		searchBtn.setEnabled(false);
		searchBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				searchPressed();
			}
		});
		buttonPanel.add(searchBtn);
		clearSearchBtn = new JButton("Clear");
		// Clear starts disabled and is enabled only after the Search dialog is confirmed with OK.
		clearSearchBtn.setEnabled(false);
		clearSearchBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clearSearchPressed();
			}
		});
		buttonPanel.add(clearSearchBtn);

		searchPanel = new JPanel(new BorderLayout());
		searchPanel.add(buttonPanel, BorderLayout.EAST);
		searchPanel.add(advancedSearchPanel, BorderLayout.CENTER);
		return searchPanel;
	}
	
	/**
	 * Reads every filter from searchTerms, logs them, and sends them to the server with a row
	 * limit of MAX_ROWS + 1. If the call succeeds, the table and status are refreshed before the
	 * summary label is rebuilt. Any exception goes to ui.error and leaves the table and label as
	 * they were.
	 */
	private void searchEntries() {
		Date startDate = searchTerms.startDate();
		Date endDate = searchTerms.getEndDate();
		DeviceShim device = searchTerms.getDevice();
		AuditEntry.EventType eventType = searchTerms.getEventType();
		AuditFilterUser auditableUserShim = searchTerms.getAuditableUserShim(); 
		String signatureOrUserText = searchTerms.getSignatureOrUserText();
		String messageLikeText = searchTerms.getMessageLikeText();
		String videoFileUrn = searchTerms.getVideoFileUrn();
		IncidentReference incidentRef = searchTerms.getIncidentReference();
		String exportSignature = searchTerms.getExportSignature();
		Basestation exportBasestation = searchTerms.getExportBasestation();
		
		LOG.info("Filtering entries to start=%s, end=%s, device=%s type=%s User={ %s }, vid=%s, inc=%s, exp=%s, sig=%s, text=%s", 
				startDate, endDate, device, eventType, auditableUserShim, videoFileUrn, incidentRef, exportSignature, 
				signatureOrUserText, messageLikeText);
		try {
			auditEntryReport = ui.getServer().getAuditEntryReport(startDate, endDate, device, eventType, videoFileUrn, 
					exportBasestation, exportSignature, incidentRef, auditableUserShim, signatureOrUserText, messageLikeText, MAX_ROWS + 1);
			setEntries(auditEntryReport);
			searchTermsToString();
		} catch (Exception x) {
			ui.error(x);
		}
	}

	/**
	 * Example: 3001 entries give the truncation warning with its icon, 1 gives the singular
	 * message, and 0 gives "Search returned 0 results." and also disables Export.
	 */
	public void setEntries(List<AuditEntry> entries) {
		tableModel.refresh(entries);
		String msg;
		ImageIcon icon;
		int nResults = entries.size();
		if (nResults > MAX_ROWS) {
			msg = "Search results truncated to 3000. Use more specific filters.";
			icon = warningIcon;
		} else {
			msg = (nResults == 1) ? "Search returned 1 result." : "Search returned " + nResults + " results.";
			icon = null;
		}

		// The icon is set on every call, so a null icon clears a warning left from an earlier
		// truncated search.
		searchResultsStatusLabel.setIcon(icon);
		searchResultsStatusLabel.setText(msg);
		searchResultsStatusLabel.validate();
		exportBtn.setEnabled(nResults > 0);
	}

	private Component createButtonPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		JPanel leftPanel = new JPanel();
		JPanel rightPanel = new JPanel();
		panel.add(leftPanel, BorderLayout.WEST);
		panel.add(rightPanel, BorderLayout.EAST);

		// Export starts disabled until setEntries has seen at least one result.
		exportBtn = new JButton("Export Log");
		exportBtn.setEnabled(false);
		exportBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exportPressed();
			}
		});
		leftPanel.add(exportBtn);

		viewFileButton = new JButton(VIEW_FILE_LABEL);
		viewFileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				viewPressed();
			}
		});
		// View starts hidden and disabled. updateButtons shows it only when the selected entry has
		// a file.
		viewFileButton.setVisible(false);
		viewFileButton.setEnabled(false);
		leftPanel.add(viewFileButton);

		JButton refreshBtn = new JButton("Refresh");
		refreshBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshPressed();
			}
		});
		rightPanel.add(refreshBtn);

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				closePressed();
			}
		});
		rightPanel.add(closeButton);
		return panel;
	}

	private void refreshPressed() {
		// Runs the current searchTerms again without changing them.
		searchEntries();
	}

	protected void closePressed() {
		// Disposes directly and does not go through the setVisible override.
		dispose();
	}

	private void searchPressed() {
		try {
			// The dialog opens on the current terms. Cancelling changes nothing, while OK replaces
			// the terms, enables Clear and searches again.
			SearchLogDialog dialog = new SearchLogDialog(this, searchTerms);
			dialog.open();
			if (dialog.wasOkPressed()) {
				searchTerms = dialog.getSearchTerms();
				clearSearchBtn.setEnabled(true);
				searchEntries();
			}
		}
		catch (Exception x) {
			ui.error(x);
		}
	}

	/**
	 * Builds the HTML summary label: first the date range, then " with " and any other active
	 * filters in bold. Example: a range reporting 7 days, with a device shown as D1 and text foo,
	 * gives "log entries from the last 7 days with device D1, text foo", joined by StringUtil.join
	 * with ", " and " and " as separators.
	 */
	private void searchTermsToString() {
		StringBuilder sb = new StringBuilder("<html>Searching for ");
		SearchLogDialog.DateRange dateRange = searchTerms.getDateRange();
		switch (dateRange) {
		case LAST_30_DAYS:
		case LAST_7_DAYS:
			sb.append("log entries from the last ").append(dateRange.getDays()).append(" days ");
			break;

		case ANY_TIME:
			sb.append("all log entries");
			break;

		case ON_SPECIFIED_DATES:
			// A specified-dates range can still have neither bound, one bound or both, and each
			// case gets its own wording.
			if (!searchTerms.hasStartDate() && !searchTerms.hasEndDate()) {
				sb.append("all log entries");
			} else if (!searchTerms.hasEndDate()) {
				sb.append("log entries from ").append(searchDateString(searchTerms.getStartDate()));
			} else if (!searchTerms.hasStartDate()) {
				sb.append("log entries up to ").append(searchDateString(searchTerms.getEndDate()));
			} else {
				sb.append("log entries between ").append(searchDateString(searchTerms.getStartDate()));
				sb.append(" and ").append(searchDateString(searchTerms.getEndDate()));
			}
			break;
		}

		// Add other conditions
		List<String> otherTerms = new ArrayList<String>();
		if (searchTerms.hasDevice()) {
			otherTerms.add("device " + searchTermStr(searchTerms.getDevice().getDisplayId()));
		}
		if (searchTerms.hasEventType()) {
			otherTerms.add("event type " + searchTermStr(searchTerms.getEventType()));
		}
		if (searchTerms.hasAuditableUserShim()) {
			otherTerms.add("user " + searchTermStr(searchTerms.getAuditableUserShim().getFullUsername()));
		}
		if (searchTerms.hasSignatureOrUserText()) {
			otherTerms.add("signature " + searchTermStr(searchTerms.getSignatureOrUserText()));
		}
		if (searchTerms.hasVideoFileUrn()) {
			otherTerms.add("video file " + searchTermStr(searchTerms.getVideoFileUrn()));
		}
		if (searchTerms.hasIncidentReference()) {
			otherTerms.add("incident " + searchTermStr(searchTerms.getIncidentReference()));
		}
		if (searchTerms.hasExportSignature()) {
			otherTerms.add("export job " + searchTermStr(searchTerms.getExportSignature()));
		}
		if (searchTerms.hasMessageText()) {
			otherTerms.add("text " + searchTermStr(searchTerms.getMessageText()));
		}
		if (!otherTerms.isEmpty()) {
			sb.append(" with ").append(StringUtil.join(otherTerms, ", ", " and "));
		}
		sb.append("</html>");
		searchTermsLabel.setText(sb.toString());
	}

	/**
	 * Uses string concatenation, so a null term shows as "null" in bold.
	 */
	private String searchTermStr(Object term) {
		return "<b>" + term + "</b>";
	}

	private String searchDateString(Date date) {
		return searchTermStr(SEARCH_TERMS_DF.format(date));
	}

	private void clearSearchPressed() {
		// Resets the same terms object in place and then searches again with it.
		searchTerms.clear();
		clearSearchBtn.setEnabled(false);
		searchEntries();
	}

	/**
	 * Before the file is written, an EXPORT_AUDIT_LOG entry is logged on the server. If that fails
	 * with a RemoteException, the error is reported and the file is not written.
	 */
	private void exportPressed() {
		// The chooser opens in the shared Ui.fileChooserDir and offers pss-audit.log as the file
		// name.
		JFileChooser fileChooser = new JFileChooser(Ui.fileChooserDir);
		fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory(), "pss-audit.log"));
		if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			final File selectedFile = fileChooser.getSelectedFile();
			if (selectedFile.exists()) {
				int resp = JOptionPane.showConfirmDialog(this, "File " + selectedFile.getPath() + " already exists. Overwite?", "Overwrite?", JOptionPane.YES_NO_OPTION);
				// Any answer other than Yes, including closing the dialog, cancels the export.
				if (resp != JOptionPane.YES_OPTION) {
					return;
				}
			}
			try {
				AuditEntry exportLogEntry = AuditLog.exportEvent(AuditEntry.EventType.EXPORT_AUDIT_LOG, ui.getServer().getAuditSession(), null, "Audit log exported to " + selectedFile, null);
				ui.getServer().log(exportLogEntry);
			} catch (RemoteException e) {
				ui.error(e);
				return;
			}
			// The file is written on a separate named thread so the event thread stays responsive.
			// That thread reads the table model's entries when it runs.
			new Thread(new Runnable() {
				@Override
				public void run() {
					writeAuditLog(tableModel.getEntries().iterator(), selectedFile);
				}
			}, "export-audit-log").start();
		}
	}

	/**
	 * Writes one UTF-8 line per entry, ending in CRLF, with six tab-separated fields: client,
	 * timestamp with seconds, event type, full user name, details report and text. It builds its
	 * own SimpleDateFormat because that class keeps mutable state and this code runs off the event
	 * thread. Only an IOException is caught here, and the writer is closed in finally either way.
	 */
	private void writeAuditLog(Iterator<AuditEntry> iterator, File outputFile) {
		PrintWriter pw = null;
		try {
			SimpleDateFormat df = new SimpleDateFormat("MMM-dd yyyy HH:mm:ss");
			pw = IoUtil.utf8PrintWriter(outputFile);
			while (iterator.hasNext()) {
				AuditEntry entry = iterator.next();
				pw.printf("%s\t%s\t%s\t%s\t%s\t%s\r\n", entry.getClient(), df.format(entry.getTimestamp()), entry.getEventType(), entry.getUser().getFullUsername(true),
						entry.getDetailsReport(), entry.getText());
			}
			// This dialog is shown from the export thread once every entry has been written.
			JOptionPane.showMessageDialog(this, "The audit entries were exported successfully", "Export complete", JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException e) {
			LOG.error(e, "Error writing audit log to file", outputFile.getPath());
			ErrorBox.show(this, "Error writing to Audit Log", "There was an error writing the audit to file");
		} finally {
			IoUtil.close(pw);
		}
	}

	protected void viewPressed() {
		try {
			AuditEntry selectedEntry = table.getSelected();
			// Nothing happens for an entry that has a video file URN. For any other entry the file
			// is fetched with the flag set to true, which the selection handler sets to false, and
			// a dialog titled with the entry text opens only if the server returns bytes.
			if (selectedEntry.getAffectedVideoFileUrn() == null) { // Entries without a video file may carry another file to view
				byte[] file = ui.getServer().getOtherFile(selectedEntry, true);
				if (file != null) {
					new ViewFileDialog(this, selectedEntry.getText(), file).setVisible(true);
				}
			}
		} catch (Throwable e) {
			// Catches Throwable, so an error while fetching or showing the file goes to an error
			// box and does not reach the event thread.
			ErrorBox.show(this, e);
		}
	}

	/**
	 * Puts the table, with its status line under it, above the details pane in a vertical split.
	 */
	private Component createSearchResultsPanel() {
		searchResultsStatusLabel = new JLabel("", SwingConstants.TRAILING);
		searchResultsStatusLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		searchResultsStatusLabel.setFont(searchResultsStatusLabel.getFont().deriveFont(Font.PLAIN));

		JPanel resultsPanel = new JPanel(new BorderLayout());
		resultsPanel.add(createLogPanel(), BorderLayout.CENTER);
		resultsPanel.add(searchResultsStatusLabel, BorderLayout.SOUTH);

		resultsPanel.setPreferredSize(new Dimension(800, 400));

		createInfoPanel();
		searchResultsSp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, resultsPanel, infoPanel);
		searchResultsSp.setResizeWeight(1); // This ensure that the table always gains the extra space
		return searchResultsSp;
	}

	private void createInfoPanel() {
		infoPanel = new JPanel(new BorderLayout());
		infoPanel.setBackground(Color.white);
		infoPanel.setOpaque(true);
		reportPane = new HtmlPane();
		reportPane.setText(NOTHING_SELECTED_TEXT);

		// The horizontal scrollbar is never shown, so the HTML wraps to the pane width, and the
		// minimum size keeps the details pane from closing completely when the divider is dragged.
		reportScrPane = new JScrollPane(reportPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		reportScrPane.setMinimumSize(new Dimension(100, 50));
		reportScrPane.setPreferredSize(new Dimension(100, 100));
		infoPanel.add(reportScrPane, BorderLayout.CENTER);
	}
	
	private Component createLogPanel() {
		// Create table
		tableModel = new AuditLogTableModel();
		// Sets the model to sort on update. The row sorter below opens sorted by model column 1,
		// in descending order.
		tableModel.setSortOnUpdateEnabled(true);
		table = new ListTable<AuditEntry>(tableModel, 20);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setAutoCreateRowSorter(true);
		table.getRowSorter().setSortKeys(Arrays.asList(new RowSorter.SortKey(1, SortOrder.DESCENDING)));

		table.setRowSelectionAllowed(true);
		table.setFillsViewportHeight(true);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Events marked as still adjusting are skipped, so a single selection change leads
				// to at most one server fetch. Clearing the selection passes null, which resets
				// the details pane and hides View.
				if (!e.getValueIsAdjusting()) {
					if (table.getSelectedRow() != -1) {
						auditEntrySelected(getSelectedAuditEntry());
					} else {
						auditEntrySelected(null);
					}
				}
			}
		});
		
		return new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	}

	private AuditEntry getSelectedAuditEntry() {
		return table.getSelected();
	}

	/**
	 * Asks the server for an attached file only when the entry says it may have one, and does so
	 * on the event thread. A failure goes to ui.error before the details pane and buttons are
	 * updated, so both keep what they showed before.
	 */
	private void auditEntrySelected(AuditEntry entry) {
		try {
			byte[] otherFile = null;
			if (entry != null) {
				if (entry.mayHaveOtherFile()) {
					otherFile = ui.getServer().getOtherFile(entry, false);
				}
			}

			// Setup UI
			updateInfoPanel(entry);
			updateButtons(otherFile != null);
		} catch (Exception x) {
			ui.error(x);
		}
	}

	private void updateInfoPanel(AuditEntry entry) {
		if (entry == null) {
			reportPane.setText(NOTHING_SELECTED_TEXT);
		} else {
			StringBuilder sb = new StringBuilder("<html><body>");
			sb.append("<h2>").append(dateFormat.format(entry.getTimestamp())).append(": ").append(entry.getEventType()).append("</h2>");
			sb.append(generateEntityReport(entry));
			sb.append("</body></html>");
			reportPane.setText(sb.toString());
		}
		// Moves the caret to 0 so a long report scrolls back to its top.
		reportPane.setCaretPosition(0);
	}
	
	/**
	 * Starts with the entry text and then adds a two-column table of label and value rows, one row
	 * for each linked user or object that is not null. Example: an operator user with both a
	 * domain name and a PSS name, plus a device, gives the rows "OS user", "Operator" and
	 * "Device". With no rows, no table is added at all.
	 */
	private String generateEntityReport(AuditEntry entry) {
		StringBuilder sb = new StringBuilder();
		sb.append(entry.getText());
		
		List<String[]> entities = new ArrayList<String[]>();
		
		// User/Operator
		addUserEntityReport(entry.getUser(), "", entry.getEventType().isUserActingAsOperator(), entities);
		addUserEntityReport(entry.getAffectedUser(), "Selected ", entry.getEventType().isAffectedUserActingAsOperator(), entities);
		// The old affected user is labelled with the same operator flag as the affected user.
		addUserEntityReport(entry.getOldAffectedUser(), "Old ", entry.getEventType().isAffectedUserActingAsOperator(), entities);
		
		// Other entities
		if (entry.getAffectedDevice() != null) {
			entities.add(new String[] { "Device", entry.getAffectedDevice().getDisplayId() });
		}
		if (entry.getAffectedImportExportJobSignature() != null) {
			entities.add(new String[] { "Import/Export job", entry.getAffectedImportExportJobSignature() });
		}
		if (entry.getAffectedVideoFileUrn() != null) {
			entities.add(new String[] { "Video file", entry.getAffectedVideoFileUrn() });
		}
		if (entry.getAffectedIncidentReference() != null) {
			entities.add(new String[] { "Incident", entry.getAffectedIncidentReference().signature });
		}
		if (entry.getAffectedReportJobSignature() != null) {
			entities.add(new String[] { "Report", entry.getAffectedReportJobSignature() });
		}

		if (!entities.isEmpty()) {
			sb.append("<table>");
			for (String[] entity : entities) {
				sb.append("<tr><th>").append(entity[0]).append("</th><td>").append(entity[1]).append("</td></tr>");			
			}
			sb.append("</table>");
		}
			
		return sb.toString();
	}

	/**
	 * A null user adds no rows. Otherwise each of the two printed names adds a row only if it is
	 * not null, with roleInEntry, such as "Selected " or "Old ", put in front of the label.
	 */
	private void addUserEntityReport(AuditUser user, String roleInEntry, boolean actingAsOperator, List<String[]> entities) {
		if (user == null) {
			return;
		}
		if (user.printDomainUser() != null) {
			entities.add(new String[] { roleInEntry + "OS user", user.printDomainUser() });
		}
		if (user.printPssUser() != null) {
			entities.add(new String[] {roleInEntry + (actingAsOperator ? "Operator" : "User"), user.printPssUser() });
		}			
	}

	/**
	 * The View button is shown and enabled only when the selected entry's file was found.
	 */
	private void updateButtons(boolean hasOtherFile) {
		boolean visible = false;
		if (hasOtherFile) {
			viewFileButton.setText(VIEW_FILE_LABEL);
			visible = true;
		}
		// Visibility and enabled state are always set together, so a hidden View button is never
		// left enabled.
		viewFileButton.setVisible(visible);
		viewFileButton.setEnabled(visible);
	}
}
