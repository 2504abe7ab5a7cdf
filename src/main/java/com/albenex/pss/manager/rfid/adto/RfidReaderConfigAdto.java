package com.albenex.pss.manager.rfid.adto;

import java.util.List;

/**
 * The configuration sent to RFID readers (USB readers and dock readers): either the legacy single
 * mode, key and frequency masks, or a mapping per tag type.
 */
public class RfidReaderConfigAdto {
	/** How much the reader logs of what it reads. */
	public int dumpLevel;

	/** Whether the reader uses the tag type mappings instead of the legacy settings. */
	public boolean ignoreLegacyModeSettings;

	/** The legacy read mode; 0 is the reader's default. */
	public int mode;

	/** The legacy key. */
	public String key;

	/** The legacy low frequency tag type mask. */
	public String lowFrequencyMask;

	/** The legacy high frequency tag type mask. */
	public String highFrequencyMask;

	/** How to read each tag type. */
	public List<RfidTagTypeMappingAdto> rfidTagTypeMappings;
}
