/*
 * Builds warnings for failed import jobs through three static factories, each tied to its own
 * warning code. Two private constructors serve them. One wraps the job signature in the standard
 * import-fail title and the given description in the import-fail description key. The other takes
 * a ready-made title and description. Equality and the semantic key depend only on the job id and
 * the warning code.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImportFailWarning extends AbstractWarning implements SystemWarning {

    private static final long serialVersionUID = 2433862379173720034L;

    private final long jobId;
    private final MessageFormatArgs title;
    private final MessageFormatArgs description;

    /**
     * The description is wrapped rather than used as is; buildFail passes a further
     * MessageFormatArgs here, so it ends up nested inside ImportFailDescription.
     */
    private ImportFailWarning(WarningCode code, long jobId, String signature, Object description) {
        super(code);
        this.jobId = jobId;
        this.title = Key.ImportFailTitle.addArgs(signature);
        this.description = Key.ImportFailDescription.addArgs(description);
    }

    /**
     * Takes the title and description unchanged, for callers that have already chosen specific
     * keys.
     */
    private ImportFailWarning(WarningCode code, long jobId, MessageFormatArgs title, MessageFormatArgs description) {
        super(code);
        this.jobId = jobId;
        this.title = title;
        this.description = description;
    }

    /**
     * Builds the warning for an import job that failed.
     * 
     * @param job The job that failed.
     * @return the warning
     */
    public static ImportFailWarning buildFail(ImportJob job) {
        return new ImportFailWarning(WarningCode.ASSET_IMPORT_FAIL, job.getId(), job.getSignature(), Key.ImportFailed.addArgs(job.getSignature(), job.getSourcePath()));
    }

    /**
     * During auto confirm job there was an issue processing a particular file.
     * 
     * @param job The job that failed.
     * @return the warning
     */
    public static ImportFailWarning buildAutoFilesFail(ImportJob job) {
        MessageFormatArgs messageArgs = Key.ImportAutoConfirmFilesFailed.addArgs(job.getSignature(), job.getSourcePath());
        // The per-file message becomes the single argument of the description key, while the title
        // shows only the signature.
        return new ImportFailWarning(WarningCode.ASSET_IMPORT_AUTO_FILE_FAILURE, job.getId(), Key.ImportAutoConfirmFilesFailedTitle.addArgs(job.getSignature()),
                Key.ImportAutoConfirmFilesFailedDescription.addArgs(messageArgs));
    }

    public static ImportFailWarning buildMaxRetries(ImportJob job, MessageFormatArgs description) {
        // The supplied description goes through the wrapping constructor, so it appears inside the
        // standard import-fail description under the standard title.
        return new ImportFailWarning(WarningCode.ASSET_IMPORT_FAILED_MAX_RETRIES, job.getId(), job.getSignature(), description);
    }

    public long getJobId() {
        return jobId;
    }

    @Override
    public MessageFormatArgs getTitle() {
        return title;
    }

    @Override
    public MessageFormatArgs getDescription() {
        return description;
    }

    @Override
    public List<String> getSuggestions() {
        return new ArrayList<>();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ImportFailWarning that
                && (ObjectUtil.areEqual(that.jobId, this.jobId)
                        && ObjectUtil.areEqual(that.getWarningCode(), this.getWarningCode()));
    }

    @Override
    public int hashCode() {
        // Equal warnings always share a code, so hashing on the code ordinal alone stays
        // consistent with equals. Every warning with the same code lands in the same bucket.
        return getWarningCode().ordinal();
    }

    @Override
    public WarningSemanticKey getSemanticKey() {
        return WarningSemanticKey.with(getWarningCode(), this, Map.of("jobId", jobId));
    }
}
