/*
 * Runs one SSH session to a device as a chain of tasks on a shared executor, with at most one of
 * the session's tasks handed out at a time. start queues a connect task. That task opens the SSH
 * connection, authenticates with the subclass's key and then runs the subclass's connected step.
 * Each task's result decides what follows: CONTINUE lets the next queued task run, STOP drops the
 * queue and queues a disconnect, and STOPPED ends the chain and reports the session terminated to
 * the controller. Any throwable from a task is logged or reported by kind and becomes STOP.
 * Per-task counts and timings are gathered and logged when the session stops.
 */
package com.albenex.pss.manager.logic.device.pss2;

import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.logic.device.discovery.DeviceConnectionData;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.ShutDownInProgress;
import com.albenex.pss.manager.ssh.RemoteDeviceCommand;
import com.albenex.pss.manager.ssh.SshConnection;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssThreadUtil;
import com.albenex.pss.util.ThreadUtil;
import com.trilead.ssh2.ServerHostKeyVerifier;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public abstract class DeviceSession implements ServerHostKeyVerifier {
	
	private static final Log LOG = Log.makeLog();
	
	private static final int DEFAULT_THREAD_POOL_SIZE = 10;
	
	/**
	 * The pool size comes from the site settings, and a null or below-1 value falls back to the
	 * default, so null or 0 gives a pool of 10.
	 */
	public static ExecutorService createExecutor(Site site) {
		Integer deviceSessionThreadPoolSize = site.getDeviceSessionThreadPoolSize();
		if ((deviceSessionThreadPoolSize==null) || (deviceSessionThreadPoolSize<1))
			deviceSessionThreadPoolSize = DEFAULT_THREAD_POOL_SIZE;
		return PssThreadUtil.newWorkStealingPool(deviceSessionThreadPoolSize);
	}
	
	/**
	 * STOPPED is returned only by the disconnect task, and it is the one result after which
	 * currentTaskDone starts nothing further.
	 */
	protected enum TaskResult { STOP, CONTINUE, STOPPED }
	
	/**
	 * Shared by every session in the process, so ids are unique per run and start at 0.
	 */
	private static final AtomicLong nextId = new AtomicLong();
	
	public static final int SSH_CONNECT_TIMEOUT_MS = 15000;
	public static final int SSH_READ_TIMEOUT_MS = 15000;
	public static final int HEARTBEAT_INTERVAL_MS = 10000;
	public static final int HEARTBEAT_TIMEOUT_MS = 15000;
	
	protected Pss2DeviceController deviceController;
	protected DeviceConnectionData connectionData;
    protected Logic logic;
    protected Timer timer;
    protected PssServerListenerSet listenerSet;
    private long id;
    protected String uniqueThreadName;
    private TaskQueue taskQueue;
    
    public DeviceSession(DeviceConnectionData connectionData, Pss2DeviceController deviceController,
    		Logic logic, PssServerListenerSet listenerSet, ExecutorService executor) {
    	this.connectionData = connectionData;
    	this.deviceController = deviceController;
    	this.logic = logic;
        this.timer = logic.getSystemEventTimer();
    	this.listenerSet = listenerSet;
    	this.id = DeviceSession.nextId.getAndIncrement();
    	this.uniqueThreadName = "dev-sess-" + getDevice().getLongId();
    	// Must come after id is assigned, because TaskQueue builds its stats with the session id
    	// while it is being constructed.
    	this.taskQueue = new TaskQueue(executor, uniqueThreadName);
    	LOG.info("Session created [%s]", this);
    }
    
    private boolean invalidated;
    
    /**
     * Nulls each non-primitive, non-final field that getDeclaredFields returns for the runtime
     * class, which excludes inherited fields. After this, validate makes any further queued task
     * fail.
     */
    public void invalidate() {
    	this.invalidated = true;
    	try {
    		for (Field f : getClass().getDeclaredFields()) {
    			if (!(f.getType().isPrimitive() || Modifier.isFinal(f.getModifiers()))) {
    				f.setAccessible(true);
    				f.set(this,  null);
    			}
    		}
    	}
		catch (IllegalArgumentException | IllegalAccessException e) {
    		LOG.error(e, "Unexpected field access error");
    	}
    }
    
    /**
     * Called at the start of each TaskWrapper.call, before runTask, so this Error is not caught by
     * runTask2's handling.
     */
    protected void validate() {
    	if (invalidated)
    		throw new Error("Session " + id + " accessed after invalidation");
    }
    
    /**
     * Uses the id, the concrete class name, the device long id, and the connection's host address
     * and SSH port, separated by slashes.
     */
    public String toString() {
    	return id + "/" + getClass().getSimpleName() + "/" + getDevice().getLongId() +
    			"/" + connectionData.getAddress().getHostAddress() + "/" + connectionData.getSshPort();
    }
    
    /**
     * Queues the connect task with a cleared queue, so it runs at once unless a task is already
     * current.
     */
    protected void start() {
		taskQueue.start();
    }
    
    public DeviceConnectionData getConnectionData() {
		return connectionData;
	}
    
    protected Device getDevice() {
    	return deviceController.getDevice();
    }
    
    /**
     * Cancels the current task if one exists and queues the final disconnect; later calls change
     * nothing.
     */
    public void terminate() {
    	taskQueue.shutdown();
    }
    
    protected boolean terminationRequested() {
    	return taskQueue.isShutdown();
    }
    
    /**
     * True only inside runTask, because poolThread holds the running thread just for that span.
     */
    protected boolean onDeviceSessionThread() {
    	return Thread.currentThread() == poolThread.get();
    }
    
    /**
     * True once shutdown was requested and the final disconnect has finished, which leaves current
     * null.
     */
    public boolean isTerminated() {
    	return taskQueue.isTerminated();
    }
    
    /**
     * Runs the task at once when the session is idle, otherwise appends it to the queue; after
     * shutdown it is dropped.
     */
    public void submitTask(Callable<TaskResult> task) {
    	taskQueue.submit(task, false, false);
    }
    
    /**
     * Its simple class name is the key under which TaskQueueStats counts the task.
     */
    protected abstract static class Task implements Callable<TaskResult> {
    	@Override
    	public String toString() {
    		return getClass().getSimpleName();
     	}
    }
    
    /**
     * current is the task handed to the executor and not yet finished, and queue holds the tasks
     * waiting behind it; every change to them happens under this object's lock.
     */
    private class TaskQueue {
    	
    	private ExecutorService executor;
    	private ThreadUtil.ThreadNamer poolThreadNamer;
    	private Queue<TaskWrapper> queue = new LinkedList<>();
    	private TaskWrapper current;
    	private boolean shutdown;
    	private TaskQueueStats stats = new TaskQueueStats(id);

    	public TaskQueue(ExecutorService executor, String poolThreadName) {
    		this.executor = executor;
    		this.poolThreadNamer = new ThreadUtil.FixedThreadNamer(poolThreadName, true);
    	}

    	public void start() {
    		submit(new DeviceConnectTask(), true, false);
    		}
    	
    	/**
    	 * clearQueue cancels and drops every waiting task first. alwaysEnqueue puts the task
    	 * behind current even when nothing runs, so currentTaskDone's following poll starts it.
    	 * The submission is counted in stats even when shutdown then drops it.
    	 */
    	public synchronized void submit(Callable<TaskResult> task, boolean clearQueue, boolean alwaysEnqueue) {
    		stats.taskSubmitted(task.toString());
    		if (shutdown) return;
    		TaskWrapper wrappedTask = new TaskWrapper(task);
    		if (clearQueue) {
    			TaskWrapper t;
    			while ((t = queue.poll()) != null)
    				t.cancelled(false);
    		}
    		if ((current == null) && !alwaysEnqueue)
    			submit(wrappedTask);
    		else
    			queue.add(wrappedTask);
    	}
    	
    	/**
    	 * Callers hold the queue lock; the task is wrapped with the session's thread namer before
    	 * it reaches the executor.
    	 */
    	private void submit(TaskWrapper wrappedTask) {
    		executor.submit(new ThreadUtil.ThreadRenamingCallable(wrappedTask, poolThreadNamer));
    		current = wrappedTask;
    	}
    	
    	private class TaskWrapper implements Callable<TaskResult> {
    		
    		private Callable<TaskResult> task;
    		/**
    		 * Atomic because shutdown may set it from another thread while the task waits or runs.
    		 */
    		private AtomicBoolean cancelled = new AtomicBoolean();

    		public TaskWrapper(Callable<TaskResult> task) {
    			this.task = task;
    		}
    		
    		public void cancel() {
    			this.cancelled.set(true);
    		}

    		/**
    		 * A task cancelled before it starts is only counted as cancelled and yields STOP. A
    		 * task that is already running when it is cancelled finishes, and its own result is
    		 * used. Either way currentTaskDone picks the next step.
    		 */
    		@Override
    		public TaskResult call() throws Exception {
    			validate();
    			TaskResult result;
    			if (cancelled.get()) {
    				result = TaskResult.STOP;
    				cancelled(true);
    			}
    			else {
                    long startNanos = System.nanoTime();
    				result = runTask(task);
                    long endNanos = System.nanoTime();
                    stats.taskExecuted(task.toString(), endNanos-startNanos);
    			}
    			currentTaskDone(result);
    			return result;
    		}
    		
    		/**
    		 * called is true when the cancel is noticed as the task starts, and false when
    		 * clearQueue drops it from the queue.
    		 */
    		private void cancelled(boolean called) {
    			LOG.info("Task cancelled %s: %s", called ? "when called" : "from queue", task);
    			stats.taskCancelled(task.toString());
    		}
    	}
    	
    	/**
    	 * Example: with queue [A, B] and result STOP, A and B are cancelled and the queue becomes
    	 * [disconnect], which the poll then starts. After shutdown that disconnect submission is
    	 * ignored, and the one already queued by shutdown runs instead. stopped runs outside the
    	 * lock.
    	 */
    	private void currentTaskDone(TaskResult result) {
    		synchronized(this) {
    			current = null;
    			if (result == TaskResult.STOP)
    				submit(new DeviceDisconnectTask(), true, true);
    			if (result != TaskResult.STOPPED) {
    				TaskWrapper next = queue.poll();
    				if (next != null)
    					submit(next);
    			}
    		}
    		if (result == TaskResult.STOPPED)
        		stopped();
    	}
    	
    	public void shutdown() {
    		synchronized(this) {
    			if (!shutdown) {
    				if (current != null)
    					current.cancel();
    				// Queued before shutdown is set, because submit ignores every task submitted
    				// afterwards, so this is the session's last task.
    				submit(new DeviceDisconnectTask(), true, false);
    				this.shutdown = true;
    			}
    		}
    	}
    	
    	/**
    	 * Logs the stats before notifying the session, so they appear once per session.
    	 */
    	private void stopped() {
    		stats.log();
    		DeviceSession.this.stopped();
    	}
    	
    	public synchronized boolean isShutdown() {
    		return shutdown;
    	}
    	
    	public synchronized boolean isTerminated() {
    		return shutdown && (current == null);
    	}
    	
    }
    
    /**
     * Clearing poolThread in finally keeps onDeviceSessionThread false between tasks whatever
     * happens in the task.
     */
    private TaskResult runTask(Callable<TaskResult> task) {
    	try {
    		poolThread.set(Thread.currentThread());
    		return runTask2(task);
    	}
    	finally {
    		poolThread.set(null);
    	}
    }
     	
    /**
     * Any throwable ends the session with STOP. The root cause picks the handling: an IOException
     * goes to the controller unless termination was already requested, ShutDownInProgress is only
     * warned, and anything else is logged and fired to listeners wrapped in an Error.
     */
    private TaskResult runTask2(Callable<TaskResult> task) {
		try {
			return task.call();
		} catch (Throwable e) {
			String msg = "Error managing device " + deviceController.getDisplayId() + 
					": " + ExceptionUtil.getSanitisedMessage(e, null);
			Throwable rootCause = ExceptionUtil.rootCause(e);
			if (rootCause instanceof IOException) {
				if (!terminationRequested())
					deviceController.ioErrorInSession(this, e);
			}
			else if (rootCause instanceof ShutDownInProgress)
				LOG.warn("%s", msg);
			else {
				LOG.error(e, msg);
				listenerSet.fireError(new Error(msg, e));
			}
		}
		return TaskResult.STOP;
    }
    
    /**
     * Counts kept per task name and in total, where outstanding is submitted minus (executed plus
     * cancelled). The methods are synchronized because submitter threads and pool threads both
     * update the counts.
     */
    private static class TaskQueueStats {
    	
    	private long sessionId;
    	private long totalNumSubmitted;
    	private long totalNumExecuted;
    	private long totalNumCancelled;
        private long totalExecutionTimeNanos;
    	private Map<String, TaskStats> tasks = new HashMap<>();
    	
    	public TaskQueueStats(long sessionId) {
    		this.sessionId = sessionId;
    	}
    	
    	public synchronized void taskSubmitted(String taskName) {
    		totalNumSubmitted++;
    		TaskStats task = tasks.get(taskName);
    		if (task == null) {
    			task = new TaskStats(taskName);
    			tasks.put(taskName, task);
    		}
    		task.taskSubmitted();
    	}
    	
    	public synchronized void taskExecuted(String taskName, long executionTimeNanos) {
    		totalNumExecuted++;
    		totalExecutionTimeNanos += executionTimeNanos;
    		// Always found, because submit counts a task as submitted before it can execute or be
    		// cancelled.
    		TaskStats task = tasks.get(taskName);
    		task.taskExecuted(executionTimeNanos);
    	}
    	
    	public synchronized void taskCancelled(String taskName) {
        	totalNumCancelled++;
        	TaskStats task = tasks.get(taskName);
        	task.taskCancelled();
    	}
    	
    	public void log() {
    		Log.runWithLock(new Runnable() {
    			public void run() {
    				doLog();
    			}
    		});
    	}
    	
    	public synchronized void doLog() {
    		LOG.info("Session %s task stats...", sessionId);
    		LOG.info("totalSubmitted: %s, totalExecuted: %s, totalCancelled: %s, totalOutstanding: %s, totalNanos: %s",
    				totalNumSubmitted, totalNumExecuted, totalNumCancelled,
    				totalNumSubmitted - (totalNumExecuted + totalNumCancelled),
    				totalExecutionTimeNanos);
    		// Sorted by TaskStats.compareTo, so the task with the most total time is listed first.
    		List<TaskStats> stats = new ArrayList<TaskStats>(tasks.values());
    		Collections.sort(stats);
    		LOG.info("task execution time...");
    		String fmt = "%15s, %3s, %40s, %12s, %12s, %12s, %12s, %12s, %12s, %12s";
    		LOG.info(fmt, "nanos", "%", "task", "submitted", "executed", "cancelled", "outstanding", "minNanos", "maxNanos", "avgNanos");
    		for (TaskStats s : stats) {
    			// The percentage is the task's share of total time, e.g. 250 of 1000 nanos gives
    			// 25. avgNanos divides by executions only.
    			LOG.info(fmt, 
    					s.executionTimeNanos, divOr0(s.executionTimeNanos*100, totalExecutionTimeNanos),
    					s.taskName, s.numSubmitted, s.numExecuted, s.numCancelled,
    					s.numSubmitted - (s.numExecuted + s.numCancelled),
    					s.minNanos, s.maxNanos, divOr0(s.executionTimeNanos,  s.numExecuted)
    					);
    		}
    	}
    	
    	/**
    	 * Returns 0 when nothing was divided, e.g. the average of a task that was only ever
    	 * cancelled.
    	 */
    	private long divOr0(long n, long d) {
    		return d == 0 ? 0 : n/d;
    	}
    }

    /**
     * Has no locking of its own; it is only touched under TaskQueueStats' lock.
     */
    private static class TaskStats implements Comparable<TaskStats> {
 
    	private String taskName;
    	private long numSubmitted;
    	private long numExecuted;
       	private long numCancelled;
    	private long executionTimeNanos;
    	private long minNanos;
    	private long maxNanos;
    	
    	public TaskStats(String taskName) {
			this.taskName = taskName;
		}
    	
    	public void taskSubmitted() {
    		numSubmitted++;
    	}
    	
    	/**
    	 * The first execution sets both min and max, e.g. times 5, 2 and 9 give a min of 2 and a
    	 * max of 9.
    	 */
    	public void taskExecuted(long executionTimeNanos) {
    		if ((numExecuted == 0) || (executionTimeNanos < minNanos)) {
				minNanos = executionTimeNanos;
    		}
    		if ((numExecuted == 0) || (executionTimeNanos > maxNanos)) {
    			maxNanos = executionTimeNanos;
    		}
    		numExecuted++;
    		this.executionTimeNanos += executionTimeNanos;
    	}
    	
    	public void taskCancelled() {
    		numCancelled++;
    	}

		/**
		 * Orders by total time descending, then by executions descending, then by name ascending.
		 */
		@Override
		public int compareTo(TaskStats s) {
			if (executionTimeNanos < s.executionTimeNanos) return +1;
			if (executionTimeNanos > s.executionTimeNanos) return -1;
			if (numExecuted < s.numExecuted) return +1;
			if (numExecuted > s.numExecuted) return -1;
			return taskName.compareTo(s.taskName);
		}
    }

	/**
	 * Reached once the disconnect task returns STOPPED, after the stats are logged.
	 */
	protected void stopped() {
    	deviceController.sessionTerminated(this);
    }
    
    /**
     * connected runs only when connect returns CONTINUE, and its result becomes this task's
     * result.
     */
    private class DeviceConnectTask extends Task {
    	
    	public TaskResult call() throws Exception {
    		TaskResult result = connect();
    		if (result == TaskResult.CONTINUE)
    			result = connected();
    		return result;
    		}
    	
    	}
      
    /**
     * Status moves through Connecting, Authenticating and Starting. A failure to connect throws an
     * IOException that runTask2 handles. A rejected key returns STOP, and the disconnect that
     * follows reports AuthenticationFailure.
     */
    private TaskResult connect() throws IOException {
    	if (updatesDeviceStatus())
    		deviceController.setStatus(DeviceStatus.Session.Connecting);
        String address = connectionData.getAddress().getHostAddress();
        connection = new SshConnection(address, connectionData.getSshPort());
        LOG.info("Connecting [" + this + "]");
        connection.connect((ServerHostKeyVerifier)this, DeviceSession.SSH_CONNECT_TIMEOUT_MS, 
        		DeviceSession.SSH_READ_TIMEOUT_MS);
        // Set as soon as the SSH connect succeeds, so the disconnect task closes the connection
        // even when authentication then fails.
        connected = true;
        connection.setSoTimeout(DeviceSession.SSH_READ_TIMEOUT_MS);
        if (updatesDeviceStatus())
        	deviceController.setStatus(DeviceStatus.Session.Authenticating);
        // Reset before each attempt so restoreDisconnectedStatus reflects only this connect.
        authenticationFailed = false;
        if (connection.authenticateWithPublicKey(
        		getDevice().sshUser(), 
                getConnectionKey().getKeyText().toCharArray(), null)) {
            if (updatesDeviceStatus())
            	deviceController.setStatus(DeviceStatus.Session.Starting);
            return TaskResult.CONTINUE;
        }
        LOG.error("Authentication failed");
        authenticationFailed = true;
        return TaskResult.STOP;
    }
    
    /**
     * Its key text is used for public-key authentication as the device's SSH user.
     */
    protected abstract Key getConnectionKey();
    
    protected SshConnection connection;
    protected boolean connected;
    protected boolean authenticationFailed;

	@Override
	public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm,
			byte[] serverHostKey) throws Exception {
		return true;
	}
	
	/**
	 * Runs on the pool thread once authentication succeeds; CONTINUE lets later queued tasks run,
	 * and STOP ends the session.
	 */
	protected abstract TaskResult connected() throws IOException, InterruptedException, SQLException;
	
	/**
	 * Only requests termination; the disconnect itself runs later on the task queue.
	 */
	public void heartbeatTimeout() {
		LOG.info("Terminating session [%s]: heartbeat timeout", this);
	    terminate();
	}
	
    public void heartbeatTimediff(long timestampDiffMs) {
		LOG.warn("Session [%s]: unexpected heartbeat timestamp delta %smS: clock step?",
		    this, timestampDiffMs);
	}
    
    /**
     * When connect never got past the SSH connect, disconnect is skipped, so no disconnected
     * status is set here. The task returns STOPPED in every case, which ends the chain.
     */
    private class DeviceDisconnectTask extends Task {
    	
    	public TaskResult call() throws Exception {
    		if (connected) {
    			disconnect();
    			connected = false;
    		}
    		return TaskResult.STOPPED;
    	}
    
    }
    
    /**
     * Sets Disconnecting, closes the connection, then lets restoreDisconnectedStatus choose the
     * final status, which subclasses override.
     */
    protected void disconnect() {
        LOG.info("Disconnecting");
        if (updatesDeviceStatus())
        	deviceController.setStatus(DeviceStatus.Session.Disconnecting);
        if (connection != null)
            connection.close();
        restoreDisconnectedStatus();
        LOG.info("Disconnected");
    }

    /**
     * Reports AuthenticationFailure when the last connect's key was rejected, otherwise the
     * controller's ordinary disconnected status.
     */
    protected void restoreDisconnectedStatus() {
    	if (updatesDeviceStatus()) {
    		if (authenticationFailed)
    			deviceController.setStatus(DeviceStatus.Session.AuthenticationFailure);
    		else
    			deviceController.setSessionDisconnectedStatus();
    	}
    }
    
    /**
     * Gates the status updates in connect, disconnect and this class's restoreDisconnectedStatus.
     */
    public boolean updatesDeviceStatus() {
    	return true;
    }
    
    /**
     * Being an IOException, it takes runTask2's I/O path when it is the root cause.
     */
    public static class DeviceSessionException extends IOException {
        private static final long serialVersionUID = -8995024900071339481L;

        public DeviceSessionException(String errorMsg) {
            super(errorMsg);
        }
    }

    /**
     * The thread running this session's current task, or null between tasks.
     */
    private AtomicReference<Thread> poolThread = new AtomicReference<>();
    
	static {
		// Runs when the class loads and sets the shared default command timeout to the SSH connect
		// timeout.
		RemoteDeviceCommand.DEFAULT_TIMEOUT_MS = SSH_CONNECT_TIMEOUT_MS;
	}

}
