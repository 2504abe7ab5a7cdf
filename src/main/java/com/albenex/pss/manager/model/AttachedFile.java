package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * Represents a file on disk that is symbolically attached to a particular object.
 */
@Entity
@Table(uniqueConstraints = {
    @UniqueConstraint(columnNames={ "identifier" })
},
indexes = {@Index(name="attached_file_identifier_idx", columnList = "identifier")})
public class AttachedFile extends SerializableReplicatableHibernateEntity implements FileSpaceObject {
    private static final long serialVersionUID = -2783041546933584373L;
    
    // the original file name of this file
    private String originalFileName;

    // the server file system identifier for this file
    private String identifier;

    // the filespace to which this file is allocated
    private FileSpace fileSpace;

    // the size of this file
    private Long size;

    // flag indicating whether the file has been uploaded to the server
    private boolean uploaded;

    // timestamp indicating when this file was created on the server
    private Date creationTimeStamp;

    // the type of file that this is
    private AttachmentType attachmentType;

    /**
     * Specifies the type of attached file.
     */
    public enum AttachmentType {
        // File is an attached user file
        ATTACHMENT,

        // File is a device image
        DEVICE_IMAGE,

        // File is a themed resource
        THEMED_RESOURCE,

        // File is a help file
        HELP_FILE,

        // File is a generic file chunk
        FILE_CHUNK,
    }
    
    /**
     * Create a new attached file of the given type.
     */
    public AttachedFile(String originalFileName, AttachmentType attachmentType) {
        this.originalFileName = originalFileName;
        // Each new file gets a random UUID string, so two files with the same original name still
        // get distinct identifiers; the table holds a unique constraint on this column.
        this.identifier = generateIdentifier();
        this.creationTimeStamp = new Date();
        this.attachmentType = attachmentType;
    }

	/**
	 * Constructor for persistence.
	 */
	protected AttachedFile() {
	}
	
    /**
     * {@inheritDoc}
     */
    @Transient
    @Override
    public String getPath() {
    	// Attachments sit under an "attachments/" prefix while every other type sits at the top
    	// level, so changing a type's case here moves where its file is looked for on disk.
    	switch(attachmentType) {
    	case ATTACHMENT:
    		// attachments are stored in the attachments sub-folder
    		return "attachments/" + identifier;

        case DEVICE_IMAGE:
        case THEMED_RESOURCE:
        case HELP_FILE:
        case FILE_CHUNK:
        	return identifier;

    	default:
    		// Reached only if a new AttachmentType constant is added without a case here; it is
    		// thrown as an Error rather than an exception so ordinary exception handlers do not
    		// swallow it.
    		throw new Error("unknown attachment type");
    	}
    }
    
    /**
     * Gets the original file name of this file.
     */
    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getOriginalFileName() {
        return originalFileName;
    }

	/**
	 * Sets the original file name of this file.
	 */
	public void setOriginalFileName(String fileName) {
		this.originalFileName = fileName;
	}

	/**
	 * Gets the timestamp indicating when this file was created on the server.
	 */
    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreationTimeStamp() {
        return creationTimeStamp;
    }

    /**
     * Sets the timestamp indicating when this file was created on the server.
     */
    public void setCreationTimeStamp(Date timeStamp) {
        this.creationTimeStamp = timeStamp;
    }

	/**
	 * Get the server file system identifier of this file.
	 */
    @Column(nullable = false, length = 255)
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Sets the server file system identifier of this file.
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
    
    /**
     * {@inheritDoc}
     */
    @Column(nullable = true)
    @Override
    public Long getSize() {
        return size;
    }

    /**
     * {@inheritDoc}
     */
	@Transient
	@Override
	public long safeGetSize() {
		// A null size means no allocation has been recorded yet; it counts as zero bytes so totals
		// over many files never hit a null.
		return (this.size == null ? 0 : this.size);
	}
    
	/**
     * Sets the size of this file.
     */
    public void setSize(Long size) {
        this.size = size;
    }

	/**
     * Gets the flag indicating whether the file has been uploaded to the server.
     */
    @NotNull
    public boolean isUploaded() {
        return uploaded;
    }

    /**
     * Sets the flag indicating whether the file has been uploaded to the server.
     */
    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
    
    
    @Override
    public String toString()
    {
    	return "AttachedFile: " + identifier + " (" + originalFileName + ")";
    }

    /**
     * {@inheritDoc}
     */
	@Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "file_space_id", nullable=true)
	public FileSpace getFileSpace() {
		return fileSpace;
	}

	/**
	 * Sets the filespace to which this file is allocated.
	 */
	public void setFileSpace(FileSpace fileSpace) {
		this.fileSpace = fileSpace;
	}

	/**
	 * Generates a unique identifier for a file.
	 */
	@Transient
    private static String generateIdentifier() {
        // The random UUID is in its standard 36-character form, which fits within the 255-length
        // identifier column.
        return UUID.randomUUID().toString();
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transient
	public Filesystem.FileSpaceCategory getFileSpaceCategory() {
    	// This must stay in step with getPath: attachments are footage, and all other types count
    	// against the resources file space.
    	switch(attachmentType) {
    	case ATTACHMENT:
    		return Filesystem.FileSpaceCategory.FOOTAGE;

        case DEVICE_IMAGE:
        case THEMED_RESOURCE:
        case HELP_FILE:
        case FILE_CHUNK:
        	return Filesystem.FileSpaceCategory.RESOURCES;

    	default:
    		throw new Error("unknown attachment type");
    	}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transient
	public void setFileSpaceAllocation(FileSpace fileSpace, Long size) {
		// Both the space and the size are set together, so a file never has a space recorded with
		// a size from an earlier allocation.
		this.fileSpace = fileSpace;
		this.size = size;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transient
	public boolean isStoredAsDirectory() {
		return false;
	}

	/**
	 * Sets the type of file that this is.
	 */
	protected void setAttachmentType(AttachmentType attachmentType) {
		this.attachmentType = attachmentType;
	}

	/** 
	 * Gets the type of file that this is.
	 */
	public AttachmentType getAttachmentType() {
		return attachmentType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transient
	public FileSpaceObjectType getFileSpaceObjectType() {
		return FileSpaceObjectType.ATTACHED_FILE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Transient
	@Override
	public boolean isFileSpaceObjectComplete() {
		// A file counts as complete only once its upload flag is set; size and file space play no
		// part in this.
		return isUploaded();
	}
	
}
