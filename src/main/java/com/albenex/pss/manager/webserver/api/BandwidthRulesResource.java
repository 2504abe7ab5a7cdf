/*
 * Exposes bandwidth rules over REST as a sub-resource: listing, creating, updating and deleting
 * them through a Hibernate thread context obtained from the shared logic object. Create and update
 * share one path: the name is checked against every stored rule, then updateFromAdto validates the
 * payload and copies it onto an entity. Only then is the entity saved or updated, audited and
 * committed, in that order. Update and delete load the rule through a locked lookup. After
 * committing, they notify the logic layer with bandwidthRuleUpdated.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.vds.VdsRateLimitProfile;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.webserver.api.dto.BandwidthRuleAdto;
import com.albenex.pss.manager.webserver.api.dto.BandwidthRuleProfileEntryAdto;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The class-level annotation names the view permission; the three write endpoints carry an
 * additional annotation naming the edit permission.
 */
@PssPermissionRequired(PssPermission.BANDWIDTH_RULES_VIEW)
public class BandwidthRulesResource extends PssSubResource {

    public BandwidthRulesResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public List<BandwidthRuleAdto> getBandwidthRules() {
        // Read-only context: nothing here is committed, and each stored rule becomes one DTO built
        // with the flag set to true.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            List<VdsSiteBandwidthRule> bandwidthRules = ctxt.db.vdsSiteBandwidthRules.getRules();
            return bandwidthRules.stream().map(rule -> new BandwidthRuleAdto(rule, true))
                    .collect(Collectors.toList());
        }
    }

    @POST
    @PssPermissionRequired(PssPermission.BANDWIDTH_RULES_EDIT)
    public BandwidthRuleAdto createBandwidthRule(BandwidthRuleAdto adto) {
        // A missing request body is rejected with 400 before any database context is opened.
        if (adto == null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity("Settings data not sent").build());
        }
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            // The new rule is checked against all stored rules; the exclusion in the duplicate
            // check uses whatever id the client placed in adto.id.
            List<VdsSiteBandwidthRule> rules = ctxt.db.vdsSiteBandwidthRules.getRules();
            if (isBandwidthRuleDuplicateName(adto, rules)) {
                throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorBandwidthRuleDuplicateName");
            }
            // Validation runs inside updateFromAdto, so an invalid payload throws before save and
            // nothing is committed.
            VdsSiteBandwidthRule rule = updateFromAdto(new VdsSiteBandwidthRule(), adto);
            ctxt.db.vdsSiteBandwidthRules.save(rule);
            // The audit entry is written in the same context before commit, so it is only
            // persisted together with the rule.
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()),
                    AuditTemplateType.BANDWIDTH_RULES_CREATE, name(rule));
            ctxt.commit();
            return new BandwidthRuleAdto(rule, true);
        }
    }

    @PUT
    @Path("/{ruleId:\\d+}")
    @PssPermissionRequired(PssPermission.BANDWIDTH_RULES_EDIT)
    public BandwidthRuleAdto updateBandwidthRule(BandwidthRuleAdto adto, @PathParam("ruleId") long ruleId) {
        if (adto == null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity("Settings data not sent").build());
        }
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            List<VdsSiteBandwidthRule> rules = ctxt.db.vdsSiteBandwidthRules.getRules();
            // The name check runs before the lock is taken, and it compares against the ruleId from
            // the path, which is copied into adto.id.
            adto.id = ruleId;
            if (isBandwidthRuleDuplicateName(adto, rules)) {
                throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorBandwidthRuleDuplicateName");
            }
            // The lock is taken only after the duplicate check passes; a missing id ends in 404
            // from findRule.
            VdsSiteBandwidthRule rule = findRule(ctxt, ruleId);
            ctxt.db.vdsSiteBandwidthRules.update(updateFromAdto(rule, adto));
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()),
                    AuditTemplateType.BANDWIDTH_RULES_UPDATE, name(rule));
            ctxt.commit();
            // Runs only after commit returns; if commit throws, no notification is sent.
            getLogic().bandwidthRuleUpdated(rule, getAuditSession());
            return new BandwidthRuleAdto(rule, true);
        }
    }

    @DELETE
    @Path("/{ruleId:\\d+}")
    @PssPermissionRequired(PssPermission.BANDWIDTH_RULES_EDIT)
    public void deleteBandwidthRule(@PathParam("ruleId") long ruleId) {
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            VdsSiteBandwidthRule rule = findRule(ctxt, ruleId);
            // Deleting a rule that is already marked deleted writes no audit entry and no update,
            // but still commits and still notifies.
            if (!rule.isDeleted()) {
                getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()),
                        AuditTemplateType.BANDWIDTH_RULES_DELETE, name(rule));
                // The rule is marked through delete() and written back with update rather than
                // removed.
                rule.delete();
                ctxt.db.vdsSiteBandwidthRules.update(rule);
            }
            ctxt.commit();
            getLogic().bandwidthRuleUpdated(rule, getAuditSession());
        }
    }

    /**
     * Every field is overwritten from the DTO, and the rate-limit profile is replaced by a new one
     * built from the submitted entries. Existing entries are never merged, so an empty entry list
     * leaves the rule with an empty profile.
     */
    private static VdsSiteBandwidthRule updateFromAdto(VdsSiteBandwidthRule rule, BandwidthRuleAdto ruleAdto) {
        String failed = validateBandwidthRule(ruleAdto);
        if (failed != null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(failed).build());
        }

        rule.setName(ruleAdto.name);
        rule.setBandwidthGroup(ruleAdto.bandwidthGroup);
        rule.setSlow(ruleAdto.slow);
        rule.setScheduling(ruleAdto.scheduling);

        // Entries keep the order in which the client sent them.
        List<VdsRateLimitProfile.Entry> entriesList = new ArrayList<>();
        for (BandwidthRuleProfileEntryAdto entryAdto : ruleAdto.ruleProfileEntries) {
            VdsRateLimitProfile.Entry entry = new VdsRateLimitProfile.Entry();
            entry.daysOfWeek = entryAdto.daysOfWeek;
            entry.startTime = entryAdto.startTime;
            entry.endTime = entryAdto.endTime;
            entry.maxRateKpbs = entryAdto.maxRateKbps;
            entriesList.add(entry);
        }
        VdsRateLimitProfile rlProfile = new VdsRateLimitProfile();
        rlProfile.entries = entriesList.toArray(new VdsRateLimitProfile.Entry[0]);
        rule.setRateLimitProfile(rlProfile);

        return rule;
    }

    /**
     * Returns the message of the first failing check, scanning entries in order, or null when
     * everything passes.
     */
    private static String validateBandwidthRule(BandwidthRuleAdto adto) {
        if (adto.name.trim().isEmpty()) return "The bandwidth rule must have a name";
        for (BandwidthRuleProfileEntryAdto rule : adto.ruleProfileEntries) {
            if (rule.daysOfWeek < 2 || rule.daysOfWeek > 254) return "daysOfWeek must be between 2 and 254 (bit-map)";
            // The upper bound 60 * 24 * 60 - 60 evaluates to 86340 and endTime may reach 60 * 24 *
            // 60 = 86400; for example startTime 82800 with endTime 86400 passes.
            if (rule.startTime < 0 || rule.startTime > (60 * 24 * 60 - 60)) return "startTime must be between 0 and 86340";
            if (rule.endTime < 1 || rule.endTime > (60 * 24 * 60)) return "endTime must be between 1 and 86400";
            // Equal times are rejected, so startTime 3600 with endTime 3600 fails even though each
            // value is in range.
            if (rule.startTime >= rule.endTime) return "startTime must be earlier than the endTime";
            if (rule.maxRateKbps < 0 || rule.maxRateKbps > 9999999) return "maxRateKbps must be between 0 and 9999999";
        }
        return null;
    }

    /**
     * Used as the label in audit entries; the name is passed through StringUtil.shorten with a
     * limit of 30.
     */
    public static String name(VdsSiteBandwidthRule rule) {
        return "BandwidthRule '" + StringUtil.shorten(rule.getName(), 30) + "'";
    }

    /**
     * Uses getLocked so the row stays locked for the rest of the context; returns 404 instead of
     * null.
     */
    private VdsSiteBandwidthRule findRule(PssHibernateThreadContext ctxt, long id) {
        VdsSiteBandwidthRule rule = ctxt.db.vdsSiteBandwidthRules.getLocked(id);
        if (rule == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
        return rule;
    }

    /**
     * Skips the rule whose id equals adto.id, so on update a rule may keep its own name; names are
     * compared with StringUtil.areEqualIgnoringCase.
     */
    private boolean isBandwidthRuleDuplicateName(BandwidthRuleAdto adto, List<VdsSiteBandwidthRule> rules) {
        return rules.stream().filter(entity -> !Objects.equals(entity.getId(), adto.id))
                .anyMatch(entity -> StringUtil.areEqualIgnoringCase(entity.getName(), adto.name));
    }
}
