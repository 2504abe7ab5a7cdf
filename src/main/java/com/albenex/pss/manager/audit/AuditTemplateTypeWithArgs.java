/*
 * Holds one audit template type together with its argument list.
 */
package com.albenex.pss.manager.audit;

import java.util.List;

public record AuditTemplateTypeWithArgs(AuditTemplateType templateType, List<Object> args) {

}
