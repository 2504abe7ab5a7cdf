package com.albenex.pss.manager.model;

import java.util.concurrent.Executor;

import com.albenex.pss.manager.model.download.DownloadTaskDto;

/**
 * The pipe controller a grid core (or a stand-alone server) runs for one download: the first-commit
 * MasterPipeController under the name of the live (core) generation of the grid, which the downloaders use.
 * The uploads of its requests are registered with the core's download request registry.
 */
public class CorePipeController extends MasterPipeController {

	public CorePipeController(Logic logic, Executor callbackExecutor, DownloadTaskDto task, PipeControllerListener listener) {
		super(logic, callbackExecutor, task, listener);
	}
}
