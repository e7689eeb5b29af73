package ch.sysatec.kart;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import ch.sysatec.kart.comm.transport.bluetooth.RfCommDiscoveryEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.KartStandIn;

/** What the tests do as the phone: open a control screen for a kart, wait for the kart's answers. */
public final class Phone {
    private Phone() {
    }

    /** Runs the main looper until a condition holds; the kart stand-in answers on its own thread. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Intent intentFor(String address) {
        return new Intent().putExtra(AbstractKartControlActivity.EXTRAS_ENTITY,
                new RfCommDiscoveryEntity(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)));
    }

    /** Opens a control screen for KART_1 and waits until the kart is synced and its steering reset. */
    public static <T extends AbstractKartControlActivity> ActivityController<T> open(Class<T> screen, KartStandIn kart) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intentFor(KartStandIn.KART_1)).setup();
        synced(controller.get(), kart);
        return controller;
    }

    public static void synced(AbstractKartControlActivity screen, KartStandIn kart) {
        until(() -> screen.kart.getBatteryLevel() > 0 && !screen.kart.setup().hardwareSettings().contains(KartHardwareSettings.RestartSlaves)
                && kart.control(KartControlRegister.HardwareSettings) == KartHardwareSettings.toInt(screen.kart.setup().hardwareSettings())
                && screen.kart.getSteeringPosition() == kart.control(KartControlRegister.SteeringPosition));
    }

    /** Records each connection status that the kart reports to its listeners. */
    public static List<Boolean> connections(Kart kart) {
        List<Boolean> connected = new ArrayList<>();
        kart.addKartListener(new KartListener() {
            public void batteryVoltageChanged(Kart k, float level) {}
            public void steeringPositionChanged(Kart k, int position, float normalized) {}
            public void steeringPositionReachedChanged(Kart k, boolean reached) {}
            public void sequenceCompleted(Kart k) {}
            public void connectionStatusChanged(Kart k, boolean online) { connected.add(online); }
            public void message(Kart k, String message) {}
        });
        return connected;
    }

    public static void close(ActivityController<? extends Activity> controller) {
        controller.pause().stop().destroy();
    }
}
