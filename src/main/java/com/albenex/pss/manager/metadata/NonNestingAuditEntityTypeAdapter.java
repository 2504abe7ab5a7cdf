/*
 * Serialises Hibernate entities with Gson for audit output, so that only the outermost entity on
 * the current thread is written in full. A per-thread depth counter is raised around each
 * non-proxy write. At depth one the delegate adapter writes every field; any entity met deeper
 * inside is reduced to a small object of identifying fields. Proxies are unwrapped to their loaded
 * implementation, uninitialised ones become JSON null, and reading is passed straight to the
 * delegate.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.database.hibernate.HibernateEntityBase;
import com.albenex.pss.manager.model.ClearanceServiceAuth;
import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceGroup;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.VehicleNetworkProfileIpCamera;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

public class NonNestingAuditEntityTypeAdapter extends TypeAdapter<HibernateEntityBase> {

    private static final Log LOG = Log.makeLog();

    /**
     * Claims every type assignable to HibernateEntityBase and returns null for any other type, so
     * Gson tries other factories. getDelegateAdapter skips this factory, yielding the adapter Gson
     * would otherwise have used.
     */
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            return HibernateEntityBase.class.isAssignableFrom(type.getRawType())
                    ? (TypeAdapter<T>) new NonNestingAuditEntityTypeAdapter(gson, (TypeAdapter<Object>) gson.getDelegateAdapter(this, type))
                    : null;
        }
    };

    /** Used to determine nesting depth */
    static ThreadLocal<Long>  outerEntityCount = ThreadLocal.withInitial(() -> 0L);

    /**
     * Lets an unwrapped proxy implementation go through full Gson lookup by its runtime class
     * instead of this adapter's delegate.
     */
    private final Gson gson;
    private final TypeAdapter<Object> delegate;

    private NonNestingAuditEntityTypeAdapter(Gson gson, TypeAdapter<Object> delegate) {
        this.gson = gson;
        this.delegate = delegate;
    }

    @Override
    public void write(JsonWriter out, HibernateEntityBase value) throws IOException {
        // Null values and uninitialised lazy proxies both become JSON null; the proxy is not
        // loaded in order to write it.
        if (value == null || !Hibernate.isInitialized(value)) {
            out.nullValue();
        }
        else if (value instanceof HibernateProxy) {
            // Serialize the real implementation behind the Hibernate proxy
            HibernateProxy proxy = (HibernateProxy) value;
            // The implementation is serialised through gson with its runtime class, which routes
            // it back through this adapter. The counter is not raised here, so the unwrapped
            // entity is counted only once.
            Object impl = proxy.getHibernateLazyInitializer().getImplementation();

            gson.toJson(
                    impl,
                    (Class) impl.getClass(),
                    out);
        }
        else {
            try {
                // Each thread has its own count. For example, writing a Device that refers to a
                // DeviceGroup raises the count to 1 and expands the Device; the DeviceGroup inside
                // reaches 2 and is written with only its name.
                outerEntityCount.set(outerEntityCount.get() + 1L);

                if (outerEntityCount.get() == 1) {
                    // normal case: expand our own entity
                    delegate.write(out, value);
                }
                else {
                    // nested case: write a minimal reference to our entity
                    out.beginObject();

                    // The first matching type wins, so the order matters for any entity that
                    // passes more than one check; each branch writes just the fields that identify
                    // that entity.
                    if (value instanceof CustomReportSchedule) {
                        out.name("name").value(((CustomReportSchedule) value).getName());
                    }
                    else if (value instanceof PssRole) {
                        out.name("name").value(((PssRole) value).getName());
                    }
                    else if (value instanceof CustomField) {
                        out.name("name").value(((CustomField) value).getName());
                    }
                    else if (value instanceof CustomFieldValidator) {
                        out.name("name").value(((CustomFieldValidator) value).getName());
                    }
                    else if (value instanceof GridCore) {
                        out.name("name").value(((GridCore) value).getName());
                    }
                    else if (value instanceof WifiProfile) {
                        out.name("name").value(((WifiProfile) value).getName());
                    }
                    else if (value instanceof ExportProfile) {
                        out.name("name").value(((ExportProfile) value).getName());
                    }
                    else if (value instanceof VehicleNetworkProfile) {
                        out.name("name").value(((VehicleNetworkProfile) value).getName());
                    }
                    else if (value instanceof PssUserOrGroup) {
                        out.name("username").value(((PssUserOrGroup) value).getUsername());
                    }
                    else if (value instanceof Key) {
                        out.name("description").value(((Key) value).getDescription());
                    }
                    else if (value instanceof Device) {
                        out.name("displayId").value(((Device) value).getDisplayId());
                    }
                    else if (value instanceof ClearanceServiceAuth) {
                        out.name("json").value(((ClearanceServiceAuth) value).getJson());
                    }
                    else if (value instanceof DeviceGroup) {
                        out.name("name").value(((DeviceGroup) value).getName());
                    }
                    else if (value instanceof VehicleNetworkProfileIpCamera) {
                        VehicleNetworkProfileIpCamera ipCamera = (VehicleNetworkProfileIpCamera) value;
                        out.name("ordinalNumber").value(ipCamera.getOrdinalNumber());
                        out.name("ipAddress").value(ipCamera.getIpAddress());
                        out.name("username").value(ipCamera.getUsername());
                        // The stored password is never written: a set password becomes a fixed
                        // mask and an absent one becomes null.
                        out.name("password").value(ipCamera.getPassword() == null ? null : "********");
                        out.name("streamPort").value(ipCamera.getStreamPort());
                        out.name("streamUri").value(ipCamera.getStreamUri());
                    }
                    else {
                        // It's programmer error to reference an unhandled entity.
                        LOG.warn("Unexpected reference to entity %s ignored while auditing", value.getClass().getName());
                    }

                    // Closes the reference object in every branch, so an unhandled type still
                    // appears, as an empty object.
                    out.endObject();
                }
            }
            finally {
                // Runs even if writing throws, so the count returns to its earlier value and a
                // failed write does not make later outermost writes on this thread look nested.
                outerEntityCount.set(outerEntityCount.get() - 1L);
            }
        }
    }

    @Override
    public HibernateEntityBase read(JsonReader in) throws IOException {
        // Reading does not use the depth counter; the delegate parses the full object.
        return (HibernateEntityBase) delegate.read(in);
    }
}
