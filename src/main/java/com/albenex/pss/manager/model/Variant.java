package com.albenex.pss.manager.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import org.hibernate.annotations.JdbcTypeCode;

import java.io.Serializable;
import java.sql.Types;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;

/**
 * The value of a custom field: text, a date, a timestamp or a boolean, whichever the field's type
 * uses. It is stored in the "text", "date", "timestamp" and "bool" columns of the property tables
 * (video_file_property, incident_property).
 */
@Embeddable
public class Variant implements Serializable {
    private static final long serialVersionUID = 1L;

    private String text;
    private LocalDate date;
    private Date timestamp;
    private Boolean bool;

    /**
     * Two values bounding a search: v1 alone for an exact match, or v1 and v2 as the inclusive
     * ends of a range; either may be null.
     */
    public static class Pair implements Serializable {
        private static final long serialVersionUID = 1L;

        public final Variant v1;
        public final Variant v2;

        public Pair(Variant v1, Variant v2) {
            this.v1 = v1;
            this.v2 = v2;
        }
    }

    protected Variant() {
    }

    public Variant(String text, LocalDate date, Date timestamp, Boolean bool) {
        this.text = text;
        this.date = date;
        this.timestamp = timestamp;
        this.bool = bool;
    }

    public Variant(Variant other) {
        this(other.text, other.date, other.timestamp == null ? null : new Date(other.timestamp.getTime()), other.bool);
    }

    public static Variant text(String text) {
        return new Variant(text, null, null, null);
    }

    public static Variant date(LocalDate date) {
        return new Variant(null, date, null, null);
    }

    public static Variant timestamp(Date timestamp) {
        return new Variant(null, null, timestamp, null);
    }

    public static Variant bool(boolean bool) {
        return new Variant(null, null, null, bool);
    }

    @Column(name = "\"text\"")
    @JdbcTypeCode(Types.CLOB)
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Column(name = "\"date\"")
    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "\"timestamp\"")
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Column(name = "\"bool\"")
    public Boolean getBool() {
        return bool;
    }

    public void setBool(Boolean bool) {
        this.bool = bool;
    }

    /**
     * The value as a point in time: the timestamp, or else the start of the date in the default
     * time zone; null when it holds neither.
     */
    public Date coerceToDate() {
        if (timestamp != null) {
            return timestamp;
        }
        return (date == null) ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Variant that && Objects.equals(text, that.text) && Objects.equals(date, that.date)
                && Objects.equals(timestamp == null ? null : timestamp.getTime(), that.timestamp == null ? null : that.timestamp.getTime())
                && Objects.equals(bool, that.bool);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, date, timestamp == null ? null : timestamp.getTime(), bool);
    }

    @Override
    public String toString() {
        if (text != null) return text;
        if (date != null) return date.toString();
        if (timestamp != null) return timestamp.toString();
        if (bool != null) return bool.toString();
        return "";
    }
}
