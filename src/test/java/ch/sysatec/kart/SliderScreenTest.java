package ch.sysatec.kart;

import static ch.sysatec.kart.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.sysatec.kart.slider.SliderKartControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.KartStandIn;

@RunWith(RobolectricTestRunner.class)
public class SliderScreenTest {

    @Test
    public void barsDriveTheKartAndTheSensorMovesThem() throws InterruptedException {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowSensors.addSensor(orientation);
        KartStandIn standIn = new KartStandIn();
        ActivityController<SliderKartControlActivity> controller = Phone.open(SliderKartControlActivity.class, standIn);
        SliderKartControlActivity screen = controller.get();
        // After sync the screen shows battery at 500 and steering at 5000, the middle of the 0 to
        // 10000 range used below.
        assertEquals(500, ((ProgressBar) screen.findViewById(R.id.BatteryLevelSeekBar)).getProgress());
        assertEquals(5000, ((ProgressBar) screen.findViewById(R.id.SteeringPositionStatusSeekBar)).getProgress());

        ((SeekBar) screen.findViewById(R.id.DriveSpeedSeekBar)).setProgress(20);
        // Speed progress 20 gives register value 5, the same progress minus 15 as in the sequencer
        // editor.
        until(() -> standIn.control(KartControlRegister.DriveSpeed) == 5);
        assertEquals("5", ((TextView) screen.findViewById(R.id.DriveSpeedDisplay)).getText().toString());
        SeekBar steering = screen.findViewById(R.id.SteeringPositionControlSeekBar);
        // Steering progress maps linearly onto 0 to 600 in the register: 0 gives 0, 10000 gives
        // 600, so 5000 stands for 300.
        steering.setProgress(0);
        until(() -> standIn.control(KartControlRegister.SteeringPosition) == 0);
        steering.setProgress(10000);
        until(() -> standIn.control(KartControlRegister.SteeringPosition) == 600);

        ToggleButton steeringFromSensor = screen.findViewById(R.id.EnableSteeringPositionFromSensor);
        ToggleButton speedFromSensor = screen.findViewById(R.id.EnableSpeedFromSensor);
        steeringFromSensor.setChecked(true);
        speedFromSensor.setChecked(true);
        // Turning either toggle on registers the screen as the sensor listener.
        assertTrue(shadowSensors.hasListener(screen, orientation));
        // The reading {0, -25, 40} moves the steering bar to 7500 at once, which the register
        // receives as 450, and sets speed 6.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {0f, -25f, 40f}).build());
        assertEquals(7500, steering.getProgress());
        until(() -> standIn.control(KartControlRegister.SteeringPosition) == 450 && standIn.control(KartControlRegister.DriveSpeed) == 6);

        // Pause and resume reconnect, and the sensor must still drive the screen afterwards.
        controller.pause().resume();
        Phone.synced(screen, standIn);
        Thread.sleep(60); // the screen drops readings within 50 ms of the last one
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {0f, 25f, 60f}).build());
        assertEquals(2500, steering.getProgress());
        // Speed is read as short because negative speeds arrive as a 16-bit two's complement value
        // in the int register.
        until(() -> standIn.control(KartControlRegister.SteeringPosition) == 150 && (short) standIn.control(KartControlRegister.DriveSpeed) == -3);

        steeringFromSensor.setChecked(false);
        // The listener stays while speed still uses the sensor and is removed only when both
        // toggles are off.
        assertTrue(shadowSensors.hasListener(screen, orientation));
        speedFromSensor.setChecked(false);
        assertFalse(shadowSensors.hasListener(screen, orientation));
        Phone.close(controller);
    }
}
