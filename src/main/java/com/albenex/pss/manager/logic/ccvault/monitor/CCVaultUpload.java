/*
 * Tracks one upload's progress and stage and estimates its throughput. setStage notifies the
 * listener given at construction, while progress only records the latest cumulative amount.
 * getRate measures the amount uploaded since a checkpoint over whole seconds and moves the
 * checkpoint every 30 seconds.
 */
package com.albenex.pss.manager.logic.ccvault.monitor;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

public class CCVaultUpload {
    private final String id;
        
    private final String jobSignature;
    
    private final StatusChangeListener listener;
    private final long size;
    private final AtomicLong uploaded;
    private CCVaultUploadStage stage;
    
    // Rate calculation
    private Instant calcStartTime;
    private final AtomicLong uploadedSince;
    
    public CCVaultUpload(String jobSignature, String id, StatusChangeListener listener, long size) {
        this.jobSignature = jobSignature;
        this.id = id;
        this.listener = listener;
        this.size = size;
        this.uploaded = new AtomicLong();
        this.uploadedSince = new AtomicLong();
        this.stage = CCVaultUploadStage.Ready;
    }
    
    public long total() {
        return size;
    }
    
    public long uploaded() {
        return uploaded.get();
    }
    
    public long remaining() {
        // Becomes negative if a reported amount exceeds size.
        return size - uploaded.get();
    }
    
    /**
     * Amount is the cumulative total uploaded so far, not an increment; the first call starts the
     * rate clock.
     */
    public void progress(long amount) {
        if(calcStartTime == null) {
            calcStartTime = Instant.now();
        }
        uploaded.set(amount);
    }

    public CCVaultUploadStage getStage() {
        return stage;
    }

    /**
     * Every stage change, including to the same stage, calls the listener with this upload.
     */
    public void setStage(CCVaultUploadStage stage) {
        this.stage = stage;
        listener.changed(this);
    }

    public String getId() {
        return id;
    }

    public String getJobSignature() {
        return jobSignature;
    }

    // synchronized to ensure thread safety for rate calculations
    public synchronized double getRate() {
        if(calcStartTime == null) {
            return -1; // Indicates unknown/not started
        }
        
        long totalUploadedSoFar = uploaded.get();
        
        Instant now = Instant.now();
        long duration = Duration.between(calcStartTime, now).getSeconds();
        
        double rate = duration == 0 ? -1 : (double)(totalUploadedSoFar - uploadedSince.get()) / (double)duration;
        
        // Restart the measurement window every 30 seconds
        if(duration >= 30) {
            // Time duration now becomes 0
            calcStartTime = now;
            
            // Since amount will start recording from previous and nearest checkpoint
            uploadedSince.set(totalUploadedSoFar);
        }

        return rate;
    }
}
