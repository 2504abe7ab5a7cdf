package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

/**
 * A path in a file space whose deletion failed or was put off, queued so that the file store
 * clean-up deletes it later. Entries that cannot be deferred must be deleted before the file
 * space is used again.
 */
@Entity
public class PendingFileSpaceDeletion extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private FileSpace fileSpace;
	private String path;
	private boolean directory;
	private boolean canDefer;

	protected PendingFileSpaceDeletion() {
	}

	public PendingFileSpaceDeletion(FileSpace fileSpace, String path, boolean isDirectory, boolean canDefer) {
		this.fileSpace = fileSpace;
		this.path = path;
		this.directory = isDirectory;
		this.canDefer = canDefer;
	}

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "file_space_id", nullable = false)
	public FileSpace getFileSpace() {
		return fileSpace;
	}

	protected void setFileSpace(FileSpace fileSpace) {
		this.fileSpace = fileSpace;
	}

	public String getPath() {
		return path;
	}

	protected void setPath(String path) {
		this.path = path;
	}

	public boolean isDirectory() {
		return directory;
	}

	protected void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public boolean isCanDefer() {
		return canDefer;
	}

	protected void setCanDefer(boolean canDefer) {
		this.canDefer = canDefer;
	}
}
