package com.albenex.pss.manager.logic.auror.validator;

import com.albenex.pss.manager.logic.validators.CustomFieldValueValidator;
import com.albenex.pss.manager.model.Logic;

/**
 * Accepts the identifier of a known Auror site (any non-empty identifier while the sites are not
 * known yet).
 */
public class AurorSiteIdValidator implements CustomFieldValueValidator {

    public static final String NAME = "Auror Site ID";

    private final Logic logic;

    public AurorSiteIdValidator(Logic logic) {
        this.logic = logic;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "Please enter the identifier of an Auror site";
    }

    @Override
    public boolean isValid(String value) {
        return logic.aurorLogic().validateSiteId(value);
    }
}
