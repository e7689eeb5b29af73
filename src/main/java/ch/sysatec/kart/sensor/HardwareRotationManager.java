/*
 * Passes the platform orientation sensor's readings through the shared smoothing buffer to the
 * listener. getSensor returns null when the device has no such sensor, and events reach
 * onSensorChanged only between onResume and onPause.
 */
package ch.sysatec.kart.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Manages hardware rotation sensor when available
 */
class HardwareRotationManager extends RotationSensorManager {
	/**
	 * Get the sensor
	 * @param context
	 * @param listener
	 * @param smoothingFactor
	 * @return a new manager, or null if no orientation sensor is available
	 */
	public static HardwareRotationManager getSensor(Context context, RotationSensorListener listener, float smoothingFactor) {
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		boolean isOrientationSensorAvailable = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null;
		
		if (!isOrientationSensorAvailable)
			return null;
		
		return new HardwareRotationManager(context, listener, smoothingFactor);
	}

	private HardwareRotationManager(Context context, RotationSensorListener listener, float smoothingFactor) {
		super(context, listener, smoothingFactor);
	}

	@Override
	public void onResume() {
		Sensor orientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		mSensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onPause() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// Each reading moves the stored values 1/mSmoothing of the way toward it, starting
			// from the base class's calibration seed. With a factor of 8, a stored 0 and a reading
			// of 8 become 1. Index 2 is then reported as the rotation and index 1 as the tilt.
			smoothArray(gravity, event.values, mSmoothing);
			if(mListener != null) {
				mListener.onRotationChanged(gravity[2], gravity[1]);
			}
		}
	}
}
