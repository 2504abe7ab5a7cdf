package com.albenex.pss.manager.db.dao;

import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * @param isFalse          - Functional parameter provided by the DaoUtil static code.
 * @param iLike            - Functional parameter provided by the DaoUtil static code.
 * @param limitWithOffset - Functional parameter provided by the DaoUtil static code.
 */
public record IncidentDaoFilterDependencies(
        Supplier<String> isFalse,
        BiFunction<String,String,String> iLike,
        BiFunction<String,String,String> limitWithOffset) {}
