/*
 * Turns the requested pan, tilt and zoom levels held by BasePtzController into ONVIF
 * continuous-move or stop commands for one OnvifDevice. When any feature needs sending, it
 * snapshots the requested values as fractions and enqueues an action. The device's runner thread
 * executes that action and records the outcome under the base class's move lock. Registering with
 * the device lets online and offline transitions resend or reset the pending state.
 */
package com.albenex.pss.ivr.input.ptz;

import com.albenex.pss.ivr.IvrPlatformConfigDto;

import java.util.concurrent.ScheduledExecutorService;

import org.onvif.ver10.schema.PTZSpeed;
import org.onvif.ver10.schema.Vector1D;
import org.onvif.ver10.schema.Vector2D;
import org.onvif.ver20.ptz.wsdl.PTZ;

public class OnvifPtzController extends BasePtzController implements OnvifController {
	private OnvifDevice device;
	private FeatureState pan, tilt, zoom;

	public OnvifPtzController(OnvifDevice device, ScheduledExecutorService executor, IvrPlatformConfigDto.Ptz ptz) {
		super(executor);
		pan = registerFeature(new FeatureState(PtzFeature.PAN, ptz.pan));
		tilt = registerFeature(new FeatureState(PtzFeature.TILT, ptz.tilt));
		zoom = registerFeature(new FeatureState(PtzFeature.ZOOM, ptz.zoom));
		this.device = device;
		// Registering here makes the device's runner thread call deviceOnline and deviceOffline on
		// this controller.
		device.addController(this);
	}

	@Override
	public void deviceOnline() {
		/* Resets the sent pan value at start up so that the
		 * requested values are sent again once the device
		 * comes online.
		 */
		pan.sent(-666, true);
		// Runs on the device's runner thread right after connecting.
		doExecuteMoveCommands();
	}

	@Override
	public void deviceOffline() {
		// reset for next time we come online
		finishedExecutingMoveCommand(false);
	}

	@Override
	protected boolean doExecuteMoveCommands() {
		// Nothing is queued while offline, and false is returned.
		if (!device.isOnline())
			return false;

		if (pan.shouldSend() || tilt.shouldSend() || zoom.shouldSend()) {
			// Requested values are hundredths. For example 50 becomes 0.5f and -100 becomes -1.0f,
			// captured for the action when it is created.
			float panValue = pan.requested / (float) 100;
			float tiltValue = tilt.requested / (float) 100;
			float zoomValue = zoom.requested / (float) 100;

			device.enqueue(device -> {
				boolean success = false;
				try {
					PTZ ptz = device.getPtz();
					if (ptz != null) {
						// All three zero sends stop for both pan/tilt and zoom instead of a
						// zero-speed move.
						if ((panValue == 0) && (tiltValue == 0) && (zoomValue == 0)) {
							device.getPtz().stop(device.getProfile(), true, true);
						} else {
							device.getPtz().continuousMove(device.getProfile(),
									buildPTZSpeed(panValue, tiltValue, zoomValue), null);
						}
						success = true;
					}
				} finally {
					// The finally block runs even when the SOAP call throws, so the base class is
					// always told the command finished. The exception still reaches the runner and
					// ends the session.
					synchronized (moveSynchronization()) {
						pan.sent((int) (panValue * 100), success);
						tilt.sent((int) (tiltValue * 100), success);
						zoom.sent((int) (zoomValue * 100), success);
						finishedExecutingMoveCommand(success);
					}
				}
			});
			// True means a command was queued, not that it succeeded.
			return true;
		}
		return false;
	}

	/**
	 * Zero axes are left unset. For example (0.5, 0, 0) yields a pan/tilt vector (0.5, 0) and no
	 * zoom vector.
	 */
	private PTZSpeed buildPTZSpeed(double x, double y, double zoom) {
		PTZSpeed speed = new PTZSpeed();
		if ((x != 0) || (y != 0)) {
			Vector2D v = new Vector2D();
			v.setX((float) x);
			v.setY((float) y);
			speed.setPanTilt(v);
		}
		if (zoom != 0) {
			Vector1D v = new Vector1D();
			v.setX((float) zoom);
			speed.setZoom(v);
		}
		return speed;
	}

}
