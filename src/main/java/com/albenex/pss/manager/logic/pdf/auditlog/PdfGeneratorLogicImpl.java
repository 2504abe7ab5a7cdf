/*
 * Builds a new PdfContext on each call from the caller's values and a logo looked up in a
 * short-lived database context, then renders it with a fresh PdfGenerator; nothing is kept between
 * calls.
 */
package com.albenex.pss.manager.logic.pdf.auditlog;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ThemeResource;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.function.Supplier;

/**
 * Looks up the configured PDF report logo (a theme resource with an image, if any) and hands
 * everything to a PdfGenerator.
 */
public class PdfGeneratorLogicImpl implements PdfGeneratorLogic {

    @Override
    public ByteArrayOutputStream generatePdfForAuditLog(PssLoggedInUser loggedInUser,
                                                        Collection<AuditEntry> entries,
                                                        AuditLogPdfFilterDto filterDto,
                                                        UiBundle.Accessor uiBundle,
                                                        Supplier<PssHibernateThreadContext> contextSupplier,
                                                        AuditLogInputData inputData,
                                                        FileStorageLogic fileStorageLogic) {
        ThemeResource logo;
        // The try-with-resources closes the context before rendering starts, so no database
        // context stays open while the PDF is built.
        try (PssHibernateThreadContext ctxt = contextSupplier.get()) {
            logo = ctxt.db.themeResources.getByResourceType(ThemeResource.ThemeResourceType.PDF_AUDIT_REPORT_LOGO);
        }
        // A logo record whose image file is missing counts as no logo, so PdfContext gets either
        // null or a logo that has an image.
        if (logo != null && logo.getImageFile() == null) {
            logo = null;
        }
        // Record components are positional. AuditLogInputData lists organizationName first, but
        // PdfContext expects signature, limit, locale and then organisation, so reordering these
        // String arguments would swap them without a compile error.
        PdfContext context = new PdfContext(entries, filterDto, loggedInUser, uiBundle, inputData.reportSignature(),
                inputData.limit(), inputData.localeCode(), inputData.organizationName(), logo, fileStorageLogic);
        return new PdfGenerator(context, new PdfTranslator(uiBundle)).generate();
    }
}
