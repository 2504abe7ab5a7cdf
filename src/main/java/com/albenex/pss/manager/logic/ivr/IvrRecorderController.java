/*
 * Runs local video recording for the IVR unit, deciding when the recorder runs from GPIO-derived
 * inputs (user control, auto record, auto start and auto stop), user button actions, free footage
 * space and recorder failures, with all decisions made under one mutex. Construction starts
 * prerecording on every channel, recovers incomplete recordings, may hold back the last one for
 * resuming, and then registers a GPIO listener whose callback feeds updateRecordingControl.
 * startRecording and stopRecording flip the recording flag and drive the recorder and the optional
 * GPS recorder. The recorder calls back through RecorderServices to open a session controller and
 * to report failures. Each change is published to server listeners, the derived state and error
 * GPIO outputs and a system warning, and shutdown detaches everything and waits for the recorder.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.ivr.IvrChannelManager;
import com.albenex.pss.ivr.gpio.DerivedGpioInput;
import com.albenex.pss.ivr.gpio.GpioExpressionListener;
import com.albenex.pss.ivr.gpio.GpioExpressionManagerImpl;
import com.albenex.pss.ivr.gpio.GpioLevel;
import com.albenex.pss.ivr.gpio.GpioValue;
import com.albenex.pss.ivr.gpio.InvalidGpioExpressionException;
import com.albenex.pss.ivr.gps.LocalGpsSource;
import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.ivr.recorder.AbnormalRecordingStopReason;
import com.albenex.pss.ivr.recorder.LocalVideoInputRecordSession;
import com.albenex.pss.ivr.recorder.LocalVideoInputRecorder;
import com.albenex.pss.ivr.recorder.LocalVideoInputRecorderServices;
import com.albenex.pss.ivr.recorder.RecorderBurninGenerator;
import com.albenex.pss.manager.clientserver.PssServerListener.FilesystemUsageListener;
import com.albenex.pss.manager.clientserver.PssServerListener.StickyLoginListener;
import com.albenex.pss.manager.clientserver.PssServerListener.SystemPowerStateListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.filestore.FileStorageBytes;
import com.albenex.pss.manager.logic.ivr.IvrBehaviourConfigDto.RecordingPolicy;
import com.albenex.pss.manager.logic.ivr.IvrButtonsConfigDto.IvrButtonDto;
import com.albenex.pss.manager.logic.ivr.IvrRecordingOwnerPolicy.PolicyVariables;
import com.albenex.pss.manager.logic.ivr.devAgent.IvrDevAgentRecorderStateProvider;
import com.albenex.pss.manager.logic.livestats.LiveStatsTracker;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.filesystem.Filesystem.FileSpaceCategory;
import com.albenex.pss.manager.model.monitor.IvrRecordingErrorWarning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspTimingAnalyzer;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.mp4.Mp4Builder.FileType;

import io.netty.channel.nio.NioEventLoopGroup;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Also serves recorder state to the dev agent through getIncidentCreateName.
 */
public class IvrRecorderController extends BaseLogic implements IvrDevAgentRecorderStateProvider {

    private static final Log LOG = Log.makeLog();

    /**
     * Used when the policy gives a file duration of 0.
     */
    private static final int DEFAULT_FILE_DURATION_SECS = 300;
    /**
     * A recording interrupted by power loss is resumed only if the server was last up within this
     * many seconds.
     */
    private static final int MAX_POWER_OFF_RESUME_RECORDING_SECS = 180;
    /**
     * Delay before a recorder error is cleared and recording retried while auto recording is
     * forced.
     */
    private static final int AUTO_RETRY_SECS = 10;

    private IvrChannelManager channelManager;
    private GpioExpressionManagerImpl gpioManager;
    private GpioExpressionListener gpioListener;
    private ScheduledExecutorService executor;
    private ExecutorService recoveryExecutor;
    private GpsRecorder gpsRecorder;
    private IvrRecorderBurninProvider burninProvider;
    private LocalVideoInputRecorder recorder;
    private int fileDurationSecs;
    private Duration audioPrerecordTime;
    private Duration videoPrerecordTime;
    private IvrRecordingOwnerTracker ownerTracker;

    /**
     * User taken from the audit session when a user started the recording; null when it was
     * started automatically or has been turned into a forced recording. PolicyVars exposes it to
     * the owner tracker as the user who pressed the button.
     */
    private PssUserOrGroup manualRecordStartOperator;
    /**
     * Guards the recording state below; GPIO callbacks, recorder callbacks, the retry timer,
     * server listeners and public calls all take it.
     */
    private final Object recordingControlMutex = new Object();
    private AuditSession recordAuditSession;
    /**
     * Keyed by button identifier, so toggling the same button twice removes it.
     */
    private Map<String, IvrButtonDto> activeButtons = new HashMap<>();
    /**
     * Last incomplete recording that was still marked as recording at startup, held until the GPIO
     * states decide whether to resume it or recover it in the background.
     */
    private IvrRecordingController recoveringRecording;
    /**
     * Set by RecorderServices.startRecording and cleared by doStopRecording.
     */
    private IvrRecordingSessionController recordSession;
    /**
     * Intended recording state; the recorder's own isRecording is checked separately before
     * starting or stopping it.
     */
    private boolean recording;

    private boolean userCanStartStop;
    private boolean canSetRecordingProperties = true;
    private boolean unknownRecorderError;
    private boolean outOfSpaceError;
    private DerivedGpioInput recordingStateGpio,recordingErrorGpio,stickyLoginGpio;
    private IvrRecorderListener listener;
    private RecordingPolicy recordingPolicy;
    /**
     * Free footage bytes below this count as out of space (see computeOutOfSpace).
     */
    private long spaceRequiredForRecordingStart;
    /**
     * Stays UNKNOWN until the first GPIO callback, and while UNKNOWN the recovery decision is
     * deferred.
     */
    private GpioValue gpioUserControl=GpioValue.UNKNOWN;

    private GpioValue gpioAutoRecord=GpioValue.UNKNOWN;
    private IvrRecordingErrorWarning warning;
    /**
     * Non-null while a forced-mode retry is pending, so at most one retry is scheduled at a time.
     */
    private ScheduledFuture<?> autoClearErrorTimer;

    public IvrRecorderController(Logic logic,PssServerListenerSet listeners,IvrChannelManager channelManager,LocalGpsSource gpsSource,
            GpioExpressionManagerImpl gpioManager,RecordingPolicy recordingPolicy,NioEventLoopGroup executor,Instant lastServerUptime,
            DerivedGpioInput recordingStateGpio,DerivedGpioInput recordingErrorGpio,DerivedGpioInput stickyLoginGpio) {
        super(logic,listeners);
        this.channelManager=channelManager;
        this.gpioManager=gpioManager;
        this.executor=executor;
        // For example, a policy value of 0 gives 300 second files and 600 gives 600 second files.
        this.fileDurationSecs=recordingPolicy.fileDurationSecs==0 ? DEFAULT_FILE_DURATION_SECS : recordingPolicy.fileDurationSecs;
        this.videoPrerecordTime=Duration.ofSeconds(recordingPolicy.videoPrerecordTime);
        this.audioPrerecordTime=Duration.ofSeconds(recordingPolicy.audioPrerecordTime);
        this.recordingPolicy=recordingPolicy;
        this.recordingStateGpio=recordingStateGpio;
        this.recordingErrorGpio=recordingErrorGpio;
        this.stickyLoginGpio=stickyLoginGpio;

        this.burninProvider=new IvrRecorderBurninProvider(videoPrerecordTime,audioPrerecordTime);
        // Prerecording starts before any recording, so the configured prerecord time is buffered
        // by the time recording begins.
        channelManager.getChannels().forEach(ch->burninProvider.startPrerecord(ch));

        // RecorderServices is how the recorder calls back into this controller.
        recorder=new LocalVideoInputRecorder(new RecorderServices());
        spaceRequiredForRecordingStart=recorder.getSpaceRequiredToStartRecording();
        // PolicyVars gives the tracker live reads of the start operator and the default and sticky
        // login users.
        ownerTracker=new IvrRecordingOwnerTracker(recordingPolicy,new PolicyVars());
        listeners.addServerListener(listener=new IvrRecorderListener());

        // Only record GPS when a GPS source is available
        if(gpsRecorder==null && gpsSource!=null) {
            // The GPS recorder's block is later used as the GPS burn-in text.
            gpsRecorder=new GpsRecorder(logic,channelManager,gpsSource);
        }

        // Recovery runs before the GPIO listener is added, so recoveringRecording is already set
        // when the first GPIO states arrive.
        recoverRecordings(lastServerUptime);
        this.outOfSpaceError=computeOutOfSpace(logic.fileStorageLogic().getAllStorageUse());
        updateWarning();

        // Registered last, after recovery and the out-of-space state are known, because the
        // callback reads both.
        gpioListener=this::gpioStatesUpdated;
        setupGpioListener();
    }

    private void recoverRecordings(Instant lastServerUptime) {
        // A null uptime is treated as now, which keeps the last recording eligible for resuming.
        if(lastServerUptime==null) lastServerUptime=Instant.now();

        List<IvrRecordingController> recordings=logic.ivrLogic().getRecordingsManager().getIncompleteRecordings();
        // Only the newest incomplete recording can be resumed, and only if it was still recording
        // when the server stopped.
        if(!recordings.isEmpty() && recordings.get(recordings.size()-1).isRecording()) {
            // For example, an uptime 200 seconds ago is older than the 180 second window, so that
            // recording is recovered like the others instead.
            if(lastServerUptime.isBefore(Instant.now().minusSeconds(MAX_POWER_OFF_RESUME_RECORDING_SECS))) {
                LOG.info("Not resuming in progress recording: %s < %s - %ss",lastServerUptime,Instant.now(),MAX_POWER_OFF_RESUME_RECORDING_SECS);
            } else {
                recoveringRecording=recordings.get(recordings.size()-1);
                // Removed from the list so the loop below does not also recover it.
                recordings.remove(recoveringRecording);
            }
        }
        if(recoveringRecording!=null) {
            LOG.info("%s recordings require recovery + 1 recording being resumed",recordings.size());
        } else {
            LOG.info("%s recordings require recovery",recordings.size());
        }

        // Each other recording is recovered by its own session controller on the shared recovery
        // executor.
        for(IvrRecordingController recording: recordings) {
            IvrRecordingSessionController controller=new IvrRecordingSessionController(logic,listeners,ownerTracker);
            controller.recover(recording,true,getRecoveryExecutor());
        }
    }

    public void shutdown(boolean willRestart) {
        // Removed first, so power, login and space events no longer reach this controller during
        // shutdown.
        listeners.removeServerListener(listener);

        synchronized(recordingControlMutex) {
            // On restart the live session is suspended before doStopRecording drops the reference
            // to it.
            if(willRestart && recordSession!=null) {
                recordSession.suspendUntilRestart();
            }
            gpioManager.removeListener(gpioListener);
            // With these flags cleared, later user start, stop and toggle calls do nothing.
            userCanStartStop=false;
            unknownRecorderError=false;
            canSetRecordingProperties=false;
            recording=false;
            stopAutoClearErrorTimer();
            doStopRecording();
            recorder.shutdown();
        }

        // The wait happens outside the mutex, so recorder callbacks that take it, such as
        // recordingFailed, can still finish.
        try {
            recorder.waitForCompletion();
        } catch(InterruptedException e) {
            LOG.error(e, "Error shutting down IVR recorder");
        }

        if(gpsRecorder!=null) {
            gpsRecorder.waitForCompletion();
        }
        // Only shut down if recovery ever created it.
        if(recoveryExecutor!=null) recoveryExecutor.shutdown();

        if(burninProvider!=null) {
            burninProvider.shutdown();
        }
    }

    public boolean isRecording() {
        synchronized(recordingControlMutex) {
            return recording;
        }
    }

    @Override
    public String getIncidentCreateName() {
        synchronized(recordingControlMutex) {
            return recordSession==null ? null : recordSession.getIncidentCreateName();
        }
    }

    public List<IvrButtonDto> getActiveButtons() {
        synchronized(recordingControlMutex) {
            return new ArrayList<>(activeButtons.values());
        }
    }

    public boolean canUserStartStop() {
        synchronized(recordingControlMutex) {
            // Out of space hides starting but still lets the user stop a running recording.
            return userCanStartStop && (!outOfSpaceError || recording);
        }
    }

    public boolean canSetRecordingProperties() {
        return canSetRecordingProperties;
    }

    public void userStartRecording(AuditSession auditSession) {
        synchronized(recordingControlMutex) {
            if(userCanStartStop && !outOfSpaceError) {
                // The buttons are set again from a copy of the current set before starting, and
                // startRecording does nothing more if a recording is already running.
                updateRecordSettings(auditSession,getActiveButtons()).startRecording();
            }
        }
    }

    public void userStopRecording() {
        synchronized(recordingControlMutex) {
            if(userCanStartStop) {
                stopRecording();
            }
        }
    }

    public void userToggleButton(AuditSession auditSession,IvrButtonDto btn) {
        synchronized(recordingControlMutex) {
            // False only after shutdown.
            if(!canSetRecordingProperties) return;

            recordAuditSession=auditSession;
            // A button that was already active is switched off. Otherwise every button in an
            // exclusive group with it is removed before it is added; with an exclusive group {A,B}
            // and A active, toggling B leaves only B.
            if(activeButtons.remove(btn.identifier)==null) {
                logic.ivrLogic().getButtonGroupsForButton(btn.identifier).stream()
                        .filter(g->g.exclusive)
                        .forEach(g->g.buttons.forEach(b->activeButtons.remove(b)));
                activeButtons.put(btn.identifier,btn);
            }
            // A running session gets the new buttons straight away.
            updateRecordSession();
            if(recording) {
                fireIvrRecordingStateChanged();
            } else if(userCanStartStop && !outOfSpaceError) {
                startRecording();
            }
        }
    }

    /**
     * Called with the mutex held. A null operator means an automatic start.
     */
    private void startRecording() {
        PssUserOrGroup operator=recordAuditSession==null ? null : recordAuditSession.getPssUser();
        if(recording) {
            // An automatic start arriving during a user-started recording turns it into a forced
            // recording by dropping the operator.
            if(operator==null && manualRecordStartOperator!=null) {
                LOG.info("Treat in progress recording as forced");
                manualRecordStartOperator=null;
                ownerTracker.update(false);
            }
            return;
        }
        LOG.info("Start recording %s",operator);

        recording=true;
        unknownRecorderError=false;
        manualRecordStartOperator=operator;
        // Tells the owner tracker whether a user started this recording.
        ownerTracker.update(operator!=null);
        doStartRecording();
        updateWarning();
        fireIvrRecordingStateChanged();
    }

    /**
     * recordSession is not set here; it is set when the recorder calls
     * RecorderServices.startRecording.
     */
    private void doStartRecording() {
        if(!recorder.isRecording()) {
            recorder.record();
        }

        if(gpsRecorder!=null) {
            gpsRecorder.start();
        }
    }

    /**
     * Returns this so a call to startRecording can follow.
     */
    private IvrRecorderController updateRecordSettings(AuditSession auditSession,List<IvrButtonDto> activeButtons) {
        this.recordAuditSession=auditSession;
        // Callers pass getActiveButtons(), which is a fresh copy, so clearing the map first does
        // not empty the list being copied. A null list leaves no buttons active.
        this.activeButtons.clear();
        if(activeButtons!=null) {
            activeButtons.forEach(b->this.activeButtons.put(b.identifier,b));
        }
        return updateRecordSession();
    }

    private IvrRecorderController updateRecordSession() {
        if(recordSession!=null) {
            recordSession.updateActiveButtons(recordAuditSession,activeButtons.values());
        }
        return this;
    }

    private void stopRecording() {
        // Does nothing when not recording, so repeated stop triggers are harmless.
        if(!recording) return;

        LOG.info("Stop recording");
        recording=false;
        manualRecordStartOperator=null;
        doStopRecording();
        fireIvrRecordingStateChanged();
        updateWarning();
    }

    private void fireIvrRecordingStateChanged() {
        listeners.fireIvrRecordingStateChanged();
        recordingStateGpio.setGpioLevel(GpioLevel.fromBool(recording));
        // For example, out of space while recording keeps this low, and it goes high once the
        // recording has stopped.
        recordingErrorGpio.setGpioLevel(GpioLevel.fromBool(unknownRecorderError || (outOfSpaceError && !recording)));
    }

    private void doStopRecording() {
        // Cleared before the buttons are reset, so updateRecordSession does not push the emptied
        // button set into the ending session.
        recordSession=null;
        updateRecordSettings(null,null);
        if(recorder.isRecording()) {
            recorder.stop();
        }

        if(gpsRecorder!=null) {
            gpsRecorder.stop();
        }
    }

    /**
     * Indexes follow the order of expressions in setupGpioListener: user control level, auto
     * record level, auto start event, auto stop event. The two levels are stored, while the events
     * are passed on for this call only.
     */
    private void gpioStatesUpdated(GpioValue states[]) {
        synchronized(recordingControlMutex) {
            gpioUserControl=states[0];
            gpioAutoRecord=states[1];
            boolean gpioAutoStart=states[2].isActive();
            boolean gpioAutoStop=states[3].isActive();
            updateRecordingControl(gpioAutoStart,gpioAutoStop,false);
        }
    }

    private void setOutOfSpace(boolean outOfSpace) {
        synchronized(recordingControlMutex) {
            // Acts only on a change. Regaining space also clears the recorder error, which lets
            // recording start again.
            if(outOfSpace!=outOfSpaceError) {
                outOfSpaceError=outOfSpace;
                if(!outOfSpace) unknownRecorderError=false;
                updateRecordingControl(false,false,false);
            }
        }
    }

    private void updateRecordingControl(boolean gpioAutoStart,boolean gpioAutoStop,boolean forceStop) {
        synchronized(recordingControlMutex) {
            boolean fireChanged=false;

            LOG.info("GPIO recording control: userControl=%s, autoRecord=%s, autoStart=%s, autoStop=%s, oos=%s, err=%s (state: %s/%s)",
                    gpioUserControl,gpioAutoRecord,gpioAutoStart,gpioAutoStop,outOfSpaceError,unknownRecorderError,recording,manualRecordStartOperator);

            // When a GPIO value gives no answer, the current state is kept.
            boolean userControl=gpioUserControl.orElse(userCanStartStop);
            boolean autoRecord=gpioAutoRecord.orElse(recording);

            // A change of control mode alone still publishes a state change, through fireChanged.
            if(userCanStartStop!=userControl) {
                userCanStartStop=userControl;
                if(userControl && unknownRecorderError) {
                    // Clear unknown error flag once the user has control
                    unknownRecorderError=false;
                    stopAutoClearErrorTimer();
                }
                fireChanged=true;
            }

            // The held-back recording is resolved exactly once: it is resumed, or it is handed to
            // background recovery and cleared.
            if(recoveringRecording!=null) {
                // Delay decision to resume/discard interrupted recording until we know the GPIO states.

                // NB: if autoStop or outOfSpaceError then we can immediately abandon recording
                if(!gpioAutoStop && !outOfSpaceError) {
                    // These returns skip the rest of the method, so no trigger is acted on until
                    // the needed GPIO states are known.
                    if(gpioUserControl==GpioValue.UNKNOWN) {
                        LOG.info("Defer recoding recovery decision until user control state is known");
                        return;
                    } else if(!userControl && gpioAutoRecord==GpioValue.UNKNOWN) {
                        LOG.info("Defer recoding recovery decision until auto record state is known");
                        return;
                    }
                }
                // Resuming only sets the flag and starts the recorder;
                // RecorderServices.startRecording then continues the held-back recording in the
                // new session.
                if(!gpioAutoStop && !outOfSpaceError && (userControl || autoRecord)) {
                    LOG.info("Recovering/resuming recording...");
                    recording=true;
                    doStartRecording();
                    fireChanged=true;
                }
                if(recoveringRecording!=null && !recording) {
                    LOG.info("Not resuming recording - autoStop=%s, userControl=%s, autoRec=%s, oos=%s",gpioAutoStop,gpioUserControl,gpioAutoRecord,outOfSpaceError);
                    IvrRecordingSessionController controller=new IvrRecordingSessionController(logic,listeners,ownerTracker);
                    controller.recover(recoveringRecording,true,getRecoveryExecutor());
                    recoveringRecording=null;
                }
            }

            // Work out start/stop triggers for user controlled / auto controlled mode.
            if(recording) {
                // While recording, an auto start edge has no effect.
                gpioAutoStart=false;
            }
            // In auto mode the auto record level replaces the edges. It starts recording when
            // idle, or when a user owns the recording so that it becomes forced, and it stops
            // recording when the level is off. For example, auto record going on during a
            // user-started recording makes startRecording drop the operator.
            if(!userControl) {
                // Auto recording control
                gpioAutoStart=autoRecord && (!recording || manualRecordStartOperator!=null);
                gpioAutoStop=!autoRecord && recording;
            }

            // Stopping wins over starting. forceStop comes from recordingFailed, and any recorder
            // error stops the recording.
            if(recording && (forceStop || gpioAutoStop || unknownRecorderError)) {
                stopRecording();
            } else if(gpioAutoStart && !outOfSpaceError && !unknownRecorderError) {
                // Automatic starts have no audit session and keep the current buttons.
                updateRecordSettings(null,getActiveButtons()).startRecording();
            } else if(fireChanged) {
                fireIvrRecordingStateChanged();
            }

            // In forced-recording mode, clear a recorder error after a delay and retry recording.
            if(!userControl && autoRecord && unknownRecorderError && !outOfSpaceError && autoClearErrorTimer==null) {
                // For example, after an error in forced mode, 10 seconds later the error is
                // cleared and this method runs again; with auto record still on and not recording,
                // recording starts again.
                LOG.info("Error in forced-recording mode - retry recording in %s seconds",AUTO_RETRY_SECS);
                autoClearErrorTimer=executor.schedule(()->{
                    synchronized(recordingControlMutex) {
                        // If the timer was cancelled after the task began, the field is already
                        // null and the task does nothing.
                        if(autoClearErrorTimer!=null) {
                            autoClearErrorTimer=null;
                            if(unknownRecorderError && !outOfSpaceError) {
                                LOG.info("Auto retry forced-recording while in error state");
                                unknownRecorderError=false;
                                updateRecordingControl(false,false,false);
                            }
                        }
                    }
                },AUTO_RETRY_SECS,TimeUnit.SECONDS);
            }

            updateWarning();
        }
    }

    private void stopAutoClearErrorTimer() {
        if(autoClearErrorTimer!=null) {
            // cancel(false) does not interrupt a running task; nulling the field below is what
            // makes that task skip its work.
            autoClearErrorTimer.cancel(false);
        }
        autoClearErrorTimer=null;
    }

    private void updateWarning() {
        AbnormalRecordingStopReason warningReason;
        // Out of space is only reported once recording has stopped, which matches the error GPIO
        // output.
        if(outOfSpaceError && !recording) {
            warningReason=AbnormalRecordingStopReason.OUT_OF_SPACE;
        } else if(unknownRecorderError) {
            warningReason=AbnormalRecordingStopReason.ERROR;
        } else {
            warningReason=null;
        }

        if(warningReason!=null) {
            // A warning is raised when there is none yet or its reason has changed, and it is
            // cleared once no reason remains.
            if(warning==null || warning.getError()!=warningReason) {
                LOG.info("Raising %s recorder warning",warningReason);
                logic.addWarning(warning=new IvrRecordingErrorWarning(warningReason));
            }
        } else if(warning!=null) {
            LOG.info("Clearing %s recorder warning",warning.getError());
            logic.clearWarning(warning);
            warning=null;
        }
    }

    private void setupGpioListener() {
        try {
            // The order of these four expressions sets the indexes of the states array in
            // gpioStatesUpdated.
            gpioManager.addListener(gpioListener
                    ,gpioManager.getLevel(recordingPolicy.userControl,true)
                    ,gpioManager.getLevel(recordingPolicy.autoRecord,false)
                    ,gpioManager.getEvent(recordingPolicy.autoStart)
                    ,gpioManager.getEvent(recordingPolicy.autoStop));
        } catch(InvalidGpioExpressionException e) {
            // An invalid policy makes construction or systemResumed fail with an Error.
            throw new Error("Invalid recording policy",e);
        }
    }

    private Executor getRecoveryExecutor() {
        if(recoveryExecutor==null) {
            // Created lazily and shared by every recovery, so shutdown only stops it if it exists.
            recoveryExecutor=ThreadUtil.newZeroOrOneThreadExecutor("ivr-rec-recover",0);
        }
        return recoveryExecutor;
    }

    private class PolicyVars implements PolicyVariables {
        @Override public PssUserOrGroup getUserWhoPressedButton() {return manualRecordStartOperator;}
        @Override public PssUserOrGroup getDefaultUser() {return logic.getDefaultUser();}
        @Override public PssUserOrGroup getStickyLoginUser() {return logic.getStickyLoginUser();}
    }
    
    private class RecorderServices implements LocalVideoInputRecorderServices {
        /**
         * Taken once, when the recorder services are created.
         */
        LiveStatsTracker statsTracker=logic.getLiveStatsTracker();
        @Override public ScheduledExecutorService getExecutor() {return executor;}
        @Override public List<LocalVideoChannel> getChannels() {return channelManager.getChannels();}
        /**
         * Every channel is recorded as H.264 video with AAC audio, and every file is MP4.
         */
        @Override public AvStreamConstraints getAvStreamConstraints(LocalVideoChannel input) {
            AvStreamConstraints c=new AvStreamConstraints();
            c.audioCodec=Codec.AAC;
            c.videoCodec=Codec.H264;
            return c;
        }
        @Override public FileType getFileType(boolean hasAudio) {return FileType.MP4;}
        @Override public boolean rollFileWhenNoAudioOrVideo() {return false;}
        @Override
        public void recordingFailed(AbnormalRecordingStopReason reason) {
            // A failure is ignored unless recording is intended.
            synchronized(recordingControlMutex) {
                if(recording) {
                    LOG.info("Recording failed %s",reason);
                    switch(reason) {
                        // The flags are set before the forced update, so that update stops the
                        // recording and updateWarning reports the reason. For example,
                        // OUT_OF_SPACE stops the recording and then raises the error output and
                        // the out-of-space warning.
                        case ERROR: unknownRecorderError=true; break;
                        case OUT_OF_SPACE: outOfSpaceError=true; break;
                    }
                    // force recording to stop (do not rely on GPIO to flip)
                    updateRecordingControl(false,false,true);
                }
            }
        }
        @Override public int getFileDurationSecs() {return fileDurationSecs;}
        @Override public Duration getVideoPrerecordTime() {return videoPrerecordTime;}
        @Override public Duration getAudioPrerecordTime() {return audioPrerecordTime;}
        @Override public String getGpsBurnin() {return gpsRecorder==null ? null:gpsRecorder.getBlock();}
        @Override public void bytesWritten(int bytes) {statsTracker.trackFootageBytesWritten(bytes);}
        @Override public boolean enableTimingAnalysis() {return logic.getInitSettings().getEnableIvrRecorderTimingAnalysis();}
        @Override
        public LocalVideoInputRecordSession startRecording() {
            // A new session controller is made for each recording start.
            recordSession=new IvrRecordingSessionController(logic,listeners,ownerTracker);
            if(recoveringRecording!=null) {
                // A held-back recording is continued by this session rather than started fresh,
                // and it is cleared so it is used only once.
                recordSession.recover(recoveringRecording,false,getRecoveryExecutor());
                recoveringRecording=null;
            } else {
                recordSession.updateActiveButtons(recordAuditSession,getActiveButtons());
                recordSession.start();
            }
            return recordSession;
        }
        @Override public RecorderBurninGenerator createBurninGenerator(LocalVideoChannel input,RtspTimingAnalyzer timingAnalyzer) {
            return burninProvider.createBurninGenerator(input,timingAnalyzer);
        }
        @Override public RecorderBurninGenerator createJsonBurninGenerator(LocalVideoChannel input,RtspTimingAnalyzer timingAnalyzer) {
            return burninProvider.createJsonBurninGenerator(input,timingAnalyzer);
        }
    }

    private class IvrRecorderListener implements 
        SystemPowerStateListener,StickyLoginListener,FilesystemUsageListener
    {
        /**
         * Stopping takes the mutex here; the listener is removed so GPIO changes
         * cannot restart recording while suspended.
         */
        @Override public void systemSuspended() {
            // Once suspended, there are no GPIO callbacks until systemResumed adds the listener
            // again, and the fresh states then decide recording.
            synchronized(recordingControlMutex) {
                stopRecording();
                gpioManager.removeListener(gpioListener);
            }
        }
        @Override public void systemResumed() {setupGpioListener();}
        @Override public void stickyLoginUpdated(PssUserOrGroup user) {
            // The owner tracker re-evaluates ownership, and the sticky login output goes high
            // while a user is logged in.
            ownerTracker.update(null);
            stickyLoginGpio.setGpioLevel(GpioLevel.fromBool(user!=null));
        }
        @Override
        public void filesystemBytesAltered(Map<FileSpaceCategory,FileStorageBytes> storageData) {
            // setOutOfSpace acts only if the result differs from the current state.
            setOutOfSpace(computeOutOfSpace(storageData));
        }
    }

    private boolean computeOutOfSpace(Map<FileSpaceCategory,FileStorageBytes> storageData) {
        // Missing footage data counts as zero free space and therefore as out of space. For
        // example, 100 units maximum with 99 used leaves 1, which is out of space if starting
        // needs more than 1.
        FileStorageBytes space=storageData.get(FileSpaceCategory.FOOTAGE);
        long spaceAvailable=space==null ? 0 : space.maxBytes-space.usedBytes;
        return spaceAvailable<spaceRequiredForRecordingStart;
    }
}
