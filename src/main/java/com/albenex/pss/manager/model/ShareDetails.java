package com.albenex.pss.manager.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

/**
 * The details kept for one share of a video file or incident with a user: when it was shared. It
 * is the value of the share maps, stored in the creation_time column of video_file_share and
 * incident_share.
 */
@Embeddable
public class ShareDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    private Date creationTime;

    protected ShareDetails() {
    }

    public ShareDetails(Date creationTime) {
        this.creationTime = creationTime;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "creation_time", nullable = false)
    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }
}
