/*
 * REST endpoints for reading and updating the recording review cycle configuration and for
 * importing review goals from CSV. A read builds an ADTO from the stored settings and marks it
 * read-only when the caller lacks edit permission. An update first runs the validation chain,
 * which may rewrite the ADTO's cycle start date, then writes it through SettingsResource and
 * returns a fresh read. The CSV import strips a byte-order mark, decodes the body as UTF-8 and
 * passes a reader to CsvImportService, mapping parse failures to 400 and any other failure to 500.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.logic.customFields.CustomFieldsFacade;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.adto.CsvImportResultAdto;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.error.CsvParseException;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.service.CsvImportService;
import com.albenex.pss.manager.logic.recordingreview.recordingallocations.services.ExpressionParserProvider;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewCycleDateHelper;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewCycleConfigAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

/**
 * REST resource for recording review system settings.
 * 
 * <p>The settings are read from and stored in the PSS settings.</p>
 */
@Controller
@PssPermissionRequired(PssPermission.RECORDING_REVIEW_SETTINGS_VIEW)
public class RecordingReviewSettingsResource extends PssSubResource {

    /**
     * Used only to build the custom-field read predicate for advanced filter validation.
     */
    private final CustomFieldsFacade customFieldsFacade;
    /**
     * Parses the advanced filter solely to validate it. The parsed result is discarded.
     */
    private final ExpressionParserProvider expressionParserProvider;
    private final CsvImportService csvImportService;

    /**
     * All collaborators are passed in; the shared request context goes to PssSubResource.
     */
    protected RecordingReviewSettingsResource(PssResourceContext resourceContext,
                                               CustomFieldsFacade customFieldsFacade,
                                               ExpressionParserProvider expressionParserProvider,
                                               CsvImportService csvImportService) {
        super(resourceContext);
        this.customFieldsFacade = customFieldsFacade;
        this.expressionParserProvider = expressionParserProvider;
        this.csvImportService = csvImportService;
    }

    /**
     * Get recording review system settings.
     */
    @GET
    public RecordingReviewCycleConfigAdto getRecordingReviewSettings() {
        // View permission is required at class level, but edit permission is checked here only to
        // set the read-only flag, so viewers still receive the settings.
        boolean canChange = hasPermission(PssPermission.RECORDING_REVIEW_SETTINGS_EDIT);
        boolean readOnly = !canChange;
        // readOnly must be effectively final because the lambda captures it. That is why the
        // negation sits in its own local variable.
        return SettingsResource.withLocked(this, settings -> new RecordingReviewCycleConfigAdto(settings, readOnly));
    }

    /**
     * Update recording review system settings.
     */
    @PUT
    @PssPermissionRequired(PssPermission.RECORDING_REVIEW_SETTINGS_EDIT)
    public RecordingReviewCycleConfigAdto updateRecordingReviewSettings(RecordingReviewCycleConfigAdto adto) {
        // Validation runs before the write because validateStartDayOfMonth may overwrite
        // adto.cycleStartDate, and that overwritten value is what gets stored.
        validateOrThrow(adto);

        SettingsResource.updateSettings(this, adto, settings -> settings.updateRecordingReviewCycleConfig(adto));

        // Re-reads the settings instead of echoing the request, so the response shows what was
        // actually stored, including any start date computed during validation.
        return getRecordingReviewSettings();
    }

    /**
     * Import recording review goals from a uploaded CSV file.
     */
    @POST
    @Path("/import")
    @Consumes({"text/csv", "text/plain"})
    @PssPermissionRequired(PssPermission.RECORDING_REVIEW_GOALS_EDIT)
    @Description("Imports recording review goals from a CSV file, optionally as a dry run.")
    @io.swagger.v3.oas.annotations.Operation(
        summary = "Import recording review goals from CSV.",
        description = "Parses and validates the CSV content. Rows are grouped by review goal.\n" +
                "When dryRun=true (default: false) nothing is written to the database.\n" +
                "The response always includes the full goal list.\n" +
                "CSV columns:\n" +
                "[GOALS]\n" +
                "Name, Target\n" +
                "[GROUPS]\n" +
                "Name, Goal\n"
    , responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode = "200",
                    description = "CSV processed successfully",
                    content = @Content(
                            mediaType = "application/json",
                            schema = @Schema(implementation = CsvImportResultAdto.class)
                    )
            ),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode = "400",
                    description = "Invalid CSV content"
            ),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode = "401",
                    description = "Missing or invalid authentication header"
            ),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode = "403",
                    description = "Insufficient permissions to import goals"
            )
    })
    public Response importFromCsv(
            @QueryParam("dryRun") @DefaultValue("false") boolean dryRun,
            InputStream csvStream) {

        // A request with no body is rejected as noData before any stream wrapping happens.
        if (csvStream == null) {
            throw noData();
        }

        // The BOMInputStream strips a leading byte-order mark so it does not become part of the
        // first CSV field. Try-with-resources closes the reader and both streams whether the
        // import succeeds or fails.
        try (
                BOMInputStream bomIS = BOMInputStream.builder().setInputStream(csvStream).get();
                BufferedReader reader = new BufferedReader(new InputStreamReader(bomIS, StandardCharsets.UTF_8))
            ) {

            // dryRun defaults to false, so omitting the query parameter performs a real import.
            // The client bundle is passed through for use by the import service.
            CsvImportResultAdto result = csvImportService.importFromCsv(
                    reader,
                    getClientBundle(),
                    dryRun
            );

            return Response.status(Response.Status.OK)
                    .entity(result)
                    .build();

        } catch (CsvParseException e) {
            // Only CsvParseException becomes a 400 with the parser's message. This catch must stay
            // before the generic one, which would otherwise absorb it.
            throw badRequest(e.getMessage());
        } catch (Exception e) {
            // Every other failure, including failures while creating the streams, is reported as a
            // server error carrying the exception message.
            throw serverError(e.getMessage());
        }
    }

    protected void validateCsvOrThrow(String csvContent) {
        // Whitespace-only content counts as missing: for example, "  \n" fails isBlank and is
        // rejected as noData.
        if (csvContent == null || csvContent.isBlank()) {
            throw noData();
        }
    }

    /**
     * A disabled configuration skips every check after the null check, so its remaining fields are
     * stored exactly as sent. The checks run in this order, and each one stops the chain at its
     * first failure.
     */
    protected void validateOrThrow(RecordingReviewCycleConfigAdto adto) {
        //check if ADTO is null
        if (adto == null) {
            throw noData();
        }

        //no need to further validate if feature is disabled
        if (!adto.isEnabled) {
            return;
        }

        validateAdtoNotNull(adto);
        validateCycleData(adto);
        validateStartDayOfWeek(adto);
        validateStartDayOfMonth(adto);
        validateMediaDuration(adto);
        validateAdvancedFilter(adto);
    }

    private void validateAdtoNotNull(RecordingReviewCycleConfigAdto adto) {
        if (adto == null) {
            throw noData();
        }
    }

    /**
     * cycleType is always required. The start date is required unless the cycle is MONTHLY, and
     * the frequency must be positive unless the cycle is DAILY. For example, DAILY with a start
     * date and frequency 0 passes, while WEEKLY with frequency 0 fails.
     */
    private void validateCycleData(RecordingReviewCycleConfigAdto adto) {
        //cycle type is required
        //cycle start date is required unless the cycle is monthly
        //cycle frequency is required unless the cycle is daily
        if (adto.cycleType == null || (adto.cycleType != RecordingReviewCycleConfigAdto.CycleType.MONTHLY && adto.cycleStartDate == null)
                || (adto.cycleType != RecordingReviewCycleConfigAdto.CycleType.DAILY && adto.cycleFrequency <= 0)) {
            throw badRequest("Missing cycle data");
        }
    }

    private void validateStartDayOfWeek(RecordingReviewCycleConfigAdto adto) {
        // The range 1–7 applies only to WEEKLY cycles; other cycle types ignore startDayOfWeek.
        if (adto.cycleType == RecordingReviewCycleConfigAdto.CycleType.WEEKLY
                && (adto.startDayOfWeek < 1 || adto.startDayOfWeek > 7)) {
            throw badRequest("Invalid start day of week");
        }
    }

    private void validateStartDayOfMonth(RecordingReviewCycleConfigAdto adto) {
        if (adto.cycleType != RecordingReviewCycleConfigAdto.CycleType.MONTHLY) {
            return;
        }
        // Accepts 1–31 without checking month length. A valid day replaces any client-supplied
        // cycleStartDate with the next start computed from the current time, which is why MONTHLY
        // needs no start date in validateCycleData.
        if (adto.startDayOfMonth < 1 || adto.startDayOfMonth > 31) {
            throw badRequest("Invalid start day of month");
        } else {
            adto.cycleStartDate = RecordingReviewCycleDateHelper.computeNextCycleStartDate(DateUtil.getNow(), RecordingReviewCycleConfigAdto.CycleType.MONTHLY, adto.startDayOfMonth);
        }
    }

    private void validateMediaDuration(RecordingReviewCycleConfigAdto adto) {
        if (!adto.enableMediaDuration) {
            return;
        }

        // Only enforced when media duration filtering is enabled, and at least one bound must be
        // present.
        if (adto.minRecordingDuration == null
                && adto.maxRecordingDuration == null) {
            throw badRequest("At least one of minRecordingDuration and maxRecordingDuration must be populated");
        }
        // A missing bound is treated as 0 in the sign checks, so null passes, while for example -1
        // is rejected.
        if (Optional.ofNullable(adto.minRecordingDuration).orElse(0) < 0) {
            throw badRequest("minRecordingDuration must be greater than or equal to 0");
        }
        if (Optional.ofNullable(adto.maxRecordingDuration).orElse(0) < 0) {
            throw badRequest("maxRecordingDuration must be greater than or equal to 0");
        }
        // The ordering check runs only when both bounds are set, and equal bounds are rejected.
        // For example, min 30 with max 30 fails, while min 10 with no max passes.
        if (adto.minRecordingDuration != null
                && adto.maxRecordingDuration != null
                && adto.minRecordingDuration >= adto.maxRecordingDuration) {
            throw badRequest("Min recording duration must not be greater than or equal max recording duration");
        }
    }

    private void validateAdvancedFilter(RecordingReviewCycleConfigAdto adto) {
        String advancedFilter =  adto.advancedFilter;

        // no need to validate if is empty
        if (StringUtil.isEmpty(advancedFilter)) {
            // A null or empty filter means no filtering, so there is nothing to parse.
            return;
        }

        try {
            // The parse receives the caller's custom-field read predicate, so the filter is
            // validated against the fields this user can read.
            expressionParserProvider.tryParseAdvancedFilter(advancedFilter, canReadFieldPredicate());
        } catch (ExpressionException e) {
            // Converts the parse error into an application error keyed "errorAdvancedFilter",
            // keeping the message and the annotated source so the client can see where the
            // expression failed.
            throw new PssWebApplicationException("errorAdvancedFilter", e.getMessage(), e.getAnnotatedSource());
        }
    }

    @Override
    protected Predicate<CustomField> canReadFieldPredicate() {
        // The visit is fetched once and captured, so every field the parser checks in one
        // validation is judged against the same visit.
        final PssVisit visit = getVisit(); // Cache visit and freeze it for all checks.
        return cf -> customFieldsFacade.canReadCustomField(cf, visit);
    }
}
