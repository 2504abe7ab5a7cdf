package com.albenex.pss.manager.logic.auror;

import com.albenex.pss.manager.logic.auror.dto.DraftEventDto;
import com.albenex.pss.manager.logic.auror.dto.EventConfigurationDto;
import com.albenex.pss.manager.logic.auror.dto.EventDto;
import com.albenex.pss.manager.logic.auror.dto.FileReferenceDto;
import com.albenex.pss.manager.logic.auror.dto.PagedSiteIdentifiersDto;
import com.albenex.pss.manager.util.ResultHandler;

/**
 * The calls of the Auror REST API that an export profile's session makes. Each call reports
 * through its handler, never by throwing; getAccessToken must have succeeded before the others.
 */
public interface AurorService {

    /** Makes later calls fail; calls already sent are not cancelled. */
    void shutdown();

    /** Makes sure a valid access token is held, retrying a retryable failure after backoffTime seconds. */
    void getAccessToken(long backoffTime, ResultHandler<Void> result);

    /** One page of the organisation's sites; a null pageToken asks for the first page. */
    void getSites(String pageToken, int pageSize, ResultHandler<PagedSiteIdentifiersDto> result);

    /** Checks the client's credentials; the result is the status code the API reports. */
    void clientAuthCheck(ResultHandler<Integer> result);

    void getEvent(String eventId, String siteId, ResultHandler<EventDto> result);

    /** Adds a file to the event; the answer carries the URL to upload the file's content to. */
    void addFileToEvent(String eventId, FileReferenceDto file, ResultHandler<FileReferenceDto> result);

    void createDraftEvent(DraftEventDto metadata, ResultHandler<DraftEventDto> result);

    void getEventConfiguration(ResultHandler<EventConfigurationDto> result);
}
