package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.metadata.ApnMetadata;
import com.albenex.pss.manager.model.Apn;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The mobile network access points (APNs) devices are configured with, held in priority order
 * (1 first).
 */
public class ApnLogic extends BaseLogic {
	private static final Log LOG = Log.makeLog();

	public ApnLogic(Logic logic, PssServerListenerSet listeners) {
		super(logic, listeners);
	}

	/**
	 * Replaces the APNs with the ones replicated from the central server, keeping their order as
	 * the priority order. An APN for a country and network code already held is updated in place
	 * (the pair is unique), the others are added, and those no longer listed are deleted. The
	 * caller reports the configuration change.
	 */
	public void importApnMetadata(List<ApnMetadata> apns) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			// Identity, as the session returns the same instances and new ones get their id on save
			Set<Apn> kept = Collections.newSetFromMap(new IdentityHashMap<>());
			int priority = 1;
			for (ApnMetadata metadata : apns) {
				Apn apn = ctxt.db.apns.findByMccAndMnc(metadata.getMcc(), metadata.getMnc());
				if (apn == null) {
					apn = new Apn(metadata);
				} else {
					apn.setApn(metadata.getApn());
					apn.setUserName(metadata.getUser());
					apn.setPassword(metadata.getPassword());
				}
				apn.setPriority(priority++);
				ctxt.db.apns.save(apn);
				kept.add(apn);
			}
			for (Apn existing : ctxt.db.apns.findAllByPriority()) {
				if (!kept.contains(existing)) {
					ctxt.db.apns.delete(existing);
				}
			}
			ctxt.commit();
		}
		LOG.info("Imported %s replicated APNs", apns.size());
	}
}
