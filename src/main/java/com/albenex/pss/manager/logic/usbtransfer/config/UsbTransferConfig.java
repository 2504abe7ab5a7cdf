/*
 * Holds the USB transfer settings as a serializable value that is compared field by field, with a
 * nested user type that passes this class to JsonUserType so that base class is given its target
 * type.
 */
package com.albenex.pss.manager.logic.usbtransfer.config;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.Objects;

public class UsbTransferConfig implements Serializable {

    private static final long serialVersionUID = 7589796872727649108L;

    public boolean enabled;
    public String ecmsUrl;
    public String ecmsInternalUrl;
    public String ecmsConnectionString;

    @Override
    public boolean equals(Object object) {

        if (this == object) return true;

        // A null argument fails the instanceof test, so the method returns false instead of
        // throwing.
        if (!(object instanceof UsbTransferConfig that)) return false;

        return ((enabled == that.enabled)
            && Objects.equals(ecmsUrl, that.ecmsUrl)
            && Objects.equals(ecmsInternalUrl, that.ecmsInternalUrl)
            && Objects.equals(ecmsConnectionString, that.ecmsConnectionString));
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal configs always get equal hash
        // codes.
        return Objects.hash(enabled, ecmsUrl, ecmsInternalUrl, ecmsConnectionString);
    }

    public static class UsbTransferConfigUserType extends JsonUserType<UsbTransferConfig> {
        public UsbTransferConfigUserType() {
            super(UsbTransferConfig.class);
        }
    }
}
