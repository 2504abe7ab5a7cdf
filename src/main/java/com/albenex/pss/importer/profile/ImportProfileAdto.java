/*
 * Holds the settings of one import profile, covering ownership, cleanup after import, monitoring
 * and retries, metadata key handling, prompted fields, antivirus modes, size limits and
 * by-reference storage. JAXB annotations bind it to XML, and a Gson adapter handles one field in
 * JSON. ImportProfileUserType lets an entity store a whole instance as one column, as
 * ImportProfile does. Most flags are nullable Boolean wrappers, so an absent value stays distinct
 * from false, and the should/can/is helpers turn null into false. backoffPeriodList turns the
 * backoffPeriod text into a list of integers.
 */
package com.albenex.pss.importer.profile;

import com.albenex.pss.importer.model.CRSPollerConfig;
import com.albenex.pss.importer.opswat.AntivirusScanMode;
import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.json.JsonFieldViewPermGroupTypeAdapter;
import com.albenex.pss.util.xml.JaxbUtil;
import com.google.gson.annotations.JsonAdapter;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/* Profile for a particular import source or scan location
 */

@XmlRootElement
public class ImportProfileAdto implements Serializable {
  private static final long serialVersionUID = 530387770364862013L;

  public static class ImportProfileUserType extends JsonUserType<ImportProfileAdto> {
    public ImportProfileUserType() {
      super(ImportProfileAdto.class);
    }
  }
  
  public static enum ImportCleanupMode { NONE, DELETE, MOVE, RENAME };
  private static class ImportCleanupModeAdapter extends JaxbUtil.CaseInsensitiveEnumAdapter<ImportCleanupMode> {
    public ImportCleanupModeAdapter() {
      super(ImportCleanupMode.class);
    }
  }
  
  public static enum ImportType { FILESYSTEM, FILESPACE };
  private static class ImportTypeAdapter extends JaxbUtil.CaseInsensitiveEnumAdapter<ImportType> {
    public ImportTypeAdapter() {
      super(ImportType.class);
    }
  }
  
  @XmlElement public String owner;
  @XmlElement public Boolean canOverrideOwnerViaMetadata;                                                      // Should the owner, if specified, be overridable via metadata?
  @XmlElement public String global;
  @XmlElement public String requires;                                                                          // A farm node property required to be present for this scan location
  @XmlElement @XmlJavaTypeAdapter(ImportCleanupModeAdapter.class) public ImportCleanupMode cleanupMode;       // What happens to files after the import is completed
  @XmlElement public String archivePath;
  @XmlElement public String monitorPath;
  @XmlElement public String monitorDetectionPattern;
  @XmlElement public Long rescanPeriod;
  @XmlElement public Boolean failOnFileFailure;                                                      // Should the import fail if any of the files cannot be processed for any reason? Defaults to false
  @XmlElement public Integer maxRetries;                                                                       // Maximum number of consecutive preview failures for each file before the pipeline gives up
  /**
   * Read by backoffPeriodList as comma-separated integers; for example "5,,30" gives 5, 5, 30.
   */
  @XmlElement public String backoffPeriod;                                                                    // Period of time in minutes to wait before retrying previews having failed
  @XmlElement @XmlJavaTypeAdapter(ImportTypeAdapter.class) public ImportType type;
  @XmlElement public String filespace;
  @XmlElement public Map<String,String> properties;
  /**
   * Written as repeated mandatory elements directly under the root, while promptedMandatory reuses
   * the item name inside its own promptedMandatory wrapper, so the two lists stay apart in XML.
   */
  @XmlElement public List<String> mandatory;
  /**
   * Written as a filters wrapper holding filter items; addFileType creates the list on first use,
   * so it may be null when the input had none.
   */
  @XmlElementWrapper @XmlElement(name = "filter") public List<FileFilterAdto> filters;
  @XmlElement public Boolean profileKeysOnly;                                                        // Use only the keys provided by the import profile, if provided, ignoring import file keys
  @XmlElement public Map<String,String> keyMap;                                                            // Use for remapping names of incoming metadata fields
  @XmlElement public Boolean zipIsAsset;                                                             // Should container Zip files be turned into assets instead of being seen as collections?
  @XmlElement public Integer videoResolutionLimit;                                                             // Larger videos will be transcoded.
  @XmlElement public Integer videoTranscodeBitRate;                                                            // Specify the bitrate in kbps of transcoded videos.
  @XmlElement public String timezone;                                                                          // Specify explicitly the timezone for the import
  @XmlElement public Boolean defaultLocalTimezone;                                                             // Default the timezone to that of the PSS entry point
  @XmlElement @JsonAdapter(JsonFieldViewPermGroupTypeAdapter.class) public CustomField.FieldPermGroup permissionGroup;     // The view group permission for any fields created.
  @XmlElementWrapper @XmlElement(name = "promptedField") public List<String> promptedFields;                  // List of fields that should be prompted for
  @XmlElementWrapper @XmlElement(name = "mandatory") public List<String> promptedMandatory;                   // List of prompted fields that must be completed
  @XmlElement public Map<String,AntivirusScanMode> fileTypeAntivirusScanModes;                                 // Defines antivirus scan mode by mime type.
  @XmlElement public Long bmpSizeLimit;                                                                        // Size limit in bytes for bmp files, beyond which they are processed as assets in their own right rather than treated as thumbnails for previews.
  @XmlElement public Long gifSizeLimit;                                                                        // Size limit in bytes for gif files, beyond which they are processed as assets in their own right rather than treated as thumbnails for previews.
  @XmlElement public CRSPollerConfig crsPoller;                                                                // Configuration for the CRS poller for ingesting CRS recordings
  @XmlElement public Boolean filesByReference;                                                                 // Should file contents be left on the filesystem, with PSS just referencing them?
  @XmlElementWrapper @XmlElement public List<String> allowedReferenceRoots;                                    // Folder roots that clients are allowed access to the resources of when filesByReference is true
  @XmlElement public Boolean multiAsset;                                                                       // Should an upload with multiple members be treated as a multi-asset or as a collection of separate assets?
  @XmlElement public String transcriptionTemplate;                                                             // The GPath template for extracting the location in the target filespace for storing any detected transcription
  
  /**
   * The getClass check means a subclass instance never equals a base instance. cleanupMode, type
   * and permissionGroup are compared by identity, strings through StringUtil.areEqual and
   * everything else through ObjectUtil.areEqual. A field added here must also be added to
   * hashCode.
   */
  @Override
  public boolean equals(Object obj) {
    if(this == obj) return true;
    if(obj == null) return false;
    if(getClass() != obj.getClass()) return false;
    ImportProfileAdto other = (ImportProfileAdto) obj;
    return
           cleanupMode == other.cleanupMode
        && type == other.type
        && StringUtil.areEqual(owner, other.owner)
        && ObjectUtil.areEqual(canOverrideOwnerViaMetadata, other.canOverrideOwnerViaMetadata)
        && StringUtil.areEqual(global, other.global)
        && StringUtil.areEqual(requires, other.requires)
        && StringUtil.areEqual(filespace, other.filespace)
        && StringUtil.areEqual(archivePath, other.archivePath)
        && StringUtil.areEqual(monitorPath, other.monitorPath)
        && StringUtil.areEqual(monitorDetectionPattern, other.monitorDetectionPattern)
        && StringUtil.areEqual(backoffPeriod, other.backoffPeriod)
        && StringUtil.areEqual(timezone, other.timezone)
        && ObjectUtil.areEqual(rescanPeriod, other.rescanPeriod)
        && ObjectUtil.areEqual(maxRetries, other.maxRetries)
        && ObjectUtil.areEqual(properties, other.properties)
        && ObjectUtil.areEqual(filters, other.filters)
        && ObjectUtil.areEqual(mandatory, other.mandatory)
        && ObjectUtil.areEqual(failOnFileFailure, other.failOnFileFailure)
        && ObjectUtil.areEqual(profileKeysOnly, other.profileKeysOnly)
        && ObjectUtil.areEqual(keyMap, other.keyMap)
        && ObjectUtil.areEqual(videoResolutionLimit, other.videoResolutionLimit)
        && ObjectUtil.areEqual(videoTranscodeBitRate, other.videoTranscodeBitRate)
        && ObjectUtil.areEqual(zipIsAsset, other.zipIsAsset) 
        && ObjectUtil.areEqual(defaultLocalTimezone, other.defaultLocalTimezone) 
        && permissionGroup == other.permissionGroup
        && ObjectUtil.areEqual(promptedFields, other.promptedFields)
        && ObjectUtil.areEqual(promptedMandatory, other.promptedMandatory)
        && ObjectUtil.areEqual(fileTypeAntivirusScanModes, other.fileTypeAntivirusScanModes)
        && ObjectUtil.areEqual(bmpSizeLimit, other.bmpSizeLimit)
        && ObjectUtil.areEqual(gifSizeLimit, other.gifSizeLimit)
        && ObjectUtil.areEqual(crsPoller, other.crsPoller)
        && ObjectUtil.areEqual(filesByReference, other.filesByReference)
        && ObjectUtil.areEqual(allowedReferenceRoots, other.allowedReferenceRoots)
        && ObjectUtil.areEqual(multiAsset, other.multiAsset)
        && StringUtil.areEqual(transcriptionTemplate, other.transcriptionTemplate)
           ;
  }

  @Override
  public int hashCode() {
    // Hashes through Objects.hash, which accepts nulls. List and map hashes follow their contents,
    // so changing filters, properties or similar fields after putting an instance in a hash-based
    // collection changes its hash.
    return Objects.hash(
        owner, canOverrideOwnerViaMetadata, global, requires, cleanupMode, archivePath, monitorPath, monitorDetectionPattern, rescanPeriod, 
        failOnFileFailure, maxRetries, backoffPeriod, type, filespace, properties, mandatory, filters, profileKeysOnly, keyMap,
        zipIsAsset, videoResolutionLimit, videoTranscodeBitRate, timezone, defaultLocalTimezone, permissionGroup, promptedFields, promptedMandatory, fileTypeAntivirusScanModes, bmpSizeLimit,
        gifSizeLimit, crsPoller, filesByReference, allowedReferenceRoots, multiAsset, transcriptionTemplate
      );
  }
  
  /**
   * Creates filters on first use, so it works on an instance parsed without any filters; the
   * filter is appended with no duplicate check.
   */
  public void addFileType(FileFilterAdto fileType) {
    if(filters == null) filters = new ArrayList<>();
    filters.add(fileType);
  }
  
  /**
   * Parses a comma-separated list of integers, where an empty entry repeats the value before it
   * and a leading empty entry gives 0. Example: "5,,10" splits into "5", "", "10" and gives [5, 5,
   * 10], and ",3" gives [0, 3]. String.split drops trailing empty strings, so "5,10,," gives [5,
   * 10]. Parts are trimmed before parsing. A null input, like any parse failure, ends with an
   * empty list.
   */
  public static List<Integer> backoffPeriodList(String backoffPeriod, Log log) {
    List<Integer> list = new ArrayList<>();
    try {
      if(!StringUtil.isEmpty(backoffPeriod)) {
        // Empty entries repeat the previous value
        AtomicInteger last = new AtomicInteger();
        list = Arrays.stream(backoffPeriod.split(","))
             .map(s -> { int result = StringUtil.isEmpty(s) ? last.get() : Integer.parseInt(s.trim()); last.set(result); return result; })
             .collect(Collectors.toList());
      }
    }
    catch(Exception e) {
      // list is still the empty ArrayList here because it is reassigned only after collect
      // succeeds, so a bad entry anywhere yields an empty list, never a partial one.
      log.error(e, "Problem parsing backoff period list");
    }    
    return list;
  }
  
  /**
   * null counts as false, so an absent failOnFileFailure never makes this return true.
   */
  public boolean shouldFailOnFileFailure() {
    return failOnFileFailure != null  && failOnFileFailure;
  }
  
  /**
   * Shares its name with the field, which Java allows; null counts as false.
   */
  public boolean canOverrideOwnerViaMetadata() {
    return canOverrideOwnerViaMetadata != null  && canOverrideOwnerViaMetadata;
  }
  
  public CRSPollerConfig getCrsPoller() {
    return crsPoller;
  }
  
  /**
   * null counts as false, so this returns true only when multiAsset is explicitly true.
   */
  public boolean isMultiAsset() {
    return multiAsset != null && multiAsset.booleanValue();
  }
}
