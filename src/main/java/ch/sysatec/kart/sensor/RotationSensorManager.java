package ch.sysatec.kart.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import ch.sysatec.kart.BuildConfig;

/**
 * This class encapsulates the complexity to get inputs for both software based and hardware based rotation
 * sensors providers. It calls abstract methods that must be implemented by derived classes.
 */
abstract class RotationSensorManager implements SensorEventListener {

    private final static String TAG = RotationSensorManager.class.getSimpleName();
    public static final float DEFAULT_SMOOTHING = 8.0f;         // Default smoothing factor
    public static final float NO_SMOOTHING = 1.0f;              // No smoothing factor
    /**
     * Initial contents of gravity before any sample arrives.
     */
    private static final float CALIBRATION_DEFAULT[] = {0.3f, -0.15f, SensorManager.STANDARD_GRAVITY};    // z = gravity at earth surface (in m/s^2)

    protected final float gravity[] = new float[3];     /* This array holds the acceleration values as we read them from the sensor. */
    protected final RotationSensorListener mListener;
    protected final SensorManager mSensorManager;
    protected float mRotationDegAngle;                  /* The actual rotation of the mobile device */
    protected final float mSmoothing;


    /**
     * Get the appropriate sensor for this device.
     * @param context
     * @param listener
     * @param smoothingFactor can be DEFAULT_SMOOTHING, or NO_SMOOTHING for regular values
     * @return appropriated RotationSensorManager
     */
    public static RotationSensorManager getRotationSensor(Context context, RotationSensorListener listener, float smoothingFactor) {
    	// Only the accelerometer-based manager is tried. If none exists, the method throws rather
    	// than return null, so callers never receive null.
    	SoftwareRotationManager softwareManager = SoftwareRotationManager.getSensor(context, listener, smoothingFactor);
    	if(softwareManager != null) {
            Log.d(TAG, "Use the software sensor manager");
    		return softwareManager;
    	}
		// IllegalAccessError is an Error, so a catch of Exception will not intercept it.
		throw new IllegalAccessError("No accelerometer sensor available !");
    }

    /**
     * Constructor, should be called from derived classes.
     * @param c context used to get system sensor manager service
     * @param listener to notify about orientation changes
     * @param smoothingFactor can be DEFAULT_SMOOTHING, or NO_SMOOTHING for regular values
     */
    protected RotationSensorManager(Context c, RotationSensorListener listener, float smoothingFactor) {
		mListener = listener;
        mSmoothing = smoothingFactor;
        // Seeding gravity gives the moving average a plausible start vector instead of zeros.
        System.arraycopy(CALIBRATION_DEFAULT, 0, gravity, 0, CALIBRATION_DEFAULT.length);
    	mSensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
	}

    /**
     * This method should be called when resuming the activity
     */
    public abstract void onResume();

    /**
     * This method should be called when pausing the activity
     */
    public abstract void onPause();

    /**
     * Unused
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * This is called when a sensor is working, dependent of the subclass
     */
    @Override
    public abstract void onSensorChanged(SensorEvent event);

    /**
     * Smooth the sensor signal, must be used by every subclass implementation
     * @param low previous value buffer
     * @param high actual value buffer
     * @param factor smoothing factor
     */
    protected static void smoothArray(float[] low, float[] high, float factor) {
        // The length check runs only in debug builds. In release builds the loop trusts the
        // lengths, indexing low by high.length.
        if (BuildConfig.DEBUG && high.length != low.length) {
            throw new AssertionError("Array size do not match !");
        }
        for (int i = 0; i < high.length; i++) {
            // Exponential moving average that moves 1/factor of the way to the new value. With
            // factor 8, low 0 and high 8, the result is 1. With NO_SMOOTHING (1), low simply
            // becomes high. The factor must be nonzero.
            low[i] += (high[i] - low[i]) / factor;
        }
    }
}
