/*
 * A serializable value object pairing a bucket name with a path; equality compares both strings
 * with StringUtil.areEqual, and the hash combines the same two fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Objects;

public class ComputerAnalysisConnectionParamsAdto implements Serializable{
	
	private static final long serialVersionUID = -4742848071463561649L;
	
	public String bucketName;
	public String path;
	
	protected ComputerAnalysisConnectionParamsAdto() {}
	
	/**
	 * Copies both field references from other, which must not be null.
	 */
	public ComputerAnalysisConnectionParamsAdto(ComputerAnalysisConnectionParamsAdto other) {
		this(other.bucketName,other.path);
	}
	
	public ComputerAnalysisConnectionParamsAdto(String bucketName,String path){
		this.bucketName=bucketName;
		this.path=path;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a subclass instance never equals a base instance, even
		// when the fields match.
		if (getClass() != obj.getClass())
			return false;
		ComputerAnalysisConnectionParamsAdto other = (ComputerAnalysisConnectionParamsAdto) obj;
		return StringUtil.areEqual(bucketName, other.bucketName) 
				&& StringUtil.areEqual(path, other.path);
	}
	
	@Override
	public int hashCode() {
		// Objects.hash accepts null fields.
		return Objects.hash(bucketName,path);
	}
	
}
