package ch.sysatec.kart.slider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import ch.sysatec.kart.AbstractKartControlActivity;
import ch.sysatec.kart.Kart;
import ch.sysatec.kart.R;

/**
 * <p>
 * Simple demo activity showing the use of ProgressBars to monitor kart
 * parameters and SeekBars to set specific kart parameters.
 * </p>
 * <p>
 * Slider used for controlling drive speed and steering position are also
 * equipped with two {@link ToggleButton} which enable/disable the use of the
 * mobile device orientation sensor to control speed and steering position.
 * </p>
 */
public class SliderKartControlActivity extends AbstractKartControlActivity implements
		SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, SensorEventListener
{
	// Minimum interval between two sensor measures (ms)
	private static final long SENSOR_MEASURE_INT = 50;
	/**
	 * Passed to registerListener as a sampling period in microseconds, so 100000 asks for an event
	 * about every 100 ms.
	 */
	private static final int SENSOR_RATE = 100000;
	/**
	 * Tilt in degrees that maps to either end of a slider; larger tilts are clamped to the slider
	 * limits.
	 */
	private static final int MAX_SENSOR_ANGLE = 50;

	private View view;
	private ProgressBar steeringPosition;
	private TextView speedDisplay;
	private SeekBar speedControlSeekBar;
	private SeekBar steeringControlSeekBar;
	private ProgressBar batteryLevel;
	private ToggleButton enableSteeringSens;
	private ToggleButton enableSpeedSens;

	// Sensor manager for orientation
	private SensorManager sensorManager;

	// Orientation sensor management
	private boolean orientationSensorEnabled = false;
	/**
	 * Starts at 0 so the first orientation event is always handled.
	 */
	private long lastOrientationMeasureTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Call parent's implementation first and inflate layout
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slider_layout);

		// Get kart status displays handles
		view = findViewById(R.id.SliderLayout);	
		batteryLevel = (ProgressBar) findViewById(R.id.BatteryLevelSeekBar);
		steeringPosition = (ProgressBar) findViewById(R.id.SteeringPositionStatusSeekBar);
		speedDisplay = (TextView) findViewById(R.id.DriveSpeedDisplay);

		// Get control slider handles
		speedControlSeekBar = (SeekBar) findViewById(R.id.DriveSpeedSeekBar);
		speedControlSeekBar.setOnSeekBarChangeListener(this);
		steeringControlSeekBar = (SeekBar) findViewById(R.id.SteeringPositionControlSeekBar);
		steeringControlSeekBar.setOnSeekBarChangeListener(this);

		// Get toggle button handles for sensor control
		enableSteeringSens = (ToggleButton) findViewById(R.id.EnableSteeringPositionFromSensor);
		enableSteeringSens.setOnCheckedChangeListener(this);
		enableSpeedSens = (ToggleButton) findViewById(R.id.EnableSpeedFromSensor);
		enableSpeedSens.setOnCheckedChangeListener(this);

		// Orientation sensor
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	// Disable all widget when no connection
	@Override
	public void onResume()
	{
		// Call parent's implementation first
		super.onResume();
		// Widgets stay disabled until connectionStatusChanged reports the kart online.
		setEnabledForAllSubviews(view, false);
		// A toggle still on from before the pause starts the orientation sensor again.
		onCheckedChanged(enableSpeedSens, enableSpeedSens.isChecked());
	}

	@Override
	public void onPause()
	{
		// Release orientation sensor
		if (orientationSensorEnabled)
		{
			// Unregister while paused so the sensor stops delivering events to a hidden activity.
			stopOrientationSensor();
		}

		super.onPause();
	}

	// Display only kart's reported steering position
	@Override
	public void steeringPositionChanged(Kart k, int pos, float posNormalized)
	{
		// Maps -1..1 onto 0..10000: -1 gives 0, 0 gives 5000, 1 gives 10000.
		steeringPosition.setProgress((int) (5000.0f * (1 + posNormalized)));

	}

	@Override
	public void steeringPositionReachedChanged(Kart k, boolean reached)
	{
		// Nothing to do, not requested in this sample
	}

	@Override
	public void batteryVoltageChanged(Kart k, float voltage)
	{
		// Scales by 1000, e.g. 0.75 becomes progress 750.
		batteryLevel.setProgress((int) (1000.0f * voltage));
	}

	@Override
	public void sequenceCompleted(Kart k)
	{
		// Nothing to do, not requested in this sample
	}

	@Override
	public void connectionStatusChanged(Kart k, boolean online)
	{
		// Refresh UI: enable for all widgets (only sensible in example)
		setEnabledForAllSubviews(view, online);

		// If disconnected, terminate current activity
		if (!online)
		{
			finish();
		}
	}

	@Override
	public void message(Kart k, String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	// Set the according vehicle parameter when user change drive speed or
	// steering position (via slide bars)
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// This also fires for setProgress calls from onSensorChanged, so sensor-driven slider
		// moves reach the kart through this same path.
		switch (seekBar.getId())
		{
		case R.id.SteeringPositionControlSeekBar:
			// Bar range is 0-10000, transform to -1 to 1
			float scaledProgress = (progress / 5000.0f) - 1.0f;
			kart.setSteeringPositionNormalized(scaledProgress);
			break;

		case R.id.DriveSpeedSeekBar:
			// Speed bar starts at 0 (-15). Display corrected value
			kart.setDriveSpeed(progress - Kart.MAXIMAL_SPEED);
			speedDisplay.setText(String.valueOf(progress - Kart.MAXIMAL_SPEED));
			break;
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// Nothing to do, not requested in this sample
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Nothing to do, not requested in this sample
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Check if all sensors are disabled
		if (enableSpeedSens.isChecked() || enableSteeringSens.isChecked())
		{
			startOrientationSensor();
		}
		else
		{
			stopOrientationSensor();
		}
	}

	/**
	 * The flag keeps the listener from being registered twice when the second toggle is switched
	 * on.
	 */
	private void startOrientationSensor()
	{
		// Check if sensor is already on or not
		if (orientationSensorEnabled)
		{
			return;
		}

		orientationSensorEnabled = true;

		// Enable sensor
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SENSOR_RATE);

	}

	private void stopOrientationSensor()
	{
		// Check if sensor is enabled or not
		if (!orientationSensorEnabled)
		{
			return;
		}

		// Removes this listener from every sensor it was registered for.
		sensorManager.unregisterListener(this);
		orientationSensorEnabled = false;
	}

	// Map an angle in [-MAX_SENSOR_ANGLE, MAX_SENSOR_ANGLE] onto [0, maxSeekBar]
	private int convertAngleToProgress(final float angle, final int maxSeekBar)
	{
		// With maxSeekBar 10000 and angle 25: 25*10000/50/2 + 5000 = 7500; angles of -50 and 50
		// give 0 and 10000.
		float progress = angle * maxSeekBar / MAX_SENSOR_ANGLE / 2.0f + maxSeekBar / 2.0f;
		if (progress > maxSeekBar)
		{
			progress = maxSeekBar;
		}
		else if (progress < 0)
		{
			progress = 0;
		}
		return (int) progress;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// Not used
	}

    // -- Use sensor with a defined rate --
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        long currentTime = System.currentTimeMillis();
        // Events arriving within 50 ms of the last handled one are dropped; only handled events
        // move the timestamp.
        if ((currentTime - lastOrientationMeasureTime) > SENSOR_MEASURE_INT)
        {
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
            {
                float[] values = event.values; // 3 axis orientation values
                // [x,y,z]

                // Speed orientation control
                if (enableSpeedSens.isChecked())
                {
                    // values[2] is roll. A roll of 40 gives an angle of 20, which puts the speed
                    // slider at 70% of its max.
                    speedControlSeekBar.setProgress(convertAngleToProgress((-values[2] * 1.5f + 80), speedControlSeekBar.getMax()));
                }

                // Steering orientation control
                if (enableSteeringSens.isChecked())
                {
                    // values[1] is pitch, negated so the steering slider moves in the opposite
                    // direction to the raw pitch.
                    steeringControlSeekBar.setProgress(convertAngleToProgress(-values[1], steeringControlSeekBar.getMax()));
                }

                lastOrientationMeasureTime = currentTime;
            }
        }
    }

}
