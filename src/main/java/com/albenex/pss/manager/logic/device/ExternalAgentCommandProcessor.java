/*
 * Runs work for one agent target on a normal or a slow executor, and sends commands through
 * whatever agent session the subclass supplies at call time. Plain execution and both scheduling
 * methods go to the normal executor, and executeSlow goes to the slow one. When no session exists,
 * the command is not sent and is finished as abandoned instead.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.TracingExecutor;
import com.albenex.pss.util.TracingExecutorWithContext;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class ExternalAgentCommandProcessor implements TracingExecutor
{
	private String target;
	private String targetId;
	private Log log;
	private TracingExecutor executor;
	private TracingExecutor slowExecutor;
	
	public ExternalAgentCommandProcessor(String target, String targetId, Log log, TracingExecutorWithContext executor, TracingExecutorWithContext slowExecutor)
	{
		this.target = target;
		this.targetId = targetId;
		this.log = log;
		// Only the wrappers from withContext(targetId) are kept, not the executors passed in.
		this.executor = executor.withContext(targetId);
		this.slowExecutor = slowExecutor.withContext(targetId);
	}
	
	public abstract ExternalAgentSession getAgentSession();
	
	@Override
	public void execute(String reason, Runnable runnable)
	{
		executor.execute(reason, runnable);
	}
	
	public void executeSlow(String reason, Runnable runnable)
	{
		slowExecutor.execute(reason, runnable);
	}
	
	@Override
	public ScheduledFuture<?> schedule(String reason, Runnable runnable, long delay, TimeUnit unit)
	{
		return executor.schedule(reason, runnable, delay, unit);
	}

	@Override
	public ScheduledFuture<?> scheduleWithFixedDelay(String reason, Runnable runnable, long initialDelay, long delay, TimeUnit unit)
	{
		return executor.scheduleWithFixedDelay(reason, runnable, initialDelay, delay, unit);
	}

	public void sendCommand(ExternalAgentCommand cmd)
	{
		ExternalAgentSession session = getAgentSession();
		if (session == null)
		{
			log.info("%s %s Insta-abandoned send command %s", target, targetId, cmd);

			// The command gets no id, and finished(ABANDONED) runs later on the executor rather
			// than on the caller's thread.
			executor.execute("cmd-not-sent", new Runnable()
			{
				@Override
				public void run()
				{
					cmd.finished(ExternalAgentCommand.Result.ABANDONED);
				}
			});
		}
		else
		{
			// The id is assigned just before sending, so only commands that reach a session get
			// one.
			cmd.getCommandAdto().id = ExternalAgentSession.getNextCommandId();
			
			log.info("%s %s Send command %s", target, targetId, cmd);
			session.sendCommand(cmd);
		}	
	}
}
