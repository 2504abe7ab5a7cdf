package com.albenex.pss.manager.model.deletion;

import java.io.Serializable;

/**
 * Tuple describing the detailed reason why a recording was selected
 * @param reasonDetail why item was selected - e.g. category 
 * @param category name of category
 */
public record DeletionReasonDetail(ReasonDetail reasonDetail, String category) implements Serializable {}
