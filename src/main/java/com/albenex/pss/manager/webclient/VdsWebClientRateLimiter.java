/*
 * Paces outgoing data so a transfer keeps to the rate that RateLimitEvaluator gives for each
 * priority. getNextChunkSize picks how much to send next, and getTimeToWait then charges the bytes
 * actually sent against a bit budget and returns the pause needed. The budget and its timestamp
 * are shared between calls and only change inside a lock on this object. Once the evaluator
 * reports it is not limiting, chunks are always maxSize and waits are always zero.
 */
package com.albenex.pss.manager.webclient;

import com.albenex.pss.manager.logic.RateLimitEvaluator;
import com.albenex.pss.manager.model.vds.VdsRateLimitProfile;
import com.albenex.pss.util.http.HttpConnectionRateLimiter;

public class VdsWebClientRateLimiter implements HttpConnectionRateLimiter {

  private RateLimitEvaluator evaluator;
  private long lastTimeStamp;
  /**
   * Bits still allowed before a wait is needed; it can go negative, and the debt is then turned
   * into a wait.
   */
  private long bitBudget;

  /**
   * Constructor
   *
   */
  public VdsWebClientRateLimiter() {
    evaluator = new RateLimitEvaluator("VDS");
  }

  /**
   * Sets profile information to control the limit
   *
   * @param profile    profile to use
   */
  public void setProfile(VdsRateLimitProfile profile) {
    evaluator.setProfile(profile);
  }
	
  @Override
  public int getNextChunkSize(int priority, int minSize, int maxSize) {
    if (!evaluator.limiting()) {
      return maxSize;
    }

    long now = System.currentTimeMillis();
    final int bitsPerMillisecond;
    synchronized (this) {
      bitsPerMillisecond = evaluator.getBitsPerMillisecond(priority, now);
    }
    // Aims at about 25 ms of traffic, then clamps to [minSize, maxSize]; e.g. 100 bits/ms gives
    // 2500, kept when min is 1024 and max is 65536.
    long suggestedSize = bitsPerMillisecond * 25;
    final int chunkSize;
    if (suggestedSize < minSize) {
      chunkSize = minSize;
    } else if (suggestedSize > maxSize)  {
      chunkSize = maxSize;
    } else {
      chunkSize = (int) suggestedSize;
    }
    return chunkSize;
  }
  
  @Override
  public int getTimeToWait(int priority, int bytesUsed) {
    if (!evaluator.limiting()) {
      return 0;
    }
    long msToWait;
    synchronized (this) {
      long now = System.currentTimeMillis();
      int bitsPerMillisecond = evaluator.getBitsPerMillisecond(priority, now);
      // A zero rate is raised to 1 so the division below cannot divide by zero.
      if (bitsPerMillisecond == 0) {
        bitsPerMillisecond = 1;
      }
      if (bitsPerMillisecond == Integer.MAX_VALUE) {
        return 0;
      }
    
      // If more than 2 seconds did pass since last time we check, ignore history: probably a new command has started.
      // Or, we never run our code, initialize values
      long timePassed = now - lastTimeStamp;
      // The first call (lastTimeStamp 0), a clock that went backwards, or a gap over 2 s resets
      // the budget to 200 ms of bits; otherwise the elapsed time refills it, capped at 2000 ms of
      // bits, and a zero gap leaves it as it is.
      if (timePassed > 2000 || timePassed < 0) {
        bitBudget = bitsPerMillisecond * 200L;
      } else if (timePassed > 0) {
        bitBudget = Math.min(bitBudget + (bitsPerMillisecond * timePassed), bitsPerMillisecond * 2000L);
      }
      lastTimeStamp = now;
      bitBudget -= bytesUsed * 8;
    
      if (bitBudget < 0) {
        // Wait just long enough to repay the debt, at most 1 s; e.g. 100 bits/ms with a fresh
        // budget of 20000 and 5000 bytes used gives -20000, so 200 ms.
        msToWait = -bitBudget / bitsPerMillisecond;
        if (msToWait > 1000) {
          msToWait = 1000;
        }
      } else {
        msToWait = 0;
      }
    }
    return (int) msToWait;
  }
}
