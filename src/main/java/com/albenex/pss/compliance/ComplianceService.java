/*
 * Declares an interface with no methods, so implementations must provide nothing.
 */
package com.albenex.pss.compliance;

public interface ComplianceService {

}
