/*
 * Rebuilds an ExportProfile from a multipart text document. importProfile splits the text into
 * lines, takes the boundary from the Content-Type line, and stores each part's body under the name
 * from its Content-Disposition line. createProfile then parses the "profile" part as JSON and lets
 * other named parts override its templates. The lines array, boundary and attachments map are
 * fields shared by these methods, so readUntilBoundary and skipBlank only work after importProfile
 * has set lines and boundary.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.webserver.api.ExportProfilesResource;
import com.albenex.pss.manager.webserver.api.dto.ExportProfileAdto;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cxf.attachment.ContentDisposition;

/**
 * Deserialises a multipart document produced by an export of an
 * export profile.
 *
 */
public class ExportProfileImport {

    private String boundary;
    /**
     * Part bodies keyed by the name parameter of their Content-Disposition line; every collected
     * line ends in a newline.
     */
    private Map<String, String> attachments = new HashMap<>();
    private String[] lines;

    /**
     * Captures the boundary value with or without an opening quote, stopping at a quote or
     * semicolon: boundary="abc"; x gives abc.
     */
    private static final Pattern BOUNDARY_PATTERN = Pattern.compile("boundary=\"?([^\";]*)");

    /**
     * Creates an export profile from the multipart document.
     */
    public ExportProfile importProfile(Logic logic, String document) throws Throwable {
        ExportProfile profile = null;

        if (document == null) throw new IOException("No data");

        // Accepts CRLF, CR or LF line endings, so the same document splits into the same lines
        // whichever ending it uses.
        lines = document.split("\r\n|\r|\n");
        StringBuilder sb = new StringBuilder();

        int i = 0;

        while (i < lines.length) {
            String line = lines[i++];

            // The text after the Content-Type line, up to the first boundary line, is read and
            // thrown away, since sb is cleared for the next part.
            if (line.startsWith("Content-Type")) {
                boundary = boundaryFromContentType(line);
                i = readUntilBoundary(i, sb);
            } else if (line.startsWith("Content-Disposition")) {
                // A part header seen before any Content-Type line has no boundary to end its body,
                // so parsing stops with an error.
                if (boundary == null) throw new IOException("Missing Content-Type");

                ContentDisposition cd = new ContentDisposition(line);
                String name = cd.getParameter("name");

                i = readUntilBoundary(i, sb);
                // putIfAbsent keeps the first body when a part name repeats; lines that are
                // neither header type are passed over by the loop.
                attachments.putIfAbsent(name, sb.toString());
            }
        }

        profile = createProfile();

        return profile;
    }


    private ExportProfile createProfile() throws Throwable {
        String s = attachments.get("profile");
        // The profile part is required; every template part is optional.
        if (s == null) throw new IOException("No profile data specified");

        Gson g = MetadataGsonBuilder.createWebApiGson(true);
        ExportProfileAdto p = g.fromJson(s, ExportProfileAdto.class);

        ExportProfile profile = new ExportProfile();
        // Fields are filled from the JSON first so that the template parts below can override
        // them.
        ExportProfilesResource.setExportProfileFromAdto(profile, p);

        // The export metadata template passes null for the filename id, so only its metadata
        // filename and content can be overridden.
        setTemplates(profile.getExportMetadataTemplate(), null, "exportMetadataFilenameTemplate", "exportMetadataContentTemplate");
        setTemplates(profile.getConvertedFootageTemplate(), "convertedFootageFilenameTemplate", "convertedFootageMetadataFilenameTemplate", "convertedFootageMetadataContentTemplate");
        setTemplates(profile.getOriginalFootageTemplate(), "originalFootageFilenameTemplate", "originalFootageMetadataFilenameTemplate", "originalFootageMetadataContentTemplate");

        // Multiclip-to-zip template is not part of profile templates so needs to be set separately.
        if (!StringUtil.isEmpty(profile.getOutputDirectory()) && profile.isMultiClipToZip()) {
            // Only read when the profile writes to a non-empty output directory with multi-clip
            // zipping on; otherwise any such part is ignored.
            s = StringUtil.trimToNull(attachments.get("multiClipToZipTemplate"));
            if (s != null) {
                profile.setMultiClipToZipTemplate(s);
            }
        }

        return profile;
    }


    /**
     * A template field is overwritten only when its id is non-null and trimToNull gives a non-null
     * value for that part; in every other case the value from the JSON stays.
     */
    void setTemplates(ExportProfileTemplate pt, String filenameId, String metadataFilenameId, String contentId) {
        String s;

        if (filenameId != null) {
            s = StringUtil.trimToNull(attachments.get(filenameId));
            if (s != null) {
                pt.filenameTemplate = s;
            }
        }

        if (metadataFilenameId != null) {
            s = StringUtil.trimToNull(attachments.get(metadataFilenameId));
            if (s != null) {
                pt.metadataFilenameTemplate = s;
            }
        }

        if (contentId != null) {
            s = StringUtil.trimToNull(attachments.get(contentId));
            if (s != null) {
                pt.metadataContentTemplate = s;
            }
        }
    }


    int readUntilBoundary(int index, StringBuilder sb) {
        // Clears the shared builder so it holds only this part's body.
        sb.setLength(0);
        // One blank line right after the header is skipped, which is the empty line separating
        // part headers from the body.
        index = skipBlank(index);

        while (index < lines.length) {
            String s = lines[index++];
            // The boundary line is consumed but not appended; the returned index points past it,
            // or equals lines.length when no boundary follows.
            if (s.startsWith(boundary)) break;
            sb.append(s).append('\n');
        }

        return index;
    }


    /**
     * Skips at most one line, and only when it is blank after trimming; an index at or past the
     * end comes back unchanged.
     */
    int skipBlank(int index) {
        if (index < lines.length) {
            String s = lines[index];
            if (StringUtil.isEmpty(s.trim())) {
                index++;
            }
        }

        return index;
    }


    String boundaryFromContentType(String s) {
        Matcher m = BOUNDARY_PATTERN.matcher(s);
        // Null when the line has no boundary parameter.
        return m.find() ? m.group(1) : null;
    }

}
