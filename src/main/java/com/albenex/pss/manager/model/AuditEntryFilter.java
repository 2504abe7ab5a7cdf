package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AuditEntryFilter {
    // filter on a single audit entry
    public Long id;

    // filter on a start date
    public Date startDate;

    // filter on an end date
    public Date endDate;

    // filter on an audit entry window start
    public Instant start;

    // filter on an audit entry window end
    public Instant end;

    // filter on the basestation identity
    public Basestation basestation;

    // filter on the given device identity
    public List<Device> devices;
    
    // indicator of whether the filter includes only entries with an associated device
    public boolean deviceEventsOnly = false;

    // filter on the given event types
    public AuditEntry.EventType[] includeEventTypes;

    // filter on the given event types
    public AuditEntry.EventType[] excludeEventTypes;
    
    // the unique resource name of a video file
    public String videoFileUrn;
    
    // export job signature
    public String importExportJobSignature;
    
    // incident reference
    public IncidentReference incidentReference;
     
    // the user identity for the filter
    public List<AuditFilterUser> users;
    
    // the video digest that the audit entry has been (or has not been) used in
    public Digest digest;
    
    // flag indicating that the audit entry has been (or has not been) used in a particular video digest
    public boolean hasDigest;
    
    // the signature of the audit entry
    public String signature;

    // literal text to match (with wildcard prefix/suffix stripped out)
    public String likeText;

    // client package message text to match
    public String clientLikeText;

    // server package message text to match
    public String serverLikeText;

    // location string to match
    public String location;
   
    // the start point for the pagination
    public Long startVersionNumber;
    
    // the end point for the pagination
    public Long nextVersionNumber;
    
    // the locale code for the audit report
    public String localeCode;

    /**
     * Creates a filter from all of its criteria.
     */
    public AuditEntryFilter(Long id, Date startDate, Date endDate, Instant start, Instant end, Basestation basestation, List<Device> device, AuditEntry.EventType[] includeEventTypes, String videoFileUrn, String importExportJobSignature, IncidentReference incidentReference, List<AuditFilterUser> user, Digest digest, boolean hasDigest, String signature, String likeText, String clientLikeText, String serverLikeText, String location, Long startVersionNumber, Long nextVersionNumber, String localeCode) {
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
        this.start = start;
        this.end = end;
        this.basestation = basestation;
        this.devices = device;
        this.includeEventTypes = includeEventTypes;
        this.videoFileUrn = videoFileUrn;
        this.importExportJobSignature = importExportJobSignature;
        this.incidentReference = incidentReference;
        this.users = user;
        this.digest = digest;
        this.hasDigest = hasDigest;
        this.signature = signature;
        this.likeText = likeText;
        this.clientLikeText = clientLikeText;
        this.serverLikeText = serverLikeText;
        this.location = location;
        this.startVersionNumber = startVersionNumber;
        this.nextVersionNumber = nextVersionNumber;
        this.localeCode = localeCode;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AuditEntryFilter{");
        if (startDate != null) {
            sb.append("startDate=").append(startDate).append(", ");
        }
        if (endDate != null) {
            sb.append("endDate=").append(endDate).append(", ");
        }
        if (start != null) {
            sb.append("start=").append(start).append(", ");
        }
        if (end != null) {
            sb.append("end=").append(end).append(", ");
        }
        if (basestation != null) {
            sb.append("basestation=").append(basestation.getDisplayName()).append(", ");
        }
        if (devices != null) {
            final List<String> deviceDisplayIds = devices.stream().map(Device::getDisplayId).toList();
            sb.append("devices=").append(StringUtil.join(deviceDisplayIds, ", ")).append(", ");
        }
        // The two boolean flags are always printed, since they have no unset state; every other
        // field appears only when non-null.
        sb.append("deviceEventsOnly=").append(deviceEventsOnly).append(", ");
        if (includeEventTypes != null) {
            sb.append("includeEventTypes=").append(Arrays.toString(includeEventTypes)).append(", ");
        }
        if (excludeEventTypes != null) {
            sb.append("excludeEventTypes=").append(Arrays.toString(excludeEventTypes)).append(", ");
        }
        if (videoFileUrn != null) {
            sb.append("videoFileUrn='").append(videoFileUrn).append("', ");
        }
        if (importExportJobSignature != null) {
            sb.append("importExportJobSignature='").append(importExportJobSignature).append("', ");
        }
        if (incidentReference != null) {
            sb.append("incidentReference=").append(incidentReference).append(", ");
        }
        if (users != null) {
            final List<String> usernames = users.stream().map(AuditFilterUser::getFullUsername).toList();
            sb.append("users=").append(StringUtil.join(usernames, ", ")).append(", ");
        }
        if (digest != null) {
            sb.append("digest=").append(digest).append(", ");
        }
        sb.append("hasDigest=").append(hasDigest).append(", ");
        if (signature != null) {
            sb.append("signature='").append(signature).append("', ");
        }
        if (likeText != null) {
            // likeText is shown with its outer % wildcards stripped, because after build it may
            // carry them; the other text fields are printed as stored.
            sb.append("likeText='").append(StringUtils.strip(likeText, "%")).append("', ");
        }
        if (clientLikeText != null) {
            sb.append("clientLikeText='").append(clientLikeText).append("', ");
        }
        if (serverLikeText != null) {
            sb.append("serverLikeText='").append(serverLikeText).append("', ");
        }
        if (location != null) {
            sb.append("location='").append(location).append("', ");
        }
        if (startVersionNumber != null) {
            sb.append("startVersionNumber=").append(startVersionNumber).append(", ");
        }
        if (nextVersionNumber != null) {
            sb.append("nextVersionNumber=").append(nextVersionNumber).append(", ");
        }
        if (localeCode != null) {
            sb.append("localeCode='").append(localeCode).append("', ");
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Builder of audit entry filters.
     */
    public static class Builder {
        // the ui accessor
        private UiBundle.Accessor accessor;

        // filter on a single audit entry
        private Long id;
        
        // filter on a start date
        private Instant startDate;
        
        // filter on an end date
        private Instant endDate;
        
        // the report time
        private LocalTime reportTime;
        
        // filter on audit entry window start
    	private Instant start;

    	// filter on audit entry window end
        private Instant end;

        // filter on the basestation identity
        private Basestation basestation;

        // filter on the given device identity
        private List<Device> devices;
        
        // indicator of whether the filter includes only entries with an associated device
        private boolean deviceEventsOnly = false;

        // filter on the given event types
        private AuditEntry.EventType[] includeEventTypes;
        
        // filter on the given event types
        private AuditEntry.EventType[] excludeEventTypes;

        // the unique resource name of a video file
        private String videoFileUrn;
        
        // the import/export job signature
        private String importExportJobSignature;
        
        // incident reference
        private IncidentReference incidentReference;

        // the user identity for the filter
        private List<AuditFilterUser> users;

        // the digest to filter on
        private Digest digest;

        // flag indicating that the audit entry is (or is not) used in a particular digest (defaults to false)
        private boolean hasDigest;
        
        // the signature of the audit entry
        private String signature;

        // literal text to match (with wildcard prefix/suffix stripped out)
        private String likeText;

        // client package message text to match
        private String clientLikeText ;

        // server package message text to match
        private String serverLikeText;
        
        // max number of days of audit history to return
        private Integer historyDays;

        // location string to match
        private String location;
               
        // version number to start from
        private Long startVersionNumber;
        
        // the end point for the pagination
        private Long nextVersionNumber;
        
        // the locale code for the audit report
        private String localeCode;
        
        /**
         * The accessor is used only to format dates in createAuditString; build does not use it.
         */
        public Builder(final UiBundle.Accessor accessor) {
            this.accessor = accessor;
        }

        /**
         * Builds the final audit entry filter.
         */
        public AuditEntryFilter build() {
        	// check for history length
        	if (startDate == null && historyDays != null) {
        		// The history window ends at the given end date, or at the current time if there
        		// is none.
        		if (endDate == null) {
        			endDate = Instant.now();
        		}
        		// Example: with historyDays 7 and an end of noon on the 10th, the start is noon on
        		// the 3rd and the end becomes noon on the 11th. The end is pushed a day forward so
        		// entries late on the end day are still included.
        		startDate = endDate.minus(historyDays, ChronoUnit.DAYS);
        		endDate = endDate.plus(1L, ChronoUnit.DAYS);
        	}
        	
        	// fill in the end if only the start is specified
        	if (startDate != null && endDate == null) {
        		// A start date on its own gets an open end one day ahead of now, so entries
        		// written up to the moment of the query are included.
        		endDate = Instant.now().plus(1L, ChronoUnit.DAYS);
        	}
        	
        	// The entry window, unlike the date range, is closed at the current time with no extra
        	// day.
        	if (start != null && end == null) {
        		end = Instant.now();
        	}
        	        
            // The four like-text fields are passed through processUserLikeText only here, at build
            // time; the builder keeps the raw user text, which createAuditString reports.
            AuditEntryFilter filter = new AuditEntryFilter(id, DateUtil.toDate(startDate), DateUtil.toDate(endDate), start, end, basestation, devices, includeEventTypes, videoFileUrn, importExportJobSignature, incidentReference, users, digest, hasDigest, signature, StringUtil.processUserLikeText(likeText), StringUtil.processUserLikeText(clientLikeText), StringUtil.processUserLikeText(serverLikeText), StringUtil.processUserLikeText(location), startVersionNumber, nextVersionNumber, localeCode);

            filter.excludeEventTypes = excludeEventTypes;
            filter.deviceEventsOnly = deviceEventsOnly;
            return filter;
        }
                
        /**
         * Create a string description of the filter for auditing.
         */
        public String createAuditString() {
            LinkedHashMap<String,String> args = new LinkedHashMap<>();

            // An empty device or user list is left out of the audit string just as null is.
            // toString, by contrast, prints a non-null empty list.
            if (!CollectionUtil.isEmpty(devices))
        	{
        		final List<String> deviceIds = devices.stream().map(Device::getDisplayId).toList();
        		args.put("device", StringUtil.cList(deviceIds));
        	}

            if (includeEventTypes != null) {
                args.put("events", StringUtil.cList(includeEventTypes));
            }
            
            if (excludeEventTypes != null) {
                args.put("exclude", StringUtil.cList(excludeEventTypes));
            }
            
            if (!CollectionUtil.isEmpty(users)) {
                final List<String> usernames = users.stream().map(AuditFilterUser::getFullUsername).toList();
                args.put("user", StringUtil.cList(usernames));
            }
            
            if (likeText != null) {
                // Only leading and trailing % wildcards are stripped for display; any inside the
                // text are kept.
                args.put("message", StringUtils.strip(likeText, "%"));
            }
            
            if (signature != null) {
                args.put("signature", signature);
            }
            
            if (videoFileUrn != null) {
                args.put("urn", videoFileUrn);
            }
            
            if (clientLikeText != null) {
                args.put("client", clientLikeText);
            }
            
            if (serverLikeText != null) {
                args.put("server", serverLikeText);
            }
            
            if (startDate != null) {
                args.put("startDate", accessor.formatLongDateTimeSecs(DateUtil.toDate(startDate)));
            }

            if (endDate != null) {
                args.put("endDate", accessor.formatLongDateTimeSecs(DateUtil.toDate(endDate)));
            }

            if (start != null) {
                // The window bounds reuse the "startDate" and "endDate" keys, so when both a date
                // range and a window are set, the window values replace the dates in the audit
                // string. The LinkedHashMap keeps the first insertion position.
                args.put("startDate", accessor.formatLongDateTimeSecs(DateUtil.toDate(start)));
            }

            if (end != null) {
                args.put("endDate", accessor.formatLongDateTimeSecs(DateUtil.toDate(end)));
            }
            
            if (basestation != null) {
                args.put("basestation", basestation.getDisplayName());
            }

            if (importExportJobSignature != null) {
                args.put("exportJob", importExportJobSignature);
            }
            
            if (incidentReference != null) {
            	args.put("incident", "" + incidentReference);
            }
            
            if (digest != null) {
            	args.put("digest", "" + digest);
            } else if (hasDigest) {
            	// The key is stored with a null value, so it shows up as a bare flag. An explicit
            	// digest takes precedence and hides hasDigest.
            	args.put("hasDigest", null);
            }
            
            if (deviceEventsOnly) {
            	args.put("devicesOnly", null);
            }
            
            // History is reported only for a positive day count, even though build applies any
            // non-null value.
            if (historyDays != null && historyDays > 0) {
            	args.put("history", historyDays + " days");
            }
        	
            if (location != null) {
                args.put("location", location);
            }

            if (localeCode != null) {
                args.put("localeCode", localeCode);
            }

            return StringUtil.createKeyValueAuditString(args);
        }

        /**
         * Sets a filter on a single audit entry.
         */
        public Builder setId(final Long id) {
            this.id = id;
            return this;
        }

        /**
         * Sets the start of the audit entry window.
         */
        public Builder setStart(final Instant start) {
        	this.start = start;
            return this;
        }

		/**
		 * Sets the end of the audit entry window.
		 */
		public Builder setEnd(final Instant end) {
			this.end = end;
	        return this;
		}
		
        /**
         * Sets the start date for the filter.
         */
        public Builder setStartDate(final Instant startDate) {
            this.startDate = startDate;
            return this;
        }

        /**
         * Sets the end date for the filter.
         */
        public Builder setEndDate(final Instant endDate) {
            this.endDate = endDate;
            return this;
        }
        
        /**
         * Sets the report time.
         */
        public Builder setReportTime(LocalTime reportTime) {
            // The report time is stored but is not used by build or by createAuditString.
            this.reportTime = reportTime;
            return this;
        }

        /**
         * Sets a filter on the basestation identity.
         */
        public Builder setBasestation(final Basestation basestation) {
            this.basestation = basestation;
            return this;
        }

        /**
         * Sets a filter on the given device identities.
         */
        public Builder setDevices(List<Device> devices) {
            this.devices = devices;
            return this;
        }

        /**
         * Sets whether the filter should include only audit entries with an associated device.
         */
        public Builder setDeviceEventsOnly(boolean deviceEventsOnly) {
            this.deviceEventsOnly = deviceEventsOnly;
            return this;
        }

        /**
         * Sets a filter on the given event types.
         */
        public Builder setIncludeEventTypes(final AuditEntry.EventType[] includeEventTypes) {
            this.includeEventTypes = includeEventTypes;
            return this;
        }
        
        /**
         * Sets a filter on the given event types.
         */
        public Builder setExcludeEventTypes(final AuditEntry.EventType[] excludeEventTypes) {
            this.excludeEventTypes = excludeEventTypes;
            return this;
        }

        /**
         * Sets a filter on the given video file URN.
         */
        public Builder setVideoFileUrn(String videoFileUrn) {
            this.videoFileUrn = videoFileUrn;
            return this;
        }

        /**
         * Sets a filter on the given job signature.
         */
        public Builder setImportExportJobSignature(final String importExportJobSignature) {
            this.importExportJobSignature = importExportJobSignature;
            return this;
        }

        public Builder setIncidentReference(IncidentReference incidentReference) {
            this.incidentReference = incidentReference;
            return this;
        }
        
        /**
         * Sets a filter on the given user identity.
         */
        public Builder setUsers(List<AuditFilterUser> users) {
            this.users = users;
            return this;
        }

        /**
         * Sets a filter on the given digest.
         */
        public Builder setDigest(Digest digest) {
			this.digest = digest;
			return this;
		}

        /**
         * Sets a filter on audit entries that have been used in any digest.
         */
        public Builder setHasDigest() {
			this.hasDigest = true;
			return this;
		}
		        
        /**
         * Sets a filter on the given event signature.
         */
        public Builder setSignature(final String signature) {
            this.signature = signature;
            return this;
        }

        /**
         * Sets a filter on the given literal text
         */
        public Builder setLikeText(String likeText) {
            this.likeText = likeText;
            return this;
        }

        /**
         * Sets the like text filter to be applied to this query as a like-text parameter for the client package field.
         */
        public Builder setClientLikeText(String clientLikeText) {
            this.clientLikeText = clientLikeText;
            return this;
        }

        /**
         * Sets the like text filter to be applied to this query as a like-text parameter for the server package field.
         */
        public Builder setServerLikeText(String serverLikeText) {
            this.serverLikeText = serverLikeText;
            return this;
        }

        /**
         * Sets the max number of days of audit history to return.
         */
		public Builder setHistoryDays(Integer historyDays) {
			this.historyDays = historyDays;
			return this;
		}
		
		/**
		 * Sets a filter on the given event locations.
		 */
		public Builder setLocation(final String location) {
			this.location = location;
			return this;
		}
		
		/**
		 * Sets a filter on version identity.
		 */
		public Builder setStartVersionNumber(Long startVersionNumber) {
			this.startVersionNumber = startVersionNumber;
			return this;
		}
		
		/**
		 * Sets a filter on version identity.
		 */
		public Builder setNextVersionNumber(Long nextVersionNumber) {
			this.nextVersionNumber = nextVersionNumber;
			return this;
		}

        /**
         * Sets the locale code for the audit report.
         */
        public Builder setLocaleCode(String localeCode) {
            this.localeCode = localeCode;
            return this;
        }

    }

    public boolean isDefaultLocale() {
        // This is true only for the exact code "en". A null code or a regional variant such as
        // "en-GB" does not count as the default.
        return null != localeCode && localeCode.equals("en");
    }

    public List<Long> getAuditUserIds() {
        if (this.users == null) {
            return Collections.emptyList();
        }
        // One filter user can stand for several audit user ids, so the lists are flattened. A null
        // user list yields an empty list rather than null.
        return this.users.stream().flatMap(u -> u.getAuditUserIds().stream()).toList();
    }
    
}
