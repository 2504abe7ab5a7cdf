package com.albenex.pss.manager.logic.pdf.auditlog;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Page decoration of the audit log PDF: the page number centred in the bottom margin of every
 * page and, from the second page on, a header line naming the report (its signature and date
 * range) in the extra top margin the generator leaves for it.
 */
class PdfPageNumbersAndHeaderReportIdentifier extends PdfPageEventHelper {

    private final Font font;
    private final Font boldFont;
    private final PdfTranslator translator;
    private final String reportDateRange;
    private final String reportSignature;

    PdfPageNumbersAndHeaderReportIdentifier(Font font, Font boldFont, PdfTranslator translator, String reportDateRange,
                                            String reportSignature) {
        this.font = font;
        this.boldFont = boldFont;
        this.translator = translator;
        this.reportDateRange = reportDateRange;
        this.reportSignature = reportSignature;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        int page = writer.getPageNumber();
        float centre = (document.left() + document.right()) / 2;
        Phrase pageNumber = new Phrase(translator.translateAndAddParams(PdfTranslationField.AUDIT_LOG_PAGE_NUMBER,
                Integer.toString(page)), font);
        ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER, pageNumber, centre,
                document.bottom() - 20, 0);
        if (page > 1) {
            Phrase header = new Phrase();
            header.add(new Phrase(translator.translate(PdfTranslationField.AUDIT_LOG_TITLE) + "  ", boldFont));
            header.add(new Phrase(translator.translate(PdfTranslationField.AUDIT_LOG_FILTER_SIGNATURE) + ": "
                    + (reportSignature == null ? "-" : reportSignature) + "   "
                    + translator.translate(PdfTranslationField.AUDIT_LOG_REPORT_DATE_RANGE) + ": " + reportDateRange, font));
            ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT, header, document.left(),
                    document.top() + PdfGenerator.EXTRA_MARGIN_FOR_IDENTIFIER_IN_HEADER / 2, 0);
        }
    }
}
