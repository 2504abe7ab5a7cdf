/*
 * Arbitrates status-control locks per device id. Each lazily created entry holds at most one owner
 * and one waiting requestor. A request is granted when the device is free and abandoned at once
 * when it is held, unless it interrupts. An interrupting request replaces any waiter, asks the
 * owner to release, and is granted when the release callback arrives.
 */
package com.albenex.pss.manager.logic.device;

import java.util.HashMap;

public class MasterDeviceStatusControlLockManager implements DeviceStatusControlLockManager {

    private static class DeviceEntry {

    	private DeviceStatusControlLockImpl requestor;
    	private DeviceStatusControlLockImpl owner;
    	
        /**
         * Example: A owns and B interrupts, so B waits and A gets requestRelease. If C then
         * interrupts, B is abandoned and C waits. When A releases, C becomes owner.
         */
        public DeviceStatusControlLock requestLock(String description, boolean interruptExisting) {
        	DeviceStatusControlLockImpl newRequestor = new DeviceStatusControlLockImpl(description, interruptExisting) {

				@Override
				protected void notifyLockRelease() {
					DeviceEntry.this.lockRelease(this);
				}
        		
        	};
        	
        	DeviceStatusControlLockImpl abandonedRequestor = null;
        	DeviceStatusControlLockImpl interruptedOwner = null;
        	boolean granted = false;
        	
        	synchronized (this) {
        		if (owner == null) {
        			owner = newRequestor;
        			granted = true;
        		} else {
        			if (interruptExisting) {
        				abandonedRequestor = requestor;
        				interruptedOwner = owner;
        				requestor = newRequestor;
        			} else {
        				newRequestor.abandoned();
        			}
        		}
			}
        	if (abandonedRequestor != null) {
        		//Uses a lot of synchronised methods, do outside synchronised block.
        		abandonedRequestor.abandoned();
        	}
        	if (interruptedOwner != null) {
        		//Uses a lot of synchronised methods, do outside synchronised block.
        		interruptedOwner.requestRelease();
        	}
        	if (granted) {
        		newRequestor.granted();
        	}
        	return newRequestor;
        }
        
        /**
         * Reached through each lock's notifyLockRelease. A waiter that releases is simply dropped.
         * An owner's release promotes the waiter, or frees the device when none waits.
         */
        void lockRelease(DeviceStatusControlLockImpl lock) {
        	DeviceStatusControlLockImpl granted = null;
        	synchronized (this) {
				if (requestor == lock) {
					requestor = null;
				}
				if (owner == lock) {
					granted = owner = requestor;
					requestor = null;
				}
			}
			if (granted != null) {
				granted.granted();
			}
        }
        
    }
    
	private HashMap<String, DeviceEntry> devices = new HashMap<>();
    
	@Override
	public DeviceStatusControlLock requestLock(String did, String agentId, String description, boolean interruptExisting) {
		DeviceEntry e;
		// Only the lookup holds the map's monitor, so locking on one device's entry never blocks
		// another device.
		synchronized (devices) {
			e = devices.get(did);
			if (e == null) {
				e = new DeviceEntry();
				devices.put(did, e);
			}
		}
		return e.requestLock(description, interruptExisting);
	}

}
