/*
 * Hands both log formats to one ChargeLogRow that it owns, so every call overwrites and returns
 * that same object, and a null result means the row was rejected.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.ChargeEntry;

import java.util.Date;
import java.util.Map;
import java.util.function.Function;

public class ChargeLogRowProcessor {

	private ChargeLogRow chargeLogRow = new ChargeLogRow();



	public ChargeLogRow processRow(String[] split, Function<Date, ChargeEntry> chargeEntryFetcher) {
		return chargeLogRow.process(split, chargeEntryFetcher);
	}

	public ChargeLogRow processP3pdRow(String[] split, Map<String, Integer> columnIndex, Function<Date, ChargeEntry> chargeEntryFetcher) {
		return chargeLogRow.processP3pd(split, columnIndex, chargeEntryFetcher);
	}

}
