/*
 * Turns a web server startup failure into a VdsFailWarning of type SERVER_LISTEN with a localized
 * title and description. identifyFailWarningForStartupException sorts the exception into one of
 * four cases, checked in a fixed order: unknown host, a bind exception anywhere in the cause and
 * suppressed tree, a message that names a port-range or bind failure, and a generic fallback. When
 * it can, it narrows the reported addresses. It does this by matching the message of every
 * throwable in that tree against the configured listen addresses. formAddressList renders those
 * addresses as comma-separated host:port text.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.net.BindException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class ServerErrorHandlingDelegate {

  static String formAddressList(List<ListenAddressConfig> addresses) {
    return addresses.stream().map(address -> StringUtil.defaultIfEmpty(address.host, "0.0.0.0") + ":" + address.port)
        .collect(Collectors.joining(", "));
  }

  /**
   * Builds the warning used when no exception is available, so the description names every
   * configured address.
   */
  static VdsFailWarning createServerFailedToStartWarning(List<ListenAddressConfig> listenAddresses) {
    return new VdsFailWarning(VdsFailWarning.FailType.SERVER_LISTEN,
        UiBundle.Key.VdsFailWarningWebserverFailedStartTitle.noArgs(),
        UiBundle.Key.VdsFailWarningWebserverFailedStartDescription.addArgs(formAddressList(listenAddresses)));
  }

  /**
   * The order of the checks matters. An UnknownHostException is classified before any bind search.
   * A wrapped BindException wins over the message text, so the message case only handles failures
   * without one.
   */
  static VdsFailWarning identifyFailWarningForStartupException(Exception e, List<ListenAddressConfig> listenAddresses) {

    String allAddresses = formAddressList(listenAddresses);

    if (e instanceof UnknownHostException) {
      return new VdsFailWarning(VdsFailWarning.FailType.SERVER_LISTEN,
          UiBundle.Key.VdsFailWarningErrorStartingWebserverTitle
              .addArgs(UiBundle.Key.VdsFailWarningUnknownHostTitle.addArgs(e.getMessage())),
          UiBundle.Key.VdsFailWarningErrorStartingWebserverConfigDescription.addArgs(allAddresses));
    }
    else if (oneOrMultipleBindExceptions(e)) {
      // If no throwable message names a configured address, this list is empty and the description
      // gets an empty string.
      String impacted = formAddressList(failedHostsFrom(e, listenAddresses));
      return new VdsFailWarning(VdsFailWarning.FailType.SERVER_LISTEN,
          UiBundle.Key.VdsFailWarningErrorStartingWebserverTitleArgs
              .addArgs(UiBundle.Key.VdsFailWarningBindErrorTitle.noArgs()),
          UiBundle.Key.VdsFailWarningErrorStartingWebserverSpecificAddressesConfigDescription.addArgs(impacted));
    }
    else if (e.getMessage() != null && errorMessageForPortOrHostnameBindError(e.getMessage())) {
      // When no address can be matched, the description falls back to all configured addresses.
      List<ListenAddressConfig> failedHost = failedHostsFrom(e, listenAddresses);
      UiBundle.MessageFormatArgs description = failedHost.isEmpty()
          ? UiBundle.Key.VdsFailWarningErrorStartingWebserverConfigDescription.addArgs(allAddresses)
          : UiBundle.Key.VdsFailWarningErrorStartingWebserverSpecificAddressesConfigDescription
              .addArgs(formAddressList(failedHost));
      return new VdsFailWarning(VdsFailWarning.FailType.SERVER_LISTEN,
          UiBundle.Key.VdsFailWarningErrorStartingWebserverTitleArgs.addArgs(e.getMessage()), description);
    }
    else {
      return new VdsFailWarning(VdsFailWarning.FailType.SERVER_LISTEN,
          UiBundle.Key.VdsFailWarningErrorStartingWebserverTitle.noArgs(),
          UiBundle.Key.VdsFailWarningErrorStartingWebserverConfigDescription.addArgs(allAddresses));
    }
  }

  /**
   * Lowercases both sides, so the three phrases match in any case.
   */
  private static boolean errorMessageForPortOrHostnameBindError(String errorMessage) {
    String e = errorMessage.toLowerCase();
    return e.contains("port out of range".toLowerCase()) || e.contains("Port value out of range".toLowerCase())
        || e.contains("Failed to bind to".toLowerCase());
  }

  private static boolean oneOrMultipleBindExceptions(Exception e) {
    return isBindExceptionRecursive(e);
  }

  /**
   * Searches depth-first, first through the cause chain and then through each suppressed
   * exception. A null throwable ends a branch.
   */
  private static boolean isBindExceptionRecursive(Throwable t) {
    if (t == null) {
      return false;
    }
    if (isBindException(t)) {
      return true;
    }
    if (isBindExceptionRecursive(t.getCause())) {
      return true;
    }
    for (Throwable suppressed : t.getSuppressed()) {
      if (isBindExceptionRecursive(suppressed)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isBindException(Throwable t) {
    // Only an IOException whose direct cause is a BindException counts. A BindException with no
    // cause does not match on its own.
    return t instanceof IOException && t.getCause() != null && t.getCause() instanceof BindException;
  }

  private static List<ListenAddressConfig> failedHostsFrom(Throwable error,
      List<ListenAddressConfig> listenAddresses) {
    List<ListenAddressConfig> failedAddresses = new ArrayList<>();
    collectFailedHostsRecursive(error, listenAddresses, failedAddresses);
    // The same address can be collected from several throwables in the tree. distinct removes
    // repeats using ListenAddressConfig equality and keeps the first-seen order.
    return failedAddresses.stream().distinct().collect(Collectors.toList());
  }

  private static void collectFailedHostsRecursive(Throwable error, List<ListenAddressConfig> listenAddresses,
      List<ListenAddressConfig> collectedAddresses) {
    if (error == null) {
      return;
    }
    // Throwables without a message cannot name an address and are skipped; their causes and
    // suppressed exceptions are still searched.
    listenAddresses.stream().filter(la -> error.getMessage() != null && errorCorrespondsToAddress(error.getMessage(), la))
        .forEach(collectedAddresses::add);

    // Causes and suppressed exceptions are searched too, so an address named only in a nested
    // exception is still reported.
    collectFailedHostsRecursive(error.getCause(), listenAddresses, collectedAddresses);
    for (Throwable suppressed : error.getSuppressed()) {
      collectFailedHostsRecursive(suppressed, listenAddresses, collectedAddresses);
    }

  }

  private static boolean errorCorrespondsToAddress(String errorMessage, ListenAddressConfig address) {
    boolean portRangeErrorContainsPort = errorMessage.toLowerCase().contains("out of range")
        && errorMessage.contains("" + address.port);

    boolean failedToBindContainsIp = !StringUtil.isEmpty(address.host)
        && hostInString(errorMessage.toLowerCase(), address);

    boolean failedToBindContainsPort = errorMessage.toLowerCase().contains("failed to bind to")
        && errorMessage.contains(":" + address.port);

    return portRangeErrorContainsPort || failedToBindContainsIp || failedToBindContainsPort;
  }

  /**
   * The pattern is unanchored and each octet is limited to 0–255, so find() locates the first
   * dotted quad anywhere in the text.
   */
  private static final Pattern IPV4_MATCH = Pattern.compile(
      "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
  /**
   * Captures the first colon followed by digits, including the colon itself.
   */
  private static final Pattern PORT_MATCH = Pattern.compile("(:[0-9]+)");

  private static boolean hostInString(String message, ListenAddressConfig address) {
    Matcher ipv4InMessage = IPV4_MATCH.matcher(message);
    Matcher hostIsIpv4 = IPV4_MATCH.matcher(address.host);

    boolean hostFound = (ipv4InMessage.find() && hostIsIpv4.find()) ? // if both have an ipv4 and have it the same, then
        ipv4InMessage.group().equals(address.host) // looking for an ipv4 in msg.
        : message.contains(" " + address.host.toLowerCase());

    Matcher portFromMessage = PORT_MATCH.matcher(message);

    return hostFound
        && (portFromMessage.find() ? portFromMessage.group().equals(":" + address.port) : true);
  }
}
