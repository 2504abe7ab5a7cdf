package com.albenex.pss.manager.logic.validators;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The validators of custom field values that integrations register in code (for example the
 * Auror site checks), found by name. A later registration under the same name replaces the
 * earlier one.
 */
public class CustomFieldValidationLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    private final Map<String, CustomFieldValueValidator> validators = new ConcurrentHashMap<>();

    public CustomFieldValidationLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public void initialise() {
        LOG.info("Custom field validation ready");
    }

    public void registerValidator(CustomFieldValueValidator validator) {
        CustomFieldValueValidator previous = validators.put(validator.getName(), validator);
        LOG.info("%s custom field validator %s", previous == null ? "Registered" : "Replaced", validator.getName());
    }

    /** The validator registered under the name, or null. */
    public CustomFieldValueValidator getValidator(String name) {
        return name == null ? null : validators.get(name);
    }

    public List<CustomFieldValueValidator> getValidators() {
        return new ArrayList<>(validators.values());
    }

    /**
     * Whether the value passes the named validator; a value passes when no validator has the
     * name.
     */
    public boolean isValid(String validatorName, String value) {
        CustomFieldValueValidator validator = getValidator(validatorName);
        return validator == null || validator.isValid(value);
    }

    public void shutdown() {
        validators.clear();
    }
}
