/*
 * A JPA entity that ties one user or group to one recording review cycle and records when that
 * pairing last changed. Both links are lazy many-to-one joins, stored in the user_id and
 * recording_review_cycle_id columns. The annotations sit on the getters, so Hibernate reads and
 * writes the state through these accessors rather than the fields.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

@Entity
@Table
public class RecordingReviewUserReviewCycle extends SerializableHibernateEntity {
    private static final long serialVersionUID = -7269922687617961217L;

    private PssUserOrGroup user;
    private RecordingReviewCycle recordingReviewCycle;
    private Date lastModifiedTimestamp;

    /**
     * JPA needs a no-argument constructor to build instances when it loads rows.
     */
    public RecordingReviewUserReviewCycle() {
    }

    /**
     * The timestamp stays null until setLastModifiedTimestamp is called.
     */
    public RecordingReviewUserReviewCycle(PssUserOrGroup user, RecordingReviewCycle recordingReviewCycle) {
        this.user = user;
        this.recordingReviewCycle = recordingReviewCycle;
    }

    /**
     * Being lazy, the user may come back as a proxy, so reading it outside an open session can
     * fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    public PssUserOrGroup getUser() {
        return user;
    }

    public void setUser(PssUserOrGroup user) {
        this.user = user;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "recording_review_cycle_id")
    public RecordingReviewCycle getRecordingReviewCycle() {
        return recordingReviewCycle;
    }

    public void setRecordingReviewCycle(RecordingReviewCycle recordingReviewCycle) {
        this.recordingReviewCycle = recordingReviewCycle;
    }

    /**
     * TIMESTAMP keeps both the date and the time of day in the column.
     */
    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    public void setLastModifiedTimestamp(Date lastModifiedTimestamp) {
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }
}
