/*
 * Reports a web server or connection failure under one warning code, carrying a failure type plus
 * a formatted title and description. The failure type picks the suggestion list. Equality, hash
 * and the semantic key use the type and the two message keys and leave argument values out.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.manager.Brand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class VdsFailWarning extends AbstractWarning implements SystemWarning {

    private static final long serialVersionUID = 1939626269727194589L;

    /**
     * Selects which set of suggestions getSuggestions returns.
     */
    public enum FailType {
        CLIENT_CONNECT,
        SERVER_LISTEN,
    }

    private final MessageFormatArgs failure;
    private final MessageFormatArgs failureDescription;
    private final FailType failType;

    public VdsFailWarning(FailType failType, MessageFormatArgs failure, MessageFormatArgs failureDescription) {
        super(WarningCode.WEBSERVER_FAIL);
        this.failure = failure;
        this.failureDescription = failureDescription;
        this.failType = failType;
    }

    @Override
    public MessageFormatArgs getTitle() {
        return failure;
    }

    @Override
    public MessageFormatArgs getDescription() {
        return failureDescription;
    }

    @SuppressWarnings("serial")
    @Override
    public List<String> getSuggestions() {
        List<String> suggestions = new ArrayList<>();

        // Arrow labels do not fall through, so CLIENT_CONNECT gives three suggestions and
        // SERVER_LISTEN gives four. A null failType makes the switch throw NullPointerException.
        switch (failType) {
        case CLIENT_CONNECT -> {
                suggestions.add("Check the address and port in the site manager settings.");
                suggestions.add("Check the site identifier and password in the site manager settings.");
                suggestions.add("Check that the connection to the central server is allowed by your firewall(s)."); 
            }
            
        case SERVER_LISTEN -> {
                suggestions.add("Check the address and port in the web server settings.");
                suggestions.add("Check to see if there is another service running on your machine on the same address and port.");
                suggestions.add("Wait a few moments and try again.");
                // The manager service name is read from Brand each time the suggestions are built.
                suggestions.add("Restart the " + Brand.getManagerName() + " service.");
            }

        // Leaves the list empty for any type without a branch above.
        default -> {}
        }

        return suggestions;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof VdsFailWarning other) {
            // Message keys are compared with ==, and argument values are not compared. Two
            // failures with the same type and keys but different arguments are therefore equal.
            return other.failType == this.failType && failure.getKey() == other.failure.getKey() && failureDescription.getKey() == other.failureDescription.getKey();
        }

        return false;
    }

    /**
     * The hash uses only the message keys, matching equals, so argument values are left out.
     */
    @Override
    public int hashCode() {
        // Example: a failure key hash of 5 and a description key hash of 2 give
        // failType.hashCode() + 5 * 37 + 2, which is failType.hashCode() + 187.
        return failType.hashCode() + Objects.hashCode(failure.getKey()) * 37 + Objects.hashCode(failureDescription.getKey());
    }
    
    @Override
    public WarningSemanticKey getSemanticKey() {
        // failType goes in as the enum value, not its name. Map.of throws NullPointerException if
        // any of the three values is null.
        return WarningSemanticKey.withClassAndArgsOnly(this,
                Map.of("failType", failType,
                        "failure", failure.getKey(),
                        "failureDescription", failureDescription.getKey()));
    }
    
    @Override
    public String toString() {
        
        // Arguments are joined with commas, or replaced by the text NONE when there are none. A
        // null argument would make Object::toString throw NullPointerException.
        String failureTitleArgs = failure.hasArgs() ? 
                Arrays.stream(failure.getArgs())
                        .map(Object::toString)
                        .collect(Collectors.joining(","))
                : "NONE";
        
        String failureDescriptionArgs = failureDescription.hasArgs() ? 
                Arrays.stream(failureDescription.getArgs())
                        .map(Object::toString)
                        .collect(Collectors.joining(","))
                : "NONE";
        
        // The output shows the type, then each message key with its arguments on tab-indented
        // lines.
        return String.format("VdsFailWarning: %s\n\nFailure:\n\tType: %s\n\tArgs: %s\nDescription:\n\tType: %s\n\tArgs: %s",
                failType,
                failure.getKey(),
                failureTitleArgs,
                failureDescription.getKey(),
                failureDescriptionArgs);
    }
}
