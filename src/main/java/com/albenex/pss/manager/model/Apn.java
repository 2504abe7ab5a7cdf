/*
 * Persisted access point settings for one mobile network, identified by mobile country code plus
 * mobile network code, which the table keeps unique as a pair. Instances are built from explicit
 * values or from ApnMetadata and carry a user name, a password and a priority. No constructor sets
 * the priority, so it stays 0 until setPriority is called.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.metadata.ApnMetadata;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = {"mobileCountryCode", "mobileNetworkCode"}))
public class Apn extends SerializableHibernateEntity {
    private static final long serialVersionUID = 2337910042749755970L;

    private String mobileCountryCode;
    private String mobileNetworkCode;
    private int priority;
    private String apn;
    private String userName;
    private String password;

    // Uses empty strings rather than null for user name and password, so the not-null rules on
    // those getters hold.
    public Apn(String mobileCountryCode, String mobileNetworkCode, String apn) {
        this(mobileCountryCode, mobileNetworkCode, apn, "", "");
    }

    public Apn(String mobileCountryCode, String mobileNetworkCode, String apn, String userName, String password) {
        this.mobileCountryCode = mobileCountryCode;
        this.mobileNetworkCode = mobileNetworkCode;
        this.apn = apn;
        this.userName = userName;
        this.password = password;
    }

    // Copies the metadata fields without checks and leaves priority at 0.
    public Apn(ApnMetadata apnMetadata) {
        this.mobileCountryCode = apnMetadata.getMcc();
        this.mobileNetworkCode = apnMetadata.getMnc();
        this.apn = apnMetadata.getApn();
        this.userName = apnMetadata.getUser();
        this.password = apnMetadata.getPassword();
    }

    protected Apn() {
    }

    // Codes are held as strings in three-character columns, so a leading zero, as in a network
    // code of 01, is preserved.
    @Column(length = 3)
    @NotNull
    public String getMobileCountryCode() {
        return mobileCountryCode;
    }

    public void setMobileCountryCode(String mobileCountryCode) {
        this.mobileCountryCode = mobileCountryCode;
    }

    @Column(length = 3)
    @NotNull
    public String getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    public void setMobileNetworkCode(String mobileNetworkCode) {
        this.mobileNetworkCode = mobileNetworkCode;
    }

    @NotNull
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getUserName() {
        return userName;
    }

    public void setUserName(String user) {
        this.userName = user;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
