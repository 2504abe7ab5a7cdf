/*
 * Turns one VDS site account, plus the live controller serving it when there is one, into a single
 * flat object for the web API. Each constructor path ends in the private constructor, which copies
 * stored account settings and then, only when a controller exists, live status such as last
 * contact, active jobs and session details. A summary-only build fills just the name and
 * identifier. A template build uses a blank enabled account with no controller, so every
 * live-status field stays unset. The copy constructor, equals, hashCode and toString each work
 * over their own subset of fields rather than all of them.
 */
package com.albenex.pss.manager.webserver.api.dto;

import static com.albenex.pss.util.ObjectUtil.areEqual;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.logic.vds.VdsSiteController.EcAutoUpgradeStatus;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.Settings.AutoFetchFootageMode;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteAccount.MetadataFetchMode;
import com.albenex.pss.manager.model.vds.VdsSiteAccount.VdsSiteState;
import com.albenex.pss.manager.webserver.api.VdsSiteAccountAllowedActions;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.Date;

public class VdsSiteAccountAdto {
	// this Adto represents the underlying VdsSiteAccount as well as any connected
	// vdsSiteController in a single data structure

	protected VdsSiteAccountAdto() {}
	public VdsSiteAccountAdto(VdsSiteController controller, Settings.AutoFetchFootageMode defaultAutoFetchFootageMode,
			MetadataFetchMode defaultMetadataFetchMode, VdsSiteAccountAllowedActions allowedActions, boolean summaryOnly) {
		// Reads the account from the controller, so the controller must not be null here.
		this(controller, controller.getAccount(), defaultAutoFetchFootageMode, defaultMetadataFetchMode, allowedActions, summaryOnly);
	}

	// a template for a new site account
	public static VdsSiteAccountAdto makeTemplate(AutoFetchFootageMode autoFetchFootage,
			MetadataFetchMode defaultMetadataFetchMode, VdsSiteAccountAllowedActions allowedActions) {
		// The new account has a null first argument, empty strings and an app-user credential with
		// an empty name, and starts in the ENABLED state.
		VdsSiteAccount account = new VdsSiteAccount(null, "", "", Credentials.forAppUser(""), VdsSiteState.ENABLED);
		// Passing a null controller leaves id, lastSeen, synced, password and every other
		// controller-derived field null.
		return new VdsSiteAccountAdto(null, account, autoFetchFootage, defaultMetadataFetchMode, allowedActions, false);
	}

	private VdsSiteAccountAdto(VdsSiteController controller, VdsSiteAccount account,
				Settings.AutoFetchFootageMode defaultAutoFetchFootageMode,
				MetadataFetchMode defaultMetadataFetchMode, VdsSiteAccountAllowedActions allowedActions, boolean summaryOnly) {

		// fields which are filled even for a summary
		this.name = account.getName();
		this.identifier = account.getIdentifier();
		// On this early return the fields below keep their defaults: null for the object fields
		// and false for the primitive congested flag.
		if (summaryOnly)
			return;

		// fields which are only filled for the full details
		this.state = account.getState();
		this.autoFetchFootageMode = account.getAutoFetchFootageMode();
		this.defaultAutoFetchFootageMode = defaultAutoFetchFootageMode;

		this.deleteFootageAfterUpload = account.getDeleteFootageAfterUpload();
		this.metadataFetchMode = account.getMetadataFetchMode();
		this.defaultMetadataFetchMode = defaultMetadataFetchMode;
		// The bandwidth rule is optional; without one, both bandwidthRuleId and bandwidthRuleName
		// stay null.
		if (account.getBandwidthRule() != null) {
			this.bandwidthRuleId = account.getBandwidthRule().getId();
			this.bandwidthRuleName = account.getBandwidthRule().getName();
		}
		this.siteSecret = account.getSiteSecret();
		// Live status is only available from a running controller, so the template and
		// controller-less accounts skip all of it.
		if (controller != null) {
			this.id = controller.getId();
			this.lastSeen = controller.getLastSeen();
			this.version = controller.getVersion();
			this.uploading = controller.getActiveJobCount();
			this.oldestJobDate = controller.getOldestJobDate();
			// Integer division truncates toward zero: 1999 ms gives 1 s and -1500 ms gives -1 s.
			this.siteClockOffsetSec = controller.siteClockOffsetMs() / 1000;
			this.congested = controller.isCongested();
			VdsClientSession session = controller.getSession();
			// Without a session, synced stays null rather than false, and incompatibleConfig,
			// publicAddress and upgradeStatus stay null as well.
			if (session != null) {
				this.synced = true;
				this.incompatibleConfig = controller.isIncompatible();
				// only expose the public address when visiting by web is allowed
				if (allowedActions != null && allowedActions.canVisitByWeb())
					this.publicAddress = controller.getSitePublicAddress();
				this.upgradeStatus = session.getUpgradeStatus();
			}
			// A fixed marker stands in for the password, so the account's real password is never
			// copied into this object.
			this.password = "-(noChange)-";  // use default of noChange
			this.autoUpgradeStatus = controller.getAutoUpgradeStatus(true);
		}
		// A missing allowedActions gives an empty string, so the field is non-null on the
		// full-details path.
		this.allowedActions = allowedActions != null ? allowedActions.asString() : "";
	}

	public Long id;
	public String name;
	public String identifier;
	public Date lastSeen;
	public Boolean synced;

	public Integer uploading;
	public Date oldestJobDate;
	public VdsSiteState state;
	public String password;
	public AutoFetchFootageMode autoFetchFootageMode;
	public AutoFetchFootageMode defaultAutoFetchFootageMode;
	public Boolean deleteFootageAfterUpload;
	public MetadataFetchMode defaultMetadataFetchMode;
	public Long bandwidthRuleId;
	public String bandwidthRuleName;
	public byte[] siteSecret;
	public String version;
	public Boolean incompatibleConfig;
	/**
	 * Being primitive, this is false whenever no controller is present or only a summary was
	 * built.
	 */
	public boolean congested;
	public String publicAddress;
	public String allowedActions;
	public String upgradeStatus;
	public Long siteClockOffsetSec;
	public EcAutoUpgradeStatus autoUpgradeStatus;
	public MetadataFetchMode metadataFetchMode;

	// copies only the summary fields of another Adto
	public VdsSiteAccountAdto(VdsSiteAccountAdto src) {
		this.id = src.id;
		this.name = src.name;
		this.identifier = src.identifier;
		this.synced = src.synced;
		this.lastSeen = src.lastSeen;
	}

	@Override
	public String toString() {
		return StringUtil.f("VdsSiteAccountAdto { id: %s, ident: '%s', name: '%s', lastSeen: '%s', synced: %s }",
				id, identifier, name, lastSeen, synced);
	}

	@Override
	public int hashCode() {
		// Every field hashed here is also compared by equals, so two objects that compare equal
		// also produce the same hash.
		return ObjectUtil.hashCode(id, name, identifier, lastSeen, synced, uploading, oldestJobDate, incompatibleConfig, congested);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The exact class comparison means an instance of a subclass is never equal to an instance
		// of this class.
		if (obj == null || getClass() != obj.getClass())
			return false;
		VdsSiteAccountAdto other = (VdsSiteAccountAdto) obj;
		// Fields left out of this comparison, such as state, password, siteSecret, the fetch modes
		// and the bandwidth rule, do not affect equality.
		return areEqual(this.id, other.id)
			&& areEqual(this.name, other.name)
			&& areEqual(this.identifier, other.identifier)
			&& areEqual(this.synced, other.synced)
			&& areEqual(this.lastSeen, other.lastSeen)
			&& areEqual(this.uploading, other.uploading)
			&& areEqual(this.oldestJobDate, other.oldestJobDate)
			&& areEqual(this.version, other.version)
			&& areEqual(this.upgradeStatus, other.upgradeStatus)
			&& areEqual(this.allowedActions, other.allowedActions)
			&& areEqual(this.incompatibleConfig, other.incompatibleConfig)
			&& areEqual(this.autoUpgradeStatus, other.autoUpgradeStatus)
			&& areEqual(this.deleteFootageAfterUpload, other.deleteFootageAfterUpload)
			&& this.congested == other.congested;
	}
}
