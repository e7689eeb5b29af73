package ch.sysatec.kart;

import static ch.sysatec.kart.Phone.until;
import static ch.sysatec.kart.TelecommandScreenTest.drawn;
import static ch.sysatec.kart.TelecommandScreenTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import ch.sysatec.kart.sensor.SensorActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.KartStandIn;

@RunWith(RobolectricTestRunner.class)
public class TiltScreenTest {

    private Sensor accelerometer;
    private ShadowSensorManager sensors;

    /** The phone held in landscape, turned by the given angle, or lying flat. */
    private void phone(double turnDegrees, boolean flat, int times) {
        // Gravity of 9.81 is split between x and y by the turn angle: 20 degrees gives x = 9.22
        // and y = 3.36; flat puts it all on z.
        double a = Math.toRadians(turnDegrees);
        float[] gravity = flat ? new float[] {0f, 0f, 9.81f} : new float[] {(float) (9.81 * Math.cos(a)), (float) (9.81 * Math.sin(a)), 0f};
        for (int i = 0; i < times; i++)
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity.clone()).build());
    }

    private static MotionEvent twoFingers(float y) {
        // The second pointer needs its own id 1; both pointers share y and sit 50 pixels apart.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 50;
        coords[0].y = y;
        coords[1].x = 100;
        coords[1].y = y;
        // After the coordinates come meta state, button state, x and y precision of 1, then device
        // id, edge flags, source and flags, all 0.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The angle of the speed dial's hand, the second hand drawn, once the dial has eased. */
    private static float speedHand(ImageView view) {
        // Advances the main looper's clock five seconds so the dial's easing finishes before
        // drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        List<Float> hands = new ArrayList<>();
        // Records every rotate call; the test expects the speed hand to be the second.
        view.draw(new Canvas() {
            @Override
            public void rotate(float degrees) {
                hands.add(degrees);
            }
        });
        // Throws IndexOutOfBoundsException if fewer than two rotations were drawn.
        return hands.get(1);
    }

    @Test
    public void turningSteersTiltingStopsAndTheJoystickDrives() {
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        KartStandIn standIn = new KartStandIn();
        ActivityController<SensorActivity> controller = Phone.open(SensorActivity.class, standIn);
        ImageView view = (ImageView) TelecommandScreenTest.content(controller.get());

        phone(20, false, 1);
        // A 20 degree turn steers to 480, and a level phone returns steering to the centre, 300.
        until(() -> standIn.control(KartControlRegister.SteeringPosition) == 480);
        phone(0, false, 5);
        until(() -> standIn.control(KartControlRegister.SteeringPosition) == 300);

        // Joystick points are given in image coordinates and mapped through the image matrix to
        // view pixels, so the touch hits the same spot whatever the view's scale.
        float[] joystickTop = {2065.8f, 100f};
        view.getImageMatrix().mapPoints(joystickTop);
        touch(view, MotionEvent.ACTION_DOWN, joystickTop[0], joystickTop[1]);
        until(() -> standIn.control(KartControlRegister.DriveSpeed) == 15);
        // The on-screen speed readout shows 15 padded to five digits.
        until(() -> drawn(view).contains("\n00015"));
        touch(view, MotionEvent.ACTION_UP, joystickTop[0], joystickTop[1]);
        until(() -> standIn.control(KartControlRegister.DriveSpeed) == 0);
        float[] joystickBottom = {2065.8f, 1000f};
        view.getImageMatrix().mapPoints(joystickBottom);
        touch(view, MotionEvent.ACTION_DOWN, joystickBottom[0], joystickBottom[1]);
        until(() -> (short) standIn.control(KartControlRegister.DriveSpeed) == -15);
        // With speed -15 the eased hand rests at 120 degrees.
        assertEquals(120f, speedHand(view), 0.01f);
        touch(view, MotionEvent.ACTION_CANCEL, joystickBottom[0], joystickBottom[1]);
        until(() -> standIn.control(KartControlRegister.DriveSpeed) == 0);
        // With the joystick held, turning the phone steers while speed stays 15.
        touch(view, MotionEvent.ACTION_DOWN, joystickTop[0], joystickTop[1]);
        phone(20, false, 1);
        until(() -> standIn.control(KartControlRegister.DriveSpeed) == 15 && standIn.control(KartControlRegister.SteeringPosition) != 300);

        // Flat readings force speed 0 and centre steering even with the joystick still held, and
        // the warning bitmap appears; the hand then eases to -120 degrees.
        phone(0, true, 5);
        until(() -> standIn.control(KartControlRegister.DriveSpeed) == 0 && standIn.control(KartControlRegister.SteeringPosition) == 300);
        assertTrue(drawn(view).contains("drawable/sensor_tilt_warning"));
        assertEquals(-120f, speedHand(view), 0.01f);

        // Moving two fingers from a sixth of the height to 90 % of it opens the setup dialog with
        // the max-speed field.
        view.dispatchTouchEvent(twoFingers(view.getHeight() / 6f));
        view.dispatchTouchEvent(twoFingers(view.getHeight() * 0.9f));
        Dialog setup = ShadowDialog.getLatestDialog();
        assertTrue(setup.isShowing() && setup.findViewById(R.id.driveMaxSpeed) != null);
        Phone.close(controller);
    }
}
