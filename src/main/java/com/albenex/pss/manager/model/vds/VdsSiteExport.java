package com.albenex.pss.manager.model.vds;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import org.hibernate.annotations.JdbcTypeCode;

import java.sql.Types;
import java.util.Date;

/**
 * An export this server asked a remote site for: a metadata fetch, a footage upload, a footage
 * deletion or (older rows) a web stream. The signature names it on this side, the site export
 * signature names the matching export at the site once the site has created it. Columns as
 * RetrofitVdsSiteExportsForOldWebstreams writes them; enums stored by ordinal.
 */
@Entity
@Table(name = "vds_site_export")
public class VdsSiteExport extends SerializableHibernateEntity {
    private static final long serialVersionUID = 1L;

    /**
     * Order matters: stored by ordinal.
     */
    public enum VdsSiteExportState {
        NEW,
        QUEUED,
        EXPORTING,
        UPLOADING,
        POST_PROCESSING,
        COMPLETE,
        FAILED,
        CANCELLING,
        CANCELLED,
        RETRYING;

        /** No more work will be done for an export in this state. */
        public boolean isEndState() {
            return this == COMPLETE || this == FAILED || this == CANCELLED;
        }

        /** The site still has to do something for an export in this state. */
        public boolean isInterestingState() {
            return !isEndState();
        }
    }

    private ExportProfileType exportProfileType;
    private String signature;
    private String siteExportSignature;
    private String createdBy;
    private boolean createdAtSite;
    private Date creationTimeStamp;
    private Date completionTimeStamp;
    private VdsSiteExportState state = VdsSiteExportState.NEW;
    private ExportFailReason exportFailCode;
    private String statusMessage;
    private int percentProcessed;
    private boolean incremental;
    private boolean incidentFlag;
    private VdsSiteAccount site;
    private VideoFile videoFile;

    protected VdsSiteExport() {
    }

    /**
     * A new export with a fresh signature; incidentFlag marks a footage fetch made for an incident.
     */
    public VdsSiteExport(ExportProfileType exportProfileType, String createdBy, boolean incidentFlag) {
        this.exportProfileType = exportProfileType;
        this.createdBy = createdBy;
        this.incidentFlag = incidentFlag;
        this.signature = ExportJob.generateSignature();
        this.creationTimeStamp = DateUtil.getNow();
    }

    /**
     * Copies the progress of another copy of the same export (state, signatures, messages,
     * times) into this one.
     */
    public void update(VdsSiteExport other) {
        this.siteExportSignature = other.siteExportSignature;
        this.state = other.state;
        this.exportFailCode = other.exportFailCode;
        this.statusMessage = other.statusMessage;
        this.percentProcessed = other.percentProcessed;
        this.completionTimeStamp = other.completionTimeStamp;
        this.videoFile = other.videoFile;
    }

    @Column(name = "export_profile")
    public ExportProfileType getExportProfileType() {
        return exportProfileType;
    }

    protected void setExportProfileType(ExportProfileType exportProfileType) {
        this.exportProfileType = exportProfileType;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getSignature() {
        return signature;
    }

    protected void setSignature(String signature) {
        this.signature = signature;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getSiteExportSignature() {
        return siteExportSignature;
    }

    public void setSiteExportSignature(String siteExportSignature) {
        this.siteExportSignature = siteExportSignature;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    protected void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public boolean isCreatedAtSite() {
        return createdAtSite;
    }

    public void setCreatedAtSite(boolean createdAtSite) {
        this.createdAtSite = createdAtSite;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreationTimeStamp() {
        return creationTimeStamp;
    }

    protected void setCreationTimeStamp(Date creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getCompletionTimeStamp() {
        return completionTimeStamp;
    }

    public void setCompletionTimeStamp(Date completionTimeStamp) {
        this.completionTimeStamp = completionTimeStamp;
    }

    public VdsSiteExportState getState() {
        return state;
    }

    /**
     * Entering an end state stamps the completion time once.
     */
    public void setState(VdsSiteExportState state) {
        this.state = state;
        if (state != null && state.isEndState() && completionTimeStamp == null) {
            completionTimeStamp = DateUtil.getNow();
        } else if (state != null && !state.isEndState()) {
            completionTimeStamp = null;
        }
    }

    public ExportFailReason getExportFailCode() {
        return exportFailCode;
    }

    public void setExportFailCode(ExportFailReason exportFailCode) {
        this.exportFailCode = exportFailCode;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * Marks the export failed for the given reason.
     */
    public void fail(ExportFailReason reason, String message) {
        this.exportFailCode = reason;
        this.statusMessage = message;
        setState(VdsSiteExportState.FAILED);
    }

    public int getPercentProcessed() {
        return percentProcessed;
    }

    public void setPercentProcessed(int percentProcessed) {
        this.percentProcessed = percentProcessed;
    }

    public boolean isIncremental() {
        return incremental;
    }

    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }

    public boolean isIncidentFlag() {
        return incidentFlag;
    }

    protected void setIncidentFlag(boolean incidentFlag) {
        this.incidentFlag = incidentFlag;
    }

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "site_id")
    public VdsSiteAccount getSite() {
        return site;
    }

    public void setSite(VdsSiteAccount site) {
        this.site = site;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "video_id")
    public VideoFile getVideoFile() {
        return videoFile;
    }

    public void setVideoFile(VideoFile videoFile) {
        this.videoFile = videoFile;
    }

    @Transient
    public boolean isComplete() {
        return state == VdsSiteExportState.COMPLETE;
    }

    @Override
    public String toString() {
        return "VdsSiteExport[" + getId() + " " + exportProfileType + " " + signature + " " + state + "]";
    }
}
