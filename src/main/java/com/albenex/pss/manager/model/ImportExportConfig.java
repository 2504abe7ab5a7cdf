/*
 * Records which configuration metadata categories an import or export should replace and which it
 * should merge. Both are held as sets of ConfigurationMetadataType, with value equality and a
 * JsonUserType binding.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

public class ImportExportConfig implements Serializable {
  private static final long serialVersionUID = -4161370286240093119L;

  public enum ConfigurationMetadataType {
    SHAREABLE_DEVICE_KEYS, 
    ROLES, 
    PASSWORD_COMPLEXITY, 
    DELETION_POLICY,
    IMPORT_PROFILES,
    EXPORT_PROFILES,
    CUSTOM_FIELDS,
    DEVICE_PROFILES,
    WIFI_PROFILES,
    VN_PROFILES
  }

  /**
   * Both sets are null after the no-arg constructor; getDefault gives them empty EnumSets instead.
   */
  private Set<ConfigurationMetadataType> replace;
  private Set<ConfigurationMetadataType> merge;

  public ImportExportConfig() {
  }

  /**
   * Copies the set references, not their contents, so the new instance shares both sets with the
   * source and a change through either shows in the other.
   */
  public ImportExportConfig(ImportExportConfig settings) {
    this.replace = settings.replace;
    this.merge = settings.merge;
  }

  /**
   * @return a {@link ImportExportConfig} configured with no import or export items selected.
   */
  public static ImportExportConfig getDefault() {
    var defaults = new ImportExportConfig();
    defaults.replace = EnumSet.noneOf(ConfigurationMetadataType.class);
    defaults.merge = EnumSet.noneOf(ConfigurationMetadataType.class);
    return defaults;
  }

  public Set<ConfigurationMetadataType> getReplace() {
    return replace;
  }

  public void setReplace(Set<ConfigurationMetadataType> replace) {
    this.replace = replace;
  }

  public Set<ConfigurationMetadataType> getMerge() {
    return merge;
  }

  public void setMerge(Set<ConfigurationMetadataType> merge) {
    this.merge = merge;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    ImportExportConfig that = (ImportExportConfig) o;
    // Set equality ignores order and the Set implementation, but a null set never equals an empty
    // one, so a no-arg instance differs from getDefault().
    return Objects.equals(replace, that.replace) &&
      Objects.equals(merge, that.merge);
  }

  @Override
  public int hashCode() {
    return Objects.hash(replace, merge);
  }

  public static class ImportExportConfigUserType extends JsonUserType<ImportExportConfig> {
    public ImportExportConfigUserType() {
      super(ImportExportConfig.class);
    }
  }
}
