/*
 * Warning raised when the deletion service thread fails. The static create method constructs it
 * and then writes a log that holds the formatted description and the stack trace. All instances
 * are equal, and the semantic key comes from the class alone, so the monitor holds these as a
 * single warning.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.Logic;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class DeletionThreadFailWarning extends AbstractWarning implements SystemWarning
{

  private final UiBundle.MessageFormatArgs description;

  private static final long serialVersionUID = -8503775950078484135L;

  private DeletionThreadFailWarning(final UiBundle.MessageFormatArgs description)
  {
    // Level defaults to NORMAL through the one-argument constructor.
    super(Warning.WarningCode.DELETION_THREAD);
    this.description = description;
  }

  private void createLog(final Throwable failure, final Logic logic)
  {
    final StringBuilder sb = new StringBuilder("Additional information:");
    if (description != null)
    {
      // The description is turned into text through the logic's server bundle. logic is only used
      // on this branch, that is, when a description is present.
      sb.append("\n\nDescription:\n").append(logic.getServerBundle().formatString(description));
    }
    if (failure != null)
    {
      final StringWriter sw = new StringWriter();
      final PrintWriter pw = new PrintWriter(sw, true);
      // The stack trace is printed into an in-memory writer and then appended as text.
      failure.printStackTrace(pw);
      sb.append("\n\nException:\n").append(sw);
    }
    setLog(sb.toString());
  }

  /**
   * Create a new warning from a failure in the Deletion service background
   * thread.
   *
   * @return a warning containing {@link Throwable} the {@code failure} and
   *         a description of the failure.
   */
  public static DeletionThreadFailWarning create(final Throwable failure,
                                                 final Logic logic,
                                                 final UiBundle.MessageFormatArgs description)
  {
    DeletionThreadFailWarning deletionThreadFailWarning = new DeletionThreadFailWarning(description);
    // The log needs the failure and logic, which the instance does not keep, so it is built here
    // right after construction.
    deletionThreadFailWarning.createLog(failure, logic);
    return deletionThreadFailWarning;
  }

  /** {@inheritDoc} */
  @Override
  public UiBundle.MessageFormatArgs getTitle()
  {
    return UiBundle.Key.DeletionThreadFailWarningTitle.noArgs();
  }

  /** {@inheritDoc} */
  @Override
  public UiBundle.MessageFormatArgs getDescription()
  {
    // The stored description is passed as an argument to a wrapping message key rather than
    // returned directly.
    return UiBundle.Key.DeletionThreadFailWarningDescription.addArgs(description);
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
    // Every instance equals every other, whatever its description or log.
    return (o instanceof DeletionThreadFailWarning);
  }

  /** {@inheritDoc} */
  @Override
  public int hashCode()
  {
    return DeletionThreadFailWarning.class.hashCode();
  }

  @Override
  public WarningSemanticKey getSemanticKey()
  {
    return WarningSemanticKey.withClassOnly(this);
  }

}
