/*
 * Maps the numeric type code of an incoming BAS event to three things: an audit message template,
 * the audit event type it is recorded as, and a check on the event's comma-separated text. valid
 * looks the code up with forId and then runs that constant's check. formMessage splits the same
 * text on commas and feeds the parts into the template's %s slots in order. Several constants
 * share one AuditEntry.EventType, so the audit type alone does not identify which BAS event
 * occurred.
 */
package com.albenex.pss.manager.webserver.api.bas;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.webserver.api.dto.BasEventAdto;
import com.albenex.pss.util.StringUtil;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

public enum BasEventType {

    /**
     * One %s slot, so the check requires the text to split into exactly one part. A null or empty
     * text also passes, because it becomes "" and "".split(",") yields one empty part.
     */
    DEVICE_ASSIGN( 0, "Device assigned for RFID: %s", AuditEntry.EventType.DEVICE_ASSIGN,
        x -> formMessageParams(x).length == 1 ),

    DEVICE_ALLOCATE( 1, "Device allocated", AuditEntry.EventType.DEVICE_ALLOCATE ),

    DEVICE_DISCONNECT( 2, "Device disconnected", AuditEntry.EventType.DEVICE_DISCONNECT ),

    DEVICE_RETURNED( 3, "Device returned", AuditEntry.EventType.DEVICE_RETURNED ),

    DEVICE_RETURNED_NOT_TAKEN( 4, "Device auto returned - not taken by operator",
        AuditEntry.EventType.DEVICE_RETURNED ),

    DEVICE_UNDOCK_UNASSIGNED( 5, "Device undocked (unassigned)", AuditEntry.EventType.DEVICE_UNDOCK_UNASSIGNED ),

    DEVICE_UNDOCK_POOL( 6, "Device undocked (pool)", AuditEntry.EventType.DEVICE_UNDOCK_POOL ),

    DEVICE_UNDOCK_ALLOCATED( 7, "Device undocked (allocated)", AuditEntry.EventType.DEVICE_UNDOCK_ALLOCATED ),

    DEVICE_UNDOCK_MASS( 8, "Device undocked (mass)", AuditEntry.EventType.DEVICE_UNDOCK_MASS ),

    DEVICE_UNDOCK_MANUAL( 9, "Device undocked (manual)", AuditEntry.EventType.DEVICE_UNDOCK_MANUAL ),

    DEVICE_UNDOCK_PERMANENT( 10, "Device undocked (permanent)", AuditEntry.EventType.DEVICE_UNDOCK_PERMANENT ),

    DEVICE_UNDOCK_UNASSIGNED_ALLOCATED( 11, "Device undocked (unassigned, allocated)",
        AuditEntry.EventType.DEVICE_UNDOCK_UNASSIGNED_ALLOCATED ),

    RFID_SCAN_FAILED_NO_USER( 12, "Scan attempt failed for id %s: no user matches this id",
        AuditEntry.EventType.RFID_SCAN_FAILED, x -> formMessageParams( x ).length == 1 ),

    RFID_SCAN_FAILED_NO_DEVICES( 13, "Scan attempt failed for id %s: no devices available",
        AuditEntry.EventType.RFID_SCAN_FAILED, x -> formMessageParams( x ).length == 1 ),

    TOUCH_ASSIGN_FAILED_NO_DEVICES_DOCKED( 14, "No devices available.",
        AuditEntry.EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES ),

    TOUCH_ASSIGN_FAILED_ALL_DEVICES_BUSY( 15, "No devices available. Docked device summary: %s busy.",
        AuditEntry.EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES, x -> formMessageParams( x ).length == 1 ),

    /**
     * Five slots are filled in order; e.g. text "2,3,A1,10,30" gives "... summary: 2 busy, 3
     * charging. Best device: A1 charging (10 mins). Required charge: 30 mins."
     */
    TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_WITH_MIN_CHARGE( 16,
        "No devices available. Docked device summary: %s busy, %s charging. "
            + "Best device: %s charging (%s mins). Required charge: %s mins.",
        AuditEntry.EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES, x -> formMessageParams( x ).length == 5 ),

    TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_WITH_FULL_CHARGE( 17,
        "No devices available. Docked device summary: %s busy, %s charging. "
            + "Best device: %s charging (%s mins). Required charge: full.",
        AuditEntry.EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES, x -> formMessageParams( x ).length == 4 ),

    DEVICE_DOCK( 18, "Device docked.", AuditEntry.EventType.DEVICE_DOCK ),

    /**
     * Id 21 follows 18 with no constants for 19 or 20, so forId returns empty for those codes and
     * valid rejects them.
     */
    RFID_SCAN_FAILED_ALREADY_ASSIGNED( 21,
        "Scan attempt failed for id %s: device already assigned to user %s",
        AuditEntry.EventType.RFID_SCAN_FAILED, x -> formMessageParams( x ).length == 2 );

    private final String auditLogText;
    public final AuditEntry.EventType auditEventType;
    public final int id;
    /**
     * Per-constant rule that valid applies to the whole incoming DTO.
     */
    private final Predicate<BasEventAdto> validationCheck;

    BasEventType( final int id, final String message, final AuditEntry.EventType equivalentAuditType ) {
        this.id = id;
        this.auditEventType = equivalentAuditType;
        this.auditLogText = message;
        // Constants without a placeholder take no parameters, so the default check accepts only
        // events whose text StringUtil.isEmpty treats as empty.
        this.validationCheck = ( x ) -> StringUtil.isEmpty( x.text );
    }

    BasEventType( final int id, final String message, final AuditEntry.EventType equivalentAuditType,
        final Predicate<BasEventAdto> argsValidator ) {
        this.id = id;
        this.auditEventType = equivalentAuditType;
        this.auditLogText = message;
        this.validationCheck = argsValidator;
    }

    /**
     * String.format ignores parts beyond the template's %s count, but throws
     * MissingFormatArgumentException when there are too few. For constants with a count check, a
     * passing valid result keeps the count matched.
     */
    public final String formMessage( BasEventAdto eventAdto ) {
        return String.format( this.auditLogText, formMessageParams( eventAdto ) );
    }

    /**
     * Scans values() in declaration order and returns the first constant whose id matches, or
     * empty for an unknown code.
     */
    public static Optional<BasEventType> forId( int id ) {
        return Stream.of( BasEventType.values() )
            .filter( type -> type.id == id )
            .findFirst();
    }

    /**
     * A null text is treated as "". String.split drops trailing empty parts, so "a,b," yields two
     * parts and "a,," only one, which feeds directly into the length checks above.
     */
    private static Object[] formMessageParams( BasEventAdto x ) {
        return Optional.ofNullable( x.text ).orElse( "" ).split( "," );
    }

    /**
     * An unknown type code short-circuits to false before any check runs.
     */
    public static boolean valid( BasEventAdto eventAdto ) {
        Optional<BasEventType> mapped = BasEventType.forId( eventAdto.type );
        return mapped.isPresent() && mapped.get().validationCheck.test( eventAdto );
    }
}
