package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileContainer.FileContainerType;
import com.albenex.pss.manager.model.filesystem.FileContainer.ObjectStorageChecksumType;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Web API JSON for a file container: a place file spaces keep their files, such as an object
 * store bucket. The stored secret is never sent; a container that has one shows the "no change"
 * marker, and sending the marker (or nothing) back keeps the stored secret.
 *
 * <p>The GCP project and location have no columns of their own. They are kept in the container's
 * free-text properties, written in {@link Properties} form under the keys {@value #PROP_PROJECT_ID}
 * and {@value #PROP_LOCATION}.
 */
@Schema(description = "A file container.")
public class FileContainerAdto {

    public static final String NO_CHANGE = "-(noChange)-";
    static final String PROP_PROJECT_ID = "projectId";
    static final String PROP_LOCATION = "location";

    @Schema(description = "Unique identifier of the container; null when creating one.")
    public Long id;

    @Schema(description = "Name of the container, unique among containers.")
    public String name;

    @Schema(description = "Kind of storage.")
    public FileContainerType type;

    @Schema(description = "Object store endpoint.")
    public String endpoint;

    @Schema(description = "Whether the endpoint is reached over HTTPS.")
    public boolean https;

    @Schema(description = "Bucket (or blob container) the files are kept in.")
    public String bucketName;

    @Schema(description = "Access key.")
    public String key;

    @Schema(description = "Secret; for GCP, the service account key JSON or \"gcp-iam-role\". Sent back as the no-change marker.")
    public String secret;

    @Schema(description = "Checksum the object store computes for uploads (S3 only).")
    public ObjectStorageChecksumType checksumType;

    @Schema(description = "GCP project identifier (GCP only).")
    public String projectId;

    @Schema(description = "GCP bucket location (GCP only).")
    public String location;

    @Schema(description = "Short description of the container, from its kind and bucket.")
    public String description;

    public FileContainerAdto() {
    }

    public FileContainerAdto(FileContainer fc) {
        this.id = fc.getId();
        this.name = fc.getName();
        this.type = fc.getType();
        this.endpoint = fc.getEndpoint();
        this.https = fc.isHttps();
        this.bucketName = fc.getBucketName();
        this.key = fc.getKey();
        this.secret = StringUtil.isEmpty(fc.getSecret()) ? null : NO_CHANGE;
        this.checksumType = fc.getChecksumType();
        Properties props = parse(fc.getProperties());
        this.projectId = props.getProperty(PROP_PROJECT_ID);
        this.location = props.getProperty(PROP_LOCATION);
        this.description = fc.getDescriptionPrefix();
    }

    /**
     * Copies the editable fields onto the entity. The id and deletion time are not touched. An
     * empty secret or the no-change marker keeps the stored secret. Other properties already held
     * by the container are kept.
     */
    public void updateEntity(FileContainer fc) {
        Properties props = new Properties();
        if (StringUtil.isNotEmpty(fc.getProperties())) {
            try {
                props.load(new StringReader(fc.getProperties()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        fc.setName(name);
        fc.setType(type);
        fc.setEndpoint(endpoint);
        fc.setHttps(https);
        fc.setBucketName(bucketName);
        fc.setKey(key);
        if (StringUtil.isNotEmpty(secret) && !NO_CHANGE.equals(secret)) {
            fc.setSecret(secret);
        }
        fc.setChecksumType(checksumType);
        setOrRemove(props, PROP_PROJECT_ID, projectId);
        setOrRemove(props, PROP_LOCATION, location);
        fc.setProperties(props.isEmpty() ? null : format(props));
    }

    private static void setOrRemove(Properties props, String name, String value) {
        if (StringUtil.isEmpty(value)) {
            props.remove(name);
        } else {
            props.setProperty(name, value);
        }
    }

    static Properties parse(String text) {
        Properties props = new Properties();
        if (StringUtil.isNotEmpty(text)) {
            try {
                props.load(new StringReader(text));
            } catch (IOException | IllegalArgumentException e) {
                // Text that is not in properties form carries no project or location.
            }
        }
        return props;
    }

    static String format(Properties props) {
        StringBuilder sb = new StringBuilder();
        // Properties.store adds a date comment; write the entries alone, in a stable order.
        props.stringPropertyNames().stream().sorted().forEach(k -> {
            Properties one = new Properties();
            one.setProperty(k, props.getProperty(k));
            StringWriter w = new StringWriter();
            try {
                one.store(w, null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            for (String line : w.toString().split("\\R")) {
                if (!line.startsWith("#") && !line.isEmpty()) {
                    sb.append(line).append('\n');
                }
            }
        });
        return sb.toString();
    }
}
