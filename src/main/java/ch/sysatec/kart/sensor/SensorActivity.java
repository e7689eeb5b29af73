package ch.sysatec.kart.sensor;

import android.graphics.PointF;
import android.os.Bundle;
import android.widget.Toast;

import ch.sysatec.kart.AbstractKartControlActivity;
import ch.sysatec.kart.Kart;
import ch.sysatec.kart.KartStatusRegister;
import ch.sysatec.kart.KartStatusRegisterListener;
import ch.sysatec.kart.utils.Timer;

/**
 * This activity shows how to drive the kart with phone sensors
 */
public class SensorActivity extends AbstractKartControlActivity implements RotationSensorListener, SensorViewListener, KartStatusRegisterListener {

    /** Part of MAX_PHONE_ANGLE around the center in which the steering stays centered */
    private static final float CENTER_DEAD_ZONE_RATIO = 0.2f;
    /** Rotation angle of the phone in degrees giving full steering */
    private static final float MAX_PHONE_ANGLE = 30;
    /**
     * Steering is resent only once the accumulated difference exceeds 0.1 in normalized units,
     * which limits commands for small jitter.
     */
    private static final float MIN_ACCUMULATED_CHANGE = 0.1f;
    private SensorView view;
    private RotationSensorManager rotationSensorManager;
    private float accumulatedChange = 0f;
    private long tiltWarningOccurred = 0l;
    private float targetSpeed = 0f;
    private float displayedSpeed = 0f;
    private Timer timer = new Timer() {
        @Override
        public void onTimeout() {
            // Eases the dial a quarter of the way toward the target on each tick: from 0 toward 1
            // it shows 0.25, then 0.4375, then 0.578.
            displayedSpeed = 0.75f * displayedSpeed + 0.25f * targetSpeed;
            view.setSpeed(displayedSpeed);
        }
    };


    /**
     * Called as the activity is starting.
     * @param Bundle savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestFullscreen();

        view = new SensorView(this);
        setContentView(view);
        view.requestFocus();
        view.setListener(this);

        // Throws if the device has no accelerometer.
        rotationSensorManager = RotationSensorManager.getRotationSensor(this, this, RotationSensorManager.DEFAULT_SMOOTHING);

        kart.addStatusRegisterListener(this);
    }

    /**
     * This method is called as the activity is gaining focus, do things needed to gain focus here
     */
    @Override
    public void onResume() {
        super.onResume();
        // Period 100 for the dial easing; stopped again in onPause.
        timer.schedulePeriodically(100);
    }

    /**
     * This method is called as the activity is losing focus, do clean up here if possible
     */
    @Override
    public void onPause() {
        timer.stop();
        // The sensor listener is registered only when the kart comes online, and unregistered
        // here.
        rotationSensorManager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Kart callback methods
    @Override
    public void steeringPositionChanged(Kart kart, int absolutePosition, float normalizedPosition) {
        // Values outside [-1, 1] are dropped and the wheel keeps its last position.
        if (normalizedPosition >= -1.0 && normalizedPosition <= 1.0) {
            view.setSteeringPosition(normalizedPosition);
        }
    }

    @Override
    public void steeringPositionReachedChanged(Kart kart, boolean reached) {
        //not used
    }

    @Override
    public void batteryVoltageChanged(Kart kart, float levelInPercent) {
        view.setBatteryLevel(levelInPercent);
    }

    @Override
    public void sequenceCompleted(Kart kart) {
        // Nothing interesting there
    }

    /**
     * Handle the online/offline events
     * @param kart
     * @param connected
     */
    @Override
    public void connectionStatusChanged(Kart kart, boolean connected) {
        // Sensor input starts only once the kart is online, so no steering is sent before that.
        if(connected)
            rotationSensorManager.onResume();
        else
            finish();

    }

    /**
     * Show messages received from the kart
     * @param kart
     * @param message
     */
    @Override
    public void message(Kart kart, String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** 
     * This method is called when we get new orientation data.
     * @param float rotationAngle
     * @param float tiltAngle
     */
    @Override
    public void onRotationChanged(float rotationAngle, float tiltAngle) {
        // Too tilted means more than 55 degrees away from 90, i.e. outside [35, 145].
        boolean isTooTilted = Math.abs(tiltAngle - 90) > 55;
        if (isTooTilted)  {
            // The kart is stopped, its dial eased back to 0, and the warning shown only on the
            // first too-tilted reading. The timestamp is refreshed on every such reading, and no
            // steering is sent.
            if (tiltWarningOccurred == 0) {
                view.setShowTiltWarning(true);
                kart.setSteeringPositionNormalized(0);
                kart.setDriveSpeed(0);
                targetSpeed = 0f;
            }
            tiltWarningOccurred = System.currentTimeMillis();
            return;
        } else if (tiltWarningOccurred + 500 < System.currentTimeMillis()) {
            view.setShowTiltWarning(false);
            tiltWarningOccurred = 0;
        }

        // Clamp the rotationAngle to [60, 120] degrees and center it around 90 degrees.
        rotationAngle = Math.min(120, Math.max(60, rotationAngle)) - 90;
        // Dead zone is 0.2 * 30 = 6 degrees on each side of center.
        if (Math.abs(rotationAngle) > CENTER_DEAD_ZONE_RATIO * MAX_PHONE_ANGLE)  {
            // Subtracting the dead zone makes steering start at 0 at its edge, and the sign is
            // inverted. Example: 20 gives -(24 - 6) / 30 = -0.6, and 30 gives -1.0.
            rotationAngle = -(Math.signum(rotationAngle) * (Math.abs(rotationAngle) * 1.2f - CENTER_DEAD_ZONE_RATIO * MAX_PHONE_ANGLE)) / MAX_PHONE_ANGLE;

            // Adds how far the new target is from the position currently commanded to the kart.
            accumulatedChange += Math.abs(kart.getSteeringControlPositionNormalized() - rotationAngle);
            if(accumulatedChange > MIN_ACCUMULATED_CHANGE) {
                kart.setSteeringPositionNormalized(rotationAngle);
                accumulatedChange = 0f;
            }
        } else {
            // Inside the dead zone, center is sent at once, without the accumulation check.
            kart.setSteeringPositionNormalized(0);
        }
    }

    @Override
    public void virtualJoystickPositionChanged(SensorView view, PointF position) {
        // The joystick is ignored while the tilt warning is active, so the kart stays stopped.
        if (tiltWarningOccurred != 0) return;

        // Screen y grows downward, so it is negated: pushing up gives positive drive speed.
        kart.setDriveSpeedNormalized(-position.y);
        // The dial shows magnitude only; reverse reads like forward.
        targetSpeed = Math.abs(position.y);
    }

    @Override
    public void menuRequested(SensorView view) {
        showKartSetupPopup();
    }

    @Override
    public void statusRegisterHasChanged(Kart kart, KartStatusRegister register, int newValue) {
        // Only the first hall-sensor counter is shown, as the distance.
        if (register == KartStatusRegister.HallSensorCounter1) {
            view.setDistance(newValue);
        }
    }
}
