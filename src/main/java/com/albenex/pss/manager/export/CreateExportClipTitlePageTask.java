package com.albenex.pss.manager.export;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.util.TemplateUtil;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The title page shown before a clip (or alone, for an export without footage): a header, who
 * made the export and when, the clip's start, end and source device, and the clip notes. With a
 * title page template (and the profile asking for it) the template's text is shown instead; the
 * template gets header, createdBy, created, notes, clipStart, clipEnd and device.
 */
public class CreateExportClipTitlePageTask extends CreateTitlePageTask {

    private final IncidentVideoClip clip;
    private final String createdBy;
    private final Date created;
    private final String header;
    private final String notes;
    private final boolean compact;
    private final Template template;

    /**
     * @param clip - the clip the page comes before, null for none
     * @param compact - true to leave out the clip fields
     * @param template - the profile's title page template, null for none
     */
    public CreateExportClipTitlePageTask(ExportTaskHelper helper, IncidentVideoClip clip, String createdBy, Date created,
            String header, String notes, TargetVideoFormat format, boolean compact, Template template) {
        super(helper, format);
        this.clip = clip;
        this.createdBy = createdBy;
        this.created = created;
        this.header = header;
        this.notes = notes;
        this.compact = compact;
        this.template = template;
    }

    private String deviceName() {
        return clip == null || clip.getDevice() == null ? null : clip.getDevice().getDisplayId();
    }

    @Override
    protected void renderText(Graphics2D g, Font titleFont, boolean useTemplate) throws IOException {
        if (useTemplate && template != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("header", header);
            data.put("createdBy", createdBy);
            data.put("created", formatTimestamp(uiBundle, created));
            data.put("notes", notes);
            if (clip != null) {
                data.put("clipStart", formatTimestamp(uiBundle, clip.getStartTimeStamp()));
                data.put("clipEnd", formatTimestamp(uiBundle, clip.getEndTimeStamp()));
                data.put("device", deviceName());
            }
            try {
                renderText(g, TemplateUtil.renderTemplate(data, template), titleFont);
            } catch (TemplateException e) {
                helper.logTemplateError(e.getMessage());
                throw new IOException("Title page template failed: " + e.getMessage(), e);
            }
            return;
        }
        FontRenderContext frc = g.getFontRenderContext();
        int y = TEXT_BORDER;
        Font headerFont = titleFont.deriveFont(Font.BOLD, titleFont.getSize2D() * 1.3f);
        if (header != null) {
            y = renderText(g, frc, y, 8, header, headerFont) + 16;
        }
        String[] labels = {uiBundle.getString(UiBundle.Key.ExportRecordingBy), uiBundle.getString(UiBundle.Key.ExportRecordingCreatedOn),
                uiBundle.getString(UiBundle.Key.ExportRecordingSource), uiBundle.getString(UiBundle.Key.ExportRecordingStart),
                uiBundle.getString(UiBundle.Key.ExportRecordingEnd)};
        String[] values = {createdBy == null ? uiBundle.getString(UiBundle.Key.ExportUnknown) : createdBy,
                formatTimestamp(uiBundle, created), null, null, null};
        int fields = 2;
        if (clip != null && !compact) {
            values[2] = deviceName() == null ? uiBundle.getString(UiBundle.Key.ExportUnknown) : deviceName();
            values[3] = formatTimestamp(uiBundle, clip.getStartTimeStamp());
            values[4] = formatTimestamp(uiBundle, clip.getEndTimeStamp());
            fields = 5;
        }
        TextLayout[] layouts = new TextLayout[fields];
        float maxAdvance = 0;
        for (int i = 0; i < fields; i++) {
            layouts[i] = new TextLayout(labels[i] + ": ", titleFont, frc);
            maxAdvance = Math.max(maxAdvance, layouts[i].getAdvance());
        }
        for (int i = 0; i < fields; i++) {
            y = renderField(g, layouts[i], maxAdvance, y, values[i]);
        }
        if (notes != null && !notes.isBlank()) {
            renderText(g, frc, y + 16, 8, notes, titleFont);
        }
    }
}
