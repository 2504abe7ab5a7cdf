/*
 * All state changes run under the inherited mutex and follow a four-state lifecycle. connect asks
 * the initiator to start streaming. The result callback moves the state to INITIATED or back to
 * NOT_INITIATED and schedules a recheck that may initiate again. stopIfRequired arms an idle
 * timer; when it fires, the registered stream id is released and the parent's stop runs.
 * initiationId grows on every attempt and every kill, so callbacks and rechecks from an earlier
 * attempt do nothing. Timeout actions are scheduled on each kill and run only if nobody is
 * receiving by then.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

import com.albenex.pss.manager.logic.device.AlbenexStreamInitiator;
import com.albenex.pss.manager.logic.device.stream.AlbenexStreamRegistrationManager;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.Log;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Stream that asks the device to initiate streaming on demand and kills the
 * initiated stream once it has been idle for a while.
 */
public class AlbenexStreamInitiatingAvStream extends AlbenexStreamPassiveAvStream {
   /**
    * INITIATING_WILL_KILL marks an initiation whose idle timer expired before its result arrived.
    * connect can turn it back into INITIATING.
    */
   private enum InitiateState {
      NOT_INITIATED,
      INITIATING,
      INITIATING_WILL_KILL,
      INITIATED
   };

   private static final Log LOG = Log.makeLog();

   /**
    * Passed to the initiator as its timeout, and used as the recheck delay after a successful
    * initiation.
    */
   private static final int STREAM_TIMEOUT_SECS = 10;
   /**
    * Recheck delay after the device reports failure.
    */
   private static final int RETRY_AFTER_FAILURE_SECS = 30;
   /**
    * Recheck delay after the device reports the request abandoned.
    */
   private static final int RETRY_AFTER_ABANDONED_SECS = 2;

   private AlbenexStreamInitiator initiator;
   private final AlbenexStreamRegistrationManager streamRegistrationManager;
   private String streamId;
   private InitiateState initiateState = InitiateState.NOT_INITIATED;
   /**
    * Each result callback and recheck captures this value and does nothing if it has changed.
    */
   private int initiationId;
   /**
    * Non-null while an idle kill is pending. connect cancels it, and while it is set
    * doStreamReinitiation does not retry.
    */
   private ScheduledFuture<?> killStreamTimer;

   final Optional<String> cameraStreamSource;
   final Optional<String> micStreamSource;
   private final List<ExecuteOnTimeout> timeoutActions;
   /**
    * Delay in milliseconds between stopIfRequired and the actual kill.
    */
   private final long killTimeIfIdleMs;

   private AlbenexStreamInitiatingAvStream(AlbenexStreamPassiveAvStream.CreateToken t,
                                          ScheduledExecutorService executor,
                                          CodecManager codecManager,
                                          String streamName,
                                          AlbenexStreamRegistrationManager streamRegistrationManager,
                                          AlbenexStreamBackChannelSettings backChannelSettings,
                                          Optional<String> micName,
                                          Optional<String> cameraName,
                                          long killTimeIfIdleMs,
                                          ExecuteOnTimeout ... timeouts) {
      super(t, executor, codecManager, streamName, backChannelSettings);
      this.streamRegistrationManager = streamRegistrationManager;
      this.cameraStreamSource = cameraName;
      this.micStreamSource = micName;
      // List.of copies the varargs into an immutable list and throws if any action is null.
      this.timeoutActions = List.of(timeouts);
      this.killTimeIfIdleMs = killTimeIfIdleMs;
   }

   public static AlbenexStreamInitiatingAvStream create(ScheduledExecutorService executor,
                                                       CodecManager codecManager,
                                                       String streamName,
                                                       AlbenexStreamRegistrationManager streamRegistrationManager,
                                                       AlbenexStreamBackChannelSettings backChannelSettings,
                                                       Optional<String> micName,
                                                       Optional<String> cameraName,
                                                       long killTimeIfIdleMs,
                                                       ExecuteOnTimeout ... timeouts) {
      // The constructor is private, so this factory is the only way to build an instance; the
      // parent's create supplies the token the constructor needs.
      return AlbenexStreamPassiveAvStream.create(t -> new AlbenexStreamInitiatingAvStream(t,
                                                                                        executor,
                                                                                        codecManager,
                                                                                        streamName,
                                                                                        streamRegistrationManager,
                                                                                        backChannelSettings,
                                                                                        micName,
                                                                                        cameraName,
                                                                                        killTimeIfIdleMs,
                                                                                        timeouts));
   }

   public Optional<String> getCameraStreamSource() {
      return cameraStreamSource;
   }

   public Optional<String> getMicStreamSource() {
      return micStreamSource;
   }

   public void setInitiator(AlbenexStreamInitiator initiator) {
      synchronized (mutex) {
         // A call after close, or one repeating the current initiator, is ignored. Only a new
         // non-null initiator leads to connectIfRequired on the executor.
         if (!closed && this.initiator != initiator) {
            this.initiator = initiator;
            if (initiator != null) {
               // Run this outside sync block in case it causes re-initiate synchronously.
               executor.execute(() -> connectIfRequired());
            }
         }
      }
   }

   @Override
   protected void receiveTimeout(int secsElapsed) {
      LOG.info("receiveTimeout");
      super.receiveTimeout(secsElapsed);
   }

   @Override
   public void connect() {
      synchronized (mutex) {
         // A new connect cancels a pending idle kill, so a viewer arriving within killTimeIfIdleMs
         // keeps the initiated stream.
         if (killStreamTimer != null) {
            killStreamTimer.cancel(false);
            killStreamTimer = null;
         }
         LOG.info("%s: connect %s %s %s",
                  this, initiator != null, initiateState, isStreamAvailable());
         // INITIATING needs no action, because the pending result settles the state.
         // INITIATING_WILL_KILL returns to INITIATING so that the result no longer triggers a
         // kill.
         switch (initiateState) {
            case NOT_INITIATED:
               initiateStream();
               break;
            case INITIATING_WILL_KILL:
               initiateState = InitiateState.INITIATING;
               break;
            case INITIATED:
               // An initiated stream that is no longer available is initiated again.
               if (!isStreamAvailable()) {
                  initiateStream();
               }
               break;
            default:
         }
      }
   }

   private void initiateStream() {
      // Without an initiator, nothing is requested and the state is left unchanged.
      if (initiator == null) {
         return;
      }

      // The stream id is registered once and reused across retries until a kill releases it.
      if (streamId == null) {
         streamId = streamRegistrationManager.register(this);
      }
      String url = streamRegistrationManager.getUrlForId(streamId);

      initiateState = InitiateState.INITIATING;
      // Captured so that both the result callback and its scheduled recheck can detect a newer
      // attempt or a kill.
      final int id = ++initiationId;
      initiator.initiateStream(url,
                               STREAM_TIMEOUT_SECS,
                               cameraStreamSource.orElse(null),
                               micStreamSource.orElse(null),
                               initiateResult -> {
         synchronized (mutex) {
            if (id != initiationId) {
               // May be from previous attempt.
               return;
            }
            LOG.info("%s: initiate streaming result: %s %s",
                     this, initiateState,
                     initiateResult);
            // Reaching the else branch means the idle timer fired while initiating, so the newly
            // initiated stream is killed at once.
            if (initiateState == InitiateState.INITIATING) {
               int timeoutSecs = STREAM_TIMEOUT_SECS;
               switch (initiateResult) {
                  case SUCCESS:
                     initiateState = InitiateState.INITIATED;
                     break;
                  case FAILED:
                     // Failure is also recorded as INITIATED, so the recheck after 30 seconds
                     // finds no stream and initiates again.
                     initiateState = InitiateState.INITIATED;
                     timeoutSecs = RETRY_AFTER_FAILURE_SECS;
                     break;
                  case ABANDONED:
                     initiateState = InitiateState.NOT_INITIATED;
                     timeoutSecs = RETRY_AFTER_ABANDONED_SECS;
                     break;
                  // Any other result leaves the state INITIATING. A recheck is still scheduled
                  // after 10 seconds, and it does nothing because INITIATING is never retried.
                  default:
               }
               // The recheck carries the same id, so a kill or a newer attempt in the meantime
               // voids it.
               executor.schedule(() -> { doStreamReinitiation(id); },
                                 timeoutSecs,
                                 TimeUnit.SECONDS);
            } else {
               killInitiatedStream();
            }
         }
      });
   }

   private void doStreamReinitiation(int id) {
      synchronized (mutex) {
         if (id != initiationId) {
            // May be from previous attempt.
            return;
         }
         // Retries only when the stream was initiated but is not available, or after an abandoned
         // request.
         if ((initiateState == InitiateState.INITIATED && !isStreamAvailable()) ||
             (initiateState == InitiateState.NOT_INITIATED)) {
            if (killStreamTimer == null) {
               LOG.info("%s: stream not connected %s - re-initiate",
                        this, initiateState);
               initiateStream();
            } else {
               // While an idle kill is pending, no retry is made. The state is only reset, and
               // killTimerExpired handles NOT_INITIATED like INITIATED.
               initiateState = InitiateState.NOT_INITIATED;
            }
         }
      }
   }

   @Override
   public void close() {
      // The parent is closed first and the initiator cleared, so no new initiation can start. The
      // idle timer is then armed so the device stream is still released after the delay.
      super.close();
      initiator = null;
      stopIfRequired();
   }

   @Override
   protected void stopIfRequired() {
      synchronized (mutex) {
         if (killStreamTimer == null) {
            killStreamTimer = executor.schedule(this::killTimerExpired,
                                                killTimeIfIdleMs,
                                                TimeUnit.MILLISECONDS);
         }
      }
   }

   private void killTimerExpired() {
      synchronized (mutex) {
         // A null field means connect cancelled the timer while this task was waiting for the
         // mutex, so nothing is killed.
         if (killStreamTimer != null) {
            killStreamTimer = null;
            switch (initiateState) {
               case NOT_INITIATED:
               case INITIATED:
                  killInitiatedStream();
                  break;
               case INITIATING:
                  // Wait until we know result of initiate request.
                  initiateState = InitiateState.INITIATING_WILL_KILL;
                  break;
               default:
            }
         }
      }
   }

   private void killInitiatedStream() {
      LOG.info("%s: killing stream", this);
      // Bumping the id turns any outstanding initiation result or recheck into a no-op.
      ++initiationId;
      initiateState = InitiateState.NOT_INITIATED;

      if (streamId != null) {
         streamRegistrationManager.release(streamId);
         streamId = null;
      }
      // Every timeout action is scheduled again on each kill.
      timeoutActions.forEach(this::doSchedule);

      // Calls the parent's own stopIfRequired, bypassing the delayed override in this class.
      super.stopIfRequired();
   }

   private void doSchedule(ExecuteOnTimeout action) {
      executor.schedule(() -> {
         // Checked only when the delay expires, so the action is skipped if a receiver attached in
         // the meantime.
         if (!hasStreamReceivers()) {
            action.doAction.accept(this);
         }
      }, action.afterThisManySeconds, TimeUnit.SECONDS);
   }

   /**
    * Pairs a callback with a delay in seconds; doSchedule is the only reader of both fields.
    */
   public static class ExecuteOnTimeout {
      final Consumer<AlbenexStreamInitiatingAvStream> doAction;
      final int afterThisManySeconds;

      public ExecuteOnTimeout(Consumer<AlbenexStreamInitiatingAvStream> doAction,
                              int afterThisManySeconds) {
         this.doAction = doAction;
         this.afterThisManySeconds = afterThisManySeconds;
      }
   }
}
