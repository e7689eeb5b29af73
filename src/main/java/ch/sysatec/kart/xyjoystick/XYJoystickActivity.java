/*
 * Full-screen driving screen that links the touch joystick to the kart in both directions. View
 * joystick positions become drive speed and steering commands. Kart reports of steering position,
 * battery voltage and the first hall sensor counter are pushed back into the view. While the
 * activity is resumed, a 100 ms timer eases the displayed speed toward the last joystick
 * magnitude. Losing the connection or pausing ends that work: going offline finishes the activity.
 */
package ch.sysatec.kart.xyjoystick;

import android.graphics.PointF;
import android.os.Bundle;
import android.widget.Toast;

import ch.sysatec.kart.AbstractKartControlActivity;
import ch.sysatec.kart.Kart;
import ch.sysatec.kart.KartStatusRegister;
import ch.sysatec.kart.KartStatusRegisterListener;
import ch.sysatec.kart.utils.Timer;

public class XYJoystickActivity extends AbstractKartControlActivity implements
        XYJoystickViewListener, KartStatusRegisterListener {

    private XYJoystickView view;
    private float targetSpeed = 0;
    private float displayedSpeed = 0;

    private Timer timer = new Timer() {
        @Override
        public void onTimeout() {
            // Exponential smoothing: each tick closes 25% of the gap, e.g. a target of 1 from 0
            // gives 0.25, 0.4375, 0.578, and so on.
            displayedSpeed = 0.25f * targetSpeed + 0.75f * displayedSpeed;
            view.setSpeed(displayedSpeed);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestFullscreen();

        view = new XYJoystickView(this);
        setContentView(view);
        view.requestFocus();
        view.setListener(this);

        kart.addStatusRegisterListener(this);
    }

    /**
     * The timer runs only between onResume and onPause; schedulePeriodically is ignored if the
     * timer is not idle.
     */
    @Override public void onResume() { super.onResume(); timer.schedulePeriodically(100); }
    @Override public void onPause() { super.onPause(); timer.stop(); }

    @Override
    public void steeringPositionChanged(Kart kart, int absolutePosition, float normalizedPosition) {
        view.setSteeringPosition(normalizedPosition);
    }

    @Override
    public void steeringPositionReachedChanged(Kart kart, boolean reached) {}

    @Override
    public void batteryVoltageChanged(Kart kart, float level) {
        view.setBatteryLevel(level);
    }

    @Override
    public void sequenceCompleted(Kart kart) {}

    @Override
    public void connectionStatusChanged(Kart kart, boolean online) {
        if (!online) { this.finish(); }
    }

    @Override
    public void message(Kart kart, String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void virtualJoystickPositionChanged(XYJoystickView view, PointF position) {
        // View y grows downward, so pushing to the top (y = -1) gives drive speed +1, forward.
        kart.setDriveSpeedNormalized(-position.y);      // (-1, 1)      backward .. forward
        kart.setSteeringPositionNormalized(position.x); // (-1, 1)      left .. right
        // The gauge shows magnitude only, so reversing and going forward at equal speed read the
        // same.
        targetSpeed = Math.abs(position.y);
    }

    @Override
    public void statusRegisterHasChanged(Kart kart, KartStatusRegister register, int newValue) {
        if (register == KartStatusRegister.HallSensorCounter1) {
            view.setDistance(newValue);
        }
    }
}
