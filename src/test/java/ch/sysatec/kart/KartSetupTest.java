/*
 * Checks KartSetup's setters, its save and load round trip through an activity's storage, and the
 * bit mapping of KartHardwareSettings. Values outside their ranges are pulled to the nearest bound
 * rather than rejected. Loading reads back the same settings, with the steering max derived from
 * the saved center.
 */
package ch.sysatec.kart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KartSetupTest {

    @Test
    public void settersClamp() {
        // A PWM period of 0 becomes 1, and speed 20 drops to 15. 0.0125 s truncates to 12 ms, and
        // address 40 drops to 31.
        KartSetup setup = new KartSetup().drivePwmPeriod(0).driveMaxSpeed(20).updateInterval(0.0125f).steeringEndSwitchAddress(40);
        assertEquals(1, setup.drivePwmPeriod());
        assertEquals(15, setup.driveMaxSpeed());
        assertEquals(12, setup.updateIntervalMs());
        assertEquals(31, setup.steeringEndSwitchAddress());
        assertEquals(65535, setup.drivePwmPeriod(70000).drivePwmPeriod());
    }

    @Test
    public void saveThenLoadGivesTheSameValues() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Saved with a center of 250, the loaded setup reports a steering max of 500, twice the
        // center. 0.1 s reads back as 100 ms.
        KartSetup setup = new KartSetup().drivePwmPeriod(80).driveMaxSpeed(10).steeringCenterPosition(250)
                .steeringStepPeriod(120).updateInterval(0.1f).hardwareSettings(EnumSet.of(KartHardwareSettings.InverseSteeringDirection));
        setup.save("RFCOM:00:11.kartsetup", activity);

        KartSetup loaded = KartSetup.load("RFCOM:00:11.kartsetup", activity);
        assertEquals(80, loaded.drivePwmPeriod());
        assertEquals(10, loaded.driveMaxSpeed());
        assertEquals(500, loaded.steeringMaxPosition());
        assertEquals(120, loaded.steeringStepPeriod());
        assertEquals(100, loaded.updateIntervalMs());
        assertEquals(EnumSet.of(KartHardwareSettings.InverseSteeringDirection), loaded.hardwareSettings());
        // A name that was never saved loads as null.
        assertNull(KartSetup.load("RFCOM:00:12.kartsetup", activity));
    }

    @Test
    public void hardwareSettingsBits() {
        // The empty set maps to 0x07, not 0. InverseSteeringDirection together with RestartSlaves
        // maps to 0x15 and back again.
        assertEquals(0x07, KartHardwareSettings.toInt(EnumSet.noneOf(KartHardwareSettings.class)));
        EnumSet<KartHardwareSettings> set = EnumSet.of(KartHardwareSettings.InverseSteeringDirection, KartHardwareSettings.RestartSlaves);
        assertEquals(0x15, KartHardwareSettings.toInt(set));
        assertEquals(set, KartHardwareSettings.fromInt(0x15));
        assertEquals(0x08, KartHardwareSettings.toInt(EnumSet.allOf(KartHardwareSettings.class)) & 0x0F);
        assertEquals(EnumSet.allOf(KartHardwareSettings.class), KartHardwareSettings.fromInt(0x18));
    }
}
