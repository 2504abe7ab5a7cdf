/*
 * Warning raised when the backup thread fails. Instances are built only through the static create
 * methods, which construct the object and then assemble its log from the file, the description and
 * the stack trace. All instances are equal to each other, and the semantic key ignores the file,
 * so the monitor treats every backup failure as the same warning.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.model.BackupThread;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class BackupThreadFailWarning extends AbstractWarning implements SystemWarning
{

  private final String problemFile;
  private final Throwable failure;
  private final String description;

  private static final long serialVersionUID = -1083022569094658219L;

  private BackupThreadFailWarning(final FileStoreFile problemFile,
                                  final Throwable failure,
                                  final String description)
  {
    // Uses the one-argument constructor, so the level is NORMAL.
    super(Warning.WarningCode.BACKUP_FAILED);
    // A null file is stored as null, so the null checks below on problemFile hold
    // for it.
    this.problemFile = (null == problemFile) ? null : problemFile.toString();
    this.failure = failure;
    this.description = description;
  }

  private void createLog()
  {
    // The header is always written; with all three inputs null, the log is just "Additional
    // information:".
    StringBuilder sb = new StringBuilder("Additional information:");
    if (problemFile != null)
    {
      sb.append("\n\nBackup file:\n").append(problemFile);
    }
    if (description != null)
    {
      sb.append("\n\nDescription:\n").append(description);
    }
    if (failure != null)
    {
      // The stack trace is printed into an in-memory writer so that it can be appended as plain
      // text.
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw, true);
      failure.printStackTrace(pw);
      sb.append("\n\nException:\n").append(sw.toString());
    }
    setLog(sb.toString());
  }

  /**
   * Create a new warning from a failure in the backup background thread.
   *
   * @return a warning containing {@link Throwable} the {@code failure} and
   *         the file which was being written.
   */
  public static BackupThreadFailWarning create(final BackupThread.BackupFailure failure)
  {
    // Unpacks the failure into its backup file, cause and message.
    return create(failure.getBackupFile(), failure.getCause(), failure.getMessage());
  }

  public static BackupThreadFailWarning create(final FileStoreFile problemFile,
                                               final Throwable failure,
                                               final String description)
  {
    BackupThreadFailWarning backupThreadFailWarning = new BackupThreadFailWarning(problemFile, failure, description);
    // The log can only be built after construction because it calls setLog on the instance. The
    // private constructor makes sure every instance passes through here.
    backupThreadFailWarning.createLog();
    return backupThreadFailWarning;
  }

  /** {@inheritDoc} */
  @Override
  public UiBundle.MessageFormatArgs getTitle()
  {
    return UiBundle.Key.BackupThreadFailWarningTitle.noArgs();
  }

  /** {@inheritDoc} */
  @Override
  public UiBundle.MessageFormatArgs getDescription()
  {
    // Without a known file, the description variant that takes no arguments is used.
    if (problemFile == null)
    {
      return UiBundle.Key.BackupThreadFailWarningDescription.noArgs();
    }
    return UiBundle.Key.BackupThreadFailWarningProblemFileDescription.addArgs(problemFile);

  }

  /** {@inheritDoc} */
  @Override
  public List<String> getSuggestions()
  {
    List<String> suggestions = new ArrayList<>();
    suggestions.add("Please contact your support team for assistance.");
    return suggestions;
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals(final Object o)
  {
    // Equality ignores the file, cause and description entirely.
    return (o instanceof BackupThreadFailWarning);
  }

  /** {@inheritDoc} */
  @Override
  public int hashCode()
  {
    // Constant for the class, which keeps it consistent with equals.
    return BackupThreadFailWarning.class.hashCode();
  }

  @Override
  public WarningSemanticKey getSemanticKey()
  {
    // The key is built from the instance alone, with no file, cause or description passed in.
    return WarningSemanticKey.withClassOnly(this);
  }

}
