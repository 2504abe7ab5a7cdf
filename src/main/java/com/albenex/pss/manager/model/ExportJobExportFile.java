package com.albenex.pss.manager.model;

import java.io.Serializable;
import java.sql.Types;

import com.albenex.pss.manager.export.ExportFileType;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import org.hibernate.annotations.JdbcType;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.descriptor.jdbc.IntegerJdbcType;

/**
 * One file an export job wrote (or an upload profile is to upload): its path relative to the job's directory,
 * what kind of file it is and its size in bytes. An element of ExportJob's file lists.
 */
@Embeddable
public class ExportJobExportFile implements Serializable {
	private static final long serialVersionUID = 1L;

	private String relativePath;
	private ExportFileType fileType;
	private long size;

	protected ExportJobExportFile() {
	}

	public ExportJobExportFile(String relativePath, ExportFileType fileType, long size) {
		this.relativePath = relativePath;
		this.fileType = fileType;
		this.size = size;
	}

	@JdbcTypeCode(Types.CLOB)
	@Column(name = "relative_path", nullable = false)
	public String getRelativePath() {
		return relativePath;
	}

	protected void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	@JdbcType(IntegerJdbcType.class)
	@Column(name = "file_type")
	public ExportFileType getFileType() {
		return fileType;
	}

	protected void setFileType(ExportFileType fileType) {
		this.fileType = fileType;
	}

	@Column(name = "size", nullable = false)
	public long getSize() {
		return size;
	}

	protected void setSize(long size) {
		this.size = size;
	}

	@Override
	public String toString() {
		return relativePath + " (" + fileType + ", " + size + " bytes)";
	}
}
