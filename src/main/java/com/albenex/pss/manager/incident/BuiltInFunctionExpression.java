package com.albenex.pss.manager.incident;

/** SKELETON */
public class BuiltInFunctionExpression {
}
