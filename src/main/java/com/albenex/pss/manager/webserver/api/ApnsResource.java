/*
 * Manages the APN table. Each change runs in a writable Hibernate context and is audited there
 * with a template chosen by whether the APN has a user name and a password. The change is then
 * committed, and only after the context closes are listeners told, through
 * fireConfigurationChanged, that APNs were updated. The pair of mobile country code and network
 * code is unique: create and update look it up before saving. Reads use a read-only context and
 * list APNs by priority.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.model.Apn;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.ApnAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The mobile network access points (APNs) devices are configured with, in priority order (1
 * first). A new APN goes last; deleting one moves those after it up. The password is never sent
 * back (ApnAdto sends a marker), and an update that sends the marker keeps the stored password.
 * Each change is audited and tells the devices their configuration changed.
 */
@PssPermissionRequired(PssPermission.APN_VIEW)
public class ApnsResource extends PssSubResource {

	/** What ApnAdto sends instead of the password (see its constructor). */
	private static final String NO_CHANGE = "-(noChange)-";

	public ApnsResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public List<ApnAdto> getApns() {
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			// The entities are turned into ApnAdto before the read-only context closes.
			return ctxt.db.apns.findAllByPriority().stream().map(ApnAdto::new).collect(Collectors.toList());
		}
	}

	@POST
	@PssPermissionRequired(PssPermission.APN_EDIT)
	public ApnAdto createApn(ApnAdto adto) {
		validate(adto);
		Apn apn;
		try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
			// A second APN with the same mcc and mnc is refused with errorApnDuplicate.
			if (ctxt.db.apns.findByMccAndMnc(adto.mcc, adto.mnc) != null) {
				throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorApnDuplicate");
			}
			// Sending the marker when creating stores no password, the same as sending an empty
			// one.
			String password = NO_CHANGE.equals(adto.password) ? null : StringUtil.trimToNull(adto.password);
			apn = new Apn(adto.mcc, adto.mnc, adto.apn, StringUtil.trimToNull(adto.user), password);
			// The new APN goes to the end of the list: with three APNs stored, it gets priority 4.
			apn.setPriority(ctxt.db.apns.count() + 1);
			ctxt.db.apns.save(apn);
			audit(apn, AuditTemplateType.APN_CREATED, AuditTemplateType.APN_CREATED_USER,
					AuditTemplateType.APN_CREATED_PASSWORD, AuditTemplateType.APN_CREATED_USER_PASSWORD);
			// Commit comes only after the audit call has returned; an exception before it leaves
			// the context without this commit.
			ctxt.commit();
		}
		// Devices are told only after the context has closed, so never about a change that failed
		// before commit.
		fireApnsChanged();
		return new ApnAdto(apn);
	}

	@PUT
	@Path("/{apnId:\\d+}")
	@PssPermissionRequired(PssPermission.APN_EDIT)
	public ApnAdto updateApn(@PathParam("apnId") long apnId, ApnAdto adto) {
		validate(adto);
		Apn apn;
		try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
			apn = findApn(ctxt, apnId);
			// The APN being updated may keep its own mcc and mnc; only a different APN that holds
			// them counts as a duplicate.
			Apn other = ctxt.db.apns.findByMccAndMnc(adto.mcc, adto.mnc);
			if (other != null && !other.getId().equals(apn.getId())) {
				throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorApnDuplicate");
			}
			apn.setMobileCountryCode(adto.mcc);
			apn.setMobileNetworkCode(adto.mnc);
			apn.setApn(adto.apn);
			apn.setUserName(StringUtil.trimToNull(adto.user));
			// The marker keeps the stored password. Any other value replaces it, and a blank value
			// clears it, since trimToNull makes it null.
			if (!NO_CHANGE.equals(adto.password)) {
				apn.setPassword(StringUtil.trimToNull(adto.password));
			}
			// An update never changes the priority.
			ctxt.db.apns.update(apn);
			audit(apn, AuditTemplateType.APN_UPDATED, AuditTemplateType.APN_UPDATED_USER,
					AuditTemplateType.APN_UPDATED_PASSWORD, AuditTemplateType.APN_UPDATED_USER_PASSWORD);
			ctxt.commit();
		}
		fireApnsChanged();
		return new ApnAdto(apn);
	}

	@DELETE
	@Path("/{apnId:\\d+}")
	@PssPermissionRequired(PssPermission.APN_EDIT)
	public void deleteApn(@PathParam("apnId") long apnId) {
		try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
			Apn apn = findApn(ctxt, apnId);
			// Deleting also moves the later APNs up: deleting priority 2 of 4 turns 3 and 4 into 2
			// and 3.
			ctxt.db.apns.deleteAndAdjustPriority(apn);
			// The deletion audit names only the mcc and mnc, read from the deleted entity.
			getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.APN_DELETED,
					apn.getMobileCountryCode(), apn.getMobileNetworkCode());
			ctxt.commit();
		}
		fireApnsChanged();
	}

	/**
	 * Shared by create and update. mcc, mnc and apn must not be empty; user and password are
	 * optional.
	 */
	private static void validate(ApnAdto adto) {
		if (adto == null) {
			throw noData();
		}
		if (StringUtil.isEmpty(adto.mcc) || StringUtil.isEmpty(adto.mnc) || StringUtil.isEmpty(adto.apn)) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
					.entity("mcc, mnc and apn are required").build());
		}
	}

	private static Apn findApn(PssHibernateThreadContext ctxt, long apnId) {
		Apn apn = ctxt.db.apns.findById(apnId);
		if (apn == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return apn;
	}

	/** Audits with the template that names what the APN has: a user, a password, both or neither. */
	private void audit(Apn apn, AuditTemplateType plain, AuditTemplateType withUser, AuditTemplateType withPassword,
			AuditTemplateType withUserAndPassword) {
		boolean user = StringUtil.isNotEmpty(apn.getUserName());
		boolean password = StringUtil.isNotEmpty(apn.getPassword());
		// Picks one of the four templates. For example, a user name with no password gives
		// withUser, and neither gives plain.
		AuditTemplateType template = user ? (password ? withUserAndPassword : withUser) : (password ? withPassword : plain);
		// Only the templates that name a user get the user name as an extra argument; the password
		// itself never goes into the audit.
		if (user) {
			getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), template,
					apn.getMobileCountryCode(), apn.getMobileNetworkCode(), apn.getApn(), apn.getUserName());
		} else {
			getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), template,
					apn.getMobileCountryCode(), apn.getMobileNetworkCode(), apn.getApn());
		}
	}

	/**
	 * Marks only the APN part of the configuration as changed.
	 */
	private void fireApnsChanged() {
		ConfigChangeInfo changes = new ConfigChangeInfo();
		changes.apnsUpdated = true;
		getLogic().fireConfigurationChanged(changes);
	}
}
