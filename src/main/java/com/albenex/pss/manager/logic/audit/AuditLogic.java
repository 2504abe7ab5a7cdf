/*
 * Writes audit log entries in two ways: a template's text is filled with arguments through
 * MessageFormat and saved via logic.log, or two copies of an object are compared field by field by
 * reflection. In the second way, AuditField and AuditIdentifier annotations pick the event type,
 * label and identifier, and each event type's changes are joined into one entry. Values become
 * text through render, which chooses among a collection listing or count, an identifier field,
 * JAXB XML, the value's own toString, and the audit Gson JSON.
 */
package com.albenex.pss.manager.logic.audit;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditContext;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.audit.AuditTemplateTypeWithArgs;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.metadata.JsonElementUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLogTranslation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

/**
 * Writes audit entries: from a template with its arguments, or from the difference between an old
 * and a new copy of an object whose fields carry {@link AuditField} annotations.
 */
public class AuditLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    private static final String NULL_TEXT = "<none>";

    /**
     * Gson instances are thread-safe, so one is shared by every call that needs JSON rendering.
     */
    private static final Gson AUDIT_GSON = MetadataGsonBuilder.createAuditGson();

    public AuditLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * Logs one entry whose event type and text come from the template, filled with the arguments.
     */
    public void logAudit(AuditEntryBuilder builder, AuditTemplateType templateType, Object... args) {
        AuditEntry entry = buildEventWithTranslations(builder, templateType, args);
        // The entry is saved together with the translation list that buildEventWithTranslations
        // attached to it.
        logic.log(entry, entry.getAuditLogTranslations(), true);
    }

    public void log(AuditEntryBuilder builder, AuditTemplateTypeWithArgs templateTypeWithArgs) {
        List<Object> args = templateTypeWithArgs.args();
        // A null argument list becomes an empty array, and formatTemplate then returns the
        // template as it stands, with any {0} placeholders left in place.
        logAudit(builder, templateTypeWithArgs.templateType(), args == null ? new Object[0] : args.toArray());
    }

    public void log(AuditContext context) {
        log(context.auditEntryBuilder(), context.templateTypeWithArgs());
    }

    /**
     * Builds, without saving, the entry that logAudit would write.
     */
    public AuditEntry buildEventWithTranslations(AuditEntryBuilder builder, AuditTemplateType templateType, Object... args) {
        // Only when arguments are given does the template go through MessageFormat, so {0}, {1}
        // are filled in order and single quotes act as escapes.
        String text = formatTemplate(templateType.getTemplateText(), args);
        AuditEntry entry = builder.withEventType(templateType.getEventType()).withText(text).build();
        List<AuditLogTranslation> translations = new ArrayList<>();
        entry.setAuditLogTranslations(translations);
        return entry;
    }

    /**
     * Logs the changes between the two copies under the event types named by their annotations.
     */
    public void auditDifference(Object oldObject, Object newObject, AuditSession auditSession) {
        auditDifference(oldObject, newObject, auditSession, null, null);
    }

    /**
     * Logs the changes between the two copies; fields without an event type of their own are logged
     * under the given one. A null old copy logs every set field of the new one (a creation).
     */
    public void auditDifference(Object oldObject, Object newObject, AuditSession auditSession, AuditEntry.EventType eventType) {
        auditDifference(oldObject, newObject, auditSession, eventType, null);
    }

    /**
     * As above, with the given UI text (filled with the arguments) leading the audit text.
     */
    public void auditDifference(Object oldObject, Object newObject, AuditSession auditSession, AuditEntry.EventType eventType,
            UiBundle.Key prefixKey, Object... prefixArgs) {
        // Fields are looked up on the new copy, or on the old one when only that exists; with
        // neither copy nothing is logged.
        Object sample = newObject != null ? newObject : oldObject;
        if (sample == null) {
            return;
        }
        // An event type passed in wins over the class-level annotation, and only the first element
        // of the annotation's array counts.
        AuditEntry.EventType classType = eventType;
        AuditField classField = sample.getClass().getAnnotation(AuditField.class);
        if (classType == null && classField != null && classField.eventType().length > 0) {
            classType = classField.eventType()[0];
        }

        // A LinkedHashMap keeps the event types in the order their first changed field was met, so
        // entries come out in field order.
        Map<AuditEntry.EventType, List<String>> changes = new LinkedHashMap<>();
        String identifier = null;
        for (Field field : auditableFields(sample.getClass())) {
            AuditField af = field.getAnnotation(AuditField.class);
            if (af != null && af.ignore()) {
                continue;
            }
            Object oldValue = oldObject == null ? null : read(field, oldObject);
            Object newValue = newObject == null ? null : read(field, newObject);
            // The identifier is taken even when its field did not change, preferring the new
            // value; if several fields carry the annotation, the last one read wins.
            if (field.isAnnotationPresent(AuditIdentifier.class)) {
                identifier = render(newValue != null ? newValue : oldValue, false);
            }
            // With a null old copy, any non-null new value counts as a change, which gives the
            // creation listing.
            if (valuesEqual(oldValue, newValue)) {
                continue;
            }
            // A field's own event type beats the class-level one; when neither exists, the change
            // is dropped without logging.
            AuditEntry.EventType type = af != null && af.eventType().length > 0 ? af.eventType()[0] : classType;
            if (type == null) {
                continue;
            }
            String label = af != null && af.key().length > 0 ? UiBundle.getAccessor(null).getString(af.key()[0]) : field.getName();
            // For example, label "Name" with old "a" and new "b" gives "Name: a -> b"; on creation
            // it is just "Name: b".
            String change = oldObject == null
                    ? String.format("%s: %s", label, render(field, af, newValue))
                    : String.format("%s: %s -> %s", label, render(field, af, oldValue), render(field, af, newValue));
            changes.computeIfAbsent(type, t -> new ArrayList<>()).add(change);
        }

        String prefix = prefixKey == null ? null : UiBundle.getAccessor(null).formatString(prefixKey, prefixArgs);
        // One entry is written per event type; for example, a prefix, identifier "Default" and two
        // changes give "prefix: Default: Name: a -> b, Size: 1 -> 2".
        for (Map.Entry<AuditEntry.EventType, List<String>> e : changes.entrySet()) {
            StringBuilder text = new StringBuilder();
            if (prefix != null) {
                text.append(prefix).append(": ");
            }
            if (identifier != null) {
                text.append(identifier).append(": ");
            }
            text.append(String.join(", ", e.getValue()));
            AuditEntry entry = AuditEntryBuilder.create(auditSession).withEventType(e.getKey()).withText(text.toString()).build();
            logic.log(entry, Collections.emptyList(), true);
        }
    }

    /**
     * A handler that audits the change from the current web server certificate to the new one.
     */
    public VdsCertificateChangeAuditHandler createVdsCertificateChangeAuditHandler(VdsCertificate currentCertificate,
            VdsCertificate newCertificate, AuditSession auditSession) {
        return new VdsCertificateChangeAuditHandler(logic, currentCertificate, newCertificate, auditSession);
    }

    private static String formatTemplate(String template, Object... args) {
        if (args == null || args.length == 0) {
            return template;
        }
        try {
            return MessageFormat.format(template, args);
        } catch (IllegalArgumentException e) {
            LOG.warn("Bad audit template arguments for '%s': %s", template, e.getMessage());
            return template + " " + Arrays.toString(args);
        }
    }

    private static List<Field> auditableFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // The walk up the class chain stops at Object or at the first persistence base class, so
        // fields of ordinary superclasses are compared but those of the base are not. Subclass
        // fields are listed first.
        for (Class<?> c = type; c != null && c != Object.class && !isEntityBase(c); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Static, transient and synthetic fields (such as an inner class's reference to
                // its outer instance) are not part of the object's state.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                    continue;
                }
                fields.add(f);
            }
        }
        return fields;
    }

    /** The persistence base classes (id, version) are not audited. */
    private static boolean isEntityBase(Class<?> c) {
        return c.getName().startsWith("com.albenex.pss.manager.hibernate.") || c.getName().startsWith("com.albenex.pss.database.hibernate.");
    }

    private static Object read(Field field, Object target) {
        try {
            // setAccessible lets private fields be read. Any failure yields null, so two
            // unreadable values compare equal and the field is skipped.
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.warn("Cannot read audited field %s: %s", field.getName(), e.getMessage());
            return null;
        }
    }

    private static boolean valuesEqual(Object a, Object b) {
        if (a instanceof byte[] x && b instanceof byte[] y) {
            return Arrays.equals(x, y);
        }
        if (a instanceof Collection<?> x && b instanceof Collection<?> y) {
            // Collections are compared as multisets, ignoring order: [a, b, a] equals [b, a, a]
            // but not [a, b, b], since each element must occur equally often in both.
            return x.size() == y.size() && y.stream().allMatch(o -> Collections.frequency(x, o) == Collections.frequency(y, o));
        }
        // deepEquals compares other arrays by content, including nested ones.
        return Objects.deepEquals(a, b);
    }

    /** An asXML field is written as XML; a string is taken as being so already (an asJSON one as JSON). */
    private static String render(Field field, AuditField af, Object value) {
        // Only non-null, non-string values are marshalled; everything else goes on to plain
        // rendering, where limited still applies.
        if (af != null && af.asXML() && value != null && !(value instanceof String)) {
            return toXml(field.getName(), value);
        }
        return render(value, af != null && af.limited());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String toXml(String name, Object value) {
        try {
            // A context is built per call for the value's class. Wrapping the value in a
            // JAXBElement named after the field lets classes without a root annotation be
            // marshalled, and JAXB_FRAGMENT leaves out the XML declaration.
            Marshaller marshaller = JAXBContext.newInstance(value.getClass()).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            StringWriter xml = new StringWriter();
            marshaller.marshal(new JAXBElement(new QName(name), value.getClass(), value), xml);
            return xml.toString();
        } catch (JAXBException e) {
            LOG.warn("Cannot write audited field %s as XML: %s", name, e.getMessage());
            // When marshalling fails, the value is rendered as plain text instead.
            return render(value, false);
        }
    }

    private static String render(Object value, boolean limited) {
        if (value == null) {
            return NULL_TEXT;
        }
        if (value instanceof Collection<?> c) {
            // A limited collection shows only its size, e.g. "3" for three elements; otherwise
            // each element is rendered in full, never limited, e.g. "[a, b]".
            if (limited) {
                return String.valueOf(c.size());
            }
            List<String> items = new ArrayList<>();
            for (Object o : c) {
                items.add(render(o, false));
            }
            return "[" + String.join(", ", items) + "]";
        }
        if (value instanceof byte[]) {
            // Byte arrays are always masked, whatever their content.
            return "***";
        }
        if (value.getClass().isArray()) {
            // Wrapping the array in an Object[] lets deepToString handle primitive arrays too, so
            // int[]{1, 2} becomes "[[1, 2]]".
            return Arrays.deepToString(new Object[] {value});
        }
        // JDK types and enums are shown by their own toString.
        if (value.getClass().getName().startsWith("java.") || value.getClass().isEnum()) {
            return String.valueOf(value);
        }
        // An object with an AuditIdentifier field is shown by that field alone, e.g. a profile by
        // its name.
        for (Field f : auditableFields(value.getClass())) {
            if (f.isAnnotationPresent(AuditIdentifier.class)) {
                return String.valueOf(read(f, value));
            }
        }
        // Any class with a persistence base anywhere in its chain is shown by toString rather than
        // as JSON.
        for (Class<?> c = value.getClass(); c != null; c = c.getSuperclass()) {
            if (isEntityBase(c)) {
                return String.valueOf(value);
            }
        }
        if (hasOwnToString(value.getClass())) {
            return String.valueOf(value);
        }
        // a value without a toString of its own is written as the audit's JSON, its secrets (JsonRedact) left out
        try {
            return JsonElementUtil.toString(AUDIT_GSON, value);
        } catch (RuntimeException e) {
            LOG.warn("Cannot write audited value %s as JSON: %s", value.getClass().getName(), e.getMessage());
            return String.valueOf(value);
        }
    }

    private static boolean hasOwnToString(Class<?> type) {
        try {
            // Every class has a public toString through Object, so the declaring class shows
            // whether it is overridden.
            return type.getMethod("toString").getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException e) {
            return true;
        }
    }
}
