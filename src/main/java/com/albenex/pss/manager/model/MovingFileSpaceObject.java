package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;

/**
 * The space reserved in the destination file space while a file or directory is moved there from
 * another file space. Once the copy is done the allocation is swapped onto the moved object and
 * this record is deleted; records left over from an interrupted move are cleaned up at start.
 */
@Entity
public class MovingFileSpaceObject extends SerializableHibernateEntity implements FileSpaceObject {
	private static final long serialVersionUID = 1L;

	private FileSpace fileSpace;
	private Long size;
	private String path;
	private boolean directory;
	private Filesystem.FileSpaceCategory fileSpaceCategory;

	public MovingFileSpaceObject() {
	}

	@Override
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "file_space_id")
	public FileSpace getFileSpace() {
		return fileSpace;
	}

	protected void setFileSpace(FileSpace fileSpace) {
		this.fileSpace = fileSpace;
	}

	@Override
	public Long getSize() {
		return size;
	}

	protected void setSize(Long size) {
		this.size = size;
	}

	@Override
	public void setFileSpaceAllocation(FileSpace fileSpace, Long size) {
		this.fileSpace = fileSpace;
		this.size = size;
	}

	@Override
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/** True when the object moved is a directory. */
	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	@Override
	public Filesystem.FileSpaceCategory getFileSpaceCategory() {
		return fileSpaceCategory;
	}

	public void setFileSpaceCategory(Filesystem.FileSpaceCategory fileSpaceCategory) {
		this.fileSpaceCategory = fileSpaceCategory;
	}

	@Override
	@Transient
	public boolean isStoredAsDirectory() {
		return directory;
	}

	@Override
	@Transient
	public FileSpaceObjectType getFileSpaceObjectType() {
		return FileSpaceObjectType.MOVING_FILE_SPACE_OBJECT;
	}

	/** The copy into the reserved space is still in progress while this record exists. */
	@Override
	@Transient
	public boolean isFileSpaceObjectComplete() {
		return false;
	}
}
