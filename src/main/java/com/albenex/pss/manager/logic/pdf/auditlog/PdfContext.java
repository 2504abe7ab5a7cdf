package com.albenex.pss.manager.logic.pdf.auditlog;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.ThemeResource;

import java.util.Collection;

/**
 * Everything one audit log PDF is made from: the entries and the filters that chose them, who
 * asked for it, the report's signature, entry limit, locale and organisation name, and the logo
 * (null when none is configured) with the file storage to read it from.
 */
record PdfContext(Collection<AuditEntry> auditLogEntries,
                  AuditLogPdfFilterDto filterDto,
                  PssLoggedInUser loggedInUser,
                  UiBundle.Accessor uiBundle,
                  String reportSignature,
                  Integer limit,
                  String localeCode,
                  String organizationName,
                  ThemeResource logoImageResource,
                  FileStorageLogic fileStorageLogic) {
}
