/*
 * Holds the parameters of an operator assignment that is waiting to be applied. These are the
 * operator, the device and Wi-Fi profiles with flags saying whether each is a default, the
 * assignment state and action, and an optional AssignDeviceIntent. All fields are public and
 * mutable. The eSIM provisioning factory uses a private constructor that sets only the state, the
 * Wi-Fi profile and a confirmation code, and leaves the operator and device profile null. release
 * closes any intent the assignment holds.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.DeviceAssignmentAction;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

public class PendingOperatorAssignment {

	public PssUserOrGroup operator;
	public DeviceProfile deviceProfile;
	public boolean defaultDeviceProfile;
	public boolean acquireOperatorPairingMutex;
	public WifiProfile wifiProfile;
	public boolean defaultWifiProfile;
	public DeviceAssignmentState assignmentState;
	public boolean preAssigned;
	public AssignDeviceIntent assignDeviceIntent;
	public DeviceAssignmentAction assignmentAction;
	/**
	 * Set only by the eSIM provisioning factory; it stays null for operator assignments.
	 */
	public String confirmationCode;

	public PendingOperatorAssignment(PssUserOrGroup operator, DeviceProfile deviceProfile, boolean defaultDeviceProfile, boolean acquireOperatorPairingMutex,
			WifiProfile wifiProfile, boolean defaultWifiProfile, DeviceAssignmentState assignmentState, boolean preassign,
			AssignDeviceIntent assignDeviceIntent, DeviceAssignmentAction assignmentAction) {
		assert (operator != null);
		// A device profile may be left out only for the ALLOCATE action; both checks run only when
		// assertions are enabled.
		assert (deviceProfile != null) || (assignmentAction == DeviceAssignmentAction.ALLOCATE);
		this.operator = operator;
		this.deviceProfile = deviceProfile;
		this.defaultDeviceProfile = defaultDeviceProfile;
		this.acquireOperatorPairingMutex = acquireOperatorPairingMutex;
		this.wifiProfile = wifiProfile;
		this.defaultWifiProfile = defaultWifiProfile;
		this.assignmentState = assignmentState;
		this.preAssigned = preassign;
		this.assignDeviceIntent = assignDeviceIntent;
		this.assignmentAction = assignmentAction;
	}
	private PendingOperatorAssignment(DeviceAssignmentState assignmentState, WifiProfile wifiProfile, String confirmationCode) {
		assert(wifiProfile != null);
		this.assignmentState = assignmentState;
		this.wifiProfile = wifiProfile;
		this.confirmationCode = confirmationCode;
	}
	
	/**
	 * Does nothing when no intent is held, as with eSIM provisioning assignments.
	 */
	public void release() {
		if (assignDeviceIntent != null) {
			assignDeviceIntent.close();
		}
	}

	public static PendingOperatorAssignment getEsimProvisionAssignment(WifiProfile wifiProfile, String confirmationCode) {
		return new PendingOperatorAssignment(DeviceAssignmentState.ESIM_PROVISIONING, wifiProfile, confirmationCode);
	}
}
