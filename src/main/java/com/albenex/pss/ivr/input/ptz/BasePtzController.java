package com.albenex.pss.ivr.input.ptz;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.ivr.input.LocalVideoInputAuth;
import com.albenex.pss.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Base class for constructing different PTZ controllers. The general sequence of operations: - move() is used to
 * specify movements. applyMoves() executes all of the moves calling doExecuteMoveCommands() until all moves are
 * executed. We avoid issuing repeated commands and sending commands too often by watching for command completion.
 * 
 * Moves via [applyMoves] will be stopped automatically after the specified duration.
 * 
 * doExecuteMoveCommands() returns true if a command is being executed. finishedExecutingMoveCommand() should be
 * called on completing the executing commands.
 *
 */
public abstract class BasePtzController implements LocalPtzController {
    /**
     * Between these two comment lines, the second states the delay's role.
     */
    private static final Log LOG = Log.makeLog();
    /**
     * Delay before retrying after a failed move command.
     */
    private static final int RETRY_TIME_SECS = 2;
    /**
     * The auto-stop timer fires this many ms early, then runs the stop this many ms later. The
     * total equals the requested duration.
     */
    private static final int DELAY_AUTO_STOP_MS = 10;
    /**
     * Scales a move ratio of 1.0 to this command value when the config gives no speed.
     */
    private static final int DEFAULT_PTZ_SPEED = 100;

    private final ScheduledExecutorService executor;
    protected LocalVideoInputAuth auth;
    private HashMap<PtzFeature, FeatureState> featureState = new HashMap<>();
    private boolean executingMoveCommands;

    /**
     * State of a single feature
     *
     */
    protected class FeatureState {
        PtzFeature feature;
        /**
         * Incremented on each request or scheduling. A pending auto-stop only fires if no newer
         * request or schedule has happened since.
         */
        int requestSequenceNo;
        /** Requested by the user, will be applied after applyMoves() */
        int requested;
        /** In-progress processing by the server */
        int inProgress;
        /** Max speed */
        int speed;
        /** User updated since last applyMoves() */
        boolean userUpdated;
        /** Duration (ms) after which a request move will be auto-stopped to 0 */
        int autoStopDuration;

        FeatureState(PtzFeature feature, IvrPlatformConfigDto.PtzAxisConfig config) {
            this.feature = feature;
            this.speed = DEFAULT_PTZ_SPEED;
            if (config != null && config.speed != null)
                this.speed = config.speed;
        }

        void request(int c) {
            requestSequenceNo++;
            requested = c;
            userUpdated = true;
        }

        boolean shouldSend() {
            // Compares against the last successfully sent value, so repeated identical requests
            // send nothing.
            return requested != inProgress;
        }

        /**
         * On success, a non-zero move re-arms the auto-stop. On failure, the auto-stop is still
         * armed so the feature ends at 0 once sending works.
         */
        void sent(int c, boolean success) {
            if (success) {
                inProgress = c;
                if (c != 0 && requested != 0)
                    scheduleAutoStop();
            } else if (requested != 0) {
                scheduleAutoStop();
            }
        }

        private void scheduleAutoStop() {
            // Incrementing here also cancels any earlier pending auto-stop for this feature.
            final int seq = ++requestSequenceNo;
            executor.schedule(() -> {
                synchronized (featureState) {
                    if (seq == requestSequenceNo) {
                        LOG.info("%s Auto stop %s->0", feature, inProgress);
                        requested = 0;
                        requestSequenceNo++;
                        executor.schedule(() -> startExecutingMoveCommands(), DELAY_AUTO_STOP_MS,
                                TimeUnit.MILLISECONDS);
                    }
                }
            }, Math.max(0, this.autoStopDuration - DELAY_AUTO_STOP_MS), TimeUnit.MILLISECONDS);
        }
    }

    protected BasePtzController(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    protected FeatureState registerFeature(FeatureState feature) {
        FeatureState oldFeature = this.featureState.put(feature.feature, feature);
        // Only checked when assertions are enabled. Otherwise a duplicate silently replaces the
        // earlier state.
        assert oldFeature == null : "Duplicate feature registration for " + feature.feature;
        return feature;
    }

    public BasePtzController setAuth(String userName, String password) {
        auth = new LocalVideoInputAuth(userName, password);
        return this;
    }

    public void setAuth(LocalVideoInputAuth auth) {
        this.auth = auth;
    }

    @Override
    public boolean supports(PtzFeature feature) {
        switch (feature) {
        case PAN:
        case TILT:
        case ZOOM:
            return featureState.containsKey(feature);
        case PRESETS:
            return supportsPresets();
        }
        return false;
    }

    @Override
    public Object moveSynchronization() {
        return featureState;
    }

    @Override
    public void move(PtzFeature feature, double speed) {
        synchronized (featureState) {
            FeatureState fs = featureState.get(feature);
            if (fs != null)
                fs.request((int) Math.max(-100, Math.min(100, Math.round(speed * fs.speed))));
        }
    }

    @Override
    public void applyMoves(int durationToStop) {
        synchronized (featureState) {
            for (FeatureState fs : featureState.values()) {
                // Only features touched since the last applyMoves pick up the new auto-stop
                // duration.
                if (fs.userUpdated) {
                    fs.autoStopDuration = durationToStop;
                    fs.userUpdated = false;
                    if (fs.requested != 0 && !fs.shouldSend())
                        fs.scheduleAutoStop();
                }
            }
            startExecutingMoveCommands();
        }
    }

    private void startExecutingMoveCommands() {
        synchronized (featureState) {
            // At most one command is in flight. Completion calls finishedExecutingMoveCommand,
            // which sends the next pending change.
            if (!executingMoveCommands) {
                executingMoveCommands = true;
                if (!doExecuteMoveCommands())
                    executingMoveCommands = false;
            }
        }
    }

    /**
     * To be called from executing commands when a command has completed, and in particular finished moving to the user
     * requested state. Handles rescheduling of the next move request.
     */
    protected void finishedExecutingMoveCommand(boolean lastCommandSuccess) {
        synchronized (featureState) {
            // On failure the busy flag is cleared and a retry is scheduled. On success the next
            // pending command is sent immediately.
            if (!lastCommandSuccess) {
                executingMoveCommands = false;
                if (!lastCommandSuccess)
                    executor.schedule(() -> startExecutingMoveCommands(), RETRY_TIME_SECS, TimeUnit.SECONDS);
            } else if (!doExecuteMoveCommands()) {
                executingMoveCommands = false;
            }
        }
    }

    @Override
    public void getPresets(Consumer<List<String>> presetReceiver) {
        // Delivers null asynchronously, meaning presets are unsupported.
        executor.execute(()->presetReceiver.accept(null));
    }

    @Override
    public void gotoPreset(String preset) {
    }

    @Override
    public void createPresetFromCurrentPosition(String name, Runnable onComplete) {
        // Completes without doing anything, but still calls back on the executor.
        executor.execute(onComplete);
    }

    @Override
    public void removePreset(String name, Runnable onComplete) {
        executor.execute(onComplete);
    }

    /**
     * Initiate execution of any currently requested moves.
     * @return true if an executable command was available and execution started
     */
    protected abstract boolean doExecuteMoveCommands();

    protected boolean supportsPresets() {
        return false;
    }

}
