package com.albenex.pss.manager.model;

/**
 * A request to a download source to start sending a file: the pipe controller that receives it, the element of
 * the recording (for multi-file recordings), where to resume from, and the request id the upload must carry.
 * The upload address is that of the upload handler the controller selects, with the request id appended.
 */
public class UploadInitiation {

	private final MasterPipeController pipeController;
	private final String element;
	private final long resumePoint;
	private final String requestId;

	public UploadInitiation(MasterPipeController pipeController, String element, long resumePoint, String requestId) {
		this.pipeController = pipeController;
		this.element = element;
		this.resumePoint = resumePoint;
		this.requestId = requestId;
	}

	/**
	 * @param acceptsAbsoluteUrl whether the source can upload to another server (a grid worker)
	 */
	public String getUploadUrl(boolean acceptsAbsoluteUrl) {
		return pipeController.selectUploadHandler(acceptsAbsoluteUrl).getUploadUrl() + requestId;
	}

	public String getElement() {
		return element;
	}

	public long getResumePoint() {
		return resumePoint;
	}

	public String getRequestId() {
		return requestId;
	}

	public MasterPipeController getPipeController() {
		return pipeController;
	}
}
