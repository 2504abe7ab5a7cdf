package com.albenex.pss.manager.logic.tvm;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * How the TVM shows a device's GPIO inputs (and its recording state, under the name "recording")
 * and which events their changes log. The rules come from the "tvm.gpio." settings, one comma
 * separated line each:
 * name pattern, description, on state, on severity, off state, on message, event severity,
 * off message, disconnected message, priority. Trailing fields may be left out. The description
 * "$" stands for the input's own name; an empty description leaves the input off the GPIO list.
 * The first rule whose pattern matches the whole input name applies.
 */
public class DeviceGpioInterpretationRules {
    private static final Log LOG = Log.makeLog();

    /** One rule line. Empty fields are null. */
    public static class Rule {
        public final Pattern namePattern;
        public final String description;
        public final String onState;
        public final TvmEventSeverity onSeverity;
        public final String offState;
        public final String onMessage;
        public final TvmEventSeverity eventSeverity;
        public final String offMessage;
        public final String disconnectedMessage;
        public final String priority;

        Rule(Pattern namePattern, String[] fields) {
            this.namePattern = namePattern;
            this.description = field(fields, 1);
            this.onState = field(fields, 2);
            this.onSeverity = TvmEventSeverity.fromRuleName(field(fields, 3));
            this.offState = field(fields, 4);
            this.onMessage = field(fields, 5);
            this.eventSeverity = TvmEventSeverity.fromRuleName(field(fields, 6));
            this.offMessage = field(fields, 7);
            this.disconnectedMessage = field(fields, 8);
            this.priority = field(fields, 9);
        }

        public boolean matches(String name) {
            return name != null && namePattern.matcher(name).matches();
        }

        /** The description shown for the named input; null when the input is not shown. */
        public String getDescription(String name) {
            if (description == null) {
                return null;
            }
            return "$".equals(description) ? name : description;
        }

        private static String field(String[] fields, int index) {
            if (index >= fields.length) {
                return null;
            }
            String value = fields[index].trim();
            return value.isEmpty() ? null : value;
        }

        @Override
        public String toString() {
            return "Rule[" + namePattern + "]";
        }
    }

    private final List<Rule> rules = new ArrayList<>();

    public DeviceGpioInterpretationRules(InitSettings initSettings) {
        for (String line : initSettings.getTvmAlertConfig()) {
            if (StringUtil.isEmpty(line)) {
                continue;
            }
            String[] fields = line.split(",", -1);
            try {
                rules.add(new Rule(Pattern.compile(fields[0].trim()), fields));
            } catch (PatternSyntaxException e) {
                LOG.warn("Ignoring TVM GPIO rule with bad name pattern: %s", line);
            }
        }
    }

    public List<Rule> getRules() {
        return Collections.unmodifiableList(rules);
    }

    /** The first rule matching the input name, or null. */
    public Rule findRule(String name) {
        for (Rule rule : rules) {
            if (rule.matches(name)) {
                return rule;
            }
        }
        return null;
    }
}
