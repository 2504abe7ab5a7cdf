package com.albenex.pss.ivr.input.ptz;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Controller for a single local PTZ device. Moves are staged with move() and sent by applyMoves().
 */
public interface LocalPtzController {
    /**
     * Does the PTZ controller support a feature?
     */
    boolean supports(PtzFeature feature);

    /**
     * Synchronize move state when calling several methods to specify the movement of the PTZ (at a minimum applyMoves()).
     */
    Object moveSynchronization();

    /**
     * Move a feature with the given speed Negative speed represents downwards (tilt), left pan or zoom out.
     * 
     * Synchronize move state when calling several methods to specify the movement.
     */
    void move(PtzFeature feature, double speedRatio);
    
    /**
     *  Apply any requested moves. Specify the maximum duration in milliseconds to allow the move to operate before it's automatically stopped.
     */
    void applyMoves(int durationToStop);

    /**
     * Retrieve device presets, returning null if not supported or unable to retrieve the presets
     */
    void getPresets(Consumer<List<String>> receiver);
    
    /** Retrieve presets synchronously */
    default List<String> getPresetsSync() throws InterruptedException {
        AtomicReference<List<String>> holder = new AtomicReference<List<String>>();
        synchronized (holder) {
            getPresets(presets-> {
                synchronized (holder) {
                    holder.set(presets);
                    holder.notify();
                }
            });
            // The lock is held while calling getPresets and released by wait, so the callback
            // cannot notify before waiting begins. The call returns null on a 5 s timeout or if
            // presets are unsupported.
            holder.wait(5000);
        }
        return holder.get();
    }
    
    /**
     * Go to a preset.
     */
    void gotoPreset(String preset);
    
    /** 
     * Create a new preset.
     */
    void createPresetFromCurrentPosition(String name, Runnable onComplete);
    
    /**
     * Remove a preset.
     */
    void removePreset(String preset, Runnable onComplete);

    /**
     * Stop all movement.
     */
    default void allStop() {
        synchronized (moveSynchronization()) {
            if (supports(PtzFeature.PAN)) {
                move(PtzFeature.PAN, 0);
            }
            if (supports(PtzFeature.TILT)) {
                move(PtzFeature.TILT, 0);
            }
            if (supports(PtzFeature.ZOOM)) {
                move(PtzFeature.ZOOM, 0);
            }
            // A duration of 0 still sends the stops. Any later non-zero move is then auto-stopped
            // almost immediately.
            applyMoves(0);
        }
    }
}
