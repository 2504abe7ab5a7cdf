/*
 * Warning for a failed export job. Identity rests only on the job id: equals, hashCode and the
 * semantic key all use it, so one job maps to one warning. template(jobId) builds a stand-alone
 * match object for hasWarning. The description and suggestions depend on the failure reason.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.export.ExportFailReason;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExportFailWarning extends AbstractWarning implements SystemWarning
{

  private final ExportFailReason fail;
  private final long jobId;
  private final Serializable error;
  private final UiBundle.MessageFormatArgs description;

  private static final long serialVersionUID = 5690530063476417381L;

  public ExportFailWarning(final Warning.WarningCode code,
                           final ExportFailReason fail,
                           final long jobId,
                           final Serializable error,
                           final UiBundle.MessageFormatArgs description)
  {
    super(code);
    this.fail = fail;
    this.jobId = jobId;
    this.error = error;
    this.description = description;
  }

  /**
   * Create a template warning for the given job, for use in {@code hasWarning(Warning)}.
   */
  public static ExportFailWarning template(final long jobId)
  {
    // Only the job id is set; code, reason, error and description are null, so this object is
    // meant for matching by job id.
    return new ExportFailWarning(null, null, jobId, null, null);
  }

  /**
   * @return the type of failure which occurred.
   */
  public ExportFailReason getFailure()
  {
    return fail;
  }

  /** {@inheritDoc} */
  @Override
  public UiBundle.MessageFormatArgs getTitle()
  {
    // The title takes the error object as its message argument.
    return UiBundle.Key.ExportFailWarningTitle.addArgs(error);
  }

  public Object getError()
  {
    return error;
  }

  /** {@inheritDoc} */
  @Override
  public UiBundle.MessageFormatArgs getDescription()
  {
    final UiBundle.MessageFormatArgs text;
    // CANNOT_WRITE wraps the description in permission text; every other reason returns the
    // description unchanged.
    if (fail == ExportFailReason.CANNOT_WRITE)
    {
      text = UiBundle.Key.ExportFailWarningPermissionDescription.addArgs(description);
    }
    else
    {
      text = description;
    }
    return text;
  }

  /** {@inheritDoc} */
  @Override
  public List<String> getSuggestions()
  {
    List<String> suggestions = new ArrayList<>();
    // Some reasons add specific hints, and the retry hint is always appended last. For example,
    // NO_SPACE gives two entries and VDS_UPLOAD_ERROR gives four. Any other reason falls to
    // default and gives only the retry hint.
    switch (fail)
    {
      case CANNOT_WRITE:
        suggestions.add("Check you have write permissions for the output folder.");
        break;
      case NO_SPACE:
        suggestions.add("Free up some space in the output folder.");
        break;
      case OUTPUT_FILE_EXISTS:
        suggestions.add("Move the existing file, or change your output path.");
        break;
      case VDS_UPLOAD_ERROR:
        suggestions.add("Check that your Manager is still connected to the VDS Server");
        suggestions.add("Make sure that you have enough space allocated on your VDS Site Account.");
        suggestions.add("Log on to your VDS Site account and clear out any old VDS Videos.");
        break;
      case FILESPACE_UNAVAILABLE:
        suggestions.add("Check that the file space containing the source footage is online.");
        break;
      default:
        break;
    }
    suggestions.add("Retry the failed export from the Exports tab.");
    return suggestions;
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals(final Object o)
  {
    // Code, reason, error and description are ignored; two warnings with the same job id are
    // equal.
    if (o instanceof ExportFailWarning other)
    {
      return jobId == other.jobId;
    }
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public int hashCode()
  {
    // For example, job id 5 gives 185. The cast keeps the low 32 bits of the product.
    return (int) (jobId * 37L);
  }

  @Override
  public WarningSemanticKey getSemanticKey()
  {
    // The job id is the only field passed into the key; the warning code is not used.
    return WarningSemanticKey.withClassAndArgsOnly(this, Map.of("jobId", jobId));
  }

}
