/*
 * Describes the password complexity settings, the two-factor type and the external-app flag as a
 * JAXB root element whose hash is kept by the parent class. create converts each
 * PasswordComplexity into a PasswordComplexityMetadata, sorts the results so non-alternate entries
 * come first, and then recomputes the hash. getMetadata later picks the entry for a given
 * alternate flag, and the nested updateEntity writes its values back onto a matching entity.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.TwoFactorAuthenticationType;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.util.xml.JaxbUtil;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@XmlRootElement
public class PasswordComplexityConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
    @XmlRootElement
    public static class PasswordComplexityMetadata {
        @XmlElement
        private int minLen;
        @XmlElement
        private int minTypes;
        @XmlElement
        private boolean requireLowers;
        @XmlElement
        private boolean requireUppers;
        @XmlElement
        private boolean requireDigits;
        @XmlElement
        private boolean requireSpecials;
        @XmlElement
        private boolean isNotUsername;
        @XmlElement
        private boolean enabled;
        @XmlElement
        private boolean isAlternate;
        @XmlElement
        private int maxRepeatedChars;
        @XmlElement
        private int checkPreviousPasswords;
        @XmlElement
        private long minPasswordChangeInterval;
        @XmlElement
        private long maxPasswordChangeInterval;
        @XmlElement
        private int maxSequentialFailedLogins;
        @XmlElement
        private int loginAutolockTimeout;
        @XmlElement
        private long temporaryPasswordLife;
        @XmlElement
        private boolean disableAdminPasswordExpiry;

        /**
         * Gives JAXB an instance to create before it fills the fields from XML.
         */
        protected PasswordComplexityMetadata() {
        }

        public PasswordComplexityMetadata(PasswordComplexity c) {
            this.minLen = c.getMinLen();
            this.minTypes = c.getMinTypes();
            this.requireLowers = c.isConsiderLowers();
            this.requireUppers = c.isConsiderUppers();
            this.requireDigits = c.isConsiderDigits();
            this.requireSpecials = c.isConsiderSpecials();
            this.isNotUsername = c.isNotUsername();
            this.enabled = c.isEnabled();
            this.isAlternate = c.isAlternate();
            this.maxRepeatedChars = c.getMaxRepeatedChars();
            this.checkPreviousPasswords = c.getCheckPreviousPasswords();
            this.minPasswordChangeInterval = c.getMinPasswordChangeInterval();
            this.maxPasswordChangeInterval = c.getMaxPasswordChangeInterval();
            this.maxSequentialFailedLogins = c.getMaxSequentialFailedLogins();
            this.loginAutolockTimeout = c.getLoginAutolockTimeout();
            this.temporaryPasswordLife = c.getTemporaryPasswordLife();
            this.disableAdminPasswordExpiry = c.getDisableAdminPasswordExpiry();
        }

        /**
         * Copies every stored value onto the entity except isAlternate, which is only checked. The
         * assert requires the entity's flag to equal this one, and it takes effect only when the
         * JVM runs with assertions enabled.
         */
        public void updateEntity(PasswordComplexity c) {
            assert c.isAlternate() == this.isAlternate;
            c.setMinLen(this.minLen);
            c.setMinTypes(this.minTypes);
            c.setConsiderLowers(this.requireLowers);
            c.setConsiderUppers(this.requireUppers);
            c.setConsiderDigits(this.requireDigits);
            c.setConsiderSpecials(this.requireSpecials);
            c.setNotUsername(this.isNotUsername);
            c.setEnabled(this.enabled);
            c.setMaxRepeatedChars(this.maxRepeatedChars);
            c.setCheckPreviousPasswords(this.checkPreviousPasswords);
            c.setMinPasswordChangeInterval(this.minPasswordChangeInterval);
            c.setMaxPasswordChangeInterval(this.maxPasswordChangeInterval);
            c.setMaxSequentialFailedLogins(this.maxSequentialFailedLogins);
            c.setLoginAutolockTimeout(this.loginAutolockTimeout);
            c.setTemporaryPasswordLife(this.temporaryPasswordLife);
            c.setDisableAdminPasswordExpiry(this.disableAdminPasswordExpiry);
        }
    }

    /**
     * Lets the tfaType element be read and written through JaxbUtil's case-insensitive enum
     * adapter; JAXB creates the adapter through its public no-argument constructor.
     */
    private static class TwoFactorAuthenticationTypeAdapter
            extends JaxbUtil.CaseInsensitiveEnumAdapter<TwoFactorAuthenticationType> {
        public TwoFactorAuthenticationTypeAdapter() {
            super(TwoFactorAuthenticationType.class);
        }
    }

    /**
     * Written as a wrapper element holding one complexity child per entry.
     */
    @XmlElementWrapper
    @XmlElement(name = "complexity")
    private List<PasswordComplexityMetadata> complexities;

    @XmlElement(name = "tfaType")
    @XmlJavaTypeAdapter(TwoFactorAuthenticationTypeAdapter.class)
    private TwoFactorAuthenticationType tfaType;

    /**
     * Plain boolean element; it stays false when the no-argument constructor is used and nothing
     * sets it.
     */
    @XmlElement
    private boolean externalAppConfigEnabled;

    protected PasswordComplexityConfigurationMetadata() {
    }

    /**
     * Copies into a fresh list, so the caller's list keeps its order. Boolean.compare puts false
     * before true, and Collections.sort is stable. For entries flagged false, true, false, the
     * result is false, false, true, with the two false entries in their original order.
     */
    public PasswordComplexityConfigurationMetadata(List<PasswordComplexity> complexities,
            TwoFactorAuthenticationType tfaType, boolean externalAppConfigEnabled) {
        this.complexities = new ArrayList<>();
        for (PasswordComplexity c : complexities) {
            this.complexities.add(new PasswordComplexityMetadata(c));
        }
        this.tfaType = tfaType;
        this.externalAppConfigEnabled = externalAppConfigEnabled;
        Collections.sort(this.complexities, new Comparator<PasswordComplexityMetadata>() {
            @Override
            public int compare(PasswordComplexityMetadata o1, PasswordComplexityMetadata o2) {
                return Boolean.compare(o1.isAlternate, o2.isAlternate);
            }
        });
    }

    /**
     * Runs recomputeHash only after the constructor has filled and sorted all fields.
     */
    public static PasswordComplexityConfigurationMetadata create(List<PasswordComplexity> complexities,
            TwoFactorAuthenticationType tfaType, boolean externalAppConfigEnabled) {
        PasswordComplexityConfigurationMetadata passwordComplexityConfigurationMetadata = new PasswordComplexityConfigurationMetadata(
                complexities, tfaType, externalAppConfigEnabled);
        passwordComplexityConfigurationMetadata.recomputeHash();
        return passwordComplexityConfigurationMetadata;
    }

    /**
     * Returns the first entry whose isAlternate equals the argument. It returns null when none
     * matches, or when the list was never set, as with the no-argument constructor.
     */
    public PasswordComplexityMetadata getMetadata(boolean isAlternate) {
        if (complexities != null) {
            for (PasswordComplexityMetadata p : complexities) {
                if (p.isAlternate == isAlternate) {
                    return p;
                }
            }
        }
        return null;
    }

    public TwoFactorAuthenticationType getTfaType() {
        return this.tfaType;
    }

    public boolean isExternalAppConfigEnabled() {
        return this.externalAppConfigEnabled;
    }
}
