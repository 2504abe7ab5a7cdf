/*
 * Holds a job's status message, percentage and stage counters, guarded by the object's own monitor
 * so one thread can report progress while others read it. The update methods report whether
 * anything actually changed, so callers can skip redundant notifications.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;

public class JobProgress implements Serializable {

	private static final long serialVersionUID = 1911823003461374498L;

	private String statusMessage;
	private int percentComplete;
	private int currentStage;
	private int totalStages;

	/**
	 * Resets every field and returns this, so a fresh instance can be set up in one chained
	 * expression such as new JobProgress().init().
	 */
	public JobProgress init() {
		
		synchronized ( this )
		{
			percentComplete = 0;
			statusMessage = "";
			currentStage = 0;
			totalStages = 0;
		}
		
		return this;
	}

	public String getStatusMessage() {
		synchronized ( this )
		{
			return statusMessage;
		}
	}

	public int getPercentComplete() {
		synchronized ( this )
		{
			return percentComplete;
		}
	}
	
	public int getCurrentStage() {
		synchronized ( this )
		{
			return currentStage;
		}
	}
	
	public int getTotalStages() {
		synchronized ( this )
		{
			return totalStages;
		}
	}
	
	/**
	 * Changes only the message and percentage, re-passing the current stage values. Those are read
	 * through the getters, each under its own short lock, before the four-argument overload locks
	 * again.
	 */
	public boolean update( String message, int percentComplete )
	{
		return update(message, percentComplete, getCurrentStage(), getTotalStages() );
	}

	/**
	 * Returns true if at least one of the four fields differs. For example, update("copying", 50,
	 * 1, 3) on a reset object returns true, and repeating the same call returns false. The
	 * getStatusMessage call inside the synchronized block re-enters the same monitor, which Java
	 * permits.
	 */
	public boolean update( String message, int percentComplete, int currentStage, int totalStages )
	{
		synchronized ( this )
		{
			boolean changed = false;

			if ( !StringUtil.areEqual(message, getStatusMessage()) ) 
			{
				this.statusMessage = message;
				changed = true;
			}
				
			if ( percentComplete != this.percentComplete )
			{
				this.percentComplete = percentComplete;
				changed = true;
			}

			if ( currentStage != this.currentStage )
			{
				this.currentStage = currentStage;
				changed = true;
			}

			if ( totalStages != this.totalStages )
			{
				this.totalStages = totalStages;
				changed = true;
			}

			return changed;
		}
	}
	
	/**
	 * Copies only the message and percentage; this object keeps its stage counters. The source's
	 * monitor is released before update takes this object's monitor, so the two locks are never
	 * held together.
	 */
	public void copyFrom( JobProgress src ) {
		String message;
		int percent;
		synchronized ( src )
		{
			message = src.statusMessage;
			percent = src.percentComplete;
		}
		update( message, percent);
	}

	/**
	 * Hash and equality use only the percentage and message, so two objects differing only in
	 * stage counts are equal.
	 */
	@Override
	public int hashCode() {
		return ObjectUtil.hashCode(percentComplete, statusMessage);
	}
	
	@Override
	public final boolean equals( final Object object ) {
		if ( object == this )
			return true;

		if ( !(object instanceof JobProgress) )
			return false;
		
		final JobProgress progress = (JobProgress) object;
		
		return ObjectUtil.areEqual(this.percentComplete, progress.percentComplete) && ObjectUtil.areEqual(this.statusMessage, progress.statusMessage);
	}

	@Override
	public String toString() {
		return getStatusMessage() + " (" + getPercentComplete() + "%)";
	}
}
