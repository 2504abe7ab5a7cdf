package com.albenex.pss.manager.logic.auror.validator;

import com.albenex.pss.manager.logic.validators.CustomFieldValueValidator;
import com.albenex.pss.manager.model.Logic;

/**
 * Accepts the name of a known Auror site (any non-empty name while the sites are not known yet).
 */
public class AurorSiteNameValidator implements CustomFieldValueValidator {

    public static final String NAME = "Auror Site Name";

    private final Logic logic;

    public AurorSiteNameValidator(Logic logic) {
        this.logic = logic;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "Please enter the name of an Auror site";
    }

    @Override
    public boolean isValid(String value) {
        return logic.aurorLogic().validateSiteName(value);
    }
}
