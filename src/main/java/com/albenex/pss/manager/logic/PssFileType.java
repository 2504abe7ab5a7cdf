/*
 * Classifies files by their lower-cased name using glob patterns, and ties each constant to a
 * category that backs the isMedia, isStill, isMetadata and similar predicates. fromFileName walks
 * the constants in declaration order and returns the first matcher that fits, so order settles
 * overlaps: "metadata.json" hits INCIDENT_JSON before GENERIC_JSON, and "pwr-1.log" hits POWER_LOG
 * before EXTERNAL_LOG. Constants with a null filter have no matcher and are never returned by
 * fromFileName, while UNKNOWN's "*" catches any other single-component name.
 */
package com.albenex.pss.manager.logic;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;

public enum PssFileType {
   /**
    * Braces in a glob list alternatives, so this matches any of the four extensions.
    */
   MP4(PssFileTypeCategory.AV_STREAM, "*.{mp4,mov,m4a,m4v}"),
   /**
    * Matches either a "pss-" prefixed name containing ".pss" anywhere after it, such as
    * "pss-1.pss.part", or any name ending in ".pss".
    */
   PSS(PssFileTypeCategory.AV_STREAM, "{pss-*.pss*,*.pss}"),
   JPEG(PssFileTypeCategory.STILL_IMAGE, "*.{jpeg,jpg}"),
   BMP(PssFileTypeCategory.STILL_IMAGE, "*.{bmp,dib}"),
   HEIC(PssFileTypeCategory.STILL_IMAGE, "*.{heic,heif}"),
   MP3(PssFileTypeCategory.AV_STREAM, "*.mp3"),
   DASHZIP(PssFileTypeCategory.AV_STREAM, "*.dashzip"),
   /**
    * The only constant whose isDirectory is true, so a lookup with isDirectory=true can only
    * return this or UNKNOWN, and one with false never returns it.
    */
   WATCHGUARD_EVENT(PssFileTypeCategory.AV_STREAM, "*.wge"),
   PSS_FIELD_TRIP(PssFileTypeCategory.METADATA, "pss-fieldtrip-*"),
   PSS_EVENT_LOG(PssFileTypeCategory.METADATA, "pss-event-log*"),
   POWER_LOG(PssFileTypeCategory.METADATA, "pwr-*.log*"),
   EXTERNAL_LOG(PssFileTypeCategory.METADATA, "*.log"),
   PSS_DEBUG_STATE(PssFileTypeCategory.DEBUG, "pss-debug-state-*"),
   MOBILE_APP_INCIDENT(PssFileTypeCategory.METADATA, "*.mpi"),
   COMPANION_APP_META(PssFileTypeCategory.SIDE_CAR, "*.pcavp"),
   GPS_LOG(PssFileTypeCategory.METADATA, "*.gps"),
   CSX(PssFileTypeCategory.AV_STREAM, "*.csx"),
   GPS_DB_FIX(PssFileTypeCategory.METADATA, "*.fix"),
   /**
    * Both spellings of the extension are accepted.
    */
   CSX_BOOKMARKS(PssFileTypeCategory.METADATA, "*.{csxbookmarks,csxboomarks}"),
   INCIDENT_JSON(PssFileTypeCategory.METADATA, "metadata.json"),
   GENERIC_JSON(PssFileTypeCategory.METADATA, "*.{json,exportcompletion,exportconfirmation}"),
   GENERIC_PROPERTIES(PssFileTypeCategory.METADATA, "*.{properties,txt}"),
   GENERIC_XML(PssFileTypeCategory.METADATA, "*.xml"),
   GENERIC_XMP(PssFileTypeCategory.METADATA, "*.xmp"),
   PSS_RECOVERY_DATA(PssFileTypeCategory.OTHER, "*.pssdrecdat"),
   PSS_RECOVERY_META(PssFileTypeCategory.METADATA, "*.pssdrecinf"),
   PDF(PssFileTypeCategory.OTHER, "*.pdf"),
   TRANSCRIPT(PssFileTypeCategory.METADATA, "*.transcript"),

   //unsupported media files are still placed in the media category
   UNSUPPORTED_MEDIA(PssFileTypeCategory.AV_STREAM, "*.{avi,av,gif,mpg,mpeg,mts,png,wma,wav,vob,ts,asf,wmv,mkv,webm}"),
   //Proxy Media files for recovery feature
   MP4_RECOVER(PssFileTypeCategory.AV_STREAM, null),
   MOV_RECOVER(PssFileTypeCategory.AV_STREAM, null),
   /**
    * "*" matches any single-component name, so no constant declared after it can be reached by
    * name matching.
    */
   UNKNOWN(PssFileTypeCategory.OTHER, "*"), /* NOTE: Always needs to be the last item of the fileName's non Digest ones */
   DIGEST_ONLY(PssFileTypeCategory.OTHER, null),
   ;

   private PssFileTypeCategory category;
   private String filter;
   /**
    * Stays null when the filter is null, which fromFileName uses to skip the constant.
    */
   private PathMatcher matcher;

   PssFileType(PssFileTypeCategory category, String filter) {
      this.category = category;
      this.filter = filter;
      if (filter != null) {
         // Compiled once per constant when the enum loads, using java.nio glob syntax.
         this.matcher = FileSystems.getDefault().getPathMatcher("glob:" + filter);
      }
   }

   public boolean isMedia() {
      return category.isMedia();
   }

   public boolean isSideCar() {
      return category.isSideCar();
   }

   public boolean isDirectory() {
      return this == WATCHGUARD_EVENT;
   }

   /**
    * True for every AV_STREAM type plus the listed metadata and side-car kinds.
    */
   public boolean hasUniqueFileName() {
      return isMedia()
          || this == PssFileType.MOBILE_APP_INCIDENT
          || this == PssFileType.COMPANION_APP_META
          || this == PssFileType.GPS_LOG
          || this == PssFileType.GPS_DB_FIX
          || this == PssFileType.PSS_FIELD_TRIP;
   }

	public boolean isStill() {
		return category == PssFileTypeCategory.STILL_IMAGE;
	}

	public boolean isPdf() {
		return this == PssFileType.PDF;
}

	/**
	 * True for still images and for every type whose category reports itself as other.
	 */
	public boolean isTimeless() {
		return category.isOther() || isStill();
	}

   public boolean isVideoFile() {
      return category == PssFileTypeCategory.AV_STREAM;
   }

	public boolean isMetadata() {
      return category == PssFileTypeCategory.METADATA;
   }

   public boolean isTranscript() {
      return this == PssFileType.TRANSCRIPT;
   }

	public PssFileTypeCategory getCategory() {
		return category;
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * Only PSS_DEBUG_STATE has a pattern, the SQL "%" form of its glob; any other constant throws
	 * an Error, which ordinary Exception handlers don't catch.
	 */
	public String getSqlIlikePattern() {
		switch (this) {
	      case PSS_DEBUG_STATE:
	         return "pss-debug-state-%";
         default:
            throw new Error("getSqlIlikePattern() not implemented for " + this);
		}
	}

	/**
	 * @param fileName
	 * @return the file type of this file by reading the file name. The file type will be UNKNOWN if
	 *       the file name is not recognised.
	 */
	public static PssFileType fromFileName(String fileName) {
		// A null isDirectory disables the directory filter, so every constant with a matcher is
		// tried.
		return fromFileName(fileName, null);
	}

	/**
	 * @param fileName
	 * @param isDirectory
	 * @return the file type of this file by reading the file name. The file type will be UNKNOWN if
	 *       the file name is not recognised.
	 */
	public static PssFileType fromFileName(String fileName, Boolean isDirectory) {
		// Lower-casing makes matching case-insensitive against the all-lower-case patterns; a null
		// name fails here with an exception.
		fileName = fileName.toLowerCase();
		Path path = Paths.get(fileName);
		for (PssFileType fileType : PssFileType.values()) {
			// Example: "IMG.JPG" becomes "img.jpg", fails MP4 and PSS, and matches JPEG on the
			// third constant.
			if ((isDirectory == null || fileType.isDirectory() == isDirectory) && fileType.matcher != null) {
				if (fileType.matcher.matches(path)) {
					return fileType;
				}
			}
		}
		return PssFileType.UNKNOWN;
	}

}
