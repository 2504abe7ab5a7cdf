/*
 * Runs one background worker thread that takes jobs of type T and processes them, with subclasses
 * supplying run, getNextJob and processReport. Once the bean is built, init runs the subclass
 * setup and starts the thread only on a grid DB core node. shutdown sets the flag, interrupts the
 * thread and joins it.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.util.Log;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

public abstract class BaseReportThread<T extends SerializableHibernateEntity> extends Thread {
	protected Log log;
	protected final boolean isGridDbCore;
	protected volatile boolean isShuttingDown = false;

	protected BaseReportThread(String name, GridLogic gridLogic) {
		super(name);
		this.isGridDbCore = gridLogic.isDbCore();
	}

	@Override
	public abstract void run();

	protected abstract void onInitActions();
	protected abstract T getNextJob();
	protected abstract void processReport(T job);

	@PostConstruct
	public void init() {
		onInitActions();

		if (isGridDbCore) {
			setDaemon(true);
			start();
		}
	}

	@PreDestroy
	public void shutdown() {
		isShuttingDown = true;
		interrupt();

		try {
			log.info("%s thread joining...", getName());
			join();
			log.info("%s thread joined", getName());
		} catch (InterruptedException e) {
			log.error(e, "Interrupted joining %s", getName());
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Stops and joins the background loop first, then processes the given job on the calling
	 * thread.
	 */
	public void processTestJob(T job) {
		shutdown();
		processReport(job);
	}
}
