package ch.sysatec.kart.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Computes the rotation in software from the accelerometer
 */
class SoftwareRotationManager extends RotationSensorManager {		

    private final Sensor mAccelerometer;			/* The accelerometer we will read from */
    private boolean initialSensorData = true;		/* A flag indicating that it is necessary to copy the first sensor data (we cannot move average against garbage) */

    private SoftwareRotationManager(Context context, RotationSensorListener listener, float smoothingFactor) {
    	super(context, listener, smoothingFactor);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public static SoftwareRotationManager getSensor(Context context, RotationSensorListener listener, float smoothingFactor) {
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		boolean isAccelerometerSensorAvailable = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
		if (!isAccelerometerSensorAvailable)
			return null;
		
		return new SoftwareRotationManager(context, listener, smoothingFactor);
	}

    @Override
    public void onResume() {
		// Forces the first sample after a resume to replace stale gravity values instead of being
		// averaged with them.
		initialSensorData = true;
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
    }
	

	@Override
	public void onPause() {
        mSensorManager.unregisterListener(this);
	}

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {		// Get acceleration forces

        	/* Smoothing of the signal */
            if (initialSensorData) {
            	// Only the three axes are copied, whatever the array length.
            	System.arraycopy(event.values, 0, gravity, 0, 3);
            	initialSensorData = false;
            } else  {
                smoothArray(gravity, event.values, mSmoothing);
            }

            /* Normalize the vector, gravity-component pointing to the earth */            
            float norm_Of_g = (float)Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2]);
            gravity[0] = gravity[0] / norm_Of_g;
            gravity[1] = gravity[1] / norm_Of_g;
            gravity[2] = gravity[2] / norm_Of_g;
            
        	/* Calculate the tilt (up/down) of the phone with gravity[0] (left/right), gravity[2] (more horizontal / more vertical) */
            final float tiltDegAngle = (float)Math.toDegrees(Math.atan2(gravity[0],gravity[2]));
            // Logs on every sample, at the SENSOR_DELAY_GAME rate.
            Log.d("SENSOR", "tilt = "+tiltDegAngle);
            
        	/* Calculate the rotation of the phone with gravity[0] (left/right), gravity[1] (up/down) */            
            mRotationDegAngle = (float)Math.toDegrees(Math.atan2(gravity[0],gravity[1]));

            if(mListener != null)
            	mListener.onRotationChanged(mRotationDegAngle, tiltDegAngle);
        }
    }
}
