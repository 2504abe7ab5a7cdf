/*
 * Empty reply to a transcript job update, carrying only what its base message class defines.
 */
package com.albenex.pss.manager.logic.grid.dto;

public class TranscriptJobUpdateRespMsg extends GridMsgWithId {

}
