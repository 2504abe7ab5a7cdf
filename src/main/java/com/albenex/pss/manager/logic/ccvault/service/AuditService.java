package com.albenex.pss.manager.logic.ccvault.service;

/**
 * The vault's audit service of a connection mode. The service managers hold one (or none, as the
 * evidence manager does); no caller reads audit data through it, so it offers no operations of
 * its own.
 */
public interface AuditService {
}
