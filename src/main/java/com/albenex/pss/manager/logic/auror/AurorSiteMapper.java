/*
 * Keeps two lookup tables between Auror site identifiers and site names, which the custom-field
 * code reads. A refresh takes the first export profile's Auror config and opens a session. It then
 * pages through the site listing 500 at a time, filling fresh maps, and submits each later page to
 * the client executor. The session callback blocks on a future until the last page completes or
 * one fails. Only then are both maps swapped in under one lock, so readers never see a half-built
 * pair. Name lookups ignore case because names are stored lowercased.
 */
package com.albenex.pss.manager.logic.auror;

import com.albenex.pss.manager.logic.auror.validator.AurorSiteIdValidator;
import com.albenex.pss.manager.logic.auror.validator.AurorSiteNameValidator;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileAurorConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

public class AurorSiteMapper {
    private static final Log LOG = Log.makeLog();
    private final Logic logic;
    private final ScheduledExecutorService clientExecutor;
    /**
     * Guards both map references together, and the optional update action, so readers always see a
     * matching pair.
     */
    private final Object siteMapLock = new Object();
    /**
     * Replaced as a whole on each successful refresh rather than edited in place.
     */
    private Map<String, String> siteIdToName = new HashMap<>();
    /**
     * Keys are lowercased names; if two sites share a name ignoring case, whichever is put last
     * wins.
     */
    private Map<String, String> siteNameToId = new HashMap<>();
    private final AurorSiteNameValidator siteNameValidator;
    private final AurorSiteIdValidator siteIdValidator;

    public AurorSiteMapper(Logic logic, ScheduledExecutorService clientExecutor) {
        this.logic = logic;
        this.clientExecutor = clientExecutor;
        this.siteNameValidator = new AurorSiteNameValidator(logic);
        this.siteIdValidator = new AurorSiteIdValidator(logic);
        // Constructing a mapper has the side effect of registering both validators with the
        // custom-field validation logic.
        logic.customFieldValidationLogic().registerValidator(this.siteNameValidator);
        logic.customFieldValidationLogic().registerValidator(this.siteIdValidator);
    }

    /**
     * Returns before the refresh finishes, since the work runs in the session callback. The update
     * action runs inside the lock right after the swap, and only when every page loaded; on any
     * failure the old maps stay and the action is skipped.
     */
    void updateSiteMaps(Runnable updateAction) {
        LOG.info("Updating Auror site maps");
        List<ExportProfile> profiles = logic.aurorLogic().getExportProfiles();
        // With no profiles nothing is refreshed and the update action never runs.
        if (profiles.isEmpty()) {
            LOG.warn("No Auror export profiles found");
            return;
        }
        // Only the first profile's config is used to open the session, even when several profiles
        // exist.
        ExportProfileAurorConfig config = profiles.get(0).asAurorConfig();
        Map<String, String> newSiteIdToName = new HashMap<>();
        Map<String, String> newSiteNameToId = new HashMap<>();
        logic.aurorLogic().getSession(false, null, config, sessionRes -> {
            if (sessionRes.failed()) {
                LOG.error(sessionRes.cause(), "Failed to get session for site map update: %s", sessionRes.cause().getMessage());
                return;
            }

            AurorSession session = sessionRes.result();
            CompletableFuture<Void> updateFuture = new CompletableFuture<>();
            // A null page token starts the listing at its first page.
            fetchNextPage(session, null, newSiteIdToName, newSiteNameToId, updateFuture);
            try {
                // Blocks this callback until the last page completes; a failed page makes get
                // throw, which lands in the catch below and leaves the current maps untouched.
                updateFuture.get();
                synchronized (siteMapLock) {
                    siteIdToName = newSiteIdToName;
                    siteNameToId = newSiteNameToId;
                    if (updateAction != null) {
                        updateAction.run();
                    }
                }
            } catch (Throwable e) {
                LOG.warn("Failed to update site maps: %s", e.getMessage());
            } finally {
                // The session is closed on both the success and the failure path.
                try {
                    session.close();
                } catch (Throwable e) {
                    LOG.warn("Failed to close session after site map update: %s", e.getMessage());
                }
            }
        });
    }

    public String getSiteName(String siteId) {
        synchronized (siteMapLock) {
            return siteIdToName.get(siteId);
        }
    }

    public String getSiteId(String siteName) {
        synchronized (siteMapLock) {
            // The lookup key is lowercased to match how fetchNextPage stores names; a null name
            // throws NullPointerException here.
            return siteNameToId.get(siteName.toLowerCase());
        }
    }

    /**
     * Produces a "Site ID" field with one value per site, ordered by name ignoring case, so names
     * "beta" and "Alpha" come out as Alpha then beta. The LinkedHashMap keeps that sorted order
     * when the values are copied into the list.
     */
    public CustomFieldConfig buildCustomFieldSiteConfig() {
        CustomFieldConfig config = new CustomFieldConfig();
        config.labels = Map.of("en", "Site ID");
        synchronized (siteMapLock) {
            Map<String, CustomFieldConfig.CustomFieldValueConfig> configMap = siteIdToName.entrySet().stream()
                    //Sort by value, ignoring case
                    .sorted(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER))
                    .collect(Collectors.toMap(
                            Map.Entry::getKey, //Key is {{siteId}}
                            site -> new CustomFieldConfig.CustomFieldValueConfig(site.getKey(), site.getValue(), false), //Value is new CustomFieldValueConfig object for {{siteId}}
                            (existing, replacement) -> existing, //Merge function, both items should have the same Key, just pick either one
                            LinkedHashMap::new   //Return a LinkedHashMap in the map to maintain sorting
                    ));
            config.values = new ArrayList<>(configMap.values()); //Convert values of the map to a list
        }
        return config;
    }

    /**
     * Loads one page into the given maps, then either schedules the next page or completes the
     * future. For example, 1,200 sites arrive as pages of 500, 500 and 200, and the future
     * completes after the third. Each following page starts from an executor task rather than
     * nesting inside the previous callback.
     */
    void fetchNextPage(AurorSession session, String pageToken, Map<String, String> siteIdToName,
                       Map<String, String> siteNameToId, CompletableFuture<Void> updateFuture) {
        logic.aurorLogic().getSites(session, pageToken, 500, sitesRes -> {
            if (sitesRes.failed()) {
                LOG.warn("Failed to get sites for site map update: %s", sitesRes.cause().getMessage());
                // Completing exceptionally wakes the blocked get in updateSiteMaps with an error,
                // so a partial listing is never swapped in.
                updateFuture.completeExceptionally(new Exception("Failed to get sites for site map update: " + sitesRes.cause().getMessage()));
                return;
            }
            var sites = sitesRes.result();
            sites.items.forEach(site -> {
                siteIdToName.put(site.identifier, site.name);
                // Lowercasing here is what lets getSiteId match names case-insensitively.
                siteNameToId.put(site.name.toLowerCase(), site.identifier);
            });

            // The last item's token is the cursor for the following page.
            if (sites.hasNextPage) {
                clientExecutor.submit(() -> {
                    fetchNextPage(session, sites.lastItemToken, siteIdToName, siteNameToId, updateFuture);
                });
            } else {
                updateFuture.complete(null);
            }
        });
    }
}
