/*
 * Builds the equipment estate CSV report, with one table row for each body-worn device, dock
 * controller, non-local base station, the central server itself, each other grid core and each
 * grid worker, in that order, under a shared 21-column header. writeReport stores the report time
 * in the field now and then calls doReport. doReport opens read-only repositories and two CSV
 * writers: the title lines go to the data writer and every row goes to the table writer. Each row
 * writer returns its row count, and the total is reported as progress. Device, dock, base station
 * and central rows use now as the last-seen time of connected equipment, so writeReport must set
 * it before doReport runs.
 */
package com.albenex.pss.manager.model.reports.estatemanagement;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.grid.GridMasterState;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.grid.GridStandbyCoreController;
import com.albenex.pss.manager.logic.grid.GridWorkerController;
import com.albenex.pss.manager.logic.grid.GridWorkerState;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.logic.vds.BasestationController;
import com.albenex.pss.manager.logic.vds.VdsLogic;
import com.albenex.pss.manager.logic.vds.VdsSiteManager;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.BasestationType;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.GridWorker;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.repositories.AuditEntryRepository;
import com.albenex.pss.manager.repositories.BasestationRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.GridCoreRepository;
import com.albenex.pss.manager.repositories.GridWorkerRepository;
import com.albenex.pss.manager.repositories.VdsSiteAccountRepository;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.manager.webserver.api.dto.GridCoreStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerStatusAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceSelfDiagnosedErrorAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.text.WordUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring component that handles the EQUIPMENT report type. The field now is set per run, so rows
 * always reflect the most recent call to writeReport.
 */
@Component
public class EquipmentReportHandler extends ReportHandler {
	/**
	 * Shown as the last-connected-from value for the central server, and for locations with no
	 * base station or a local one.
	 */
	private static final String CENTRAL = "Central";
	private static final Log LOG = Log.makeLog();
	/**
	 * Upper-case fallback for unmapped device types and for sites with no account. Site states are
	 * passed through capitalizeFully, so it appears there as "Unknown".
	 */
	private static final String UNKNOWN = "UNKNOWN";
	/**
	 * Mixed-case fallback used in grid rows, which are written without capitalisation.
	 */
	private static final String UNKNOWN_LOWER = "Unknown";
	private static final String ONLINE = "Online";
	private static final String OFFLINE = "Offline";

	/**
	 * Report time captured by writeReport. The device, dock, base station and central rows read it
	 * as the last-seen time of anything currently connected.
	 */
	private Date now;
	private final DeviceLogic deviceLogic;
	private final DockControllerLogic dockControllerLogic;
	private final VdsLogic vdsLogic;
	private final GridLogic gridLogic;

	public EquipmentReportHandler(EntityRepositoryFactory entityRepositoryFactory,
			@Qualifier("ServerBundle") UiBundle.Accessor uiBundle,
			DeviceLogic deviceLogic,
			DockControllerLogic dockControllerLogic,
			VdsLogic vdsLogic,
			GridLogic gridLogic) {
		// The base class receives the report type and provides the inherited uiBundle and
		// entityRepositoryFactory fields used below.
		super(ReportType.EQUIPMENT, entityRepositoryFactory, uiBundle);
		this.deviceLogic = deviceLogic;
		this.dockControllerLogic = dockControllerLogic;
		this.vdsLogic = vdsLogic;
		this.gridLogic = gridLogic;
	}

	@Override
	public ReportJob writeReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException {
		// Initialisation is only capturing now, which must happen before doReport so the connected
		// rows get a real timestamp.
		session.progressChanged(null, "Initialising...");
		now = DateUtil.getNow();

		session.progressChanged(null, "Writing out report...");
		long start = System.currentTimeMillis();
		doReport(job, reportDir, session);

		// Elapsed time uses integer division, so 2500 ms is logged as "2s" and anything under one
		// second as "0s".
		LOG.info("Report completed in %ss", (System.currentTimeMillis() - start) / 1000);
		// The format and ready state are only set after doReport returns; an IOException thrown
		// from it propagates without marking the job ready.
		job.setAvailableFormats(ReportJob.ReportFormat.CSV);
		job.reportReady();
		return job;
	}

	@Override
	public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session) {
		// Size estimate uses only the device count: 1000 bytes of fixed overhead plus 150 per
		// device, so 200 devices give 31000. Docks, sites and grid members are not counted.
		return 1000L + deviceLogic.getAllDevices().size() * 150L;
	}

	/**
	 * The try-with-resources closes both writers and all repositories in reverse order, including
	 * when a section throws. The repositories share one read-only context created by the factory.
	 */
	public void doReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException {
		try (
				// @formatter:off
				EntityRepositoryFactory.DataRepositoryFactoryWithSharedContext fact = entityRepositoryFactory.toFactoryWithSharedReadOnlyContext();
				var baseStationRepo = fact.create(BasestationRepository.class);
				
				var vdsSiteAccountRepository = fact.create(VdsSiteAccountRepository.class);
				var auditEntryRepo = fact.create(AuditEntryRepository.class);
				var gridCoreRepo = fact.create(GridCoreRepository.class);
				var gridWorkerRepo = fact.create(GridWorkerRepository.class);
				
				CSVWriter dataWriter = createCsvDataWriter(reportDir, job);
				CSVWriter writer = createCsvWriter(reportDir, job) ) {
			// @formatter:on

			String heading = uiBundle.getString(Key.ReportEquipmentTitle) + "\n";
			// The title and created-at lines go to the separate data writer, so the table writer
			// holds only the header and equipment rows. Each line carries a trailing newline
			// inside its single cell.
			dataWriter.writeNext(new String[] { heading });
			// The created-at stamp uses a fresh Date rather than now, so it can differ slightly
			// from the last-seen times of connected rows.
			heading = uiBundle.getString(Key.ReportEquipmentCreatedAt)
					+ ": " + uiBundle.formatLongDateTimeSecs(new Date())
					+ "\n";
			dataWriter.writeNext(new String[] { heading });

			// The header is written before any rows. Every row writer below emits exactly 21
			// cells, in the same order as these headings.
			writeColumnHeaders(writer);

			int processed = 0;

			// Section order sets the row order in the file: devices, dock controllers, sites,
			// central, grid cores, then grid workers.
			processed += writeDeviceRows(writer, deviceLogic.getAllDevices());

			processed += writeDockControllerRows(writer, dockControllerLogic.getAllDockControllers());

			// Only non-local base stations are listed, because the local one is represented by the
			// single central row. writeSiteRows removes duplicates from and sorts this list.
			List<Basestation> basestations = baseStationRepo.findNonLocal();
			processed += writeSiteRows(writer, basestations, vdsSiteAccountRepository);

			// The application-start audit entry of the local base station is used only to get its
			// id. A filter on that id, with an id-ascending page of size one, then returns that
			// entry for the central row's first-seen time.
			AuditEntry entryForBasestationIdAndEventType = auditEntryRepo.findByBasestationIdAndEventType(
					Basestation.LOCAL,
					AuditEntry.EventType.APPLICATION_START);
			AuditEntryFilter filter = getAuditFilter(entryForBasestationIdAndEventType);
			PagedSearchSpec spec = new PagedSearchSpec(0, 1);
			PagedSearchResults<AuditEntry> results = auditEntryRepo.find(filter, AuditEntryDao.AuditOrder.ID_ASC, spec);
			processed += writeCentralRow(writer, results);

			// Get the list of other cores (we want all cores except our core).
			Long myId = gridLogic.getCoreId();
			// Cores are compared with ObjectUtil.areEqual, so the current core is left out even
			// though its id is a boxed Long.
			List<GridCore> allOtherCores = gridCoreRepo.findAll()
					.stream()
					.filter(gridCore -> !ObjectUtil.areEqual(myId, gridCore.getId()))
					.toList();
			processed += writeGridCoreRows(writer, allOtherCores);

			// Now do the workers for all cores.
			List<GridWorker> allWorkers = gridWorkerRepo.findAll();
			processed += writeGridWorkerRows(writer, allWorkers);

			// Both writers are flushed before the progress message; closing happens when the try
			// block ends.
			dataWriter.flush();
			writer.flush();

			session.progressChanged(null, "Processed " + processed + " rows");
		}
	}

	private void writeColumnHeaders(CSVWriter writer) {
		// 21 localized headings. The device, dock, site, central and grid rows all fill these
		// columns positionally, so adding or reordering a heading means changing every writeNext
		// array.
		writer.writeNext(new String[] {
				uiBundle.getString(Key.ReportEquipmentSerialNumber),
				uiBundle.getString(Key.ReportType),
				uiBundle.getString(Key.ReportEquipmentIdentityOrCustomStatus),
				uiBundle.getString(Key.ReportEquipmentFirstSeen),
				uiBundle.getString(Key.ReportEquipmentLastSeen),
				uiBundle.getString(Key.ReportEquipmentLastConnectedFrom),
				uiBundle.getString(Key.ReportEquipmentLastSubLocation),
				uiBundle.getString(Key.ReportEquipmentLastSoftwareVersion),
				uiBundle.getString(Key.ReportEquipmentLastState),
				uiBundle.getString(Key.ReportEquipmentAdditionalInfo),
				uiBundle.getString(Key.ReportEquipmentHardwareStatus),
				uiBundle.getString(Key.ReportName),
				uiBundle.getString(Key.ReportEquipmentLatitude),
				uiBundle.getString(Key.ReportEquipmentLongitude),
				uiBundle.getString(Key.ReportEquipmentLastGeoLocation),
				uiBundle.getString(Key.ReportEquipmentICCID),
				uiBundle.getString(Key.ReportEquipmentIMEI1),
				uiBundle.getString(Key.ReportEquipmentIMEI2),
				uiBundle.getString(Key.ReportEquipmentESimEID),
				uiBundle.getString(Key.ReportEquipmentEthernetMacAddress),
				uiBundle.getString(Key.ReportEquipmentWifiMacAddress) });
	}

	/**
	 * Builds a filter that matches only the given entry's id. The entry must be non-null, since
	 * its id is read directly.
	 */
	private AuditEntryFilter getAuditFilter(AuditEntry entry) {
		// @formatter:off
		return new AuditEntryFilter.Builder(null)
				.setId(entry.getId())
				.build();
	}

	/**
	 * Writes one row per device, skipping bootstrap and source devices, and returns the number of
	 * rows written rather than the input size.
	 */
	private int writeDeviceRows(CSVWriter writer, List<DeviceController> controllers) {
		int processed = 0;
		for (DeviceController controller : controllers) {
			// Skipped devices are not counted in processed.
			if (controller.isBootstrapDevice() || controller.isSource()) {
				continue;
			}

			final String serialNumber = controller.getSerialNumber();
			final String devType = getDeviceType(controller.getAuditDeviceType());
			final String identityOrCustomStatus = controller.getNotes() == null ? "" : controller.getNotes();
			final String firstSeen = formatCsvDateTime(controller.getFirstSeenTime());
			// A connected device shows the report time as last seen; otherwise its stored
			// last-seen time is used.
			final String lastSeen = formatCsvDateTime(controller.isConnected() ? now : controller.getLastSeenTime());

			// sort out the location info
			final AuditLocation auditLocation = controller.isElsewhere() ? null : controller.getLastKnownDeviceLocation();
			final String[] locations = processLastKnownLocation(auditLocation);
			final String lastConnectedWhere = locations[0];
			final String lastSubLocation = locations[1];

			// last software version
			final String version = controller.getFirmwareVersion();
			// A null or empty firmware version becomes an empty cell.
			final String lastSoftwareVersion = StringUtil.defaultIfEmpty(version, "");
			final String lastState = getLastState(controller);

			final String additionalInfo = computeDeviceAdditionalInfo(controller);
			final String errorCodes = getErrorCodeFor(controller);

			final String name = controller.getDisplayId();

			final GeoFixEntryAdto lastFix = controller.getMostRecentGeoFix();
			final String lastKnownLatitude;
			final String lastKnownLongitude;
			final String geoFixTimeStamp;
			if (lastFix == null) {
				lastKnownLatitude = null;
				lastKnownLongitude = null;
				geoFixTimeStamp = null;
			} else {
				// Coordinates are rounded to five decimals with the default locale, for example
				// 51.123456 becomes "51.12346". Some locales use a comma as the decimal separator.
				lastKnownLatitude = String.format("%.5f", lastFix.lat);
				lastKnownLongitude = String.format("%.5f", lastFix.lng);
				geoFixTimeStamp = formatCsvDateTime(lastFix.timeStamp);
			}

			final String iccid = controller.getIccid();
			final String imei1 = controller.getImei1();
			final String imei2 = controller.getImei2();
			final String eSimEID = controller.getESimEid();
			// Devices have no Ethernet address column value; only the Wi-Fi address is filled in,
			// after sanitising.
			final String ethernetMacAddress = null;
			final String wifiMacAddress = StringUtil.sanitiseMacAddress(controller.getWifiMacAddress());

			// Columns match writeColumnHeaders; the error-code string goes into the hardware
			// status column.
			writer.writeNext(new String[] {
					serialNumber,
					devType,
					identityOrCustomStatus,
					firstSeen,
					lastSeen,
					lastConnectedWhere,
					lastSubLocation,
					lastSoftwareVersion,
					lastState,
					additionalInfo,
					errorCodes,
					name,
					lastKnownLatitude,
					lastKnownLongitude,
					geoFixTimeStamp,
					iccid,
					imei1,
					imei2,
					eSimEID,
					ethernetMacAddress,
					wifiMacAddress });

			processed++;
		}
		return processed;
	}

	/**
	 * Returns "OK" when the device reports no self-diagnosed errors. Otherwise it joins their keys
	 * in list order, so keys A and B give "A, B".
	 */
	private String getErrorCodeFor(DeviceController controller) {
		// @formatter:off
		List<DeviceSelfDiagnosedErrorAdto> reportedErrors = controller.getDeviceSelfDiagnosedErrors().errors;
		if (reportedErrors.isEmpty()) {
			return "OK";
		}

		return reportedErrors.stream()
				.map(DeviceSelfDiagnosedErrorAdto::getErrorKey)
				.collect(Collectors.joining(", "));
		// @formatter:on
	}

	/**
	 * Maps the audit device type to the brand display name. The BW family uses the enum constant's
	 * own text, and any other type falls to UNKNOWN. A null type makes the switch throw a
	 * NullPointerException.
	 */
	private String getDeviceType(AuditDeviceType auditType) {
		String dt;
		// @formatter:off
		switch (auditType) {
		case VB_100_200:
			dt = Brand.getVb200Name();
			break;
		case VB_300:
			dt = Brand.getVb300Name();
			break;
		case VB_350:
			dt = Brand.getVideoBadgePss4Name();
			break;
		case VB_400:
			dt = Brand.getVb400Name();
			break;
		case VB_400N:
			dt = Brand.getVb400NName();
			break;
		case V500:
			dt = Brand.getV500Name();
			break;
		case V500L:
			dt = Brand.getV500LteName();
			break;
		case V500W:
			dt = Brand.getV500WifiName();
			break;
		case VT_100:
			dt = Brand.getVt100Name();
			break;
		case VT_50:
			dt = Brand.getVt50Name();
			break;
		case BW500:
		case BW510:
		case BW520:
		case BW5xx:
		case BW600:
		case BW6xx:
			dt = auditType.toString();
			break;
		case M500:
			dt =  Brand.getM500Name();
			break;
		case M500E:
			dt =  Brand.getM500EName();
			break;
		case V700:
			dt = Brand.getV700Name();
			break;
		case SVX:
			dt = Brand.getSvxName();
			break;
		case V200:
			dt = Brand.getV200Name();
			break;
		default:
			dt = UNKNOWN;
			break;
		}
		// @formatter:on
		return dt;
	}

	/**
	 * Turns the device's simple web status into the state text. Unknown becomes "PreAssigned" for
	 * pre-assigned devices, Deleted becomes "Forgotten", both in-use variants collapse to "InUse",
	 * and any other status uses its enum name.
	 */
	private String getLastState(DeviceController controller) {
		DeviceStatus.SimpleWebStatus st = controller.getStatus().getSimpleWebStatus();
		String s;
		// @formatter:off
		switch (st) {
		case Unknown:
			s = controller.isPreAssigned() ? "PreAssigned" : st.toString();
			break;
		case Deleted:
			s = "Forgotten";
			break;
		case InUse:
		case InUseConnected:
			s = "InUse";
			break;
		default:
			s = st.toString();
			break;
		}
		// @formatter:on
		return s;
	}

	/**
	 * Writes one row per dock controller with no filtering and returns the count. Dock types not
	 * listed in the switch get the generic dock name.
	 */
	private int writeDockControllerRows(CSVWriter writer, List<DockControllerController> controllers) {
		int processed = 0;
		for (DockControllerController controller : controllers) {
			final String serialNumber = controller.getSerial();
			final String devType;
			switch (controller.getDockController().getType()) {
			case E048:
				devType = Brand.getDc200Name();
				break;
			case OLIMEX_OLINUXINO_A20:
				devType = Brand.getDc100Name();
				break;
			case V500_SMART_DOCK:
				devType = Brand.getV500SmartDockName();
				break;
			case V200_SMART_DOCK:
				devType = Brand.getV200SmartDockName();
				break;
			default:
				devType = Brand.getDcName();
				break;
			}

			// The identity column is blank when the short id equals the serial, so a dock with no
			// distinct short id shows only its serial number.
			final String identityOrCustomStatus = StringUtil.areEqual(controller.getShortId(),
					controller.getSerial()) ? "" : controller.getShortId();
			final String firstSeen = formatCsvDateTime(controller.getFirstSeenTime());
			final String lastSeen = getLastSeen(controller);

			// sort out the location info
			final AuditLocation auditLocation = controller.isElsewhere() ? null : controller.getLastKnownLocation();
			final String[] locations = processLastKnownLocation(auditLocation);
			final String lastConnectedWhere = locations[0];
			final String lastSubLocation = locations[1];

			// last software version
			final String lastSoftwareVersion = controller.getBareSoftwareVersion();
			// The dock MAC address goes into the Ethernet column, and the Wi-Fi column stays null.
			final String macAddress = StringUtil.sanitiseMacAddress(controller.getMacAddress());

			final String lastState;
			final String additionalInfo;
			// @formatter:off
			if (!controller.isVisible()) {
				lastState = "Forgotten";
				if (controller.isElsewhere()) {
					additionalInfo = "Moved to another location";
				} else {
					additionalInfo = formatCsvDateTime(controller.getDockController().getDeletedTime());
				}
			} else {
				lastState = controller.isConnected() ? "CONNECTED" : "DISCONNECTED";
				additionalInfo = "";
			}

			// capitalizeFully turns "DISCONNECTED" into "Disconnected" and "CONNECTED" into
			// "Connected". The name column repeats the identity value.
			writer.writeNext(new String[] {
					serialNumber,
					devType,
					identityOrCustomStatus,
					firstSeen,
					lastSeen,
					lastConnectedWhere,
					lastSubLocation,
					lastSoftwareVersion,
					WordUtils.capitalizeFully(lastState),
					additionalInfo,
					"",
					identityOrCustomStatus,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					macAddress,
					null,
			});

			// @formatter:on

			processed++;
		}

		return processed;
	}

	/**
	 * A connected dock shows the report time; otherwise its recorded last-seen time.
	 */
	private String getLastSeen(DockControllerController controller) {
		return controller.isConnected() ? formatCsvDateTime(now) : formatCsvDateTime(controller.getLastSeenTime());
	}

	/**
	 * Same rule as for docks, using the base station's connected flag.
	 */
	private String getLastSeen(Basestation basestation) {
		return basestation.getConnected() ? formatCsvDateTime(now) : formatCsvDateTime(basestation.getLastSeenTime());
	}

	/**
	 * Merges base stations that share a serial, sorts the survivors by display name and writes one
	 * row each. The passed list is changed in place. Stations with an empty serial are never
	 * merged.
	 */
	private int writeSiteRows(CSVWriter writer, List<Basestation> basestations, VdsSiteAccountRepository vdsSiteAccounts) {
		int processed = 0;

		// Base stations sharing a serial number are reduced to the most recently seen one,
		// showing the earliest first seen time of all of them.
		Map<String, Basestation> lastSeenBasestationBySerial = new HashMap<>();
		Map<String, Date> firstSeenTimeBySerial = new HashMap<>();

		// Iterates over a copy because processBasestation removes entries from the original list
		// during the loop.
		List<Basestation> basestationsClone = new ArrayList<>(basestations);
		for (Basestation bs : basestationsClone) {
			processBasestation(bs, basestations, firstSeenTimeBySerial, lastSeenBasestationBySerial);
		}

		// Sort by display name
		basestations.sort(Comparator.comparing(Basestation::getDisplayName));

		// The site manager is fetched on the first row and reused; with no base stations it is
		// never fetched.
		VdsSiteManager siteManager = null;
		for (Basestation bs : basestations) {
			final String serialNumber = getSerialNumber(bs);
			final BasestationType type = bs.getBasestationType();
			final String devType = type.toString();
			final String identityOrCustomStatus = bs.getDisplayName();

			// For a station with a serial, this is the earliest first-seen time across all
			// stations with that serial. It can be null if none of them had one.
			final Date firstSeenTime = getFirstSeenTime(bs, firstSeenTimeBySerial);
			final String firstSeen = formatCsvDateTime(firstSeenTime);

			String lastSeen = getLastSeen(bs);
			final String[] locations = processLastKnownLocation(bs.getLocation());
			final String lastConnectedWhere = locations[0];
			final String lastSubLocation = locations[1];
			final String lastSoftwareVersion = bs.getSoftwareVersion();
			final String lastState; 
			String additionalInfo = "";

			if (siteManager == null) {
				siteManager = vdsLogic.getSiteManager();
			}

			final BasestationController bsController = siteManager.getBasestationController(bs);
			// A station whose info is replicated by another site takes its state from the
			// controller's own base station record and skips the account lookup.
			if (bsController != null && bsController.infoReplicatedByAnotherSite()) {
				lastState = bsController.getBasestation().getConnected() ? ONLINE : OFFLINE;
			} else {
				// Look up the associated account
				VdsSiteAccount account = vdsSiteAccounts.findForBasestation(bs);
				if (account == null) {
					lastState = UNKNOWN;
				} else {
					// @formatter:off
					switch (account.getState()) {
					case DISABLED:
					case DELETED:
						lastState = account.getState().toString();
						additionalInfo = formatCsvDateTime(account.getLastStateChangeTime());
						break;
					default:
						lastState = bs.getConnected() ? ONLINE : OFFLINE;
						break;
					}
					// @formatter:on
				}
			}
			// The state is capitalised, so DISABLED becomes "Disabled" and UNKNOWN becomes
			// "Unknown". Every column after the name is left empty for sites.
			writer.writeNext(new String[] {
					serialNumber,
					devType,
					identityOrCustomStatus,
					firstSeen,
					lastSeen,
					lastConnectedWhere,
					lastSubLocation,
					lastSoftwareVersion,
					WordUtils.capitalizeFully(lastState),
					additionalInfo,
					"",
					identityOrCustomStatus,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null });
			// @formatter:on

			processed++;
		}
		return processed;
	}

	/**
	 * Stations without a serial show "N/A" in the serial column.
	 */
	private String getSerialNumber(Basestation bs) {
		// @formatter:off
		return StringUtil.isEmpty(bs.getSerialNumber()) ? "N/A" : bs.getSerialNumber();
	}

	/**
	 * Stations without a serial keep their own first-seen time, since they are never entered in
	 * the map.
	 */
	private Date getFirstSeenTime(Basestation bs, Map<String, Date> firstSeenTimeBySerial) {
		// @formatter:off
		return !StringUtil.isEmpty(bs.getSerialNumber())
				? firstSeenTimeBySerial.get(bs.getSerialNumber())
				: bs.getFirstSeenTime();
	}

	/**
	 * Updates the earliest first-seen time for the station's serial and keeps only the most
	 * recently seen station per serial in the list. For example, if stations S1 (last seen t1) and
	 * S2 (last seen t2, after t1) share a serial, S1 is recorded first. When S2 is processed, S1
	 * is removed and S2 takes its place in the map.
	 */
	private void processBasestation(Basestation basestation,
			List<Basestation> basestations,
			Map<String, Date> firstSeenTimeBySerial,
			Map<String, Basestation> lastSeenBasestationBySerial) {
		String serialNumber = basestation.getSerialNumber();
		if (StringUtil.isEmpty(serialNumber)) {
			return;
		}
		
		Date oldFirstTime = firstSeenTimeBySerial.get(serialNumber);
		Date newFirstTime = basestation.getFirstSeenTime();
		// A null first-seen time never replaces a stored one, so the map holds the minimum of the
		// non-null times.
		if (newFirstTime != null && (oldFirstTime == null || DateUtil.isBefore(newFirstTime, oldFirstTime))) {
			firstSeenTimeBySerial.put(serialNumber, newFirstTime);
		}

		Basestation basestationDuplicate = lastSeenBasestationBySerial.get(serialNumber);
		if (basestationDuplicate != null) {
			Date duplicateLastSeen = basestationDuplicate.getLastSeenTime();
			Date myLastSeen = basestation.getLastSeenTime();

			// If the last-seen times are equal, or the current station has none, the station
			// already recorded is kept and the current one is removed.
			if (shouldHideDuplicate(basestationDuplicate, duplicateLastSeen, myLastSeen)) {
				basestations.remove(basestationDuplicate);
				lastSeenBasestationBySerial.put(serialNumber, basestation);
			} else {
				// This one should be hidden.
				basestations.remove(basestation);
			}
		} else {
			lastSeenBasestationBySerial.put(serialNumber, basestation);
		}
	}

	/**
	 * The current record wins only with a non-null last-seen time that is strictly after the
	 * recorded one, or when the recorded one has no last-seen time.
	 */
	private boolean shouldHideDuplicate(Basestation basestationDuplicate, Date duplicateLastSeen, Date myLastSeen) {
		// We should hide the duplicate if it is the only one found so far, or if this record has a later
		// last seen date.
		return basestationDuplicate == null ||
				(myLastSeen != null && (duplicateLastSeen == null || DateUtil.isAfter(myLastSeen, duplicateLastSeen)));
	}

	/**
	 * Writes the single row for this central server and always returns 1. Its first-seen time
	 * comes from the first entry of the search results, so those results must hold at least one
	 * entry.
	 */
	private int writeCentralRow(CSVWriter writer, PagedSearchResults<AuditEntry> results) {
		final AuditEntry entry = results.getResults().getFirst();
		final String serialNumber = "N/A";
		final String devType = "CENTRAL";
		final String identityOrCustomStatus = "";

		final String firstSeen = formatCsvDateTime(entry.getTimestamp());
		final String lastSeen = formatCsvDateTime(now);

		final String lastConnectedWhere = CENTRAL;
		final String lastSubLocation = "";
		// The version column shows this build's own version description.
		final String lastSoftwareVersion = Version.desc(null);
		final String additionalInfo = "";

		final String status = "Online";
		final String name = serialNumber;

		writer.writeNext(new String[] {
				serialNumber,
				devType,
				identityOrCustomStatus,
				firstSeen,
				lastSeen,
				lastConnectedWhere,
				lastSubLocation,
				lastSoftwareVersion,
				WordUtils.capitalizeFully(status),
				additionalInfo,
				"",
				name,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null });
		return 1;
	}

	/**
	 * Writes one row per other grid core and returns the list size, because every core produces a
	 * row.
	 */
	private int writeGridCoreRows(CSVWriter writer, List<GridCore> allOtherCores) {
		final int count = allOtherCores.size();

		for (GridCore gridCore : allOtherCores) {
			final GridStandbyCoreController coreController = gridLogic.getCoreController(gridCore.getId());

			String serialNumber = gridCore.getName();
			String devType = "Grid Standby Core";
			String lastSoftwareVersion = "";
			String identityOrCustomStatus = "N/A";

			String firstSeen = formatCsvDateTime(gridCore.getFirstConnectionTimestamp());
			String lastSeen, status;
			// A core with a live controller counts as seen now, with its state name or "Unknown"
			// when no status or state is available. Without a controller, the core shows its last
			// connection time and OFFLINE.
			if (coreController != null) {
				lastSeen = formatCsvDateTime(DateUtil.getInstant());
				GridCoreStatusAdto gridCoreStatus = coreController.getStatus(false);
				// @formatter:off
				status = gridCoreStatus == null || gridCoreStatus.state == null
						? UNKNOWN_LOWER
						: gridCoreStatus.state.name();
			} else {
				lastSeen = formatCsvDateTime(gridCore.getLastConnectionTimestamp());
				status = GridMasterState.OFFLINE.name();
			}
			String name = serialNumber;
			String lastConnectedWhere = "N/A";
			String lastSubLocation = "N/A";
			String additionalInfo = "";

			// @formatter:on

			writer.writeNext(new String[] {
					serialNumber,
					devType,
					identityOrCustomStatus,
					firstSeen,
					lastSeen,
					lastConnectedWhere,
					lastSubLocation,
					lastSoftwareVersion,
					status,
					additionalInfo,
					"",
					name,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null });
		}
		return count;
	}

	/**
	 * Writes one row per grid worker across all cores and returns the list size.
	 */
	private int writeGridWorkerRows(CSVWriter writer, List<GridWorker> allWorkers) {
		final int count = allWorkers.size();

		for (GridWorker gridWorker : allWorkers) {
			final GridWorkerController workerController = gridLogic.getWorker(gridWorker.getId());
			String serialNumber = gridWorker.getName();
			String devType = "Grid Worker";
			String lastSoftwareVersion, status;
			String identityOrCustomStatus = "N/A";

			String firstSeen = formatCsvDateTime(gridWorker.getFirstConnectionTimestamp());
			String lastSeen;
			// With a live controller, the worker's own version and status are reported and it
			// counts as seen now. Otherwise the version is "Unknown", the last connection time is
			// used and the state is DISCONNECTED.
			if (workerController != null) {
				lastSoftwareVersion = workerController.getWorkerVersion();
				lastSeen = formatCsvDateTime(DateUtil.getInstant());
				GridWorkerStatusAdto gridWorkerStatus = workerController.getWorkerStatus(false);
				// @formatter:off
				status = gridWorkerStatus == null || gridWorkerStatus.state == null
						? UNKNOWN_LOWER
						: gridWorkerStatus.state.name();
			} else {
				lastSoftwareVersion = UNKNOWN_LOWER;
				lastSeen = formatCsvDateTime(gridWorker.getLastConnectionTimestamp());
				status = GridWorkerState.DISCONNECTED.name();
			}
			String name = serialNumber;
			String lastConnectedWhere = "N/A";
			String lastSubLocation = "N/A";
			String additionalInfo = "";
					
			writer.writeNext(new String[] {
					serialNumber,
					devType,
					identityOrCustomStatus,
					firstSeen,
					lastSeen,
					lastConnectedWhere,
					lastSubLocation,
					lastSoftwareVersion,
					status,
					additionalInfo,
					"",
					name,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null });
			// @formatter:on
		}
		return count;
	}

	/**
	 * Returns a two-element array of last-connected-from and sub-location. A null location gives
	 * two empty strings.
	 */
	private String[] processLastKnownLocation(AuditLocation lastKnownLocation) {
		String lastSubLocation = "";
		String lastConnectedWhere = "";

		if (lastKnownLocation == null) {
			return new String[] { lastConnectedWhere, lastSubLocation };
		}

		// @formatter:off
		switch (lastKnownLocation.getType()) {
		// Wi-Fi locations show their identifier, so identifier X becomes "Network: X". Unlisted
		// types fall back to the type's enum name.
		case WiFi:
			lastSubLocation = "Network: " + lastKnownLocation.getIdentifier();
			break;
		case Usb:
			lastSubLocation = "USB";
			break;
		case DockController:
		case TransferStation:
			lastSubLocation = lastKnownLocation.getDisplayName();
			break;
		case UsbBase:
			lastSubLocation = lastKnownLocation.getIdentifier();
			break;
		case Unknown:
			lastSubLocation = "";
			break;
		default:
			lastSubLocation = lastKnownLocation.getType().toString();
			break;
		}

		Basestation basestation = lastKnownLocation.getBasestation();
		// Locations with no base station, or with the local one, are reported as Central;
		// otherwise the base station's display name is used.
		lastConnectedWhere = basestation == null || basestation.isLocal()
				? CENTRAL
				: basestation.getDisplayName();
		// @formatter:on

		return new String[] { lastConnectedWhere, lastSubLocation };
	}

	/**
	 * For a hidden device this is "Moved to another location" when it is elsewhere, or otherwise
	 * its forgotten time. For a visible device it is the effective operator's text, or empty when
	 * there is no operator.
	 */
	private String computeDeviceAdditionalInfo(DeviceController controller) {
		// @formatter:off
		String additionalInfo;
		if (!controller.isVisible()) {
			if (controller.isElsewhere()) {
				additionalInfo = "Moved to another location";
			} else {
				Date deletedTime = controller.getForgottenTime();
				additionalInfo = formatCsvDateTime(deletedTime);
			}
		} else {
			PssUserOrGroup operator = controller.getEffectiveOperator();
			additionalInfo = operator == null ? "" : operator.toString();
		}
		// @formatter:on
		return additionalInfo;
	}

}
