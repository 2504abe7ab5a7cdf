/*
 * Builds an audit-log report as an A4 PDF held in memory, using the com.lowagie PDF API. The
 * constructor works out the report's date range once, and generate then adds sections in a fixed
 * order: title and header, applied filters, an optional row-limit warning, then the audit entry
 * table. Every label comes from pdfTranslator, and every value comes from pdfContext. Fonts are
 * registered in a static block before any instance exists, so the font fields resolve against
 * them. After the top sections, the top margin is enlarged so that pages after the first leave
 * room for the header drawn by the page event.
 */
package com.albenex.pss.manager.logic.pdf.auditlog;

import com.albenex.pss.manager.fonts.FontManager;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.draw.LineSeparator;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import static com.albenex.pss.manager.logic.pdf.auditlog.PdfTranslationField.*;
import static com.lowagie.text.FontFactory.getFont;

class PdfGenerator {

    /**
     * Extra top space in points, added to the default margin for pages after the first so the
     * page-event header does not overlap table rows: 36 + 54 = 90 points.
     */
    protected static final Float EXTRA_MARGIN_FOR_IDENTIFIER_IN_HEADER = 54f;
    private static final Float DEFAULT_MARGIN = 36f;

    private static final String DEFAULT_FONT_NAME = "roboto";

    /**
     * Identity-H lets the embedded Roboto glyphs render any Unicode text, such as translated
     * labels and non-Latin user names, instead of a single-byte code page.
     */
    private static final String DEFAULT_FONT_ENCODING = BaseFont.IDENTITY_H;

    /**
     * The ZZZZ pattern prints the localized zone offset, such as GMT+01:00, so readers can tell
     * which zone the times are in.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss ZZZZ");

    private static final String DEFAULT_STRING_FORMAT = "%s=%s";

    /**
     * Instance fields are initialized after the static block has run, so these lookups happen once
     * the Roboto files are registered.
     */
    private final Font headlineFont = getFont(DEFAULT_FONT_NAME, DEFAULT_FONT_ENCODING, 14, Font.BOLD);
    private final Font headerFont = getFont(DEFAULT_FONT_NAME, DEFAULT_FONT_ENCODING, 11, Font.NORMAL);
    private final Font headerFontBold = getFont(DEFAULT_FONT_NAME, DEFAULT_FONT_ENCODING, 11, Font.BOLD);
    private final Font filterFont = getFont(DEFAULT_FONT_NAME, DEFAULT_FONT_ENCODING, 10, Font.NORMAL);
    private final Font filterFontBold = getFont(DEFAULT_FONT_NAME, DEFAULT_FONT_ENCODING, 10, Font.BOLD);
    private final Font dataTableHeaderFont = getFont(DEFAULT_FONT_NAME, DEFAULT_FONT_ENCODING, 8, Font.BOLD, Color.white);
    private final Font dataFont = getFont(DEFAULT_FONT_NAME, DEFAULT_FONT_ENCODING, 8, Font.NORMAL);
    private final Font dataFontBold = getFont(DEFAULT_FONT_NAME, DEFAULT_FONT_ENCODING, 8, Font.BOLD);

    private final PdfContext pdfContext;
    private final PdfTranslator pdfTranslator;
    /**
     * Computed once in the constructor and shared by the header section and the page event, so
     * both show the same range text.
     */
    private final String reportDateRange;

    /**
     * Turns the package name into a classpath directory by swapping dots for slashes, giving this
     * package's own icons/ folder.
     */
    private static final String ICON_DIRECTORY = PdfGenerator.class.getPackage().getName().replace('.', '/') + "/icons/";

    private final static Log LOG = Log.makeLog();

    static {
        // Runs once, at class initialization. A font file that is missing is only logged, so
        // generation still proceeds with whatever getFont returns for the name.
        Stream.of("Roboto-Regular.ttf", "Roboto-Bold.ttf", "Roboto-Italic.ttf")
                .forEach(PdfGenerator::registerFont);
        LOG.info("PDF Audit Log registered fonts: " + FontFactory.getRegisteredFonts());
    }

    /**
     * Looks the font up through the context class loader under FontManager's font directory and
     * registers it by URL string; a null URL means the resource is absent.
     */
    private static void registerFont(String fontName) {
        java.net.URL fontUrl = Thread.currentThread().getContextClassLoader()
                .getResource(FontManager.FONT_DIRECTORY + fontName);
        if (fontUrl != null) {
            FontFactory.register(fontUrl.toString());
        } else {
            LOG.warn("Unable to find url (for resource %s) and register font %s", FontManager.FONT_DIRECTORY + fontName, fontName);
        }
    }

    PdfGenerator(PdfContext pdfContext, PdfTranslator pdfTranslator) {
        this.pdfContext = pdfContext;
        this.pdfTranslator = pdfTranslator;
        // Computed eagerly, so an empty entry collection already yields "-" here before any page
        // is built.
        this.reportDateRange = createDateRangeValue(pdfContext.auditLogEntries());
    }

    public ByteArrayOutputStream generate() {
        // The try-with-resources closes the Document before the method returns, which finishes and
        // flushes the PDF into the byte stream, so the caller receives a complete file.
        try (Document document = new Document(PageSize.A4)) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            PdfWriter pdfWriter = PdfWriter.getInstance(document, byteArrayOutputStream);
            // The page event must be attached before open, otherwise the first page would not get
            // the page number and identifier header.
            pdfWriter.setPageEvent(new PdfPageNumbersAndHeaderReportIdentifier(dataFont, dataFontBold, pdfTranslator,
                    reportDateRange, pdfContext.reportSignature()));
            document.open();
            createHeaderSection(document);
            createFilterSection(document);
            createWarningMessage(document);
            // Margin changes apply from the next page on, so this must come after the top
            // sections: the first page keeps the default 36-point top margin and later pages get
            // 90 points.
            addExtraMarginAtTheTopOfThePageForReportIdentifierHeader(document);
            createDataSection(document);
            return byteArrayOutputStream;
        }
    }

    /**
     * Creates a section for a warning message, warning about limitation regarding
     * a number of audit logs included in the document. The warning will be
     * displayed only if the number of audit logs to be processed is higher or
     * equal to the limit of record allowed in the generated report.
     *
     * @param document a PDF document
     */
    private void createWarningMessage(Document document) {
        // Reaching the limit is treated as possibly truncated: with a limit of 1000, exactly 1000
        // entries shows the warning, while 999 entries does not.
        if (pdfContext.auditLogEntries().size() < pdfContext.limit()) {
            return;
        }
        PdfPTable pdfPTable = new PdfPTable(2);
        pdfPTable.setSpacingBefore(20);
        pdfPTable.setWidthPercentage(100);
        int[] columnsWidth = {5, 95};
        pdfPTable.setWidths(columnsWidth);
        // If the warning icon is not on the classpath, the whole table, text included, is skipped
        // rather than added without an icon.
        try {
            java.net.URL warningIconUrl = Thread.currentThread().getContextClassLoader()
                    .getResource(ICON_DIRECTORY + "warning.jpg");
            if (warningIconUrl != null) {
                Image warningIconImage = Image.getInstance(warningIconUrl);
                warningIconImage.scaleToFit(13, 13);
                PdfPCell iconCell = new PdfPCell(warningIconImage);
                iconCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                // The icon cell drops its right border and the message cell drops its left one, so
                // the two cells form a single boxed banner with no line between them.
                iconCell.disableBorderSide(8); //right = 8; left = 4; top = 2; bottom = 1;  
                Chunk warningTitle = new Chunk(pdfTranslator.translate(AUDIT_LOG_WARNING_TITLE) + "! ",
                        filterFontBold);
                Chunk warningDetail = new Chunk(pdfTranslator.translateAndAddParams(AUDIT_LOG_WARNING_MESSAGE,
                        pdfContext.limit().toString()), filterFont);
                Phrase warningMessage = new Phrase();
                warningMessage.add(warningTitle);
                warningMessage.add(warningDetail);

                PdfPCell messageCell = new PdfPCell(warningMessage);
                messageCell.disableBorderSide(4);  //right = 8; left = 4; top = 2; bottom = 1;

                Stream.of(iconCell, messageCell)
                        .forEach(pdfPCell -> {
                            pdfPCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                            pdfPCell.setPadding(6);
                        });
                pdfPTable.addCell(iconCell);
                pdfPTable.addCell(messageCell);

                document.add(pdfPTable);
            }
        } catch (IOException e) {
            throw new PdfGenerationException("problem with loading warning icon", e);
        }
    }

    /**
     * Creates the first header section with the title, the logo (if any), the
     * report date range, generation date and user, report signature and the
     * organization name in a text view format (key-values)
     *
     * @param document a PDF document
     */
    private void createHeaderSection(Document document) {
        Paragraph headerHeadline = new Paragraph(pdfTranslator.translate(AUDIT_LOG_TITLE), headlineFont);
        headerHeadline.setSpacingAfter(15);
        headerHeadline.setAlignment(Element.ALIGN_CENTER);
        document.add(headerHeadline);
        PdfPCell headerImageSection = getHeaderImageSection();
        PdfPTable headerDescriptionSection = getHeaderDescriptionSection();

        PdfPTable headerTable;

        // With a logo, the description sits in the wider 80 percent column next to the logo's 20
        // percent column; without one, it fills a single-column table.
        if (headerImageSection != null) {
            headerTable = new PdfPTable(2);
            int[] columnsWidth = {20, 80};
            headerTable.setWidths(columnsWidth);
            headerTable.addCell(headerImageSection);
        } else {
            headerTable = new PdfPTable(1);
        }

        headerTable.getDefaultCell().setBorderWidth(0);
        headerTable.addCell(headerDescriptionSection);
        headerTable.setWidthPercentage(100);
        headerTable.setSpacingAfter(10);
        document.add(headerTable);

        // A one-point gray rule at full width, separating the header from the filter section
        // below.
        LineSeparator lineSeparator = new LineSeparator(1, 100, Color.decode("#BFBFBF"), Element.ALIGN_CENTER, 0);
        document.add(lineSeparator);
    }

    private PdfPTable getHeaderDescriptionSection() {
        PdfPTable headerDescriptionTable = new PdfPTable(2);
        headerDescriptionTable.setWidthPercentage(100);
        headerDescriptionTable.getDefaultCell().setBorderWidth(0);
        int[] columnsWidths = {45, 55};
        headerDescriptionTable.setWidths(columnsWidths);

        // The generation time uses the current time in the server's default zone and the UI bundle
        // locale, followed by the translated "by" word and the logged-in user's name.
        String generationDateAndUser = String.format("%s %s %s",
                ZonedDateTime.now().format(DATE_TIME_FORMATTER.withLocale(pdfContext.uiBundle().getLocale())),
                pdfTranslator.translate(AUDIT_LOG_BY),
                pdfContext.loggedInUser().getUsername());

        PdfPCell dateRangeLabel = new PdfPCell(new Phrase(pdfTranslator.translate(AUDIT_LOG_REPORT_DATE_RANGE) + ":",
                headerFontBold));
        PdfPCell dateRangeValue = new PdfPCell(new Phrase(reportDateRange, headerFont));

        PdfPCell generationDateLabel = new PdfPCell(new Phrase(pdfTranslator.translate(AUDIT_LOG_DOCUMENT_GENERATED) + ":",
                headerFontBold));
        PdfPCell generationDateValue = new PdfPCell(new Phrase(generationDateAndUser, headerFont));

        PdfPCell signatureLabel = new PdfPCell(new Phrase(pdfTranslator.translate(AUDIT_LOG_FILTER_SIGNATURE) + ":",
                headerFontBold));
        PdfPCell signatureValue = new PdfPCell(new Phrase(pdfContext.reportSignature(), headerFont));

        // Borders are removed from each label and value cell so the key-value pairs read as plain
        // text; the leading of 5 plus 1 times the font size sets line spacing.
        Stream.of(generationDateLabel, generationDateValue, dateRangeLabel, dateRangeValue, signatureLabel, signatureValue)
                .forEach(pdfPCell -> {
                    pdfPCell.setBorder(Rectangle.NO_BORDER);
                    pdfPCell.setLeading(5, 1);

                });

        headerDescriptionTable.addCell(dateRangeLabel);
        headerDescriptionTable.addCell(dateRangeValue);
        headerDescriptionTable.addCell(generationDateLabel);
        headerDescriptionTable.addCell(generationDateValue);
        headerDescriptionTable.addCell(signatureLabel);
        headerDescriptionTable.addCell(signatureValue);
        // Appended last and spanning both columns, so the organization name takes its own
        // full-width row below the three key-value rows.
        getOrganizationName().ifPresent(headerDescriptionTable::addCell);
        return headerDescriptionTable;
    }

    /**
     * An empty or missing organization name yields no cell, and no row is added.
     */
    private Optional<PdfPCell> getOrganizationName() {
        if (StringUtil.isNotEmpty(pdfContext.organizationName())) {
            PdfPCell customerNameValue = new PdfPCell(
                    new Phrase(pdfContext.organizationName(), headerFontBold));
            customerNameValue.setColspan(2);
            customerNameValue.setPaddingTop(11);
            customerNameValue.setBorder(Rectangle.NO_BORDER);
            return Optional.of(customerNameValue);
        } else {
            return Optional.empty();
        }
    }

    /**
     * The two streams pick the earliest and latest entries by timestamp and convert them to the
     * server's default zone. Null results only occur for an empty collection, which returns "-"
     * before they are formatted. Entries at 10:00 and 12:00 on one day give "dd/MM/yyyy 10:00:00
     * <offset> - dd/MM/yyyy 12:00:00 <offset>".
     */
    private String createDateRangeValue(Collection<AuditEntry> auditLogEntries) {
        ZonedDateTime minDate
                = auditLogEntries.stream()
                        .min(Comparator.comparing(AuditEntry::getTimestamp))
                        .map(auditEntry -> ZonedDateTime.ofInstant(
                        auditEntry.getTimestamp().toInstant(), ZoneId.systemDefault()))
                        .orElse(null);
        ZonedDateTime maxDate
                = auditLogEntries.stream()
                        .max(Comparator.comparing(AuditEntry::getTimestamp))
                        .map(auditEntry -> ZonedDateTime.ofInstant(
                        auditEntry.getTimestamp().toInstant(), ZoneId.systemDefault()))
                        .orElse(null);
        return auditLogEntries.isEmpty() ? "-"
                : String.format("%s - %s", formatDateTime(minDate), formatDateTime(maxDate));
    }

    /**
     * Returns null when no logo resource is configured, which the caller uses to choose a
     * one-column header layout.
     */
    private PdfPCell getHeaderImageSection() {
        if (pdfContext.logoImageResource() != null) {
            AttachedFile imageFile = pdfContext.logoImageResource().getImageFile();
            // The store file is held locked only while its bytes are read and is released when the
            // try block ends; a lock failure aborts generation as a PdfGenerationException.
            try (LockedFileStoreFile file = pdfContext.fileStorageLogic().getLockedStoreFile(imageFile, false)) {
                return readImageFromFile(file);
            } catch (FileStoreLockException ex) {
                throw new PdfGenerationException(ex);
            }
        }
        return null;
    }

    /**
     * Reads the whole file into memory and lets Image detect the format from the bytes; any read
     * or decode IOException aborts generation.
     */
    private PdfPCell readImageFromFile(LockedFileStoreFile file) {
        try (InputStream resourceAsStream = file.read()) {
            Image image = Image.getInstance(resourceAsStream.readAllBytes());
            // Scales proportionally to fit within an 87 by 87 point box, so wide and tall logos
            // both keep their aspect ratio.
            image.scaleToFit(87, 87);
            PdfPCell imageCell = new PdfPCell(image);
            imageCell.setBorder(Rectangle.NO_BORDER);
            imageCell.setPaddingRight(20);
            return imageCell;
        } catch (IOException e) {
            throw new PdfGenerationException(e);
        }
    }

    /**
     * Creates the filter header and a section about applied filters for the PDF
     * document
     *
     * @param document a PDF document
     */
    private void createFilterSection(Document document) {
        // The map's insertion order decides the order in which the filters are shown, and the
        // heading and table are added only when the map has entries.
        Map<String, String> auditLogFilterMap = createMapBasedOnFilters(pdfContext.filterDto());
        if (!auditLogFilterMap.isEmpty()) {
            createFiltersHeader(document);
            PdfPTable filtersTable = new PdfPTable(2);
            filtersTable.getDefaultCell().setBorderWidth(0);
            filtersTable.setWidthPercentage(100);
            int[] headerWidths = {50, 50};
            filtersTable.setWidths(headerWidths);
            createFilterBlocks(filtersTable, auditLogFilterMap);
            document.add(filtersTable);
        }
    }

    private void createFiltersHeader(Document document) {
        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100);
        table.setSpacingBefore(5);
        table.setSpacingAfter(5);

        PdfPCell cell = new PdfPCell(new Phrase(pdfTranslator.translate(AUDIT_LOG_FILTERS_HEADER) + ":",
                this.headerFontBold));
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingLeft(4);
        table.addCell(cell);
        document.add(table);
    }

    /**
     * Creates blocks with information about each filter applied in the document
     * in text (key-value) format, placing the filters alternately in a left and
     * a right column.
     *
     * @param filtersTable the table the filter blocks are added to
     * @param appliedFilters filters applied for generating a document
     */
    private void createFilterBlocks(PdfPTable filtersTable, Map<String, String> appliedFilters) {
        // Two nested two-column tables, one for each half of the outer table, so labels line up
        // within each half independently.
        PdfPTable pdfTableLeftView = createFilterBlockTable();
        PdfPTable pdfTableRightView = createFilterBlockTable();
        int counter = 0;
        for (Map.Entry<String, String> entry : appliedFilters.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Even positions go left and odd ones go right. With five filters, entries 0, 2 and 4
            // fill the left table and entries 1 and 3 fill the right one, so the left column may
            // be one row longer.
            if (counter % 2 == 0) {
                pdfTableLeftView.addCell(new Phrase(key, filterFontBold));
                pdfTableLeftView.addCell(new Phrase(value, filterFont));
            } else {
                pdfTableRightView.addCell(new Phrase(key, filterFontBold));
                pdfTableRightView.addCell(new Phrase(value, filterFont));
            }
            counter++;
        }
        filtersTable.addCell(pdfTableLeftView);
        filtersTable.addCell(pdfTableRightView);
    }

    /**
     * Each block splits 30 percent for the bold label and 70 percent for the value.
     */
    private static PdfPTable createFilterBlockTable() {
        PdfPTable pdfPTable = new PdfPTable(2);
        pdfPTable.getDefaultCell().setBorderWidth(0);
        int[] columnsWidths = {30, 70};
        pdfPTable.setWidths(columnsWidths);
        return pdfPTable;
    }

    /**
     * Keeps the default left, right and bottom margins and only enlarges the top one.
     */
    private void addExtraMarginAtTheTopOfThePageForReportIdentifierHeader(Document document) {
        document.setMargins(DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN + EXTRA_MARGIN_FOR_IDENTIFIER_IN_HEADER, DEFAULT_MARGIN);
    }

    /**
     * Six columns, with relative widths that add up to 100. The header cells and every row must be
     * added in the same column order: timestamp, type, text, details, user, server/client.
     */
    private void createDataSection(Document document) {
        PdfPTable dataTable = new PdfPTable(6);
        dataTable.setWidths(new int[]{15, 23, 19, 13, 15, 15});
        dataTable.getDefaultCell().setBorderWidth(0);
        dataTable.getDefaultCell().setPadding(2);
        dataTable.setWidthPercentage(100);
        // The first row is marked as the header, so it repeats at the top of every page the table
        // spans.
        dataTable.setHeaderRows(1);
        dataTable.setSpacingBefore(20);
        dataTable.getDefaultCell().setBorderWidthBottom(0);
        dataTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_MIDDLE);
        createHeaderForAuditLogDataTable(dataTable);
        // Rows follow the iteration order of the entry collection; no sorting is done here.
        pdfContext.auditLogEntries().forEach(auditLogEntry -> addEntryToAuditLogDataTable(dataTable, auditLogEntry));
        document.add(dataTable);
    }

    private void createHeaderForAuditLogDataTable(PdfPTable dataTable) {
        String serverClientHeader = String.format("%s/%s", pdfTranslator.translate(AUDIT_LOG_HEADER_SERVER),
                pdfTranslator.translate(AUDIT_LOG_HEADER_CLIENT));
        PdfPCell timestamp = new PdfPCell(new Phrase(pdfTranslator.translate(AUDIT_LOG_HEADER_TIMESTAMP),
                dataTableHeaderFont));
        PdfPCell eventType = new PdfPCell(new Phrase(pdfTranslator.translate(AUDIT_LOG_HEADER_TYPE),
                dataTableHeaderFont));
        PdfPCell text = new PdfPCell(new Phrase(pdfTranslator.translate(AUDIT_LOG_HEADER_TEXT),
                dataTableHeaderFont));
        PdfPCell details = new PdfPCell(new Phrase(pdfTranslator.translate(AUDIT_LOG_HEADER_DETAILS),
                dataTableHeaderFont));
        PdfPCell user = new PdfPCell(new Phrase(pdfTranslator.translate(AUDIT_LOG_HEADER_USER),
                dataTableHeaderFont));
        PdfPCell serverClient = new PdfPCell(new Phrase(serverClientHeader, dataTableHeaderFont));
        // Argument order does not matter here because every cell gets the same background and
        // padding.
        addPaddingAndColorForHeaders(timestamp, eventType, user, text, details, serverClient);
        dataTable.addCell(timestamp);
        dataTable.addCell(eventType);
        dataTable.addCell(text);
        dataTable.addCell(details);
        dataTable.addCell(user);
        dataTable.addCell(serverClient);

    }

    /**
     * Gives each header cell a dark gray fill behind the white header font, with 5 points of
     * padding above and below and 4 on the left.
     */
    private void addPaddingAndColorForHeaders(PdfPCell timestamp, PdfPCell eventType, PdfPCell user, PdfPCell text, PdfPCell details, PdfPCell serverClient) {
        Stream.of(timestamp, eventType, user, text, details, serverClient)
                .forEach(pdfPCell -> {
                    pdfPCell.setBackgroundColor(Color.decode("#656565"));
                    pdfPCell.setPaddingBottom(5);
                    pdfPCell.setPaddingTop(5);
                    pdfPCell.setPaddingLeft(4);
                });
    }

    /**
     * Builds one six-cell row in the header's column order; type and text use the context's locale
     * code, and the remaining values are built by the helper methods.
     */
    private void addEntryToAuditLogDataTable(PdfPTable datatable, AuditEntry auditLogEntry) {
        // A missing user shows as an empty cell.
        String userName = auditLogEntry.getUser() != null ? auditLogEntry.getUser().getUserName() : "";

        // The timestamp is converted to the server's default zone before it is formatted.
        PdfPCell timestamp = new PdfPCell(new Phrase(ZonedDateTime.ofInstant(
                auditLogEntry.getTimestamp().toInstant(), ZoneId.systemDefault()).format(DATE_TIME_FORMATTER),
                this.dataFont));
        PdfPCell type = new PdfPCell(new Phrase(auditLogEntry.getEventTypeNameForLocale(pdfContext.localeCode()),
                this.dataFont));
        PdfPCell text = new PdfPCell(new Phrase(auditLogEntry.getTextForLocale(pdfContext.localeCode()), dataFont));
        PdfPCell details = new PdfPCell(new Phrase(createDetailsCellValue(auditLogEntry), dataFont));
        PdfPCell user = new PdfPCell(new Phrase(userName, dataFont));
        PdfPCell serverClient = new PdfPCell(new Phrase(createServerClientCellValue(auditLogEntry), dataFont));

        // Clearing all borders and then giving the bottom side a width of 0.5 leaves only a thin
        // light-gray line under each row.
        Stream.of(timestamp, type, text, details, user, serverClient)
                .forEach(pdfPCell -> {
                    pdfPCell.setPaddingBottom(5);
                    pdfPCell.setBorder(Rectangle.NO_BORDER);
                    pdfPCell.setBorderColorBottom(Color.decode("#E7E7E7"));
                    pdfPCell.setBorderWidthBottom(0.5f);
                });

        datatable.addCell(timestamp);
        datatable.addCell(type);
        datatable.addCell(text);
        datatable.addCell(details);
        datatable.addCell(user);
        datatable.addCell(serverClient);
    }

    /**
     * Joins the non-empty server and client values with "/": server "s1" and client "c1" give
     * "s1/c1", server "s1" with an empty client gives "s1", and two empty values give "".
     */
    private String createServerClientCellValue(AuditEntry auditLogEntry) {
        List<String> serverClientList = new LinkedList<>();
        if (auditLogEntry.getServer() != null && !auditLogEntry.getServer().isEmpty()) {
            serverClientList.add(auditLogEntry.getServer());
        }
        if (!auditLogEntry.getClient().isEmpty()) {
            serverClientList.add(auditLogEntry.getClient());
        }
        return String.join("/", serverClientList);
    }

    /**
     * Collects translated label=value pairs in a fixed order: device or source, import/export job,
     * media file, incident, report job, affected user, previous affected user, then location. A
     * device shown with id D and a user bob gives "<device label>=D, <user label>=bob". With
     * nothing set, the cell is empty.
     */
    private String createDetailsCellValue(AuditEntry auditLogEntry) {
        List<String> details = new LinkedList<>();
        if (auditLogEntry.getAffectedDevice() != null) {
            // An affected device flagged as a source is labeled with the source filter label
            // instead of the device label.
            if (auditLogEntry.getAffectedDevice().isSource()) {
                details.add(String.format("%s=%s", pdfTranslator.translate(AUDIT_LOG_FILTER_SOURCE),
                        auditLogEntry.getAffectedDevice().getDisplayId()));
            } else {
                details.add(String.format("%s=%s", pdfTranslator.translate(AUDIT_LOG_DEVICE),
                        auditLogEntry.getAffectedDevice().getDisplayId()));
            }
        }
        if (auditLogEntry.getAffectedImportExportJobSignature() != null) {
            details.add(String.format("%s=%s", pdfTranslator.translate(AUDIT_LOG_IMPORT_EXPORT),
                    auditLogEntry.getAffectedImportExportJobSignature()));
        }
        if (auditLogEntry.getAffectedVideoFileUrn() != null) {
            details.add(String.format("%s=%s", pdfTranslator.translate(AUDIT_LOG_MEDIA_FILE),
                    auditLogEntry.getAffectedVideoFileUrn()));
        }
        if (auditLogEntry.getAffectedIncidentSignature() != null) {
            details.add(String.format("%s=%s", pdfTranslator.translate(AUDIT_LOG_INCIDENT),
                    auditLogEntry.getAffectedIncidentSignature()));
        }
        if (auditLogEntry.getAffectedReportJobSignature() != null) {
            details.add(String.format("%s=%s", pdfTranslator.translate(AUDIT_LOG_FILTER_SIGNATURE),
                    auditLogEntry.getAffectedReportJobSignature()));
        }
        // User pairs are added before the location pair so that the current and previous affected
        // users stay next to each other in the cell.
        processUserProperties(auditLogEntry, details);
        processOldUserProperties(auditLogEntry, details);
        if (auditLogEntry.getLocation() != null) {
            details.add(String.format("%s=%s", pdfTranslator.translate(AUDIT_LOG_LOCATION_FILE), auditLogEntry.getLocation()));
        }
        return String.join(", ", details);
    }

    private void processUserProperties(AuditEntry auditLogEntry, List<String> details) {
        if (auditLogEntry.getAffectedUser() != null) {
            // A group is checked first, so a group is always labeled as a group even when the
            // event type treats the affected user as an operator.
            if (auditLogEntry.getAffectedUser().isGroup()) {
                details.add(String.format("%s=%s", pdfTranslator.translate(AUDIT_LOG_GROUP),
                        auditLogEntry.getAffectedUser().getUserName()));

            } else if (auditLogEntry.getEventType().isAffectedUserActingAsOperator()) {
                details.add(String.format("%s=%s", pdfTranslator.translate(AUDIT_LOG_OPERATOR),
                        auditLogEntry.getAffectedUser().getUserName()));
            } else {
                details.add(String.format("%s=%s", pdfTranslator.translate(AUDIT_LOG_USER),
                        auditLogEntry.getAffectedUser().getUserName()));
            }
        }
    }

    /**
     * Same pattern for the previous affected user, but it has only a group label and a user label,
     * with no operator case.
     */
    private void processOldUserProperties(AuditEntry auditLogEntry, List<String> details) {
        if (auditLogEntry.getOldAffectedUser() != null) {
            if (auditLogEntry.getOldAffectedUser().isGroup()) {
                details.add(String.format("%s=%s", pdfTranslator.translate(AUDIT_LOG_OLD_GROUP),
                        auditLogEntry.getOldAffectedUser().getUserName()));

            } else {
                details.add(String.format("%s=%s", pdfTranslator.translate(AUDIT_LOG_OLD_USER),
                        auditLogEntry.getOldAffectedUser().getUserName()));
            }
        }
    }

    /**
     * Each filter that is set becomes a translated label mapped to its display text. LinkedHashMap
     * keeps this insertion order for the filter blocks. If two labels translate to the same text,
     * the later value replaces the earlier one but keeps the earlier position.
     */
    private Map<String, String> createMapBasedOnFilters(AuditLogPdfFilterDto auditLogsPdfFilter) {
        Map<String, String> auditLogFilters = new LinkedHashMap<>();
        // List filters are skipped when they are null or empty; lists with items are joined with
        // ", ".
        if (auditLogsPdfFilter.deviceNames() != null && !CollectionUtil.isEmpty(auditLogsPdfFilter.deviceNames())) {
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_SOURCE),
                    StringUtil.join(auditLogsPdfFilter.deviceNames(), ", "));
        }
        if (auditLogsPdfFilter.eventTypeStr() != null) {
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_EVENT_TYPE),
                    auditLogsPdfFilter.eventTypeStr());
        }
        if (auditLogsPdfFilter.usernames() != null && !CollectionUtil.isEmpty(auditLogsPdfFilter.usernames())) {
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_USER),
                    StringUtil.join(auditLogsPdfFilter.usernames(), ", "));
        }
        // Only the message filter has its leading and trailing % wildcards stripped before
        // display.
        if (auditLogsPdfFilter.messageLikeText() != null) {
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_MESSAGE),
                    removeLikeCharacter(auditLogsPdfFilter.messageLikeText()));
        }
        if (auditLogsPdfFilter.signatureOrUserText() != null) {
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_SIGNATURE),
                    auditLogsPdfFilter.signatureOrUserText());
        }
        if (auditLogsPdfFilter.videoFileUrn() != null) {
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_MEDIA_ID),
                    auditLogsPdfFilter.videoFileUrn());
        }
        if (auditLogsPdfFilter.location() != null) {
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_LOCATION),
                    auditLogsPdfFilter.location());
        }
        if (auditLogsPdfFilter.videoDigest() != null) {
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILE_HASH),
                    auditLogsPdfFilter.videoDigest());
        }
        if (auditLogsPdfFilter.clientLikeText() != null) {
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_CLIENT),
                    auditLogsPdfFilter.clientLikeText());
        }
        if (auditLogsPdfFilter.serverLikeText() != null) {
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_SERVER),
                    auditLogsPdfFilter.serverLikeText());
        }
        // Runs for every filter and puts the date-range entry last, so the date row always comes
        // after the other filters.
        addDateFilter(auditLogsPdfFilter, auditLogFilters);
        return auditLogFilters;
    }

    /**
     * A relative day count, when present, takes precedence over any absolute start and end dates.
     */
    private void addDateFilter(AuditLogPdfFilterDto auditLogsPdfFilter, Map<String, String> auditLogFilters) {
        String dateValue;
        if (auditLogsPdfFilter.historyDays() != null) {
            dateValue = getDateFilterValueBasedOnNumberOfDays(auditLogsPdfFilter.historyDays());
        } else {
            dateValue = getDateFilterValueBasedOnDateRange(auditLogsPdfFilter);
        }
        auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_DATE_RANGE), dateValue);
    }

    /**
     * Maps the supported preset day counts to translated phrases; the Integer from the filter is
     * unboxed on the call.
     */
    private String getDateFilterValueBasedOnNumberOfDays(int numberOfDays) {
        String dateFilterValue;
        switch (numberOfDays) {
            case 1:
                dateFilterValue = pdfTranslator.translate(AUDIT_LOG_FILTER_DATE_LAST_DAY);
                break;
            case 7:
                dateFilterValue = pdfTranslator.translate(AUDIT_LOG_FILTER_DATE_LAST_7DAYS);
                break;
            case 30:
                dateFilterValue = pdfTranslator.translate(AUDIT_LOG_FILTER_DATE_LAST_30DAYS);
                break;
            // Any count other than 1, 7 or 30 aborts the whole report instead of falling back to a
            // generic text.
            default:
                throw new PdfGenerationException("Incorrect number of days provided");
        }
        return dateFilterValue;
    }

    /**
     * With neither bound set, this shows the translated "none" text; otherwise each bound is shown
     * in the server's default zone.
     */
    private String getDateFilterValueBasedOnDateRange(AuditLogPdfFilterDto auditLogsPdfFilter) {
        if (auditLogsPdfFilter.startDateTime() == null && auditLogsPdfFilter.endDateTime() == null) {
            return pdfTranslator.translate(AUDIT_LOG_FILTER_DATE_NONE);
        } else {
            // A missing bound shows as "*", so a filter with only a start date reads "<start> -
            // *".
            return String.format("%s - %s",
                    auditLogsPdfFilter.startDateTime() != null ? formatDateTime(
                            ZonedDateTime.ofInstant(auditLogsPdfFilter.startDateTime(), ZoneId.systemDefault()))
                    : "*",
                    auditLogsPdfFilter.endDateTime() != null ? formatDateTime(
                            ZonedDateTime.ofInstant(auditLogsPdfFilter.endDateTime(), ZoneId.systemDefault()))
                    : "*");
        }
    }

    /**
     * Removes only the leading and trailing runs of %: "%%abc%" becomes "abc", "%a%b%" keeps its
     * inner sign as "a%b", and "%%%" becomes an empty string.
     */
    private String removeLikeCharacter(String text) {
        return text.replaceFirst("^%+", "").replaceFirst("%+$", "");
    }

    /**
     * Formats with the UI bundle locale, which sets the language of the localized offset; a null
     * date gives an empty string.
     */
    private String formatDateTime(ZonedDateTime date) {
        return date != null ?
                date.format(DATE_TIME_FORMATTER.withLocale(pdfContext.uiBundle().getLocale())) : "";
    }
}
