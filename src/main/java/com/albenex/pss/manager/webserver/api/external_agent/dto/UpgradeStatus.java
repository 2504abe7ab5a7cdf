package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * One upgrade progress report from an external agent device: the state, a percent (negative when
 * there is none) and the id of the image the device is running. The predicates delegate to the
 * state.
 */
public class UpgradeStatus {
	private UpgradeState state;
	private int percent;
	private String runningImgId;

	protected UpgradeStatus() {
	}

	public UpgradeStatus(UpgradeState state, int percent, String runningImgId) {
		this.state = state;
		this.percent = percent;
		this.runningImgId = runningImgId;
	}

	/** A report with no state is not valid; the predicates below need a state. */
	public boolean isValid() {
		return state != null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || (obj instanceof UpgradeStatus && state == ((UpgradeStatus) obj).state
				&& percent == ((UpgradeStatus) obj).percent);
	}

	@Override
	public int hashCode() {
		return (state == null ? 0 : state.hashCode()) + percent;
	}

	@Override
	public String toString() {
		return percent >= 0 ? state + " - " + percent + "%" : String.valueOf(state);
	}

	public UpgradeState getState() {
		return state;
	}

	public int getPercent() {
		return percent;
	}

	public String getRunningImgId() {
		return runningImgId;
	}

	public boolean isIdleInNonRecovery() {
		return state.isIdleInNonRecovery();
	}

	public boolean isIdleRecovery() {
		return state.isIdleInRecovery();
	}

	public boolean isInteresting() {
		return state.isInteresting();
	}

	public boolean isRestarting() {
		return state.isRestarting();
	}

	public boolean isBadImage() {
		return state.isBadImage();
	}
}
