/*
 * Receives the bytes of one file download and pushes them into a DownloadPipe, while reporting
 * progress, pause, stop and completion to a PipeControllerListener. A small state machine guarded
 * by the object's monitor decides what each call may do. Bytes arrive through feed, either from a
 * blocking read loop or a servlet ReadListener, and each feed must carry the request id the
 * context currently accepts. Pause or stop requests that arrive while a feed is running are
 * recorded and applied when the feed returns. allBytesRead checks the byte count and then either
 * finishes the pipe or pauses or stops it.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.download.DownloadPipe;
import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.DownloadRequestRegistry;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreFileRefResolver;
import com.albenex.pss.manager.model.download.DownloadPipeContext;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.model.download.PipeOperationMode;
import com.albenex.pss.manager.model.download.StreamingDownloadPipeContext;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.mutable.MutableLong;
import org.eclipse.jetty.io.EofException;

public class LocalDownloadPipeContext implements DownloadPipeContext, StreamingDownloadPipeContext {

	/**
	 * FEEDING means pipe.feed is running outside the lock. FEEDING_PAUSE and FEEDING_STOP record a
	 * pause or stop that arrived during that feed. COMPLETING covers the unlocked
	 * pipe.bytesExhausted call, and EXITED means the pipe has been shut down.
	 */
	private static enum State { ACTIVE, PAUSED, EXITED, FEEDING, FEEDING_PAUSE, FEEDING_STOP, COMPLETING };

	private static final Log LOG = Log.makeLog();
	
	/**
	 * Minimum gap between listener progress reports; the comparison in progress is strict, so a
	 * gap of exactly 1000 ms does not report.
	 */
	private static final long progress_update_rate_ms = 1000;

	private Logic logic;
	private DownloadTaskDto download;
	private PipeControllerListener listener;
	private DownloadPipe pipe;
	/**
	 * The only stream allowed to feed; it is nulled on pause, cleanup and completion, so bytes
	 * from a stale request are rejected.
	 */
	private String requestId;
	/**
	 * Initialised at construction, so the first progress report cannot come until more than a
	 * second after the context is built.
	 */
	private long lastUpdate = System.currentTimeMillis();
	private State state = State.ACTIVE;
	private DownloadStatus.AbandonCause stopCause;
	private DownloadStatus.PauseCause pauseCause;

	/**
	 * Builds the pipe at once; an IOException from resolving the file store file or creating the
	 * pipe propagates, and no context is created.
	 */
	public LocalDownloadPipeContext(Logic logic, DownloadTaskDto download, String requestId, PipeControllerListener listener ) throws IOException {
		this.logic = logic;
		this.download = download;
		this.listener = listener;
		this.requestId = requestId;
		constructPipe();
	}

	/**
	 * Throttles pipe progress callbacks. For example, with lastUpdate at 0, a call at 1500 ms
	 * reports and moves lastUpdate to 1500. A call at 2000 ms is then only 500 ms later, so it is
	 * dropped.
	 */
	private void progress( long bytesReadFromStream ) {
		long now = System.currentTimeMillis();
	
		if ( now - lastUpdate > progress_update_rate_ms ) {
			lastUpdate = now;
			listener.downloadPipeProgress( bytesReadFromStream );
		}
	}

	private void bytesWrittenToStorage( long bytesWritten ) {
		logic.getLiveStatsTracker().trackFootageBytesWritten( bytesWritten );
	}

	@Override
	public String toString() {
		return String.format("pipeCtxt %s [name=%s, length=%s]", download.getFileToken(), download.getLocalFilename(), download.getLength());
	}

	/**
	 * Claims the target file exclusively and looks up the device in a read-only context that is
	 * closed before the pipe is built. The throttled progress callback and the storage-byte
	 * tracker are then wired into the new pipe. This is also called again by acceptStream to
	 * replace a pipe that has already received bytes.
	 */
	private void constructPipe() throws IOException {

		FileStoreFileRefResolver resolver = logic.getFileStoreFileRefResolver();
		ExclusiveFileStoreFile downloadFile = resolver.resolveExclusive( download.getFileToken() );
		Device device;

		try ( PssHibernateThreadContext ctxt = logic.getReadOnlyContext() )
		{ 
			device = ctxt.db.devices.findByDid( download.getDid(), false );
		}

		pipe = DownloadPipe.create(
				download.getFileType(),
				null,
				download.getComputeInputDigest(),
				this::progress,
				this::bytesWrittenToStorage,
				downloadFile,
				download.getLength(),
				download.getStartTime(),
				download.getEndTime(),
				logic,
				device,
				download.getLocalFilename(),
				download.getLocationSource(),
				download.getGpsFilter(),
				false );
	}

	private DownloadPipeState getState() {
		return new DownloadPipeState( pipe.getBytesWrittenToStorage(), pipe.getVideoInfo(false) );
	}

	/**
	 * Returns false when the request id no longer matches or the pipe throws. The pipe.feed call
	 * runs outside the lock so pause and stop can be requested concurrently.
	 */
	public boolean feed(String requestId, byte[] bytes) {
		assert requestId != null;

		synchronized ( this ) {
			if ( !StringUtil.areEqual( this.requestId, requestId ) )
				return false;

			state = State.FEEDING;
		}

		try {
			try {
				pipe.feed(bytes);
			}
			finally {
				// Notify if a pause/stop was requested in the interim
				synchronized ( this ) {
					// State is set back to ACTIVE before calling pause or stop, so those methods
					// take their ACTIVE branch and actually notify the listener.
					switch ( state ) {
					case FEEDING:
						state = State.ACTIVE;
						break;
					case FEEDING_PAUSE:
						state = State.ACTIVE;
						pause( pauseCause );
						break;
					case FEEDING_STOP:
						state = State.ACTIVE;
						stop( stopCause );
						break;
					default:
						break;
					}
				}
			}

			return true;
		} catch (Throwable e) {
			// Only acts if the deferred handling above left the context ACTIVE. If a stop was
			// already applied, the state is EXITED and no second stop is issued. A full filesystem
			// pauses the download so it can resume later; any other failure abandons it.
			if ( this.state == State.ACTIVE ) {
				if ( ExceptionUtil.isOutOfSpace(e) )
				{
					LOG.error(e, download + ": download pipe out of space");
					pause(DownloadStatus.PauseCause.FilesystemFull);
				}
				else 
				{
					LOG.error(e, download + ": download pipe failed");
					stop(DownloadStatus.AbandonCause.Error);
				}
			}
			return false;
		}
	}

	/**
	 * Clearing requestId makes later feeds and allBytesRead calls from the same stream return
	 * early.
	 */
	private synchronized void cleanup( String reason ) {
		LOG.info( download + ": cleaning up (" + reason + ")");
		state = State.EXITED;
		requestId = null;
		pipe.shutdown();
	}

	/**
	 * Compares bytes read with bytes expected. For example, with 1000 expected and 900 read, a
	 * retry-allowed call pauses with PrematureClose only in MANAGED mode. In any other mode it
	 * leaves the state untouched, and without retry it stops with ConnectionFailed. With 1100
	 * read, it always stops with ConnectionFailed.
	 */
	public void allBytesRead(String requestId, boolean allowRetryOnPrematureClose) {
		assert requestId != null;

		synchronized ( this ) {
			if ( !StringUtil.areEqual( this.requestId, requestId ) )
				return;

			if ( pipe.getBytesRead() < pipe.getBytesExpected() ) {
				LOG.error(download + ": Missing " + (pipe.getBytesExpected() - pipe.getBytesRead()) + " bytes of " + pipe.getBytesExpected() );

				if (allowRetryOnPrematureClose)
				{
					if (download.getPipeOperationMode() == PipeOperationMode.MANAGED)
						pause(DownloadStatus.PauseCause.PrematureClose);
				}
				else
					stop(DownloadStatus.AbandonCause.ConnectionFailed);
				return;
			}
			else if ( pipe.getBytesRead() > pipe.getBytesExpected() ) {
				LOG.error(download + ": Extra " + (pipe.getBytesRead()-pipe.getBytesExpected()) + "bytes received");
				stop( DownloadStatus.AbandonCause.ConnectionFailed );
				return;
			}

			// COMPLETING turns concurrent pause and stop calls into no-ops while bytesExhausted
			// runs without the lock.
			this.requestId = null;
			state = State.COMPLETING;
		}

		try {
			pipe.bytesExhausted();
		} catch (Throwable t) {
			synchronized (this) {
				// Moving back to ACTIVE lets the following stop perform cleanup and notify the
				// listener instead of skipping as it would in COMPLETING.
				if ( state == State.COMPLETING )
					state = State.ACTIVE;
				LOG.error(t, download + ": download pipe failed (at eof)");
				stop(DownloadStatus.AbandonCause.Error);
			}
			return;
		}
		
		// The listener receives a DownloadPipeState read from the pipe after it has been shut down
		// by cleanup.
		cleanup( "complete" );
		listener.downloadPipeCompleted( getState() );
	}

	@Override
	public synchronized void stop(DownloadStatus.AbandonCause cause) {
		switch ( state ) {
		case ACTIVE:
		case PAUSED:
			String reason = cause == null ? "unknown" : cause.toString();
			cleanup( reason );
			listener.downloadPipeStopped( cause );
			break;

		case EXITED:
		case COMPLETING:
			// Nothing to do
			break;

		case FEEDING:
		case FEEDING_PAUSE:
			stopCause = cause;
			state = State.FEEDING_STOP;
			break;

		default:
			LOG.warn( "Unexpected %s.pause() in state %s", this, state );
			break;
		}
	}

	@Override
	public synchronized void pause(DownloadStatus.PauseCause cause) {
		switch ( state ) {
		case ACTIVE:
			this.requestId = null;
			state = State.PAUSED;
			listener.downloadPipePaused( pipe.getBytesRead(), cause );
			break;

		case PAUSED:
		case EXITED:
		case COMPLETING:
			// Nothing to do
			break;

		case FEEDING:
			state = State.FEEDING_PAUSE;
			pauseCause = cause;
			break;

		default:
			LOG.warn( "Unexpected %s.pause() in state %s", this, state );
			break;
		}
	}

	@Override
	public synchronized void resume( String requestId ) {
		switch ( state ) {
		case PAUSED:
			this.requestId = requestId;
			state = State.ACTIVE;
			break;
		case EXITED:
			// Nothing to do
			break;

		default:
			LOG.warn( "Unexpected %s.resume() in state %s", this, state );
			break;
		}
	}

	@Override
	public void acceptStream( String requestId, InputStream in, boolean async, DownloadRequestRegistry.IncomingStreamCallback callback) {
		
		
		if (download.getPipeOperationMode() == PipeOperationMode.AUTONOMOUS) {
			// If receiving pipe has already been activated, reset it back to default state
			synchronized ( this ) {
				switch ( state ) {
				case ACTIVE:
					if (pipe.getBytesRead() > 0) {
						try {
							pipe.shutdown();
							constructPipe();
						} catch ( IOException e ) {
							LOG.error( e, "Failed to construct new pipe on restart [requestId=%s]", requestId );
							state = State.EXITED;
							callback.finishedWithStream( false );
							this.listener.downloadPipeStopped(DownloadStatus.AbandonCause.Error);
							return;
						}					
					}
					break;
					
				default:
					LOG.warn( "Invalid state for restarting download pipe: %s", state );
					callback.finishedWithStream( false );
					return;
				}
			}
		}
		
		if ( async && in instanceof ServletInputStream )
			acceptStreamAsync( requestId, in, callback);
		else
			acceptStreamSync( requestId, in, callback);
	}

	private void acceptStreamAsync( final String requestId, InputStream in, final DownloadRequestRegistry.IncomingStreamCallback callback ) {
		final ServletInputStream sis = (ServletInputStream)in;
		final StopWatch stopwatch = StopWatch.createStarted();
		final MutableLong bytesReceived = new MutableLong(0);

		sis.setReadListener(new ReadListener() {
			// Ensures finishedWithStream is called at most once from the data and completion
			// callbacks, even if more data arrives after a failed feed.
			private boolean finished = false;

			@Override
			public void onDataAvailable() throws IOException {
				@SuppressWarnings("squid:S1854")
				int length = -1;
				byte[] buffer = new byte[4096];
				// Reads only while the container reports data ready; the loop ends when nothing is
				// ready or read returns -1. Each chunk is copied to an array of exactly the read
				// length because feed takes the whole array.
				while ( sis.isReady()  && (length = in.read(buffer)) > 0 ) {
					byte[] read = new byte[length];
					System.arraycopy(buffer, 0, read, 0, length);
					bytesReceived.add( length );
					// After a failed feed, later bytes are still counted for the summary but never
					// passed to the pipe.
					if ( !finished && !feed(requestId, read) ) {
						finished = true;
						callback.finishedWithStream( false );
						break;
					}
				}
			}

			@Override
			public void onAllDataRead() throws IOException {
				if ( finished )
					return;
				finished = true;
				allBytesRead( requestId, true );
				callback.finishedWithStream( true );
			}

			@Override
			public void onError(Throwable t) {
				long receivedBytes = bytesReceived.get().longValue();
				long runningTimeMs = stopwatch.getMs();
				// Bytes per second from elapsed milliseconds. For example, 5000 bytes in 2000 ms
				// gives 2500. The Math.max guard avoids division by zero when 0 ms has elapsed.
				long transferRate = receivedBytes * 1000 / Math.max(runningTimeMs, 1);
				String downloadSummary = String.format("received %s bytes in %sms (%s bytes/s)", receivedBytes, runningTimeMs, transferRate );

				if ( t instanceof TimeoutException )
					LOG.info( LocalDownloadPipeContext.this + " upload timed out %s", downloadSummary );
				else if ( t instanceof EofException )
					LOG.info( LocalDownloadPipeContext.this + " upload early eof %s", downloadSummary );
				else
					LOG.error( t, LocalDownloadPipeContext.this + " error during upload %s", downloadSummary  );

				callback.finishedWithStream( false );
			}
		});
	}

	/**
	 * Blocking read loop. If a feed fails, the method returns at once and the finally block
	 * reports false. Once the stream reaches end of input the callback reports true, even if
	 * allBytesRead then pauses or stops because the byte count is wrong.
	 */
	private void acceptStreamSync( String requestId, InputStream in, DownloadRequestRegistry.IncomingStreamCallback callback) {
		boolean allBytesRead = false;

		try {
			byte[] buffer = new byte[4096];
			for ( int length; (length = in.read(buffer)) != -1; )
			{
				byte[] read = new byte[length];
				System.arraycopy(buffer, 0, read, 0, length);
				if ( !feed(requestId, read) )
					return;
			}

			allBytesRead = true;
			allBytesRead( requestId, false );
		}
		catch (Throwable t) {
			LOG.error(t, "Error during synchronous download");
			// An exception from reading the stream is treated as a lost connection, not a pipe
			// error.
			stop(DownloadStatus.AbandonCause.ConnectionFailed);
		}	
		finally
		{
			callback.finishedWithStream( allBytesRead );
		}
	}
}
