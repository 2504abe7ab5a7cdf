package com.albenex.pss.manager.model.users.passwords;

/** SKELETON */
public class PasswordValidationReport {
}
