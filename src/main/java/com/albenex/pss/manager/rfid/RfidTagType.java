/*
 * Lists RFID tag types with a display label and a type code, which is held as either a
 * high-frequency mask (0x80–0x87) or a low-frequency mask (0x40–0x53); the mask that is not set is
 * 0. parseTagType reads a two-digit hex code from a raw string and resolves it through
 * tagTypeFromTypeInt. Any parse failure yields unknown. The private Builder lets each constant set
 * just one mask while the other stays null until the constructor turns it into 0.
 */
package com.albenex.pss.manager.rfid;

import com.albenex.pss.util.Log;

import java.util.Optional;

public enum RfidTagType {

    /**
     * With neither mask set, both fields end up 0; this is also the fallback for every unmatched
     * or unparsable code.
     */
    unknown( new Builder("Default") ),

    // High-frequency tag types
    mifare( new Builder("ISO14443A/MIFARE").setHighFrequencyMask(0x80) ),
    /**
     * This constant and the three after it share 0x80 with mifare, but tagTypeFromTypeInt maps
     * 0x80 only to mifare, so parsing never yields them.
     */
    mifareClassic( new Builder("MIFARE Classic ISO14443A").setHighFrequencyMask( 0x80) ),
    desFire( new Builder("DESFire ISO14443A").setHighFrequencyMask( 0x80 ) ),
    mifareUltralight( new Builder("MIFARE Ultralight").setHighFrequencyMask( 0x80 ) ),
    mifarePlus( new Builder("MIFARE Plus").setHighFrequencyMask( 0x80 ) ),
    iso14443B( new Builder("ISO14443B").setHighFrequencyMask( 0x81) ),
    iso15693( new Builder("ISO15693").setHighFrequencyMask( 0x82) ),
    legic( new Builder("LEGIC").setHighFrequencyMask( 0x83) ),
    hidIclass( new Builder("HID iCLASS").setHighFrequencyMask( 0x84) ),
    feliCa( new Builder("FeliCa").setHighFrequencyMask( 0x85) ),
    srx( new Builder("SRX").setHighFrequencyMask( 0x86) ),
    nfcP2P( new Builder("NFC Peer-to-Peer").setHighFrequencyMask( 0x87) ),

    // Low-frequency tag types

    casiRusco( new Builder("EM4x02/CASI-RUSCO").setLowFrequencyMask( 0x40 ) ),
    hiTag1( new Builder("HITAG 1/HITAG S").setLowFrequencyMask( 0x41 ) ),
    hiTag2( new Builder("HITAG 2").setLowFrequencyMask(0x42) ),
    em4x50( new Builder("EM4x50").setLowFrequencyMask(0x43) ),
    t55x7( new Builder("T55x7").setLowFrequencyMask(0x44) ),
    fdxB( new Builder("ISO FDX-B").setLowFrequencyMask(0x45) ),
    em4026( new Builder("EM4026").setLowFrequencyMask(0x46) ),
    hitagu( new Builder("HITAGU").setLowFrequencyMask(0x47) ),
    em4305( new Builder("EM4305").setLowFrequencyMask(0x48) ),
    hidProx( new Builder("HID Prox").setLowFrequencyMask(0x49) ),
    hdxTiris( new Builder("ISO HDX/TIRIS").setLowFrequencyMask(0x4A) ),
    coTag( new Builder("Cotag").setLowFrequencyMask(0x4B) ),
    ioProx( new Builder("ioProx").setLowFrequencyMask(0x4C) ),
    indala( new Builder("Indala").setLowFrequencyMask(0x4D) ),
    nexWatch( new Builder("NexWatch").setLowFrequencyMask(0x4E) ),
    awid( new Builder("AWID").setLowFrequencyMask(0x4F) ),
    gProx( new Builder("G-Prox").setLowFrequencyMask(0x50) ),
    pyramid( new Builder("Pyramid").setLowFrequencyMask(0x51) ),
    keri( new Builder("Keri").setLowFrequencyMask(0x52) ),
    deister( new Builder("Deister").setLowFrequencyMask(0x53) );

    private static final Log LOG = Log.makeLog();

    /**
     * Public constant of 0; nothing in this enum reads it.
     */
    public static final int DEFAULT_EXCLUDES_MASK = 0x00;

    /**
     * Display label, separate from Enum.name(), which still returns the constant identifier.
     */
    public final String name;

    public final int highFrequencyMask;

    public final int lowFrequencyMask;


    RfidTagType( final Builder builder )
    {
        this.name = builder.name;
        // An unset Integer becomes 0, so a low-frequency type such as hiTag2 ends up with
        // highFrequencyMask 0.
        this.highFrequencyMask = Optional.ofNullable(builder.highFrequencyMask).orElse(0x00);
        this.lowFrequencyMask = Optional.ofNullable(builder.lowFrequencyMask).orElse(0x00);
    }

    /**
     * Integer fields let an unset mask stay null, which the enum constructor then turns into 0.
     */
    private static class Builder
    {
        private final String name;

        private Integer highFrequencyMask;

        private Integer lowFrequencyMask;

        public Builder(String name)
        {
            this.name = name;
        }

        public Builder setHighFrequencyMask(int highFrequencyMask)
        {
            this.highFrequencyMask = highFrequencyMask;
            return this;
        }

        public Builder setLowFrequencyMask(int lowFrequencyMask)
        {
            this.lowFrequencyMask = lowFrequencyMask;
            return this;
        }
    }

    @Override
    public String toString()
    {
        // Returns the label rather than the identifier, so hiTag2 prints as "HITAG 2" and valueOf(
        // toString() ) would not find the constant.
        return name;
    }

    public static RfidTagType parseTagType( String raw ) {
        try {
            // Characters at indices 4 and 5 are read as hex; a raw string whose fifth and sixth
            // characters are "4A" gives 74, which resolves to hdxTiris.
            final int type = Integer.parseInt( raw.substring( 4, 6 ), 16 );

            final RfidTagType rfidType = tagTypeFromTypeInt( type );
            LOG.info( "Parsed tag type " + rfidType );
            return rfidType;
        } catch ( Exception e ) {
            LOG.error( "failed to parse tag type", e );
            return unknown;
        }
    }

    public static RfidTagType tagTypeFromTypeInt( int tagType ) {
        // Codes not listed, for example 0x88 or 0x3F, fall to unknown.
        return switch ( tagType )
        {
            case 0x80 -> mifare;
            case 0x81 -> iso14443B;
            case 0x82 -> iso15693;
            case 0x83 -> legic;
            case 0x84 -> hidIclass;
            case 0x85 -> feliCa;
            case 0x86 -> srx;
            case 0x87 -> nfcP2P;
            case 0x40 -> casiRusco;
            case 0x41 -> hiTag1;
            case 0x42 -> hiTag2;
            case 0x43 -> em4x50;
            case 0x44 -> t55x7;
            case 0x45 -> fdxB;
            case 0x46 -> em4026;
            case 0x47 -> hitagu;
            case 0x48 -> em4305;
            case 0x49 -> hidProx;
            case 0x4A -> hdxTiris;
            case 0x4B -> coTag;
            case 0x4C -> ioProx;
            case 0x4D -> indala;
            case 0x4E -> nexWatch;
            case 0x4F -> awid;
            case 0x50 -> gProx;
            case 0x51 -> pyramid;
            case 0x52 -> keri;
            case 0x53 -> deister;
            default -> unknown;
        };
    }
}
