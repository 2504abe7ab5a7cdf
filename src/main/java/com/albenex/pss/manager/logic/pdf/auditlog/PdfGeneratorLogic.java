/*
 * Declares the single entry point that turns already chosen audit entries and report settings into
 * PDF bytes.
 */
package com.albenex.pss.manager.logic.pdf.auditlog;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.function.Supplier;

/** Makes the PDF document of a list of audit log entries. */
public interface PdfGeneratorLogic {

    /**
     * Returns the finished PDF in memory. The entries arrive already chosen, and filterDto
     * describes the filters that chose them. PdfGeneratorLogicImpl uses contextSupplier only once,
     * to read the logo.
     */
    ByteArrayOutputStream generatePdfForAuditLog(PssLoggedInUser loggedInUser,
                                                 Collection<AuditEntry> entries,
                                                 AuditLogPdfFilterDto filterDto,
                                                 UiBundle.Accessor uiBundle,
                                                 Supplier<PssHibernateThreadContext> contextSupplier,
                                                 AuditLogInputData inputData,
                                                 FileStorageLogic fileStorageLogic);
}
