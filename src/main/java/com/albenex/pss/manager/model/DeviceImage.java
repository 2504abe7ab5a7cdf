package com.albenex.pss.manager.model;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.hibernate.StringArrayUserType;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.stream.Stream;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/**
 * A firmware image for devices and docks.
 */
@Entity
public class DeviceImage extends SerializableHibernateEntity
{
	private static final long serialVersionUID = 800080561463061689L;
	
	public static final DeviceImageType[] RECORDER_IMAGE_TYPES = { DeviceImageType.pss, DeviceImageType.pss3, DeviceImageType.pss4, DeviceImageType.pss4_v500, DeviceImageType.pss4_v200, DeviceImageType.apk, DeviceImageType.v700, DeviceImageType.svx };
	public static final DeviceImageType[] VEHICLE_IMAGE_TYPES = { DeviceImageType.m500, DeviceImageType.m500e };
	public static final DeviceImageType[] LTE_IMAGE_TYPES = { DeviceImageType.lte }; 
	/**
	 * The recorder, vehicle and LTE types joined in that order. Dock and edge controller types are
	 * not included.
	 */
	public static final DeviceImageType[] DEVICE_IMAGE_TYPES = 
		Stream.concat(Arrays.stream(RECORDER_IMAGE_TYPES), 
    		Stream.concat(Arrays.stream(VEHICLE_IMAGE_TYPES),  
    				Arrays.stream(LTE_IMAGE_TYPES)))
    		.toArray(DeviceImageType[]::new); 
	
	// excludes the legacy and production test types, and types that don't support auto default (lte).
	public static final DeviceImageType[] AUTO_MANAGEABLE_IMAGE_TYPES = Arrays.stream(DeviceImageType.values())
		.filter(type -> !type.equals(DeviceImageType.pss_legacy))
		.filter(type -> !type.equals(DeviceImageType.pss_ptest))
		.filter(DeviceImageType::supportsAutoDefault)
		.toArray(DeviceImageType[]::new); 
	
	public static final DeviceImageType[] DOCK_PLATFORM_TYPES = { DeviceImageType.dock_controller, DeviceImageType.smart_dock };
	/**
	 * Persisted constants: renaming or reordering one can break rows already stored, depending on
	 * how the column maps them.
	 */
	public static enum DeviceImageType 
	{ 
		pss_legacy("Device legacy firmware image"), //recorder
		pss("Device firmware image"), //recorder
		pss_ptest("Device production test image"), //recorder
		dock_controller("DockController firmware image"), //dock
		edge_controller("EdgeController firmware image"),
		pss3("Device firmware image (pss3)"), //recorder
		apk("Android image"),
		pss4("Device firmware image (pss4)"), //pss4
		m500("M500 firmware image"), //vehicle
		v700("V700 firmware image"), //recorder
		lte("LTE firmware image"), //lte
		pss4_v500("Device firmware image (pss4/V500)"), //V500
		smart_dock("Smart Dock firmware image"), //smart dock
		pss4_v200("Device firmware image (pss4/V200)"), //V200
		m500e("M500e firmware image"),
		svx("SVX firmware image"); //recorder

		private final String desc ;

		private DeviceImageType(String desc) 
		{ 
			this.desc = desc ;
		}
				
		/**
		 * lte is the only type that returns false.
		 */
		public boolean supportsAutoDefault()
		{
			return !this.equals(lte);
		}

		@Override
		public String toString()
		{
			// Returns the description, not the constant name, so use name() when the key must
			// survive a round trip.
			return desc ;
		}
	}

	private String name;
	private AttachedFile imageFile;
	private String imageVersion;
	private String imageId;
	private DeviceImageType imageType;
	private Date deletionTimeStamp;
	/**
	 * Defaults to an empty array so the NotNull column holds on a blank image.
	 */
	private String[] hwRevisions = new String[0];
	private boolean isDefault;

	private String[] capabilities = new String[0];
	
	private String[] requiredCapabilities = new String[0];
	
	/**
	 * Instantiates a completely blank DeviceImage.
	 */
	public DeviceImage()
	{
		super();
	}
	
	/**
	 * Instantiates a {@link DeviceImage} from an {@link AttachedFile} and {@link DeviceImageFile}.
	 * 
	 * @param imageFile the file to associate with the image.
	 * @param deviceImageFile the file for the image.
	 */
	public DeviceImage(final AttachedFile imageFile, final DeviceImageFile deviceImageFile)
	{
		this();
		
		setName(imageFile.getOriginalFileName());
		setImageFile(imageFile);
		setImageType(deviceImageFile.getFileType());
		setImageId(deviceImageFile.getId());
		setImageVersion(deviceImageFile.getVersion());
		// These lists are copied into arrays, so later changes to deviceImageFile do not show up
		// here.
		setHwRevisions(deviceImageFile.getHwRevisions().toArray(new String[deviceImageFile.getHwRevisions().size()]));
		setCapabilities(deviceImageFile.getCapabilities().toArray(new String[deviceImageFile.getCapabilities().size()]));
		setRequiredCapabilities(deviceImageFile.getRequiredCapabilities().toArray(new String[deviceImageFile.getRequiredCapabilities().size()]));
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + getName() + "]";
	}

	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	/**
	 * orphanRemoval deletes the old attached file when this reference is cleared or replaced.
	 */
	@OneToOne(optional = true, orphanRemoval = true, cascade = CascadeType.DETACH)
	@JoinColumn(name = "attached_file_id")
	public AttachedFile getImageFile() { return imageFile; }
	public void setImageFile(AttachedFile file) { this.imageFile = file; }

	@NotNull
	public DeviceImageType getImageType() { return this.imageType; }
	public void setImageType(DeviceImageType fileType) { this.imageType = fileType; }

	@JdbcTypeCode(Types.CLOB)
	@Column(nullable = false)
	public String getImageId() { return this.imageId; }
	public void setImageId(String id) { this.imageId = id; }
	
	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getImageVersion() { return imageVersion; }

	/**
	 * The image version without the crossgrading suffixes, for display to the user.
	 */
	@Transient
	public String getDisplayImageVersion()
	{
		// Removes the " - dc-fex-to-dt" suffix first, then " - dc-dt", and each removal needs the
		// leading " - ". For example "1.2 - dc-dt" becomes "1.2".
		return imageVersion.replace(" - dc-fex-to-dt", "").replace(" - dc-dt", "");
	}

	public void setImageVersion(String version) { imageVersion = version; }

	/**
	 * Extracts a software version from the imageVersion by cutting off everything
	 * from the first space onwards.
	 */
	@Transient
	public String getBareSoftwareVersion()
	{
		return getBareSoftwareVersion(this.imageVersion);
	}

	/**
	 * Extracts a software version from the imageVersion by cutting off everything
	 * from the first space onwards.
	 */
	@Transient
	public static String getBareSoftwareVersion(String imageVersion)
	{
		// split never returns null, so this is always bits[0]. For example "3.1.0 build7" gives
		// "3.1.0", and "" gives "". A null version throws an exception.
		String[] bits = imageVersion.split(" ");
		return bits == null ? null : bits[0];
	}

	@Type(StringArrayUserType.class)
	@NotNull
	public String[] getHwRevisions() { return hwRevisions; }
	public void setHwRevisions(String[] hwRevisions) { this.hwRevisions = hwRevisions; }

	@Type(StringArrayUserType.class)
	public String[] getCapabilities()
	{
		// A null read from the database comes back as an empty array, never as null.
		return Optional.ofNullable(capabilities).orElse(new String[0]);
	}
	public void setCapabilities(String[] capabilities) { this.capabilities = capabilities; }

	@Type(StringArrayUserType.class)
	public String[] getRequiredCapabilities()
	{
		return Optional.ofNullable(requiredCapabilities).orElse(new String[0]);
	}
	public void setRequiredCapabilities(String[] requiredCapabilities) { this.requiredCapabilities = requiredCapabilities; }

	public boolean getIsDefault() { return isDefault; }
	public void setIsDefault(boolean isDefault) { this.isDefault = isDefault; }

	@Temporal(TemporalType.TIMESTAMP)
	public Date getDeletionTimeStamp() { return deletionTimeStamp; }
	public void setDeletionTimeStamp(Date deletionTimestamp) { this.deletionTimeStamp = deletionTimestamp; }
	@Transient
	public boolean isDeleted() { return getDeletionTimeStamp() != null; }
	public void delete() { setDeletionTimeStamp(new Date()); }

	/**
	 * Update entity from new object
	 * @param newImage DeviceImage to update entity from
	 * @return Changes object for auditable field changes
	 */
	public Changes update(DeviceImage newImage)
	{
		Changes changes = new Changes();
		
		// Only name, isDefault, deletion and a missing file are copied across. Type, id, version
		// and revisions are kept.
		if(!StringUtil.areEqual(getName(), newImage.getName()))
		{
			changes.add("name", getName(), newImage.getName());
			setName(newImage.getName());			
		}
		
		if(newImage.getIsDefault() != getIsDefault())
		{
			changes.add("isDefault", isDefault, newImage.getIsDefault());
			setIsDefault(newImage.getIsDefault());
		}
		
		// Deletion only goes forward: an undelete in newImage is ignored, and an existing
		// timestamp is never replaced.
		if(newImage.isDeleted() && !this.isDeleted())
		{
			changes.add("deletionTime", getDeletionTimeStamp(), newImage.getDeletionTimeStamp());
			setDeletionTimeStamp(newImage.getDeletionTimeStamp());
		}
		
		// A file is attached only when none is set yet. It is not recorded in changes.
		if(newImage.getImageFile() != null && this.getImageFile() == null)
		{
			setImageFile(newImage.getImageFile());
		}
		
		return changes;
	}
	
	/**
	 * Gets the user-facing name of a firmware image, intended for audit trails which
	 * can be exported to users.
	 * 
	 * This uses the {@link Brand} names for the image types that have one.
	 * 
	 * @return a user-readable string, suitable for user-facing UI
	 */
	@Transient
	public String getAuditName()
	{
		final String imageName;
		
		// A null imageType throws an exception here. Types with no brand name fall back to their
		// description.
		switch(imageType)
		{
			case pss_legacy:
			case pss:
				imageName = Brand.getVideoBadgeName();
				break;
			case dock_controller:
				imageName = Brand.getDockControllerName();
				break;
			case edge_controller:
				imageName = Brand.getEdgeControllerName();
				break;
			case pss3:
				imageName = Brand.getVideoTagName();
				break;
			case pss4:
				imageName = Brand.getVideoBadgePss4Name();
				break;
			case smart_dock:
				imageName = Brand.getSmartDockName();
				break;
			default:
				imageName = imageType.toString(); break;
		}

		return name + " (" + imageName + " - " + imageVersion + ")" ;
	}

	/**
	 * Determines if the image version marks an image used to crossgrade DockControllers.
	 */
	@Transient
	public boolean isCrossgrade()
	{
		// "dc-fex-to-dt" does not contain "dc-dt", so a crossgrade image is not taken as
		// after-crossgrade.
		return imageVersion.contains("dc-fex-to-dt");
	}

	/**
	 * Determines if the image version marks an image for DockControllers after crossgrading.
	 */
	@Transient
	public boolean isAfterCrossgrade()
	{
		return imageVersion.contains("dc-dt");
	}
}
